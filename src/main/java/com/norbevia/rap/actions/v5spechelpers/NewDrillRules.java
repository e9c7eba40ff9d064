package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.actions.SelectedCell;
import com.norbevia.rap.exceptions.ActionException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public class NewDrillRules {

    /**
     * Keyed by a layout node's original refDataItem. Entries accumulate across every collect call
     * on this instance, and updateRDIs reads them without clearing them.
     */
    HashMap<String, Boolean> _rdiToIsSummaryMap = new HashMap<String, Boolean>();
    /**
     * Maps an original refDataItem to the query item its layout nodes will point to.
     * addRDIToNewQueryItemMap keeps the first item stored for a key.
     */
    HashMap<String, Element> _rdiToNewQueryItemMap = new HashMap<String, Element>();
   
	public static HashSet<String> _DataItemSetType = new HashSet<String>();
	public static HashSet<String> _DataItemSummaryType;
	
	DrillLayoutNode _drillLayoutNode;
	
	/**
	 * Constructor for NewDrillRules class.
	 * 
	 * @param isDrillDown - true for drill down, false for drill up
	 * @param rapServiceRequestManager - reference to server we work with
	 */
	public NewDrillRules(boolean isDrillDown, RapServiceRequestManager rapServiceRequestManager) {
		this.isDrillDown = isDrillDown;
		rapServiceManager = rapServiceRequestManager;
	}
	   
	public void setDrilledOnLayoutNode(DrillLayoutNode drilledOnLayoutNodeInfo) {
		_drillLayoutNode = drilledOnLayoutNodeInfo;
	}
	
	static {
		// _DataItemSetType is created by its field initializer, which runs before this block
		// because it appears earlier in the class. _DataItemSummaryType has no initializer, so it
		// is null until this block runs.
		_DataItemSetType.add("dataItemLevelSet");
		_DataItemSetType.add("dataItemChildrenSet");
		_DataItemSetType.add("dataItemMemberSet");
		
		_DataItemSummaryType = new HashSet<String>();
		_DataItemSummaryType.add("dataItemMember");
		_DataItemSummaryType.add("dataItemDimensionalEdgeSummary");
		_DataItemSummaryType.add("dataItemEdgeSummary");
	}
	 
	/**
	 * Instance initializers run before the constructor body, so the constructor's assignment
	 * always overrides this false.
	 */
	private boolean isDrillDown = false;
	private RapServiceRequestManager rapServiceManager;
	
	boolean isDrillUp(){
		return !isDrillDown;
	}
	
	/**
	 * Updates layout nodes referring to a new data item.
	 * @param bDrillUpToRoot Is drill up to root operation.
	 * @param originalDrillUpSelectedCell Cell originally selected for a drill up.
	 * @return New detail data item
	 * @throws ActionException 
	 */
	protected Element updateChartLayout(boolean bDrillUpToRoot, SelectedCell originalDrillUpSelectedCell) throws ActionException {

		DrillLayoutNode drillLayoutNode = _drillLayoutNode;
		V5Query v5Query = drillLayoutNode.getV5Query();
		V5DataContainer v5DataContainer = drillLayoutNode.getV5Container();
		SelectedCell postDrillParent = drillLayoutNode.getPostDrillParent();
		Element rdiOfChartNodeMember = drillLayoutNode.getLayoutNodeElement();
		String hun = drillLayoutNode.getHUN();
		String dun = drillLayoutNode.getDUN();
		
		Element newDetailDataItem = null;		
		boolean isDrillOnSingleDimensionNestedNode = drillLayoutNode.isDrillOnSingleDimensionNestedNode();
		
		// Figure out case we are in
		if (isDrillUp() && isDrillOnSingleDimensionNestedNode) {
			newDetailDataItem = collectRelatedNodesForSingleDimensionNestingOnDrillUp(v5DataContainer, rdiOfChartNodeMember, originalDrillUpSelectedCell, v5Query, postDrillParent, bDrillUpToRoot);
		}
		else {
			if (isDrillOnSingleDimensionNestedNode) {
				collectRelatedNodesForSingleDimensionNestingOnDrillDown(v5DataContainer, postDrillParent, v5Query, rdiOfChartNodeMember);
			}
			
			// The summary nodes are looked up by the drilled node's current refDataItem, so this
			// must happen before updateRDIs rewrites that reference.
			List<Element> relatedSummaryNodes = drillLayoutNode.getRelatedSummaryLayoutNodeForChart(drillLayoutNode.getLayoutNodeElement(), drillLayoutNode.getQueryItem().attributeValue("name"));
			newDetailDataItem = createDetailElement(v5Query, postDrillParent, hun, dun, bDrillUpToRoot);
			DimensionalOperations.doPreUpdateLayoutOperations(v5DataContainer, rdiOfChartNodeMember, postDrillParent, newDetailDataItem);
			// On drill up this may return the existing breadcrumb query item instead of the one
			// just created. That substituted item is both returned and used as the detail for the
			// summary below.
			newDetailDataItem = addRDIToNewQueryItemMap(v5Query, rdiOfChartNodeMember, newDetailDataItem);
			
			// A drill up to the root member creates no summary item, so related summary nodes are
			// left as they are.
			if(!bDrillUpToRoot && relatedSummaryNodes != null && relatedSummaryNodes.size() > 0) {
				Element newSummaryDataItem = createNewSummaryDataItem(v5Query, newDetailDataItem, drillLayoutNode.getQueryItem(), postDrillParent);
				
				for (Element relatedSummaryNode : relatedSummaryNodes){
					collectRelatedSummaryInfo(v5DataContainer, v5Query, relatedSummaryNode, newSummaryDataItem, newDetailDataItem);
				}
			}
		}				
		// Nothing in the layout changes until this point; every collect call above only fills the
		// maps.
		updateRDIs(v5Query, v5DataContainer);
		
		return newDetailDataItem;
	}  
 
	/**
	 * Updates layout nodes referring to a new data item.
	 * @param bDrillUpToRoot Is drill up to root operation.
	 * @param originalDrillUpSelectedCell Cell originally selected for a drill up.
	 * @return New detail data item (for a summary, the related detail data item, if any)
	 * @throws ActionException 
	 */
	protected Element updateCrosstabLayout(boolean bDrillUpToRoot, SelectedCell originalDrillUpSelectedCell) throws ActionException {

		DrillLayoutNode drillLayoutNode = _drillLayoutNode;
		V5Query v5Query = drillLayoutNode.getV5Query();
		V5DataContainer v5DataContainer = drillLayoutNode.getV5Container();
		SelectedCell postDrillParent = drillLayoutNode.getPostDrillParent();
		Element rdiToUpdate = drillLayoutNode.getLayoutNodeElement();
		String hun = drillLayoutNode.getHUN();
		String dun = drillLayoutNode.getDUN();
		Element newDetailDataItem = null;
		
		// A summary node returns the related detail data item. This is null when the crosstab has
		// no related detail layout node.
		if (drillLayoutNode.isSummary()) { 
			Element relatedDetailDataItem = null;
			Element relatedDetailLayoutNode = drillLayoutNode.getRelatedDetailLayoutNodeForCrosstab();
			
			if (relatedDetailLayoutNode != null) {
				relatedDetailDataItem = createDetailElement(v5Query, postDrillParent, hun, dun, bDrillUpToRoot);
				addRDIToNewQueryItemMap(v5Query, relatedDetailLayoutNode, relatedDetailDataItem);
			}				
			if (drillLayoutNode.isDrillOnSingleDimensionNestedNode()) { 													
				// Here the nested drill-up result is not returned; only its map entries are used.
				collectRelatedNodesForSingleDimensionNestingOnDrillUp(v5DataContainer, rdiToUpdate, originalDrillUpSelectedCell, v5Query, postDrillParent, bDrillUpToRoot);
			} 
			else {   
				// The summary becomes a single member item for the post-drill parent.
				Element newSummaryDataItem = createSummaryElement(v5Query, postDrillParent.nodeDisplay, postDrillParent.nodeUse, hun, dun);
				addRDIToNewQueryItemMap(v5Query, rdiToUpdate, newSummaryDataItem);
			}		
			
			// Update layout references to the new data items
			updateRDIs(v5Query, v5DataContainer);
			return relatedDetailDataItem;			
		}
		
		boolean isDrillOnSingleDimensionNestedNode = drillLayoutNode.isDrillOnSingleDimensionNestedNode();
		if (isDrillUp() && isDrillOnSingleDimensionNestedNode) {
			newDetailDataItem = collectRelatedNodesForSingleDimensionNestingOnDrillUp(v5DataContainer, rdiToUpdate, originalDrillUpSelectedCell, v5Query, postDrillParent, bDrillUpToRoot);		
		} 
		else {                		
			Element relatedSummaryNode = drillLayoutNode.getRelatedSummaryLayoutNodeForCrosstab(rdiToUpdate, drillLayoutNode.getQueryItem().attributeValue("name"));
			
			if (isDrillOnSingleDimensionNestedNode) {
				collectRelatedNodesForSingleDimensionNestingOnDrillDown(v5DataContainer, postDrillParent, v5Query, rdiToUpdate);
			}
			
			newDetailDataItem = createDetailElement(v5Query, postDrillParent, hun, dun, bDrillUpToRoot);
			DimensionalOperations.doPreUpdateLayoutOperations(v5DataContainer, rdiToUpdate, postDrillParent, newDetailDataItem);
			// Unlike the chart path, the return value is ignored, so on drill up a breadcrumb
			// substitution does not change the returned detail item.
			addRDIToNewQueryItemMap(v5Query, rdiToUpdate, newDetailDataItem);
		            			
			if(!bDrillUpToRoot && relatedSummaryNode != null) {	                		
				Element newSummaryDataItem = createNewSummaryDataItem(v5Query, newDetailDataItem, drillLayoutNode.getQueryItem(), postDrillParent);  
				collectRelatedSummaryInfo(v5DataContainer, v5Query, relatedSummaryNode, newSummaryDataItem, newDetailDataItem);	                		
			}
		}
		// Update layout references to the new data items
		updateRDIs(v5Query, v5DataContainer);
		return newDetailDataItem;
	}
	  
	private void updateRDIs(V5Query v5Query, V5DataContainer v5DataContainer) {		
		
		// Gather layout nodes that refer to changed data items
		Iterator mapIterator = _rdiToNewQueryItemMap.entrySet().iterator();
		// All affected layout nodes are selected before any of them is rewritten. Rewriting first
		// would make later lookups by the old RDI miss nodes that were already moved.
		HashMap<String, List<Element>> rdiToNodesToUpdateMap = new HashMap<String, List<Element> >(); 
		
		while (mapIterator.hasNext()) { 
            Map.Entry<String, Element> pairs = (Map.Entry<String, Element>)mapIterator.next(); 
            String rdi = pairs.getKey();
            Element newQueryItem = pairs.getValue();
            if (v5DataContainer instanceof V5Chart) {
            	List<Element> layoutNodes = v5DataContainer.selectNodesInCurrentDomain("//V5X//ANYCHILD", "//V5X//EXCEPT_TAG", "propertyItem","//V5X//ATTR", "refDataItem", rdi);
            	rdiToNodesToUpdateMap.put(rdi, layoutNodes);
            }
            else {
            	List<Element> layoutNodes = v5DataContainer.selectNodesInCurrentDomain("//V5X//ANYCHILD", "//V5X//EXCEPT_TAG", "propertyItem","//V5X//OR","dataItemLabel","//V5X//ATTR", "refDataItem", rdi);            	
            	rdiToNodesToUpdateMap.put(rdi, layoutNodes);
            }
        } 	
		
		// Update references to new data items
		HashMap<String,String> oldRDIToNewRDIMap = new HashMap<String,String>();
		mapIterator = rdiToNodesToUpdateMap.entrySet().iterator();
		while (mapIterator.hasNext()) {
            Map.Entry<String, List<Element>> pairs = (Map.Entry<String, List<Element>>)mapIterator.next(); 
            String rdi = pairs.getKey(); 
            List<Element> nodesToUpdate = pairs.getValue();
            Iterator<Element> listItr = nodesToUpdate.iterator();
            while (listItr.hasNext()) {
            	Element layoutNodeToUpdate = listItr.next();
            	
            	// Summary layout nodes handled differently
            	if (_rdiToIsSummaryMap.containsKey(rdi)) {
            		String newSummaryRDI = updateSummaryNode(v5DataContainer, v5Query, layoutNodeToUpdate, _rdiToNewQueryItemMap.get(rdi));
            		if (newSummaryRDI != null) {
            			oldRDIToNewRDIMap.put(rdi, newSummaryRDI);
            		}
            	}
            	else {
            		String newNonSummaryRDI = updateNonSummaryNode(v5DataContainer, v5Query, layoutNodeToUpdate, _rdiToNewQueryItemMap.get(rdi));
            		// Every node under one old RDI gets the same new name, so overwriting this
            		// entry per node is harmless.
            		oldRDIToNewRDIMap.put(rdi, newNonSummaryRDI);
            	} 
            }
        }
		
		// Update named conditional styles and master detail links
		mapIterator = oldRDIToNewRDIMap.entrySet().iterator();
		while (mapIterator.hasNext()) {
            Map.Entry<String, String> pairs = (Map.Entry<String, String>)mapIterator.next(); 
            String originalRDIToUpdate = pairs.getKey(); 
            String newRDI = pairs.getValue();            
            updateNamedConditionalStyles(v5DataContainer, originalRDIToUpdate, newRDI);
            updateMasterDetailLinks(v5DataContainer, v5Query, originalRDIToUpdate, newRDI);
        }
	}
 
	/**
	 * Add a new data item to the query.
	 * @param v5Query V5 query to be acted on.
	 * @param postDrillParent Parent info for data item.
	 * @param hun HierarchyUniqueName of dimension.
	 * @param dun DimensionUniqueName of dimension.
	 * @param bDrillUpToRoot true only if we are being asked to drill up to the All member.
	 * @return Element created data item element in query.
	 * @throws ActionException 
	 */
	private Element createDetailElement(V5Query v5Query, SelectedCell postDrillParent, String hun, String dun, boolean bDrillUpToRoot) throws ActionException {
		Element newDataItem;
		
		// When drilling up to the root member we add a root members data item
		if (bDrillUpToRoot) {
        	// The root members item replaces the children set for a drill up to the root.
        	newDataItem = v5Query.getItemList().addDataItemRootMembers(postDrillParent.nodeDisplay, postDrillParent.nodeUse, hun, dun);
        	// If a node has drill up disabled then we remove the flag 
        	if(V5Drillability.isDrillUpDisabled(newDataItem)){
        		V5Drillability.clearDrillUpDisabled(v5Query, newDataItem);
        	}			
		} 
		else {
			// A member without children gets a single member item that cannot be drilled down
			// further, instead of an empty children set.
			if (!bDrillUpToRoot && !rapServiceManager.ifHasChild(v5Query, postDrillParent.nodeUse)) {
				newDataItem = v5Query.getItemList().addDataItemMember(postDrillParent.nodeDisplay, postDrillParent.nodeUse, hun, dun);
				V5Drillability.setDrillDownDisabled(v5Query, newDataItem);
				V5Drillability.setIsIsolated(newDataItem);
			}
			else {
				newDataItem = v5Query.getItemList().addDataItemChildrenSet(postDrillParent.nodeDisplay, postDrillParent.nodeUse, hun, dun);
			}			
		}
		return newDataItem;
	}

	/**
	 * Add a new summary data item to the query.
	 * @param v5Query V5 query to be acted on.
	 * @param itemName - Data item name
	 * @param itemMUN - Data item member unique name 
	 * @param hun HierarchyUniqueName of dimension.
	 * @param dun DimensionUniqueName of dimension.
	 * @return Element created data item element in query.
	 * @throws ActionException 
	 */
	private Element createSummaryElement(V5Query v5Query, String itemName, String itemMUN, String hun, String dun) throws ActionException {
		Element summaryElement = v5Query.getItemList().addDataItemMember(itemName, itemMUN, hun, dun);
        // Marks the item as the drill parent of the detail beside it.
        V5Drillability.setDrillParent(summaryElement);
        // If a node has drill up disabled then we remove the flag 
    	if(V5Drillability.isDrillUpDisabled(summaryElement)){
    		V5Drillability.clearDrillUpDisabled(v5Query, summaryElement);
    	}        
		return summaryElement;
	}
	  
	/**
	 *  Collect related summary info.
	 * @param v5DataContainer Report's data container.
	 * @param v5Query Report query. 
	 * @param summaryLayoutNodeToUpdate Summary layout node to update.
	 * @param newSummaryDataItem New summary query item (i.e, the parent for summary data item that was drilled on.)
	 * @param detailDataItem New detail query item (data item was drilled on)
	 * @throws ActionException
	 */
	private void collectRelatedSummaryInfo(V5DataContainer v5DataContainer, V5Query v5Query, Element summaryLayoutNodeToUpdate, Element newSummaryDataItem, Element detailDataItem) throws ActionException {
		// Callers may pass a null summary node when no related summary exists.
		if (summaryLayoutNodeToUpdate == null) {
			return;
		}
		
		// A summary already collected keeps its first mapping.
		if (_rdiToNewQueryItemMap.containsKey(summaryLayoutNodeToUpdate.attributeValue("refDataItem"))) {
			return;
		}		
		String summaryRDI = summaryLayoutNodeToUpdate.attributeValue("refDataItem");
		Element currentSummaryQueryItem = v5Query.getItemList().findItem(summaryLayoutNodeToUpdate.attributeValue("refDataItem"));	            	                			
		if (isEdgeSummary(currentSummaryQueryItem)) {
			// With useSetAggregation="false" the edge summary follows the detail item. Otherwise
			// it follows the new summary, falling back to the detail when no summary was created.
			Element summaryDataItem = "false".equals(currentSummaryQueryItem.attributeValue("useSetAggregation")) ? detailDataItem : newSummaryDataItem == null ? detailDataItem : newSummaryDataItem; 
			addRDIToNewQueryItemMap(v5Query, summaryLayoutNodeToUpdate, summaryDataItem);
			_rdiToIsSummaryMap.put(summaryRDI, true);
    		return;
		}			
		// newSummaryDataItem may be null here, for example from the nesting paths.
		// updateSummaryNode then only adds a breadcrumb to the node.
		addRDIToNewQueryItemMap(v5Query, summaryLayoutNodeToUpdate, newSummaryDataItem);	             			
		_rdiToIsSummaryMap.put(summaryRDI, true);
		return;			
	}

	/**
	 * Update summary data item element in query.
	 * 
	 * @param v5DataContainer v5DataContainer element
	 * @param v5Query V5 query.
	 * @param summaryLayoutNodeToUpdate Summary layout node to update.
	 * @param newSummaryDataItem - New data item into which we need to point our summary at 
	 * @return New RDI that we pointed summary data item at
	 */
	private String updateSummaryNode(V5DataContainer v5DataContainer, V5Query v5Query, Element summaryLayoutNodeToUpdate, Element newSummaryDataItem) {
		// Two types of summary data items -- edge summary item and regular summary item
    	Element currentSummaryQueryItem = v5Query.getItemList().findItem(summaryLayoutNodeToUpdate.attributeValue("refDataItem"));	            	                			
   	   	// For an edge summary the layout node keeps its refDataItem, and the summary query item's
   	   	// own refDataItem is repointed instead. So no RDI rename is reported.
   	   	if (isEdgeSummary(currentSummaryQueryItem)) {
   	   		updateDataItemDimensionalEdgeSummaryInfo(v5Query, summaryLayoutNodeToUpdate, currentSummaryQueryItem, newSummaryDataItem.attributeValue("name"));
   	   		return null;
   	   	}   
   	   	else if (newSummaryDataItem == null) {
   	   		// No new summary item exists, so the node keeps its RDI and only records it as a
   	   		// breadcrumb.
   	   		addBreadcrumbAttribute(summaryLayoutNodeToUpdate);
   	   		return null;
   	   	}
    	else {
    		return updateNonSummaryNode(v5DataContainer, v5Query, summaryLayoutNodeToUpdate, newSummaryDataItem);
    	}    	
	}
	
	private boolean isEdgeSummary(Element queryItem) {
		// Only these two summary kinds are edge summaries. dataItemMember, also listed in
		// _DataItemSummaryType, is not.
		return queryItem.getName().equals("dataItemDimensionalEdgeSummary") || queryItem.getName().equals("dataItemEdgeSummary"); 
	}

	/**
	 * Create a new summary data item element in query.
	 * @param v5Query V5 query.
	 * @param newDetailDataItem New detail data item created in query.
	 * @param oldDetailDataItem Old detail data item 
	 * @param postDrillParent Parent info for newly added data item (may be null).
	 * @return Element newly created summary data item element.
	 * @throws ActionException
	 */
	private Element createNewSummaryDataItem(V5Query v5Query, Element newDetailDataItem, Element oldDetailDataItem, SelectedCell postDrillParent) throws ActionException {
		// Stays null when postDrillParent is null or neither case applies. Callers treat null as
		// having no new summary.
		Element newSummaryDataItem = null;
		
		// Two cases create a new summary data item:
		if (postDrillParent != null) {
			// Case 1: member to children on same hierarchy -- we add a data item of type dataItemChildrenSet and another of type dataItemMember
			if (newDetailDataItem.getName().equals("dataItemChildrenSet")) {            						                							
				newSummaryDataItem = createSummaryElement(v5Query, postDrillParent.nodeDisplay, postDrillParent.nodeUse, postDrillParent.nodeHierarchyUniqueName, postDrillParent.nodeDimensionUniqueName);				                							                							
			}
													
			// Case 2: Member to children, but on use of members set
			if (newDetailDataItem.getName().equals("dataItemMember") && oldDetailDataItem.getName().equals("dataItemMemberSet")) {            						                							
				// newDetailDataItem is a dataItemMember representing the parent of what prior to this we had displayed in summary 
				MemberInfo parentInfo = getRapServiceManager().getAncestorInfo(v5Query, postDrillParent.nodeUse, 1);
				// We create a summary node at the parent's level
				if (parentInfo.isValid()){
					newSummaryDataItem = createSummaryElement(v5Query, parentInfo.getMemberCaption(), parentInfo.getMUN(), postDrillParent.nodeHierarchyUniqueName, postDrillParent.nodeDimensionUniqueName);			                							
				}													
			}
		}
		return newSummaryDataItem;
	}	
 
    /**
     * Adds drilled on member's RDI and corresponding new data item to _rdiToNewQueryItemMap.
     * @param v5Query V5 query.
     * @param chartOrXtabNodeMember Chart node member or xtab node member.
     * @param newQueryItem Newly created RDI member item in query 
     * @return newQueryItem
     */     
    private Element addRDIToNewQueryItemMap(V5Query v5Query, Element chartOrXtabNodeMember, Element newQueryItem) {
    	String originalRDIToUpdate = chartOrXtabNodeMember.attributeValue("refDataItem");
    	// Only the first mapping for an RDI is kept. Later calls return the passed item unchanged
    	// without registering it.
    	if (!_rdiToNewQueryItemMap.containsKey(originalRDIToUpdate)) {
    		if (isDrillUp()) {//newQueryItem is used to update layout of low level breadcrumbs only upon drill up
    			// The item named by the node's last breadcrumb, if it still exists in the query,
    			// replaces the new item. That way a drill up returns to the item used before the
    			// drill down.
    			Element breadcrumbQueryItem = getQueryItemForBreadcrumb(v5Query, chartOrXtabNodeMember);
    			if (breadcrumbQueryItem != null) {
    				newQueryItem = breadcrumbQueryItem;
    			}
    		}
			_rdiToNewQueryItemMap.put(chartOrXtabNodeMember.attributeValue("refDataItem"), newQueryItem);
		}
    	return newQueryItem;
	}

	/**
	 *  Update non-summary layout node to refer to newDataItem.
	 * @param v5DataContainer - data container represented as Element
	 * @param v5Query - query represented as V5Query
	 * @param layoutNodeToUpdate - layout node to be updated
	 * @param newDataItem  - new data item to be used in the update
	 * @return - RDI of node used as update
	 */
	private String updateNonSummaryNode(V5DataContainer v5DataContainer, V5Query v5Query, Element layoutNodeToUpdate, Element newDataItem) {		
		String originalRDIToUpdate = layoutNodeToUpdate.attributeValue("refDataItem");				
		String newDataItemName = newDataItem.attributeValue("name");   						
		updateLayoutReference(v5Query, layoutNodeToUpdate, newDataItemName);		
		// Re-read after updateLayoutReference, so it equals newDataItemName.
		String newRDI = layoutNodeToUpdate.attributeValue("refDataItem");
		newDataItem = v5Query.findItem(newRDI); 
		
		if(isDrillDown) { // record a drill reset from the original data item to the new one
			// Drill up records no reset, because it returns to a breadcrumb item instead.
			DimensionalOperations.addDrillReset(v5Query.findItem(originalRDIToUpdate), newDataItem);			
		}
		// The original RDI is kept in the node's propertyList so that data the container still
		// references stays available.
		addToPropertyListIfNeeded(v5DataContainer, layoutNodeToUpdate, originalRDIToUpdate);
		return newRDI;
	}

	/**
	 * For crosstab or chart nodes, we see whether original item name is attribute of crosstabNodeMember
	 * or chartNodeMember and if not, we add it.
	 * 
	 * @param v5DataContainer the v5DataContainer element (chart, crosstab, list)
	 * @param layoutNodeToUpdate layout node representing original drill on layout node
	 * @param originalRDIToUpdate RDI of our original drill on item
	 */
	private void addToPropertyListIfNeeded(V5DataContainer v5DataContainer,
			Element layoutNodeToUpdate, String originalRDIToUpdate) {

		// Only crosstab and chart node members carry a propertyList here; any other node is left
		// untouched.
		if (!("crosstabNodeMember".equals(layoutNodeToUpdate.getName()) ||
				"chartNodeMember".equals(layoutNodeToUpdate.getName()))) {
			return;
		}
		//see if the original item appears as attribute of propertyItem within propertyList
		Element propertyList = V5X.selectSingleNode(layoutNodeToUpdate, "//V5X//CHILD", "propertyList");
		if (propertyList != null) { //if propertyList in scope...
			// Skips adding an item when the original RDI is already listed, so no duplicates are
			// created.
			if (V5X.selectSingleNode(propertyList, "//V5X//CHILD", "propertyItem", "//V5X//ATTR", "refDataItem", originalRDIToUpdate) == null) {
				propertyList.addElement("propertyItem").addAttribute("refDataItem", originalRDIToUpdate);
			}
			return;
		}
		//if no property list then see if the container has report conditions or variables,
		// and if so create a new propertyItem
		if (v5DataContainer.selectSingleNode("reportCondition", "//V5X//OR","reportExpression") != null ||
				v5DataContainer.selectSingleNode("//V5X//ANYCHILD", "//V5X//ATTR_DEFINED","refVariable", "//V5X//EXCEPT_ANCESTOR","noDataHandler") != null) {
			
			layoutNodeToUpdate.addElement("propertyList").addElement("propertyItem").addAttribute("refDataItem", originalRDIToUpdate);
		}
		return;		
	}

	// we need to change all the instances of RDI under the master detail links to new data item RDI
	private void updateMasterDetailLinks(V5DataContainer v5DataContainer, V5Query v5Query, String originalRDIToUpdate, String newRDI) {
		// In the case of crosstab, masterDetailLinks node is a child of crosstabFactCell
		if (!(v5DataContainer instanceof V5Crosstab)) 
			return;
		// Crosstabs with a default measure are left unchanged.
		if ( v5DataContainer.getDefaultMeasure() != null) 
			return;
		// get all master detail links 
		List<Element> masterDetailLinksList = V5X.selectNodes(v5DataContainer.getContainerElement(), "//V5X//CHILD", "crosstabFactCell", "contents", "//V5X//ANYCHILD", "masterDetailLinks");
		
		if (masterDetailLinksList == null || masterDetailLinksList.size() == 0)
			return;
		
		for (Element masterDetailLinks : masterDetailLinksList) {
			// if there is no dataItemContext under masterDetailLinks then don't do anything
			Element masterDetailLinkDataItemContext = 
				V5X.selectSingleNode(masterDetailLinks, "dataItemContext", "//V5X//ATTR", "refDataItem", originalRDIToUpdate);
			
			if (masterDetailLinkDataItemContext == null) continue;
			// if the master detail link points to a different query then copy the query item
			V5DataContainer childContainer = V5DataContainerFactory.create(masterDetailLinks.getParent());
			V5Query v5QueryChild = childContainer.getV5Query();
			// A child on the same query already sees the new item through that query, so only
			// children on another query are changed.
			if (v5QueryChild.getQueryName().equals(v5Query.getQueryName())) continue;

			List<Element> layoutNodesToUpdate = V5X.selectNodes(childContainer.getContainerElement(),
				    "//V5X//CHILDATTR" , "refDataItem", originalRDIToUpdate);
			for (Element layoutNodeToUpdate : layoutNodesToUpdate) {
				// copy the query item to v5QueryChild
				Element dataItem = v5Query.findItem(newRDI);
				// The child query cannot see the parent query's items, so a copy of the new item
				// is added to it before the node is repointed.
				v5QueryChild.getItemList().addDataItem(dataItem.createCopy());
				layoutNodeToUpdate.addAttribute("refDataItem", newRDI);
			}
		}
	}
	
    /*
     * Edge summary items: on drill up the last breadcrumb of the layout node is removed,
     * on drill down the summary's current RDI is stored as a new breadcrumb on the layout node.
     * The summary item is then pointed at the new RDI.
     */
    private void updateDataItemDimensionalEdgeSummaryInfo(V5Query v5Query, Element layoutNodeToUpdate, Element currentSummaryDataItem, String newRDI) {
    	// This is the RDI held by the summary query item, not by the layout node.
    	String originalRDI = currentSummaryDataItem.attributeValue("refDataItem"); 
    	if (isDrillUp()) {    		
    		String breadCrumb = getLastBreadCrumb(v5Query, layoutNodeToUpdate);    		
    		if (breadCrumb != null) {    			
    			V5SpecHelper.removeXMLAttribute(layoutNodeToUpdate, breadCrumb);
    		}
    	}
    	else if (isDrillDown && 
    			(layoutNodeToUpdate.getName().equals("chartNodeMember") ||   			
    			layoutNodeToUpdate.getName().equals("crosstabNodeMember"))) // update breadcrumbs
    	{	 
    		// On drill down the summary's previous RDI is saved as the node's next breadcrumb, so
    		// a later drill up can go back to it.
    		V5SpecHelper.setXMLAttribute(layoutNodeToUpdate, DimensionalOperations.getNextBreadCrumbName(layoutNodeToUpdate), originalRDI, "no");
    	}
    	// change the summary's RDI
		currentSummaryDataItem.addAttribute("refDataItem", newRDI);
    }
    
    private String getLastBreadCrumb(V5Query v5Query, Element layoutNodeToUpdate) {
    	// Side effect: when the breadcrumb names an existing query item, that breadcrumb attribute
    	// is removed. The item name is returned, not the attribute name.
    	String breadCrumbName = DimensionalOperations.getLastBreadCrumbName(layoutNodeToUpdate);
    	if (breadCrumbName != null) {
    		String drillUpItemName = V5SpecHelper.getXMLAttribute(layoutNodeToUpdate, breadCrumbName);
			if (drillUpItemName != null && v5Query.findItem(drillUpItemName) != null) {
				V5SpecHelper.removeXMLAttribute(layoutNodeToUpdate, breadCrumbName);
				return drillUpItemName;
			}
    	}
    	return null;
    }
    
    /*
     * Points the layout node at the new data item, removing the last breadcrumb on drill up
     * and adding a breadcrumb for the current RDI on drill down.
     */
    private void updateLayoutReference(V5Query v5Query, Element rdiToUpdate, String newDataItemName) {
    	if (isDrillUp()) {
    		// The value returned is the item name. getLastBreadCrumb has already removed the
    		// breadcrumb attribute itself.
    		String breadCrumbName = getLastBreadCrumb(v5Query, rdiToUpdate);   
			if (breadCrumbName != null) {
    			V5SpecHelper.removeXMLAttribute(rdiToUpdate, breadCrumbName);
    		}
    	}
    	
		if (isDrillDown && // update breadcrumbs
			(rdiToUpdate.getName().equals("chartNodeMember") ||   			
			rdiToUpdate.getName().equals("crosstabNodeMember") || 
			rdiToUpdate.getName().equals("vizCategoryDataItem"))) {
			// Must run before refDataItem is overwritten below, because it stores the current
			// refDataItem as the breadcrumb.
			addBreadcrumbAttribute(rdiToUpdate);
		}
		rdiToUpdate.addAttribute("refDataItem", newDataItemName);
    }
    
    /*
     * we need to update the refDataItem attribute of all the nodes in namedConditionalStyles referring to the original RDI
     */
    private void updateNamedConditionalStyles(V5DataContainer v5DataContainer, String originalRDIToUpdate, String newRDI) {
    	// the nodes are searched in the report's namedConditionalStyles section
    	Document doc = v5DataContainer.getContainerElement().getDocument();
    	// Searches the whole report document, not just this container.
    	List<Element> conditionalDataItems = V5X.selectNodes(doc, "//V5X//SUBSELECT", 
    		"//V5X//CHILD", "report", "namedConditionalStyles", "//V5X//ANYCHILD", "//V5X//CHILDATTR", "refDataItem", originalRDIToUpdate);
    	if (conditionalDataItems == null || conditionalDataItems.size() == 0) {
    		return;
    	}
    	for (Element conditionalDataItem : conditionalDataItems) {
    		conditionalDataItem.addAttribute("refDataItem", newRDI);    		
    	}
    }
    
    /*
     * Having a layout node, put its RDI (primary attribute) in a breadcrumb attribute
     * named by the next breadcrumb name.
     */
    private void addBreadcrumbAttribute(Element rdiToUpdate) {
    	// Reads the current refDataItem, so callers must call this before they repoint the node.
    	String oldRDI = rdiToUpdate.attributeValue("refDataItem");// add the old rdi as breadcrumb    	    			
    	V5SpecHelper.setXMLAttribute(rdiToUpdate, DimensionalOperations.getNextBreadCrumbName(rdiToUpdate), oldRDI, "no");
    }
    
    /**
     * Return query item representing previously selected data item.
     * @param v5Query V5 query to be acted on.
     * @param rdiNodeToUpdate RdiNode whose attribute containing our query item name.
     * @return Element representing our query item if it exists; null if it doesn't exist. 
     */
    public Element getQueryItemForBreadcrumb(V5Query v5Query, Element rdiNodeToUpdate) {
    	Element dataItemElement = null;   
    	if (rdiNodeToUpdate == null) {
    		return null;
    	}
    	// Unlike getLastBreadCrumb, this leaves the breadcrumb attribute in place.
    	String breadCrumbName = DimensionalOperations.getLastBreadCrumbName(rdiNodeToUpdate);
    	if (breadCrumbName != null) {   			
    		String drillUpItemName = V5SpecHelper.getXMLAttribute(rdiNodeToUpdate, breadCrumbName);
    		// A breadcrumb naming an item no longer in the query yields null.
    		if (drillUpItemName != null && v5Query.findItem(drillUpItemName) != null) {
    			dataItemElement = v5Query.findItem(drillUpItemName);
    		}
    	}
    	return dataItemElement;	
    }

    // ===========================================================================================
    // START CODE FOR SINGLE DIMENSION NESTING
    // ===========================================================================================  
	/**
	 * Handles drill down on a node in a nested location.
	 */

	private void collectRelatedNodesForSingleDimensionNestingOnDrillDown(V5DataContainer container, SelectedCell postDrillParent, V5Query v5Query, Element nodeToDrillOn) throws ActionException {
		//  for a node to drill on, get all its nodes in the same hierarchy
		List<Element> nestedNodesInSameHierarchy = container.getNestedLocationWithSameHUN(v5Query, nodeToDrillOn, postDrillParent.nodeHierarchyUniqueName);
		
		// Without nested nodes in the same hierarchy there is nothing beyond the drilled node to
		// update.
		if (nestedNodesInSameHierarchy == null || nestedNodesInSameHierarchy.size() == 0) {
			return;
		}
		
		// all nested nodes 1 to n-1 will be updated
		int ancestorLevels = nestedNodesInSameHierarchy.size() - 1;
		
		// now, get all the cells for ancestor members corresponding to the levels above from the drilled on cell, 
		//e.g. if there are two nested nodes, get 1 ancestor: if three nested, get two ancestors, etc.
		List<MemberInfo> ancestorsInfo = getRapServiceManager().getAncestorsInfo(v5Query, postDrillParent.nodeUse, 1, ancestorLevels);

		// If the drilled on member has children, the nested nodes get new member data items;
		// otherwise they only get a breadcrumb attribute.
		boolean bSelectedMemberHasChildren = rapServiceManager.ifHasChild(v5Query, postDrillParent.nodeUse);
		
		// calculate the cell, associated with each of the rdi order, from 0 to n-1
		//   and update the node with that ordinal order with the data item with that cell
		for (int ancestorLevel = 0; ancestorLevel < ancestorLevels; ancestorLevel++) {
			Element newDataItem; 
			// Loop index k updates nested node k+1.
			Element nodeToBeUpdated = nestedNodesInSameHierarchy.get(ancestorLevel + 1);
			
			// get the existing query item for the current member for the existing node 
			Element oldDetailDataItem	= v5Query.findItem(nodeToBeUpdated.attributeValue("refDataItem"));
			String itemName = oldDetailDataItem.attributeValue("name");
			// in crosstab, we have to get related summary node for the node in nested location, if any. 
			Element relatedSummaryNode = container instanceof V5Crosstab ?
					_drillLayoutNode.getRelatedSummaryLayoutNodeForCrosstab(nodeToBeUpdated, itemName) : null;
			
			// if the drilled on member has children, the first node gets the drilled on member, the others its ancestors
			if (bSelectedMemberHasChildren) {				
				// For example, with 3 nested nodes, node 1 gets the drilled member labelled with
				// ancestor 0, and node 2 gets ancestor 0 labelled with ancestor 1.
				if (ancestorLevel == 0) {
					newDataItem = v5Query.getItemList().addDataItemMember(postDrillParent.nodeDisplay, postDrillParent.nodeUse,
							postDrillParent.nodeHierarchyUniqueName, postDrillParent.nodeDimensionUniqueName);
				}				
				else {
					MemberInfo ancestorInfo = ancestorsInfo.get(ancestorLevel - 1);
					newDataItem = v5Query.getItemList().addDataItemMember(ancestorInfo.getMemberCaption(), ancestorInfo.getMUN(),
							postDrillParent.nodeHierarchyUniqueName, postDrillParent.nodeDimensionUniqueName);
				}			
				// the caption of the corresponding ancestor becomes the label of the new data item
				String newDataItemLabel = ancestorsInfo.get(ancestorLevel).getMemberCaption();
				newDataItem.addAttribute("label", newDataItemLabel);
				addRDIToNewQueryItemMap(v5Query, nodeToBeUpdated, newDataItem);
				if (relatedSummaryNode != null) {
					// Null summary: an edge summary follows newDataItem, and any other summary
					// gets only a breadcrumb.
					collectRelatedSummaryInfo(container, v5Query, relatedSummaryNode, null, newDataItem);
				}
			}
			else {
				// do not create a query item (data item), only add a breadcrumb
				addBreadcrumbAttribute(nodeToBeUpdated);
				if (relatedSummaryNode != null) {  // put the breadcrumb, points to the name of the node's data item
					// The breadcrumb stores the node's current item name before that node is
					// repointed.
					V5SpecHelper.setXMLAttribute(relatedSummaryNode, DimensionalOperations.getNextBreadCrumbName(relatedSummaryNode), itemName, "no");
				}
			}
		}
	}
 
	/**
	 * Handles drill up on a node for which we process an entire nest of nodes.
	 * @param v5DataContainer -- the v5DataContainer element (chart, crosstab, list)
	 * @param drilledOnLayoutNode -- layout node that was drilled on
	 * @param cellToDrillUp -- info for node that was drilled up on 
	 * @param v5Query -- v5 query to be changed
	 * @param postDrillParent -- info for parent of node that was drilled up on 
	 * @param bDrillUpToRoot -- Are we drilling up to root member in a crosstab or chart?
	 * @return new detail data item, or null if there are fewer than two nested levels
	 * @throws ActionException
	 */
	private Element collectRelatedNodesForSingleDimensionNestingOnDrillUp(V5DataContainer v5DataContainer, Element drilledOnLayoutNode, SelectedCell cellToDrillUp, V5Query v5Query, SelectedCell postDrillParent, boolean bDrillUpToRoot)
		throws ActionException {
		
		boolean bUpdateDetailNodes = false;
		// get all the nodes of the same hierarchy from the nested location of the drilled on node
		List<Element> nestedNodesInSameHierarchy = v5DataContainer.getNestedLocationWithSameHUN(v5Query, drilledOnLayoutNode, cellToDrillUp.nodeHierarchyUniqueName);
		
		// total number of nodes in nesting
		int noOfNestedLevels = nestedNodesInSameHierarchy.size();
		
		// A single level needs no nest handling. Null is returned, so the chart drill-up path also
		// returns null.
		if (noOfNestedLevels < 2) {
			return null;
		}

        List<SelectedCell> definingCells = _drillLayoutNode.getDefiningCellsFromSameHierarchy(cellToDrillUp);
        int iDefiningCellsSize = definingCells.size();
        int ancestorLevels = noOfNestedLevels - 1;
        
        // Starts one level higher when each ancestor level has a defining cell and this is not a
        // drill up to the root.
        int startAncestorLevel = ancestorLevels == iDefiningCellsSize && !bDrillUpToRoot ? 2 : 1;
        // The loop reads index ancestorLevels through the label lookup, so this list must hold at
        // least noOfNestedLevels entries.
        List<MemberInfo> ancestorsInfo = getRapServiceManager().getAncestorsInfo(v5Query, cellToDrillUp.nodeUse, startAncestorLevel, noOfNestedLevels);
		
        MemberInfo detailMemberInfo = ancestorsInfo.get(0);
		// Node 0 gets the detail item built from ancestor 0. Node k (k ≥ 1) gets ancestor k-1,
		// labelled with ancestor k.
		Element detailNode = nestedNodesInSameHierarchy.get(0);
		Element newDetailDataItem = getQueryItemForDrilledOnNode(v5DataContainer, drilledOnLayoutNode, cellToDrillUp, v5Query, detailNode, detailMemberInfo);
		addRDIToNewQueryItemMap(v5Query, detailNode, newDetailDataItem);
		// Still the old item, since refDataItem is not rewritten until updateRDIs.
		Element oldDetailQueryItem = v5Query.findItem(nestedNodesInSameHierarchy.get(0).attributeValue("refDataItem"));
		String oldDetailQueryItemName = oldDetailQueryItem.attributeValue("name");
		Element relatedSummaryNode = _drillLayoutNode.getRelatedSummaryLayoutNodeForCrosstab(nestedNodesInSameHierarchy.get(0), oldDetailQueryItemName);
		// Null when postDrillParent is null or no case applies; collectRelatedSummaryInfo handles
		// that.
		Element newSummaryDataItem = createNewSummaryDataItem(v5Query, newDetailDataItem, oldDetailQueryItem, postDrillParent);
		collectRelatedSummaryInfo(v5DataContainer, v5Query, relatedSummaryNode, newSummaryDataItem, newDetailDataItem);
		
		// now, update all other nodes going UP in the tree
		// first ancestor starts with index 0, and corresponds to node with index 1
		for (int ancestorLevel = 0; ancestorLevel < ancestorLevels; ancestorLevel++) {
			
			MemberInfo ancestorInfo = ancestorsInfo.get(ancestorLevel);
			Element newDataItem = v5Query.getItemList().addDataItemMember(
					ancestorInfo.getMemberCaption(), ancestorInfo.getMUN(),
					cellToDrillUp.nodeHierarchyUniqueName, cellToDrillUp.nodeDimensionUniqueName);
			
			String newDataItemLabel = ancestorsInfo.get(ancestorLevel + 1).getMemberCaption();		
			
			// store the caption of the next ancestor as label
			newDataItem.addAttribute("label", newDataItemLabel);		
			Element nodeToBeUpdated = nestedNodesInSameHierarchy.get(ancestorLevel +  1);	
			String queryItemName = v5Query.findItem(nodeToBeUpdated.attributeValue("refDataItem")).attributeValue("name");
			
			// related summary nodes are only looked up in a crosstab
			Element relatedSummaryNodeForAncestor = (v5DataContainer instanceof V5Crosstab) ? _drillLayoutNode.getRelatedSummaryLayoutNodeForCrosstab(nodeToBeUpdated, queryItemName) : null;								
			addRDIToNewQueryItemMap(v5Query, nodeToBeUpdated, newDataItem);	
			if (relatedSummaryNodeForAncestor != null) {
				collectRelatedSummaryInfo(v5DataContainer, v5Query, relatedSummaryNodeForAncestor, null, newDataItem);    
			}
		}
		return newDetailDataItem;
	}
	
	/**
	 * Get a query item representing the dropped parent data item.
	 * @param v5DataContainer v5 data container 
	 * @param layoutNodeToDrillOn Layout node that was drilled on.
	 * @param cellToDrillUp Selected cell to drill up from.
	 * @param v5Query V5 query.
	 * @param detailNode Detail layout node of the nest.
	 * @param detailMemberInfo Parent info for drilled up node.
	 * @return Element representing new data item.
	 */
	private Element getQueryItemForDrilledOnNode(V5DataContainer v5DataContainer, Element layoutNodeToDrillOn, SelectedCell cellToDrillUp, V5Query v5Query, Element detailNode, MemberInfo detailMemberInfo) throws ActionException {
		Element newQueryItem = null;
   		// If the selected member is a summary, the drill up is from a crosstab summary.
		if (v5DataContainer instanceof V5Crosstab && _drillLayoutNode.isSummary()) {
			newQueryItem = createSummaryElement(v5Query, detailMemberInfo.getMemberCaption(), detailMemberInfo.getMUN(), cellToDrillUp.nodeHierarchyUniqueName, cellToDrillUp.nodeDimensionUniqueName);
		} else {
			newQueryItem =  v5Query.getItemList().addDataItemChildrenSet(
					detailMemberInfo.getMemberCaption(), detailMemberInfo.getMUN(),
					cellToDrillUp.nodeHierarchyUniqueName, cellToDrillUp.nodeDimensionUniqueName);
			
			DimensionalOperations.doPreUpdateLayoutOperations(v5DataContainer, layoutNodeToDrillOn, cellToDrillUp, newQueryItem);
		}
		return newQueryItem;
	}	
    // ===========================================================================================
    // END SINGLE DIMENSION NESTING
    // =========================================================================================== 
		
	/**
	 * @return Returns the rapServiceManager.
	 */
	private RapServiceRequestManager getRapServiceManager() {
		return rapServiceManager;
	}
}
