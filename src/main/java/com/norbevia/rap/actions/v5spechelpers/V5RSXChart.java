package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.utility.XMLUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * V5RSXChart exposes operations that are common to the chart specifications.
 */
public abstract class V5RSXChart extends V5DataContainer
{
    // element names of the pieces of a combination chart
    public static HashSet<String> _comboElements = new HashSet<String>();
    /**
     * These sets are public and mutable, and every chart instance shares them.
     */
    static
    {
        _comboElements.add("bar");
        _comboElements.add("line");
        _comboElements.add("area");
        _comboElements.add("threeDBar");
        _comboElements.add("threeDLine");
        _comboElements.add("threeDArea");
    }

    // element names at which deleting up the chart hierarchy stops (ordinal axis elements)
    public static HashSet<String> _ordinalElement = new HashSet<String>();
    static
    {
        _ordinalElement.add("commonClusters");
        _ordinalElement.add("paretoBarClusters");
        _ordinalElement.add("marimekkoBarClusters");
        _ordinalElement.add("radialClusters");
        _ordinalElement.add("progressiveBars");
        _ordinalElement.add("pies");
        _ordinalElement.add("gauges");
        _ordinalElement.add("pointClusters");
        _ordinalElement.add("winLossBars");
        _ordinalElement.add("v2_commonAxis");
    }

    // element names at which deleting up the chart hierarchy stops (legend elements)
    public static HashSet<String> _legendElement = new HashSet<String>();
    static
    {
        _legendElement.add("combinationChartTypes");
        _legendElement.add("threeDCombinationChartTypes");
        _legendElement.add("pieSlices");
        _legendElement.add("indicators");
        _legendElement.add("paretoBars");
        _legendElement.add("marimekkoBars");
        _legendElement.add("points");
    }

    public abstract Element getChartElement();

    /**
     * Lookup nodeMembers on the chart with the given data item
     * @param refDataItem
     * @return all chartNodeMember elements that reference the given data item
     */
    public Collection<Element> getNodeMembersForDataItem(String refDataItem)
    {
        // The match reaches chartNodeMember elements at any depth below the chart, and
        // local-name() ignores the namespace the spec elements carry.
        return XMLUtility.selectNodes(getChartElement(), ".//*[local-name()='chartNodeMember'][@refDataItem=" + V5X.safeValue(refDataItem) + "]");        
    }

    /**
     * Insert the union of the given data items at the given chart node location.
     */
    public List<Element> insertObject(List<DimensionalOperations.DataItemRef> dataItemRefs,
            Element targetElement, V5Query v5Query) {
        return createNodeUnion(dataItemRefs, targetElement, v5Query);
    }

    /**
     * Create a union by appending a new chart node for each of the given
     * data items to the parent of the target element
     */
    public List<Element> createNodeUnion(List<DimensionalOperations.DataItemRef> dataItemRefs, 
            Element targetElement, V5Query v5Query) {
        List<Element> addedNodeMemberElements = new ArrayList<Element>();
        
        // The new chart nodes become siblings of the target and are appended at the end of its
        // parent, not next to the target. An empty list adds nothing and returns an empty list.
        Element chartNodes = targetElement.getParent();
        
        for (DimensionalOperations.DataItemRef dataItemRef : dataItemRefs)
        {
            Element chartNode = chartNodes.addElement("chartNode");
            Element chartNodeMembers = chartNode.addElement("chartNodeMembers");
            Element chartNodeMember = chartNodeMembers.addElement("chartNodeMember");
            addedNodeMemberElements.add(chartNodeMember);
            // makeElement creates the whole chartContents/chartTextItem/dataSource/memberCaption
            // path under the new member.
            DocumentHelper.makeElement(chartNodeMember, "chartContents/chartTextItem/dataSource/memberCaption");
            chartNodeMember.addAttribute("refDataItem", dataItemRef.getRefDataItemName());
        }
        return addedNodeMemberElements;
    }
    
    public Collection<Element> doDeleteOnEdge(Element nodeToDelete, V5Query query)
    {
        Collection<Element> deleteElements = new ArrayList<Element>();
        Element originalParentElement = null;
        // This is counted before anything is detached, so it reflects the combination pieces
        // present when the delete starts.
        boolean oneComboPiece = getChartElement().selectNodes(".//*[local-name()='combinationChartTypes']/* | .//*[local-name()='threeDCombinationChartTypes']/*").size() == 1;
        Element parentElement = nodeToDelete.getParent();
        // traverse up the hierarchy until you get to a chart node that has multiple children

        boolean bContinue = true;
        while(bContinue)
        {
            // Each pass detaches the current node and then treats its parent as the next candidate
            // for removal.
            nodeToDelete.detach();
            deleteElements.add(nodeToDelete);
            // Look for nested nodes
            Element nestedNodesElement = (Element) parentElement.selectSingleNode("./*[local-name()='chartNestedNodes']");
            // When the parent holds nested nodes, the delete ends by promoting them rather than by
            // climbing further.
            if (nestedNodesElement == null)
            {
                originalParentElement = parentElement;    // Save off the current parent.
                boolean comboPiece = _comboElements.contains(parentElement.getName());

                // A parent counts as empty when it has no child elements, or when it is a bar
                // without a chartNodes child.
                boolean empty = originalParentElement.selectNodes("*").size() == 0 || "bar".equals(originalParentElement.getName()) && originalParentElement.selectSingleNode("./*[local-name()='chartNodes']") == null;
                // Climbing stops at the chart root, at a non-empty parent, at the only combination
                // piece and at ordinal axis or legend containers. The parent it stops at is kept,
                // not detached.
                if (isChart(originalParentElement.getName()) || !empty || (oneComboPiece && comboPiece) || _ordinalElement.contains(parentElement.getName()) || _legendElement.contains(parentElement.getName()))
                {
                    // Quit navigating up the hierarchy.
                    bContinue = false;
                }
                // These are ready for the next pass and are unused once the loop stops here.
                nodeToDelete = parentElement;
                parentElement = parentElement.getParent();
            }
            else
            {
                // promote children to make them peers at this level of the hierarchy
                List<Element> chartNodes = XMLUtility.selectNodes(nestedNodesElement, "./*[local-name()='chartNode']");
                for (Element chartNode : chartNodes)
                {
                    chartNode.detach();
                }
                // The nested nodes' grandparent is the list that holds the chartNode owning them.
                Element chartNodesElement = nestedNodesElement.getParent().getParent();
                // The promoted nodes take the owning node's position and keep their existing
                // order.
                int insertBefore = chartNodesElement.elements().indexOf(nestedNodesElement.getParent());
                chartNodesElement.elements().addAll(insertBefore, chartNodes);
                // remove the original nested nodes and  node member
                chartNodesElement.remove(nestedNodesElement.getParent());
                // we've done everything we need to do at this level of the hierarchy; get out of the loop
                bContinue = false;
            }
        }
        
        // This runs after every delete, because removing a combination piece can leave comboIndex
        // values past the pieces that remain.
        fixComboIndex();
        return deleteElements;
    }

    /**
     * Any element name ending in "Chart" counts as the chart root, which stops the upward delete.
     */
    public static boolean isChart(String name)
    {
    	return name.endsWith("Chart");
    }

    private void fixComboIndex()
    {
        // Only the first combination types element found is used.
        Element comboTypesRoot = (Element) getChartElement().selectSingleNode(".//*[local-name()='combinationChartTypes'] | .//*[local-name()='threeDCombinationChartTypes']");
        if (comboTypesRoot != null)
        {
            int comboElements = comboTypesRoot.selectNodes("*").size();
            // Elements whose comboIndex is already 0 are skipped, since 0 is the value stale
            // indices are reset to.
            List<Element> comboIndices = XMLUtility.selectNodes(getChartElement(), ".//*[@comboIndex!='0']");
            for(Element comboIndexElement : comboIndices)
            {
                // reset indices that point past the remaining combination pieces
                if (Integer.parseInt( comboIndexElement.attributeValue("comboIndex")) >= comboElements)
                {
                    // With two pieces left, the valid indices are 0 and 1, so a comboIndex of 2 or
                    // 3 becomes 0. A value that is not an integer makes parseInt throw.
                    comboIndexElement.addAttribute("comboIndex", "0");
                }
            }
        }
    }
}
