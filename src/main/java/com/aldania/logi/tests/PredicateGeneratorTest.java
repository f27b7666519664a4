package com.aldania.logi.tests;

import static com.aldania.logi.tests.TestUtils.getRdObjects;

import com.logixml.plugins.LogiPluginObjects10;
import com.aldania.logi.SQLPredicateGenerator;

import java.util.Hashtable;

import org.junit.Test;

public class PredicateGeneratorTest {

    /**
     * Nothing is asserted. The test passes if generatePredicates completes with only the channel
     * and tactic parameters present and the other mapped parameters absent.
     */
    @Test
    public void testWithSalesChannelAndTactic() throws Exception {

        Hashtable<String,String> pluginParams = new Hashtable<>();
        pluginParams.put("DataElementName", "dimesnionDataQuery");
        // Entries are comma-separated and their fields colon-separated. Some entries have an
        // operator between the column and the request parameter and some do not. The two date
        // entries also carry a trailing ts field.
        pluginParams.put("PredicateMap", "countryid:eq:country,commercialconceptid:insightsCommercialConcept,salechannelid:insightsSalesChannel," +
                "tacticid:insightsSalesTactic,solddatets:gt:daterangepicker_start:ts,solddatets:lt:daterangepicker_end:ts");
        // The prefix already ends inside a where clause, and skipWhereToken is set alongside it in
        // every test here.
        pluginParams.put("sqlQueryPrefix","select salechannel, salechannelid, tacticname, tacticid, salessession, salessessionid from psa_shark.rpt_bmw_soldreport_cached where activesale = 'N' and buyer is not null");
        pluginParams.put("sqlQuerySuffix","group by salechannel, salechannelid, tacticname, tacticid, salessession, salessessionid");
        pluginParams.put("skipWhereToken","true");

        Hashtable<String,String> requestParams = new Hashtable<>();
        requestParams.put("insightsSalesChannel","431");
        requestParams.put("insightsSalesTactic","168");

        LogiPluginObjects10 rdObjects = getRdObjects("data/Sales.Top_Buyers.xml", pluginParams, requestParams, null);

        SQLPredicateGenerator generator = new SQLPredicateGenerator();
        generator.generatePredicates(rdObjects);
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

        // With null request parameters, the request-parameter name and value calls are left
        // unstubbed and return Mockito's default for their type. This runs the generator with no
        // request input at all.
        LogiPluginObjects10 rdObjects = getRdObjects("data/Sales.Top_Buyers.xml", pluginParams, null, null);

        SQLPredicateGenerator generator = new SQLPredicateGenerator();
        generator.generatePredicates(rdObjects);
    }

    @Test
    public void testQueryPopularMakes() throws Exception {

        Hashtable<String,String> pluginParams = new Hashtable<>();
        pluginParams.put("DataElementName", "dimesnionDataQuery");
        // Same map as the other tests with a model entry added at the front. It is driven here by
        // the model_nqt request parameter.
        pluginParams.put("PredicateMap", "model:eq:model_nqt,countryid:eq:country,commercialconceptid:insightsCommercialConcept,salechannelid:insightsSalesChannel," +
                "tacticid:insightsSalesTactic,solddatets:gt:daterangepicker_start:ts,solddatets:lt:daterangepicker_end:ts");
        pluginParams.put("sqlQueryPrefix","select model, soldyear, soldmonth, round(avg(ovt_sum_offered_cnt / ovt_sum_gross_txn), 2) as dso " +
                "from insights.sales_report_cached where ovt_sum_offered_cnt is not null");
        pluginParams.put("sqlQuerySuffix"," group by model, soldyear, soldmonth order by soldyear, soldmonth, model");
        pluginParams.put("skipWhereToken","true");

        Hashtable<String,String> requestParams = new Hashtable<>();
        requestParams.put("model_nqt","insights-popular");

        LogiPluginObjects10 rdObjects = getRdObjects("data/Sales.Top_Buyers.xml", pluginParams, requestParams, null);

        SQLPredicateGenerator generator = new SQLPredicateGenerator();
        generator.generatePredicates(rdObjects);

        // Read after generatePredicates so the printed document reflects the generated predicates.
        String finalDoc = generator.getOuterXml();

        System.out.println( "********************************************\n" +
                                                      "*                 Final report\n" +
                                                      "********************************************\n" +
                                                      finalDoc);

    }
}
