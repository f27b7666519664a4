/*
 * Rebuilds a data layer's SQL Source from plugin parameters and request values, then returns the
 * edited definition to the report server. generatePredicates initialises the shared helper first,
 * because later calls read its data element name and definition. It then finds the layer, appends
 * one predicate per non-empty request value, sets Source, and serializes the helper's definition.
 */
package com.aldania.logi;

import com.logixml.plugins.LogiPluginObjects10;

import java.util.Hashtable;

import org.w3c.dom.Element;

/**
 * Writes sqlQueryPrefix, a predicate per PredicateMap entry whose request parameter has a value,
 * and sqlQuerySuffix into the Source of the data layer DataElementName.
 * PredicateMap entries are column:param, column:op:param or column:op:param:type.
 */
public class SQLPredicateGenerator {
    protected InsightsLogiHelper helper = new InsightsLogiHelper();

    public void generatePredicates(LogiPluginObjects10 rdObjects) throws Exception {
        helper.init(rdObjects, getClass().getSimpleName());

        Element dataLayer = helper.getDataLayerById( rdObjects, helper.getDataElementName() );
        if ( dataLayer == null ) {
            helper.logMessage(rdObjects, "generatePredicates", "Can't find a data layer " + helper.getDataElementName() );
            return;
        }

        Hashtable<String,String> pluginParams = rdObjects.getPluginParameters();
        // When skipWhereToken is "true", every predicate is joined with " and "; any other value,
        // or none, starts the first one with " where ".
        boolean addWhere = !"true".equals(pluginParams.get("skipWhereToken"));

        StringBuilder sb = new StringBuilder(pluginParams.get("sqlQueryPrefix"));

        for ( String entry : pluginParams.get("PredicateMap").split(",") ) {
            String[] parts = entry.trim().split(":");
            // For example, "price:gt:min:num" yields op gt, param min and type num, while "name:q"
            // yields eq, q and str.
            String op = parts.length > 2 ? parts[1] : "eq";
            String param = parts.length > 2 ? parts[2] : parts[1];
            String type = parts.length > 3 ? parts[3] : "str";

            String value = helper.getRequestParam(rdObjects, param);
            // Parameters with empty values add no predicate and do not use up the where token.
            if ( value.length() == 0 )
                continue;

            if ( addWhere )
                 sb.append( " where " );
            else sb.append( " and " );

            addWhere = false;
            sb.append( parts[0] );
            sb.append( InsightsLogiHelper.getOperand(op) );
            sb.append( InsightsLogiHelper.convertParamValue(value, type) );
        }
        // The space separates the prefix or last predicate from the suffix.
        sb.append(' ');
        sb.append(pluginParams.get("sqlQuerySuffix"));

        String newQuery = sb.toString();
        dataLayer.setAttribute("Source", newQuery);

        helper.logMessage(rdObjects, "generatePredicates", "Generated the query \"" + newQuery + "\"");

        rdObjects.setCurrentDefinition( getOuterXml() );
    }

    public String getOuterXml() {
        return InsightsLogiHelper.getOuterXml( helper.getDefinition() );
    }
}
