/*
 * Drives DimensionQueryBuilder and SparkDataLayer over the same fixture, with fresh plugin
 * parameters, request values and tokens for each test. TestUtils returns a LogiPluginObjects10
 * that Mockito can verify and stub. Results are read in one of three ways: the definition
 * TestUtils reports as set, the builder's getOuterXml, or a verified addDebugMessage call.
 * Selections decide both which lists stay and which conditions join the query. The last test calls
 * RequestParams.expandParamValue directly against a token table.
 */
package com.aldania.logi.tests;

import com.logixml.plugins.LogiPluginObjects10;
import com.aldania.logi.DimensionQueryBuilder;
import com.aldania.logi.RequestParams;
import com.aldania.logi.SparkDataLayer;

import java.util.Hashtable;

import org.junit.Assert;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.contains;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * Every test loads data/Sales.Top_Buyers.xml through TestUtils and asserts the query or the
 * definition that it prints. The DataElementName plugin parameter names the layer the builder
 * works on.
 */
public class DimensionTest {
	@Test
	public void buildDimensions()throws Exception{
		System.out.println("Test building dimensions");
		Hashtable<String,String> params = new Hashtable<String,String>();
		params.put("DataElementName", "dimensionsDataLayer");
		// Arguments are the definition file, plugin parameters, request parameters and tokens.
		// Here the last two are passed as null.
		LogiPluginObjects10 rdObjects = TestUtils.getRdObjects("data/Sales.Top_Buyers.xml", params, null, null);
		DimensionQueryBuilder plugin = new DimensionQueryBuilder();
		plugin.buildDimensions(rdObjects);
		String definition = TestUtils.getDefinitionSet(rdObjects);
		// One part per list, but the two whose dependency is not selected
		assertEquals(4, definition.split(" union all ").length - 1);
		// The definition is XML text, so the comparison appears escaped as &gt;=; only the text up
		// to the operator is fixed here.
		assertTrue(definition.contains("select 'insightsSalesTactic' as filter,tacticname as name, tacticid as value from psa_shark.rpt_soldreport_cached where activesale = 'N' and solddatets &gt;= "));
		assertTrue(definition.contains("salechannelid as value"));
		// Each union part names its list in the filter column, and this condition keeps the rows
		// whose filter is country.
		assertTrue(definition.contains("<ConditionFilter Condition=\"'@Data.filter~'='country'\"/>"));
		System.out.println("Finished");
	}
	
	@Test
	public void buildDimensionsWithSelections()throws Exception{
		System.out.println("Test building dimensions with selections");
		Hashtable<String,String> pluginParams = new Hashtable<String,String>();
		pluginParams.put("DataElementName", "dimensionsDataLayer");
		Hashtable<String,String> requestParams = new Hashtable<String,String>();
		// Request values act as the user's current dimension selections.
		requestParams.put("insightsSalesChannel", "431");
		requestParams.put("insightsSalesTactic", "168");
		
		LogiPluginObjects10 rdObjects = TestUtils.getRdObjects("data/Sales.Top_Buyers.xml", pluginParams, requestParams, null);
		DimensionQueryBuilder plugin = new DimensionQueryBuilder();
		// Only addSelectionsToQuery runs, so the definition is not checked; the query is read back
		// from the debug message logged under that method name.
		plugin.addSelectionsToQuery(rdObjects);
		// Unlike the definition, the logged query has a raw >=, and the selections are appended
		// after the fixture's own conditions.
		verify(rdObjects).addDebugMessage(anyString(), eq("addSelectionsToQuery"),
				contains("activesale = 'N' and solddatets >= 1420070400 and salechannelid = '431' and tacticid = '168'"));
		// A where on a line of its own is found too
		rdObjects = TestUtils.getRdObjects("data/Sales.Top_Buyers.xml", pluginParams, requestParams, null);
		// &#10; is the XML character reference for a line feed, so once the definition is parsed
		// the where keyword begins a new line.
		String definition = rdObjects.getCurrentDefinition().replace(" where", "&#10;where");
		// Stubbing makes the builder read the edited text instead of the fixture.
		when(rdObjects.getCurrentDefinition()).thenReturn(definition);
		new DimensionQueryBuilder().addSelectionsToQuery(rdObjects);
		verify(rdObjects).addDebugMessage(anyString(), eq("addSelectionsToQuery"), contains("1420070400 and salechannelid = '431' and"));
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
		DimensionQueryBuilder plugin = new DimensionQueryBuilder();
		plugin.buildAndSetDimensions(rdObjects);
		// No list has that ID, so nothing is selected
		assertFalse(TestUtils.getDefinitionSet(rdObjects).contains("431"));
		System.out.println("Finished");
	}
	
	@Test
	public void dimensionRelocation() throws Exception{
		System.out.println("Testing dimension relocation");
		Hashtable<String,String> pluginParams = new Hashtable<String,String>();
		pluginParams.put("DataElementName", "dimensionsDataLayer");
		// Extra plugin parameter changeParent, passed through to the builder; the resulting
		// definition is printed for inspection.
		pluginParams.put("changeParent", "filter-dropdown-content");
		Hashtable<String,String> requestParams = new Hashtable<String,String>();
		requestParams.put("insightsSalesChannel", "431");
		requestParams.put("insightsSalesTactic", "168");
		LogiPluginObjects10 rdObjects = TestUtils.getRdObjects("data/Sales.Top_Buyers.xml", pluginParams, requestParams, null);
		DimensionQueryBuilder plugin = new DimensionQueryBuilder();
		plugin.buildAndSetDimensions(rdObjects);
		// getOuterXml returns the builder's own copy of the final document; the next assertion
		// ties it to what was set on rdObjects.
		String finalDoc = plugin.getOuterXml();
		System.out.println("********************************************\n*                 Final report\n********************************************\n" + finalDoc);
		assertEquals(finalDoc, TestUtils.getDefinitionSet(rdObjects));
		// The dimensions Division must sit directly inside the Division named by changeParent,
		// with no element between them.
		assertTrue(finalDoc.contains("<Division ID=\"filter-dropdown-content\"><Division ID=\"dimensions\">"));
		// Selections land before the group by, channel first and then tactic.
		assertTrue(finalDoc.contains("and salechannelid = '431' and tacticid = '168' group by"));
	}
	
	
	@Test
	public void dimensionDependency() throws Exception{
		System.out.println("Testing dimension dependencies");
		Hashtable<String,String> pluginParams = new Hashtable<String,String>();
		pluginParams.put("DataElementName", "dimensionsDataLayer");
		Hashtable<String,String> requestParams = new Hashtable<String,String>();
		requestParams.put("insightsCommercialConcept", "431");
		LogiPluginObjects10 rdObjects = TestUtils.getRdObjects("data/Sales.Top_Buyers.xml", pluginParams, requestParams, null);
		DimensionQueryBuilder plugin = new DimensionQueryBuilder();
		plugin.buildAndSetDimensions(rdObjects);
		String finalDoc = plugin.getOuterXml();
		System.out.println("********************************************\n*                 Final report\n********************************************\n" + finalDoc);
		// Both dependents are removed with their labels
		assertFalse(finalDoc.contains("\"insightsSalesSession\""));
		assertFalse(finalDoc.contains("\"Derivative\""));
		// The selected value itself still narrows the query.
		assertTrue(finalDoc.contains("commercialconceptid = '431'"));

		// Selecting the list it depends on keeps the sales session
		requestParams.put("insightsCommercialConcept_nqt", "Retail");
		// The request table now holds both keys, and new plugin objects are built from it so the
		// builder sees the added value.
		rdObjects = TestUtils.getRdObjects("data/Sales.Top_Buyers.xml", pluginParams, requestParams, null);
		new DimensionQueryBuilder().buildAndSetDimensions(rdObjects);
		assertTrue(TestUtils.getDefinitionSet(rdObjects).contains("select 'insightsSalesSession' as filter"));
	}

	@Test
	public void multiValue() throws Exception{
		System.out.println("Testing multivalue dimensions");
		Hashtable<String,String> pluginParams = new Hashtable<String,String>();
		pluginParams.put("DataElementName", "dimensionsDataLayer");
		Hashtable<String,String> requestParams = new Hashtable<String,String>();
		// Multi-value selections arrive as one comma-separated string. The second value contains
		// spaces and a period.
		requestParams.put("country", "10,11");
		requestParams.put("exteriorcolour_nqt", "Opal White,Met. Carlinite Grau");
		LogiPluginObjects10 rdObjects = TestUtils.getRdObjects("data/Sales.Top_Buyers.xml", pluginParams, requestParams, null);
		DimensionQueryBuilder plugin = new DimensionQueryBuilder();
		plugin.buildAndSetDimensions(rdObjects);
		String finalDoc = plugin.getOuterXml();
		System.out.println("********************************************\n*                 Final report\n********************************************\n" + finalDoc);
		// Each comma-separated value is quoted on its own, so 10,11 becomes ('10','11'). The
		// double space before and is part of the expected text, so a spacing change in the builder
		// breaks this check.
		assertTrue(finalDoc.contains("countryid in ('10','11')  and exteriorcolour in ('Opal White','Met. Carlinite Grau') "));
	}

	@Test
	public void sparkMultiValue() throws Exception{
		Hashtable<String,String> pluginParams = new Hashtable<String,String>();
		pluginParams.put("DataElementName", "dimensionsDataLayer");
		pluginParams.put("changeParent", "filter-dropdown-content");
		Hashtable<String,String> requestParams = new Hashtable<String,String>();
		requestParams.put("country", "10,11");
		requestParams.put("exteriorcolour_nqt", "Opal White,Met. Carlinite Grau");
		// The apostrophe must be doubled when quoted: Dealer's becomes 'Dealer''s'.
		requestParams.put("insightsSalesChannel", "Dealer's");
		LogiPluginObjects10 rdObjects = TestUtils.getRdObjects("data/Sales.Top_Buyers.xml", pluginParams, requestParams, null);
		// SparkDataLayer is run through the same buildAndSetDimensions entry point as
		// DimensionQueryBuilder.
		new SparkDataLayer().buildAndSetDimensions(rdObjects);
		String definition = TestUtils.getDefinitionSet(rdObjects);
		// Numbers are appended as they come, other text as a literal
		assertTrue(definition.contains("<Division ID=\"filter-dropdown-content\"><Division ID=\"dimensions\">"));
		assertTrue(definition.contains("salechannelid = 'Dealer''s' and"));
		// Compared with DimensionTest.multiValue, country now comes out unquoted as (10,11) while
		// the colours stay quoted.
		assertTrue(definition.contains("countryid in (10,11)  and exteriorcolour in ('Opal White','Met. Carlinite Grau')  group by"));
	}

	@Test
	public void sparkAllDimensionsRemoved() throws Exception{
		Hashtable<String,String> pluginParams = new Hashtable<String,String>();
		pluginParams.put("DataElementName", "dimensionsDataLayer");
		pluginParams.put("changeParent", "filter-dropdown-content");
		// No request values are given, so no list has a selected dependency.
		LogiPluginObjects10 rdObjects = TestUtils.getRdObjects("data/Sales.Top_Buyers.xml", pluginParams, null, null);
		// Every list depends on an empty make_nqt
		String definition = rdObjects.getCurrentDefinition().replaceAll("InputSelectList ID=\"\\w+\"", "InputSelectList ID=\"Derivative\"");
		// \w+ matches only letters, digits and underscores, so an ID containing other characters
		// would keep its name; the stub feeds the rewritten text to SparkDataLayer.
		when(rdObjects.getCurrentDefinition()).thenReturn(definition);
		new SparkDataLayer().buildAndSetDimensions(rdObjects);
		// With every list removed, no InputSelectList is left in the definition that was set.
		assertFalse(TestUtils.getDefinitionSet(rdObjects).contains("InputSelectList"));
	}

	@Test
	public void tokenExpansion() throws Exception{
		Hashtable<String,String> pluginParams = new Hashtable<String,String>();
		pluginParams.put("DataElementName", "dimensionsDataLayer");
		Hashtable<String,String> requestParams = new Hashtable<String,String>();
		// The request value and the token both give US, so this result alone does not show which
		// source the expansion used.
		requestParams.put("country", "US");
		Hashtable<String,String> tokens = new Hashtable<String,String>();
		// Token table handed to the fake plugin objects. Only this exact token text is mapped.
		tokens.put("@Request.country~", "US");	// Should be expanded to US
		// Tokens go in as the fourth argument; the other tests pass null there.
		LogiPluginObjects10 rdObjects = TestUtils.getRdObjects("data/Sales.Top_Buyers.xml", pluginParams, requestParams, tokens);
		// A plain request token expands to its mapped value.
		Assert.assertEquals("Incorrect parameter expansion", "US",RequestParams.expandParamValue(rdObjects, "@Request.country~"));
		// A token nested inside another is expected back unchanged, as the literal input.
		Assert.assertEquals("Incorrect parameter expansion", "@Local.@Request.country~~",RequestParams.expandParamValue(rdObjects, "@Local.@Request.country~~"));
	}
	
	

}
