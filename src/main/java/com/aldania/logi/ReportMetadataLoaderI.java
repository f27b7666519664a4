/*
 * Source of report columns: load passes each one to the collector's addColumn.
 */
package com.aldania.logi;

interface ReportMetadataLoaderI {
    public interface CollectorI {
        void addColumn(String tableName, int type, String name, String dbName);
    }
    void load(CollectorI collector);
}
