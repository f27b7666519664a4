/*
 * Reads the active column definitions from the database and reports each one to a collector. load
 * builds a fixed join query, gets a connection through open, passes every result row to the
 * collector and then hands the connection to close. setDataSource has to be called before load.
 * Otherwise open fails, returns null, and load logs the problem and returns without reporting
 * anything.
 */
package com.aldania.logi;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.sql.DataSource;

/**
 * Loads column metadata from the database and passes it to a collector
 */
public class DbMetadataLoader implements ReportMetadataLoaderI {
    static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger (DbMetadataLoader.class);

    protected DataSource dataSource;

    public void setDataSource(DataSource ds) { dataSource = ds; }

    /**
     * Returns null instead of throwing when no connection can be obtained, and load checks for
     * that null before it queries.
     */
    protected Connection open() {
         try {
             return dataSource.getConnection();
        }
         catch(Exception e) {
             log.error("Exception opening connection:", e);
             return null;
         }
    }

    /**
     * Commits first when auto-commit is off, so pending work is committed before the close. Each
     * step logs its own failure, so a failed commit still lets the close run.
     */
    protected void close (Connection dbConnection) {
        if ( dbConnection == null )
            return;

        try {
            if ( ! dbConnection.getAutoCommit() )
                dbConnection.commit();
        }
        catch (SQLException e) {
            log.error("Exception committing connection before closing:", e);
        }

        try {
            dbConnection.close();
        }
        catch (SQLException e) {
            log.error("DbMetadataLoader.close", e);
        }
    }

    /**
     * Load column metadata
     * @param collector methods to send metadata to
     */
    @Override
    public void load (CollectorI collector) {
        // Selects the title, table value and column value of nodes of type 'column' whose active
        // flag is 1, joining the four tables on the node id.
        StringBuffer sb = new StringBuffer ("SELECT ");
        sb.append(" n.title, t.field_table_value, c.field_column_value");

        sb.append(" FROM ");
        sb.append(" rmsi_node n, rmsi_field_data_field_table t, rmsi_field_data_field_column c, rmsi_field_data_field_active a");
        sb.append(" where n.nid = t.entity_id and n.nid = c.entity_id and n.nid = a.entity_id and a.field_active_value = 1");
        sb.append(" and n.type = 'column'");

        String query = sb.toString();

        Connection dbConnection = open();
        if ( dbConnection == null ) {
            log.error("Connection is null");
            return;
          }
        try (PreparedStatement stmt = dbConnection.prepareStatement(query);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                String name = rs.getString(1);
                String table = rs.getString(2);
                String dbName = rs.getString(3);
                // Every column is reported as VARCHAR, with the node title as its name and the
                // column value as its database name.
                collector.addColumn( table, Types.VARCHAR, name, dbName);
              }
          }
        catch (Exception e) {
            log.error("Failed to retrieve metadata:", e);
        }
        // Reached after success and after a logged failure alike, because the catch does not
        // return, so the connection is closed either way.
        close(dbConnection);
    }
}
