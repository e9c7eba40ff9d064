/*
 * Applies a drill-up action to a report spec held as a dom4j Document. apply loads the selected
 * cells and expands each one into the cells to drill. It skips members that are not drillable,
 * then either hands each cell to authored drill behaviors or calls drillUpWithoutBehaviours. That
 * method first follows any linked drill items, then visits every container bound to the cell's
 * query. Lists are drilled column by column, using a breadcrumb or an ancestor lookup, while
 * crosstabs and charts go through DimensionalOperations.doDrillUp. The dimensionalOperations field
 * carries a nested-node flag from setIsDrillOnSingleDimensionNestedNode to its getter, so those
 * two calls must stay in that order.
 */
package com.norbevia.rap.actions.v5actionset;

import com.norbevia.rap.actions.BaseAction;
import com.norbevia.rap.actions.ISelectionManager;
import com.norbevia.rap.actions.SelectedCell;
import com.norbevia.rap.actions.SelectionContextManager;
import com.norbevia.rap.actions.v5spechelpers.DimensionalOperations;
import com.norbevia.rap.actions.v5spechelpers.MemberInfo;
import com.norbevia.rap.actions.v5spechelpers.V5ContainerInDomainIterator;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainer;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainerFactory;
import com.norbevia.rap.actions.v5spechelpers.V5DrillUpDownWithBehaviors;
import com.norbevia.rap.actions.v5spechelpers.V5Drillability;
import com.norbevia.rap.actions.v5spechelpers.V5List;
import com.norbevia.rap.actions.v5spechelpers.V5ListColumn;
import com.norbevia.rap.actions.v5spechelpers.V5Query;
import com.norbevia.rap.actions.v5spechelpers.V5SpecHelper;
import com.norbevia.rap.controller.RAPConfigProperties;
import com.norbevia.rap.exceptions.ActionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Drills up on the selected cells of a data container.
 */
public class DrillUp
    extends BaseAction
{
	/**
	 * Bound to this action and shared by every drill step below, so the nested-node flag it holds
	 * reflects the most recent setIsDrillOnSingleDimensionNestedNode call.
	 */
	private DimensionalOperations dimensionalOperations = new DimensionalOperations(this);
	public DrillUp()
	{
	}

  @Override
  public void apply(Document reportToModify, Element actionArgs)
      throws ActionException
  {
      // Runs before any argument is read; the container id on the next lines comes from
      // getActionArguments().
      super.apply(reportToModify, actionArgs);

      // In backwards compatible mode the drill rules are not refreshed here; instead each regular
      // drill first calls revertToRegularSet.
      if(!RAPConfigProperties.isBackwardsCompatibleDrillEnabled())
      {
	      //Refresh drillUpSpec and drillDownSpec as authors might have changed something.
	      dimensionalOperations.initializeNewDrillRules(false);
      }

      // This container, named by the "id" argument, is used only to expand the selection into
      // cells; the drill itself later visits every container that uses the cell's query.
      V5DataContainer dataContainer = V5DataContainerFactory.create(reportToModify.getRootElement(), getActionArguments().getArgument("id"));

      ISelectionManager selMgr = new SelectionContextManager();
      ArrayList<SelectedCell> selectedCells = selMgr.loadSelectedCells((Element) actionArgs.element("selection"));

      for (int i = 0; i < selectedCells.size(); i++)
      {
      	SelectedCell selectedCell = (SelectedCell) selectedCells.get(i);

      	// A single selected cell can expand to several cells to drill, depending on the
      	// user-selected drill item text.
      	List<SelectedCell> cellsToDrill = DimensionalOperations.buildSelectedCellsToDrill(selectedCell, actionArgs.elementText("userSelectedDrillItem"), dataContainer);
      	for (SelectedCell cellToDrill : cellsToDrill) {

	        // do not process if the selection is not a drillable member
	        if (!DimensionalOperations.isDrillableMember(cellToDrill))
	        {
	        	continue;
	        }

	        V5DrillUpDownWithBehaviors drillUpDownHelper = new V5DrillUpDownWithBehaviors(this, reportToModify, cellToDrill);

	        // Authored behaviors replace the regular drill entirely, so drillUpWithoutBehaviours
	        // runs only when they are not used.
	        if (drillUpDownHelper.shouldUseAuthoredDrillBehaviors())
	        {
	        	drillUpDownHelper.applyAuthoredDrillBehaviors("DrillUp");
	        }
	        else
	        {
		        // Backwards compatible mode restores the regular member set before the plain
		        // drill-up is applied.
		        if(RAPConfigProperties.isBackwardsCompatibleDrillEnabled())
		        	drillUpDownHelper.revertToRegularSet();
		
		        drillUpWithoutBehaviours(reportToModify, cellToDrill);
	        }
    	}
    }
  }
  
  /**
   * a method that will handle drillup without behaviours. 
   * The behaviours here refer to bx:behavior bx:drillBehaviour
   * 
   * @param reportToModify
   * @param selectedCell
   * 
   * @throws ActionException
   */
	public void drillUpWithoutBehaviours(Document reportToModify, SelectedCell selectedCell) throws ActionException
	{

        // The lookup uses the cell's query and data item names; a null result means the item
        // belongs to no linked drill group.
        Element matchingLinkedDrillItem = V5SpecHelper.getLinkedDrillItem(reportToModify, selectedCell.queryName,selectedCell.nodeName);

        // check whether it is not linked drillItem. 
      	if(matchingLinkedDrillItem == null)
       	{
      		// drillUp on all the grouping containers of same query.
      		drillUpWithoutBehavioursAllContainersOfSameQuery(reportToModify,selectedCell);
      	}
      	else
      	{   		
      		// get all the linked drill items
      		List<Element> linkedDrillItemElements = matchingLinkedDrillItem.getParent().elements();

      		// iterate thru and perform drillUp on all the linked drill items. 
      		for(Element linkedDrillItem : linkedDrillItemElements)
      		{
      			// The same SelectedCell is rewritten for each linked item, so after the loop it
      			// describes the last item in the group; nodeType is forced to memberUniqueName for
      			// every linked item.
      			selectedCell.nodeName = linkedDrillItem.attributeValue("refDataItem");
                selectedCell.queryName = linkedDrillItem.attributeValue("refQuery");
                selectedCell.nodeType = "memberUniqueName";
                V5DrillUpDownWithBehaviors drillUpDownHelper = new V5DrillUpDownWithBehaviors(this, reportToModify, selectedCell);
				if ( drillUpDownHelper.shouldUseAuthoredDrillBehaviors() )
				{
					// Linked items with authored behaviors drill their member set directly, unlike
					// apply, which calls applyAuthoredDrillBehaviors.
					drillUpDownHelper.drillOnMemberSet("DrillUp");
				}
				else
				{
					// The result gathers the data items created across all containers of the
					// linked item's query.
					Collection<Element> createdDataItems = drillUpWithoutBehavioursAllContainersOfSameQuery(reportToModify,selectedCell);
					if(!createdDataItems.isEmpty()) 
					{
						// replace the dataItemRef refDataItem name attribute with the new name .
						String newDataItemName = createdDataItems.iterator().next().attributeValue("name");
						// Only the first created item's name is written back, so the linked item
						// follows the new data item; if nothing was created, its reference is left
						// unchanged.
						linkedDrillItem.addAttribute("refDataItem", newDataItemName);
					}
				}
      		}
      	}
  	}
	
	 /**
	   * a method that will handle drillup without behaviours. 
	   * The behaviours here refer to bx:behavior bx:drillBehaviour
	   * drill up will be performed on all the containers of the same query.
	   * To support linked drill feature we should drill on all the grouping containers of same query.
	   * 
	   * @param reportToModify
	   * @param selectedCell
	   * 
	   * @throws ActionException
	   */
	public Collection<Element> drillUpWithoutBehavioursAllContainersOfSameQuery(Document reportToModify, SelectedCell selectedCell)  throws ActionException
	{
		// iterate over all data containers that use this query
        V5ContainerInDomainIterator containerInDomainIter = new V5ContainerInDomainIterator(reportToModify, selectedCell.queryName);
        // drill could be on multiple elements 
        // for simple selection , its easy (1 cell-> 1elements d/s) but for complex , it is 1 cell* N (no.of selected member sets)-> n elements d/s.
        Collection<Element> allCreatedDataItems =  new ArrayList<Element>();
        boolean bIsDrillOnInitialXtabOrChartContainer = true;
          // iterate over every domain container
        while (containerInDomainIter.hasNext())
        {
            V5DataContainer dataContainer = containerInDomainIter.next();
            if (dataContainer != null && dataContainer.getContainerElement().getDocument() != null) 
            {
                V5Query query = dataContainer.getV5Query();
                // HUN and DUN are recomputed from each container's query and stored on the shared
                // cell, which carries them into the drill calls below.
                selectedCell.nodeHierarchyUniqueName = DimensionalOperations.getHUN(query, selectedCell);
                selectedCell.nodeDimensionUniqueName = DimensionalOperations.getDUN(query, selectedCell);
                
                // set the action environment
                dataContainer.setActionEnv(getEnv());

                // list objects
                if (dataContainer instanceof V5List)
                {
                    // A list yields at most one detail data item, and continue keeps it out of the
                    // crosstab and chart branch.
                    Element detailDataItem = doDrillUpOnList((V5List)dataContainer, selectedCell);

                    if (detailDataItem != null)
                    {
                        allCreatedDataItems.add(detailDataItem);
                    }
					continue;
                }
                // crosstab or chart
                if (DimensionalOperations.isDrillableMember(selectedCell))
                {
                	// Acts as a precheck: a null node means this container has no edge node for
                	// the cell and is skipped; drillUpOnCrosstabOrChart then works out the node
                	// again itself.
                	Element nodeToDrillOn = getNodeToDrillOn(selectedCell, allCreatedDataItems, dataContainer);
                	if (nodeToDrillOn == null) {	
                		continue;
                	}
					Collection<Element> createdDataItems = drillUpOnCrosstabOrChart(dataContainer,selectedCell);
					allCreatedDataItems.addAll(createdDataItems);
                }
            }
        }
        return allCreatedDataItems;
	}
	
    /**
     * Creates the edge node for the cell. Unless the drill is on a single-dimension nested node,
     * the result is replaced by the highest nested node that shares the cell's HUN.
     */
    private Element getNodeToDrillOn(SelectedCell selectedCell, Collection<Element> allCreatedDataItems, V5DataContainer dataContainer) throws ActionException
    {
        Element nodeToDrillOn = dimensionalOperations.createDrillUpCellToEdge(dataContainer, selectedCell);
		
		if(nodeToDrillOn != null)
        {
			dimensionalOperations.setIsDrillOnSingleDimensionNestedNode(dataContainer,nodeToDrillOn,selectedCell,dataContainer.getV5Query());
        	if(!dimensionalOperations.getIsDrillOnSingleDimensionNestedNode())
        	{
        		nodeToDrillOn = dimensionalOperations.getHighestNestedNodeWithSameHun(nodeToDrillOn, selectedCell,dataContainer.getV5Query());        		
        		
        	}
        	}
		return nodeToDrillOn;
    }
    private Collection<Element> drillUpOnCrosstabOrChart(V5DataContainer dataContainer, SelectedCell selectedCell) throws ActionException
    {
        Element nodeToDrillOn;
    	Collection<Element> createdDataItems = new ArrayList<Element>();
		{
			V5Query v5Query = dataContainer.getV5Query();
			
			if (DimensionalOperations.isDrillableMember(selectedCell))
			{
				nodeToDrillOn = dimensionalOperations.createDrillUpCellToEdge(dataContainer, selectedCell);
				
				if (nodeToDrillOn != null)
				{
					dimensionalOperations.setIsDrillOnSingleDimensionNestedNode(dataContainer,nodeToDrillOn,selectedCell,v5Query);
					if(!dimensionalOperations.getIsDrillOnSingleDimensionNestedNode())
					{
						nodeToDrillOn = dimensionalOperations.getHighestNestedNodeWithSameHun(nodeToDrillOn, selectedCell,v5Query);
					}
					
	                // The distance comes from the cell's position in the query, and the ancestor
	                // is resolved through the service request manager.
	                MemberInfo ancestorInfo =
	                    getRapServiceRequestManager().getAncestorInfo(
	                        v5Query, selectedCell.nodeUse, dimensionalOperations.getAncestorDistance(v5Query, selectedCell));


	                boolean bDrillUpToRoot = false;
	                // When no valid ancestor exists outside compatibility mode, the drill falls
	                // back to distance 1 and is flagged as a drill to the root. In compatibility
	                // mode the invalid info is passed on unchanged.
	                if (!ancestorInfo.isValid() && !RAPConfigProperties.isBackwardsCompatibleDrillEnabled())
	                {
	                    // user drilled on a root item, just return the root concept
	                    ancestorInfo = getRapServiceRequestManager().getAncestorInfo(v5Query, selectedCell.nodeUse, 1);
	                    bDrillUpToRoot = true;
	                }
                  // doDrillUp may return null; only created items are collected, so an empty
                  // result means nothing changed here.
                  Element createdDataItem = dimensionalOperations.doDrillUp(dataContainer, nodeToDrillOn, ancestorInfo, selectedCell, bDrillUpToRoot);
                  if (createdDataItem != null)
                  {
                	  createdDataItems.add(createdDataItem);
                  }
	            }
	        }
        }
		return createdDataItems;
		
    }
    
    /**
     * handle list objects
     * @param v5List
     * @param selectedCell
     * @return
     * @throws ActionException
     */
    private Element doDrillUpOnList(V5List v5List, SelectedCell selectedCell) throws ActionException
    {
        // The query is focused freshly from the report DOM by the cell's query name rather than
        // taken from the list container.
        V5Query v5Query = new V5Query();
        v5Query.focusQuery(getReport().getDOM().getRootElement(), selectedCell.queryName);

        // These are the drillable columns in the selected cell's dimension; the multi-column
        // branch below removes the selected column from this list before grouping the rest by
        // depth.
        List<Element> listColumnElements = dimensionalOperations.getDrillableListColumnsOfSameDimension(getReport(), v5Query, v5List, selectedCell);

        Element selectedListColumn = v5List.findItem(selectedCell.nodeName);

        // selected cell not found
        if (selectedListColumn == null) {
        	// A null return means no data item is collected for this list.
        	return null;
        }
        
        Element detailDataItem = null;
        // With exactly one column, only the selected column is drilled, at the cell's own ancestor
        // distance.
        if (listColumnElements.size() == 1)
        {
	        detailDataItem = doDrillupOnListColumn(v5List, v5Query, selectedListColumn, selectedCell, dimensionalOperations.getAncestorDistance(v5Query, selectedCell));
        }

        else
        {
            // get the depth of each list column, the seleced list column will be selected differently
            int selectedColumnDepth = dimensionalOperations.getHierarchyDepthOfListColumn(v5List, v5Query, selectedListColumn);

            // remove the selected list column from the collection
            listColumnElements.remove(selectedListColumn);

            // The map keys are hierarchy depths and its values are the other columns at each
            // depth.
            Map<Integer, Collection<Element>> depthListColumnMap =
                dimensionalOperations.getHierarchyDepthsOfListColumns(v5Query, v5List, listColumnElements);

            // drilling starts with the selected list column
            detailDataItem = doDrillupOnListColumn(v5List, v5Query, selectedListColumn, selectedCell, dimensionalOperations.getAncestorDistance(v5Query, selectedCell));

            // each column by number of depth
            Element previouslyDrilledColumn = selectedListColumn;
            // all levels from the selected one upwards
            int startDepth = selectedColumnDepth;
            // Walks from the selected column's depth down to 0. For example, with the selected
            // column at depth 3 and a map of {1:[A], 2:[B]}, key 3 finds nothing, B is drilled
            // relative to the selected column, and then A is drilled relative to B.
            while(startDepth >= 0)
            {
                // Post-decrement hands the current depth to key before lowering it, so the
                // continue below still moves the loop forward.
                Integer key = startDepth--;
                Collection<Element> listColumns = depthListColumnMap.get(key);
                if (listColumns == null)
                    continue;
                // each column at this depth is drilled relative to the previously drilled column
                for(Element listColumn: listColumns)
                {
                    // get the refDataItem of the previously drilled column
                    String rdi = v5List.getRDIName(previouslyDrilledColumn);
                    // After its own drill, the previously drilled column refers to its new data
                    // item, and the parent cell is built from that item.
                    SelectedCell parentSelectedCell = createSelectedCell(v5Query.findItem(rdi), selectedCell);
                    // A fixed distance of 2 is used for every column drilled relative to a parent
                    // column.
                    doDrillupOnListColumn(v5List, v5Query, listColumn, parentSelectedCell, 2);
                }
                // Only the first column at this depth becomes the reference for the next,
                // shallower depth; the processed depth is then removed from the map.
                previouslyDrilledColumn = listColumns.iterator().next();
                depthListColumnMap.remove(key);
            }

            // there remain more list columns
            if (depthListColumnMap.size() > 0)
            {
                // Only entries the walk did not reach remain. Just one of them, the first the map
                // iterates, is drilled, at distance 1 from the original cell, and detailDataItem
                // becomes the last column's result.
                Collection<Element> listColumns = depthListColumnMap.values().iterator().next();
                for (Element listColumn : listColumns)
                {
                    detailDataItem = doDrillupOnListColumn(v5List, v5Query, listColumn, selectedCell, 1);
                }
            }
        }

        // This holds the selected column's result unless the leftover-column block replaced it.
        return(detailDataItem);
    }

    private Element doDrillupOnListColumn(V5List v5List, V5Query v5Query, Element nodeToDrillOn, SelectedCell selectedCell, int distance) throws ActionException
    {
    	if(nodeToDrillOn == null)
    		return null;
    	
        // The breadcrumb is tried first; when it succeeds, no ancestor lookup is made.
        Element detailDataItem = drillUpUsingBreadcrumb(v5List, v5Query, nodeToDrillOn);

        if (detailDataItem == null)
        {
            // no breadcrumb available, look up the ancestor of the selected member
            MemberInfo ancestorInfo = getRapServiceRequestManager().getAncestorInfo(v5Query, selectedCell.nodeUse, distance);

            // A valid ancestor at the requested distance is drilled with the flags true and false,
            // while the root fallback below uses false and false.
            if (ancestorInfo != null && ancestorInfo.isValid())
            {
                SelectedCell newSelectedCell = createSelectedCell(ancestorInfo, selectedCell);
                detailDataItem = dimensionalOperations.doDrillingOnList(v5List, v5Query, nodeToDrillOn, newSelectedCell,true,false);
            }
            else if (distance != 1)
            {
                // try to drill up to the root level concept  
            		ancestorInfo = getRapServiceRequestManager().getAncestorInfo(v5Query, selectedCell.nodeUse, 1);

	                // This retry at distance 1 targets the root concept. When distance is already
	                // 1 and the lookup failed, detailDataItem stays null and null is returned.
	                if( ancestorInfo != null && ancestorInfo.isValid() )
	                {
	                	SelectedCell newSelectedCell = createSelectedCell(ancestorInfo, selectedCell);
	                	detailDataItem = dimensionalOperations.doDrillingOnList(v5List, v5Query, nodeToDrillOn, newSelectedCell,false,false);
	                }
	                else
	                {
	                	// Returns early when the root lookup also fails, leaving the column
	                	// untouched.
	                	return null ;
	                }
            }
        }
        if (detailDataItem != null)
        {
        	// The data item reached by drilling up has its drill-down disabled mark cleared.
        	if(V5Drillability.isDrillDownDisabled(detailDataItem)) {
            V5Drillability.clearDrillDownDisabled(v5Query, detailDataItem);
        	}
        }
        return(detailDataItem);
    }

    /**
     * Returns the query data item named by the column's last breadcrumb attribute after repointing
     * the column to it, or null when there is no usable breadcrumb.
     */
    public Element drillUpUsingBreadcrumb(V5List v5List, V5Query v5query, Element listColumn)
    {
        Element dataItemElement = null;
        
        if (listColumn == null)
        	return null;
        
        V5ListColumn v5ListColumn = new V5ListColumn(listColumn);
        // The old name is captured before the reference is replaced, because the sort items must
        // be retargeted from it.
        String oldRDI = v5ListColumn.getDataItemName();
        
        String breadCrumbName = DimensionalOperations.getLastBreadCrumbName(listColumn);
        
        // for certain styles , breadCrumb might not have been used
        if (breadCrumbName != null)
        {
	        String drillUpItemName = V5SpecHelper.getXMLAttribute(listColumn, breadCrumbName);
	        
            // Both the attribute value and a matching query item must exist; otherwise the result
            // is null and the column is left as is.
            if (drillUpItemName != null && v5query.findItem(drillUpItemName) != null)
            {
                // The breadcrumb attribute is consumed before the column is repointed.
                V5SpecHelper.removeXMLAttribute(listColumn, breadCrumbName);
                dataItemElement = v5query.findItem(drillUpItemName);
                v5List.replaceDataItemRefOfListColumn(dataItemElement, listColumn, v5query);
                // Customized labels and sort items that named the old data item are updated to the
                // new name.
                V5SpecHelper.resetCustomizedLabels(v5List, dataItemElement.attributeValue("name"), null);
                v5List.replaceRDIOfSortItem(oldRDI, dataItemElement.attributeValue("name"));                    
            }
        }
        
        return(dataItemElement);
    }    
    
    private SelectedCell createSelectedCell(Element dataItem, SelectedCell selectedCell)
    {
        // Uses the text of the first descendant expression or MUN element, or null when the item
        // has neither.
        Element exprNode = (Element) dataItem.selectSingleNode(".//*[local-name()='expression'] | .//*[local-name()='MUN']");
        String expression = exprNode != null ? exprNode.getText() : null;
        String name = dataItem.attributeValue("name");
        if ("dataItemChildrenSet".equals(dataItem.getName()))
        {
        	// For a children set, the expression picks its first child member, so an expression X
        	// becomes "item(children(X), 0)".
        	expression = "item(children(" + expression + "), 0)";	
        }
        return(DimensionalOperations.createSelectedCell(name, expression, selectedCell));
    }

    private SelectedCell createSelectedCell(MemberInfo memberInfo, SelectedCell selectedCell)
    {
    	// The member caption becomes the cell's name and its MUN becomes the expression.
    	return(DimensionalOperations.createSelectedCell(memberInfo.getMemberCaption(), memberInfo.getMUN(), selectedCell));
    }
    
}
