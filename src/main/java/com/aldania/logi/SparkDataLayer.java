/*
 * Rewrites a Logi report definition so that several dimension list controls share one query, and
 * applies the user's request selections to that query. The code loads the data layer named by the
 * helper's data element, with its child DataLayer and DataLayerLink, and every DataLayer linked to
 * that link. It keeps them in fields that each public step reuses after one init.
 * addSelectionsToQuery adds where clauses and a cache key. buildDimensions turns the query into
 * one union-all statement, removes dimensions whose dependency parameter is empty, and filters
 * each linked layer by its own dimension ID. moveDimensionsIfNeeded can then move the controls,
 * and each step writes the changed definition back through setCurrentDefinition.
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

public class SparkDataLayer {

    protected InsightsLogiHelper helper = new InsightsLogiHelper();
    protected RequestParams params = new RequestParams();
    protected Element primaryDataLayer;
    protected Element dataLayer;
    protected String mainQuery;
    protected Element dataLayerLink;
    protected String dataLayerLinkId;
    protected NodeList dimElements;
    protected XPath xPath;
    protected String destination;

    protected boolean isInitialized;

    /**
     * Maps each CalculatedColumn ID in the main data layer to its DataColumn, so that code can
     * swap an alias for the real column name in SQL.
     */
    protected Hashtable<String, String> columnAliases = new Hashtable<String, String>();
    /**
     * Maps a dimension element ID to the request parameter that must hold a non-empty value for
     * that dimension to stay. For example, derivative_nqt is kept only when make_nqt is set.
     */
    protected static final Hashtable<String, String> DIMENSION_DEPS = new Hashtable<String, String>();

    static {
        DIMENSION_DEPS.put("insightsSalesSession", "insightsCommercialConcept_nqt");
        DIMENSION_DEPS.put("insightsDerivative", "make_nqt");
        DIMENSION_DEPS.put("derivative_nqt", "make_nqt");
        DIMENSION_DEPS.put("Derivative", "make_nqt");
    }

    public SparkDataLayer() {
        this.isInitialized = false;
    }

    public boolean executeQuery(LogiPluginObjects10 rdObjects) throws Exception {
        return true;
    }

    /**
     * Runs its parse only once per instance, because each public step calls it first.
     * isInitialized is set only after every check passes, so a failed call parses again on the
     * next call. It needs the data layers parsed before Source is read, and the params set up
     * before request variables are put into the query.
     */
    protected boolean init(LogiPluginObjects10 rdObjects) throws Exception {

        if (this.isInitialized) {
            return true;
        }

        this.helper.init(rdObjects, this.getClass().getSimpleName());
        this.xPath = XPathFactory.newInstance().newXPath();

        if (!this.parseDataLayers(rdObjects)) {
            this.helper.logMessage(rdObjects, "ERROR", "Failed to parse data layers");
            return false;
        }

        this.mainQuery = this.dataLayer.getAttribute("Source");
        if (this.mainQuery == null) {
            this.helper.logMessage(rdObjects, "ERROR", "The data layer has no Source");
            return false;
        }

        if (this.mainQuery.length() == 0) {
            this.helper.logMessage(rdObjects, "ERROR", "The data layer has no Source");
            return false;
        }

        this.parseColumnAliases();

        this.params.init(this.helper.getDataElementName(), rdObjects, this.helper.getDefinition());
        this.mainQuery = this.params.substituteRequestVars(this.mainQuery);

        this.dimElements = this.getElementsByDataLink();
        if (this.dimElements == null) {
            this.helper.logMessage(rdObjects, "buildDimensions", "No elements are linked to the data layer link");
            return false;
        }

        if (this.dimElements.getLength() == 0) {
            this.helper.logMessage(rdObjects, "buildDimensions", "No elements are linked to the data layer link");
            return false;
        }

        // The optional changeParent plugin parameter names where moveDimensionsIfNeeded puts the
        // controls. An empty value counts as absent.
        Hashtable<String, String> pluginParams = rdObjects.getPluginParameters();
        String dst = pluginParams.get("changeParent");
        if (dst != null) {
            if (dst.length() != 0) {
                this.destination = dst;
            }
        }

        this.isInitialized = true;
        return true;
    }

    /**
     * An empty ID or DataColumn skips the entry. A repeated ID keeps the last DataColumn seen.
     */
    protected void parseColumnAliases() {
        if (this.dataLayer == null) {
            return;
        }

        NodeList nl = this.dataLayer.getElementsByTagName("CalculatedColumn");
        if (nl == null) {
            return;
        }

        for (int i = 0; i < nl.getLength(); i++) {
            Element element = (Element) nl.item(i);
            String alias = element.getAttribute("ID").trim();
            if (alias == null) {
                continue;
            }
            if (alias.length() == 0) {
                continue;
            }

            String real = element.getAttribute("DataColumn");
            if (real == null) {
                continue;
            }

            if (real.length() == 0) {
                continue;
            }

            this.columnAliases.put(alias, real);
        }
    }

    /**
     * Every check stops on the first missing element or an empty link ID and logs which one
     * failed. init then gives up.
     */
    protected boolean parseDataLayers(LogiPluginObjects10 rdObjects) throws Exception {
        this.primaryDataLayer = this.helper.getDataLayerById(rdObjects, this.helper.getDataElementName());
        if (this.primaryDataLayer == null) {
            this.helper.logMessage(rdObjects, "buildDimensions", "Can't find a data layer " + this.helper.getDataElementName());
            return false;
        }

        this.dataLayer = InsightsLogiHelper.getFirstChildByTag(this.primaryDataLayer, "DataLayer");
        if (this.dataLayer == null) {
            this.helper.logMessage(rdObjects, "buildDimensions", this.helper.getDataElementName() + "has no child DataLayer");
            return false;
        }

        this.dataLayerLink = InsightsLogiHelper.getFirstChildByTag(this.primaryDataLayer, "DataLayerLink");
        if (this.dataLayerLink == null) {
            this.helper.logMessage(rdObjects, "buildDimensions", this.helper.getDataElementName() + "has no child DataLayerLink");
            return false;
        }

        this.dataLayerLinkId = this.dataLayerLink.getAttribute("ID");
        if (this.dataLayerLinkId == null) {
            this.helper.logMessage(rdObjects, "buildDimensions", "DataLayerLink has no id");
            return false;
        }

        if (this.dataLayerLinkId.length() == 0) {
            this.helper.logMessage(rdObjects, "buildDimensions", "DataLayerLink has no id");
            return false;
        }

        this.helper.logMessage(rdObjects, "buildDimensions", "Found DataLayerLink " + this.dataLayerLinkId);
        return true;
    }

    /**
     * In XPath, "and" binds tighter than "or". The expression therefore matches linked layers that
     * point at this link ID, and also any DataLayer whose ID equals the data element name. An
     * invalid expression yields null, which init treats as no linked elements.
     */
    protected NodeList getElementsByDataLink() {
        try {
            return (NodeList) this.xPath.evaluate("//DataLayer[@Type='Linked' and @LinkedDataLayerID='" + this.dataLayerLinkId + "' or @ID='" + this.helper.getDataElementName() + "']", this.helper.getDefinition(), XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            return null;
        }
    }

    /**
     * A name that is not a known alias, or whose alias maps to nothing, is returned unchanged.
     */
    protected String getRealColName(String aliasOrReal) {
        String realForAlias = this.columnAliases.get(aliasOrReal);
        if (realForAlias == null) {
            return aliasOrReal;
        }

        if (realForAlias.length() == 0) {
            return aliasOrReal;
        }

        return realForAlias;
    }

    /**
     * Builds one union branch from the dimension's attributes and points its caption column at
     * "name". It points the value column at "value" only when the column is not an alias. mainPart
     * is appended straight after the select list. For example, dimension Make with caption
     * makeName and value make_id gives "select 'Make' as filter,makeName as name, make_id as value
     * <mainPart> group by makeName,make_id ".
     */
    protected void addDimensionQuery(String mainPart, Element dimension, StringBuilder sb) throws Exception {
        String caption = dimension.getAttribute("OptionCaptionColumn");
        String value = dimension.getAttribute("OptionValueColumn");
        String filter = dimension.getAttribute("ID");

        dimension.setAttribute("OptionCaptionColumn", "name");
        String realValueCol = this.getRealColName(value);
        if (realValueCol.equals(value)) {
            dimension.setAttribute("OptionValueColumn", "value");
        }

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
        // When caption and value are the same column, it is grouped once.
        if (!caption.equalsIgnoreCase(realValueCol)) {
            sb.append(',');
            sb.append(realValueCol);
        }
        sb.append(' ');
    }

    /**
     * Returns true for dimensions with no dependency entry. Returns false only when the dependency
     * parameter is missing or empty.
     */
    public boolean depCheck(String elId) {
        String dep = SparkDataLayer.DIMENSION_DEPS.get(elId);
        if (dep == null) {
            return true;
        }
        if (dep.length() == 0) {
            return true;
        }
        String depValue = this.params.getParam(dep);
        if (depValue == null) {
            return false;
        }

        if (depValue.length() == 0) {
            return false;
        }

        return true;
    }

    /**
     * Also deletes every Label anywhere in the definition whose For attribute equals the
     * dimension's ID. The ID is still readable after the element is detached.
     */
    public void removeDimension(Element dim) throws Exception {
        // remove
        Node parent = dim.getParentNode();
        parent.removeChild(dim);

        // remove the label
        NodeList labels = (NodeList) this.xPath.evaluate("//Label[@For='" + dim.getAttribute("ID") + "']", this.helper.getDefinition(), XPathConstants.NODESET);
        if (labels == null) {
            return;
        }

        for (int i = 0; i < labels.getLength(); i++) {
            parent = labels.item(i).getParentNode();
            parent.removeChild(labels.item(i));
        }
    }

    /**
     * Each linked DataLayer's parent is the dimension element. Kept dimensions each add one union
     * branch, and removed ones add none.
     */
    public void buildDimensions(LogiPluginObjects10 rdObjects) throws Exception {
        if (!this.init(rdObjects)) {
            this.helper.logMessage(rdObjects, "buildDimensions", "ERROR - Failed to initialize");
            return;
        }

        StringBuilder sb = null;
        for (int i = 0; i < this.dimElements.getLength(); i++) {
            Element dl = (Element) this.dimElements.item(i);
            String dlId = dl.getAttribute("ID").trim();

            Element dimEl = (Element) dl.getParentNode();
            String dimElId = dimEl.getAttribute("ID").trim();

            if (!this.depCheck(dimElId)) {
                this.helper.logMessage(rdObjects, "buildDimensions", "Removing dimension " + dimElId);
                this.removeDimension(dimEl);
                continue;
            }

            this.helper.logMessage(rdObjects, "buildDimensions", "Found linked data layer " + dlId + ", dimension element " + dimElId);

            // The first kept dimension starts the statement, and each later one is joined with "
            // union all ".
            if (sb == null) {
                sb = new StringBuilder();
            } else {
                sb.append(" union all ");
            }

            this.addDimensionQuery(this.mainQuery, dimEl, sb);

            // each dimension keeps only the rows tagged with its own id
            Element filterElem = this.helper.getDefinition().createElement("ConditionFilter");
            // Every dimension reads the same combined rows, so this condition keeps only the rows
            // whose filter column equals its own ID, such as 'Make'.
            filterElem.setAttribute("Condition", "'@Data.filter~'='" + dimElId + "'");

            dl.appendChild(filterElem);
        }

        // When every dimension was removed, Source is left as it was. The definition is still
        // written back so that the removals take effect.
        if (sb == null) {
            this.helper.logMessage(rdObjects, "buildDimensions", "No dimension is left to query");
            rdObjects.setCurrentDefinition(this.getOuterXml());
            return;
        }

        String newQuery = sb.toString();
        // Replaces the main data layer's query with the union of all dimension queries.
        this.dataLayer.setAttribute("Source", newQuery);

        this.helper.logMessage(rdObjects, "buildDimensions", "Generated the dimension query \"" + newQuery + "\"");

        String newDoc = InsightsLogiHelper.getOuterXml(this.helper.getDefinition());
        rdObjects.setCurrentDefinition(newDoc);
    }

    public String getOuterXml() {
        return InsightsLogiHelper.getOuterXml(this.helper.getDefinition());
    }

    /**
     * Changes only the in-memory mainQuery and the CacheKey attribute. buildDimensions later uses
     * the changed query as the tail of each union branch.
     */
    public void addSelectionsToQuery(LogiPluginObjects10 rdObjects) throws Exception {
        if (!this.init(rdObjects)) {
            this.helper.logMessage(rdObjects, "addSelectionsToQuery", "ERROR - Failed to initialize");
            return;
        }

        // Falls back to the data element name when no CacheKey is set.
        String cacheKey = this.primaryDataLayer.getAttribute("CacheKey").trim();

        if (cacheKey == null) {
            cacheKey = this.helper.getDataElementName();
        } else if (cacheKey.length() == 0) {
            cacheKey = this.helper.getDataElementName();
        }

        // "(?s)" lets the pattern span newlines, and lowercasing also catches WHERE. An existing
        // where clause makes the first selection start with " and ".
        boolean addWhere = !this.mainQuery.toLowerCase().matches("(?s).*\\swhere\\s.*");
        StringBuilder sb = new StringBuilder(this.mainQuery);

        // The key gains each dimension ID followed by '-', and the value followed by '-' when one
        // is selected. For example, key k with Make=3 and Model empty gives "kMake-3-Model-".
        StringBuilder sbCacheKey = new StringBuilder(cacheKey);

        for (int i = 0; i < this.dimElements.getLength(); i++) {
            Element dl = (Element) this.dimElements.item(i);
            Element dimEl = (Element) dl.getParentNode();
            String dimElId = dimEl.getAttribute("ID").trim();

            sbCacheKey.append(dimElId);
            sbCacheKey.append('-');

            String value = this.params.getParam(dimElId);
            if (value == null) {
                continue;
            }

            if (value.length() == 0) {
                continue;
            }

            sbCacheKey.append(value);
            sbCacheKey.append('-');

            String valueCol = dimEl.getAttribute("OptionValueColumn");
            valueCol = this.getRealColName(valueCol);
            if (addWhere) {
                sb.append(" where ");
            } else {
                sb.append(" and ");
            }
            addWhere = false;
            sb.append(valueCol);
            // RequestParams has already quoted the values of the lists whose IDs end in the suffix
            boolean isQuoted = dimElId.endsWith(RequestParams.QUOTED_TEXT_SUFFIX);

            // One value gives "col = v". A comma list gives an in list. For example, "3,7" gives
            // "col in (3,7) ".
            if (value.indexOf(',') < 0) {
                sb.append(" = ");
                sb.append(isQuoted ? value : toSqlValue(value));
            } else {
                sb.append(" in (");
                String[] items = value.split(",");
                for (int j = 0; j < items.length; j++) {
                    if (j > 0) {
                        sb.append(',');
                    }
                    sb.append(isQuoted ? items[j] : toSqlValue(items[j]));
                }
                sb.append(") ");
            }
        }

        // Differing selections produce differing cache keys, so a cached result for one selection
        // is not reused for another.
        this.primaryDataLayer.setAttribute("CacheKey", sbCacheKey.toString());

        this.mainQuery = sb.toString();
        this.helper.logMessage(rdObjects, "addSelectionsToQuery", "Added dimensions to query \"" + this.mainQuery + "\"");
    }

    /** A number as it is, any other text as a string literal. */
    private static String toSqlValue(String v) throws Exception {
        v = v.trim();
        if (v.matches("-?\\d+(\\.\\d+)?")) {
            return v;
        }
        return InsightsLogiHelper.convertParamValue(v, "str");
    }

    /**
     * Does nothing unless changeParent gave a destination. Otherwise it moves the grandparent of
     * the primary data layer to that destination through the helper.
     */
    public void moveDimensionsIfNeeded(LogiPluginObjects10 rdObjects) throws Exception {
        if (this.destination == null) {
            return;
        }

        if (this.destination.length() == 0) {
            return;
        }

        Node parentControl = this.primaryDataLayer.getParentNode();
        Node wrapperEl = parentControl.getParentNode();
        // null where the dimension that holds the primary data layer was removed
        if (wrapperEl == null) {
            return;
        }

        this.helper.moveNode(wrapperEl, this.destination);
        rdObjects.setCurrentDefinition(this.getOuterXml());
    }

    /**
     * Runs selections before building, so each union branch includes the user's where clauses. The
     * move comes last because it works on the already rewritten definition.
     */
    public void buildAndSetDimensions(LogiPluginObjects10 rdObjects) throws Exception {
        this.addSelectionsToQuery(rdObjects);
        this.buildDimensions(rdObjects);
        this.moveDimensionsIfNeeded(rdObjects);
    }
}
