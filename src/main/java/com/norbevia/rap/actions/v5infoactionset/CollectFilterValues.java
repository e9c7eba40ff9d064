/*
 * Gathers the values a filter control offers for one report item and stores them as the
 * FilterValuesInfo of the report's ReportInfo. apply reads the item name, range flag, sort flag
 * and model item from the action arguments, then picks a layout container whose query uses that
 * item. collectFilterValues or processBIQuery then choose between a numeric range (collectRange)
 * and a list of discrete values (collectDiscreteValues). Each builds a request report
 * specification, runs it through the service request manager with the wait options, and feeds the
 * response into FilterValuesInfo. The precalculated min and max fields carry state between range
 * runs and stay on the instance after a call.
 */
package com.norbevia.rap.actions.v5infoactionset;

import com.norbevia.rap.actions.FilterValuesInfo;
import com.norbevia.rap.actions.ReportInfo;
import com.norbevia.rap.actions.v5actionset.ExtractReportPart;
import com.norbevia.rap.actions.v5requestcreators.V5DiscreteValuesRequest;
import com.norbevia.rap.actions.v5requestcreators.V5MaxMinRangeRequest;
import com.norbevia.rap.actions.v5requestcreators.V5NumberFormatRequest;
import com.norbevia.rap.actions.v5requestcreators.V5ReportRequest;
import com.norbevia.rap.actions.v5spechelpers.V5ContainerInDomainIterator;
import com.norbevia.rap.actions.v5spechelpers.V5ContextSlicer;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainer;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainerFactory;
import com.norbevia.rap.actions.v5spechelpers.V5List;
import com.norbevia.rap.actions.v5spechelpers.V5Query;
import com.norbevia.rap.actions.v5spechelpers.V5QueryItem;
import com.norbevia.rap.actions.v5spechelpers.V5Singleton;
import com.norbevia.rap.actions.v5spechelpers.V5SpecHelper;
import com.norbevia.rap.actions.v5spechelpers.V5X;
import com.norbevia.rap.controller.NorbeviaServiceOptions;
import com.norbevia.rap.controller.NorbeviaServiceResponse;
import com.norbevia.rap.controller.RAPReport;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.exceptions.NorbeviaServiceRequestException;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class CollectFilterValues extends ExtractReportPart {
    /**
     * Bounds from the previous range run; they are passed into the next V5MaxMinRangeRequest and
     * populateRange, and replaced after each run that returned a full block.
     */
    private String _preCalculatedMin = null;
    private String _preCalculatedMax = null;
    /**
     * When true, and both precalculated bounds are set and the report has no dynamic data filters,
     * collectRange fills the range from those bounds without running a request.
     */
    private boolean _singlePageReport = false;
    /**
     * A range run whose populateRange reports at least this many context entries is treated as a
     * full block, so its bounds are carried into another run.
     */
    private int _currentBlockSize = 150;
    /**
     * Upper bound on the number of min/max requests the looped range path sends in one
     * collectRange call.
     */
    private int _rerunThreshold = 5;
    /**
     * Row retrieval limit for the list min/max request; processLDXRangeResponse also stops
     * computing endpoints once this many cells reference the item.
     */
    private int _maxRowsRangeRequest = 1000;

    @Override
    public void apply(Document reportDoc, Element actionArgs) throws ActionException {
        RAPReport report = getRAPReport();
        // The order of this list matters: the container loop takes the first match, while the
        // business insight path scans from the end.
        List<Element> v5ContainerElementList = V5SpecHelper.findLayoutElementsFromActionArguments(report.getDOM(),
                actionArgs);

        ReportInfo reportInfo = (ReportInfo) report.getReportInfo();

        // Creates a ReportInfo when the report has none, so a result always has somewhere to be
        // stored.
        if (reportInfo == null) {
            reportInfo = new ReportInfo();
            report.setReportInfo(reportInfo);
        }

        // The local-name() tests let these XPath lookups match elements in any namespace.
        Element nameToGetValuesFor = (Element) actionArgs
                .selectSingleNode(".//*[local-name()='item']/*[local-name()='name']");
        boolean isRange = false;
        Element rangeEl = (Element) actionArgs.selectSingleNode(".//*[local-name()='item']/*[local-name()='range']");

        // Only the exact text "true" turns the range on; this flag is read only on the business
        // insight path.
        if (rangeEl != null && "true".equals(rangeEl.getText())) {
            isRange = true;
        }

        Element modelItem = (Element) actionArgs.selectSingleNode(".//*[local-name()='modelItem']");
        Element currentFilterSort = (Element) actionArgs
                .selectSingleNode(".//*[local-name()='item']/*[local-name()='currentFilterSort']");
        String modelPath = reportDoc.getRootElement().elementText("modelPath");
        // Sorting stays on unless the element holds the integer 0; text that is not an integer
        // makes parseInt throw NumberFormatException.
        boolean isCurrentFilterSortingOn = true;

        if (currentFilterSort != null && currentFilterSort.getText() != null) {
            if (Integer.parseInt(currentFilterSort.getText()) == 0) {
                isCurrentFilterSortingOn = false;
            }
        }

        // Stays null when the arguments carry no model item.
        String keyColumn = null;

        if (modelItem != null && modelItem.getText() != null) {
            keyColumn = FilterValuesInfo.findAssociatedKeyColumn(getEnv(), modelPath, modelItem.getText());
        }

        // A non-null result sends the work to the business insight path below instead of the
        // container loop.
        V5Query businessInsightQueryWithItem = V5Query.findBusinessInsightQuery(reportDoc,
                getLocale(),nameToGetValuesFor.getText());

        V5DataContainer dataContainer = null;

        V5ContainerInDomainIterator containerInDomainIter = new V5ContainerInDomainIterator(v5ContainerElementList);
        // The first non-null container that refers to the item in any of five ways (item, list
        // group, default measure refDataItem, context slicer or additional dynamic filter item)
        // ends the loop, whether or not values were collected.
        while(containerInDomainIter.hasNext()){
            dataContainer = containerInDomainIter.next();

            if(dataContainer == null){
                continue;
            }
            // if container does not contain the item, then go to next one
            V5Query containerQuery = new V5Query(dataContainer.getContainerElement(), dataContainer.getRefQuery());
            if ((dataContainer.findItem(nameToGetValuesFor.getText()) == null)
                    && (dataContainer.findListGroup(nameToGetValuesFor.getText()) == null)
                    && (((dataContainer.getDefaultMeasure() == null) || !nameToGetValuesFor.getText()
                         .equals(dataContainer.getDefaultMeasure().attributeValue("refDataItem"))))
                    && (containerQuery.findContextSlicer(nameToGetValuesFor.getText()) == null)
                    && (!containerQuery.isAdditionalDynamicFilterItem(nameToGetValuesFor.getText())))
                continue;
            //if container has an item from a bi query, then skip
            if (businessInsightQueryWithItem == null) {
                // Runs only for items outside a business insight query; for those, the loop still
                // breaks on the first matching container and the work is left to the block after
                // the loop.
                FilterValuesInfo fvi = this.collectFilterValues(report.getDOM(), dataContainer, nameToGetValuesFor.getText(),
                        isCurrentFilterSortingOn, keyColumn);
                // When the first pass filled nothing, a second pass runs with whatever key column
                // the returned FilterValuesInfo holds.
                if (fvi != null && !fvi.populated() && fvi.getKeyColumn() != null) {
                    fvi = this.collectFilterValues(report.getDOM(), dataContainer,
                            nameToGetValuesFor.getText(), isCurrentFilterSortingOn,
                            fvi.getKeyColumn());
                }
                // May store null when the container's query is not found or lacks the item.
                reportInfo.setFilterValuesInfo(fvi);
            }
            break;
        }
        if (businessInsightQueryWithItem != null) {
            // Tries containers from last to first and stops at the first that yields a
            // FilterValuesInfo; if none does, the ReportInfo keeps its earlier value.
            for (int i = v5ContainerElementList.size() - 1; i >= 0; i--) {
                // Builds the container by its name from the report root rather than reusing the
                // one from the loop.
                dataContainer = V5DataContainerFactory.create(reportDoc.getRootElement(),
                        v5ContainerElementList.get(i).attributeValue("name"));
                if (dataContainer != null) {
                    FilterValuesInfo biQueryValuesInfo = processBIQuery(businessInsightQueryWithItem,
                            nameToGetValuesFor.getText(), isCurrentFilterSortingOn, keyColumn, dataContainer,
                            v5ContainerElementList.get(i),
                            isRange);
                    if (biQueryValuesInfo != null) {
                        reportInfo.setFilterValuesInfo(biQueryValuesInfo);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns null when there is no query or the chosen query lacks the item. The isRange flag
     * alone picks range or discrete collection, unlike collectFilterValues, which decides from the
     * item's numeric type.
     */
    private FilterValuesInfo processBIQuery(V5Query biQuery, String nameToGetValuesFor,
                                            boolean isCurrentFilterSortingOn, String keyColumn,
                                            V5DataContainer containerUsed,
                                            Element firstContainerElement,
                                            boolean isRange) throws ActionException {
        if (biQuery == null) {
            return null;
        }
        V5Query containerQuery = biQuery;
        V5DataContainer dataContainer = containerUsed;
        // Root element of the document holding the business insight query; it supplies modelPath
        // and, through getDocument, the document the collectors read.
        Element report = biQuery.getQueryElement().getDocument().getRootElement();

        // Builds a container from the given element's name when none was passed in.
        if (dataContainer == null) {
            dataContainer = V5DataContainerFactory.create(report,
                    firstContainerElement.attributeValue("name"));
        }

        if (dataContainer != null) {
            // With a container, its referenced query replaces the business insight query; without
            // one, the business insight query itself is searched for the item.
            containerQuery = new V5Query(dataContainer.getContainerElement(), dataContainer.getRefQuery());
        }

        FilterValuesInfo filterValuesInfo = null;
        if (containerQuery.findItem(nameToGetValuesFor) != null) {
            filterValuesInfo = new FilterValuesInfo(nameToGetValuesFor);
            filterValuesInfo.setModelPath(report.elementText("modelPath"));
            filterValuesInfo.setKeyColumn(keyColumn);
            filterValuesInfo.setEnv(getEnv());

            // The query item is only needed by the discrete path; the range path works from the
            // container and name.
            V5QueryItem queryItem = new V5QueryItem(getEnv(), containerQuery,
                    containerQuery.findItem(nameToGetValuesFor));

            if (isRange) {
                collectRange(report.getDocument(), dataContainer, nameToGetValuesFor, filterValuesInfo);
            } else {
                collectDiscreteValues(report.getDocument(), queryItem, dataContainer, nameToGetValuesFor,
                        isCurrentFilterSortingOn, keyColumn, filterValuesInfo);
            }
        }
        return filterValuesInfo;
    }

    /**
     * Returns null when focusQuery cannot locate the container's referenced query in the report,
     * or when the name is neither an item nor a context slicer of that query. Query items go to
     * range or discrete collection; context slicers go to collectDiscreteValuesForContextSlicer.
     */
    private FilterValuesInfo collectFilterValues(Document report, V5DataContainer sourceContainer,
                                                 String nameToGetValuesFor, boolean isCurrentFilterSortingOn,
                                                 String keyColumn) throws NorbeviaServiceRequestException,
                                                                          ActionException {
        FilterValuesInfo filterValuesInfo = null;

        V5Query query = new V5Query();

        if (query.focusQuery(report.getRootElement(), sourceContainer.getRefQuery()) &&
            (query.findItem(nameToGetValuesFor) != null || query.findContextSlicer(nameToGetValuesFor) != null)) {

            filterValuesInfo = new FilterValuesInfo(nameToGetValuesFor);
            filterValuesInfo.setModelPath(report.getRootElement().elementText("modelPath"));
            filterValuesInfo.setKeyColumn(keyColumn);
            filterValuesInfo.setEnv(getEnv());

            if (query.findItem(nameToGetValuesFor) != null) {
                V5QueryItem queryItem = new V5QueryItem(getEnv(), query, query.findItem(nameToGetValuesFor));
                // A configuration flag switches the query item to use a get-parameters request.
                if (NorbeviaViewerDispatcherHandler.getConfigValues().getBoolean("VIEWER_USE_GET_PARAMS_REQ_FOR_FILTERITEM")) {
                    queryItem.setUseGetParamReqForFiltItem(true);
                }
                // A numeric item whose subtype is dataValues still gets a discrete list; any other
                // numeric subtype gets a range, and non-numeric items get discrete values.
                if ((queryItem.confirmIsNumeric() && queryItem.getNumericSubType() != V5QueryItem.NumericSubType.dataValues)) {
                    collectRange(report, sourceContainer, nameToGetValuesFor, filterValuesInfo);
                } else {
                    collectDiscreteValues(report, queryItem, sourceContainer, nameToGetValuesFor,
                            isCurrentFilterSortingOn, keyColumn, filterValuesInfo);
                }
            } else // handle context slicer
            {
                collectDiscreteValuesForContextSlicer(report, sourceContainer, nameToGetValuesFor,
                        isCurrentFilterSortingOn, filterValuesInfo);
            }
        }
        return filterValuesInfo;
    }

    /**
     * Each threshold comes from viewer configuration and falls back to "60" when the property is
     * absent.
     */
    private void addWaitOptions(NorbeviaServiceOptions options) {
        String primaryOverride = NorbeviaViewerDispatcherHandler.getConfigValues()
                                                              .getProperty("ViewerPrimaryWaitThreshold"); //$NON-NLS-1$
        if (primaryOverride == null)
            primaryOverride = "60"; //$NON-NLS-1$
        options.addOption("asynch.primaryWaitThreshold", primaryOverride); //$NON-NLS-1$

        String secondaryOverride = NorbeviaViewerDispatcherHandler.getConfigValues()
                                                                .getProperty("ViewerSecondaryWaitThreshold"); //$NON-NLS-1$
        if (secondaryOverride == null)
            secondaryOverride = "60"; //$NON-NLS-1$
        options.addOption("asynch.secondaryWaitThreshold", secondaryOverride); //$NON-NLS-1$

        options.setRapWaitDisabled(true);
    }

    /**
     * Prompt settings added only to discrete value requests.
     */
    private void addPromptOptions(NorbeviaServiceOptions options) {
        options.addOption("run.promptFormat", "HTMLFragment"); //$NON-NLS-1$ //$NON-NLS-2$
        options.addOption("run.xslURL", "sa.xsl"); //$NON-NLS-1$ //$NON-NLS-2$
        options.addOption("run.prompt", "false"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Marks the result as a range first. A list or singleton without child containers gets one
     * min/max request whose layout data is parsed locally, and that path returns before the number
     * format request; every other container goes through the shortcut or the looped request and
     * then the number format request.
     */
    private void collectRange(Document report, V5DataContainer sourceContainer, String nameToGetValuesFor,
                              FilterValuesInfo filterValuesInfo) throws ActionException {
        filterValuesInfo.setRangeValue();

        if (sourceContainer instanceof V5List || sourceContainer instanceof V5Singleton) {
            if (V5DataContainerFactory.createChildContainers(sourceContainer.getContainerElement()).isEmpty()) {
                V5ReportRequest minmaxReport =
                    new V5MaxMinRangeRequest(getEnv(), sourceContainer, nameToGetValuesFor, null, null);
                // Only lists get a row retrieval limit; singletons run without one.
                if (sourceContainer instanceof V5List) {
                    minmaxReport.setRowRetrievalLimit(this._maxRowsRangeRequest);
                }
                minmaxReport.create();

                NorbeviaServiceOptions options = new NorbeviaServiceOptions();
                options.addOption("run.outputFormat", "layoutDataXML"); //$NON-NLS-1$ //$NON-NLS-2$
                addWaitOptions(options);

                NorbeviaServiceResponse ldxResponse =
                    getRapServiceRequestManager().runReportSpecification(minmaxReport.getDocument().asXML(),
                                                                         options);
                // A null response or DOM leaves the range endpoints unset.
                if (ldxResponse != null && ldxResponse.getDOMValue() != null)
                    processLDXRangeResponse(ldxResponse.getDOMValue(), filterValuesInfo, nameToGetValuesFor);
                return;
            }
        }

        // Shortcut that reuses bounds already known without contacting the service.
        if (this._singlePageReport && this._preCalculatedMin != null && this._preCalculatedMax != null && !V5SpecHelper.hasDynamicDataFilters(report.getRootElement())) {
            filterValuesInfo.populateRange(_preCalculatedMin, _preCalculatedMax, null, null);
        } else {
            // Each run sends the current bounds; the loop repeats only while a run processes a
            // full block and yields a range. Example: with block size 150 and threshold 5, runs
            // returning 150, 150 and 40 entries stop after three requests. A null document or
            // response uses up an iteration without ending the loop.
            for (int i = 0; i < this._rerunThreshold; i++) {
                V5ReportRequest minmaxReport =
                    new V5MaxMinRangeRequest(getEnv(), sourceContainer, nameToGetValuesFor, _preCalculatedMin,
                                             _preCalculatedMax);
                minmaxReport.create();
                if (minmaxReport.getDocument() != null) {
                    NorbeviaServiceOptions options = new NorbeviaServiceOptions();
                    options.addOption("run.xslURL", "null.xsl"); //$NON-NLS-1$ //$NON-NLS-2$
                    options.addOption("run.verticalElements", "0"); //$NON-NLS-1$ //$NON-NLS-2$
                    addWaitOptions(options);

                    NorbeviaServiceResponse response =
                        getRapServiceRequestManager().runReportSpecification(minmaxReport.getDocument().asXML(),
                                                                             options);
                    if (response != null) {
                        // Information is in MetaData and Context Data Blocks
                        String metaData = response.getJSONMetaDataBlock();
                        String contextData = response.getJSONContextDataBlock();
                        int ctxEntriesProcessed =
                            filterValuesInfo.populateRange(_preCalculatedMin, _preCalculatedMax, metaData,
                                                           contextData);
                        // Fewer entries than a full block, or no range, means the data is
                        // complete, so the loop ends.
                        if (ctxEntriesProcessed >= _currentBlockSize &&
                            filterValuesInfo.getRangeValue() != null) {
                            _preCalculatedMin = filterValuesInfo.getRangeValue().getMin();
                            _preCalculatedMax = filterValuesInfo.getRangeValue().getMax();
                        } else {
                            break;
                        }
                    }
                }
            }
        }

        // Number formatting is fetched by a separate request in layout data XML and applied to the
        // result.
        V5ReportRequest numberFormatReport = new V5NumberFormatRequest(getEnv(), sourceContainer, nameToGetValuesFor);
        numberFormatReport.create();
        if (numberFormatReport.getDocument() != null) {
            NorbeviaServiceOptions options = new NorbeviaServiceOptions();
            options.addOption("run.outputFormat", "layoutDataXML"); //$NON-NLS-1$ //$NON-NLS-2$
            addWaitOptions(options);
            Element ldxResponse = getRapServiceRequestManager().executeQuery(numberFormatReport.getDocument(), options);
            if (ldxResponse != null) {
                filterValuesInfo.populateNumberFormatFromLDX(ldxResponse);
            }
        }
    }

    /**
     * Set items and member items get a request built with the key column passed in and a final
     * flag of true. Other items look up a key column from the model item when none was given and
     * use a final flag of false.
     */
    private void collectDiscreteValues(Document report, V5QueryItem queryItem

            , V5DataContainer sourceContainer,
                                       String nameToGetValuesFor, boolean isCurrentFilterSortingOn,
                                       String keyColumn, FilterValuesInfo filterValuesInfo) throws ActionException {
        V5DiscreteValuesRequest discreteValuesReport = null;

        if (queryItem.confirmIsSet() || queryItem.getItemType() == V5QueryItem.ItemType.member) {
            discreteValuesReport =
                    new V5DiscreteValuesRequest(sourceContainer, nameToGetValuesFor, isCurrentFilterSortingOn,
                            keyColumn, true);
        } else {
            if (keyColumn == null && queryItem.getProperties() != null &&
                    queryItem.getProperties().getModelItem() != null) {
                // The looked-up key column is used only for this request and does not reach the
                // FilterValuesInfo.
                keyColumn = FilterValuesInfo.findAssociatedKeyColumn(getEnv(), report.getRootElement()
                        .elementText("modelPath"), queryItem.getProperties().getModelItem());
            }
            discreteValuesReport =
                    new V5DiscreteValuesRequest(sourceContainer, nameToGetValuesFor, isCurrentFilterSortingOn,
                            keyColumn, false);
        }

        discreteValuesReport.create();

        collectDiscreteValues(discreteValuesReport, filterValuesInfo);
    }

    /**
     * Runs the request as XML without prompts. When the first response yields zero rows, filters
     * are disabled on the request and it runs once more with the same options; the second result
     * is used whatever its row count.
     */
    private void collectDiscreteValues(V5DiscreteValuesRequest discreteValuesReport, FilterValuesInfo filterValuesInfo)
        throws ActionException {
        NorbeviaServiceOptions options = new NorbeviaServiceOptions();
        options.addOption("run.outputFormat", "XML"); //$NON-NLS-1$ //$NON-NLS-2$
        options.addOption("run.verticalElements", "0"); //$NON-NLS-1$ //$NON-NLS-2$
        options.addOption("run.selectionBasedFeatures", "false"); //$NON-NLS-1$ //$NON-NLS-2$
        addPromptOptions(options);
        addWaitOptions(options);

        Element response = getRapServiceRequestManager().executeQuery(discreteValuesReport.getDocument(), options);

        if (response != null) {
            int iRowCount = filterValuesInfo.populateDiscreteValues(response);

            if (iRowCount == 0) {
                discreteValuesReport.disableFilters();

                response = getRapServiceRequestManager().executeQuery(discreteValuesReport.getDocument(), options);

                if (response != null)
                    filterValuesInfo.populateDiscreteValues(response);
            }
        }
    }


    /**
     * Uses the initial state of the named context slicer in the source container's query; nothing
     * is collected when the slicer or its initial state is absent.
     */
    public void collectDiscreteValuesForContextSlicer(Document report, V5DataContainer sourceContainer,
                                                      String nameToGetValuesFor, boolean isCurrentFilterSortingOn,
                                                      FilterValuesInfo filterValuesInfo) throws ActionException {
        // No key column is passed, and the request is built with a final flag of true.
        V5DiscreteValuesRequest discreteValuesReport =
            new V5DiscreteValuesRequest(sourceContainer, nameToGetValuesFor, isCurrentFilterSortingOn, null, true);
        V5Query sourceV5Query = sourceContainer.getV5Query();
        Element contextSlicer = sourceV5Query.findContextSlicer(nameToGetValuesFor);
        if (contextSlicer != null) {
            Element initialContextSlicer = V5ContextSlicer.SliderInfo.loadInitial(contextSlicer);
            if (initialContextSlicer != null) {
                discreteValuesReport.setContextSlicer(initialContextSlicer);
                discreteValuesReport.create();
                collectDiscreteValues(discreteValuesReport, filterValuesInfo);
            }
        }
    }

    /**
     * Finds the locationReference whose loc contains listColumnBody or singleton and whose di
     * equals the item name, then reads its ref text. List cell items and singleton items that
     * carry that ref are scanned, and the smallest and largest numeric val give the endpoint
     * items.
     */
    private void processLDXRangeResponse(Element ldxResponse, FilterValuesInfo filterValuesInfo, String rdiName) {
        Element ref =
            (Element) ldxResponse.selectSingleNode("*[local-name()=\'locationReference\']" +
                                                   "[contains(*[local-name()=\'loc\'], \'listColumnBody\') or contains(*[local-name()=\'loc\'], \'singleton\')]" +
                                                   "[*[local-name()=\'di\']=" + V5X.safeValue(rdiName) + "]" +
                                                   "/*[local-name()=\'ref\']");

        Element minItem = null;
        Element maxItem = null;

        String refText = ref.getText();
        if (refText != null) {

            // Collects the list cell items whose ref text matches the located reference.
            List<Element> referencers =
                V5X.selectNodes(ldxResponse, "//V5X//CHILD", "pages", "//V5X//ANY", "lst", "cell",
                                "item", "ref", "//V5X//PREDICATE", "text", refText);

            List<Element> refSingletons = V5X.selectNodes(ldxResponse, "//V5X//CHILD",
                                                          "pages", "//V5X//ANY", "sngl", "item", "ref", "//V5X//PREDICATE", "text", refText);


            // Singleton matches are merged into the list matches, or replace the empty list
            // outright.
            if (refSingletons.size() > 0) {
                if (referencers.size() == 0) {
                    referencers = refSingletons;
                } else {
                    referencers.addAll(refSingletons);
                }
            }
            // At or above the row limit, for example 1000 matching cells with the default, only
            // format and scale are taken from the first item and the endpoints are left unset.
            if (referencers.size() >= this._maxRowsRangeRequest) {
                Element currentItem = referencers.get(0).getParent();
                filterValuesInfo.populateRangeFormatAndScaleInfo(currentItem);
                return;
            }
            Double currentValue;
            Double rangeMin = null;
            Double rangeMax = null;
            // Values that do not parse as Double are skipped, and strict comparisons keep the
            // first item on ties. Example: vals "3", "x", "1", "3" give the "1" item as min and
            // the first "3" item as max.
            for (Element referencer : referencers) {
                Element currentItem = referencer.getParent();

                String valNodeText = currentItem.elementText("val");
                if (valNodeText != null && valNodeText.length() > 0) {
                    try {
                        currentValue = Double.valueOf(valNodeText);

                        if (rangeMin == null || currentValue < rangeMin) {
                            rangeMin = currentValue;
                            minItem = currentItem;
                        }

                        if (rangeMax == null || currentValue > rangeMax) {
                            rangeMax = currentValue;
                            maxItem = currentItem;
                        }
                    } catch (NumberFormatException nfe) {
                    }
                }
            }
        }

        // Both items are null when no numeric value was found.
        filterValuesInfo.populateRangeEndPointsFromLDX(minItem, maxItem);
    }

    /**
     * Limit shared by the list min/max request and the cell count check in
     * processLDXRangeResponse.
     */
    public int get_maxRowsRangeRequest() {
        return this._maxRowsRangeRequest;
    }

    /**
     * Changing the limit affects both the request row limit and the point at which endpoints stop
     * being computed.
     */
    public void set_maxRowsRangeRequest(int _maxRowsRangeRequest) {
        this._maxRowsRangeRequest = _maxRowsRangeRequest;
    }
}
