/*
 * Adds, replaces or clears filters on the queries behind the data containers named by the action
 * arguments, or behind every named container with a query when the type is "removeAllForWidget".
 * apply reads the filter type, the selected cells and the number formatting characters. For each
 * non-null container the iterator yields, it re-splits a master-detail query when needed, focuses
 * a V5Query on the container's refQuery and passes the work to V5QueryFilters. The "remove" type
 * goes through removeFilter instead, which also covers child containers and can drop a context
 * slicer described by the JSON details argument.
 */
package com.norbevia.rap.actions.v5actionset;

import com.norbevia.rap.actions.Arguments;
import com.norbevia.rap.actions.BaseAction;
import com.norbevia.rap.actions.ISelectionManager;
import com.norbevia.rap.actions.SelectedCell;
import com.norbevia.rap.actions.SelectionContextManager;
import com.norbevia.rap.actions.v5spechelpers.V5ContainerInDomainIterator;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainer;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainerFactory;
import com.norbevia.rap.actions.v5spechelpers.V5Query;
import com.norbevia.rap.actions.v5spechelpers.V5QueryFilters;
import com.norbevia.rap.actions.v5spechelpers.V5SpecHelper;
import com.norbevia.rap.actions.v5spechelpers.V5X;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.utility.XMLUtility;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/*
 * Filter action applies or removes filters on the queries of data containers
 */
public class Filter extends BaseAction {

	public Filter() {
		super();
	}

	@Override
	public void apply(Document reportToModify, Element actionArgs) throws ActionException {
		
		Arguments actionArguments = new Arguments(actionArgs);
		ISelectionManager selMgr = new SelectionContextManager();
		ArrayList <SelectedCell> selectedCells = selMgr.loadSelectedCells(actionArgs.element("selection"));
		String filterType = actionArguments.getArgument("type");
		String formattedNumber = actionArguments.getArgument("formattedNumber");
		String formattedEndNumber = actionArguments.getArgument("formattedEndNumber");

		List<Element> containerElementList = null;
		// This widens the target to every element under layouts whose name and refQuery attributes
		// are both non-empty, then continues as "removeAll", so all of them reach
		// clearExistingFilters below.
		if ("removeAllForWidget".equals(filterType)) {
			//Get all containers in the layouts having non-empty name and refQuery attributes
			containerElementList = XMLUtility.selectNodes (reportToModify, V5X.select("layouts") + "//*[@name!='' and @refQuery!='']");
			filterType = "removeAll";
		}
		else
			containerElementList = V5SpecHelper.findLayoutElementsFromActionArguments(reportToModify, actionArgs);
		
		// Both characters default to the symbols of the JVM default locale. Only the first
		// character of a non-empty argument is used, so a decimalSeparator argument of "," yields
		// ','. They are passed only to the between, notBetween and compare filters.
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		// get the default decimal separator character 
		char decimalSeparator = dfs.getDecimalSeparator();
		// get the number sign character
		char signCharacter = dfs.getMinusSign();
		// get custom decimal separator if available
		String decimalSeparatorArg = actionArguments.getArgument("decimalSeparator");
		if (decimalSeparatorArg != null && decimalSeparatorArg.length() > 0)
			decimalSeparator = decimalSeparatorArg.charAt(0);
		// get custom sign character if available
		String signCharacterArg = actionArguments.getArgument("signCharacter");
		if (signCharacterArg != null && signCharacterArg.length() > 0)
			signCharacter = signCharacterArg.charAt(0);
		
		V5ContainerInDomainIterator containerInDomainIter = new V5ContainerInDomainIterator(containerElementList);
		while (containerInDomainIter.hasNext()) {
			V5DataContainer dataContainer = containerInDomainIter.next();
			
		    if (dataContainer != null) {
		    	//Re-split a master-detail query if needed
		    	splitQueryIfNeeded(dataContainer.getContainerElement());
		    	
				//Create V5Query object and focus it on dataContainer refQuery
				V5Query query = new V5Query();
				// A container whose query cannot be focused is left untouched.
				if (query.focusQuery(reportToModify.getRootElement(), dataContainer.getRefQuery())) {
					
					V5QueryFilters queryFilters = new V5QueryFilters(getEnv(), query);
					if ("remove".equals(filterType)) {
						removeFilter(dataContainer, actionArgs, selectedCells);
					} else {
						// "removeAll", or no type with an empty selection, clears every filter on
						// the query. No type with a selection clears only the filters for the
						// first selected cell's node name. A named type with an empty selection
						// throws below.
						if ("removeAll".equals(filterType) || (selectedCells.size() == 0 &&  filterType == null)) {
							queryFilters.clearExistingFilters();
						} else if (selectedCells.size() > 0) {
							Element filterAdded = null;
							if (filterType == null) {
								queryFilters.clearExistingFilters(selectedCells.get(0).nodeName);
							} else {
								if ("in".equals(filterType)) {
									filterAdded = queryFilters.setFilterMembersOrValues(selectedCells, true);
								} else if ("not".equals(filterType)) {
									filterAdded = queryFilters.setFilterMembersOrValues(selectedCells, false);
								} else if ("between".equals(filterType)) {
									filterAdded = queryFilters.setFilterBetween(selectedCells, decimalSeparator, signCharacter);
								} else if ("notBetween".equals(filterType)) {
									filterAdded = queryFilters.setFilterNotBetween(selectedCells, decimalSeparator, signCharacter);
								} else {
									// Any other type string is handed over as a compare operator.
									// A null result means it was not accepted, and the whole
									// action fails.
									filterAdded = queryFilters.setFilterCompare(selectedCells.get(0), filterType, decimalSeparator, signCharacter);
									if (filterAdded == null) {
										throw new ActionException("RAP_INT: Unknown filter type: " + filterType);
									}
								}
								// Each added filter is tagged with the action locale. The end
								// number is recorded only when a start number was also supplied.
								if (filterAdded != null) {
									V5SpecHelper.setXMLAttribute(filterAdded, "RAP_filterLocale", getLocale(), "no");
									if (formattedNumber != null) {
										V5SpecHelper.setXMLAttribute(filterAdded, "RAP_FormattedNumber", formattedNumber, "no");
										if (formattedEndNumber != null) {
											V5SpecHelper.setXMLAttribute(filterAdded, "RAP_FormattedEndNumber", formattedEndNumber, "no");
										}
									}
								}
							}
						} else {
							throw new ActionException("RAP_INT: Selected cells=0 unsRported for filter type: " + filterType);
						}
					}
				}
		    }
		}
	}
	
	private void removeFilter(V5DataContainer container, Element actionArgs, List <SelectedCell> selectedCells) {
		// When there is no "item" child, itemName is null.
		String itemName = actionArgs.elementText("item");
		// Use the first selectedCell to determine itemName when argument is not specified
		if (itemName == null && selectedCells.size() > 0) {
			V5QueryFilters queryFilters = new V5QueryFilters(getEnv(), container.getV5Query());
			queryFilters.clearExistingFilters(selectedCells.get(0).nodeName);
		}
		// The container is appended to its child containers so the loops below cover it as well.
		List <V5DataContainer> containerAndChildContainers = V5DataContainerFactory.createChildContainers(container.getContainerElement());
		containerAndChildContainers.add(container);
		Element details = actionArgs.element("details");
		JSONObject jsonFilterDetails = getJSONRemoveFilterDetails(details);
		// When the first details entry has type "contextSlice", the slicer named by its "HUN"
		// value is removed from every container that has a query. Otherwise filters are cleared by
		// item name, using the raw details text when details is present.
		if (jsonFilterDetails != null  && "contextSlice".equals(jsonFilterDetails.get("type"))) {
			for (V5DataContainer thisContainer: containerAndChildContainers) {
				V5Query v5Query = thisContainer.getV5Query();
				if (v5Query != null) {
					v5Query.removeContextSlicer((String)jsonFilterDetails.get("HUN"));
				}
			}
		} else {
			for (V5DataContainer thisContainer: containerAndChildContainers) {
				V5QueryFilters queryFilters = new V5QueryFilters(getEnv(), thisContainer.getV5Query());
				if (details != null) {
					queryFilters.clearExistingFiltersUsingReportInfoFilterJSON(itemName, details.getText());
				} else {
					queryFilters.clearExistingFilters(itemName);
				}
			}
		}
	}

	/**
	 * Returns the first entry of the JSON array in details. It returns null when details is
	 * absent, or when the text fails to parse, the array is empty or the first entry is not an
	 * object; all of these are caught as exceptions.
	 */
	private JSONObject getJSONRemoveFilterDetails(Element details) {
		if (details != null) {
			try {
				JSONArray detailsArray = JSONArray.parse(details.getText());
				return (JSONObject)detailsArray.get(0);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Re-splits the query of a container with master-detail links.
	 * 
	 * Note: only re-split when parent container has the same query
	 * (i.e. this container is the inner-most detail container for the query)
	 * 
	 * @param container in layouts to work on
	 */
	private void splitQueryIfNeeded(Element dataContainer)
	{
		// Only containers with a masterDetailLinks child are re-split.
		if ( dataContainer.element("masterDetailLinks") == null ) { return; }
		
		// Walks up to the nearest ancestor that has a refQuery attribute. When no ancestor has
		// one, the loop ends at null and nothing is split.
		Element parentWithRefQuery = dataContainer.getParent();
		for (; (parentWithRefQuery != null && parentWithRefQuery.attribute("refQuery") == null);
			 parentWithRefQuery = parentWithRefQuery.getParent());
		
		// first check if we are the last (and inner-most) detail container of master-detail nest
		if ( parentWithRefQuery != null
				&& V5SpecHelper.ifInnerMostDetailContainerWithSameQuery(parentWithRefQuery.attributeValue("refQuery"), dataContainer) )
		{
			// The container's query is cloned, and the container is redirected to the clone.
			V5Query v5Query = new V5Query(dataContainer, dataContainer.attributeValue("refQuery"));
			
			V5SpecHelper.cloneQueryAndRedirectContainer(dataContainer, v5Query);
		}
	}
}
