package com.norbevia.rap.actions.v5requestcreators;

import com.norbevia.rap.actions.v5spechelpers.V5ContextSlicer;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainer;
import com.norbevia.rap.actions.v5spechelpers.V5Query;
import com.norbevia.rap.actions.v5spechelpers.V5QueryFilters;
import com.norbevia.rap.actions.v5spechelpers.V5QueryItem;
import com.norbevia.rap.actions.v5spechelpers.V5SpecHelper;
import com.norbevia.rap.actions.v5spechelpers.V5X;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Creates a report which returns discrete value data for data item values in the source data container
 * for the named item. The number of rows returned is limited if filter sorting is on.
 */
public class V5DiscreteValuesRequest extends V5ReportRequest {
    /**
     * Element and column names for the discrete values response. munColumn and keyColumn match the
     * data item names that create() adds.
     */
    public static class Response
    {
        public static final String metadata = "metadata";
        public static final String item = "item";
        public static final String munColumn = "__munColumn__";
        public static final String keyColumn = "__keyColumn__";       
        public static final String data = "data";
        public static final String row = "row";
        public static final String value = "value";
    }

    private V5DataContainer _sourceContainer = null;
    private String _nameToGetValuesFor = null;
    private boolean _isCurrentFilterSortingOn = true;
    private String _keyColumn = null; //default to not using key column
    private boolean _requestMuns = false; //default to not requesting MUN values
    private Element _contextSlicer = null;  // the context slicer for hierarchical slicing report from widget

    public V5DiscreteValuesRequest(final V5DataContainer sourceContainer, final String nameToGetValuesFor,
    		final boolean isCurrentFilterSortingOn, final String keyColumn, final boolean requestMuns){
        _sourceContainer = sourceContainer;
        _nameToGetValuesFor = nameToGetValuesFor;
        _isCurrentFilterSortingOn = isCurrentFilterSortingOn;
        _keyColumn = keyColumn;
        _requestMuns = requestMuns;
        _createdReportId = "DiscreteValues";

        if (_isCurrentFilterSortingOn) {
        	// The 500-row limit is set only when filter sorting is on. It caps the head()
        	// expression and is passed to limitRowsToRetrieve.
        	setRowRetrievalLimit(500);
        }
    }

    public void disableFilters(){
    	V5QueryFilters.disableFilters(getDocument().getRootElement());
    }
    
    @Override
    public void create() throws ActionException {
        Document sourceDocument = _sourceContainer.getContainerElement().getDocument();
        // This separator is used in every expression built below. It comes from the source
        // document, so expressions match that spec's syntax.
        String listSeparator = V5SpecHelper.getListSeparator(sourceDocument.getDocument());

        Element targetReportFramework = cloneReportFramework(sourceDocument, _sourceContainer);

        //disable the detail filters in the report unless configured to retain them
        if (V5SpecHelper.hasDetailFilters(targetReportFramework.getDocument().getRootElement()) && !NorbeviaViewerDispatcherHandler.getConfigValues().getBoolean("VIEWER_CW_RETAIN_DETAIL_FILTERS_FROM_REPORT_WIDGET_IN_SELECT_VALUE_FILTER_DLG")){
        	V5SpecHelper.disableAllDetailFilters(targetReportFramework.getDocument().getRootElement());
        }

        //remove the dynamic data filters
        V5SpecHelper.removeAllDynamicDataFilters(targetReportFramework.getDocument().getRootElement());

        V5Query targetQuery= new V5Query();
        targetQuery.focusQuery(targetReportFramework, _sourceContainer.getRefQuery());
        
        //disable all range filters (including parameterized)
        V5QueryFilters.disableRangeFilters(targetReportFramework.getDocument().getRootElement());
        
        //remove any pageGroups of the containing pageSet
        //TODO: This should likely go in some conditional that we don't need to execute for small changes 
        Element containingPageSet = V5SpecHelper.getAncestor(targetReportFramework, "pageSet");
        // Any pageGroups of the enclosing pageSet are detached. With no pageSet or no pageGroups
        // nothing changes.
        if (containingPageSet != null) {
            Element pageGroups = containingPageSet.element("pageGroups");
            if (pageGroups != null){
            	pageGroups.detach();
            }
        }
        
        //create a new list format definition in the newly created specification
        Element newList = targetReportFramework.addElement("list");
        // The list name is _createdReportId, "DiscreteValues" as set in the constructor.
        newList.addAttribute("name", _createdReportId);
        newList.addAttribute("refQuery", _sourceContainer.getRefQuery());
        
        //add the key and value columns from the list to the query
        Element listColumns = newList.addElement("listColumns");
        // This must run before the item column is built, because it replaces _nameToGetValuesFor
        // with the name of the slicer data item.
        if (_contextSlicer != null){
        	_nameToGetValuesFor = addContextSlicerItem(targetQuery, listSeparator);
        }
        
        
        // In the member branch the row cap sits inside the head() expression, and
        // limitRowsToRetrieve is not called. Sorting is adjusted before the item column that
        // refers to it is added.
        if (_requestMuns){
            //adjust any sort by value on the item before adding the item column
        	preprocessSortByValue(_sourceContainer, targetQuery);
        	
        	Element dataColumnItem = targetQuery.getItemList().addDataItem("__itemColumn__", getDimensionalItemColumnExpression(_nameToGetValuesFor, listSeparator));
            addListColumn(listColumns, dataColumnItem.attributeValue("name"));
        }
        else {
            Element dataColumnItem = targetQuery.getItemList().addDataItem("__itemColumn__", "[" + _nameToGetValuesFor + "]");
            if(dataColumnItem != null) {
                addListColumn(listColumns, dataColumnItem.attributeValue("name"));
                //limit rows retrieved so data is retrieved efficiently
                limitRowsToRetrieve(targetQuery, getRowRetrievalLimit(), dataColumnItem.attributeValue("name"));
            }
        }
        
        if (_keyColumn != null) {
			// _keyColumn is used as the expression as it stands, with no brackets added.
			Element keyColumnDataItem = targetQuery.getItemList().addDataItem("__keyColumn__", _keyColumn);
	        if(keyColumnDataItem != null) {
				addListColumn(listColumns, keyColumnDataItem.attributeValue("name"));
			    //limit rows retrieved so data is retrieved efficiently
	            limitRowsToRetrieve(targetQuery, getRowRetrievalLimit(), keyColumnDataItem.attributeValue("name"));
	        }
        }
      
        if (_requestMuns){
        	//add a munColumn expression
    		Element munColumnDataItem = targetQuery.getItemList().addDataItem("__munColumn__", "roleValue('_memberUniqueName'" + listSeparator + "[__itemColumn__])");
    		addListColumn(listColumns, munColumnDataItem.attributeValue("name"));
    		
    		//add an outer group for __itemColumn__ 
    		Element listGroups = newList.addElement("listGroups");
    		// The group uses the literal __itemColumn__ name, which matches the data item added in
    		// the member branch above.
    		Element groupItemColumn = listGroups.addElement("listGroup");
    		groupItemColumn.addAttribute("refDataItem", "__itemColumn__");
        }
        
        // Sorts and property items from the source are copied only when filter sorting is off.
        if (!_isCurrentFilterSortingOn){
        	preserveSortListsOnItemAndContainer(newList);
        }
    }

    /**
     * If there is a sort by values occurring, make sure the setExpression that uniquely identifies the
     * values from the source report is still referenced by the targetQuery. If the reference was lost, the
     * default measure of the source container is used.
     *  
     * @param sourceContainer - sourceContainer for the report that was clicked on to get the list of discreet values
     * @param targetQuery - the single, optimized query for the report being constructed to return the values
     */
    private void preprocessSortByValue(V5DataContainer sourceContainer, V5Query targetQuery){
        //check to see if the data item has a set sorting
        Element dataItem = targetQuery.findItem(_nameToGetValuesFor);
        // Rules for a setSorting with dmTuple children: more than one tuple removes them all. With
        // exactly one tuple that has no dmTuplePartDataItemRef, a ref to the default measure is
        // added if that measure is a high-level sort reference type and its DUN is not already
        // listed; any other measure type removes the tuple. A tuple that already has a ref, or a
        // container with no default measure, is left as it is.
        if (dataItem != null && dataItem.element("setSorting") != null){
   	     	List<Element> rootTuples = dataItem.element("setSorting").elements("dmTuple");
   	     	
   	     	if (rootTuples != null && rootTuples.size() != 0){
   	     		//more than one tuple means the sort by value is removed
   	     		boolean removeSortByValue = rootTuples.size() > 1;
   	     		if (!removeSortByValue){
   	     			//check first to see if this is one of our special sorts
   	     			Element rootTuple = rootTuples.get(0);
   	     			Element existingItemRef = V5X.selectSingleNode(rootTuple,  "dmTuplePartDataItemRef");
   	     			if (existingItemRef == null){
	   	     			//here we would want to send a sortByValue on the defaultMeasure.. .if there is one 
	   	     			Element measureLayoutItem = sourceContainer.getDefaultMeasure();
	   	     			if (measureLayoutItem != null){
		   	     			Element measureDataItem = targetQuery.findItem(measureLayoutItem.attributeValue("refDataItem"));
		   	     			if (V5QueryItem.isHighLevelSortReferenceItemType(measureDataItem)){
		   	     				String measureDun = V5QueryItem.getDun(measureDataItem);  
		   	     				//if a sort dun is already specified.. we don't have to take any action
		   	     				List <Element> existingDUNS = V5X.selectNodes(rootTuple, "DUN");
		   	     				for (Element dun : existingDUNS){
		   	     					// The measure's DUN is already part of the tuple, so adding a
		   	     					// ref would repeat it.
		   	     					if (measureDun.equals(dun.getText())){
		   	     						//the sort dun needed will be applied as part of the existing sort specification
		   	     						return;
		   	     					}
		   	     				}
	   	     					//here we can add a dmTuplePartDataItemRef to cause the sort by measure we are looking for.
		   	     				Element dataItemRef = rootTuple.addElement("dmTuplePartDataItemRef");
		   	     				dataItemRef.addAttribute("refDataItem", measureDataItem.attributeValue("name"));
		   	     			}
		   	     			else {
		   	     				//this is a sort by group and we want to remove it
		   	     				removeSortByValue = true;
		   	     			}
	   	     			}
   	     			}
   	     		}
	        	if (removeSortByValue){
	        		//remove all tuples of the sort
		        	for (Element rootTuple : rootTuples){
		        		// Only the dmTuple children are detached. The setSorting element itself
		        		// stays.
		        		rootTuple.detach();
		        	}
	        	}
   	     	}
        }
    }

    /**
     * Copy the sortlist structure from the names item being requested and from the report so that
     * the format of the target list will be the same as it was in the source report. 
     * @param targetList - the list in the target report to be populated
     */
    private void preserveSortListsOnItemAndContainer(Element targetList){
    	//multiple sort lists on one item is allowed.. just append
    	Element thisRDINode = _sourceContainer.findItem(_nameToGetValuesFor);
    	// If the item is not found in the source container, nothing is copied. Otherwise the
    	// item's sortItems come first, then the container's, all in one sortList under the item's
    	// listGroup.
    	if (thisRDINode != null){
			Element targetSortList = null;
    	    	List <Element> sortItemsOnItem = V5DataContainer.selectNodes(_sourceContainer.getContainerElement(), thisRDINode, "sortItem");
    	    	List <Element> sortItemsOnContainer = _sourceContainer.selectNodes("//V5X//CHILD", "sortList", "sortItem");
    	    	if (sortItemsOnItem.size() + sortItemsOnContainer.size() > 0)
    	    	{
    	    		Element targetListGroup = addUpdateItemListGroup(targetList, _nameToGetValuesFor);
    	    		targetSortList = targetListGroup.addElement("sortList");
    	    		preserveSorts(targetSortList, sortItemsOnItem);
        			preserveSorts(targetSortList, sortItemsOnContainer);
    	    	}
    	    	
    	    	//use the propertyList of the item, or else the one of the container
    	    	Element propList = V5DataContainer.selectSingleNode(_sourceContainer.getContainerElement(), thisRDINode, "propertyList");
    	    	// The item's own propertyList takes precedence. The container's is used only when
    	    	// the item has none.
    	    	propList = propList != null ? propList : _sourceContainer.selectSingleNode("//V5X//CHILD", "propertyList");
    	    	if (propList != null){
    	    		List <Element> propItems = V5X.selectNodes(propList, "propertyItem");
					// The sortList is created here only if no sortItems were copied above.
					// Property items are then appended to that same list.
					if (targetSortList == null){
	    	    		Element targetListGroup = addUpdateItemListGroup(targetList, _nameToGetValuesFor);
	    	    		targetSortList = targetListGroup.addElement("sortList");
					}
					
    	    		for (Element propItem : propItems){
    	    			addNewSortItem(targetSortList, propItem.attributeValue("refDataItem"));
    	    		}
    	    	}    	    	
    	}
    }

    
    /**
     * Add a listGroup to the listGroups element of the target list for the item and return it. If the 
     * listGroup already exists, return a reference to it.
     * @param targetList - the list that is getting this listGroup
     * @param rdiName - refDataItem name
     */
    private Element addUpdateItemListGroup(Element targetList, final String rdiName){
    	Element listGroups = DocumentHelper.makeElement(targetList, "listGroups");
    	//check to see if a group has already been added for this rdi 
    	Element existingListGroup = V5X.selectSingleNode(listGroups, "//V5X//CHILD", "listGroup", "//V5X//ATTR", "refDataItem", rdiName);
        if (existingListGroup == null){
        	Element newListGroup = listGroups.addElement("listGroup");
        	newListGroup.addAttribute("refDataItem", rdiName);
        	return newListGroup;
        }
        else {
        	return existingListGroup;
        }
    }

    /**
     * Add a sortItem with the given refDataItem attribute to the sortList parameter if one does not already exist
     *
     * @param sortList - the sortList to create the item for
     * @param rdiName - the name of the referenced data item
     */
    private void addNewSortItem(Element sortList, final String rdiName){
    	// A null name or list is ignored silently and adds nothing.
    	if (rdiName == null || sortList == null){
    		return;  //we won't know where to add it or with what name, without those.
    	}
    	
        Element existingSortItem = V5X.selectSingleNode(sortList, "//V5X//CHILD", "sortItem", "//V5X//ATTR", "refDataItem", rdiName);
        if (existingSortItem == null){
        	Element newSortItem = sortList.addElement("sortItem");
        	newSortItem.addAttribute("refDataItem", rdiName);
        }
    }

    /**
     * Copy existing sortItems to the target sort list.
     * @param targetSortList -  the target sort list that matches the structure of the existing source sortLists
     * @param sortItems - the collection of existing sort items
     */
    private void preserveSorts(Element targetSortList, List <Element> sortItems){
    	if (sortItems != null && sortItems.size() > 0){
    		for (Element sortItem : sortItems){
    			// The source sortItems belong to the source document and already have parents, so
    			// clones are added instead.
    			Element targetSortItem = (Element)sortItem.clone();
    			targetSortList.add(targetSortItem);
    		}
    	}    	
    }
    
	public void setContextSlicer(Element contextSlicer) {
		this._contextSlicer = contextSlicer;
	}

    /*
     * Add a context slicer item to the target report
     */
    private String addContextSlicerItem(V5Query targetQuery, String listSeparator) throws ActionException {
        if(this._outputReportDoc != null){        		
        	// An empty member list reaches get(0) below and throws IndexOutOfBoundsException.
        	List<Element> slicerMembers = V5ContextSlicer.getMembers(this._contextSlicer);
        	String newItemExpression = null;
        	// Several members become one set. With members A, B, C and "," this gives set(A,B,C).
        	if(slicerMembers.size() > 1){
        		int i = 0;
        		newItemExpression = "set(";
        		for(Element slicerMember : slicerMembers){
        			newItemExpression = newItemExpression + slicerMember.elementText("MUN");
        			i++;
        			if(i < slicerMembers.size()){
        				newItemExpression = newItemExpression + listSeparator ;
        			}
        		}
        		newItemExpression = newItemExpression + ")";
        	}else{
        		//if only one member is chosen, set the mun expression to parent's children
        		String MUN = slicerMembers.get(0).elementText("MUN");
        		// For MUN M and ",": children(item(union(head(parent(M)),M),0)). Item 0 is the
        		// parent when M has one, and M itself when it has none.
        		newItemExpression = "children(item(union(head(parent(" + MUN + "))" + listSeparator + MUN + ")" + listSeparator + "0))";
        	}

        	// The new data item takes the requested item's name. The name actually assigned is
        	// returned so the caller can use it.
        	Element newItem = targetQuery.getItemList().addDataItem(this._nameToGetValuesFor,newItemExpression);

            return newItem.attributeValue("name");
        }
        
        // Without an output document no item is added, and null is returned.
        return null;
    }
    
	/**
	 * Returns the item column expression, limited to the row retrieval limit if filter sorting is on
	 * @param refDataItem  -  name of the discrete item being drilled on
	 * @param listSeparator  -  list separator appropriate for the target object model
	 * @return  -  the expression to be assigned to the item column
	 */
	private String getDimensionalItemColumnExpression(String refDataItem, String listSeparator){
		if (_isCurrentFilterSortingOn){
			// With the name Product, "," and a limit of 500 this gives head([Product], 500).
			return "head([" + _nameToGetValuesFor + "]" + listSeparator + " " + _rowRetrievalLimit + ")";
		}
		else {
			return "[" + _nameToGetValuesFor + "]";
		}
	}
}
