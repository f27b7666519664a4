/*
 * Runs FastDimensionBuilder through the same entry points as the union builder: buildDimensions,
 * addSelectionsToQuery and buildAndSetDimensions. The expected output is not one part per list
 * joined by union all. It is a single query that groups every list's caption and value columns
 * with grouping sets, capped by limit 4096. Results are read from the definition TestUtils reports
 * as set, from getOuterXml, or from a verified addDebugMessage call on the mocked plugin objects.
 */
package com.aldania.logi.tests;

import com.logixml.plugins.LogiPluginObjects10;
import com.aldania.logi.FastDimensionBuilder;

import java.util.Hashtable;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.contains;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.verify;

/**
 * Same fixture and cases as DimensionTest, run against FastDimensionBuilder. There are no
 * relocation or token-expansion cases.
 */
public class FastDimensionTest {
	@Test
	public void buildDimensions()throws Exception{
		System.out.println("Test building dimensions");
		Hashtable<String,String> params = new Hashtable<String,String>();
		params.put("DataElementName", "dimensionsDataLayer");
		// Request values and tokens are null here, so no selection reaches the query.
		LogiPluginObjects10 rdObjects = TestUtils.getRdObjects("data/Sales.Top_Buyers.xml", params, null, null);
		FastDimensionBuilder plugin = new FastDimensionBuilder();
		plugin.buildDimensions(rdObjects);
		String definition = TestUtils.getDefinitionSet(rdObjects);
		// Each list adds its caption and value columns to the group by, and each pair becomes one
		// grouping set, for example (tacticname,tacticid). exteriorcolour stands alone because its
		// caption is its value. limit 4096 caps the rows returned.
		assertTrue(definition.contains(" group by salechannel,channelId,tacticname,tacticid,commercialconcept,commercialconceptid,countryname,countryid,exteriorcolour grouping sets ( (salechannel,channelId),(tacticname,tacticid),(commercialconcept,commercialconceptid),(countryname,countryid),exteriorcolour )  limit 4096"));
		// A list whose caption is its value gets the value again under its own alias
		assertTrue(definition.contains("exteriorcolour,exteriorcolour as exteriorcolour_vid "));
		// The list's option value column points at that alias rather than at exteriorcolour.
		assertTrue(definition.contains("OptionValueColumn=\"exteriorcolour_vid\""));
		System.out.println("Finished");
	}
	
	@Test
	public void buildDimensionsWithSelections()throws Exception{
		System.out.println("Test building dimensions with selections");
		Hashtable<String,String> pluginParams = new Hashtable<String,String>();
		pluginParams.put("DataElementName", "dimensionsDataLayer");
		Hashtable<String,String> requestParams = new Hashtable<String,String>();
		// Same selection values as DimensionTest, so the two builders can be compared on equal
		// input.
		requestParams.put("insightsSalesChannel", "431");
		requestParams.put("insightsSalesTactic", "168");
		
		LogiPluginObjects10 rdObjects = TestUtils.getRdObjects("data/Sales.Top_Buyers.xml", pluginParams, requestParams, null);
		FastDimensionBuilder plugin = new FastDimensionBuilder();
		plugin.addSelectionsToQuery(rdObjects);
		// Only the selection fragment is fixed; unlike the DimensionTest version, the date
		// condition before it is not checked.
		verify(rdObjects).addDebugMessage(anyString(), eq("addSelectionsToQuery"), contains("and salechannelid = '431' and tacticid = '168'"));
		System.out.println("Finished");
	}
	@Test 
	public void testFormattedDimensions() throws Exception{
		System.out.println("Testing formatted dimensions");
		Hashtable<String,String> pluginParams = new Hashtable<String,String>();
		pluginParams.put("DataElementName", "dimensionsDataLayer");
		Hashtable<String,String> requestParams = new Hashtable<String,String>();
		requestParams.put("insightsSalesSession_nqt", "431");
		LogiPluginObjects10 rdObjects = TestUtils.getRdObjects("data/Sales.Top_Buyers.xml", pluginParams, requestParams, null);
		FastDimensionBuilder plugin = new FastDimensionBuilder();
		plugin.buildAndSetDimensions(rdObjects);
		// No list has that ID, so nothing is selected
		assertFalse(TestUtils.getDefinitionSet(rdObjects).contains("431"));
		System.out.println("Finished");
	}

	@Test
	public void dimensionDependency() throws Exception{
		System.out.println("Testing dimension dependencies");
		Hashtable<String,String> pluginParams = new Hashtable<String,String>();
		pluginParams.put("DataElementName", "dimensionsDataLayer");
		Hashtable<String,String> requestParams = new Hashtable<String,String>();
		requestParams.put("insightsCommercialConcept", "431");
		LogiPluginObjects10 rdObjects = TestUtils.getRdObjects("data/Sales.Top_Buyers.xml", pluginParams, requestParams, null);
		FastDimensionBuilder plugin = new FastDimensionBuilder();
		plugin.buildAndSetDimensions(rdObjects);
		// The dependency outcome is read from the builder's final document.
		String finalDoc = plugin.getOuterXml();
		System.out.println("********************************************\n*                 Final report\n********************************************\n" + finalDoc);
		// Only the sales session list is checked for removal; the union-builder test also checks
		// Derivative.
		assertFalse(finalDoc.contains("\"insightsSalesSession\""));
		assertTrue(finalDoc.contains("commercialconceptid = '431'"));
	}

	@Test
	public void multiValue() throws Exception{
		System.out.println("Testing multivalue dimensions");
		Hashtable<String,String> pluginParams = new Hashtable<String,String>();
		pluginParams.put("DataElementName", "dimensionsDataLayer");
		Hashtable<String,String> requestParams = new Hashtable<String,String>();
		// Comma-separated multi-value selections, matching DimensionTest.multiValue.
		requestParams.put("country", "10,11");
		requestParams.put("exteriorcolour_nqt", "Opal White,Met. Carlinite Grau");
		LogiPluginObjects10 rdObjects = TestUtils.getRdObjects("data/Sales.Top_Buyers.xml", pluginParams, requestParams, null);
		FastDimensionBuilder plugin = new FastDimensionBuilder();
		plugin.buildAndSetDimensions(rdObjects);
		String finalDoc = plugin.getOuterXml();
		System.out.println("********************************************\n*                 Final report\n********************************************\n" + finalDoc);
		// As with the union builder, each value is quoted on its own, and the selections end just
		// before the group by.
		assertTrue(finalDoc.contains("countryid in ('10','11')  and exteriorcolour in ('Opal White','Met. Carlinite Grau')  group by"));
		// The row cap stays in place when selections are added.
		assertTrue(finalDoc.contains("limit 4096"));
	}

}
