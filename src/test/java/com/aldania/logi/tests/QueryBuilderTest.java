/*
 * Drives SparkQueryBuilder and DimensionQueryBuilder against Mockito-backed plugin objects read
 * from definition files. Each test runs one builder call and then inspects either the definition
 * passed to setCurrentDefinition or the builder's own outer XML. The adjustDataLayers helper
 * covers the shared path: it runs the rewrite, checks that the report root and the dimensions
 * layer survive, and returns the Source SQL of the dlQuery element so each test can compare it
 * with an expected Spark query.
 */
package com.aldania.logi.tests;

import static com.aldania.logi.tests.TestUtils.getRdObjects;
import static org.mockito.Mockito.when;

import com.logixml.plugins.LogiPluginObjects10;
import com.aldania.logi.DimensionQueryBuilder;
import com.aldania.logi.SparkQueryBuilder;

import java.util.Hashtable;

import org.junit.Assert;
import org.junit.Test;

public class QueryBuilderTest {

    /**
     * Uses a separate definition file and an AnalysisGrid parameter: a Text grid column per active
     * metadata column, read from the database through JNDI.
     */
    @Test
    public void buildDimensions() throws Exception {
        System.out.println("Test building dimensions and query");

        Hashtable<String,String> params = new Hashtable<>();
        params.put("DataElementName", "dimensionsDataLayer");
        // AnalysisGrid names the grid element that gets the generated columns.
        params.put("AnalysisGrid", "insightsQBuilder");

        Hashtable<String,String> requestParams = new Hashtable<>();
        requestParams.put("insightsSalesChannel","431");
        requestParams.put("insightsSalesTactic","168");

        LogiPluginObjects10 rdObjects = getRdObjects("data/QueryBuilder.xml", params, requestParams, null);

        SparkQueryBuilder plugin = new SparkQueryBuilder();
        plugin.buildDimensionsAndQuery(rdObjects);
        String definition = TestUtils.getDefinitionSet(rdObjects);
        // Splitting on the tag gives one more piece than there are tags, so 4 means exactly three
        // generated columns.
        Assert.assertEquals(4, definition.split("<AnalysisGridColumn ").length);
        Assert.assertTrue(definition.contains("<AnalysisGridColumn DataColumn=\"sales_report_cached_make\" DataType=\"Text\" Header=\"Make\" ID=\"sales_report_cached_make\"/>"));
        // Every generated column is expected to be typed Text, even where the underlying data
        // might be numeric.
        Assert.assertFalse(definition.contains("DataType=\"Number\""));

        System.out.println("Finished");
    }

    @Test
    public void dimensionDependency() throws Exception {
        System.out.println("Testing dimension dependencies");

        Hashtable<String,String> pluginParams = new Hashtable<>();
        pluginParams.put("DataElementName", "dimensionsDataLayer");

        Hashtable<String,String> requestParams = new Hashtable<>();
        // Only the commercial concept parameter is supplied here, unlike the other tests.
        requestParams.put("insightsCommercialConcept","431");

        LogiPluginObjects10 rdObjects = getRdObjects("data/Sales.Top_Buyers.xml", pluginParams, requestParams, null);

        DimensionQueryBuilder plugin = new DimensionQueryBuilder();
        // Only insightsCommercialConcept is in the request. The built XML must not name
        // insightsSalesSession as a quoted value.
        plugin.buildAndSetDimensions(rdObjects);

        Assert.assertFalse(plugin.getOuterXml().contains("\"insightsSalesSession\""));
    }

    /** The grid's own SQL layer gets the query; the rest of the report stays as it was. */
    private static String adjustDataLayers(Hashtable<String,String> requestParams, boolean withGroups) throws Exception {
        Hashtable<String,String> params = new Hashtable<>();
        params.put("DataElementName", "dimensionsDataLayer");
        params.put("AnalysisGrid", "insightsQBuilder");
        LogiPluginObjects10 rdObjects = getRdObjects("data/QueryBuilder.xml", params, requestParams, null);
        // Without groups, every self-closing StaticDataRow is removed. The stub is then replaced
        // so the builder reads the stripped text, while the rest of the file stays the same.
        if (!withGroups) {
            String definition = rdObjects.getCurrentDefinition().replaceAll("<StaticDataRow [^>]*/>", "");
            when(rdObjects.getCurrentDefinition()).thenReturn(definition);
        }
        // A true result means the rewrite succeeded. The caller's SQL comes from the definition
        // captured afterwards.
        Assert.assertTrue(new SparkQueryBuilder().adjustDataLayers(rdObjects));
        String definition = TestUtils.getDefinitionSet(rdObjects);
        Assert.assertTrue(definition.startsWith("<Report ID=\"QueryBuilder\">"));
        Assert.assertTrue(definition.contains("ID=\"dimensionsDataLayer\" Source=\"select make from sales_report_cached group by make\""));
        // (?s) lets .* cross line breaks, so the capture group holds the dlQuery Source attribute.
        // If nothing matches, replaceAll returns the whole definition, and the caller's equality
        // check fails visibly.
        return definition.replaceAll("(?s).*ID=\"dlQuery\" Source=\"([^\"]*)\".*", "$1");
    }

    /** No data source for the metadata: the call fails */
    @Test
    public void metadataUnavailable() throws Exception {
        Hashtable<String,String> params = new Hashtable<>();
        params.put("AnalysisGrid", "insightsQBuilder");
        LogiPluginObjects10 rdObjects = getRdObjects("data/QueryBuilder.xml", params, null, null);
        // The value is not a loadable factory class, so any JNDI lookup made during the call
        // cannot get an initial context.
        System.setProperty("java.naming.factory.initial", "none");
        try {
            // An instance initializer in an anonymous subclass clears the inherited metadata field
            // before the call. The failure has to show up as false, not as an exception.
            Assert.assertFalse(new SparkQueryBuilder() {{ metadata = null; }}.adjustDataLayers(rdObjects));
        } finally {
            // Clearing the property in finally keeps it from leaking into other tests in the same
            // JVM.
            System.clearProperty("java.naming.factory.initial");
        }
    }

    @Test
    public void adjustDataLayersGrouped() throws Exception {
        // With the StaticDataRow entries kept, the expected query adds an AVG aggregate and groups
        // by make. Every expected query ends in LIMIT 1000.
        Assert.assertEquals("SELECT t0.make AS sales_report_cached_make,AVG(t0.mileage) AS avgMileage FROM insights.sales_report_cached t0 GROUP BY t0.make LIMIT 1000",
                adjustDataLayers(new Hashtable<>(), true));
    }

    @Test
    public void adjustDataLayersLayout() throws Exception {
        Hashtable<String,String> requestParams = new Hashtable<>();
        // Layout parameters come in pairs that share a _RowN suffix. Row1 is hidden, so only make
        // should be selected, and with the groups stripped there is no GROUP BY.
        requestParams.put("rdAgColVisible_Row0", "True");
        requestParams.put("rdAgLayoutColumnName_Row0", "sales_report_cached_make");
        requestParams.put("rdAgColVisible_Row1", "False");
        requestParams.put("rdAgLayoutColumnName_Row1", "sales_report_cached_model");
        Assert.assertEquals("SELECT t0.make AS sales_report_cached_make FROM insights.sales_report_cached t0 LIMIT 1000",
                adjustDataLayers(requestParams, false));
    }

    @Test
    public void adjustDataLayersAllHidden() throws Exception {
        Hashtable<String,String> requestParams = new Hashtable<>();
        requestParams.put("rdAgColVisible_Row0", "False");
        requestParams.put("rdAgLayoutColumnName_Row0", "sales_report_cached_make");
        // Every column hidden: the default query
        String query = adjustDataLayers(requestParams, false);
        // Both make and model appear even though make was marked hidden, which shows that the
        // layout was ignored.
        Assert.assertTrue(query.startsWith("SELECT t0.") && query.contains("t0.make AS sales_report_cached_make") && query.contains("t0.model AS sales_report_cached_model"));
    }

}
