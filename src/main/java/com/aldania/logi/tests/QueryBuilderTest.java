package com.aldania.logi.tests;

import static com.aldania.logi.tests.TestUtils.getRdObjects;

import com.logixml.plugins.LogiPluginObjects10;
import com.aldania.logi.DimensionQueryBuilder;
import com.aldania.logi.SparkQueryBuilder;

import java.util.Hashtable;

import org.junit.Test;

public class QueryBuilderTest {

    /**
     * Uses a separate definition file and an AnalysisGrid parameter. The test only checks that
     * building completes without an exception.
     */
    @Test
    public void buildDimensions() throws Exception {
        System.out.println("Test building dimensions and query");

        Hashtable<String,String> params = new Hashtable<>();
        params.put("DataElementName", "dimensionsDataLayer");
        params.put("AnalysisGrid", "insightsQBuilder");

        Hashtable<String,String> requestParams = new Hashtable<>();
        requestParams.put("insightsSalesChannel","431");
        requestParams.put("insightsSalesTactic","168");

        LogiPluginObjects10 rdObjects = getRdObjects("data/QueryBuilder.xml", params, requestParams, null);

        SparkQueryBuilder plugin = new SparkQueryBuilder();
        plugin.buildDimensionsAndQuery(rdObjects);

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
        plugin.buildAndSetDimensions(rdObjects);

        // The result is discarded. The call only confirms the document can be serialized after the
        // dimensions are set.
        plugin.getOuterXml();

    }

}
