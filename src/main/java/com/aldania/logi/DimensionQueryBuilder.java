/*
 * Rewrites a report definition DOM in place so that its dimension elements are filled from one
 * generated query and the main query follows the current request selections. init finds the
 * primary data layer, its child DataLayer whose Source holds the query, and its DataLayerLink. It
 * then collects the linked data layers whose parent elements are the dimensions.
 * addSelectionsToQuery adds conditions and cache key parts for the selected values.
 * buildDimensions replaces the Source with a union of per-dimension selects, and
 * moveDimensionsIfNeeded relocates the wrapper of the dimensions. buildAndSetDimensions runs these
 * three in that order over the shared DOM and cached state.
 */
package com.aldania.logi;

import com.logixml.plugins.LogiPluginObjects10;

import java.util.Hashtable;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DimensionQueryBuilder {
    protected InsightsLogiHelper helper = new InsightsLogiHelper();
    protected RequestParams params = new RequestParams();

    protected Element primaryDataLayer;
    protected Element dataLayer;
    /**
     * Starts as the DataLayer Source with request variables substituted. addSelectionsToQuery
     * extends it, and buildDimensions embeds it after each select list.
     */
    protected String mainQuery;

    protected Element dataLayerLink;
    protected String dataLayerLinkId;

    /**
     * Linked data layers found by getElementsByDataLink; the parent element of each one is the
     * dimension it feeds.
     */
    protected NodeList dimElements;

    protected XPath xPath;
    protected String destination;
    /**
     * Set only after init succeeds, so later init calls return at once. This keeps the mainQuery
     * changes made by addSelectionsToQuery instead of rereading the Source.
     */
    protected boolean isInitialized;
    /**
     * Maps CalculatedColumn IDs to their DataColumn. parseColumnAliases fills it and
     * getRealColName reads it.
     */
    protected Hashtable<String, String> columnAliases = new Hashtable<>();

    /**
     * Keys are dimension element IDs and values are request parameter names; depCheck reads it.
     */
    protected static final Hashtable<String,String> DIMENSION_DEPS = new Hashtable<>();
    static {
        // if the 2nd param is empty don't display the 1st param
        DIMENSION_DEPS.put("insightsSalesSession", "insightsCommercialConcept_nqt");
        DIMENSION_DEPS.put("insightsDerivative", "make_nqt");
        DIMENSION_DEPS.put("derivative_nqt", "make_nqt");
        DIMENSION_DEPS.put("Derivative", "make_nqt");
    }

    public DimensionQueryBuilder() {
        isInitialized = false;
    }

    /**
     * Order matters here. helper.init supplies the data element name and definition that every
     * later step reads, and the Source is read before request variables are substituted into it.
     * Any failure returns false without setting isInitialized, so the next call starts over.
     */
    protected boolean init(LogiPluginObjects10 rdObjects) throws Exception {
        if ( isInitialized )
            return true;

        helper.init(rdObjects, getClass().getSimpleName());

        xPath = XPathFactory.newInstance().newXPath();

        if ( ! parseDataLayers(rdObjects) ) {
            helper.logMessage(rdObjects, "ERROR", "Failed to parse data layers");
            return false;
          }

        mainQuery = dataLayer.getAttribute("Source");
        if ( mainQuery == null || mainQuery.length() == 0 ) {
            helper.logMessage(rdObjects, "ERROR", "The data layer has no Source");
            return false;
        }

        parseColumnAliases();

        params.init(helper.getDataElementName(), rdObjects, helper.getDefinition());

        mainQuery = params.substituteRequestVars(mainQuery);

        dimElements = getElementsByDataLink();
        if ( dimElements == null || dimElements.getLength() == 0 ) {
            helper.logMessage(rdObjects, "buildDimensions", "No elements are linked to the data layer link");
            return false;
        }

        Hashtable<String,String> pluginParams = rdObjects.getPluginParameters();
        // destination stays null unless the changeParent plugin parameter is non-empty, and in
        // that case moveDimensionsIfNeeded does nothing.
        String dst = pluginParams.get("changeParent");
        if ( dst != null && dst.length() != 0 )
            destination = dst;

        isInitialized = true;
        return true;
    }

    /**
     * Example: a CalculatedColumn with ID 'makeName' and DataColumn 'm.name' adds makeName ->
     * m.name. Entries with an empty ID or an empty DataColumn are skipped.
     */
    protected void parseColumnAliases() {
        if ( dataLayer == null )
            return;
        NodeList nl = dataLayer.getElementsByTagName("CalculatedColumn");
        if (nl== null)
            return;
        for (int i = 0; i < nl.getLength(); i++) {
            Element element = (Element) nl.item(i);
            String alias = element.getAttribute("ID").trim();
            if ( alias == null || alias.length() == 0 )
                continue;
            String real = element.getAttribute("DataColumn");
            if ( real == null || real.length() == 0 )
                continue;
            columnAliases.put(alias, real);
        }
    }

    /**
     * Both the DataLayer and the DataLayerLink are looked up with getFirstChildByTag under the
     * primary element. The ID of the link is what linked data layers point to through
     * LinkedDataLayerID.
     */
    protected boolean parseDataLayers(LogiPluginObjects10 rdObjects) throws Exception {

        primaryDataLayer = helper.getDataLayerById( rdObjects, helper.getDataElementName() );
        if ( primaryDataLayer == null ) {
            helper.logMessage(rdObjects, "buildDimensions", "Can't find a data layer " + helper.getDataElementName() );
            return false;
          }

        dataLayer = InsightsLogiHelper.getFirstChildByTag(primaryDataLayer, "DataLayer");
        if ( dataLayer == null ) {
            helper.logMessage(rdObjects, "buildDimensions", helper.getDataElementName() + "has no child DataLayer");
            return false;
        }

        dataLayerLink = InsightsLogiHelper.getFirstChildByTag(primaryDataLayer, "DataLayerLink");
        if ( dataLayerLink == null ) {
            helper.logMessage(rdObjects, "buildDimensions", helper.getDataElementName() + "has no child DataLayerLink");
            return false;
        }

        dataLayerLinkId = dataLayerLink.getAttribute("ID");
        if ( dataLayerLinkId == null || dataLayerLinkId.length() == 0 ) {
            helper.logMessage(rdObjects, "buildDimensions", "DataLayerLink has no id");
            return false;
        }

        helper.logMessage(rdObjects, "buildDimensions", "Found DataLayerLink " + dataLayerLinkId);
        return true;
    }

    protected NodeList getElementsByDataLink() {
        try {
            // Matches linked DataLayer elements whose LinkedDataLayerID is the link ID, and also
            // any DataLayer whose ID equals the data element name, because 'and' binds tighter
            // than 'or'. An expression error yields null, which init treats as no dimensions.
            return (NodeList) xPath.evaluate("//DataLayer[@Type='Linked' and @LinkedDataLayerID='" + dataLayerLinkId + "' or @ID='"+helper.getDataElementName()+"']", helper.getDefinition(), XPathConstants.NODESET);
            }
        catch (XPathExpressionException e) {
            }
        return null;
    }

    /**
     * Returns the DataColumn for a known alias and the input unchanged otherwise. For example,
     * 'makeName' gives 'm.name' and 'year' gives 'year'.
     */
    protected String getRealColName(String aliasOrReal) {
        String realForAlias = columnAliases.get(aliasOrReal);
        if ( realForAlias == null )
            return aliasOrReal;
        if ( realForAlias.length() == 0 )
            return aliasOrReal;
        return realForAlias;
    }

    /**
     * Example with ID 'make', caption 'make' and value column 'makeId' with no alias: it appends
     * select 'make' as filter,make as name, makeId as value <mainPart> group by make,makeId.
     * mainPart follows the select list directly, so it has to start with the FROM clause.
     */
    protected void addDimensionQuery(String mainPart, Element dimension, StringBuilder sb) throws Exception {
        String caption = dimension.getAttribute("OptionCaptionColumn");
        String value = dimension.getAttribute("OptionValueColumn");
        String filter = dimension.getAttribute("ID");

        // The caption attribute is repointed to the generated 'name' column. The value attribute
        // is repointed to 'value' only when no alias mapping replaced the column.
        dimension.setAttribute("OptionCaptionColumn", "name");
        String realValueCol = getRealColName(value);
        if ( realValueCol.equals(value) )
            dimension.setAttribute("OptionValueColumn", "value");

        sb.append("select '");
        sb.append(filter);
        sb.append("' as filter,");
        sb.append(caption);
        sb.append(" as name, ");
        sb.append(realValueCol);
        sb.append(" as value ");

        sb.append(mainPart);

        sb.append(" group by ");
        sb.append(caption);

        // When caption and value name the same column, ignoring case, that column is grouped only
        // once.
        if ( ! caption.equalsIgnoreCase(realValueCol) ) {
            sb.append(',');
            sb.append(realValueCol);
        }
        sb.append(' ');
    }

    /**
     *
     * @param elId
     * @return false if the dimension must be removed, otherwise - true
     */
    public boolean depCheck(String elId) {
        // Example: 'insightsDerivative' is kept only when the request parameter 'make_nqt' has a
        // value. IDs that are not in DIMENSION_DEPS are always kept.
        String dep = DIMENSION_DEPS.get(elId);
        if ( dep == null || dep.length() == 0 )
             return true;

        String depValue = params.getParam(dep);
        if ( depValue != null && depValue.length() != 0 )
             return true;

        return false;
    }

    /**
     * Detaches the dimension element and then every Label anywhere in the definition whose For
     * attribute is its ID.
     */
    public void removeDimension(Element dim) throws Exception {
        Node parent = dim.getParentNode();
        parent.removeChild(dim);

        NodeList labels  = (NodeList) xPath.evaluate("//Label[@For='" + dim.getAttribute("ID") + "']", helper.getDefinition(), XPathConstants.NODESET);
        if ( labels == null )
             return;

        for ( int i = 0; i < labels.getLength(); i++ ) {
            parent = labels.item(i).getParentNode();
            parent.removeChild( labels.item(i) );
        }
    }

    public void buildDimensions(LogiPluginObjects10 rdObjects) throws Exception {

        if ( ! init(rdObjects) ) {
            helper.logMessage(rdObjects, "buildDimensions", "ERROR - Failed to initialize");
            return;
        }

        StringBuilder sb = null;

        for ( int i = 0; i < dimElements.getLength(); i++ ) {

            Element dl = (Element) dimElements.item(i);
            String dlId = dl.getAttribute("ID").trim();

            Element dimEl = (Element) dl.getParentNode();
            String dimElId = dimEl.getAttribute("ID").trim();

            if ( ! depCheck(dimElId) ) {
                helper.logMessage(rdObjects, "buildDimensions", "Removing dimension " + dimElId);
                removeDimension(dimEl);
                continue;
            }

            helper.logMessage(rdObjects, "buildDimensions", "Found linked data layer " + dlId + ", dimension element " + dimElId);

            // The first kept dimension starts the query and each later one is joined with union
            // all. All dimensions therefore share one result set, told apart by the filter column.
            if ( sb == null )
                sb = new StringBuilder();
            else sb.append(" union all ");

            addDimensionQuery(mainQuery, dimEl, sb);

            // This condition makes each linked data layer keep only the rows whose filter column
            // equals its own dimension ID.
            Element filterElem = helper.getDefinition().createElement("ConditionFilter");
            filterElem.setAttribute("Condition", "'@Data.filter~'='"+dimElId+"'");
            dl.appendChild(filterElem);
        }

        // The definition is still written back here, because removed dimensions have already
        // changed the DOM.
        if ( sb == null ) {
            helper.logMessage(rdObjects, "buildDimensions", "No dimension is left to query");
            rdObjects.setCurrentDefinition( getOuterXml() );
            return;
        }

        String newQuery = sb.toString();

        dataLayer.setAttribute("Source", newQuery);

        helper.logMessage(rdObjects, "buildDimensions", "Generated the dimension query \"" + newQuery + "\"");

        String newDoc = InsightsLogiHelper.getOuterXml( helper.getDefinition() );
        rdObjects.setCurrentDefinition(newDoc);
    }

    public String getOuterXml() {
        return InsightsLogiHelper.getOuterXml( helper.getDefinition() );
    }

    public void addSelectionsToQuery(LogiPluginObjects10 rdObjects) throws Exception {
        if ( ! init(rdObjects) ) {
            helper.logMessage(rdObjects, "addSelectionsToQuery", "ERROR - Failed to initialize");
            return;
        }
        // Each dimension adds 'ID-' to the key and each selection adds 'value-', so different
        // selections give different keys. For example, base 'sales' with make = 'Ford,Kia' and
        // year unset gives 'salesmake-Ford,Kia-year-'.
        String cacheKey = primaryDataLayer.getAttribute("CacheKey").trim();
        if ( cacheKey == null || cacheKey.length() == 0 )
             cacheKey = helper.getDataElementName();

        // True when the query has no 'where' surrounded by whitespace, ignoring case. (?s) lets
        // the match span line breaks, so a WHERE in a multi-line query is still found.
        boolean addWhere = !mainQuery.toLowerCase().matches("(?s).*\\swhere\\s.*");

        StringBuilder sb = new StringBuilder(mainQuery);
        StringBuilder sbCacheKey = new StringBuilder(cacheKey);

        for ( int i = 0; i < dimElements.getLength(); i++ ) {
            Element dl = (Element) dimElements.item(i);
            Element dimEl = (Element) dl.getParentNode();
            String dimElId = dimEl.getAttribute("ID").trim();
            sbCacheKey.append(dimElId);
            sbCacheKey.append('-');

            String value = params.getParam(dimElId);
            if ( value == null || value.length() == 0 )
                continue;

            sbCacheKey.append(value);
            sbCacheKey.append('-');

            String valueCol = dimEl.getAttribute("OptionValueColumn");
            valueCol = getRealColName(valueCol);

            // The first condition opens a WHERE only if the query had none, and every later one is
            // joined with and. All conditions are appended to the end of the query text.
            if ( addWhere )
                 sb.append( " where " );
            else sb.append( " and " );

            addWhere = false;
            sb.append( valueCol );
            // RequestParams has already quoted the values of the lists whose IDs end in the suffix
            boolean isQuoted = dimElId.endsWith(RequestParams.QUOTED_TEXT_SUFFIX);

            // For example, 'Ford' gives make = 'Ford' and 'Ford,Kia' gives make in ('Ford','Kia').
            if ( value.indexOf(',') < 0 ) {
                sb.append(" = ");
                sb.append(isQuoted ? value : toSqlLiteral(value));
            }
            else {
                sb.append(" in (");
                String[] items = value.split(",");
                for ( int j = 0; j < items.length; j++ ) {
                    if ( j > 0 )
                        sb.append(',');
                    sb.append(isQuoted ? items[j] : toSqlLiteral(items[j]));
                }
                sb.append(") ");
            }
        }
        // Only the CacheKey attribute and the mainQuery field change here. The DataLayer Source is
        // rewritten later by buildDimensions, which reads mainQuery.
        primaryDataLayer.setAttribute("CacheKey", sbCacheKey.toString());
        mainQuery = sb.toString();
        helper.logMessage(rdObjects, "addSelectionsToQuery", "Added dimensions to query \"" + mainQuery + "\"");
    }

    /**
     * Trims the value, doubles backslashes and single quotes, and wraps the result in quotes, so "
     * O'Neil " becomes 'O''Neil'.
     */
    private static String toSqlLiteral(String v) {
        return "'" + v.trim().replace("\\", "\\\\").replace("'", "''") + "'";
    }

    public void moveDimensionsIfNeeded(LogiPluginObjects10 rdObjects) throws Exception {
        if ( destination == null || destination.length() == 0 )
             return;

        // The node that gets moved is the grandparent of the primary data layer.
        Node parentControl = primaryDataLayer.getParentNode();
        Node wrapperEl = parentControl.getParentNode();
        // null where the dimension that holds the primary data layer was removed
        if ( wrapperEl == null )
             return;

        helper.moveNode(wrapperEl, destination);
        // The definition is serialized again so the host receives the moved node.
        rdObjects.setCurrentDefinition( getOuterXml() );
    }

    /**
     * Selections come first so that the dimension query is built over the filtered mainQuery. The
     * move comes last and uses the destination that init read.
     */
    public void buildAndSetDimensions(LogiPluginObjects10 rdObjects) throws Exception {
        addSelectionsToQuery(rdObjects);
        buildDimensions(rdObjects);
        moveDimensionsIfNeeded(rdObjects);
    }
}
