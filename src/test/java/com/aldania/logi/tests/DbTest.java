/*
 * Builds a Tomcat JDBC connection pool from conf/dbtest.properties before each test and closes it
 * after, so each test gets a pool of its own. The single test hands that pool to a
 * DbMetadataLoader, fills a ReportMetadata from the loader and prints it. It then checks the
 * column keys and the tail of the generated default query.
 */
package com.aldania.logi.tests;

import com.aldania.logi.DbMetadataLoader;
import com.aldania.logi.ReportMetadata;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.tomcat.jdbc.pool.DataSourceFactory;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Needs conf/dbtest.properties relative to the working directory, holding pool settings for the
 * Tomcat DataSourceFactory. The test reaches a live database, set up by scripts/metadata-db.sh.
 */
public class DbTest {
	Properties properties;
	DataSourceFactory dsf;
	DataSource ds;
	@Before
	public void createConnection() throws Exception{
		properties = new Properties();
		try (FileInputStream input = new FileInputStream("conf/dbtest.properties")) {
			properties.load(input);
		}
		dsf = new DataSourceFactory();
		ds = dsf.createDataSource(properties);
	}
	/**
	 * The cast is needed because javax.sql.DataSource declares no close method; the object comes
	 * from Tomcat's DataSourceFactory, which creates the Tomcat pool type.
	 */
	@After
	public void closeConnection(){
		((org.apache.tomcat.jdbc.pool.DataSource) ds).close();
	}
	@Test
	public void loadDbMetadata(){
		DbMetadataLoader loader = new DbMetadataLoader();
		ReportMetadata metadata = new ReportMetadata();
		loader.setDataSource(ds);
		metadata.init(loader);
		System.out.println("\n============================================= Metadata ================================================= \n"+ metadata);
		// The active column nodes only
		Assert.assertEquals(new HashSet<>(Arrays.asList("sales_report_cached_make", "sales_report_cached_model", "sales_report_cached_mileage")),
				metadata.getColMap().keySet());
		// Only the FROM and LIMIT tail is fixed, so the selected columns before it may change
		// order without failing the check.
		Assert.assertTrue(metadata.getDefaultQuery().endsWith(" FROM insights.sales_report_cached t0 LIMIT 1000"));
	}
}
