/*
 * Wraps one layout element that a drill acts on in a report spec's crosstab or chart and
 * classifies it by the query item it resolves to. The constructor stores its inputs, resolves that
 * query item and then derives the member, drill-parent, isolated and edge-summary flags from it.
 * Callers then query isDrillable, isSummary and isSingleMemberDetail, or ask for related summary
 * and detail layout nodes. Those lookups search neighbouring crosstab or chart nodes for items on
 * the post-drill parent's hierarchy or with a matching known aggregate, and some of them also ask
 * the service manager for member ancestors. The related detail node and the same-hierarchy
 * defining cells are cached on the instance and never reset.
 */
package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.actions.SelectedCell;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.exceptions.NorbeviaServiceRequestException;
import com.norbevia.rap.utility.XMLUtility;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

class DrillLayoutNode
{
    private org.dom4j.Element _drillLayoutNodeElement = null;
    /**
     * Set once in setQueryItem; every flag setter and lookup reads it, so construction throws a
     * NullPointerException if findItem returns null.
     */
    private org.dom4j.Element _queryItem = null;
    private boolean _bIsDrillParent;
    private boolean _bIsIsolated;
    private boolean _bIsDataItemMember;
    /**
     * Cache for getRelatedDetailLayoutNodeForCrosstab; it stays null when no match is found, so a
     * failed search runs again on each call.
     */
    private org.dom4j.Element _relatedDetailLayoutNode = null;
    private boolean _bDrillUp;
    private SelectedCell _postDrillParent;
    private V5Query _v5query;
    /**
     * Cache for getDefiningCellsFromSameHierarchy; it is built on the first call and returned
     * afterwards whatever cell is passed.
     */
    private List<SelectedCell> _definingCellsWithSameHUN = null;
    private RapServiceRequestManager _rapServiceManager = null;
    private V5DataContainer _v5DataContainer = null;
    /**
     * False until setIsDrillOnSingleDimensionNestedNode is called; isDrillable and
     * nestedLocationsContainRootMember read it, so it must be set before those calls.
     */
    private boolean _bIsDrillOnSingleDimensionNested;
    private String _hun = null;
    private String _dun = null;
    private boolean _bIsDataItemDimensionalEdgeSummary;
    /**
     * The drilled layout node's refDataItem at construction, used by isPreserveDrillBehaviour to
     * find the matching drillDataItemBehavior.
     */
    private String _originalRDI = null;
    private String _queryItemName;

    public DrillLayoutNode(boolean bDrillUp, org.dom4j.Element nodeToDrillOn, SelectedCell postDrillParent, V5Query v5query, V5DataContainer v5DataContainer, RapServiceRequestManager rapServiceManager, String dun, String hun)
    {
        _postDrillParent = postDrillParent;
        _drillLayoutNodeElement = nodeToDrillOn;
        _bDrillUp = bDrillUp;
        _v5query = v5query;
        _rapServiceManager = rapServiceManager;
        _hun = hun;
        _dun = dun;
        _v5DataContainer = v5DataContainer;
        _originalRDI = nodeToDrillOn.attributeValue("refDataItem");
        // Order matters: setQueryItem must run first because every later setter reads _queryItem,
        // and setIsDataItemMember must run before setIsIsolated, which reads isDataItemMember().
        setQueryItem(bDrillUp, postDrillParent, v5query);
        setIsDrillParent();
        setIsDataItemMember();
        setIsIsolated();
        setIsDataItemDimensionalEdgeSummary();
    }

    private void setQueryItem(boolean bDrillUp, SelectedCell postDrillParent, V5Query v5query)
    {
        // A drill up resolves the item the layout node references now; a drill down resolves the
        // item named by the post-drill parent cell.
        if(bDrillUp)
        {
            _queryItem =  v5query.findItem(_drillLayoutNodeElement.attributeValue("refDataItem"));
        }
        else
        {
            _queryItem =  v5query.findItem(postDrillParent.nodeName);
        }
        _queryItemName = _queryItem.attributeValue("name");
    }

    private void setIsIsolated()
    {
        String drillIsolated = V5SpecHelper.getXMLAttribute(_queryItem, "RAP_drillIsolated",false);
       
        // Only dataItemMember items count as isolated, and only when RAP_drillIsolated is exactly
        // "true"; a missing attribute or any other value gives false.
        _bIsIsolated = (isDataItemMember() && drillIsolated != null && drillIsolated.equals("true"));
    }

    private void setIsDrillParent()
    {
        _bIsDrillParent = V5Query.isRSDrillParent(_queryItem);
    }

    private void setIsDataItemMember()
    {
        _bIsDataItemMember = _queryItem.getName().equals("dataItemMember");
    }

    private void setIsDataItemDimensionalEdgeSummary()
    {
         _bIsDataItemDimensionalEdgeSummary = _queryItem.getName().equals("dataItemDimensionalEdgeSummary"); 
    }

    /**
     * Tries each type in NewDrillRules._DataItemSetType in list order and returns the first item
     * whose MUN matches, or null when none does.
     */
    private Element getRelatedItemSet(String sDrilledOnMUN)
    {
        for(String dataItemType: NewDrillRules._DataItemSetType)
        { 
            Element relatedQueryItem = _v5query.getItem(dataItemType, sDrilledOnMUN);
            if(relatedQueryItem != null)
            {
                return relatedQueryItem;
            }
        }
        return null;
    }

    /**
     * True only for a drill up on a single-dimension nested node whose closest same-hierarchy
     * ancestor has no valid parent member; every other case returns false without a service call.
     */
    private boolean nestedLocationsContainRootMember(SelectedCell originalDrillUpSelectedCell, V5DataContainer dataContainer) throws NorbeviaServiceRequestException, ActionException
    {
          if(_bDrillUp && _bIsDrillOnSingleDimensionNested)
          {
            String mun = null;
            List<SelectedCell> definingCells = getDefiningCellsFromSameHierarchy(originalDrillUpSelectedCell);
            int numberOfDefiningCells = definingCells.size();
            if(numberOfDefiningCells > 0)
            {
                // The last cell collected by getDefiningCellsFromSameHierarchy is used as the
                // ancestor; its nodeUse serves as the MUN.
                SelectedCell ancestor = (SelectedCell)definingCells.get(numberOfDefiningCells - 1);
                mun = ancestor.nodeUse;
            }
            if(mun == null)
            {
                return false;
            }
            MemberInfo ancestorParent = _rapServiceManager.getAncestorInfo(dataContainer.getV5Query(),mun, 1);
            // A null or invalid parent from the one-level ancestor lookup means the ancestor is a
            // root member.
            return ancestorParent == null || !ancestorParent.isValid();
          }
          return false;
    }

    /**
     * Returns null for a drill down on an isolated node or when the layout node has no
     * crosstabNode ancestor. Otherwise it scans the crosstabNodeMember children of preceding and
     * following sibling crosstabNodes and returns the first one that matches; if nothing matches
     * it returns null.
     */
    public Element getRelatedSummaryLayoutNodeForCrosstab(org.dom4j.Element layoutNode, String queryItemName)
    {
        if(isDrillDownOnIsolatedNode())
        {
            return null;
        }
        org.dom4j.Element crosstabNode = V5SpecHelper.getAncestor(layoutNode, "crosstabNode");
        if(crosstabNode == null)
        {
            return null;
        }
        List<Element> potentialSummaryNodes = XMLUtility.selectNodes(crosstabNode,
                V5X.selectPrecedingSibling("crosstabNode") 
                + V5X.subselectImmediateChildren("crosstabNodeMembers")
                + V5X.subselectImmediateChildren("crosstabNodeMember")
                + "|"
                + V5X.selectFollowingSibling("crosstabNode")
                + V5X.subselectImmediateChildren("crosstabNodeMembers")
                + V5X.subselectImmediateChildren("crosstabNodeMember"));

        Element relatedSummaryLayoutNode = null;
        for (org.dom4j.Element potentialSummaryNode : potentialSummaryNodes)
        {
            // Member nodes whose refDataItem resolves to no query item are skipped.
            org.dom4j.Element potentialSummaryItem = _v5query.findItem(potentialSummaryNode.attributeValue("refDataItem"));
            if(potentialSummaryItem == null)
            {
                continue;
            }
            String potentialSummaryHUN = V5Query.getExtendedDataItemProperty(potentialSummaryItem, "HUN");
            if (   (potentialSummaryHUN != null && potentialSummaryHUN.equals(_postDrillParent.nodeHierarchyUniqueName))
                    || "dataItemEdgeSummary".equals(potentialSummaryItem.getName())
                    )
            {
                // A node that matches on hierarchy or edge summary but is not a summary type does
                // not end the loop; the aggregate test below still runs on it.
                if (NewDrillRules._DataItemSummaryType.contains(potentialSummaryItem.getName()))
                {
                    relatedSummaryLayoutNode = potentialSummaryNode;
                    break;
                }
            }
            //tell whether queryItemName is the Aggregate of potentialSummaryItem
            String potentialAggregateRDI = V5QueryItem.getKnownAggregateRDI(potentialSummaryItem);
            if (potentialAggregateRDI != null && potentialAggregateRDI.equals(queryItemName))
            {
                relatedSummaryLayoutNode = potentialSummaryNode;
                // Besides selecting the node, this updates the matched summary query item with
                // this node's HUN and DUN, so calling the lookup can change the query.
                V5QueryItem.upgradeIfKnownAggregateItem(potentialSummaryItem, _hun, _dun);
                break;
            }
        }
        return relatedSummaryLayoutNode;
    }

    /**
     * Returns null for a drill down on an isolated node or when the container supplies no
     * candidates; otherwise it returns a list that is empty when nothing matches. isSummary treats
     * null and empty differently.
     */
    public List<org.dom4j.Element> getRelatedSummaryLayoutNodeForChart(org.dom4j.Element layoutNode,String itemName)
    {
        List<org.dom4j.Element> relatedSummaryNodes = new ArrayList<org.dom4j.Element>();
        if(isDrillDownOnIsolatedNode())
        {
            return null;
        }
        List<org.dom4j.Element> potentialSummaryNodes;
        
        // For combination charts, related summary nodes may be in more than one v2_combinationChartType
        // For other chart types, the container supplies the potential summary nodes
        if ("v2_combinationChart".equals(getV5Container().getContainerElement().getName()))
        {
            // Each combination chart type is searched on its own and adds at most one summary
            // node, so the list can hold one node per type.
            List<org.dom4j.Element> combinationChartTypes = V5X.selectNodes(getV5Container().getContainerElement(), "v2_combinationChartTypes");
            
            if (combinationChartTypes != null && combinationChartTypes.size() > 0)
            {
                for (org.dom4j.Element combinationChartType : combinationChartTypes)
                {
                    // Selects chartNodeMember elements under chartNodeMembers, passing the layout
                    // node's own refDataItem with the EXCEPT_ATTR marker.
                    potentialSummaryNodes = V5X.selectNodes(
                            combinationChartType,
                            "chartNodeMembers",
                            "chartNodeMember",
                            "//V5X//EXCEPT_ATTR",
                            "refDataItem", layoutNode.attributeValue("refDataItem")
                            );
    
                    if (potentialSummaryNodes == null) continue;
                    
                    org.dom4j.Element chartSummary = findChartSummaryLayoutNode(itemName, potentialSummaryNodes);
                    if (chartSummary != null)
                    {
                        relatedSummaryNodes.add(chartSummary);
                    }
                }
            }
        }
        else
        {
            potentialSummaryNodes = getV5Container().findPotentialChartSummaryNodes(layoutNode, itemName);
            
            if (potentialSummaryNodes == null) return null;
            
            org.dom4j.Element chartSummary = findChartSummaryLayoutNode(itemName, potentialSummaryNodes);
            if (chartSummary != null)
            {
                relatedSummaryNodes.add(chartSummary);
            }
        }
        
        return relatedSummaryNodes;
    }
    
    /**
     * Matches like the crosstab search, but without the dataItemEdgeSummary alternative: the first
     * candidate of a summary type on the post-drill parent's hierarchy, or one whose known
     * aggregate RDI equals the given name, is returned and the loop stops.
     */
    private org.dom4j.Element findChartSummaryLayoutNode(String layoutNodeRDI, List<org.dom4j.Element> potentialSummaryNodes)
    {
        org.dom4j.Element relatedSummaryLayoutNode = null;
        for (org.dom4j.Element potentialSummaryNode : potentialSummaryNodes)
        {
            org.dom4j.Element potentialSummaryItem = _v5query.findItem(potentialSummaryNode.attributeValue("refDataItem"));
            if(potentialSummaryItem == null)
            {
                continue;
            }
            String potentialSummaryHUN = V5Query.getExtendedDataItemProperty(potentialSummaryItem, "HUN");
            if(potentialSummaryHUN != null && potentialSummaryHUN.equals(_postDrillParent.nodeHierarchyUniqueName))
            {
                if (NewDrillRules._DataItemSummaryType.contains(potentialSummaryItem.getName()))
                {
                    relatedSummaryLayoutNode = potentialSummaryNode;
                    break;
                }
            }
            //tell whether layoutNodeRDI is the Aggregate of potentialSummaryItem
            String potentialAggregateRDI = V5QueryItem.getKnownAggregateRDI(potentialSummaryItem);
            if (potentialAggregateRDI != null && potentialAggregateRDI.equals(layoutNodeRDI))
            {
                relatedSummaryLayoutNode = potentialSummaryNode;
                V5QueryItem.upgradeIfKnownAggregateItem(potentialSummaryItem, _hun, _dun);
                break;
            }
        }
        return relatedSummaryLayoutNode;
    }
    
    /**
     * Returns the cached node when there is one. Otherwise it reads the drilled item's MUN and, if
     * a set-type item carries that MUN, looks for a crosstabNodeMember that references the set
     * under the parent of the enclosing crosstabNode. If that fails, it falls back to the sibling
     * member scan. Assumes the layout element sits inside a crosstabNode.
     */
    public Element getRelatedDetailLayoutNodeForCrosstab() throws NorbeviaServiceRequestException, ActionException
    {
        if(_relatedDetailLayoutNode != null)
        {
            return _relatedDetailLayoutNode;
        }
        String drilledOnMUN = V5Query.getExtendedDataItemProperty(_queryItem, "MUN");
        Element relatedQueryItemSet = getRelatedItemSet(drilledOnMUN);
        org.dom4j.Element crosstabNode = V5SpecHelper.getAncestor(_drillLayoutNodeElement, "crosstabNode");
        if(relatedQueryItemSet != null)    
        {
            org.dom4j.Element startNode = crosstabNode.getParent();
            Element relatedLayoutNode = V5X.selectSingleNode(startNode, "//V5X//CHILD", "crosstabNode", "crosstabNodeMembers",
                "crosstabNodeMember", "//V5X//ATTR", "refDataItem", relatedQueryItemSet.attributeValue("name"));
            if(relatedLayoutNode != null)
            {
                _relatedDetailLayoutNode = relatedLayoutNode;
                return relatedLayoutNode;
            }
        }
        
        List<org.dom4j.Element> siblings = XMLUtility.selectNodes(crosstabNode,
                V5X.selectPrecedingSibling("crosstabNode") 
                + V5X.subselectImmediateChildren("crosstabNodeMembers")
                + V5X.subselectImmediateChildren("crosstabNodeMember")
                + "|"
                + V5X.selectFollowingSibling("crosstabNode")
                + V5X.subselectImmediateChildren("crosstabNodeMembers")
                + V5X.subselectImmediateChildren("crosstabNodeMember"));
        
        // Stores any match in _relatedDetailLayoutNode rather than returning it, so the field read
        // on the next line is the result, and null when neither search matched.
        findRelatedDataItemMember(drilledOnMUN,siblings);
        return _relatedDetailLayoutNode;
    }

    /**
     * For each sibling that is a dataItemMember on the post-drill parent's hierarchy, asks the
     * service for its parent one level up. The first sibling whose valid parent MUN equals
     * drilledOnMUN is stored, so there is one service call per such candidate until a match.
     */
    private void findRelatedDataItemMember(String drilledOnMUN, List<Element> siblingNodes) throws NorbeviaServiceRequestException, ActionException
    {
        for (org.dom4j.Element sibling : siblingNodes)
        {
            org.dom4j.Element siblingQueryItem = _v5query.findItem(sibling.attributeValue("refDataItem"));
            if(siblingQueryItem == null)
            {
                continue;
            }
            String siblingHUN = V5Query.getExtendedDataItemProperty(siblingQueryItem,"HUN");
            if(siblingHUN != null && siblingHUN.equals(_postDrillParent.nodeHierarchyUniqueName))
            {
                if (siblingQueryItem.getName().equals("dataItemMember"))
                {
                    MemberInfo parentInfo = _rapServiceManager.getAncestorInfo(_v5query,V5Query.getExtendedDataItemProperty(siblingQueryItem,"MUN"),1);
                    if (parentInfo != null && parentInfo.isValid() && drilledOnMUN.equals(parentInfo.getMUN()))
                    {
                        _relatedDetailLayoutNode = sibling;
                        break;
                    }
                }
            }
        }
    }

    public Element getQueryItem()
    {
        return _queryItem;
    }

    public boolean isDataItemDimensionalEdgeSummary() 
    {
        return _bIsDataItemDimensionalEdgeSummary;
    }

    /**
     * Dimensional edge summaries always count as summaries, and items that are not drill parents
     * never do. For a drill parent in a crosstab it is true when no related summary layout node is
     * found; in a chart it is true when the lookup returns null or finds at least one node.
     */
    public boolean isSummary()
    {

        if(_bIsDataItemDimensionalEdgeSummary) 
        {
            return true;
        } 
        else if(_bIsDrillParent) 
        {
            if (_v5DataContainer instanceof V5Crosstab)
            {
                // This lookup can upgrade a known aggregate item as a side effect.
                return getRelatedSummaryLayoutNodeForCrosstab(_drillLayoutNodeElement,_queryItemName) == null;
            }
            else
            {
                List<Element> summaryNodes = getRelatedSummaryLayoutNodeForChart(_drillLayoutNodeElement,_queryItemName);
                // Example: a combination chart where one chart type holds a matching summary
                // yields a list of size 1, so this returns true; no match anywhere yields an empty
                // list and false.
                return (summaryNodes == null || summaryNodes.size() > 0);
            }
        } 
        else
        {
            return false;
        }
    }

    public boolean isIsolated() 
    {
        return _bIsIsolated;
    }

    public boolean isDataItemMember()
    {
        return _bIsDataItemMember;
    }
    
    /**
     * Requires a non-isolated, non-summary dataItemMember that has at least one sibling node in
     * its chart or crosstab.
     */
    boolean isSingleMemberDetail(boolean bIsChart)
    {
       return isDataItemMember() && !isIsolated() && !isSummary() && hasSiblings(bIsChart);
    }

    private boolean isDrillDownOnDrillParent()
    {
        return !_bDrillUp && _bIsDrillParent;
    }

    public boolean isDrillable(boolean bDrillToRoot, SelectedCell originalDrillUpSelectedCell, V5DataContainer dataContainer) throws NorbeviaServiceRequestException, ActionException
    {
        // Since && binds tighter than ||, this is drill-to-root on a non-nested node OR all the
        // other checks together. The root-member check comes last, so its service call only runs
        // after the cheaper checks pass.
        return (bDrillToRoot && !isDrillOnSingleDimensionNestedNode()) || !isDrillDownOnIsolatedNode() && !isDrillDownOnDrillParent() 
                && !isPreserveDrillBehaviour() && !(DimensionalOperations.isDrillOnIntersection() && isDataItemDimensionalEdgeSummary()) 
                && !nestedLocationsContainRootMember(originalDrillUpSelectedCell, dataContainer);
    }

    private boolean isPreserveDrillBehaviour()
    {
        // Searches the whole document for a drillBehavior entry for this query and the original
        // RDI, under drillUpBehavior or drillDownBehavior to match the drill direction, whose
        // drillSimpleType has type "preserve".
        return V5X.selectSingleNode(getLayoutNodeElement().getDocument().getRootElement(), "//V5X//CHILD", "drillBehavior", "drillQueryBehavior", 
                "//V5X//ATTR", "refQuery",getV5Query().getQueryName(), "drillDataItemBehavior", "//V5X//ATTR", "refDataItem", _originalRDI, 
                _bDrillUp ? "drillUpBehavior" : "drillDownBehavior",  "drillSimpleType", "//V5X//ATTR", "type","preserve") != null;
    }

    private boolean isDrillDownOnIsolatedNode()
    {
        // True only for a drill down on an isolated node where the post-drill parent names the
        // same data item the layout node already references.
        return (!_bDrillUp && isIsolated()  && _postDrillParent.nodeName.equals(_drillLayoutNodeElement.attributeValue("refDataItem")));
    }
    
    /**
     * Collects defining cells on selectedCell's hierarchy: each direct defining cell is tested,
     * then the chain of first defining cells below it is followed down to its end. Example: direct
     * cells A on the same hierarchy and B on another, with B's chain leading to C on the same
     * hierarchy. A is added at i=0, B fails at i=1, and walking from B adds C, giving [A, C].
     */
    public List<SelectedCell> getDefiningCellsFromSameHierarchy(SelectedCell selectedCell)
    {
        if(_definingCellsWithSameHUN != null)
        {
            return _definingCellsWithSameHUN;
        }
        // Once built, the list is reused on later calls even if they pass a different cell.
        _definingCellsWithSameHUN = new ArrayList<SelectedCell>();
        int noOfDefiningCells = selectedCell.definingCells.size();      
        String hierarchyUniqueName = selectedCell.nodeHierarchyUniqueName;
        SelectedCell selectedCellDefiningCell;
        SelectedCell newDefiningCell;
        for (int i = 0 ; i<noOfDefiningCells; i++)
        {
            selectedCellDefiningCell = selectedCell.definingCells.get(i);
            if (selectedCellDefiningCell.nodeHierarchyUniqueName.equals(hierarchyUniqueName))
            {
                _definingCellsWithSameHUN.add(selectedCellDefiningCell);
            }
            newDefiningCell = selectedCell.definingCells.get(i);
            // Only the first defining cell at each level is followed; other branches below the
            // direct cells are not visited.
            while(newDefiningCell.definingCells.size() > 0)
            {
                newDefiningCell = newDefiningCell.definingCells.get(0);
                if (hierarchyUniqueName.equals(newDefiningCell.nodeHierarchyUniqueName))
                {
                    _definingCellsWithSameHUN.add(newDefiningCell);
                }
            }
        }
        return _definingCellsWithSameHUN;
    }

    public void setIsDrillOnSingleDimensionNestedNode(boolean bIsDrillOnSingleDimensionNested)
    {
        _bIsDrillOnSingleDimensionNested = bIsDrillOnSingleDimensionNested; 
    }

    public boolean isDrillOnSingleDimensionNestedNode()
    {
        return _bIsDrillOnSingleDimensionNested;
    }
    public String getDUN()
    {
        return _dun;
    }
    public String getHUN()
    {
        return _hun;
    }
    public V5Query getV5Query()
    {
        return _v5query;
    }
    public V5DataContainer getV5Container()
    {
        return _v5DataContainer;
    }
    public SelectedCell getPostDrillParent()
    {
        return _postDrillParent;
    }
    public Element getLayoutNodeElement()
    {
        return _drillLayoutNodeElement;
    }
    public String getOriginalRDI()
    {
        return _originalRDI;
    }

    public static boolean hasBreadCrumb(Element layoutNode)
    {
        // True whenever the layout node carries a RAP_drillBreadCrumb attribute, whatever its
        // value.
        return V5SpecHelper.getXMLAttribute(layoutNode, "RAP_drillBreadCrumb",true) != null; 
    }

    /**
     * For viz charts only vizCategoryDataItem elements are checked, and any other viz element
     * gives false. Other charts use the enclosing chartNode and crosstabs the enclosing
     * crosstabNode; a missing ancestor gives false.
     */
    public boolean hasSiblings(boolean bIsChart)
    {
        List<org.dom4j.Element> siblings = null;
        org.dom4j.Element node;

        if (bIsChart)
        {
            if (_v5DataContainer instanceof V5VizChart)
            {
                if ("vizCategoryDataItem".equals(_drillLayoutNodeElement.getName()))
                {
                   siblings = XMLUtility.selectNodes(_drillLayoutNodeElement,
                           V5X.selectPrecedingSibling("vizCategoryDataItem") 
                           + "|"
                           + V5X.selectFollowingSibling("vizCategoryDataItem")); 
                }
            }
            else
            {
                node = V5SpecHelper.getAncestor(_drillLayoutNodeElement,"chartNode");
                if (node == null)
                {
                    return false;
                }
                siblings = getSiblings(node, "chartNode", "chartNodeMember");
            }
        }
        else
        {
            node = V5SpecHelper.getAncestor(_drillLayoutNodeElement,"crosstabNode");
            if (node == null)
            {
                return false;
            }
            siblings = getSiblings(node, "crosstabNode", "crosstabNodeMember");
            
        }
        return (siblings != null && siblings.size() > 0);
    }

    /**
     * Prefers sibling container nodes around node; only when there are none does it fall back to
     * sibling member elements of the drilled layout element itself.
     */
    private List<org.dom4j.Element> getSiblings(org.dom4j.Element node, String nodeType, String nodeMemberType)
    {
        List<org.dom4j.Element> siblings;
        siblings = XMLUtility.selectNodes(node,
               V5X.selectPrecedingSibling(nodeType) 
               + "|"
               + V5X.selectFollowingSibling(nodeType)); 
       if (siblings == null || siblings.size() == 0)
       {
           siblings = XMLUtility.selectNodes(_drillLayoutNodeElement,
                   V5X.selectPrecedingSibling(nodeMemberType) 
                   + "|"
                   + V5X.selectFollowingSibling(nodeMemberType)); 
       }
       return siblings;
    }
}
