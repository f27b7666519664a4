/*
 * Pairs a display header with a sqlbuilder column, giving the column's SQL name and a grid type
 * for the report.
 */
package com.aldania.logi;

import com.healthmarketscience.sqlbuilder.dbspec.Column;

class ReportColumn {
    protected String header;
    protected Column column;

    public ReportColumn(String header, Column column) {
        this.header = header;
        this.column = column;
    }

    public String getHeaderName() {
        return header;
    }

    public String getDbName() {
        return column.getColumnNameSQL();
    }

    public String getGridType() {
        String type = column.getTypeNameSQL();
        // Only varchar, in any letter case, counts as Text; every other SQL type, including char
        // and date types, is reported as Number.
        if (type.equalsIgnoreCase("varchar")) {

            return "Text";

        }
        return "Number";
    }

    public Column getColumn() {
        return column;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(header);
        sb.append(" => ");
        sb.append(column);
        return sb.toString();
    }

}
