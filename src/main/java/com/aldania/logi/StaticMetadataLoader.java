/*
 * Feeds a collector a fixed list of four VARCHAR columns from one table, without any data source
 * or lookup, so every load call registers the same columns.
 */
package com.aldania.logi;

class StaticMetadataLoader implements ReportMetadataLoaderI{

	public StaticMetadataLoader() {
		super();
	}

	@Override
	public void load(ReportMetadataLoaderI.CollectorI collector) {
		collector.addColumn("sales_report_cached",java.sql.Types.VARCHAR,"Make","make");
		collector.addColumn("sales_report_cached",java.sql.Types.VARCHAR,"Model","model");
		collector.addColumn("sales_report_cached",java.sql.Types.VARCHAR,"Mileage","mileage");
		collector.addColumn("sales_report_cached",java.sql.Types.VARCHAR,"Damages","damages");
	}

}
