/*
 * Applies dynamic data filter actions to a report DOM. Each payload item becomes a filter object,
 * built from XML filter arguments or from a JSON payload, or becomes a resetter when neither
 * yields a filter. The target queries are those that both exist in the report and are referenced
 * by the layout; for range filters, master queries are first swapped for their detail queries. A
 * measure-facet dimension is applied to the layout's child containers; otherwise the filter is
 * written into or removed from each query, and a report parameter update is recorded. apply
 * repeats while the filter reports a next payload item index above zero.
 */
package com.norbevia.rap.actions.v5actionset;

import com.norbevia.rap.actions.BaseAction;
import com.norbevia.rap.actions.DiscreteValue;
import com.norbevia.rap.actions.DynamicDataFilter;
import com.norbevia.rap.actions.DynamicDataFilterResetter;
import com.norbevia.rap.actions.DynamicDiscreteValuesFilter;
import com.norbevia.rap.actions.DynamicRangeFilter;
import com.norbevia.rap.actions.WidgetContextManager;
import com.norbevia.rap.actions.v5spechelpers.MeasureFacetHelper;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainer;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainerFactory;
import com.norbevia.rap.actions.v5spechelpers.V5List;
import com.norbevia.rap.actions.v5spechelpers.V5Query;
import com.norbevia.rap.actions.v5spechelpers.V5QueryItem;
import com.norbevia.rap.actions.v5spechelpers.V5SpecHelper;
import com.norbevia.rap.actions.v5spechelpers.V5X;
import com.norbevia.rap.controller.RAPReport;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.exceptions.NorbeviaServiceRequestException;
import com.norbevia.rap.utility.JSONUtility;
import com.norbevia.rap.utility.RAPCommand;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class UpdateDataFilter extends BaseAction {
    @Override
    public void apply(Document reportToModify, Element actionArgs) throws ActionException {
        super.apply(reportToModify, actionArgs);
        // Processing starts at payload item 0; a returned index of 0 or less ends the loop, so a
        // single-item payload runs exactly once.
        int nextPayloadItemIndex = 0;
        // Keep processing payload items until no further item index is reported
        do {
            nextPayloadItemIndex = applyItemFromPayload(reportToModify, actionArgs, nextPayloadItemIndex);
        } while (nextPayloadItemIndex > 0);
    }

    private int applyItemFromPayload(Document reportToModify, Element actionArgs, int currentPayloadItemToProcess) throws ActionException {
        DynamicDataFilter dynamicDataFilter = null;
        String clientId = actionArgs.elementText("clientId");
        // Defaults to true; only a postAutoAggregation element whose text is exactly "false" turns
        // it off, so "False" or an empty element keeps it on.
        boolean postAutoAggregationOption = true;
        if (!(actionArgs.element("postAutoAggregation") == null || !"false".equals(actionArgs.element("postAutoAggregation").getText()))) {
            postAutoAggregationOption = false;
        }
        // The XML path is chosen when either a filter element or a clientId child is present;
        // otherwise the element's own text is parsed as JSON.
        if (actionArgs.element("filter") != null || clientId != null) {
            dynamicDataFilter = processXMLFilterArgs(actionArgs, actionArgs.element("filter"), getRAPReport());
        } else {
            dynamicDataFilter = processJSONFilterArgs(actionArgs, getRAPReport().getModelPath(), currentPayloadItemToProcess);
            // JSON that yields no filter (removeAll set to "true", or no name) still may name a
            // clientId, which the resetter below targets; a null clientId later means every
            // dynamic filter is removed.
            if (dynamicDataFilter == null) {
                clientId = getClientIdToDeleteFromJSON(actionArgs);
            }
        }
        if (dynamicDataFilter == null) {
            dynamicDataFilter = new DynamicDataFilterResetter(clientId);
        }
        if (!dynamicDataFilter.isResetter()) {
            // Resetters carry no values, so only real filters need the report's list separator.
            dynamicDataFilter.setListSeparator(V5SpecHelper.getListSeparator(reportToModify));
        }
        boolean inlineValues = actionArgs.element("inlineValues") != null;
        List<Element> queryElementList = findQueriesToFilter(dynamicDataFilter, reportToModify);
        // The ordinary query path also runs when the facet attempt returns false, e.g. for a
        // dimension that is not a measure facet.
        if (!dynamicDataFilter.isFacet() || !applyMeasureFacet(reportToModify, queryElementList, dynamicDataFilter)) {
            applyFilterToQueries(dynamicDataFilter, queryElementList, clientId, inlineValues, postAutoAggregationOption);
        }
        // The filter's reported index drives the loop in apply.
        return dynamicDataFilter.getNextPayloadItemIndex();
    }

    /**
     * Returns false when the dimension is not a measure facet or when the filter is neither
     * discrete nor a resetter, leaving the caller to filter queries normally. Otherwise it returns
     * true even if no container changed. A discrete filter supplies one value list for all
     * containers; a resetter instead loads that dimension's measures per container and skips
     * containers with none.
     */
    public boolean applyMeasureFacet(Document reportToModify, List<Element> queryElementList, DynamicDataFilter dynamicDataFilter) throws NorbeviaServiceRequestException {
        List<DiscreteValue> values = null;
        if (!MeasureFacetHelper.isMeasureFacetDimension(dynamicDataFilter.getName(), reportToModify)) {
            return false;
        }
        if (dynamicDataFilter instanceof DynamicDiscreteValuesFilter) {
            DynamicDiscreteValuesFilter discreteValuesFilter = (DynamicDiscreteValuesFilter) dynamicDataFilter;
            values = discreteValuesFilter.getModelAndValues().getValues();
        } else if (!(dynamicDataFilter instanceof DynamicDataFilterResetter)) {
            return false;
        }
        // Only the first layout found under layouts is used.
        Element layout = V5X.selectSingleNode(reportToModify, "//V5X//CHILD", "layouts", "layout");
        List<V5DataContainer> containers = V5DataContainerFactory.createChildContainers(layout);
        MeasureFacetHelper measureFacetHelper = new MeasureFacetHelper(getEnv());
        for (V5DataContainer container : containers) {
            V5Query v5Query = container.getV5Query();
            v5Query.setEnv(getEnv());
            if (dynamicDataFilter.isResetter()) {
                values = measureFacetHelper.loadMeasuresAsDiscreteValues(v5Query, getRAPReport().getModelPath(), dynamicDataFilter.getName());
                if (values == null || values.size() == 0) {
                    continue;
                }
            }
            Element measureDataItem = applyMeasureFacet(container, dynamicDataFilter.getName(), values, measureFacetHelper);
            if (measureDataItem != null) {
                // Each container whose measure data item changed is tagged with the filter's
                // clientId and descriptor, so the filter is recorded as a data-item filter.
                dynamicDataFilter.setFilterOutputType(DynamicDataFilter.FilterOutputType.dataItem);
                dynamicDataFilter.addFilterTags(measureDataItem, dynamicDataFilter.getClientId(), dynamicDataFilter.generateV5FilterDescriptor(), false, true);
            }
        }
        return true;
    }

    /**
     * Returns null when the helper cannot initialize for this container. For measures on an edge,
     * every value's caption is resolved and added, and the item from the last successful addition
     * is returned. For a default measure only the first value is used, so values must hold at
     * least one entry.
     */
    private Element applyMeasureFacet(V5DataContainer container, String dimensionName, List<DiscreteValue> values, MeasureFacetHelper measureFacetHelper) throws NorbeviaServiceRequestException {
        Element measureDataItem = null;
        if (measureFacetHelper.initialize(dimensionName, container)) {
            DiscreteValue finalValue;
            if (measureFacetHelper.isMeasureOnEdgeType()) {
                for (DiscreteValue value : values) {
                    finalValue = measureFacetHelper.loadMeasureAsDiscreteValue(container.getV5Query(), getRAPReport().getModelPath(), dimensionName, value.getCaption());
                    if (finalValue != null) {
                        measureDataItem = measureFacetHelper.addUpdateMeasureOnEdge(container, finalValue);
                    }
                }
            } else if (measureFacetHelper.isDefaultMeasureType()) {
                finalValue = measureFacetHelper.loadMeasureAsDiscreteValue(container.getV5Query(), getRAPReport().getModelPath(), dimensionName, values.get(0).getCaption());
                if (finalValue != null) {
                    measureDataItem = measureFacetHelper.addUpdateDefaultMeasure(container, finalValue);
                }
            }
        }
        return measureDataItem;
    }

    private void applyFilterToQueries(DynamicDataFilter dynamicDataFilter, List<Element> queryElementList, String clientId, boolean inlineValues, boolean postAutoAggregationOption) throws ActionException {
        // Must run before the loop so updateDynamicDataFilter sees the multiple-namespace flag.
        modifyFilterIfReportItemIsInMultipleNamespaces(dynamicDataFilter, queryElementList);
        boolean protectedFilter = false;
        String paramNameToDelete = null;
        V5Query query = new V5Query();
        // A resetter without a clientId clears dynamic filters from the whole report and returns
        // early, so no parameter update is recorded.
        if (dynamicDataFilter.isResetter() && dynamicDataFilter.getClientId() == null) {
            getRAPReport().setReportModificationSafeForSecondaryRequest(false);
            V5Query.removeAllDynamicDataFilters(getReport().getDOM().getRootElement(), true);
            return;
        }
        // One V5Query is refocused on each query element instead of being rebuilt.
        for (Element queryElement : queryElementList) {
            query.focusQuery(queryElement, queryElement.attributeValue("name"));
            if (dynamicDataFilter.isResetter()) {
                Element ddf = query.findDynamicDataFilter(dynamicDataFilter.getClientId());
                if (ddf != null) {
                    // If several queries hold the filter, the parameter name from the last one
                    // wins, while the protected flag stays set once any query's copy is protected.
                    paramNameToDelete = V5SpecHelper.getXMLAttribute(ddf, "RAP_DataFilterParam");
                    if (!protectedFilter) {
                        protectedFilter = V5SpecHelper.getXMLAttribute(ddf, "RAP_DataFilterProtected") != null;
                    }
                }
                // The report is marked unsafe for a secondary request even when this query held no
                // matching filter.
                getRAPReport().setReportModificationSafeForSecondaryRequest(false);
                query.removeDynamicDataFilter((DynamicDataFilterResetter) dynamicDataFilter, true);
            } else {
                dynamicDataFilter.setInlineValues(inlineValues);
                query.updateDynamicDataFilter(getEnv(), dynamicDataFilter, postAutoAggregationOption);
            }
        }
        // Parameter bookkeeping happens once, after every query has been updated.
        updateParameter(dynamicDataFilter, inlineValues, protectedFilter, paramNameToDelete);
    }

    /**
     * Only an exact DynamicDiscreteValuesFilter (subclasses fail the getClass test) across more
     * than one query is checked. Queries lacking the item, or whose item is not a set or member,
     * are skipped. The first _hun seen is the reference; e.g. query A yields "x" and query B
     * yields "y", so the flag is set and the scan stops.
     */
    private void modifyFilterIfReportItemIsInMultipleNamespaces(DynamicDataFilter dynamicDataFilter, List<Element> queryElementList) throws ActionException {
        if (dynamicDataFilter != null && dynamicDataFilter.getClass() == DynamicDiscreteValuesFilter.class && queryElementList.size() > 1) {
            String hun = null;
            for (Element queryElement : queryElementList) {
                V5Query query = new V5Query(queryElement, queryElement.attributeValue("name"));
                Element queryItemToFilter = query.findItem(dynamicDataFilter.getRDIName());
                if (queryItemToFilter != null) {
                    V5QueryItem queryItem = new V5QueryItem(getEnv(), query, queryItemToFilter);
                    queryItem.setEvaluateSpecOnly(true);
                    if (queryItem.confirmIsSetOrMember()) {
                        if (hun == null) {
                            hun = queryItem.getProperties()._hun;
                        } else if (!hun.equals(queryItem.getProperties()._hun)) {
                            dynamicDataFilter.setMultipleNamespaceReportItem(true);
                            return;
                        }
                    } else {
                        continue;
                    }
                }
            }
        }
    }

    /**
     * Nothing is recorded for inline values or without a report. A filter sets its parameter to
     * its select choices; a resetter clears the parameter it found, unless any removed copy was
     * protected or no parameter name was found.
     */
    private void updateParameter(DynamicDataFilter dynamicDataFilter, boolean inlineValues, boolean protectedFilter, String paramNameToDelete) {
        if (getRAPReport() != null && !inlineValues) {
            if (!dynamicDataFilter.isResetter()) {
                getRAPReport().addParamUpdate(dynamicDataFilter.getParamName(), dynamicDataFilter.getSelectChoices());
            } else if (!protectedFilter && paramNameToDelete != null) {
                getRAPReport().addParamUpdate(paramNameToDelete, null);
            }
        }
    }

    /**
     * The result keeps the order of getQueryNodes but drops any query whose name the layout does
     * not reference. For an exact DynamicRangeFilter the list is first edited in place by the
     * master/detail pass.
     */
    public List<Element> findQueriesToFilter(DynamicDataFilter dynamicDataFilter, Document reportToModify) {
        List<Element> potentialQueriesToFilter = V5Query.getQueryNodes(reportToModify.getRootElement());
        if (!(dynamicDataFilter == null || DynamicRangeFilter.class != dynamicDataFilter.getClass())) {
            eliminateMasterQueriesFromQueryListForDetailRanges(dynamicDataFilter.getName(), potentialQueriesToFilter, reportToModify);
        }
        int size = potentialQueriesToFilter.size();
        if (size == 0) {
            // Returns the same, empty list rather than a new one.
            return potentialQueriesToFilter;
        }
        HashSet<String> queriesInLayout = V5SpecHelper.getQueriesInLayout(reportToModify.getRootElement());
        List<Element> queriesToFilter = new ArrayList<>();
        for (Element query : potentialQueriesToFilter) {
            String queryName = query.attributeValue("name");
            if (queriesInLayout.contains(queryName)) {
                queriesToFilter.add(query);
            }
        }
        return queriesToFilter;
    }

    /**
     * For each master-detail link in the first layout, the enclosing detail container's query is
     * checked for the range item. If present, the nearest ancestor with a refQuery is treated as
     * the master: its query is dropped, and when the detail container is the innermost one using
     * that query name, a cloned query redirected to the detail container is added instead.
     */
    private void eliminateMasterQueriesFromQueryListForDetailRanges(String rangeItemName, List<Element> queriesToFilter, Document reportToModify) {
        for (Element mdLinkNode : (List<Element>) V5X.selectNodes(reportToModify, "//V5X//CHILD", "layouts", "layout", "//V5X//ANY", "masterDetailLink")) {
            Element detailContainer = V5SpecHelper.findParentContainer(mdLinkNode);
            if (detailContainer != null && detailContainer.attributeValue("refQuery") != null) {
                V5Query detailQuery = new V5Query(detailContainer, detailContainer.attributeValue("refQuery"));
                if (detailQuery.findItem(rangeItemName) != null) {
                    Element parentWithRefQuery = detailContainer.getParent();
                    // The walk starts at the parent, so the detail container itself can never be
                    // taken as the master.
                    while (parentWithRefQuery != null && parentWithRefQuery.attribute("refQuery") == null) {
                        parentWithRefQuery = parentWithRefQuery.getParent();
                    }
                    if (parentWithRefQuery != null) {
                        V5Query masterQuery = new V5Query(parentWithRefQuery, parentWithRefQuery.attributeValue("refQuery"));
                        queriesToFilter.remove(masterQuery.getQueryElement());
                        if (V5SpecHelper.ifInnerMostDetailContainerWithSameQuery(parentWithRefQuery.attributeValue("refQuery"), detailContainer)) {
                            queriesToFilter.add(V5SpecHelper.cloneQueryAndRedirectContainer(detailContainer, detailQuery).getQueryElement());
                        }
                    }
                }
            }
        }
    }

    private String getClientIdToDeleteFromJSON(Element actionArgs) throws ActionException {
        // The text is parsed again here because processJSONFilterArgs returns only the filter, not
        // the parsed object.
        JSONObject filterDefinitionJSON = JSONUtility.parse(actionArgs.getText());
        if (filterDefinitionJSON != null) {
            return (String) filterDefinitionJSON.get("clientId");
        }
        return null;
    }

    /**
     * Returns null for absent text, unparsable JSON, removeAll set to the string "true", or legacy
     * JSON without a name; the caller then builds a resetter. Widget-context JSON picks range,
     * discrete or resetter by which spec it contains. Legacy JSON picks discrete when both min and
     * max are absent; e.g. {"name":"x","min":1} gives a range filter.
     */
    private DynamicDataFilter processJSONFilterArgs(Element actionArgs, String reportModelPath, int currentPayloadItemToProcess) throws ActionException {
        DynamicDataFilter dataFilter = null;
        if (actionArgs.getText() != null) {
            JSONObject filterDefinitionJSON = JSONUtility.parse(actionArgs.getText());
            String clientId = actionArgs.elementText("clientId");
            if (filterDefinitionJSON != null) {
                // The comparison is with the string "true", so a JSON boolean true does not match.
                if ("true".equals(filterDefinitionJSON.get(RAPCommand.removeAll))) {
                    return null;
                }
                if (WidgetContextManager.isSelectValueControlContext(filterDefinitionJSON)) {
                    WidgetContextManager wcm = new WidgetContextManager(filterDefinitionJSON);
                    clientId = wcm.getSelectValueControlContext().getId();
                    if (wcm.containsRangeSpec()) {
                        dataFilter = new DynamicRangeFilter(clientId, reportModelPath);
                    } else if (wcm.containsValueSpec()) {
                        dataFilter = new DynamicDiscreteValuesFilter(clientId, reportModelPath);
                    } else {
                        dataFilter = new DynamicDataFilterResetter(clientId);
                    }
                    // Only the widget-context branch sets the current item index, which the filter
                    // uses to report the next one; legacy filters leave it unset.
                    dataFilter.setCurrentPayloadItemIndex(currentPayloadItemToProcess);
                    dataFilter.initialize(filterDefinitionJSON);
                } else {
                    // An explicit clientId element takes precedence over the one inside the JSON.
                    if (clientId == null) {
                        clientId = (String) filterDefinitionJSON.get("clientId");
                    }
                    if (filterDefinitionJSON.get("name") != null) {
                        if (filterDefinitionJSON.get("min") == null && filterDefinitionJSON.get("max") == null) {
                            dataFilter = new DynamicDiscreteValuesFilter(clientId, reportModelPath);
                        } else {
                            dataFilter = new DynamicRangeFilter(clientId, reportModelPath);
                        }
                        dataFilter.initialize(filterDefinitionJSON);
                    }
                }
            }
            return dataFilter;
        }
        return null;
    }

    /**
     * clientId is looked up in order: the action's clientId, the filter's clientId, then the
     * condition's filterValue name. Null is returned when no clientId or no filter element exists,
     * or for datetime values, and the caller then resets by clientId. Type "DISCRETE" gives a
     * discrete filter; any other type gives a range filter.
     */
    private DynamicDataFilter processXMLFilterArgs(Element actionArgs, Element filterArg, RAPReport rapReport) {
        String clientId = actionArgs.elementText("clientId");
        if (clientId == null && filterArg != null) {
            clientId = filterArg.elementText("clientId");
            if (clientId == null) {
                // local-name() matching finds the condition and filterValue elements whatever
                // their namespace.
                Element filterValueElement = (Element) filterArg.selectSingleNode("./*[local-name()='condition']/*[local-name()='filterValue']");
                clientId = filterValueElement.elementText("name");
            }
        }
        if (clientId == null || filterArg == null) {
            return null;
        }
        DynamicDataFilter dataFilter = null;
        Element filterValueElement = (Element) filterArg.selectSingleNode("./*[local-name()='condition']/*[local-name()='filterValue']");
        Element valuesTypeElement = (Element) filterValueElement.selectSingleNode("./*[local-name()='valuesType']");
        if (valuesTypeElement != null && "datetime".equals(valuesTypeElement.getText())) {
            return null;
        }
        if ("DISCRETE".equals(filterValueElement.elementText("type"))) {
            dataFilter = new DynamicDiscreteValuesFilter(clientId, rapReport.getModelPath());
        } else {
            dataFilter = new DynamicRangeFilter(clientId, rapReport.getModelPath());
        }
        dataFilter.initializeFromXML(filterValueElement);
        Element listPart = V5X.selectSingleNode(rapReport.getDOM(), "//V5X//CHILD", "layouts", "layout", "//V5X//ANY", "list");
        // When the report has a list that refers to no data item named like the filter, the
        // clientId is matched against a static text title, and that column's refDataItem becomes
        // the filter's custom name.
        if (!(listPart == null || V5X.selectSingleNode(listPart, "//V5X//CHILDATTR", "refDataItem", dataFilter.getName()) != null)) {
            Element actualRDINode = ((V5List) V5DataContainerFactory.create(listPart)).findRDINodeByStaticTextTitle(getEnv(), clientId, null);
            if (actualRDINode != null) {
                dataFilter.setCustomRDIName(actualRDINode.attributeValue("refDataItem"));
            }
        }
        return dataFilter;
    }
}
