/*
 * Builds an in-memory table model of report columns with the sqlbuilder library, plus a default
 * SELECT over all of them. init hands a collector to the loader; each addColumn call creates its
 * table in the "insights" schema on first sight, adds the column and records a ReportColumn under
 * the key tableName_dbName. Once loading ends, every recorded column is selected, aliased by its
 * key, under a MySQL LIMIT 1000 clause, and that SQL text is kept as defaultQuery.
 */
package com.aldania.logi;

import com.healthmarketscience.sqlbuilder.SelectQuery;
import com.healthmarketscience.sqlbuilder.custom.CustomSyntax;
import com.healthmarketscience.sqlbuilder.custom.mysql.MysLimitClause;
import com.healthmarketscience.sqlbuilder.dbspec.basic.DbColumn;
import com.healthmarketscience.sqlbuilder.dbspec.basic.DbSchema;
import com.healthmarketscience.sqlbuilder.dbspec.basic.DbSpec;
import com.healthmarketscience.sqlbuilder.dbspec.basic.DbTable;

import java.sql.Types;
import java.util.Hashtable;
import java.util.Set;

public class ReportMetadata {

    public interface WalkerI {
        void process(ReportColumn column);
    }

    protected DbSpec spec;
    protected DbSchema schema;
    protected Hashtable<String, DbSchema> dbMap;
    protected Hashtable<String, DbTable> tblMap;
    protected Hashtable<String, ReportColumn> colMap;
    protected String defaultQuery;

    public void init(ReportMetadataLoaderI loader) {
        spec = new DbSpec();
        schema = spec.addSchema("insights");

        /*  We'll build table and column maps as we go  */

        tblMap = new Hashtable<String, DbTable>();
        colMap = new Hashtable<String, ReportColumn>();

        ReportMetadataLoaderI.CollectorI collector = new ReportMetadataLoaderI.CollectorI() {
            @Override
            public void addColumn(String tableName, int type, String name, String dbName) {

                // Tables are created lazily, so the loader may report the columns of different
                // tables in any order.
                DbTable table = tblMap.get(tableName);

                if (table == null) {
                    table = schema.addTable(tableName);
                    tblMap.put(tableName, table);
                }
                String stringType = DbColumn.getTypeName(type);
                // VARCHAR columns get a length of 255; every other type is added with no length.
                if (type == Types.VARCHAR) {
                    // The key joins table and column names, so column total of table orders is
                    // stored as orders_total; a repeated pair replaces the earlier map entry.
                    colMap.put(tableName + "_" + dbName,
                            new ReportColumn(name, table.addColumn(dbName, stringType, 255)));
                } else {
                    colMap.put(tableName + "_" + dbName,
                            new ReportColumn(name, table.addColumn(dbName, stringType, null)));
                }
            }

        };

        loader.load(collector);
        SelectQuery query = new SelectQuery();

        // Column order in the query follows the Hashtable's key order, not the order in which the
        // loader reported the columns.
        for (String key : colMap.keySet()) {
            query.addAliasedColumn(colMap.get(key).getColumn(), key);
        }
        CustomSyntax limit = new MysLimitClause(1000);
        query.addCustomization(limit);

        defaultQuery = query.toString();
    }

    public String getDefaultQuery() {
        return defaultQuery;
    }

    public SelectQuery getBaseQuery() {
        // Each call returns a new query holding only the row limit, so callers can add columns and
        // conditions without affecting other queries.
        SelectQuery query = new SelectQuery();
        CustomSyntax limit = new MysLimitClause(1000);
        query.addCustomization(limit);
        return query;
    }

    public Hashtable<String, ReportColumn> getColMap() {
        return colMap;
    }

    @Override
    public String toString() {
        // Before init the map is null and an empty string is returned.
        if (colMap == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        sb.append(colMap.size());
        sb.append(" columns");
        Set<String> keys = colMap.keySet();
        for (String key : keys) {
            ReportColumn c = colMap.get(key);
            sb.append(key);
            sb.append(" -> ");
            sb.append(c);
            sb.append("\n");
        }
        return sb.toString();
    }

}
