/*
 * Builds all dimension lists from one grouped query instead of a union. The overriding
 * buildDimensions collects the caption and value columns of each kept dimension into a select
 * list, a group by list and a grouping sets list, and wraps mainQuery with them. It relies on the
 * inherited init, depCheck, removeDimension and mainQuery. Each linked data layer then picks its
 * rows out of the shared result by a non-empty caption column.
 */
package com.aldania.logi;

import com.logixml.plugins.LogiPluginObjects10;

import org.w3c.dom.Element;

public class FastDimensionBuilder extends DimensionQueryBuilder {

    @Override
    protected void addDimensionQuery(String mainPart, Element dimension, StringBuilder sb) throws Exception {
        String caption = dimension.getAttribute("OptionCaptionColumn");
        String value = dimension.getAttribute("OptionValueColumn");
        String filter = dimension.getAttribute("ID");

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

        if ( ! caption.equalsIgnoreCase(realValueCol) ) {
            sb.append(',');
            sb.append(realValueCol);
        }
        sb.append(' ');
    }

    /**
     * Example: ('make','make') gives 'make_id' and ('make','makeId') gives 'makeId'.
     */
    public static String getValueCol(String nameCol, String valCol) {
        if ( nameCol.equals(valCol) )
             return valCol + "_id";
        return valCol;
    }

    /**
     * Builds a single grouping-sets query for all linked dimensions
     *
     * @param rdObjects
     */
    @Override
    public void buildDimensions(LogiPluginObjects10 rdObjects) throws Exception {

        if ( ! init(rdObjects) ) {
            helper.logMessage(rdObjects, "buildDimensions", "ERROR - Failed to initialize");
            return;
        }

        // These three lists grow in step: the selected columns, the plain group by columns, and
        // one grouping set entry per dimension.
        StringBuilder sbColList = null;
        StringBuilder sbGroupClause = null;
        StringBuilder sbGroupList = null;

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

            // Unlike the base builder, this leaves the caption attribute as the raw column name,
            // so the lists read the query's own column names.
            String caption = dimEl.getAttribute("OptionCaptionColumn");
            String value = dimEl.getAttribute("OptionValueColumn");

            // keep only the rows of this dimension's grouping set (caption not empty)
            Element filterElem = helper.getDefinition().createElement("ConditionFilter");
            filterElem.setAttribute("Condition", "Len(\"@Data."+caption+"~\") > 0");
            dl.appendChild(filterElem);

            // A dimension without a caption or value column keeps the filter just added but
            // contributes no columns to the query.
            if ( caption == null || caption.isEmpty() ) {
                helper.logMessage(rdObjects, "buildDimensions", " Element has no caption field => " + dimElId);
                continue;
            }
            if ( value == null || value.isEmpty() ) {
                helper.logMessage(rdObjects, "buildDimensions", " Element has no value field => " + dimElId);
                continue;
            }

            if ( sbColList == null )
                 sbColList = new StringBuilder();
            else sbColList.append(',');

            sbColList.append( caption );

            // Differing caption and value columns are both selected under their own names.
            if ( ! caption.equals(value) ) {
                sbColList.append(',');
                sbColList.append( value );
            }
            else {
                // caption and value are the same column: select the value again under a separate alias
                sbColList.append(',');
                sbColList.append( value );
                sbColList.append(" as ");
                sbColList.append(value);
                sbColList.append("_vid ");
                // OptionValueColumn now names the alias, so for value 'year' the list reads
                // 'year_vid'.
                dimEl.setAttribute("OptionValueColumn", value+"_vid");
            }

            if ( sbGroupClause == null )
                 sbGroupClause = new StringBuilder();
            else sbGroupClause.append(',');

            sbGroupClause.append( caption );

            if ( ! caption.equals(value) ) {
                sbGroupClause.append(',');
                sbGroupClause.append(value);
            }
            // The sample group by clause:
            // group by commercialConcept,insightsCommercialConcept,SalesSession,insightsSalesSession,name,type,make,derivative,highway,govtCo2,urban,commentsPlain,saleYear,vendor,year,fuel,battery,remote,generation


            if ( sbGroupList == null )
                 sbGroupList = new StringBuilder();
            else sbGroupList.append(',');

            // A one-column dimension adds that column alone, while two columns form a
            // parenthesised set such as '(brand,brandId)'. Each dimension is therefore exactly one
            // grouping set.
            if ( caption.equals(value) )
                sbGroupList.append(caption);
            else {
                sbGroupList.append('(');
                sbGroupList.append(caption);
                sbGroupList.append(',');
                sbGroupList.append(value);
                sbGroupList.append(')');
            }

        }
        // As in the base builder, the definition is written back even when no dimension
        // contributes columns, because removals may have changed it.
        if ( sbColList == null ) {
            helper.logMessage(rdObjects, "buildDimensions", "No dimension is left to query");
            rdObjects.setCurrentDefinition( getOuterXml() );
            return;
        }
        // sbGroupClause is non-null here because it is filled in the same pass as sbColList.
        String groupByList = sbGroupClause.toString();

        // Example: dimensions brand/brandId and year/year give select brand,brandId,year,year as
        // year_vid <mainQuery> group by brand,brandId,year grouping sets ( (brand,brandId),year )
        // limit 4096.
        sbColList.insert(0, "select ");

        sbColList.append(' ');

        sbColList.append(mainQuery);

        // group by commercialConcept,insightsCommercialConcept,SalesSession,insightsSalesSession,name,type,make,derivative,highway,govtCo2,urban,commentsPlain,saleYear,vendor,year,fuel,battery,remote,generation
        sbColList.append(" group by ");
        sbColList.append( groupByList );

        // grouping sets ((commercialConcept,insightsCommercialConcept),(SalesSession,insightsSalesSession),(highway,govtCo2),(urban,commentsPlain),(saleYear,vendor),(year,fuel),battery,remote,generation,name,type,make,derivative)

        // add grouping sets and a row limit to the query
        sbColList.append(" grouping sets ( ");
        sbColList.append( sbGroupList );
        sbColList.append( " ) ");

        // The limit caps the rows of all grouping sets together at 4096, so long lists can be cut
        // short.
        sbColList.append(" limit 4096    ");

        String newQuery = sbColList.toString();

        // The Source now holds the whole grouped query. mainQuery sits right after the select
        // list, so it has to begin with its FROM clause.
        dataLayer.setAttribute("Source", newQuery);

        helper.logMessage(rdObjects, "buildDimensions", "Generated the dimension query \"" + newQuery + "\"");

        String newDoc = InsightsLogiHelper.getOuterXml( helper.getDefinition() );
        rdObjects.setCurrentDefinition(newDoc);
    }

}
