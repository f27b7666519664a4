/*
 * Runs SQLPredicateGenerator against a mocked plugin context built by TestUtils and checks the SQL
 * text it writes back into the report definition. Each test sets plugin parameters and request
 * values, calls generatePredicates, and then reads the result. The plugin parameters are a
 * comma-separated PredicateMap of column:operator:requestParam[:ts] entries, a query prefix and
 * suffix, and sometimes skipWhereToken. The result comes either from the argument captured on
 * setCurrentDefinition or from getOuterXml. The assertions show that entries without a request
 * value add nothing, while present ones are joined with and, in map order, between prefix and
 * suffix.
 */
package com.aldania.logi.tests;

import static com.aldania.logi.tests.TestUtils.getRdObjects;

import com.logixml.plugins.LogiPluginObjects10;
import com.aldania.logi.SQLPredicateGenerator;

import java.text.SimpleDateFormat;
import java.util.Hashtable;

import org.junit.Assert;
import org.junit.Test;

public class PredicateGeneratorTest {

    /**
     * Only the channel and tactic parameters are present, so only their entries add predicates.
     */
    @Test
    public void testWithSalesChannelAndTactic() throws Exception {

        Hashtable<String,String> pluginParams = new Hashtable<>();
        pluginParams.put("DataElementName", "dimesnionDataQuery");
        // Two-part entries such as salechannelid:insightsSalesChannel carry no operator, and the
        // assertion below shows them rendered as an equality against a quoted value.
        pluginParams.put("PredicateMap", "countryid:eq:country,commercialconceptid:insightsCommercialConcept,salechannelid:insightsSalesChannel," +
                "tacticid:insightsSalesTactic,solddatets:gt:daterangepicker_start:ts,solddatets:lt:daterangepicker_end:ts");
        pluginParams.put("sqlQueryPrefix","select salechannel, salechannelid, tacticname, tacticid, salessession, salessessionid from psa_shark.rpt_bmw_soldreport_cached where activesale = 'N' and buyer is not null");
        pluginParams.put("sqlQuerySuffix","group by salechannel, salechannelid, tacticname, tacticid, salessession, salessessionid");
        // The prefix already holds a where clause, and with this flag set the first predicate is
        // appended with and instead of a new where, as the assertion below expects.
        pluginParams.put("skipWhereToken","true");

        Hashtable<String,String> requestParams = new Hashtable<>();
        requestParams.put("insightsSalesChannel","431");
        requestParams.put("insightsSalesTactic","168");

        LogiPluginObjects10 rdObjects = getRdObjects("data/Sales.Top_Buyers.xml", pluginParams, requestParams, null);

        SQLPredicateGenerator generator = new SQLPredicateGenerator();
        generator.generatePredicates(rdObjects);
        // Only salechannelid and tacticid have request values; country, commercial concept and
        // both date entries are skipped, and the two that remain keep their PredicateMap order.
        Assert.assertTrue(TestUtils.getDefinitionSet(rdObjects).contains("Source=\"select salechannel, salechannelid, tacticname, tacticid, salessession, salessessionid from psa_shark.rpt_bmw_soldreport_cached where activesale = 'N' and buyer is not null and salechannelid = '431' and tacticid = '168' group by salechannel,"));
    }

    @Test
    public void testWithDefaultParams() throws Exception {

        Hashtable<String,String> pluginParams = new Hashtable<>();
        pluginParams.put("DataElementName", "dimesnionDataQuery");
        pluginParams.put("PredicateMap", "countryid:eq:country,commercialconceptid:insightsCommercialConcept,salechannelid:insightsSalesChannel," +
                "tacticid:insightsSalesTactic,solddatets:gt:daterangepicker_start:ts,solddatets:lt:daterangepicker_end:ts");
        pluginParams.put("sqlQueryPrefix","select salechannel, salechannelid, tacticname, tacticid, salessession, salessessionid from psa_shark.rpt_bmw_soldreport_cached where activesale = 'N' and buyer is not null");
        pluginParams.put("sqlQuerySuffix","group by salechannel, salechannelid, tacticname, tacticid, salessession, salessessionid");
        pluginParams.put("skipWhereToken","true");

        // Passing null request values leaves the mock's request parameter getters unstubbed, so no
        // PredicateMap entry finds a value.
        LogiPluginObjects10 rdObjects = getRdObjects("data/Sales.Top_Buyers.xml", pluginParams, null, null);

        SQLPredicateGenerator generator = new SQLPredicateGenerator();
        generator.generatePredicates(rdObjects);
        // Prefix and suffix alone
        Assert.assertTrue(TestUtils.getDefinitionSet(rdObjects).contains("buyer is not null group by salechannel,"));
    }

    @Test
    public void testQueryPopularMakes() throws Exception {

        Hashtable<String,String> pluginParams = new Hashtable<>();
        pluginParams.put("DataElementName", "dimesnionDataQuery");
        // The model:eq:model_nqt entry comes first in the map, and it is the only entry given a
        // request value.
        pluginParams.put("PredicateMap", "model:eq:model_nqt,countryid:eq:country,commercialconceptid:insightsCommercialConcept,salechannelid:insightsSalesChannel," +
                "tacticid:insightsSalesTactic,solddatets:gt:daterangepicker_start:ts,solddatets:lt:daterangepicker_end:ts");
        pluginParams.put("sqlQueryPrefix","select model, soldyear, soldmonth, round(avg(ovt_sum_offered_cnt / ovt_sum_gross_txn), 2) as dso " +
                "from insights.sales_report_cached where ovt_sum_offered_cnt is not null");
        // The suffix starts with a space, which is why the expected text has two spaces before
        // group by.
        pluginParams.put("sqlQuerySuffix"," group by model, soldyear, soldmonth order by soldyear, soldmonth, model");
        pluginParams.put("skipWhereToken","true");

        Hashtable<String,String> requestParams = new Hashtable<>();
        requestParams.put("model_nqt","insights-popular");

        LogiPluginObjects10 rdObjects = getRdObjects("data/Sales.Top_Buyers.xml", pluginParams, requestParams, null);

        SQLPredicateGenerator generator = new SQLPredicateGenerator();
        generator.generatePredicates(rdObjects);

        // The result is read from the generator itself here rather than from the argument captured
        // on the mock.
        String finalDoc = generator.getOuterXml();

        System.out.println( "********************************************\n" +
                                                      "*                 Final report\n" +
                                                      "********************************************\n" +
                                                      finalDoc);
        Assert.assertTrue(finalDoc.contains("ovt_sum_offered_cnt is not null and model = 'insights-popular'  group by model,"));
    }

    @Test
    public void whereClauseAndTimestamps() throws Exception {
        Hashtable<String,String> pluginParams = new Hashtable<>();
        pluginParams.put("DataElementName", "dimesnionDataQuery");
        pluginParams.put("PredicateMap", "solddatets:gt:daterangepicker_start:ts,countryid:eq:country,model:eq:model_nqt");
        pluginParams.put("sqlQueryPrefix", "select model from sales_report_cached");
        // No skipWhereToken is set here and the prefix has no where clause, so the expected SQL
        // opens the predicates with where.
        pluginParams.put("sqlQuerySuffix", "group by model");
        Hashtable<String,String> requestParams = new Hashtable<>();
        // The :ts suffix on the start entry turns this date into a number, and the assertion below
        // expects epoch seconds.
        requestParams.put("daterangepicker_start", "2015-01-01");
        // The apostrophe checks quoting: the expected literal doubles it, giving 'O''Neil'.
        requestParams.put("model_nqt", "O'Neil");

        LogiPluginObjects10 rdObjects = getRdObjects("data/Sales.Top_Buyers.xml", pluginParams, requestParams, null);
        new SQLPredicateGenerator().generatePredicates(rdObjects);
        // Parsed at midnight in the JVM default time zone and divided by 1000 to get whole seconds
        // since the epoch, the value the assertion expects after solddatets.
        long start = new SimpleDateFormat("yyyy-MM-dd").parse("2015-01-01").getTime() / 1000;
        // The greater-than sign appears as &gt; because the SQL sits inside an XML attribute of
        // the definition; country has no request value, so only two predicates appear.
        Assert.assertTrue(TestUtils.getDefinitionSet(rdObjects).contains(
                "Source=\"select model from sales_report_cached where solddatets &gt; " + start + " and model = 'O''Neil' group by model\""));

        // An unknown operator code ends the call
        pluginParams.put("PredicateMap", "countryid:ne:country");
        // The same parameter tables are reused, so country now has a value alongside the earlier
        // start date and model.
        requestParams.put("country", "US");
        LogiPluginObjects10 unknownOperand = getRdObjects("data/Sales.Top_Buyers.xml", pluginParams, requestParams, null);
        // assertThrows returns the thrown exception so its message can be checked; the expected
        // text is the operator code appended after illegal operand:.
        Exception e = Assert.assertThrows(Exception.class, () -> new SQLPredicateGenerator().generatePredicates(unknownOperand));
        Assert.assertEquals("illegal operand:ne", e.getMessage());
    }
}
