package com.norbevia.rap.actions.v5spechelpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public abstract class V5RSXCrosstab extends V5DataContainer{
    /**
     * These are style class names applied to crosstab member labels and fact cells.
     */
    public static final String K_sCrosstabMemberLabelCell = "ml";
    public static final String K_sCrosstabMemberValueCell = "mv";
    public static final String K_sCrosstabCalculatedMemberLabelCell = "cl";
    public static final String K_sCrosstabCalculatedMemberValueCell = "cv";
    public static final String K_sCrosstabInnerTotalLabelCell = "il";
    public static final String K_sCrosstabInnerTotalValueCell = "iv";
    public static final String K_sCrosstabOuterTotalLabelCell = "ol";
    public static final String K_sCrosstabOuterTotalValueCell = "ov";

    public abstract Element getCrosstabElement();

    public Element getNodeMemberElementByRefDataItem(String refDataItem)
    {
        // This returns the first element at any depth with a matching refDataItem, of any element
        // type, or null when none matches.
        return (Element) getCrosstabElement().selectSingleNode(".//*[@refDataItem=" + V5X.safeValue(refDataItem) + "]");
    }

    /**
     * Insert the given data items at the given crosstab node or crosstab member target element.
     * If insertBefore is true the new nodes are inserted before the target's crosstab node, otherwise after it.
     */
    public Collection<Element> insertObject(List<DimensionalOperations.DataItemRef> dataItemRefs, Element targetElement, V5Query v5Query, boolean insertBefore, boolean createCrosstabNode)
    {
        return union(dataItemRefs, targetElement, v5Query, insertBefore, createCrosstabNode);
    }
    /**
     * This function executes the general logic around union
     *
     * 1. The new nodes are created for the data items
     * 2. The nodes are inserted as peers of the crosstab node that contains
     *      the target element, before or after it
     * 
     * @param refdataItems
     * @param targetElement
     * @param v5Query
     * @param before
     * @param createCrosstabNode
     * @return the list of created nodes
     */
    private Collection<Element> union(List<DimensionalOperations.DataItemRef> refdataItems, Element targetElement, V5Query v5Query, boolean before, boolean createCrosstabNode)
    {
    	List<Element> nodes = createRootNodes(refdataItems, v5Query, createCrosstabNode);

        Element targetNodeElement = targetElement;
        // This walks up to the nearest enclosing crosstabNode. The target must lie inside one, or
        // getParent reaches null and the loop throws.
        while(!"crosstabNode".equals(targetNodeElement.getName()))
        {
            targetNodeElement = targetNodeElement.getParent();
        }
        unionNodes(nodes, targetNodeElement, before);
        return nodes;
    }


	/**
	 * Create nodes from the list of data items and return the root nodes.
	 *
     * @param refdataItems
     * @param v5query
     * @param createCrosstabNode
	 * @return List    root nodes of the node tree
	 */
	private List<Element> createRootNodes(List<DimensionalOperations.DataItemRef> refdataItems,
			V5Query v5query, boolean createCrosstabNode)
	{
		List<Element> newMembers = createNodeMembers(refdataItems);
		// A single value or measure anywhere in the list makes all members flat peers instead of a
		// nested chain.
		boolean doNotNest = false;

		// Check if any of the items is a single value or a measure; then do not nest
		for(int i = 0 ; i < newMembers.size(); ++i)
		{
			Element crosstabNodeMember = newMembers.get(i);
			Element dataItemElement = v5query.findItem( crosstabNodeMember.attributeValue("refDataItem"));
			if(V5Query.isSingValue(dataItemElement) || V5Query.isLikelyMeasure(dataItemElement))
			{
				doNotNest = true;
				break;
			}
		}

		if(doNotNest)
		{
			return createNodesForMembers(newMembers, createCrosstabNode);
		}

		// now nest
		Element rootNode = null;
		// The chain is built from the last member backwards so that each new node wraps the
		// previous one. For items A, B and C, A contains B, which contains C, and A is the only
		// root returned.
		for(int i = newMembers.size() - 1 ; i >= 0 ; i--)
        {
			Element member = newMembers.get(i);
			Element nodeElement = createNode(member);

			if(rootNode != null){
				// createNode always adds crosstabNestedNodes, so this lookup finds it.
				Element nestedNodesElement = (Element) nodeElement.selectSingleNode("crosstabNestedNodes");
				nestedNodesElement.add(rootNode);
			}
			
			rootNode = nodeElement;
        }

		List<Element> result = new ArrayList<Element>();
		result.add(rootNode);

		return result;
	}

    /**
     * Create a list of nodeMembers and return them as a list.
     * @param dataItemRefs
     * @return List<Element>
     */
    private List<Element> createNodeMembers(List<DimensionalOperations.DataItemRef> dataItemRefs)
    {
        List<Element> crosstabNodeMemberElements = new ArrayList<Element>();
        for (int i = 0; i < dataItemRefs.size(); i++)
        {
            Element nodeMember = createNodeMemberForDataItemRef(dataItemRefs.get(i));
            if (nodeMember != null)
            {
                crosstabNodeMemberElements.add(nodeMember);
            }
        }
        return crosstabNodeMemberElements;
    }

    /**
     * Create a crosstab node member for the data item reference
     * @param dataItemRef
     * @return Element    crosstabNodeMember
     */
    private Element createNodeMemberForDataItemRef(DimensionalOperations.DataItemRef dataItemRef)
    {
        if (!dataItemRef.isDrillParent())
        {
            return createNodeMember(dataItemRef.getRefDataItemName(), null, null);
        }
        // Drill parents get the outer total label style on the member and the outer total value style on its fact cell.
        // Other items get the default label style and no fact cell style.
        return createNodeMember(dataItemRef.getRefDataItemName(), K_sCrosstabOuterTotalLabelCell, K_sCrosstabOuterTotalValueCell);
    }

    /**
     * Given a refDataItem create a detached crosstabNodeMember with the refDataItem,
     * its style, contents and fact cell.
     * @param refDataItemName
     * @return Element
     */
    private Element createNodeMember(String refDataItemName, String defaultStyle, String factCellStyle)
    {
        // The member is created detached, in the crosstab's namespace, and the caller inserts it.
        Element crosstabNodeMemberElement = DocumentHelper.createElement(DocumentHelper.createQName("crosstabNodeMember", getCrosstabElement().getNamespace()));
        crosstabNodeMemberElement.addAttribute("refDataItem", refDataItemName);

        // A null or empty style falls back to the member label style.
        if(defaultStyle == null || defaultStyle.length() == 0)
        {
        	defaultStyle = K_sCrosstabMemberLabelCell;
        }
        V5Style.appendStyleElement(crosstabNodeMemberElement, defaultStyle);
        V5Style.appendContentsElement(crosstabNodeMemberElement);
        Element factCellElement = appendFactCellElement(crosstabNodeMemberElement);

        if(factCellStyle != null && factCellStyle.length() > 0)
        {
            V5Style.appendStyleElement(factCellElement, factCellStyle);
        }

        return crosstabNodeMemberElement;
    }
    /**
     * Remove the provided edge element from the spec.
     * Only crosstab nodes are removed.
     * @param nodeToDelete - The crosstab element that must be removed from crosstab
     * @return an unsorted list of elements removed from the spec
     */
    public Collection<Element> removeObject(Element nodeToDelete, boolean removeQueryRefs)
    {
        String nodeName = nodeToDelete.getName();

        // Other element kinds change nothing and give an empty collection.
        if("crosstabNode".equals(nodeName))
        {
            return removeNode(nodeToDelete);
        }

        return new ArrayList<Element>();
    }

    /**
     * Delete the given node and return the list of removed elements.
     * If its parent has no children left, the parent is removed as well.
     *
     * @param nodeToDelete - the crosstab node to remove
     * @return an unsorted list of the removed elements.
     */
    public Collection<Element> removeNode(Element nodeToDelete)
    {
        Element nodeParent = nodeToDelete.getParent();
        // Only one level is cleaned up. An emptied parent is removed, but the returned collection
        // still holds only the deleted node.
        nodeParent.remove(nodeToDelete);

        // if the node parent has no chldren left then remove it from its parent.
        if(nodeParent.elements().size() == 0)
        {
            nodeParent.getParent().remove(nodeParent);
        }

        Collection<Element> removed = new ArrayList<Element>();
        removed.add(nodeToDelete);
        return removed;
    }

    /**
     *
     * Given a list of nodes to union insert the list of nodes
     * at the given location either before or after the location. In both
     * cases the nodes are inserted at the same level in the hierarchy
     * as the refLocation. The nodes in the list will be inserted in the
     * the same order. Even if the refLocation node has children and before
     * is true then the nodes will be inserted as peers.
     * 
     * @param nodeElements 
     * @param refNode
     * @param before
     */
    private void unionNodes(List<Element> nodeElements, Element refNode, boolean before)
    {
    	Element refNodeParent = refNode.getParent();
    	// indexOf counts all content, including text and comments, so the index lines up with
    	// content() rather than elements().
    	int refIndex = refNodeParent.indexOf(refNode);

    	refIndex = before ? refIndex : refIndex + 1;
        List<Node> nodeList = refNode.getParent().content();
        for(int i = 0 ; i < nodeElements.size(); ++i)
        {
            // The post-increment keeps the inserted nodes in list order. With the reference at 3
            // and before false, they go in at 4, 5 and 6.
            nodeList.add(refIndex++, nodeElements.get(i));
        }
    }

    /**
     * Create crosstab nodes for the members and return a list 
     * of the crosstab nodes that were just created.
     * 
     * @param nodeMemberElements  - a list of nodeMembers
     * @param createCrosstabNode - true to create one node per member, false to put all members in a single node
     * @return List		a list of crosstab nodes
     */
    private List<Element> createNodesForMembers(List<Element> nodeMemberElements, boolean createCrosstabNode)
    {
    	List<Element> nodeElements = new ArrayList<Element>();

         // When createCrosstabNode is false, all members share the crosstabNodeMembers of a single
         // node.
         if(createCrosstabNode)
         {
             for (int i = 0; i < nodeMemberElements.size(); i++)
             {
                 // Create new crosstab nodes for the members we added.
                 nodeElements.add(createNode(nodeMemberElements.get(i)));
             }
         }
         else
         {
            Element nodeElement = DocumentHelper.createElement(DocumentHelper.createQName("crosstabNode", getCrosstabElement().getNamespace()));
            // The empty crosstabNestedNodes is added before crosstabNodeMembers, the same child
            // order createNode uses.
            nodeElement.addElement("crosstabNestedNodes");
            Element membersElement = nodeElement.addElement("crosstabNodeMembers");
            for (int i = 0; i < nodeMemberElements.size(); i++)
            {
                membersElement.add(nodeMemberElements.get(i));
            }
            nodeElements.add(nodeElement);
         }

         return nodeElements;
    }

    /**
     * Create a new crosstab nodes for the given nodeMember.
     * 
     * @param nodeMember  - nodeMember element to insert into the crosstabNode
     * @return the new node
     */
    private Element createNode(Element nodeMember)
    {
        Element nodeElement = DocumentHelper.createElement(DocumentHelper.createQName("crosstabNode", getCrosstabElement().getNamespace()));
        nodeElement.addElement("crosstabNestedNodes");
        Element membersElement = nodeElement.addElement("crosstabNodeMembers");
        membersElement.add(nodeMember);
        return nodeElement;
    }

    private Element appendFactCellElement(Element parent)
    {
        // The fact cell is attached under the member and returned so that a style can be added to
        // it.
        Element factCell = parent.addElement("factCell");
        return factCell;
    }
}
