/*
 * Builds the report's ReportInfo: for each data container picked out by the action arguments it
 * records sorting, filters, slicers, renames, locked filters, sliders, item info, drillability and
 * display types. getInfo turns the arguments into one of three modes: everything (includeAll), a
 * custom include or exclude feature set, or a default set. It focuses a V5Query on each container
 * and passes that query to the process methods, which fill the container's DataContainerInfo. The
 * _translationValues field is created at the start of getInfo and read by the sorting, slicer and
 * slider code, so those methods need getInfo to have run first. After the containers, it may add
 * an entry for unsupported components, prompt widget data and the names of non-visible filter
 * items.
 */
package com.norbevia.rap.actions.v5infoactionset;

import com.norbevia.rap.actions.ActionEnv;
import com.norbevia.rap.actions.Arguments;
import com.norbevia.rap.actions.BaseAction;
import com.norbevia.rap.actions.DataContainerInfo;
import com.norbevia.rap.actions.DrillabilityInfo;
import com.norbevia.rap.actions.FilterInfo;
import com.norbevia.rap.actions.ItemInfo;
import com.norbevia.rap.actions.ReportInfo;
import com.norbevia.rap.actions.SlicerInfo;
import com.norbevia.rap.actions.SortInfo;
import com.norbevia.rap.actions.SortReference;
import com.norbevia.rap.actions.v5actionset.ChangeDataContainerVisCoach;
import com.norbevia.rap.actions.v5actionset.ChangeDataContainerVisCoachV2;
import com.norbevia.rap.actions.v5spechelpers.ChangeDisplayTypeHelper;
import com.norbevia.rap.actions.v5spechelpers.ChartElements;
import com.norbevia.rap.actions.v5spechelpers.V5Chart;
import com.norbevia.rap.actions.v5spechelpers.V5ContainerInDomainIterator;
import com.norbevia.rap.actions.v5spechelpers.V5ContextSlicer;
import com.norbevia.rap.actions.v5spechelpers.V5Crosstab;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainer;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainerFactory;
import com.norbevia.rap.actions.v5spechelpers.V5Drillability;
import com.norbevia.rap.actions.v5spechelpers.V5List;
import com.norbevia.rap.actions.v5spechelpers.V5Query;
import com.norbevia.rap.actions.v5spechelpers.V5QueryFilters;
import com.norbevia.rap.actions.v5spechelpers.V5QueryItem;
import com.norbevia.rap.actions.v5spechelpers.V5SetExpandCollapse;
import com.norbevia.rap.actions.v5spechelpers.V5SetFiltering;
import com.norbevia.rap.actions.v5spechelpers.V5SpecHelper;
import com.norbevia.rap.actions.v5spechelpers.V5Translations;
import com.norbevia.rap.actions.v5spechelpers.V5X;
import com.norbevia.rap.controller.RAPReport;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.utility.JSONUtility;
import com.norbevia.rap.utility.XMLUtility;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/*
 * The GetInfo action
 */

public class GetInfo extends BaseAction {

	/**
	 * These recommendation keys are not in the default or exclude-based feature set; the first two
	 * are acted on only with includeAll or an explicit include entry, and only when the viscoach
	 * mode is above zero.
	 */
	private static final String FEATURE_RECOMMENDED_DISPLAY_TYPES = "suggestedDisplayTypes";
	private static final String FEATURE_RECOMMENDED_DISPLAY_VARIATIONS = "suggestedDisplayVariations";
	private static final String FEATURE_RECOMMENDED_DISPLAY_TYPES_ENABLED = "suggestedDisplayTypesEnabled";
	// The translation service object
	private V5Translations _translationValues = null;

	// Supported features
	public static final String FEATURE_SORT = "sort";
	/**
	 * Each feature key is also the element name read from the include or exclude argument, and the
	 * name reported through addUpdatedFeature.
	 */
	public static final String FEATURE_FILTER = "filter";
	public static final String FEATURE_LOCKEDFILTERS = "lockedFilters";
	public static final String FEATURE_SLIDERS = "sliders";
	public static final String FEATURE_DRILLABILITY = "drillability";
	public static final String FEATURE_DISPLAY_TYPE_ID = "displayTypeId";
	public static final String FEATURE_POSSIBLE_DISPLAY_TYPES = "possibleDisplayTypes";
	public static final String FEATURE_RENAME = "rename";
	public static final String FEATURE_ITEMINFO = "itemInfo";
	public static final String FEATURE_DRILLEDON = "drilledOn";

	/*
	 * This array stores a list of no-change-suggested unsupport components
	 * e.g. text item, HTML item, rich text, image, CMM map, bookmark, repeater, repeaterTable, date, time, pageNumber
	 */
	public static final String[] NoChangeDisplayTypeSelectableComponents = {"textItem","HTMLItem","richTextItem","image","CMMMap","bookmark","repeater","repeaterTable","date","time", "pageNumber"};
	
	/*
	 * An XPath query is required to find all instances of these component types in the report.
	 * To build the XPath query we will accumulate the components of
	 * //V5X/CHILD/layouts/layout/reportPages/page/pageBody//OR[contains(name(.),'textItem')]//OR[contains(name(.),'HTMLItem')]...
	 * in this manner:
	 * //V5X/CHILD
	 * /layouts
	 * /layout
	 * /reportPages
	 * /page
	 * /pageBody
	 * //ANY
	 * //OR
	 * [contains(name(.),'textItem')]
	 * //OR
	 * [contains(name(.),'HTMLItem')]
	 */
	public static ArrayList<String> SelectableComponentsSearchPath = new ArrayList<String>();
	/**
	 * Fills the path list once at class load. The first component is preceded by the seven base
	 * parts, and each later one by an OR marker, so the eleven components give 7 + 1 + 10 * 2 = 28
	 * entries.
	 */
	static
	{
		for(String elementName: NoChangeDisplayTypeSelectableComponents)
		{
			// The list is empty only on the first pass, so the base path goes in front of the
			// first component name alone.
			if(SelectableComponentsSearchPath.size() == 0)
			{
				SelectableComponentsSearchPath.add("//V5X//CHILD");
				SelectableComponentsSearchPath.add("layouts");
				SelectableComponentsSearchPath.add("layout");
				SelectableComponentsSearchPath.add("reportPages");
				SelectableComponentsSearchPath.add("page");
				SelectableComponentsSearchPath.add("pageBody");
				SelectableComponentsSearchPath.add("//V5X//ANY");
			}
			else
			{
				// Every component after the first is joined to the path by an OR marker, so a node
				// matching any one of the names is selected.
				SelectableComponentsSearchPath.add("//V5X//OR");
			}
			SelectableComponentsSearchPath.add(elementName);
		}
	}
	
	// Special container names
	public static final String UNSUPPORTED_CONTAINER_NAME = "unsupported_container";
	public static final String PROMPT_WIDGET_CONTAINER_NAME = "promptWidget_container";

	/**
	 * Invokes the GetInfo action.
	 *
	 * @param reportDoc The report document
	 * @param actionArgs The action arguments
	 *
	 * @throws ActionException if there is an exception
	 */
	@Override
	public void apply(Document reportDoc, Element actionArgs) throws ActionException {
		// The reportDoc parameter is not read; getInfo works on getRAPReport(), and the ReportInfo
		// it returns is dropped here because getInfo also keeps it on the report.
		getInfo(getRAPReport(), actionArgs);
	}

	/**
	 * GetInfo is sort of a special case because it has no actual query to update
	 */
	@Override
	public boolean doQueryForListSeparator() {
		return false;
	}

	/**
	 * Fills the report's ReportInfo according to the action arguments and returns it. A null
	 * actionArgs takes the default mode with replaceReportInfo left true.
	 */
	public ReportInfo getInfo(RAPReport report, Element actionArgs) throws ActionException {
		// setEnv has to come first, because the locale, the viscoach mode and the label lookups
		// below all read the environment.
		setEnv(report, actionArgs);
		// An existing ReportInfo on the report is reused and updated; a new one is created and
		// stored only when the report has none.
		ReportInfo reportInfo = (ReportInfo)report.getReportInfo();
		if (report.getReportInfo() == null) {
			reportInfo = new ReportInfo();
			getRAPReport().setReportInfo(reportInfo);
		}

		List<Element> argIdList = null;
		boolean allReportInfo = false;
		HashSet<String> customFeatureSet = null;
		// With no include or exclude argument customFeatureSet stays null and defaultReportInfo
		// stays true. Every check below tests defaultReportInfo before customFeatureSet, so the
		// null set is never dereferenced in default mode.
		boolean defaultReportInfo = true;
		boolean replaceReportInfo = true;

		boolean preserveTags = false;

		_translationValues = new V5Translations(getEnv().getLocale());

		boolean specUpdatedInBUA = false;

		if (actionArgs != null) {
			// includeAll skips include and exclude parsing completely; defaultReportInfo stays
			// true, so every default feature runs as well as the explicit-only ones.
			allReportInfo = (actionArgs.element("includeAll") != null);

			if (!allReportInfo) {
				customFeatureSet = buildCustomFeatureSet(actionArgs.element("include"), actionArgs.element("exclude"));
				if (customFeatureSet != null) {
					// replace is read only in custom mode; without it replaceReportInfo becomes
					// false, and setUpdateExisting(true) is called below.
					replaceReportInfo = (actionArgs.element("replace") != null);
					defaultReportInfo = false;
				}
			}
			preserveTags = (actionArgs.element("preserveTags") != null);
			if (actionArgs.element("specUpdatedInBUA") != null) {
				//we need to clear any cached values after changing the spec through BUA
				V5ContextSlicer.SliderInfo.refresh(report.getDOM());
				// The steps run in order: slider info, set filters, an optional item-content
				// refresh when sliders use set filters, and then the translation notification.
				V5SetFiltering filtering = new V5SetFiltering();
				filtering.refreshSetFiltersAfterBUA(report.getDOM());
				if (V5SpecHelper.useSetFilterForSliders(report.getDOM())) {
					//refresh slider info while adding setFilter and detailFilter
					filtering.refreshBasedOnItemContents(report.getDOM().getRootElement(), true);
				}
				V5Translations.notifyValuesChanged(getEnv(), report.getDOM());
				// Later steps read this flag to disable result reuse, for crosstabs that lack an
				// edge and for parameterized detail filters.
				specUpdatedInBUA = true;
			}
		}

		// We don't want to reset UpdateExisting to true
		reportInfo.setUpdateExisting(!replaceReportInfo);

		// Only the containers selected through the action arguments are processed in the loop
		// below.
		List<Element> v5ContainerElementList = V5SpecHelper.findLayoutElementsFromActionArguments(report.getDOM(), actionArgs);

		reportInfo.setDetailFilteringDisabled(!V5SpecHelper.isDetailFilteringAvailable(report.getDOM().getRootElement()));
		reportInfo.setSingleContainerReport(isSingleContainerReport(getRAPReport()));
		
		ChangeDataContainerVisCoach dcRecommendedType;
		// A mode of 2 or more picks the V2 recommender. Any mode above zero turns on the
		// recommendation blocks further down.
		if(getEnv().getViscoachMode() >= 2) {
			dcRecommendedType = new ChangeDataContainerVisCoachV2(getEnv());
		} else {
			dcRecommendedType = new ChangeDataContainerVisCoach(getEnv());
		}

		// The iterator can yield null for an element it can't wrap; such entries are skipped.
		V5ContainerInDomainIterator containerInDomainIter = new V5ContainerInDomainIterator(v5ContainerElementList);
		while (containerInDomainIter.hasNext()) {

			V5DataContainer container = containerInDomainIter.next();
			if (container != null) {

				// Layout items are tagged before any feature is processed, whether or not the
				// container has a related query.
				container.tagLayoutItems(preserveTags);
				
				// Set the default message on the data container.
				container.setNoDataHandler(getLocale());

				// A crosstab without rows or without columns always blocks passing tracking to
				// BUA; result reuse is disabled only when the spec was just updated in BUA.
				if (isCrosstabWithEmptyRowOrColumnEdge(container)) {
					if (specUpdatedInBUA) {
						reportInfo.setShouldDisableReuseResults();
					}
					reportInfo.setShouldNotPassTrackingtoBUA();
				}
				// Container info is keyed by container ID; the parent container name is recorded
				// whether or not a related query exists.
				DataContainerInfo containerInfo = reportInfo.setDataContainerInfo(container.getID());

				V5Query v5Query = new V5Query();
				// focusQuery reports whether the container has a related query; when it doesn't,
				// none of the feature blocks run for this container.
				boolean hasRelatedQuery = v5Query.focusQuery(container.getContainerElement(), container.getRefQuery());
				container.setV5Query(v5Query);

				Element parentContainer = V5SpecHelper.findParentContainer(container.getContainerElement());
				if (parentContainer != null) {
					containerInfo.setParentContainerName(parentContainer.attributeValue("name"));
				}

				if (hasRelatedQuery) {
					/*
				     * Sorting
				     */
		            if (defaultReportInfo || customFeatureSet.contains(FEATURE_SORT)) {
		            	processSorting(container, v5Query, containerInfo);
		        		reportInfo.addUpdatedFeature(FEATURE_SORT);
		            }

					/*
				     * Filtering
				     */
		            if (defaultReportInfo || customFeatureSet.contains(FEATURE_FILTER) ||
		            		(customFeatureSet.contains(FEATURE_SLIDERS)) && v5Query.getSlicerRootElement() != null) {
		            	// Because && binds tighter than ||, a custom set that holds only sliders
		            	// reaches this block only when the query has a slicer root. In that case
		            	// FEATURE_FILTER is still reported as updated.
		            	processFiltering(container, v5Query, containerInfo, reportInfo, specUpdatedInBUA);
		            	processSlicers(v5Query, containerInfo);
		        		reportInfo.addUpdatedFeature(FEATURE_FILTER);
		            }

					/*
				     * Rename
				     */
		            if (defaultReportInfo || customFeatureSet.contains(FEATURE_RENAME)) {
		    			processRename(container, v5Query, containerInfo);
		        		reportInfo.addUpdatedFeature(FEATURE_RENAME);
		            }

		            /*
		             * Locked Filters
		             */
		            if (defaultReportInfo || customFeatureSet.contains(FEATURE_LOCKEDFILTERS)) {
		            	// The locked filter value comes from the report root, so every container
		            	// gets the same string.
		            	containerInfo.setLockedFilterInfo(V5SpecHelper.getXMLAttribute(report.getDOM().getRootElement(), "BUX_LockedFilters"));
		        		reportInfo.addUpdatedFeature(FEATURE_LOCKEDFILTERS);
		            }

					/*
					 * Slider
					 */
		            if (defaultReportInfo || customFeatureSet.contains(FEATURE_SLIDERS)) {
		            	processSliders(container, report, containerInfo);
		        		reportInfo.addUpdatedFeature(FEATURE_SLIDERS);
		            }

					/*
					 * ItemInfo, and Drillability
					 */
					if (defaultReportInfo || customFeatureSet.contains(FEATURE_ITEMINFO) ||
						customFeatureSet.contains(FEATURE_DRILLABILITY)) {
						// Item info and drillability share one pass over the layout nodes; these
						// two flags decide which half of that pass runs.
						boolean itemInfo = defaultReportInfo || customFeatureSet.contains(FEATURE_ITEMINFO);
						boolean drillability = defaultReportInfo || customFeatureSet.contains(FEATURE_DRILLABILITY);
						processItemInfo(container, v5Query, reportInfo, containerInfo, itemInfo, drillability);
						if (itemInfo){
							reportInfo.addUpdatedFeature(FEATURE_ITEMINFO);
						}
						if (drillability) {
							reportInfo.addUpdatedFeature(FEATURE_DRILLABILITY);
							// drilledOn is reported as updated whenever drillability is, although
							// processItemInfo gathers drilled-on hierarchies only in its item info
							// branch.
							reportInfo.addUpdatedFeature(FEATURE_DRILLEDON);
						}
					}
					
					/*
					 * Display type id
					 */
					if (defaultReportInfo || customFeatureSet.contains(FEATURE_DISPLAY_TYPE_ID)) {
						containerInfo.setDisplayTypeId(ChangeDisplayTypeHelper.getDisplayTypeId(container.getContainerElement()));
						reportInfo.addUpdatedFeature(FEATURE_DISPLAY_TYPE_ID);
						// This flag marks recommendations as available; the recommendations
						// themselves are computed only in the explicit-request blocks below.
						if (getEnv().getViscoachMode() > 0) {
							containerInfo.setRecommendedDisplayTypesEnabled(true);
							reportInfo.addUpdatedFeature(FEATURE_RECOMMENDED_DISPLAY_TYPES_ENABLED);
						}
					}
					
					// Not part of the default set. With includeAll, both this block and the next
					// one call updateRecommendedDisplayTypes for the same container.
					if (getEnv().getViscoachMode() > 0 && (allReportInfo || (customFeatureSet != null && customFeatureSet.contains(FEATURE_RECOMMENDED_DISPLAY_TYPES)))) {
						dcRecommendedType.updateRecommendedDisplayTypes(report, containerInfo, container, actionArgs);
						reportInfo.addUpdatedFeature(FEATURE_POSSIBLE_DISPLAY_TYPES);
						reportInfo.addUpdatedFeature(FEATURE_RECOMMENDED_DISPLAY_TYPES);
					}
					
					if (allReportInfo || (customFeatureSet != null && customFeatureSet.contains(FEATURE_POSSIBLE_DISPLAY_TYPES))) {
						// processDisplayType works on a cloned document, so the report spec is not
						// changed here.
						processDisplayType(container, containerInfo);
						
						if (getEnv().getViscoachMode() > 0) {
							dcRecommendedType.updateRecommendedDisplayTypes(report, containerInfo, container, actionArgs);
							reportInfo.addUpdatedFeature(FEATURE_RECOMMENDED_DISPLAY_TYPES);
						}
						
						reportInfo.addUpdatedFeature(FEATURE_POSSIBLE_DISPLAY_TYPES);					
					}

					// Variations have the same gate as recommended types: a viscoach mode above
					// zero plus includeAll or an explicit include entry.
					if(getEnv().getViscoachMode() > 0 && (allReportInfo || (customFeatureSet != null && customFeatureSet.contains(FEATURE_RECOMMENDED_DISPLAY_VARIATIONS)))) {
						dcRecommendedType.updateRecommendedDisplayVariations(report, containerInfo, container, actionArgs);
						reportInfo.addUpdatedFeature(FEATURE_POSSIBLE_DISPLAY_TYPES);
						reportInfo.addUpdatedFeature(FEATURE_RECOMMENDED_DISPLAY_VARIATIONS);
					}
				}
			}
		}

		//add unsupport container
		//it will be selected and recommended to DC without possible display types
		if(v5ContainerElementList.size() > 0 && (defaultReportInfo || customFeatureSet.contains(FEATURE_DISPLAY_TYPE_ID)))
		{
			// Runs once after the loop, and only when at least one container element was found and
			// display type id is wanted.
			addUnsupportedContainer(reportInfo);
			reportInfo.addUpdatedFeature(FEATURE_DISPLAY_TYPE_ID);
		}

		// The attribute is compared to "true" without regard to case; any other value, or no
		// attribute, leaves the prompt widget settings untouched.
		if ("true".equalsIgnoreCase(V5SpecHelper.getXMLAttribute(report.getDOM().getRootElement(), "RAP_PromptWidget"))) {
			reportInfo.setPromptWidget(true);

			String params = V5SpecHelper.getXMLAttribute(report.getDOM().getRootElement(), "RAP_PromptWidget_Parameters");
			reportInfo.setPromptWidgetParams(params);
		}
		// The value is null when the report has no business insight query.
		reportInfo.setReportLevelnonVisibleFiltersItemInfo(getNonVisibleFiltersItemInfo(report));
		return reportInfo;
	}

	/**
	 * Returns the name of every data item in the business insight query as a JSON array, or null
	 * when that query is not found.
	 */
	private JSONArray getNonVisibleFiltersItemInfo(RAPReport report) {
		V5Query biQuery = V5Query.findBusinessInsightQuery(report.getDOM(), getLocale());
		if (biQuery !=null) {
			List<String> nameList = new ArrayList<>();
			Collection<Element> collection = biQuery.getItemList().getDataItemElements();
			for (Element ele : collection) {
				nameList.add(ele.attribute("name").getText());
			}
			return JSONUtility.StringList2JSONArray(nameList);
		}
		return null;
	}

	/**
	 * True for a crosstab that has no crosstabRows child or no crosstabColumns child; any other
	 * container type gives false.
	 */
	private boolean isCrosstabWithEmptyRowOrColumnEdge(V5DataContainer container) {
		if(container instanceof V5Crosstab){
			return container.getContainerElement().element("crosstabRows") == null || container.getContainerElement().element("crosstabColumns") == null;
		}
		return false;
	}

	/*
	 * add a special unsupport container
	 * it will be used for BUA update unsupport component
	 */
	private void addUnsupportedContainer(ReportInfo reportInfo) {
		// Works on a copy of the spec, so detaching nodes here leaves the live report unchanged.
		Element reportSpec = (Element) getReport().getDOM().getRootElement().createCopy();
		// Crosstabs, lists and charts are stripped first, so components inside them don't count as
		// unsupported.
		removeSupportedElements(reportSpec);
		
		List<Element> nodes = V5X.selectNodes(reportSpec, SelectableComponentsSearchPath.toArray(new String[0]));
		// However many components match, at most one entry is added, under the unsupported
		// container name with display type "unknown".
		if (nodes.size() > 0) {
			DataContainerInfo containerInfo = reportInfo.setDataContainerInfo(UNSUPPORTED_CONTAINER_NAME);
			containerInfo.setDisplayTypeId("unknown");
		}
	}

	private void removeSupportedElements(Element reportSpec) {
		// Removal is limited to the layouts subtree of the copied spec.
		Element layouts = V5X.selectSingleNode(reportSpec, "//V5X//CHILD", "layouts");
		// The OR marker makes the path match both crosstab and list descendants.
		removeDescendants(layouts, "crosstab", "//V5X//OR", "list");
		// Elements matched by the Chart name selector are detached as well, which covers the chart
		// element types.
		List<Element> chartElements = XMLUtility.selectNodes(layouts, V5X.selectContainsName("Chart"));
		for (Element chartElement : chartElements) {
			chartElement.detach();
		}
	}

	/**
	 * Selects nodes with the given V5X path parts and detaches each one from its parent.
	 */
	private void removeDescendants(Element report, String... descendantName) {
		List<Element> elementsToBeRemoved = V5X.selectNodes(report, descendantName);
		for (Element element : elementsToBeRemoved) {
			element.detach();
		}
	}

	/**
	 * @return A set of updatelist features or, if none are specified, null
	 */
	private HashSet<String> buildCustomFeatureSet(Element updateList, Element excludeList) {
		// Returns null when neither list is given. When include is present it alone decides the
		// set and exclude is ignored. With only exclude, the set starts from eight default
		// features; for example, excluding sort leaves seven. Names that match no feature are kept
		// in include mode and ignored in exclude mode.
		HashSet<String> featureSet = null;

		if ((updateList != null) || (excludeList != null)) {
			featureSet = new HashSet<String>();
			if (updateList != null) {
				for (Element feature : updateList.elements()) {
					featureSet.add(feature.getName());
				}
			} else {
				// Everything except drill down rules
				featureSet.add(FEATURE_SORT);
				featureSet.add(FEATURE_FILTER);
				featureSet.add(FEATURE_RENAME);
				featureSet.add(FEATURE_LOCKEDFILTERS);
				featureSet.add(FEATURE_SLIDERS);
				featureSet.add(FEATURE_DRILLABILITY);
				featureSet.add(FEATURE_ITEMINFO);
				featureSet.add(FEATURE_DISPLAY_TYPE_ID);

				for (Element feature : excludeList.elements()) {
					if (featureSet.contains(feature.getName())) {
						featureSet.remove(feature.getName());
					}
				}
			}

		}

		return featureSet;
	}

	/*
	 * Sorting
	 */
	void processSorting(V5DataContainer container, V5Query v5Query, DataContainerInfo containerInfo) throws ActionException {
		// Sorting comes from two places: sortList elements on the layout edge nodes, and
		// setSorting on the query data items those nodes refer to.
		boolean isList = "list".equals(container.getType());

		List<Element> layoutNodes = container.collectEdgeNodes();
		// With no edge nodes the method returns before any query-level sorting is read.
		if (layoutNodes == null) {
			return;
		}
		for (Element layoutNode : layoutNodes) {
			// layoutNode is one of crosstab or list layout elements
			Element sortList = layoutNode.element("sortList");
			processSortList(container, containerInfo, sortList);
		}
		// Sorted layout items are tagged only when the container info already holds at least one
		// sort entry.
		if (containerInfo.getSortInfoCount() > 0) {
			container.tagSortedLayoutItems();
		}

		// Layout sorting is recorded before this check, so a null query skips only the query-level
		// part.
		if (v5Query == null) {
			return;
		}

		// If we get sorting on a layout item, find the ref data item nodes
		// associated with it
		ArrayList<Element> relatedQueryItems = v5Query.findRefDataItems(layoutNodes);
		for (Element relatedQueryItem : relatedQueryItems) {
			Element setSorting = relatedQueryItem.element("setSorting");
			if (setSorting == null) {
				continue;
			}

			// We now have some query sorting; process it
			SortInfo si = new SortInfo(V5Query.getItemName(relatedQueryItem), true, isList);
			v5Query.initializeSortInfo(si, relatedQueryItem, _translationValues);

			// A sort with references gets a label joined from those references; a sort without
			// references falls back to the item's own label.
			if (si.getSortReferences() != null && si.getSortReferences().size() > 0) {
				si.setLabel(getBestLabelForSortReference(container, si.getSortReferences()));
			} else {
				// Probably unsorted...just default label to the selected item
				si.setLabel(container.getBestItemLabel(V5Query.getItemName(relatedQueryItem), getEnv()));
			}

			containerInfo.addSortInfo(si);
		}
	}

	/**
	 * A sort is simple when the sortList's parent has no refDataItem, or when it holds exactly one
	 * sortItem on that same item. For example, a parent on "Year" with one sortItem on "Year" is
	 * simple, but one sortItem on "Revenue" is a sort-by.
	 */
	private boolean isSimpleSort(Element sortList) {
		String rdiBeingSorted = sortList.getParent().attributeValue("refDataItem");
		if (rdiBeingSorted == null) {
			return true;
		}
		List<Element> sortItemsInSortList = sortList.elements("sortItem");
		if (sortItemsInSortList.size() == 1 && rdiBeingSorted.equals(sortItemsInSortList.get(0).attributeValue("refDataItem"))) {
			return true;
		}
		return false;
	}
	
	/**
	 * A null sortList is ignored. A simple sort adds one SortInfo per sortItem. Otherwise one
	 * SortInfo for the parent item lists each sortItem as a sort-by item.
	 */
	private void processSortList(V5DataContainer container, DataContainerInfo containerInfo, Element sortList) throws ActionException {
		if (sortList != null) {
			boolean isList = "list".equals(container.getType());
			if (isSimpleSort(sortList)) {
				List<Element> sortItems= sortList.elements("sortItem");
				for (int i=0; i<sortItems.size(); i++) {
					Element thisSortItem = sortItems.get(i);
					String rdi = thisSortItem.attributeValue("refDataItem");					
					SortInfo si = new SortInfo(rdi, false, isList);
					si.setLabel(container.getBestItemLabel(rdi, getEnv()));
					String sortOrder = thisSortItem.attributeValue("sortOrder");
					// Only the exact lowercase value "descending" sets descending; a missing or
					// different value stays ascending.
					if (sortOrder != null && "descending".equals(sortOrder)) {
						si.setDescending();
					}
					containerInfo.addSortInfo(si);
				}
			} else {
				String rdiBeingSorted = sortList.getParent().attributeValue("refDataItem");
				List<Element> sortItems= sortList.elements("sortItem");
				SortInfo si = new SortInfo(rdiBeingSorted, false, isList);
				si.setLabel(container.getBestItemLabel(rdiBeingSorted, getEnv()));			
				si.setSortByItems();
				for (int i=0; i<sortItems.size(); i++) {
					Element thisSortItem = sortItems.get(i);
					String rdi = thisSortItem.attributeValue("refDataItem");	
					String sortOrder = thisSortItem.attributeValue("sortOrder");
					boolean ascending = !(sortOrder != null && "descending".equals(sortOrder));
					si.addSortByItem(container.getBestItemLabel(rdi, getEnv()), ascending);
					// The whole sort is marked descending only when the last sort-by item is
					// descending. For example, Revenue descending then Quantity ascending stays
					// ascending.
					if (!ascending && i == sortItems.size()-1) {
						si.setDescending();
					}
				}
				
				containerInfo.addSortInfo(si);
			}
		}
	}
	
	/*
	 * Create a label representing the reference items associated with a sort,
	 * using the label of the reference item
	 */
	private String getBestLabelForSortReference(V5DataContainer container, List<SortReference> sortReferences) throws ActionException {
		// Each reference adds " -- " plus a label, and substring(4) removes the first separator,
		// so references A and B give "A -- B". The list must not be empty, or substring(4) throws;
		// the caller checks its size first.
		StringBuilder strBuilder = new StringBuilder();

		for (SortReference sr : sortReferences) {
			strBuilder.append(" -- ");
			if (sr._isDataItemName) {
				strBuilder.append(container.getBestItemLabel(sr._referenceItem, getEnv()));
			}
			else {
				strBuilder.append(sr._referenceItem);
			}
		}
		return strBuilder.substring(4);
	}

	/*
	 * Filtering
	 */
	void processFiltering(V5DataContainer container, V5Query v5Query, DataContainerInfo containerInfo, ReportInfo reportInfo, boolean specUpdatedInBUA) throws ActionException {

		// With no query there are no detail filters or set filters to collect.
		if (v5Query == null) {
			return;
		}

		/*
		 * Detail Filters
		 */
		V5QueryFilters queryFilters = v5Query.getFilters(getEnv());

		for (Element fd : queryFilters.findFilterDefinitionRDINodes()) {
			// Filter definitions whose grandparent has use="prohibited" are left out of the filter
			// info.
			if ("prohibited".equals(fd.getParent().getParent().attributeValue("use") ) ) {
				continue;
			}

			String rdiName = fd.attributeValue("refDataItem");
			String label = container.getBestItemLabel(rdiName, getEnv());
			FilterInfo fi = new FilterInfo(fd, label, getEnv().getLocale());
			containerInfo.addFilterInfo(fi);

			// Any parameterized filter found right after a BUA update turns off result reuse for
			// the whole report.
			if (specUpdatedInBUA && "true".equals((fd.attributeValue("parameterized")))) {
				reportInfo.setShouldDisableReuseResults(); //technically, this only needs to be set for 1 container
			}
		}

		/*
		 * Setfilters
		 */
		V5SetFiltering.collectFilterValueInfo(getEnv(), v5Query, containerInfo, container);
		}

    /*
     * Slicers
     */
	void processSlicers(V5Query v5Query, DataContainerInfo containerInfo) {
		// Only context slices with both a dimension and a hierarchy become slicer info. The
		// caption comes from the level when one is present, and from the hierarchy otherwise.
		Element slicerRoot = v5Query.getSlicerRootElement();
		if (slicerRoot == null) {
			return;
		}

		// set slicer info
		List<Element> contextSlices = slicerRoot.elements("contextSlice");
		for (Element contextSlice : contextSlices) {
			// if this contextslice has parameterized reference, then don't include information
			boolean isParameterizedSlice = contextSlice.element("parameterizedSlice") != null;

			// grab the dimensional relevant info CTX info
			Element dmDimension =contextSlice.element("dmDimension");
			Element dmHierarchy = contextSlice.element("dmHierarchy");
			Element dmLevel = contextSlice.element("dmLevel");

			if (dmHierarchy != null && dmDimension != null) {

				String slicerName = dmLevel == null ? dmHierarchy.elementText("itemCaption") : dmLevel.elementText("itemCaption");
				
				// Slider info skip because we have it in sliders array.
				if(V5ContextSlicer.SliderInfo.exists(contextSlice)){
					// Slices that back a slider are left out here because processSliders reports
					// them.
					continue;
				}

				// build context slicer info
				SlicerInfo si = new SlicerInfo(
						slicerName,
						dmDimension.elementText("DUN"),
						dmHierarchy.elementText("HUN"),
						dmLevel == null ? null : dmLevel.elementText("LUN"),
						isParameterizedSlice ? null : contextSlice.element("contextSliceDefinition"), _translationValues);
				// adds slicer information to slicer info array
				containerInfo.addSlicerInfo(si);
			}
		}
	}

	/*
 	 * Rename & Replece Values
 	 * This could be hiding for other container types, but for now only do for list and crosstab
	 * we can have renames and replacement on single member items
 	 */
	void processRename(V5DataContainer container, V5Query v5Query, DataContainerInfo containerInfo) {
		// Changes only the report spec, not containerInfo: for list and crosstab items whose label
		// has a static value, it writes rp_name so the BUA value editor can start from the
		// original name.
		if (v5Query == null) {
			return;
		}
		if (container instanceof V5Crosstab || container instanceof V5List) {
			List<Element> layoutNodes = container.collectNodes();
			for (Element layoutNode : layoutNodes) {
				String originalName = container.getRDIName(layoutNode);
				if (originalName == null) {
					continue;
				}

				// If the item has a static label value
				// rp_name attribute is needed to populate BUA Edit Values on load
				Element renameNode = container.findItemLabel(layoutNode);
				if (renameNode != null) {
					if (V5X.selectSingleNode(renameNode, "//V5X//CHILD","dataSource","staticValue") != null ||
							V5X.selectSingleNode(renameNode, "//V5X//CHILD","conditionalDataSources","conditionalDataSource","staticValue") != null) {
						// We want currentName to be the <itemCaption> value, which is what comes through on the layoutNode parameter.
						// The actual itemCaption node may or may not define the rp_originalName attribute
						if (V5SpecHelper.getXMLAttribute(renameNode, "rp_originalName_" + getLocale()) != null) {
							// A locale-specific rp_originalName_ attribute on the label overrides
							// the data item name as the original name.
							originalName = V5SpecHelper.getXMLAttribute(renameNode, "rp_originalName_" + getLocale());
						}
						// Update rp_name in the DN layout item spec to originalName
						V5SpecHelper.setXMLAttribute(renameNode.getParent().getParent(),
								"rp_name", originalName, "HTML");
					}
				}
			}
		}
	}

	/*
	 * ItemInfo and Drillability
	 */
	void processItemInfo(V5DataContainer container, V5Query v5Query, ReportInfo reportInfo, DataContainerInfo containerInfo,
			boolean itemInfo, boolean drillability) throws ActionException {
		// Returns without adding anything, drilled-on data included, when the container has no
		// query.
		if (v5Query == null) {
			return;
		}
		// Collect member sets using a method in V5DataContainer
		List<Element> layoutNodes = container.collectItemInfo();

		// Holds the hierarchies where an item has expanded members. The flag given to each
		// ItemInfo reflects only the nodes seen so far: with nodes A then B in one hierarchy and
		// only B expanded, A gets false and B gets true.
		HashMap<String, Boolean> hierachyExpandedMap = new HashMap<String, Boolean>();
		JSONArray aDrilledOnHUNs = new JSONArray();

		if (layoutNodes != null) {
			for (Element layoutNode : layoutNodes) {
				// Find the query item element associated with the layout nodes
				// being considered.
				// Not all layout nodes need a query item to be collected
				Element relatedQueryItem = v5Query.findItem(container.getRDIName(layoutNode));
				// Layout nodes without a matching query item are skipped for both item info and
				// drillability.
				if (relatedQueryItem == null) {
					continue;
				}

				if (itemInfo) {
					V5QueryItem qi = new V5QueryItem(getEnv(), v5Query, relatedQueryItem);
					// Item types here are judged from the spec alone.
					qi.setEvaluateSpecOnly(true);
					String itemName = V5Query.getItemName(relatedQueryItem);
					V5QueryItem.ItemType itemType = qi.getItemType();
					ArrayList expandedMembers = V5Query.getExpandedMembers(relatedQueryItem);
					String sHUN = V5QueryItem.getHun(relatedQueryItem);
					if (expandedMembers.size() > 0) {
						if (!hierachyExpandedMap.containsKey(sHUN))
							hierachyExpandedMap.put(sHUN, new Boolean(true));
					}
					ItemInfo ii = new ItemInfo(itemName, container.getBestItemLabel(layoutNode, itemName, getEnv(), false),
							V5QueryItem.itemTypeToNumericFlagValue(itemType), V5QueryItem.IsSingleMember(itemType),
							expandedMembers, V5QueryItem.canExpand(itemType),
							V5SetExpandCollapse.alwaysCanExpandCollapse(relatedQueryItem),
							V5Query.isRSDrillParent(relatedQueryItem), hierachyExpandedMap.containsKey(sHUN),
							sHUN, V5QueryItem.getDimensionName(relatedQueryItem), v5Query.getQueryName());
					containerInfo.addItemInfo(ii);
					
					// Drilled-on hierarchies are gathered only in this item info branch.
					boolean isDrilledOn = V5Query.isDrilledOn(relatedQueryItem);
					
					if(isDrilledOn) {
						aDrilledOnHUNs.add(sHUN);
					}
				}
				if (drillability) {
					boolean drillDownDisabled = V5Drillability.isDrillDownDisabled(relatedQueryItem);
					boolean drillUpDisabled = V5Drillability.isDrillUpDisabled(relatedQueryItem);
					boolean isLeafNode = container.isLeafNode(layoutNode);
					boolean isIsolated = V5Drillability.isIsolated(relatedQueryItem);
					boolean useServerDrillFlags = (v5Query.findMemberSet(relatedQueryItem) != null);

					// An entry is added only when a flag is set; an item that is merely isolated,
					// or that has no flags at all, gets no DrillabilityInfo.
					if (drillDownDisabled || drillUpDisabled || useServerDrillFlags || isLeafNode) {
						DrillabilityInfo di = new DrillabilityInfo(V5Query.getItemName(relatedQueryItem),
								drillDownDisabled, drillUpDisabled, useServerDrillFlags, isLeafNode, isIsolated);
						containerInfo.addDrillabilityInfo(di);
					}
				}
			}
		}
		
		// When no item is drilled on, the report's drilled-on info is not touched.
		if(!aDrilledOnHUNs.isEmpty()) {
			reportInfo.setDrilledOnInfo(aDrilledOnHUNs);
		}		
	}

	/*
	 * Possible Display Types
	 */
	void processDisplayType(V5DataContainer originalContainer, DataContainerInfo containerInfo) throws ActionException {
		// The container is converted to a crosstab on a cloned document to count measures. If the
		// conversion doesn't yield a crosstab, the possible types are set to null.
		V5DataContainer container = creatTempDataContainer(originalContainer);
		ActionEnv actionEnv = createActionEnvToChangeToCrosstab(container);
		Element crosstabElement = container.changeDisplayType(actionEnv);

		Set<String> possibleChartTypes = null;
		if (crosstabElement != null && "crosstab".equals(crosstabElement.getName())) {
			V5Crosstab crosstab = new V5Crosstab(crosstabElement);
			int numberOfMeasures = crosstab.getNumberOfMeasuresForChangeDisplayType(getEnv());
			// Chart types are filtered by measure count, then the list or crosstab targets from
			// getPossibleTextDataContainers are added.
			possibleChartTypes = createPossibleChartTypes(numberOfMeasures, originalContainer.getContainerElement());

			//add possible crosstabs 
			possibleChartTypes.addAll(getPossibleTextDataContainers(originalContainer));
		}
		containerInfo.setPossibleDisplayTypeIds(possibleChartTypes);

	}

	/*
	 * Sliders
	 */
	void processSliders(V5DataContainer container, RAPReport report, DataContainerInfo containerInfo)
			throws ActionException {

        // Gathers JSON descriptor strings from three sources in order: dynamic data filters,
        // dynamic context slicers, and reset facets.
        List<String> descriptors = new ArrayList<String>();

        V5Query containerQuery = new V5Query(container.getContainerElement(), container.getRefQuery());

		/*
		 * Dynamic data filters
		 */
        List<Element> dynamicDataFilters = containerQuery.findDynamicDataFilters();
        if (dynamicDataFilters != null) {
        	for (Element df : dynamicDataFilters) {
        		try {
					// Filters without a descriptor attribute add nothing. A descriptor whose
					// parsing throws IOException is left out and the loop goes on.
					String descriptor = V5SpecHelper.getXMLAttribute(df, "RAP_DataFilterDescriptor");
					if (descriptor != null){
						JSONObject descriptorJSON = JSONObject.parse(descriptor);
						if (descriptorJSON != null) {
							String name = (String)descriptorJSON.get("name");
							String label = container.getBestItemLabel(name, getEnv());
							// A label is added only when it differs from the name. If parsing
							// returns null, the raw descriptor string is kept unchanged.
							if (!name.equals(label)) {
								descriptorJSON.put("label", label);
								descriptor = descriptorJSON.toString();
							}
						}
						descriptors.add(descriptor);
					}
				} catch (IOException ioe) {

				}
        	}
        }

        /*
         * Context slicer
         */
        for (Element contextSlicer : V5ContextSlicer.findDynamicContextSlicers(containerQuery.getQueryElement())) {
        	JSONObject descriptorJSON = new JSONObject();

        	String itemName = V5ContextSlicer.getContextSlicerName(contextSlicer);
        	// Context slicers with an empty name produce no descriptor.
        	if ("".equals(itemName)) {
        		continue;
        	}

        	String itemLabel = _translationValues.getItemCaption(contextSlicer.element("dmHierarchy"));
        	descriptorJSON.put("name", itemName);
        	if (!itemLabel.equals(itemName)) {
        		descriptorJSON.put("label", itemLabel);
        	}

        	String itemHun = V5ContextSlicer.getContextSlicerHUN(contextSlicer);
        	// The hun key is written only for a non-empty hierarchy unique name.
        	if(itemHun != null && itemHun.length() > 0) {
        		descriptorJSON.put("hun", itemHun);
        	}

        	descriptorJSON.put("clientId", V5ContextSlicer.SliderInfo.getClientId(contextSlicer));
        	descriptorJSON.put("controlType", V5ContextSlicer.SliderInfo.getControlType(contextSlicer));

        	// The array is stored in the object before it is filled; the object holds that same
        	// array, so the member captions added below appear in the output.
        	JSONArray descriptorValues = new JSONArray();
        	descriptorJSON.put("values", descriptorValues);

        	for (Element slicerMember : V5ContextSlicer.getMembers(contextSlicer)) {
        		descriptorValues.add(slicerMember.elementText("itemCaption"));
        	}

        	descriptors.add(descriptorJSON.toString());
        }

        /**
         * Reset facets
         */
        for (String resetFacet : V5ContextSlicer.SliderInfo.getResetFacetIDs(containerQuery.getQueryElement())) {
        	// A reset facet descriptor carries only its client ID.
        	JSONObject descriptorJSON = new JSONObject();
        	descriptorJSON.put("clientId", resetFacet);

        	descriptors.add(descriptorJSON.toString());
        }

        // The descriptor list is set only when it is non-empty.
        if (descriptors.size() > 0) {
        	containerInfo.setDynamicDataFilterDescriptors(descriptors);
        }
	}


	/**
	 * A list can become a crosstab. Any other container can become a list if it can be converted,
	 * and a chart can also become a crosstab, so a crosstab itself gets at most "list".
	 */
	private Set<String> getPossibleTextDataContainers(V5DataContainer dataContainer) {
		Set<String> targets = new HashSet<String>();
		if (dataContainer instanceof V5List) {
			targets.add("crosstab");
		}
		else {
			if (dataContainer.ifCanConvertToList()) {
				targets.add("list");
			}

			if (dataContainer instanceof V5Chart) {
				targets.add("crosstab");
			}
		}
		return targets;
	}


	public static Set<String> createPossibleChartTypes(int numberOfMeasures, Element containerElement)
			throws ActionException {

		// Zero measures means no chart type is possible, so the result is an empty set.
		if (numberOfMeasures == 0) {
			return new HashSet<String>();
		}

		Set<String> possibleChartTypes = ChangeDisplayTypeHelper.getPossibleTargetChartTypes(containerElement);
		// Chart types are removed in place through the iterator when the data has fewer measures
		// than the chart's minimum; with one measure, a chart that needs two is dropped.
		Iterator<String> ite = possibleChartTypes.iterator();
		while (ite.hasNext()) {
			String chartType = ite.next();
			String chartElementName = ChangeDisplayTypeHelper.getChartElementName(chartType);
			int expectedNumberOfMeasures = getExpectedMinimumNumberOfMeasures(chartElementName);
			if (numberOfMeasures < expectedNumberOfMeasures) {
				ite.remove();
			}
		}
		return possibleChartTypes;
	}
	
	public static int getExpectedMinimumNumberOfMeasures(String chartElementName) {
		Integer number = ChartElements.chartMinimunNumberOfMeasures.get(chartElementName);
		if (number == null) {
			// Chart elements with no entry in the minimum table need one measure.
			return 1;
		}
		return number.intValue();
	}
	
	private V5DataContainer creatTempDataContainer(V5DataContainer dataContainer){
		// Cloning the whole document lets the factory rebuild the container by ID in the copy, so
		// the display type change below can't touch the report.
		Document reportSpec = (Document) dataContainer.getContainerElement().getDocument().clone();
		// break the relation between Document and Element. 
		return V5DataContainerFactory.create(reportSpec.getRootElement(), dataContainer.getID());
	}
	
	/**
	 * Builds a ChangeDisplayType request with the container ID and the target "Crosstab", bound to
	 * a RAPReport over the cloned document. The current controller is passed on so the change can
	 * run.
	 */
	private ActionEnv createActionEnvToChangeToCrosstab(V5DataContainer container) {
		Document document = DocumentHelper.createDocument();
		Element reportAction = document.addElement("reportAction");
		reportAction.addAttribute("name", "ChangeDisplayType");
		Element id = reportAction.addElement("id");
		id.setText(container.getID());
		Element target = reportAction.addElement("target");
		target.setText("Crosstab");
		Arguments argument = new Arguments(reportAction);
		RAPReport rapReport = new RAPReport(container.getContainerElement().getDocument());
		
		ActionEnv env = new ActionEnv(rapReport, argument);
		// make sure original env has control action set for it work
		env.setReportActionController(getReportActionController());
		return env;
	}

	/*
	A report containing only a single data container is deemed to be
	<layouts>
	    <layout>
	      <reportPages>
	        <page>
	          <pageBody>
	            <contents>
	              one of 
	                   <crosstab> or <list> or one of the chart types (<clusteredColumn>, <pie>, <combination>, etc,...)
	*/
	public boolean isSingleContainerReport(RAPReport rapReport) {
		// Needs exactly one page with no header or footer, whose pageBody contents hold one
		// element that the factory recognizes as a data container; two pages, or one page with a
		// header, give false.
		Document reportSpec = rapReport.getDOM();
		Element reportPagesElement = V5X.selectSingleNode(reportSpec, "//V5X//CHILD","layouts", "layout", "reportPages");
		if (reportPagesElement == null) {
			return false;
		}
		List<Element> pageElements = V5X.selectNodes(reportPagesElement, "page");
		if (pageElements.size() != 1) {
			return false;
		}
		
		Element pageElement = pageElements.get(0);
		if (pageElement.element("pageHeader") != null || pageElement.element("pageFooter") != null) {
			return false;
		}
		
		//pageBody => contents
		Element contentsElement = V5X.selectSingleNode(pageElement, "//V5X//CHILD", "pageBody", "contents");
		if (contentsElement == null) {
			return false;
		}
		
		//check if has only one container
		if (contentsElement.elements().size() == 1) {
			Element containerElement = (Element) contentsElement.elements().get(0);
			V5DataContainer v5DataContainer = V5DataContainerFactory.create(containerElement);
			if (v5DataContainer != null) {
				return true;
			}	
		}
		return false;
	}
	
}
