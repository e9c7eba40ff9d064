package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.actions.BaseAction;
import com.norbevia.rap.actions.SelectedCell;
import com.norbevia.rap.controller.RAPReport;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.exceptions.NorbeviaServiceRequestException;
import com.norbevia.rap.utility.XMLUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * DimensionalOperations provides utility methods for supporting dimensional operations.
 */
@SuppressWarnings("unchecked")
public class DimensionalOperations {

    /*
     * this class holds a reference to the action that instantiated it.
     */
    BaseAction baseAction = null;


    /**
     * Constructor which expects a BaseAction to reference
     * 
     * @param baseAction the base action.
     */
    public DimensionalOperations(BaseAction baseAction) {
      
        setBaseAction(baseAction);
    }

    /** The drill rules to use. */
    private NewDrillRules _newDrillRules = null;
    private boolean bIsDrillOnSingleDimensionNested;
    /**
     * This field is static, so its value is shared by every instance. setIsDrillOnIntersetion
     * writes it and isDrillOnIntersection reads whatever was written last.
     */
    private static boolean _bIsDrillOnIntersection;
    
    /**
     * Initializes the drill rules object to use for drilling.
     * @param isDrillDown if this is a drill down operation.
     */
    public void initializeNewDrillRules(boolean isDrillDown) {
        // Call this before doDrillOnCrosstabOrChart to select the new-rules path.
        _newDrillRules = new NewDrillRules(isDrillDown, baseAction.getRapServiceRequestManager());
    }

    /**
     * Performs drill down operations on a cross tab or chart container. Assumes the drill item has been
     * validated and the drill operation is allowed to continue. Assumes the MUN of the
     * nodeToDrillOn is already in the Query.
     * 
     * When the onPage (or onMdx) prop is "no" and ancestor is
     * the selected node/members:
     * 		- find the node to drill on(which is defined by drill path). If data container is Cross, it could be the selected
     * 		node, ancestor or children;if data container is Chart, it may be the
     * 		ancestor or children. For all other data containers, it is the selected node.
     * 		- add a child set(or member,depending on searchPath) for the selected node after current one.
     * 		- update layout,replace current one with newly added node.
     * 
     * When the onPage (or onMdx) prop is "yes" and ancestor is
     * the selected node/members:
     * 		- find the node to drill on(which is defined by drill path). If data container is Cross, it could be the selected
     * 		node, ancestor or children;if data container is Chart, it may be the
     * 		ancestor or children. For all other data containers, it is the selected node.
     * 		- add a child set(or member,depending on searchPath) for the selected node after current one.
     * 		- update the drill parent(in what conditions does it hold?).
     * 		- update layout,replace current one with newly added node.
     * 
     * When the onPage (or onMdx) prop is "no" and ancestor is
     * one of the intersection members:
     * 		- find the node to drill on(which is defined by drill path). If data container is Cross, it could be the selected
     * 		node, ancestor or children;if data container is Chart, it may be the
     * 		ancestor or children. For all other data containers, it is the selected node.
     * 		- add a child set(or member,depending on searchPath) for the selected node after current one.
     * 		- update layout,replace current one with newly added node.
     * 		- if the nodeToDrillOn is the summary value item when drill up, add the summary value of this newly added
     * 		node into the match members.
     * 
     * When the onPage (or onMdx) prop is "yes" and ancestor is   
     * one of the intersection members:
     * 		- find the node to drill on(which is defined by drill path). If data container is Cross, it could be the selected
     * 		node, ancestor or children;if data container is Chart, it may be the
     * 		ancestor or children. For all other data containers, it is the selected node.
     * 		- add a child set(or member,depending on searchPath) for the selected node after current one.
     * 		- update the drill parent(in what conditions does it hold?).
     * 		- update layout,replace current one with newly added node.
     * 		- if the nodeToDrillOn is the summary value item when drill up, add the summary value of this newly added
     * 		node into the match members.
     * 
     * @param dataContainer - the data container to perform the drill down
     * @param nodeToDrillOn - where to add the new data item
     * @param postDrillParent - the selected cell after the drill down operation
     * @param originalDrillUpSelectedCell - used for on-mdx unknown hierarchy drill-up that requires an ancestor branch search. 
     *    Will be null otherwise. 
     * @param bDrillUpToRoot If true, drill up to root. A level below root if false.
     * @return the added data item, or null for an operation with no
     *         added data item
     * @throws ActionException if there is a problem creating the new data item
     */
    public Element doDrillOnCrosstabOrChart(V5DataContainer dataContainer,
            Element nodeToDrillOn,
            SelectedCell postDrillParent,
            SelectedCell originalDrillUpSelectedCell,
            boolean bDrillUpToRoot) throws ActionException {
    	
        // A null node means there is nothing to drill, and nothing is changed.
        if (nodeToDrillOn == null) {
            return null;
        }
        
        Element createdDataItem = null;

        V5Query v5query = dataContainer.getV5Query();
        String dun = getDUN(v5query, postDrillParent);
        String hun = getHUN(v5query, postDrillParent);

        // Build initial drill rules object
        if (_newDrillRules != null) {
            // The layout node is built only after initializeNewDrillRules has run. Without it,
            // both container branches take the older path.
            DrillLayoutNode  drilledOnLayoutNode =  new DrillLayoutNode(_newDrillRules.isDrillUp(), nodeToDrillOn, postDrillParent, v5query, dataContainer, baseAction.getRapServiceRequestManager(), dun, hun);
            drilledOnLayoutNode.setIsDrillOnSingleDimensionNestedNode(this.getIsDrillOnSingleDimensionNestedNode());
            _newDrillRules.setDrilledOnLayoutNode(drilledOnLayoutNode);
        }
        if (dataContainer instanceof V5Crosstab) {
            createdDataItem = doDrillOnCrosstab(dataContainer, nodeToDrillOn, postDrillParent, originalDrillUpSelectedCell, bDrillUpToRoot, createdDataItem, v5query, dun, hun);
        } else if (dataContainer instanceof V5Chart) {
            createdDataItem = doDrillOnChart(dataContainer, nodeToDrillOn, postDrillParent, originalDrillUpSelectedCell, bDrillUpToRoot, v5query, dun, hun);
        }
        // The drill reset is recorded only when no new-rules object was initialized. addDrillReset
        // does nothing when no item was created.
        if(_newDrillRules == null) 
            addDrillReset(v5query.findItem(nodeToDrillOn.attributeValue("refDataItem")), createdDataItem);

        return createdDataItem;
    }

    private Element doDrillOnCrosstab(V5DataContainer dataContainer,Element nodeToDrillOn,SelectedCell postDrillParent,SelectedCell originalDrillUpSelectedCell,
            boolean bDrillUpToRoot,Element createdDataItem,V5Query v5query,String dun,String hun) throws ActionException {
        DrillLayoutNode drillLayoutNode = _newDrillRules != null ? _newDrillRules._drillLayoutNode : null;
        if (useNewRules(bDrillUpToRoot, drillLayoutNode, false)) {
            if (drillLayoutNode.isDrillable(bDrillUpToRoot, originalDrillUpSelectedCell, dataContainer)) {
                createdDataItem = _newDrillRules.updateCrosstabLayout(bDrillUpToRoot, originalDrillUpSelectedCell);
            }
        } else {
            Element summaryElement = createSummaryElement(postDrillParent, v5query, dun, hun);
            // The children set is built from the summary element's name and the drilled member's
            // MUN.
            Element detailElement = v5query.getItemList().addDataItemChildrenSet  (summaryElement.attributeValue("name"), postDrillParent.nodeUse, hun, dun);
            doPreUpdateLayoutOperations(dataContainer, nodeToDrillOn, postDrillParent, detailElement);

            // add expanding inside its parent
            ArrayList<DataItemRef> dataItemRefList = new ArrayList<DataItemRef>();
            // The order of this list matters. Index 0 must be the detail item, because
            // updateLayoutForCrosstab_BUA reads get(0) as the new data item when it updates
            // master-detail links. The summary goes second and is marked as the drill parent.
            dataItemRefList.add(new DataItemRef(detailElement.attributeValue("name"), false));         
            dataItemRefList.add(new DataItemRef(summaryElement.attributeValue("name"), true));         
            updateLayoutForCrosstab_BUA((V5Crosstab) dataContainer, v5query, nodeToDrillOn, dataItemRefList, postDrillParent);  

            doPostUpdateLayoutOperations(dataContainer, nodeToDrillOn, detailElement);
            createdDataItem = detailElement;
        }
        return createdDataItem;
    }
    private boolean useNewRules( boolean bDrillUpToRoot, DrillLayoutNode drillLayoutNode, boolean bIsChart) {
        // && binds tighter than ||, so this reads (layout node present and (not a single-member
        // detail or nested on one dimension)) or bDrillUpToRoot. A drill to root always takes the
        // new-rules path, whatever the layout node is.
        return drillLayoutNode!= null &&  
        (!drillLayoutNode.isSingleMemberDetail(bIsChart) || this.getIsDrillOnSingleDimensionNestedNode()) ||
                bDrillUpToRoot;
    }

    private Element createSummaryElement(SelectedCell postDrillParent,
            V5Query v5query, String dun, String hun) throws ActionException {
        Element summaryElement = v5query.getItemList().addDataItemMember(
            postDrillParent.nodeDisplay, postDrillParent.nodeUse, hun, dun);

        // since the summaryElement is disposed after valueNode expansion, it should not be 
        // considered as a drill reset item if the member is just a summary value. 
        V5SpecHelper.setXMLAttribute(summaryElement,"RAP_DrillResetItem", "", "no");

        // The summary member is marked as the drill parent for the animation.
        V5Drillability.setDrillParent(summaryElement);
        // need to clear existing drillUpDisable property of drilled item
        if (V5Drillability.isDrillUpDisabled(summaryElement)) { 
        	V5Drillability.clearDrillUpDisabled(v5query, summaryElement);
        }
        
        return summaryElement;
    }

    static void doPreUpdateLayoutOperations(V5DataContainer dataContainer,Element nodeToDrillOn,SelectedCell postDrillParent,Element detailElement) {
        copySetSorting(dataContainer, nodeToDrillOn, detailElement);
        V5SpecHelper.updateRDIOfLinkedDrillItem(postDrillParent.queryName, nodeToDrillOn, detailElement.attributeValue("name"));
    }

    static void doPostUpdateLayoutOperations(V5DataContainer dataContainer, Element nodeToDrillOn, Element detailElement) {
        copySortList(dataContainer,nodeToDrillOn, detailElement.attributeValue("name"));
    }

    private Element doDrillOnChart(V5DataContainer dataContainer,
			Element nodeToDrillOn,
			SelectedCell postDrillParent,
			SelectedCell originalDrillUpSelectedCell, 
			boolean bDrillUpToRoot,
			V5Query v5query, String dun, String hun) throws NorbeviaServiceRequestException, ActionException {
        DrillLayoutNode drillLayoutNode = _newDrillRules != null ? _newDrillRules._drillLayoutNode : null;
		Element createdDataItem = null;
		if (useNewRules(bDrillUpToRoot, drillLayoutNode, true)) {
		    if (drillLayoutNode.isDrillable(bDrillUpToRoot, originalDrillUpSelectedCell, dataContainer)) {
		        createdDataItem = _newDrillRules.updateChartLayout(bDrillUpToRoot, originalDrillUpSelectedCell);
		    }
		} else {

			// check if the member has children
			boolean bMemberHasChildren = 
					baseAction.getRapServiceRequestManager().ifHasChild(dataContainer.getV5Query(), postDrillParent.nodeUse); //  normal drillDown case (drillUp case was handled above)
			Element detailDataItemElement;
			if (bMemberHasChildren) { // drill cross or chart to children
				detailDataItemElement = v5query.getItemList().addDataItemChildrenSet(postDrillParent.nodeDisplay, postDrillParent.nodeUse, hun, dun);
				copySetSorting(dataContainer, nodeToDrillOn, detailDataItemElement);
			}
			else { // chart members to drill down to next level
				detailDataItemElement = v5query.getItemList().addDataItemMember(postDrillParent.nodeDisplay, postDrillParent.nodeUse, hun, dun);
				// A member without children cannot be drilled further down, so drill down is
				// disabled on it.
				V5Drillability.setDrillDownDisabled(v5query, detailDataItemElement); 
			}
			V5SpecHelper.updateRDIOfLinkedDrillItem(postDrillParent.queryName, nodeToDrillOn, detailDataItemElement.attributeValue("name"));
			
			// need to clear existing drillUpDisable property of drilled item
			if (V5Drillability.isDrillUpDisabled(detailDataItemElement)) { 
				V5Drillability.clearDrillUpDisabled(v5query, detailDataItemElement);
			}
			
			// add expanding inside its parent
			ArrayList<DataItemRef> dataItemRefList = new ArrayList<DataItemRef>();
			// The single entry is a drill parent only when the member has no children.
			dataItemRefList.add(0, new DataItemRef(detailDataItemElement.attributeValue("name"), !bMemberHasChildren));
			updateLayoutForChart_forBUA((V5Chart) dataContainer, v5query, nodeToDrillOn, dataItemRefList, postDrillParent);
	
			// updating chart with new categories.
			createdDataItem = detailDataItemElement;
            doPostUpdateLayoutOperations(dataContainer, nodeToDrillOn, detailDataItemElement);
		}
		return createdDataItem;
	}

    /**
     * For on-pages drill-down,        
     * 	- Update crosstab layout to animate the summary members into their parent's position, and additional detail members in their place
     * 	- Remove the filters tied to the summary data item
     * 	- Update all usages of the summary data item to the detail data item in the spec(chart,map,crosstab,form)
     *     
     * @param crosstab  The crosstab target of the drill-down
     * @param query     V5Query for the target crosstab
     * @param nodeToDrillOn  The crosstab node containing the summary member which was drilled
     * @param dataItemRefList  The summary and detail data item to drill from and to
     * @return List of crosstab nodes containing the summary members which were replaced
     * @throws ActionException 
     */
    private List<Element> updateLayoutForCrosstab_BUA (V5Crosstab crosstab, V5Query query, Element nodeToDrillOn, 
    		ArrayList<DataItemRef> dataItemRefList, SelectedCell selectedCell) throws ActionException {

    	// select summary members to be deleted, later we'll check matching nested detail sibling nodes to remove from style reference
    	List<Element> replaceNodes = XMLUtility.selectNodes(nodeToDrillOn,"../../../*");

    	Collection<Element> insertedNodes = 
    			crosstab.insertObject(dataItemRefList, // create detail node SIBLING inside its existing summary parent
    					nodeToDrillOn,
    					query, true, true);

    	/* if the summary is nested and its detail is NOT nested, mark the detail nested by summary's siblings
    	 * to match the layout expected by the WOBGroupTranformer
    	 */
    	List<Element> nodesToKeep = getInnerMostMeasureNodes(query, nodeToDrillOn.getParent().getParent());
    	if (nodesToKeep != null) { // only nest the insertedNodes if the summary is nested with at least one sibling, and it's sibling is a measure
    		nestNodes(insertedNodes, nodesToKeep);
    	}
    	
    	// Filters on the summary item are removed before its layout nodes are deleted.
    	query.removeFiltersUsingDataItem(nodeToDrillOn.attributeValue("refDataItem"));

    	// remove the parent summary branch which is now replaced by the child detail branch
		V5SpecHelper.deleteNodes(crosstab, replaceNodes, true, query);

		// update master detail links to new detail item name
    	V5MasterDetailLinkUpdater.updateRefDataItemInDetailDataContainers(crosstab,
    			nodeToDrillOn.attributeValue("refDataItem"), // old data item
    			query.findItem(dataItemRefList.get(0).getRefDataItemName())); // new data item

    	// customers can delete existing <crosstabNestedNodes> while keeping <crosstabNode>,
    	// so remove any empty <crosstabNestedNodes> left in the crosstab
    	V5SpecHelper.removeLeafNodesByName(crosstab.getContainerElement(), "crosstabNestedNodes");
    	
    	for (Element insertedNode : insertedNodes) {
        	Element insertedNodeMember = V5X.selectSingleNode(insertedNode, "crosstabNodeMember");
    		Element existingStyleRef = V5X.selectSingleNode(insertedNodeMember, "//V5X//CHILD", "style","defaultStyles", "defaultStyle");
			// The style source is the removed member with the same refStyle as the inserted one.
			// nodeToDrillOn is used when none matches.
			Element replacedNodeMember = getMatchingStyleNodeMember(replaceNodes, existingStyleRef.attributeValue("refStyle"));
    		// copy style fails before here if we delete the node member in the replace list
    		Element nodeMemberToUse = replacedNodeMember != null ? replacedNodeMember : nodeToDrillOn;
    		
    		V5Style.copyStyle(nodeMemberToUse.element("style"), insertedNodeMember.element("style"));

    		// The fact cell style is copied only when the source has one, and makeElement creates
    		// the path on the target as needed.
    		Element sourceFactCellStyle = V5X.selectSingleNode(nodeMemberToUse, "//V5X//CHILD", "factCell","style");
			if (sourceFactCellStyle != null) {
	    		Element factCellStyle = DocumentHelper.makeElement(insertedNodeMember, V5X.getMakeElementPath("factCell","style"));
				V5Style.copyStyle(sourceFactCellStyle, factCellStyle);
			}
    	}
		return replaceNodes;
    }
    
    private Element getMatchingStyleNodeMember(List<Element> crosstabNodes, String refStyle) {
    	for (Element crosstabNode : crosstabNodes) {
            Element crosstabNodeMember = V5X.selectSingleNode(crosstabNode, "//V5X//CHILD", "crosstabNodeMembers","crosstabNodeMember");
            if (null == crosstabNodeMember) continue;
        	Element existingStyleRef =  
           		V5X.selectSingleNode( 
    	        		crosstabNodeMember,
    	        		"//V5X//CHILD",
    	        		"style","defaultStyles", "defaultStyle");

        	// refStyle must not be null here.
        	if  (refStyle.equals(existingStyleRef.attributeValue("refStyle"))) {
        		return crosstabNodeMember;
        	}
    	}
    	return null;
    }

    /**
     * For on-pages drill-down,        
     * 	- Update chart layout to add the added detail data item or summary data item
     * 	- Remove the filters tied to the summary data item
     * 	- Update all usages of the summary data item to the detail data item in the spec(chart,map,crosstab,form)
     *     
     * @param chart  The chart target of the drill-down
     * @param query     V5Query for the target chart
     * @param nodeToDrillOn  The inner most node containing the summary member which was drilled
     * @param dataItemRefList  The summary and detail data item to drill from and to
     * @param selectedCell the selected cell
     * @throws ActionException 
     */
    private void updateLayoutForChart_forBUA (V5Chart chart, V5Query query, Element nodeToDrillOn, 
    		ArrayList<DataItemRef> dataItemRefList, SelectedCell selectedCell) throws ActionException {

        // This is read before nodeToDrillOn may be reassigned below, so the refDataItem update at
        // the end uses the originally drilled node's item.
        String rdiToUpdate = nodeToDrillOn.attributeValue("refDataItem");

    	if (chart instanceof V5VizChart) {
    		// A false result means the viz chart handled the whole drill itself. In that case
    		// filter removal and the refDataItem rewrite below are both skipped.
    		if (!V5VizChart.updateLayoutForBUADrill(nodeToDrillOn, dataItemRefList)) {
    			return; // job done by method
    		}
        	query.removeFiltersUsingDataItem(nodeToDrillOn.attributeValue("refDataItem"));
    	}
    	else { // DM Charts
	        // find the nodes to replace
	        List<Element> replaceNodes = XMLUtility.selectNodes(nodeToDrillOn,"../../../*");
	        
	        // find the enclosing chart node
	         while(!"chartNode".equals(nodeToDrillOn.getName()))  
	             nodeToDrillOn = nodeToDrillOn.getParent();          
	
	        // add a new child set member to the chart node that will be animated in place of the
	        // current one. There will be no drillParent for unknown intersections.
	        List<Element> insertedNodeMemberElements = 
	        		chart.insertObject(dataItemRefList, // create detail node INSIDE its parent
	        				nodeToDrillOn,
	        				query);
	    	query.removeFiltersUsingDataItem(rdiToUpdate);
	
			// remove the parent summary branch of the new detail node since the parent is animated away.
			V5SpecHelper.deleteNodes(chart, replaceNodes, true, query); // on-pages
	
			for (Element insertedNodeMember : insertedNodeMemberElements) {
					   V5Style.copyStyle(nodeToDrillOn.element("style"), insertedNodeMember.element("style"));
			}
    	} // dm chart

    	List<Element> rdiRefs = chart.selectNodesInCurrentDomain(
				"//V5X//ANYCHILD", // not necessary the first child, may not exist at all
				"//V5X//ATTR",
				"refDataItem", 
				rdiToUpdate);  
        // Every refDataItem in the chart's current domain that named the drilled item is repointed
        // to the first entry of dataItemRefList.
        if (rdiRefs != null && dataItemRefList.size() > 0) {
        	// update cohesion
        	String newRDI = dataItemRefList.get(0).getRefDataItemName();
        	for (Element rdiRef : rdiRefs) {
        	    rdiRef.addAttribute("refDataItem", newRDI);
        	}
        }
   }

    /**
     * 
     * @param v5Query Query for the crosstab
     * @param layoutNode  The crosstab node which to check for nestedness
     * @return List of all non-nested crosstab nodes or nested node members if the given node is
     * 		   nested with some sibling of type measure.  Otherwise, returns null.
     * @throws ActionException 
     */
    public List<Element> getInnerMostMeasureNodes (V5Query v5Query, Element layoutNode) throws ActionException {
    	Element startNode = layoutNode;   
    	// This follows the first nested crosstabNode at each level down to the innermost one. If
    	// startNode moved, the given node has nesting.
    	while (startNode != null && startNode.element("crosstabNestedNodes") != null) {
    		startNode = startNode.element("crosstabNestedNodes").element("crosstabNode");
    	}
    	if (startNode != layoutNode) { // the source node has at least one sibling so we should nest
    		// The candidates are all crosstabNodeMembers of the innermost level's siblings, and
    		// they are returned only if every one of them is a measure.
    		List<Element> crosstabNodeMemberElements = V5X.selectNodes(startNode.getParent(),"//V5X//CHILD","crosstabNode","crosstabNodeMembers","crosstabNodeMember");
    		if (areAllMeasureNodes(v5Query, crosstabNodeMemberElements)) {
    			return crosstabNodeMemberElements;
    		}
    	}
    	return null;
    }
    
    /**
     * 
     * @param v5Query Query for the crosstab
     * @param rdiNodes  The list of crosstabNodeMember nodes
     * @return true if and only if all of the nodes reference data items of type measure
     * @throws ActionException 
     */
    public boolean areAllMeasureNodes(V5Query v5Query, List<Element> rdiNodes) throws ActionException {
    	// An empty list counts as not all measures. Members without a refDataItem are skipped, so
    	// a non-empty list where none has one returns true.
    	if (rdiNodes.size() == 0) return false;
    	for (Element rdiNode : rdiNodes) {
    	    String rdi = rdiNode.attributeValue("refDataItem");
    	    if(rdi == null)
    	        continue;
            V5QueryItem queryItem = new V5QueryItem(baseAction.getEnv(), v5Query, v5Query.findItem(rdi));
			// A member counts only when it is numeric and its numeric subtype is measure.
			if (!(queryItem.confirmIsNumeric() && queryItem.getNumericSubType() == V5QueryItem.NumericSubType.measure)) {
    			return false;
    		}
    	}
    	return true;
    }
    
    private void nestNodes(Collection<Element> parentNodes, List<Element> childNodes) {
    	// The node type is taken from the first parent only. parentNodes must not be empty,
    	// because next() throws on an empty collection.
    	boolean isChart = parentNodes.iterator().next().getName().equals("chartNode"); 
    	for (Element parentNode : parentNodes) {
    		Element nestedNodes = isChart ?
    				DocumentHelper.makeElement(parentNode, "chartNestedNodes") :
    				DocumentHelper.makeElement(parentNode, "crosstabNestedNodes");
    		Element nodeMembers = nestedNodes.addElement(isChart ? "chartNode" : "crosstabNode").
    		        addElement(isChart ? "chartNodeMembers" : "crosstabNodeMembers");
    		
    		for (Element child : childNodes) {
    			// Each parent gets its own detached copy, so the same child elements are never
    			// attached under two parents.
    			nodeMembers.add(child.createCopy());
    		}
    	}
    }
    
    /**
     * Drill on a list column to add a new data item.  Assumes the MUN
     * of the nodeToDrillOn is already in the Query. 
     * 
     * @param v5List - the list to perform the drill down
     * @param v5query - the  v5query
     * @param listColumn - list column to add the new data item to
     * @param selectedCell - the selected cell after the drill down
     * operation
     * @param useChildrenSet - true if the selected cell members should be used to create a children
     *               set.  The MUN for the children set is pulled from selectedCell.nodeUse
     * @param drillDown true if this is drill down.
     * @return the added data item or null for an operation that may
     *         not add an item
     * @throws ActionException if there is a problem creating the new data item
     */     
    public Element doDrillingOnList(V5List v5List, V5Query v5query, Element listColumn, SelectedCell selectedCell, boolean useChildrenSet, boolean drillDown) throws ActionException {
        // A null column means nothing is changed, and null is returned.
        if (listColumn == null) {
            return null;
        }
        
        // Get details to drill on
        V5ListColumn v5ListColumn = new V5ListColumn(listColumn);
        String oldRDI = v5ListColumn.getDataItemName();
        
        String dun = getDUN(v5query, selectedCell);
        String hun = getHUN(v5query, selectedCell);

        Element dataItemElement = null;
        if (useChildrenSet){
        	dataItemElement = 
        			v5query.getItemList().addDataItemChildrenSet(
					selectedCell.nodeDisplay, 
					selectedCell.nodeUse,
					hun,
					dun);
        }
        else {    
        	dataItemElement = 
        		v5query.getItemList().addDataItemMember(
        			selectedCell.nodeDisplay,
        			selectedCell.nodeUse,
        			hun,
        			dun);
        }
        
        // The label is set to the selected member's caption.
        dataItemElement.addAttribute("label", selectedCell.nodeDisplay);     
        

        v5List.replaceDataItemRefOfListColumn(dataItemElement,
                                              listColumn,
                                              v5query);
        
        V5SpecHelper.resetCustomizedLabels(v5List, dataItemElement.attributeValue("name"), null);
        
        // Update the RDI of the sort item too
        v5List.replaceRDIOfSortItem(oldRDI,
                                    dataItemElement.attributeValue("name"));
        
        // The reset item is taken from the old item before the column's breadcrumb is added.
        addDrillReset(v5query.findItem(oldRDI), dataItemElement);

        // if drilling down,set the breadcrumb
        if(drillDown)
        {
        	// set the old refDataItem as breadcrumb
        	V5SpecHelper.setXMLAttribute(listColumn, getNextBreadCrumbName(listColumn), oldRDI, "no");
        }        
        	
        return dataItemElement;        
	}

    /**
     * This method manages the set property "RAP_DrillResetItem" for supporting of removal drillup.
     * <p/>
     * 
     * As an example, lets suppose the original spec doesn't have this property.
     * The item kept in the "RAP_DrillResetItem" property will be the item used to reset the level(s) of drill.
     * 'RAP_DrillResetItem' means 'original item name'.
     * 
     * e.g.
     * Initial:		  rdiA
     * Drill Down: rdiA -> rdiB  ( 1st level drill down, this would add this property with rdiA)
     * Drill Down: rdiB -> rdiC  ( 2nd level drill down)
     * Drill Up:   rdiC -> rdiA  ( 1st level drill up, this would remove the property when is after 1st level drill up done)
     * 
     * If the old item already has a "RAP_DrillResetItem" value, that value is carried over to the new item;
     * otherwise the name of the old item is used.
     * 
     * @param oldItem -  Item used to drillup
     * @param dataItemElement - The Item after drilldown
     */
    public static void addDrillReset(Element oldItem, Element dataItemElement)
    {
        if(oldItem != null)
        {
            // The original item name is carried forward through repeated drills, so a reset always
            // reaches the first item.
            String resetItem = V5SpecHelper.getXMLAttribute(oldItem,  "RAP_DrillResetItem");
            if(resetItem == null)
                resetItem = oldItem.attributeValue("name");
            if(dataItemElement != null)
                V5SpecHelper.setXMLAttribute(dataItemElement, "RAP_DrillResetItem", resetItem, "no");
        }
    }
    public static String getNextBreadCrumbName(Element e)
    {
        int i = 0;
        // The scan stops at the first missing index. With 0 and 1 set the result is index 2, and
        // with none set it is index 0.
        while (V5SpecHelper.getXMLAttribute(e,"RAP_drillBreadCrumb"+Integer.toString(i)) != null)
            i++;
        return "RAP_drillBreadCrumb"+Integer.toString(i);
    }
    
    public static String getLastBreadCrumbName(Element e)
    {
        int i = 0;
        while (V5SpecHelper.getXMLAttribute(e,"RAP_drillBreadCrumb"+Integer.toString(i)) != null)
            i++;
        // When no breadcrumb exists this returns null. With 0 and 1 set it returns index 1.
        if(i <= 0)
            return null;
        return "RAP_drillBreadCrumb"+Integer.toString(i-1);
    }

    
    /**
     * Find out
     * (1) the hierarchy depth of each list columns (the level in breadcrumb of MUN)
     * (2) list columns for each different depth 
     * @throws ActionException 
     */
	public Map<Integer, Collection<Element>> getHierarchyDepthsOfListColumns(V5Query v5Query, V5List v5List, List<Element> listColumns) throws ActionException {
		Map<Integer, Collection<Element>> map=new HashMap<Integer, Collection<Element>>();	
		for(Element listColumn: listColumns){
			int depth=getHierarchyDepthOfListColumn(v5List,v5Query,listColumn);
			// Columns are grouped by depth, and each list keeps the input order.
			Collection<Element> elements=map.get(depth);
			if(elements==null){
				elements=new ArrayList<Element>();
				map.put(depth, elements);
			}
			elements.add(listColumn);
		}
		return map;
	}	
	
	/**
	 * Get the level depth of the group in BreadCrumb format MUN
	 * @throws ActionException 
	 */
	public int getHierarchyDepthOfListColumn(V5List v5List,V5Query v5Query,Element listColumnElement) throws ActionException {
	    int depth = 0;
	    Element dataItem = v5Query.getItemList().findItem(v5List.getRDIName(listColumnElement));
        // The first match in document order among expression, MUN and LUN is used.
        Element exprNode = (Element)dataItem.selectSingleNode(".//*[local-name()='expression'] | .//*[local-name()='MUN'] | .//*[local-name()='LUN']");
        
         
        String expression = exprNode.getText();
       
        // Set items count one level deeper than the level of their expression.
        if("dataItemLevelSet".equals(dataItem.getName())||"dataItemChildrenSet".equals(dataItem.getName()))
            depth++;
	    depth += baseAction.getRapServiceRequestManager().getLevelDepth(v5Query, expression);
	    return depth;
	}
    
    public static void setIsDrillOnIntersetion(SelectedCell selectedCell)
    {
        // && binds tighter than ||. This is true only with at least two defining cells and either
        // (empty node name and empty node use) or measure usage.
        _bIsDrillOnIntersection = selectedCell.definingCells.size() >= 2 &&
        		("".equals(selectedCell.nodeName) && "".equals(selectedCell.nodeUse) ||
        				"measure".equals(selectedCell.nodeUsage)); // rap_isecany for total by itself
    }
    
    public static boolean isDrillOnIntersection()
    {
        return _bIsDrillOnIntersection;
    }
    
	/**
	 * Determine if the selected cell is grouped. 
	 * @param v5List
	 * @param selectedCell
	 * @return
	 */
	private boolean isSelectedListColumnGrouped(V5List v5List, SelectedCell selectedCell) {
        // The selected name is quoted through safeValue before it is placed in the XPath.
        Element rdiElement = (Element) v5List.getContainerElement().selectSingleNode(".//*[local-name()='listGroups']//*[@refDataItem="+V5X.safeValue(selectedCell.nodeName)+"]");
        return (rdiElement != null);
    }
	
    /**
     * Gets the list columns from the list that are drillable and are from the same
     * dimension or hierarchy.  If list is grouped, use all group columns as the same dimension sort.  
     * @param rapReport
     * @param  query
     * @param  v5List
     * @param selectedCell selectedCell  
     * @return the list columns that are drillable on the same dimension 
     * @throws ActionException 
     */
    public List<Element> getDrillableListColumnsOfSameDimension(RAPReport rapReport, V5Query query, V5List v5List, SelectedCell selectedCell) throws ActionException {        
        List<Element> sameDimensionListColumnElements = new ArrayList<Element>();

        // ungrouped list, use the selected cell and its defining cells
        if (!isSelectedListColumnGrouped(v5List, selectedCell)){
        	List<SelectedCell> cells = new ArrayList<SelectedCell>();    
        	// The selected cell always matches itself when it has a DUN or HUN, so its own column
        	// is included if found.
        	cells.add(selectedCell); // add self
        	cells.addAll(selectedCell.definingCells); // add definers
        
        	for (SelectedCell cell : cells) {
        		// as long as one of the defining cells is same dimension, the whole grouped label is drillable for that dimension
				if ((null != selectedCell.nodeDimensionUniqueName && selectedCell.nodeDimensionUniqueName.equals(cell.nodeDimensionUniqueName)) ||
						(null != selectedCell.nodeHierarchyUniqueName && selectedCell.nodeHierarchyUniqueName.equals(cell.nodeHierarchyUniqueName))) {
				    
	                Element column = v5List.findItem(cell.nodeName);
	                if (column != null) {
	                    sameDimensionListColumnElements.add(column);
	                }
	            }
			}
        }
        else {
        	// grouped list, use all list columns
        	List<Element> listColumnElements = V5X.selectNodes(v5List.getContainerElement(),"//V5X//CHILD","listColumns","listColumn");
            for(Element listColumnElement: listColumnElements){         
                Element rdiElement = V5X.selectSingleNode(
                        listColumnElement,
                        "//V5X//CHILD",
                        "listColumnBody",
                        "contents",
                        "textItem",
                        "dataSource",
                        "dataItemValue",
                        "//V5X//ATTR_DEFINED",
                        "refDataItem");
                if(rdiElement != null){
                	String sDun = selectedCell.nodeDimensionUniqueName;
                    // The DUN is preferred, and the HUN is used when there is no DUN.
                    if(ifDrillableElementFromSameDimension(rapReport, query, rdiElement, sDun != null ? sDun : selectedCell.nodeHierarchyUniqueName)){
                        sameDimensionListColumnElements.add(listColumnElement);
                    }
                }
            }
        }
        return sameDimensionListColumnElements;        
    }   
        
    /**
     * Verify the drillElement is a member from same DUN/HUN 
     * @param query
     * @param rdiElement
     * @param dunOrHun
     * @return true if the drillElement is a member from same DUN/HUN
     * @throws ActionException 
     */
    private boolean ifDrillableElementFromSameDimension(RAPReport rapReport, V5Query query, Element rdiElement, String dunOrHun) throws ActionException{
        String rdi = rdiElement.attributeValue("refDataItem");
        
        // With no refDataItem here, the first descendant that has one is used.
        if (rdi == null || rdi.length() == 0) {
        	// To handle dataSource without RDI, such as BAID-data item
            rdiElement = (Element) rdiElement.selectSingleNode(".//*[@refDataItem]");
            rdi = rdiElement.attributeValue("refDataItem");
        }

        Element dataItemElement = query.getItemList().findItem(rdi);

        V5QueryItem queryItem = new V5QueryItem(getBaseAction().getEnv(), query, dataItemElement);
        // Numeric items are never counted as the same dimension.
        if (queryItem.getItemType() == V5QueryItem.ItemType.numeric) // same dimension doesn't contain facts
        	return false;

        if(queryItem.confirmIsSetOrMember()){  
            if (queryItem.getProperties()._dun != null){
            	// dunOrHun may be either a DUN or a HUN, so it is matched against the item's DUN
            	// first and then its HUN.
            	boolean bResult = dunOrHun.equals(queryItem.getProperties()._dun);
            	if (!bResult && queryItem.getProperties()._hun != null)
            		bResult = dunOrHun.equals(queryItem.getProperties()._hun);
                return bResult; 
            }
            else if(queryItem.getItemType() == V5QueryItem.ItemType.member){
                // A member without a DUN property matches when its expression starts with the
                // given name.
                return queryItem.getQueryItemExpression().startsWith(dunOrHun);
            }
        }                 
        return false;
    }

	/**
	 * get the highest nested node in the crosstab or chart edge with the same HUN, starting from highest level defining cell and nestednode <br>
	 *     step 1, find the detail referenceDataItem <br>
	 *     step 2, return the top level crossTabeNodeMember with this referenceDataItem <br>
	 * @param current The crosstabNodeOrChartNodeMember from the container for a single cell being drilled on
	 * @param selectedCell The selected cell being drilled on, including defining selected cells 
	 * @param v5Query The query for the container where the drill is occurring
	 * @return The top level crosstabNodeMember or chartNodeMember which is nested with the same HUN as the selected member.
	 * @throws ActionException  
	 */
    public Element getHighestNestedNodeWithSameHun(Element current, SelectedCell selectedCell, V5Query v5Query) throws ActionException{
        String highestDataItem = null;
        String hierarchyUniqueName =  selectedCell.nodeHierarchyUniqueName;

        // step 1: find out top level nested node with the same HUN in the defining cells ...
        if (selectedCell.definingCells.size() > 0) {
        	SelectedCell startCell = selectedCell;
        	// This follows the first defining cell outward and stops at the first one from another
        	// hierarchy. highestDataItem ends as the outermost cell of the unbroken run that
        	// shares the selected HUN.
        	while (startCell.definingCells.size() > 0) {
        		startCell = startCell.definingCells.get(0);
                 if (hierarchyUniqueName != null &&
                		 hierarchyUniqueName.equals(startCell.nodeHierarchyUniqueName)) { // same HUN
                	 	 highestDataItem = startCell.nodeName;
                 } else {
                	 break; // return immediat node 
                 }
        	} 
        }
        else  if ("crosstabNodeMember".equals(current.getName()) && V5SpecHelper.getAncestor(current, "crosstabNestedNodes") != null) { // inner most item with parents, use only if HUN matches
            if (hierarchyUniqueName != null) {             
            	Element startNode = current;
            	for (Element parentCrosstabNodeGroup = V5SpecHelper.getAncestor(startNode, "crosstabNestedNodes");

            	parentCrosstabNodeGroup != null; 
            	parentCrosstabNodeGroup = V5SpecHelper.getAncestor(startNode, "crosstabNestedNodes")) {

            		Element crosstabNode = parentCrosstabNodeGroup.getParent();
                	startNode = V5X.selectSingleNode(crosstabNode, "//V5X//CHILD", "crosstabNodeMembers", "crosstabNodeMember",
                			"//V5X//ATTR_DEFINED", "refDataItem");
             		String rdi = startNode == null ? null : startNode.attributeValue("refDataItem");
             		if (rdi == null) continue;
             		V5QueryItem queryItem = new V5QueryItem(baseAction.getEnv(), v5Query, v5Query.findItem(rdi));
             		// This is called before _hun is read, and its boolean result is not used.
             		queryItem.confirmIsSetOrMember();
                	if (!hierarchyUniqueName.equals(queryItem.getProperties()._hun)) {
                		 break;
                	}
                	highestDataItem = rdi;
            	}    	
             }         
        } else   if ("chartNodeMember".equals(current.getName()) && V5SpecHelper.getAncestor(current, "chartNestedNodes") != null) { // inner most item with parents, use only if HUN matches
            if (hierarchyUniqueName != null) {  
            	Element startNode = current;
            	for (Element parentChartNodeGroup = V5SpecHelper.getAncestor(startNode, "chartNestedNodes");

            	parentChartNodeGroup != null; 
            	parentChartNodeGroup = V5SpecHelper.getAncestor(startNode, "chartNestedNodes")) {

            		Element crosstabNode = parentChartNodeGroup.getParent();
                	startNode = V5X.selectSingleNode(crosstabNode, "//V5X//CHILD", "chartNodeMembers", "chartNodeMember", "//V5X//ATTR_DEFINED", "refDataItem");
             		String rdi = startNode.attributeValue("refDataItem");
             		V5QueryItem queryItem = new V5QueryItem(baseAction.getEnv(), v5Query, v5Query.findItem(rdi));
             		queryItem.confirmIsSetOrMember();
                	if (!hierarchyUniqueName.equals(queryItem.getProperties()._hun)) {
                		 break;
                	}
                	highestDataItem = rdi;
            	}
             }                
        }
        
        // step 2: return the top level nested node 
        if (highestDataItem != null && current != null) { // reference data item 
        	if ("crosstabNodeMember".equals(current.getName())) { 
        		// The item name is quoted through safeValue before it is placed in the XPath. The result is the
        		// member with that item under any crosstabNode ancestor of current.
        		return (Element) current.selectSingleNode("ancestor::*[local-name()='crosstabNode']/*[local-name()='crosstabNodeMembers']/*[local-name()='crosstabNodeMember'][@refDataItem="+ V5X.safeValue(highestDataItem) + "]");
        	}
        	else if ("chartNodeMember".equals(current.getName())) { 
        		return (Element) current.selectSingleNode("ancestor::*[local-name()='chartNode']/*[local-name()='chartNodeMembers']/*[local-name()='chartNodeMember'][@refDataItem="+ V5X.safeValue(highestDataItem) + "]");
        	}
        }
        // When no outer same-HUN item was found, or no matching member exists, the node passed in
        // is returned unchanged.
        return current; // not nested, same node, or default; just return current
    }
    
   /**
	 * Sets whether the drill on member has nested siblings in crosstab or viz chart with the same HUN
	 * @param v5DataContainer The crosstab
	 * @param nodeToDrillOn The node form the crosstab being drilled on
	 * @param selectedCell The cell selected form the crosstab
	 * @param v5Query The Query for the crosstab
	 * @throws ActionException
	 */
    public void setIsDrillOnSingleDimensionNestedNode(V5DataContainer v5DataContainer, Element nodeToDrillOn, SelectedCell selectedCell, V5Query v5Query) throws ActionException{
    	// The flag is cleared before the early return, so a value left from an earlier drill is
    	// never reused.
    	bIsDrillOnSingleDimensionNested = false; // pessimistic 
    	if(_newDrillRules == null){
    	    return;
    	}
        String hierarchyUniqueName =  selectedCell.nodeHierarchyUniqueName; // step 1: find out the pivot item
        String expectedNodeType = null;
        // The V5VizChart test comes before the V5Chart test, so it takes precedence for viz
        // charts.
        if (v5DataContainer instanceof V5Crosstab) expectedNodeType = "crosstabNodeMember";
        else if (v5DataContainer instanceof V5VizChart) expectedNodeType = "vizCategoryDataItem"; 
        else if (v5DataContainer instanceof V5Chart) expectedNodeType = "chartNodeMember";
        
        if (expectedNodeType != null &&
        		expectedNodeType.equals(nodeToDrillOn.getName()) && hierarchyUniqueName != null) { // only single member use current selection     

        	List<Element> nestedNodes = v5DataContainer.getNestedLocationWithSameHUN(v5Query, nodeToDrillOn, selectedCell.nodeHierarchyUniqueName);
        	// The node is nested on a single dimension only when the same HUN occurs at more than
        	// one location.
        	bIsDrillOnSingleDimensionNested = nestedNodes.size() > 1;
        }
    }
    
    /**
     * 
     * @return true the drill on member has nested siblings in crosstab or 
     *         viz chart with the same HUN
     */
    public boolean getIsDrillOnSingleDimensionNestedNode(){
        return bIsDrillOnSingleDimensionNested; 
    }
    
    /**
     * Find the node to drill on inside a crosstab node. It could be the selected
     * node, ancestor or children. Plus, the ancestor may be an intersection which is not same 
     * as the selected current node.
     * 
     * @param dataContainer
     * @param selectedCell 
     * @return the node to drill on
     */
    public Element getNodeToDrillOnFromCell(V5DataContainer dataContainer, SelectedCell selectedCell) {
    	Element nodeToDrillOn = null;
    	List<String> rdis = new ArrayList<String>();
    	
        // prepare the list of all data items in defining cells and the current cell.
    	rdis.add(selectedCell.nodeName);
    	for (SelectedCell definingCell : selectedCell.definingCells ) {
    		// Each defining cell is inserted at the front, so the list ends up reversed with the
    		// selected cell last. For defining cells [d1, d2] and selected node n, rdis becomes
    		// [d2, d1, n], and the search starts from d2.
    		rdis.add(0, definingCell.nodeName);
    	}
    	
    	// step 1 : find the first node with data item... 
    	nodeToDrillOn = dataContainer.findItem(rdis.get(0));
    	
    	// step 2 : find the selected node to drill on...
    	for (int i=1; i < rdis.size() && nodeToDrillOn != null; i++) {
        	Element parent = null;
        	if (nodeToDrillOn.getName().equals("crosstabNodeMember"))
        	{
        		parent = V5SpecHelper.getAncestor(nodeToDrillOn, "crosstabNode");
        	} else if (nodeToDrillOn.getName().equals("chartNodeMember"))
        	{
        		parent = V5SpecHelper.getAncestor(nodeToDrillOn, "chartNode");
        	}
    		if (parent == null) break;
    		if (parent.getName().equals("crosstabNode")) nodeToDrillOn = V5X.selectSingleNode(parent, "crosstabNodeMember", "//V5X//ATTR", "refDataItem", rdis.get(i));
    		else if (parent.getName().equals("chartNode")) nodeToDrillOn = V5X.selectSingleNode(parent, "chartNodeMember", "//V5X//ATTR", "refDataItem", rdis.get(i));
    	}
    	// If the walk ends on nothing, or on a node for a different item, fall back to the first
    	// layout node that references the selected cell's item.
    	if (nodeToDrillOn == null || 
    			!selectedCell.nodeName.equals(nodeToDrillOn.attributeValue("refDataItem"))) {
    		// can't find node in container ... for calculated members, etc . since we don't need order
    		// find any reference data item, first one OK.
    		nodeToDrillOn = dataContainer.findItem(selectedCell.nodeName);
    	}
    	
    	// Only these three layout element types can be drilled on. Any other match, or no match,
    	// gives null.
    	if (nodeToDrillOn != null &&
    			("vizCategoryDataItem".equals(nodeToDrillOn.getName()) ||
				"crosstabNodeMember".equals(nodeToDrillOn.getName()) ||
				"chartNodeMember".equals(nodeToDrillOn.getName())))
			return nodeToDrillOn;
		else 
			return null;
    }

	/**
	 * This method find the selected ref data item in the processed container; that matches the selectedCell 
	 * @param dataContainer
	 * @return
	 * @throws ActionException 
	 */
    public Element createDrillUpCellToEdge(V5DataContainer dataContainer, SelectedCell selectedCell) throws ActionException {	
    	Element nodeToDrill = getNodeToDrillOnFromCell(dataContainer, selectedCell);
		// When no layout node matches the cell, the first edge node whose item has the selected
		// HUN is returned.
		if (nodeToDrill == null) { // searching ancestor, maybe on-pages intersection with outer member only or selected member only, with MUN item not in the spec 
	        String targetHUN = selectedCell.nodeHierarchyUniqueName;
			List<Element> nodes = dataContainer.collectEdgeNodes();
			for (Element node : nodes) {
		    	String rdi = node.attributeValue("refDataItem"); 
		    	if (rdi == null) continue; // non v-item
		    	
				V5QueryItem item = new V5QueryItem(baseAction.getEnv(), dataContainer.getV5Query(), dataContainer.getV5Query().findItem(rdi));
				if (item.getProperties()._hun != null &&
					item.getProperties()._hun.equals(selectedCell.nodeHierarchyUniqueName)) {
					// hit !
					item.confirmIsSet(); // workaround: refresh properties
					return node; // return close node
				}
			}
		}
		
		return nodeToDrill;
    }
    
    /**
	 * Performs the drill up on the target data container. 
	 * @param dataContainer The container to drill up on
	 * @param nodeToDrillOn The node to drill up on
	 * @param ancestorInfo The ancestor member to drill up to
	 * @param selectedCell The selected cell
	 * @param bDrillToRoot If true, drill up to root. A level below root if false.
	 * @throws ActionException 
	 */
    public Element doDrillUp(V5DataContainer dataContainer, Element nodeToDrillOn,
			             MemberInfo ancestorInfo, SelectedCell selectedCell, boolean bDrillToRoot) throws ActionException {
        if (nodeToDrillOn == null) {
            return null;
        }
        
        // With no breadcrumb and no valid ancestor there is nothing to drill up to. The item is
        // marked drill-up disabled and no data item is created.
        if (!DrillLayoutNode.hasBreadCrumb(nodeToDrillOn) && (ancestorInfo == null || !ancestorInfo.isValid())) { // add valid check for unknownHierarchyBranch
            V5Drillability.setDrillUpDisabled(dataContainer.getV5Query(), selectedCell.nodeName);
            return null;
        }
        
        V5Query v5query = dataContainer.getV5Query();
        
    	// If current member is already the data item on spec which is set drill down disabled, need to clear that 
    	Element dataItem = v5query.findItem(selectedCell.nodeName);
    	if (dataItem != null && V5Drillability.isDrillDownDisabled(dataItem)) { // need to clear existing drillDownDisable property of drilled item
    		V5Drillability.clearDrillDownDisabled(v5query, dataItem);    		
    	}
    	String mun = ancestorInfo.getMUN(); 

        String memberCaption = ancestorInfo.getMemberCaption();
        // Build a select cell for the ancestor end point
		selectedCell.nodeDimensionUniqueName = getDUN(v5query, selectedCell);
		selectedCell.nodeHierarchyUniqueName = getHUN(v5query, selectedCell);
        SelectedCell postDrillParent = createSelectedCell(memberCaption, mun, selectedCell);

    	Element createdDataItem = doDrillOnCrosstabOrChart(
                                       dataContainer,
                                       nodeToDrillOn,
                                       postDrillParent,
                                       selectedCell, 
                                       bDrillToRoot); 
        
        return createdDataItem;
    }
    
	/**
	 * Get DUN of a member or a level. If a member, the DUN property of its refDataItem. 
	 * However if dataItemLevelSet, get DUN from its firstA and lastA item, which are within the same <listColumns>, both from the same dimension.
	 * if the member does not have the DUN, it is OK to cheat the HUN (this method is called only for Member case), 
	 * the search result will not be impacted, because the "HUN" is used afterward.
	 * @param query report spec query
	 * @param selectedCell current selected cell
	 * @return the DUN
	 */
	public static String getDUN(V5Query query, SelectedCell selectedCell) {
		// A non-empty value already on the cell wins. An empty string falls through to the data
		// item lookup.
		if (selectedCell.nodeDimensionUniqueName != null && 
				selectedCell.nodeDimensionUniqueName.length() > 0) 
			return selectedCell.nodeDimensionUniqueName;

		String dun = null;

		Element refDataItem = query.findItem(selectedCell.nodeName);
		if (refDataItem != null) { 
			dun = V5QueryItem.getDun(refDataItem);
			// This applies only when a data item exists but has no DUN. With no data item at all,
			// the result is null.
			if (dun == null && selectedCell.nodeHierarchyUniqueName != null) {
				// There are some cases that we cannot get DUN from the V5QueryItem, i.e. member is from a detail query item.
				// In this case, we just derive DUN from HUN now.  Note that theoretically the member may be from another dimension and the derived DUN may be wrong. 
				// However this derived DUN should give us a chance to match the users with the same HUN, and it is also okay for showing up for browse side.
				return V5SpecHelper.getDUN(selectedCell.nodeHierarchyUniqueName);
			}
		}
		return dun;
	}
	
	/**
	 * Get HUN of a member or a level. If a member, the HUN property of its refDataItem is the right property to get from
	 * as the specification said; However, if we're at Global Cut, the specified
	 * HUN doesn't match the actual HUN so it should be obtained from the extendedObjectRef referenced by the refDataItem
	 * @param query report spec query
	 * @param selectedCell current selected cell
	 * @return the HUN
	 */
	public static String getHUN(V5Query query, SelectedCell selectedCell) {
		if (selectedCell.nodeHierarchyUniqueName != null && 
				selectedCell.nodeHierarchyUniqueName.length() > 0) 
			return selectedCell.nodeHierarchyUniqueName;
		
		Element refDataItem = query.getItemList().findItem(selectedCell.nodeName);
	 	// A missing data item yields null HUN.
	 	if (null == refDataItem) return null; // not supposed to occur, but exists under some repro conditions
	 	
	 	String hun = V5Query.getExtendedDataItemProperty(refDataItem, "HUN");	 	
	 	
	 	return hun;
	}
	
    public static boolean isDrillableMember(SelectedCell cell) {
		// nodeUse must not be null, because startsWith is called on it.
		return "memberUniqueName".equals(cell.nodeType) && 
				"nonMeasure".equals(cell.nodeUsage) &&
				!cell.nodeUse.startsWith("calc_uuid:") && !cell.nodeUse.startsWith("uuid:");
    }
    
    public static List<SelectedCell> buildSelectedCellsToDrill(SelectedCell selectedCell, String userSelectedItem, V5DataContainer dataContainer)
    {
        List<SelectedCell> cellsToDrill = new ArrayList<SelectedCell>();
        // An explicit user selection wins over everything else. The result holds at most that one
        // matching cell, and it is empty when no cell in the tree has that name.
        if (userSelectedItem != null)
        {
        	
        	// evaluate whether refLabelSet is matching with the refItem or any of it's definingRefItem 
        	// add it to the cellsToDrill list if found the match, else return the empty list. 	
        	SelectedCell searchResult = findSelectedCell(selectedCell, userSelectedItem);
        	if(searchResult != null)  { cellsToDrill.add(searchResult); }
            return cellsToDrill;
        }
        if (dataContainer instanceof V5VizChart)
        {
            List<Element> edgeNodes = ((V5VizChart)dataContainer).collectInnerMostEdgeNodes();
            // The set collapses edge nodes that resolve to the same cell. The order of the
            // returned list is not defined.
            Set<SelectedCell> cellsToDrillSet = new HashSet<SelectedCell>();
            for(Element edgeNode : edgeNodes)
            {
                String refDataItem = edgeNode.attributeValue("refDataItem");
                SelectedCell searchResult = findSelectedCell(selectedCell, refDataItem);
                if(searchResult != null) {cellsToDrillSet.add(searchResult); }
            }
            return new ArrayList<SelectedCell>(cellsToDrillSet);
        }
		// Any-intersect records. 
		setIsDrillOnIntersetion(selectedCell);
		if (DimensionalOperations.isDrillOnIntersection()) { 
         	if (dataContainer != null) {
        		// Get all the defining ref data items of the SelectedCell which are not present in the masterContext of any master detail link.
        		// These defining ref data items will be used for drill operation performed via cell.
        		Element dataContainerElem = dataContainer.getContainerElement();
        		Element tempElement = null;
        		
        		for (SelectedCell cell : selectedCell.definingCells ) {
        			// Defining cells whose item appears in a master-detail link's masterContext
        			// are skipped and not drilled.
        			tempElement = V5X.selectSingleNode(dataContainerElem, "masterDetailLink", "masterContext", "dataItemContext", "//V5X//ATTR", "refDataItem", cell.nodeName);
        			if (tempElement != null)
        				continue; // need to avoid adding the corresponding selectedCell to the cellToDrill List.
        			
        			cellsToDrill.add(cell);
                }
        	} else {
                cellsToDrill.addAll(selectedCell.definingCells);
        	}
        } else {
          cellsToDrill.add(selectedCell);
         }
        return cellsToDrill;
    }
    
    // Find the SelectedCell object with the specified refDataItem()
	  private static SelectedCell findSelectedCell(SelectedCell cell, String searchName) {
	    // The search is depth-first, testing the cell itself before its defining cells, and the
	    // first match wins.
	    if (searchName.equals(cell.nodeName)) {
	    	return cell;
	    }
	    
	    if (cell.definingCells != null) {
		    for (SelectedCell def : cell.definingCells) {
		      SelectedCell result = findSelectedCell(def, searchName);
		      if (result != null) {
		        return result;
		      }
		    }
	    }
	    
	    return null;
	 }
	

    public int getAncestorDistance(V5Query v5Query, SelectedCell selectedCell) throws ActionException {
		Element onSummary = baseAction.getActionArguments().getActionArgs().element("onSummary");
		if (onSummary != null) { // need description for union with extra summary
			for (Element dataItem : onSummary.elements()) {
				if (dataItem.getText() != null &&
						dataItem.getText().equals(selectedCell.nodeName)) { // summary add on item means not intetsect;
					// An item listed under onSummary returns a distance of 1 without looking at
					// the query.
					return 1; // handle this case as intersect
				}
			}
		}
    	return getAncestorDistance(v5Query, selectedCell.nodeName, selectedCell.nodeUse);
    }

    public int getAncestorDistance(V5Query v5Query, Element dataItem) throws ActionException {
    	Element exprNode = (Element)dataItem.selectSingleNode(".//*[local-name()='MUN'] | .//*[local-name()='expression']");
    	return getAncestorDistance(v5Query, dataItem.attributeValue("name"), exprNode.getText());
    }

    /**
     * Gets the distance of parent (in levels) that holds the summary value for the given selected cell.
     * 
     * @param v5Query
     * @param rdi
     * @param expression
     * @return distance of parent (in levels) that holds the summary value for the given selected cell.
     * @throws ActionException 
     */
    private int getAncestorDistance(V5Query v5Query, String rdi, String expression) throws ActionException {
    	// need to count independently every data item on the spec since we might have List items in the mix with crosstab and chart items...
    	Element dataItem = v5Query.findItem(rdi); 

    	V5QueryItem queryItem = new V5QueryItem(getBaseAction().getEnv(), v5Query, dataItem);
    	// Elements other than dataItem that are not sets use the expression rule. Everything else
    	// returns 2.
    	if (!dataItem.getName().equals("dataItem") && !queryItem.confirmIsSet() ) // [dimension] selected, need to check children()
    		return getAncestorDistance(expression);
    	
        // if item is a set, data will be on the first parent (child set sb whole), throughout, all other items nest one level (member -> member)
     	return 2;
    }
    
	/** 
     * Children exception: return 2 instead of 1, since only the second parent up has the summary.
     * @param expression
     * @return the distance of parent in levels to look for the summary.
     */
    private static int getAncestorDistance(String expression) {
    	int distance = 1; // for every expression EXCEPT children()
    	// For example, "children([x])" gives 2, and any other expression gives 1.
    	if (expression.startsWith("children("))
    		distance = 2; // jumps over the didimension to the ancestral hierarchy
    	return distance; // all else done in one level
    }
	
	public static SelectedCell createSelectedCell(String caption, String expression, SelectedCell baseCell) {
		SelectedCell newSelectedCell = new SelectedCell();
		newSelectedCell.queryName = baseCell.queryName;
		newSelectedCell.nodeDisplay = caption;
		// The caption is used as both name and display, and nodeUse carries the ancestor MUN.
		newSelectedCell.nodeName = caption;
		newSelectedCell.nodeUse = expression;    		
		newSelectedCell.nodeDimensionUniqueName = baseCell.nodeDimensionUniqueName;
		newSelectedCell.nodeHierarchyUniqueName = baseCell.nodeHierarchyUniqueName;
		return newSelectedCell;
	}
	
    public void setBaseAction(BaseAction baseAction) {
        this.baseAction = baseAction;
    }
    public BaseAction getBaseAction() {
        return baseAction;
    }

	// Finds the outermost crosstab node member from the given dimension, searching the columns first, then the rows.
	public Element getOuterMostCrosstabNodeInChartMatrixByDimension(V5Crosstab v5Crosstab, String dun) 
			throws ActionException {
        V5Query v5Query = new V5Query(v5Crosstab.getContainerElement(),v5Crosstab.getRefQuery());
		// We want to insert set/children set before crosstab members, so search top-down here.
        Element crosstabEdgeRoot = (Element)v5Crosstab.getContainerElement().selectSingleNode(V5X.select("crosstabColumns"));
        // Columns are searched first, and rows only when the columns give no match.
        Element crosstabNodeMemberFromSameDimension = getCrosstabNodeMemberByDun(v5Query, crosstabEdgeRoot, dun);
		if(crosstabNodeMemberFromSameDimension == null){ // not found from columns, then try searching rows
           crosstabEdgeRoot = (Element)v5Crosstab.getContainerElement().selectSingleNode(V5X.select("crosstabRows"));
           crosstabNodeMemberFromSameDimension = getCrosstabNodeMemberByDun(v5Query, crosstabEdgeRoot, dun);
		}
		return crosstabNodeMemberFromSameDimension;
	}

    private Element getCrosstabNodeMemberByDun(V5Query v5Query, Element crosstabEdgeRoot, String dun) throws ActionException {

    	if(crosstabEdgeRoot == null){
            return null;     
        }
    	
        // All outer nodes of this edge are tested before any nested level is searched, so a
        // shallower match wins over a deeper one.
        List<Element> crosstabNodeElements = XMLUtility.selectNodes(crosstabEdgeRoot, V5X.select("crosstabNode"));
        // first pass; considering all outer nodes in the current crosstab edge
        for (Element crosstabNodeElement : crosstabNodeElements) {
            Element crosstabNodeMemberElement = V5X.selectSingleNode(crosstabNodeElement, "//V5X//CHILD", "crosstabNodeMembers","//V5X//CHILD","crosstabNodeMember");
            if(ifDrillableElementFromSameDimension(baseAction.getRAPReport(), v5Query, crosstabNodeMemberElement, dun)){
                return crosstabNodeMemberElement;
            }
        }

        // second pass; considering all inner nodes in the current crosstab edge
        for (Element crosstabNodeElement : crosstabNodeElements) {
            // The recursion starts at this node's crosstabNestedNodes. A node without one returns
            // null at the top of the call.
            Element crosstabNestedNodesElement = (Element)crosstabNodeElement.selectSingleNode(V5X.select("crosstabNestedNodes"));
            Element crosstabNodeMemberFromSameDimension =
                getCrosstabNodeMemberByDun(v5Query, crosstabNestedNodesElement, dun);
            if(crosstabNodeMemberFromSameDimension != null){
                return crosstabNodeMemberFromSameDimension;
            }
        }
        return null;      
    }
    /**
	 * Copies the sorting from a set with the same HUN as targetDataItem in the same container, replacing any sorting of the target
	 * @param dataContainer DataContainer with the nodeToDrillOn
	 * @param nodeToDrillOn The drill target node (dataItem,chartNodeMember,crosstabNodeMember,vizCategoryDataItem)
	 * @param targetDataItem The added child set
	 */
	private static void copySetSorting(V5DataContainer dataContainer, Element nodeToDrillOn, Element targetDataItem) {
		if (!V5QueryItem.isHighLevelSetType(targetDataItem))
			return; 
    	Element layoutNodes = nodeToDrillOn.getParent().getParent().getParent(); // listColumns, nestedCrosstabNodes, strand
		//Figure out which set to copy sorting from by looking for a matching higher level set with the same HUN from its same container
		List<Element> nodeMemberElements = dataContainer.collectEdgeNodes();
		String targetHUN = V5Query.getExtendedDataItemProperty(targetDataItem, "HUN");
		if (targetHUN == null) {
			return;
		}
		
		for (Element nodeMember : nodeMemberElements) { // look at every node ref data item and it's high level set analog in the same container
			// Containers are compared by identity. Edge nodes from nested containers are ignored.
			if (V5SpecHelper.findParentContainer(nodeMember) != dataContainer.getContainerElement())
				continue;  // nodeToDrillOn and targetDataItem sources are always in same container, find sibling rdi
				
			Element sourceDataItem = dataContainer.getV5Query().findItem(nodeMember.attributeValue("refDataItem"));
			if (sourceDataItem == null || sourceDataItem == targetDataItem) // source = target
				continue; 
			
			String sourceHUN = V5Query.getExtendedDataItemProperty(sourceDataItem, "HUN");
			if (targetHUN.equals(sourceHUN)) {
				// The search continues when a same-HUN source has no setSorting, and stops only
				// after one has been copied.
				if (copySetSorting(sourceDataItem, targetDataItem))
					break; // stop as soon as a setSorting is found since the high level sets references aliased members. 
			}
		}
	}
	
	private static boolean copySetSorting(Element sourceDataItem, Element targetDataItem) {
		if (sourceDataItem == null || sourceDataItem == targetDataItem || !V5QueryItem.isHighLevelSetType(targetDataItem))
			return false;
		
		Element sourceSetSorting = sourceDataItem.element("setSorting");
		if (sourceSetSorting != null) {
			Element setSorting = targetDataItem.element("setSorting");
			if (setSorting != null) {
				// Any existing sorting is detached first, so the target keeps exactly one
				// setSorting.
				setSorting.detach(); // replace the existing sorting
			}
			targetDataItem.add(sourceSetSorting.createCopy());
			return true; // found sort, don't search anymore
		} else {
			return false;
		}
	}
	/** 
     * Copies the sortList of oldNode to the layout node of newDataItemName and updates the sort items
     * that refer to the old data item.
     * @param dataContainer -- the data container holding the nodes
     * @param oldNode -- the drilled layout node
     * @param newDataItemName -- name of the new data item
     */
	private static void copySortList(V5DataContainer dataContainer, Element oldNode, String newDataItemName) {
		// Nothing is copied when the old node has no sortList, when the new layout node is not
		// found, or when it is the same node.
		if (oldNode.element("sortList") == null)
			return;
	    Element newLayoutNode = dataContainer.findItem(newDataItemName);
		if (newLayoutNode == null || oldNode == newLayoutNode)
			return;

	    String oldRDI = oldNode.attributeValue("refDataItem");
	    newLayoutNode.add(oldNode.element("sortList").createCopy());
	    // Sort items still naming the old item are repointed to the new one.
	    dataContainer.replaceRDIOfSortItem(oldRDI, newDataItemName);
	}
	
	// keeps track of items related to a single drill step
	public static class DataItemRef {
		private String refDataItemName; // name of data item which is created or referred to in a drill step
		/**
		 * true marks the summary copy kept beside the detail item.
		 */
		private boolean drillParent; // true if this is a copy of the drill parent, used while animating to show intersections
		
		public DataItemRef(String refDataItemName, boolean drillParent) {
			this.refDataItemName = refDataItemName;
			this.drillParent = drillParent;
		}
		
		public String getRefDataItemName() { 
			return refDataItemName; 
		}
		
		public boolean isDrillParent() { 
			return drillParent;
		}
	}
}
