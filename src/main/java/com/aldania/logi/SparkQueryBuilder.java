package com.aldania.logi;

import com.healthmarketscience.sqlbuilder.FunctionCall;
import com.healthmarketscience.sqlbuilder.SelectQuery;
import com.healthmarketscience.sqlbuilder.dbspec.Column;
import com.logixml.plugins.LogiPluginObjects10;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Rewrites an AnalysisGrid's SQL data layer from the report metadata. Per-instance state is set up
 * once by init; the metadata is shared by all instances.
 */
public class SparkQueryBuilder {
	protected InsightsLogiHelper helper = new InsightsLogiHelper();
	protected RequestParams params  = new RequestParams();
	protected boolean isInitialized = false;
	protected String gridId;
	protected Element grid;
	protected Element queryBuilderLayer;
	protected XPath xPath;
	
	/**
	 * Static, so it is loaded once by the first init that finds it null and then reused by every
	 * instance.
	 */
	protected static ReportMetadata metadata;
	
	//----------------------------------------------------------------------------------------------
	protected boolean initMetadata(LogiPluginObjects10 rdObjects){
		DbMetadataLoader loader = new DbMetadataLoader();
		ReportMetadata m = new ReportMetadata();
		// Looks up the data source
		try {
			InitialContext ctx = new InitialContext();
			Context envCtx = (Context)ctx.lookup("java:comp/env");
			DataSource ds = (DataSource)envCtx.lookup("jdbc/HiveMetadata");
			// Feed data source to the loader
			loader.setDataSource(ds);
			m.init(loader);
			// Published only after m.init has returned, so the field is never set to an object
			// whose init was not called.
			metadata = m;
		} catch (NamingException e) {
			helper.logMessage(rdObjects, "ERROR", e.getMessage());
			return false;
		}
		return true;
	}
	//----------------------------------------------------------------------------------------------
	protected boolean init(LogiPluginObjects10 rdObjects)throws Exception{
		// Bail if already initialized
		if (isInitialized){
			return true;
		}
		// Initialize insights metadata object if need be, one instance at a time
		synchronized (SparkQueryBuilder.class){
			if (metadata ==null && !initMetadata(rdObjects)){
				return false;
			}
		}
		// Initialize XPath object
		xPath = XPathFactory.newInstance().newXPath();
		// Delegate logi object processing to helper init
		helper.init(rdObjects, getClass().getSimpleName());
		// Get the report definition from logi metadata
		Document doc = helper.getDefinition();
		// Find the analysis grid by the ID passed in the plugin parameters
		Hashtable<String,String> pluginParams = rdObjects.getPluginParameters();
		gridId = pluginParams.get("AnalysisGrid");
		NodeList nl = doc.getElementsByTagName("AnalysisGrid");
		if (nl != null){
			// Actual logi object
			grid = helper.getNodeById(rdObjects,nl,gridId);
			if (grid == null){
				return false;
			}
		}
		// Fish out the important query layer
		queryBuilderLayer = (Element)xPath.evaluate(".//DataLayer[@OriginalType='SQL' or @Type='SQL' or @Type='ActiveSQL']",grid,XPathConstants.NODE);
		if (queryBuilderLayer == null){
			helper.logMessage(rdObjects, "SparkQueryBuilder",gridId +"has no child DataLayer");
			return false;
		}
		// Get the report parameters
		params.init(helper.getDataElementName(),rdObjects,helper.getDefinition());
		// Done
		isInitialized = true;
		return true;
	}

	// ----------------------------------------------------------------------------------------------------------
	// Adjust the data layer
	// ----------------------------------------------------------------------------------------------------------

	public boolean adjustDataLayers(LogiPluginObjects10 rdObjects)throws Exception {
		// Init
		if (!init(rdObjects)) return false;
		// Build the query
		String query =buildQuery();
		if (query==null) {
			helper.logMessage(rdObjects,"buildDimensionsAndQuery", "Failed to build the query");
			return false;
		}
		// Stuff the query into the query builder layer
		queryBuilderLayer.setAttribute("Source",query);
		// A fresh value on every call, so the layer's cache key changes whenever the query is
		// rewritten.
		queryBuilderLayer.setAttribute("CacheKey",String.valueOf(System.currentTimeMillis()));
		// Forced to SQL whatever the original type was, such as ActiveSQL. This keeps the init
		// XPath matching.
		queryBuilderLayer.setAttribute("Type","SQL");
		// Commit definition change
		String newDoc = helper.getOuterXml(helper.getDefinition());
		rdObjects.setCurrentDefinition(newDoc);
		return true;
	}

	// ----------------------------------------------------------------------------------------------------------
	// public. Build the grid columns from the metadata
	// ----------------------------------------------------------------------------------------------------------
	public boolean buildDimensionsAndQuery(LogiPluginObjects10 rdObjects)throws Exception {
		// Init
		if (!init(rdObjects)) return false;
		// Build the set of columns
		Hashtable<String,ReportColumn> cols = metadata.getColMap();
		// Hashtable iteration order is unspecified, so the column order in the grid is not fixed.
		// The key is both the grid column ID and its DataColumn, so it must match the alias
		// buildQuery gives the column.
		for (String key: cols.keySet()){
			ReportColumn c = cols.get(key);
			Element gridCol = helper.getDefinition().createElement("AnalysisGridColumn");
			gridCol.setAttribute("ID",key);
			gridCol.setAttribute("Header",c.getHeaderName());
			gridCol.setAttribute("DataColumn", key);
			gridCol.setAttribute("DataType", c.getGridType());
			grid.appendChild(gridCol);
		}
		
		// Commit definition change
		String newDoc = helper.getOuterXml(helper.getDefinition());
		rdObjects.setCurrentDefinition(newDoc);
		return true;
	}
	// ----------------------------------------------------------------------------------------------------------
	// Add aggregate columns from the grid's SqlGroup
	// ----------------------------------------------------------------------------------------------------------
	protected boolean addAggregates(SelectQuery query)throws Exception{
		Hashtable<String,ReportColumn> cols = metadata.getColMap();
		boolean colAdded = false;
		NodeList agSel = (NodeList) xPath.evaluate( //
				"//SqlGroup/SqlAggregateColumn", //
				grid, //
				XPathConstants.NODESET);
		for (int i=0;i<agSel.getLength();i++){
			Element agCol = (Element)agSel.item(i);
			String id = agCol.getAttribute("AggregateColumn");
			String agF = agCol.getAttribute("AggregateFunction");
			String agAlias = agCol.getAttribute("ID");
			ReportColumn rc = cols.get(id);
			if (rc != null){
				FunctionCall fc = new FunctionCall(agF);
				fc.addColumnParams(new Column[]{rc.getColumn()});
				query.addAliasedColumn(fc,agAlias);
				colAdded = true;
			}
		}
		return colAdded;
	}
	// ----------------------------------------------------------------------------------------------------------
	// Add group columns from the grid's static groups layer
	// ----------------------------------------------------------------------------------------------------------
	protected boolean addGroupings(SelectQuery query)throws Exception{
		Hashtable<String,ReportColumn> cols = metadata.getColMap();
		boolean colAdded = false;
		NodeList groupSel = (NodeList) xPath.evaluate( //
				"//DataLayer[@Type='Static' and @ID='dlGroups']/StaticDataRow", //
				grid, //
				XPathConstants.NODESET);
		for (int i=0;i<groupSel.getLength();i++){
			Element groupCol = (Element)groupSel.item(i);
			String id = groupCol.getAttribute("GroupColumn");
			ReportColumn rc = cols.get(id);
			if (rc != null){
				query.addAliasedColumn(rc.getColumn(),id);
				query.addGroupings(new Column[]{rc.getColumn()}); 
				colAdded = true;
			}
		}
		return colAdded;
	}
	// ----------------------------------------------------------------------------------------------------------
	// public. Build the inner query based on most recent user selection. Returns the query script
	// ----------------------------------------------------------------------------------------------------------
	public String buildQuery() throws Exception {
		SelectQuery query = metadata.getBaseQuery();
		boolean useDefault = false;
		Hashtable<String,ReportColumn>cols = metadata.getColMap();
		if(!addGroupings(query)){
			// If no group columns are present, assume that we're building
			// a non-aggregated query and add all selected columns
			useDefault = true;
			for (int i=0;i<cols.size();i++){
				String vp = params.getParam("rdAgColVisible_Row" + i);
				String np = params.getParam("rdAgLayoutColumnName_Row" + i);
				// Only a visible column counts as a layout selection, so a layout with every
				// column hidden gives the default query, as no layout does.
				if (vp != null && np != null){
					// True means the column is visible
					if(vp.equals("True") && cols.get(np) != null){
						query.addAliasedColumn(cols.get(np).getColumn(),np);
						useDefault = false;
					}
				}
			}
		}else{
			// Otherwise we have group columns, so add aggregates
			addAggregates(query);
		}
		if (!useDefault){
			// Validated before rendering, so an inconsistent query throws rather than returning
			// SQL.
			query.validate();
			return query.toString();
		}else{
			return metadata.getDefaultQuery();
		}
	}

}
