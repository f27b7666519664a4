/*
 * Initialises RequestParams with an element name, the mocked plugin objects and the document from
 * InsightsLogiHelper.getDocument, then reads values through getParam and substituteRequestVars.
 * The first test checks the quoting of substituted request values and the defaults of date
 * parameters that have no request value. The second checks that rdRequestForwarding in the request
 * turns a definition default off.
 */
package com.aldania.logi.tests;

import com.logixml.plugins.LogiPluginObjects10;
import com.aldania.logi.InsightsLogiHelper;
import com.aldania.logi.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.junit.Assert;
import org.junit.Test;

public class ParamTest {
	@Test
	public void testDefaultDateParams() throws Exception{
		Hashtable<String,String> pluginParams = new Hashtable<String,String>();
		pluginParams.put("DataElementName", "dimensionsDataLayer");
		Hashtable<String,String> requestParams = new Hashtable<String,String>();
		requestParams.put("insightsSalesChannel", "431");
		requestParams.put("insightsSalesTactic", "168");
		requestParams.put("buyer", "O'Brien");
		LogiPluginObjects10 rdObjects = TestUtils.getRdObjects("data/Sales.Top_Buyers.xml", pluginParams, requestParams, null);
        RequestParams rp = new RequestParams();
        rp.init("test element", rdObjects, InsightsLogiHelper.getDocument(rdObjects));
        // The apostrophe in O'Brien is doubled when it replaces the token inside quotes, giving
        // 'O''Brien'.
        Assert.assertEquals("b = 'O''Brien'", rp.substituteRequestVars("b = '@Request.buyer~'"));
        String rgStart = rp.getParam("daterangepicker_start");
        String rgEnd = rp.getParam("daterangepicker_end");
        String rgSuffixed = rp.getParam("some_nts");
        String rgBogus = rp.getParam("unknown_token");
        System.out.println("Start date is "+rgStart+", End date is "+rgEnd+", Bogus Token is "+rgBogus+", Suffixed timestamp is " + rgSuffixed);
        // Expected values use a local-time format and are divided by 1000, so each one is local
        // midnight in seconds since the epoch. For the end, formatting today and parsing it back
        // drops the time of day, and 86400 adds one day of seconds.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Assert.assertEquals(Long.toString(format.parse("2015-01-01").getTime() / 1000), rgStart);
        // The end is @Date.Today~, a day later
        Assert.assertEquals(Long.toString(format.parse(format.format(new Date())).getTime() / 1000 + 86400), rgEnd);
        Assert.assertEquals(Long.toString(format.parse("2015-06-01").getTime() / 1000), rgSuffixed);
        // getParam gives null for unknown_token rather than an empty string.
        Assert.assertNull(rgBogus);
	}

	@Test
	public void testDefaultOnFormSubmission() throws Exception{
		Hashtable<String,String> pluginParams = new Hashtable<String,String>();
		pluginParams.put("DataElementName", "dimensionsDataLayer");
		Hashtable<String,String> requestParams = new Hashtable<String,String>();
		// The mere presence of rdRequestForwarding, even empty, must make popular_models come back
		// null.
		requestParams.put("rdRequestForwarding", "");
		LogiPluginObjects10 rdObjects = TestUtils.getRdObjects("data/Sales.Top_Buyers.xml", pluginParams, requestParams, null);
		// This case should produce null value
        RequestParams rp = new RequestParams();
        rp.init("test element", rdObjects, InsightsLogiHelper.getDocument(rdObjects));
        String rgPop = rp.getParam("popular_models");
        Assert.assertNull(rgPop);
        // A fresh request without rdRequestForwarding, so the definition default applies.
        requestParams = new Hashtable<String,String>();
		rdObjects = TestUtils.getRdObjects("data/Sales.Top_Buyers.xml", pluginParams, requestParams, null);
        rp = new RequestParams();
        rp.init("test element", rdObjects, InsightsLogiHelper.getDocument(rdObjects));
        // Without forwarding, popular_models is expected to be popular.
        rgPop = rp.getParam("popular_models");
        // This case should NOT produce null value
        Assert.assertEquals(rgPop,"popular");
	}

}
