/*
 * Checks that date parameters resolve to strings of Unix seconds, computed in the JVM's default
 * time zone. RequestParams is set up from a mocked plugin object and the parsed report definition,
 * then queried by name with getParam. Timestamp converts date-valued plugin parameters and reports
 * each result through addDebugMessage. The expected values use the same yyyy-MM-dd parsing, so
 * they follow whatever zone the JVM runs in.
 */
package com.aldania.logi.tests;

import static com.aldania.logi.tests.TestUtils.getRdObjects;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.verify;

import com.logixml.plugins.LogiPluginObjects10;
import com.aldania.logi.InsightsLogiHelper;
import com.aldania.logi.RequestParams;
import com.aldania.logi.Timestamp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.junit.Assert;
import org.junit.Test;

public class ParamTests {

    /**
     * The definition's defaults apply on a first submission; an unknown name has no value.
     */
    @Test
    public void testDefaultDateParams() throws Exception {
        Hashtable<String,String> pluginParams = new Hashtable<>();
        // The request holds no daterangepicker values, so both range bounds must come from the
        // definition file.
        pluginParams.put("DataElementName", "dimensionsDataLayer");
        Hashtable<String,String> requestParams = new Hashtable<>();
        requestParams.put("insightsSalesChannel","431");
        requestParams.put("insightsSalesTactic","168");

        LogiPluginObjects10 rdObjects = getRdObjects("data/Sales.Top_Buyers.xml", pluginParams, requestParams, null);
        RequestParams rp = new RequestParams();
        // init has to run before getParam. It is given the parsed document from the same mock, so
        // the text it parses matches getCurrentDefinition.
        rp.init("test element", rdObjects, InsightsLogiHelper.getDocument(rdObjects));

        String rgStart = rp.getParam("daterangepicker_start");
        String rgEnd = rp.getParam("daterangepicker_end");
        String rgSuffixed = rp.getParam("some_nts");
        String rgBogus = rp.getParam("unknown_token");

        System.out.println("Start date is " + rgStart + ", End date is " + rgEnd +
                ", Bogus Token is " + rgBogus + ", Suffixed timestamp is " + rgSuffixed);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // getTime returns milliseconds, so dividing by 1000 gives the seconds string that getParam
        // is expected to return.
        Assert.assertEquals(Long.toString(format.parse("2015-01-01").getTime() / 1000), rgStart);
        // The end is @Date.Today~, a day later
        Assert.assertEquals(Long.toString(format.parse(format.format(new Date())).getTime() / 1000 + 86400), rgEnd);
        // The some_nts default is expected to resolve the same way as the range bounds, to local
        // midnight of 2015-06-01 in seconds.
        Assert.assertEquals(Long.toString(format.parse("2015-06-01").getTime() / 1000), rgSuffixed);
        // A name with no definition entry and no request value gives null, not an empty string.
        Assert.assertNull(rgBogus);
    }

    @Test
    public void convertDatesToTimestamps() throws Exception {
        Hashtable<String,String> pluginParams = new Hashtable<>();
        pluginParams.put("from", "2015-01-01");
        // Request parameters are null here, so only the plugin parameter from is there to convert.
        LogiPluginObjects10 rdObjects = getRdObjects("data/Sales.Top_Buyers.xml", pluginParams, null, null);
        new Timestamp().convertDatesToTimestamps(rdObjects);
        long expected = new SimpleDateFormat("yyyy-MM-dd").parse("2015-01-01").getTime() / 1000;
        // The value is checked as name:seconds under the timestamp category. The first argument
        // can be any string.
        verify(rdObjects).addDebugMessage(anyString(), eq("timestamp"), eq("from:" + expected));

        // This changes the same Hashtable the first mock returns. A new mock is built so the
        // failing call is kept apart from the one already verified.
        pluginParams.put("from", "not-a-date");
        LogiPluginObjects10 badDate = getRdObjects("data/Sales.Top_Buyers.xml", pluginParams, null, null);
        // An unparseable date has to propagate as ParseException rather than be skipped.
        Assert.assertThrows(ParseException.class, () -> new Timestamp().convertDatesToTimestamps(badDate));
    }

    @Test
    public void testStartEndDateParams() throws Exception {
        Hashtable<String,String> pluginParams = new Hashtable<>();
        pluginParams.put("DataElementName", "dimensionsDataLayer");
        Hashtable<String,String> requestParams = new Hashtable<>();
        // Start and end are the same day, so the expected range below spans one full day.
        requestParams.put("daterangepicker_start","2015-01-01");
        requestParams.put("daterangepicker_end","2015-01-01");

        LogiPluginObjects10 rdObjects = getRdObjects("data/Sales.Top_Buyers.xml", pluginParams, requestParams, null);
        RequestParams rp = new RequestParams();
        // Here request values take the place of the definition defaults for both bounds.
        rp.init("test element", rdObjects, InsightsLogiHelper.getDocument(rdObjects));

        String rgStart = rp.getParam("daterangepicker_start");
        String rgEnd = rp.getParam("daterangepicker_end");

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        System.out.println("Start date is " + rgStart + ", End date is " + rgEnd);

        // Parses as local midnight in the JVM's default time zone, so the expected values shift
        // with that zone. For example, under UTC 2015-01-01 gives 1420070400.
        String expectedStart = Long.toString(format.parse("2015-01-01").getTime() / 1000);
        // The end is expected one day after the requested end date, so the end of the range falls
        // at the next midnight.
        String expectedEnd = Long.toString(format.parse("2015-01-02").getTime() / 1000);

        // The comparison is on exact text, so any change in format or rounding fails the test.
        Assert.assertEquals(expectedStart, rgStart);
        Assert.assertEquals(expectedEnd, rgEnd);
    }
}
