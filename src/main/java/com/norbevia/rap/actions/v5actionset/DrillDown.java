package com.norbevia.rap.actions.v5actionset;

import com.norbevia.rap.actions.BaseAction;
import com.norbevia.rap.actions.ISelectionManager;
import com.norbevia.rap.actions.SelectedCell;
import com.norbevia.rap.actions.SelectionContextManager;
import com.norbevia.rap.actions.v5spechelpers.DimensionalOperations;
import com.norbevia.rap.actions.v5spechelpers.MemberInfo;
import com.norbevia.rap.actions.v5spechelpers.V5ContainerInDomainIterator;
import com.norbevia.rap.actions.v5spechelpers.V5Crosstab;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainer;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainerFactory;
import com.norbevia.rap.actions.v5spechelpers.V5DrillUpDownWithBehaviors;
import com.norbevia.rap.actions.v5spechelpers.V5Drillability;
import com.norbevia.rap.actions.v5spechelpers.V5List;
import com.norbevia.rap.actions.v5spechelpers.V5Query;
import com.norbevia.rap.actions.v5spechelpers.V5QueryItem;
import com.norbevia.rap.actions.v5spechelpers.V5SpecHelper;
import com.norbevia.rap.actions.v5spechelpers.V5X;
import com.norbevia.rap.controller.RAPConfigProperties;
import com.norbevia.rap.exceptions.ActionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public class DrillDown extends BaseAction
{	
	/**
	 * Holds drill state between calls, such as the single-dimension nested-node flag, for the
	 * lifetime of this action.
	 */
	private DimensionalOperations dimensionalOperations = new DimensionalOperations(this);
    public DrillDown ()
    {
        super();
    }
	
	public void apply(Document reportToModify, Element actionArgs) throws ActionException
    {
		super.apply(reportToModify, actionArgs);
	
		//initialize the new drill rules unless backwards compatible drilling is enabled
		if (!RAPConfigProperties.isBackwardsCompatibleDrillEnabled())
    	{
    		dimensionalOperations.initializeNewDrillRules(true);
    	}
		V5DataContainer dataContainer = V5DataContainerFactory.create(reportToModify.getRootElement(), 
						getActionArguments().getArgument("id"));        
        ISelectionManager selMgr = new SelectionContextManager();
        ArrayList selectedCells = selMgr.loadSelectedCells(actionArgs.element("selection"));
        
        // A reset returns before any selection is processed. It works on every query in the
        // report, filtered only by HUN.
        if ("resetDimension".equals(actionArgs.elementText("action")))
        {
	    	HashSet<String> hunsToReset = null;
	
	    	Element huns = actionArgs.element( "HUNS" );
	    	// dom4j returns an empty list rather than null when there are no HUN children. So an
	    	// HUNS element with no HUN entries gives an empty set, and drillResetItems then skips
	    	// every item. Only an absent HUNS element leaves the set null, which means all
	    	// hierarchies are reset.
	    	if( huns != null && huns.elements( "HUN" ) != null )
	    	{
	    		hunsToReset = new HashSet< String >();
	    		List<Element> hunElements = huns.elements( "HUN" );
	    		for( Element hunElement : hunElements ){
	    			hunsToReset.add( hunElement.getText() );
	    		}
	    	}
	    	
	    	doDrillReset( reportToModify, hunsToReset );
	    	return;
        }
        
        //loop through set of selections
        for (int i=0; i<selectedCells.size(); i++)
        {
    		List<SelectedCell> cellsToDrill = DimensionalOperations.buildSelectedCellsToDrill(
    				(SelectedCell)selectedCells.get( i ), actionArgs.elementText( "userSelectedDrillItem" ) , dataContainer );
    		
    		for( SelectedCell cellToDrill : cellsToDrill ){
    			
    			if( !DimensionalOperations.isDrillableMember( cellToDrill ) ){
    				continue;
    			}

    	        V5DrillUpDownWithBehaviors drillUpDownHelper = new V5DrillUpDownWithBehaviors(this, reportToModify, cellToDrill);
    			// Authored drill behaviors take precedence over the generic drill for this cell.
    			if (drillUpDownHelper.shouldUseAuthoredDrillBehaviors())
    			{
    				drillUpDownHelper.applyAuthoredDrillBehaviors("DrillDown");
    				continue;
    			}
	    			
   				//revert to the regular set for backwards compatible drilling
	           	if (RAPConfigProperties.isBackwardsCompatibleDrillEnabled())
	           	{
	           		drillUpDownHelper.revertToRegularSet();	            			
	           	}
    	        
	    		drillDownWithoutBehaviours( reportToModify, cellToDrill );	        	
    				
	        }
        }
    }
	
    /**
	 * Reset drill dimensions, returning to original context based on the authored report.
	 * 
	 * It will move memberset and expressions back to their original state.
	 * 
	 * @param reportToModify report to reset
	 * @param hunsToReset hierarchy unique names to reset, or null to reset all
	 */
	private void doDrillReset( Document reportToModify, HashSet< String > hunsToReset )
	{
		// A report with no queries has nothing to reset.
		List<Element> queryNodes = V5Query.getQueryNodes( reportToModify.getRootElement() );
		if( queryNodes == null ){
			return;
		}
		
		for(Element queryNode : queryNodes)
		{
			// Items are reset before expressions, query by query.
			drillResetItems( reportToModify, queryNode, hunsToReset );
			drillResetExpressions( queryNode, hunsToReset );
		}
	}

	/**
	 * Drill Reset Items.
	 * 
	 * Get items that have a RAP_DrillResetItem attribute.
	 * 
	 * Then fix up the refdataitem on all the containers that match the refDataItem.
	 */
	private void drillResetItems( Document reportToModify, Element queryNode, HashSet< String > hunsToReset )
	{
		//get all of the items that were deleted.
		List<Element> resetNodes = V5X.selectNodes( queryNode, 
			"//V5X//CHILD", "selection",
			"//V5X//ANY", "XMLAttribute",
			"//V5X//ATTR", "name", "RAP_DrillResetItem");

		if( resetNodes!=null && resetNodes.size()>0 )
		{
			//for each of the deleted containers, get the item's name.  
			//Find that item name in all the containers, and set it back to its original.
			for (Element resetNode : resetNodes) 
			{
				// get the item that was deleted -- 2 levels up will do it
				Element containingItem = resetNode.getParent().getParent();
				
				// When a HUN filter is given, only items in those hierarchies are reset.
				if( hunsToReset != null && !hunsToReset.contains( V5QueryItem.getHun( containingItem ) ) ){
					continue;
				}
				//get the data containers that need to be updated
				List<Element> dataContainersToReset = V5SpecHelper.getLayoutComponentsByQuery(reportToModify.getRootElement(), 
															queryNode.attributeValue("name"));
				
				//now 'replace' it in each container.
				//find these items by refDataItem
				String itemNameToReset = containingItem.attributeValue("name");							
				
				for (Element dataContainerToReset : dataContainersToReset) 
				{
					V5DataContainer container = V5DataContainerFactory.create(dataContainerToReset);
					List<Element> itemsWithRefDataItem = container.selectNodes("//V5X//ANYCHILD", "//V5X//ATTR","refDataItem", itemNameToReset);
	
					if (itemsWithRefDataItem != null)
					{
						for (Element itemWithRefDataItem : itemsWithRefDataItem) 
						{
							// An empty stored value means the item had no original to go back to.
							// Crosstab node members that reference it are deleted, and any other
							// referencing elements are left as they are. The cast relies on
							// crosstabNodeMember elements only occurring in a crosstab container.
							if ("".equals(resetNode.attributeValue("value")))
							{
								if ("crosstabNodeMember".equals( itemWithRefDataItem.getName() ))
								{
									((V5Crosstab)container).deleteCrosstabNodeMember( itemWithRefDataItem );
								}
							}
							else 
							{
								// set refDataItem to original item id.
								itemWithRefDataItem.addAttribute("refDataItem", resetNode.attributeValue("value"));
							}
						}
					}
				}
	
				// clear up the item that was deleted
				V5SpecHelper.removeXMLAttribute(containingItem, "RAP_DrillResetItem");
			}
		}
	}
	
	/**
	 * Drill Reset Expressions.
	 * 
	 * Find any expressions that may have been changed due to a reference to a memberset.
	 */
	private void drillResetExpressions( Element queryNode, HashSet< String > hunsToReset)
	{
		List<Element> resetExpressions = V5X.selectNodes( queryNode, 
			"//V5X//CHILD", "selection",
			"//V5X//ANY", "XMLAttribute",
			"//V5X//ATTR", "name", "RAP_DrillResetExpression");

		if( resetExpressions!=null && resetExpressions.size()>0 )
		{
			for (Element resetExpression : resetExpressions) 
			{
				Element containingItem = resetExpression.getParent().getParent();
				// When a HUN filter is given, only expressions in those hierarchies are reset.
				if( hunsToReset != null && !hunsToReset.contains( V5QueryItem.getHun( containingItem ) ) ){
					continue;
				}
				String resetExpressionStr = resetExpression.attributeValue("value");
				
				Element expressionNode = containingItem.element("expression");
				if (expressionNode !=null && resetExpressionStr!=null)
				{
					expressionNode.setText(resetExpressionStr);
					
					// The expression marker is removed only when the expression was restored.
					// RAP_HUN is removed in every case.
					V5SpecHelper.removeXMLAttribute(containingItem, "RAP_DrillResetExpression");
				}
				V5SpecHelper.removeXMLAttribute(containingItem, "RAP_HUN");
			}
		}
		
	}

	//does the drill operation with no drill explorations
    public void drillDownWithoutBehaviours(Document reportToModify, SelectedCell selectedCell) 
    		throws ActionException
    {
	    //check for rap-internal:linked drill items and drill using those
	    Element matchingLinkedDrillItem = V5SpecHelper.getLinkedDrillItem(reportToModify, selectedCell.queryName, selectedCell.nodeName);	        				        			            			
		if (matchingLinkedDrillItem == null)
		{    			
			drillDownWithoutBehavioursAllContainersOfSameQuery(reportToModify, selectedCell);
		}
		else //we have a drill item
		{
		    // Every sibling of the matching linked drill item is drilled, the match included. The
		    // caller's selectedCell is overwritten for each one, so after the loop it holds the
		    // last sibling's query, item and node type.
		    List<Element>  linkedDrillItemElements = matchingLinkedDrillItem.getParent().elements();
		    for (Element linkedDrillItem : linkedDrillItemElements)
		    {       			 		    			    	
				//set the new drill situation
				selectedCell.nodeName = linkedDrillItem.attributeValue("refDataItem");
				selectedCell.queryName = linkedDrillItem.attributeValue("refQuery");
				// Linked drill targets are always drilled as members by unique name.
				selectedCell.nodeType = "memberUniqueName";	
				
				V5DrillUpDownWithBehaviors drillUpDownHelper = new V5DrillUpDownWithBehaviors(this, reportToModify, selectedCell);
				if (drillUpDownHelper.shouldUseAuthoredDrillBehaviors())
				{
					drillUpDownHelper.drillOnMemberSet("DrillDown");
				}
				else
				{				
					//then actually do drill-down
					Collection<Element> createdDataItems = drillDownWithoutBehavioursAllContainersOfSameQuery(reportToModify, selectedCell);				
					if (!createdDataItems.isEmpty())
					{
						// Only the name of the first created data item is written back. The linked
						// item then follows that item on the next drill.
						String newDataItemName = ((Element)createdDataItems.iterator().next()).attributeValue("name");
						linkedDrillItem.addAttribute("refDataItem", newDataItemName);
					}        				            			
				}
		    }
	    }//end if matchingLinkedDrillItem        	
    }
    
    /**
     * Drills every container that uses the selected cell's query and returns the data items
     * created in all of them.
     */
    public Collection<Element> drillDownWithoutBehavioursAllContainersOfSameQuery(Document reportToModify, SelectedCell selectedCell) throws ActionException
    {
		//for each container (crosstab / list / chart) on the page
		//change the member set to the selected member
		//change on ALL items in the same query
		V5ContainerInDomainIterator containerInDomainIter = new V5ContainerInDomainIterator(reportToModify, selectedCell.queryName);

		Collection<Element> allCreatedDataItems = new ArrayList<Element>();
		boolean bIsDrillOnInitialXtabOrChartContainer = true;
		while(containerInDomainIter.hasNext())
		{
			V5DataContainer dataContainer = containerInDomainIter.next();		
			// Containers whose element is no longer attached to a document are skipped.
			if (dataContainer != null && dataContainer.getContainerElement().getDocument() != null )
			{
	            V5Query query = dataContainer.getV5Query();	            
	            // get the hierarchy and dimension unique names for the selected cell
	            selectedCell.nodeHierarchyUniqueName = DimensionalOperations.getHUN(query, selectedCell);
	            selectedCell.nodeDimensionUniqueName = DimensionalOperations.getDUN(query, selectedCell);
	
	            dataContainer.setActionEnv(getEnv());
	            if (dataContainer instanceof V5List)
	            {
	            	Element detailDataItem = doDrillDownOnList((V5List)dataContainer, selectedCell);
	            	if (detailDataItem != null)
	            	{
	            		allCreatedDataItems.add(detailDataItem);
	            	}
	            }
	            else // Crosstab or Chart
	            {		        	
		            // The drillability check applies only to crosstabs and charts. Lists are
		            // drilled without it.
		            if( !DimensionalOperations.isDrillableMember( selectedCell ) ){		
	    		        continue;
	    	        }
		                		    	        
	            	Element nodeToDrillOn = getNodeToDrillOn(selectedCell, allCreatedDataItems, dataContainer);
	
	        		// this container has nothing to update, move to the next one
	        		if( nodeToDrillOn == null ){
	        			continue;
	        		}
	        		
	            	Collection<Element> createdDataItems = drillDownOnCrosstabOrChart(dataContainer, selectedCell, nodeToDrillOn);
	            	allCreatedDataItems.addAll(createdDataItems);
	            }
	        }
		}    
		return allCreatedDataItems;
    }


	/**
	 * Get proper node to work on.
	 */
	private Element getNodeToDrillOn( SelectedCell selectedCell, Collection<Element> allCreatedDataItems, V5DataContainer dataContainer ) throws ActionException
	{
    	Element nodeToDrillOn;
    	// A null node means this container has nothing to drill, and the caller skips it.
    	nodeToDrillOn = dimensionalOperations.createDrillUpCellToEdge(dataContainer, selectedCell);
    	if ( nodeToDrillOn != null)
    	{
    		// This call sets the state that getIsDrillOnSingleDimensionNestedNode reads next, so
    		// the two must stay in this order.
    		dimensionalOperations.setIsDrillOnSingleDimensionNestedNode(dataContainer, nodeToDrillOn, selectedCell, dataContainer.getV5Query());
    		// if there are more than 1 dimensions in this tree, we do not get the highest node in the current case
    		if (!dimensionalOperations.getIsDrillOnSingleDimensionNestedNode())
    		{
    			// when we do have nested nodes, we have to get the highest member of the hierarchy tree with the same hierarchyUniqueName 
    			// to apply the drillDown on all of them
    			nodeToDrillOn = 
    				dimensionalOperations.getHighestNestedNodeWithSameHun(nodeToDrillOn, selectedCell, dataContainer.getV5Query());
    		}
    	}
		return nodeToDrillOn;
	}

	
   	private Collection<Element> drillDownOnCrosstabOrChart(V5DataContainer dataContainer, SelectedCell selectedCell, Element nodeToDrillOn) throws ActionException  
	{
    	Collection<Element> createdDataItems = new ArrayList<Element>();
    	Element createdDataItem;
		// A drill down never drills up to the root.
		boolean bDrillUpToRoot = false;
		createdDataItem =
			dimensionalOperations.doDrillOnCrosstabOrChart(dataContainer, nodeToDrillOn, selectedCell, null, bDrillUpToRoot); 	        		        	
		if (createdDataItem != null)
		{
			createdDataItems.add(createdDataItem);
		}
		return createdDataItems;
	} 	    
    
    
	private Element doDrillDownOnList(V5List v5List, SelectedCell selectedCell)
			throws ActionException 
	{
		V5Query v5Query = new V5Query();		
		v5Query.focusQuery(getReport().getDOM().getRootElement(), selectedCell.queryName);
		
		List<Element> listColumnElementsInSameDimension = 
			dimensionalOperations.getDrillableListColumnsOfSameDimension(getReport(), v5Query, v5List, selectedCell);

		// Without drillable columns of the same dimension nothing is changed, and null is returned
		// so that no created item is recorded.
		if (listColumnElementsInSameDimension.size() == 0)
		{
			return null;
		}
		
		Element detailDataItem = null;
	    boolean detailHasChildren = false;
		
	    if (listColumnElementsInSameDimension.size() == 1)
	    {
	    	detailHasChildren = getRapServiceRequestManager().ifHasChild(v5Query, selectedCell.nodeUse);
			
			detailDataItem = dimensionalOperations.doDrillingOnList(v5List, v5Query,
							listColumnElementsInSameDimension.get(0), selectedCell, detailHasChildren, true);
	    }
		else if (listColumnElementsInSameDimension.size() == 2)
		{
			// drill on the childColumn
    		String rdi = v5List.getRDIName(listColumnElementsInSameDimension.get(0));
    		// With two columns of the same dimension, the column whose refDataItem equals the
    		// selected node is drilled as the child. The other column gets the selected member's
    		// ancestor. For example, if columns A and B exist and the cell is on B, B takes the
    		// drill and A the ancestor.
    		Element childColumn =
    			rdi.equals(selectedCell.nodeName) ? listColumnElementsInSameDimension.get(0):listColumnElementsInSameDimension.get(1);
    		Element parentColumn =
    			rdi.equals(selectedCell.nodeName) ? listColumnElementsInSameDimension.get(1):listColumnElementsInSameDimension.get(0);				

    		detailHasChildren = getRapServiceRequestManager().ifHasChild(v5Query, selectedCell.nodeUse);
			detailDataItem = dimensionalOperations.doDrillingOnList(v5List, v5Query,
					childColumn, selectedCell, detailHasChildren, true);
			
			// The number of levels to climb depends on the drill result: 1 when the selected
			// member has children, 2 when it is a leaf.
			MemberInfo ancestorInfo = getRapServiceRequestManager().getAncestorInfo(v5Query, selectedCell.nodeUse, detailHasChildren ? 1 : 2);			
			if (ancestorInfo != null)
			{
				SelectedCell parentSelectedCell = DimensionalOperations.createSelectedCell(ancestorInfo.getMemberCaption(), ancestorInfo.getMUN(), selectedCell);					
				dimensionalOperations.doDrillingOnList(v5List, v5Query, parentColumn, parentSelectedCell, true, true);
			}
		}
		else //list contains three or more items really from the same dimension
		{
			Element selectedListColumn = v5List.findItem(selectedCell.nodeName);
			int selectedColumnDepth = dimensionalOperations.getHierarchyDepthOfListColumn(v5List, v5Query, selectedListColumn);			
			// The selected column is taken out so that the depth map only holds the columns that
			// receive ancestors.
			listColumnElementsInSameDimension.remove(selectedListColumn);
			//collect columns of the same dimension based on their depth in the hierarchy. 
			Map<Integer, Collection<Element>> depthListColumnMap = dimensionalOperations.getHierarchyDepthsOfListColumns(v5Query, v5List, listColumnElementsInSameDimension);

    		detailHasChildren = getRapServiceRequestManager().ifHasChild(v5Query, selectedCell.nodeUse);			
			detailDataItem =
				dimensionalOperations.doDrillingOnList(v5List, v5Query, selectedListColumn, selectedCell, detailHasChildren, true);

			//for each of the items, drill down to its parent value by getting the DB parent for the selected item
			Element previouslyDrilledColumn = selectedListColumn;
			
			// Walks the depths from the selected column's depth down to 0, so other columns at the
			// selected depth are included. At each depth that has columns, all of them get the
			// ancestor of the previously drilled column's expression. Empty depths are skipped.
			for (int di = selectedColumnDepth;  di >= 0 ; di--)			
			{	
				Collection<Element> listColumns = depthListColumnMap.get(di);
				if (listColumns == null)
				{
					continue;
				}

    			String rdi = v5List.getRDIName(previouslyDrilledColumn);
    			Element dataItem = v5Query.findItem(rdi);
    			Element exprNode = (Element)dataItem
    				.selectSingleNode(".//*[local-name()='MUN'] | .//*[local-name()='expression']");
    			// Data items with neither a MUN nor an expression are skipped, and the previous
    			// source column is kept.
    			if (exprNode == null)
    			{
    				// ignore this data item
    				continue;
    			}

    			String expression = toLowLevelExpression(dataItem);
    			
					MemberInfo ancestorInfo = getRapServiceRequestManager().getAncestorInfo(v5Query, expression, 2);
					if (ancestorInfo != null&& ancestorInfo.isValid())
					{					
						for(Element listColumn : listColumns)
						{
							SelectedCell parentSelectedCell = DimensionalOperations.createSelectedCell(ancestorInfo.getMemberCaption(), ancestorInfo.getMUN(), selectedCell);
							dimensionalOperations.doDrillingOnList(v5List, v5Query, listColumn, parentSelectedCell, true, true);
						}
						// The first column at this depth becomes the source for the next,
						// shallower depth. If no valid ancestor was found, the source stays the
						// same.
						previouslyDrilledColumn = listColumns.iterator().next();
					}
			}
		}
	    
	    //set drill down disabled if needed
	    if (!detailHasChildren && detailDataItem != null)
	    {
		    V5Drillability.setDrillDownDisabled(v5Query, detailDataItem);	        			    	
	    }
	    else if (detailDataItem != null && V5Drillability.isDrillUpDisabled(detailDataItem))
	    {
		    V5Drillability.clearDrillUpDisabled(v5Query, detailDataItem);
	    }
	    
	    return detailDataItem;
	}

	/**
	 * Converts a data item into an expression for the ancestor lookup. A dataItemMember yields its
	 * MUN, and a dataItemChildrenSet with MUN "[X]" yields "children([X])". A plain dataItem
	 * yields its expression text, and any other element type throws.
	 */
	private String toLowLevelExpression(Element dataItem)
		throws ActionException 
	{
	    Element munNode = (Element)dataItem.selectSingleNode(V5X.select("MUN"));

	    if ("dataItemMember".equals(dataItem.getName()))
	    {
	    	return munNode.getText();
	    }		
	    if ("dataItemChildrenSet".equals(dataItem.getName()))
	    {
	    	return "children(" + munNode.getText() + ")";   		    		
	    }
	    else if ("dataItem".equals(dataItem.getName()))
	    {
			Element expressionNode = (Element)dataItem.selectSingleNode(V5X.select("expression"));
			return expressionNode.getText();
	    }
		throw new ActionException("RAP_INT: Unexpected data item type: " + dataItem.getName() );   		

	}
}
