/*
 * Builds the associative model's root data container from a report query and its layout container.
 * Each data item becomes a metric or category node paired with an attribute node that carries an
 * SMDDataItem. run picks a strategy: if any query item has a context summary record with both a
 * HUN and a first MUN, or if the container is neither a crosstab nor a chart, items are loaded
 * flat and linked by shared HUN. Otherwise crosstab and chart edges are loaded one by one, either
 * flat or as a tree of one-to-many edges when a union edge is found or calculations can't be
 * resolved. Two fields carry state across the loaders: the set of names already added, which keeps
 * an item from being added twice, and the map from calculation item names to their reference item.
 */
package com.norbevia.rap.actions.viscoachhelpers;

import com.norbevia.rap.actions.ActionEnv;
import com.norbevia.rap.actions.v5spechelpers.QueryItemPropertyManager;
import com.norbevia.rap.actions.v5spechelpers.QueryItemPropertyManager.ContextSummaryRecord;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainer;
import com.norbevia.rap.actions.v5spechelpers.V5Query;
import com.norbevia.rap.actions.v5spechelpers.V5QueryItem;
import com.norbevia.rap.actions.v5spechelpers.V5X;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.utility.RAPLogger;
import com.ibm.cognos.aurora.api.model.ECardinality;
import com.ibm.cognos.aurora.api.model.ENodeType;
import com.ibm.cognos.aurora.api.model.IAssociativeModel;
import com.ibm.cognos.aurora.api.model.IDataContainer;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.model.value.StringValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.dom4j.Element;

public class SMDDataItemLoader
{
	private V5Query m_query = null;
	private ActionEnv m_env = null;
	private IDataContainer  m_dc = null;
	/**
	 * Computed once in the constructor; only loadChartDataItems reads it, so crosstabs make the
	 * union-edge decision per edge instead.
	 */
	private boolean m_hasUnionEdge = false;
	private IAssociativeModel m_model = null;
	private V5DataContainer m_v5Container = null;
	/**
	 * Applied once at construction; every context summary record lookup goes through it, keyed by
	 * the query name and a data item name.
	 */
	private QueryItemPropertyManager m_queryItemPropertyManager = null;

	public SMDDataItemLoader(IAssociativeModel model, V5DataContainer container, ActionEnv env)
	{
		m_env = env;
		m_v5Container = container;
		m_model = model;
		// Every node and data item created by the loaders is added to this root container, which
		// run returns.
		m_dc = model.getRootContainer();
		m_query = m_v5Container.getV5Query();
		// m_env and m_query must already be set here, since the atomic-category test looks items
		// up in the query and passes both to the summary test; the property manager is not used by
		// this test and is created afterwards.
		m_hasUnionEdge = hasUnionEdge();		
		m_queryItemPropertyManager = getQueryItemPropertyManager();
	}
		
	public IDataContainer run()
	{
		// A fresh set for each run, so the de-duplication across edges, the default measure and
		// flat loading spans only this run; the calculation reference map is not cleared here.
		_addedDataItems = new HashSet<String>();
		// Hierarchy info is tested before the container type, so a crosstab or chart whose items
		// carry HUN and first MUN data is still loaded flat.
		if(hasDataItemHierarchyInfo())
		{
			loadDataItemsAsRegularHierarchy(null);
		}
		else if (isCrosstab())
		{
			loadCrosstabDataItems();
		}
		else if (isChart())
		{
			loadChartDataItems();
		}
		else
		{
			// Containers that are neither crosstab nor chart get the flat load over every query
			// data item.
			loadDataItemsAsRegularHierarchy(null);
		}
		
		return m_dc;
	}
		
	public void loadChartDataItems()
	{
		// A chart without a union edge is loaded flat as a whole; the per-axis walk is only used
		// when some axis needs edges.
		if (m_hasUnionEdge)
		{
			Element containerElement = m_v5Container.getContainerElement();
		
			if (containerElement != null)
			{
				// Every path in the table is tried; getElementFromElementPath returns null for
				// paths whose first name differs from the container's element name, so only the
				// current chart type's axes are loaded.
				for (int i = 0; i < _ChartContainerEdgeElements.length; i++)
				{
					loadChartDataAxis(containerElement, _ChartContainerEdgeElements[i]);
				}
			}
		
			// Runs after the axes so it can see which names they already added, and adds the
			// default measure only when no axis placed it.
			addDefaultMeasureNode();
		}
		else
		{			
			loadDataItemsAsRegularHierarchy(null);
		}
	}
	
	private void loadChartDataAxis(Element containerElement, String[] elementNames)
	{
		Element currentElement = getElementFromElementPath(containerElement, elementNames);
		if (currentElement == null)
			return;
		
		Element chartNodesElement = currentElement.element("chartNodes");
		List<Element> chartNodeElements = getImmediateChildren(chartNodesElement, "chartNode");
		
		// The chartNodeMember elements selected under the axis are mapped to their query items and
		// supply the data items for the flat path.
		Collection<Element> diElements = getDataItemElements(currentElement, "chartNodeMember");
		boolean isAllCalcRefResolved = mapCalcDataItems(diElements);
		// Flat loading is chosen only when the top-level nodes form no union edge and every
		// calculation group found a single reference item; otherwise a root node is created and
		// each node is loaded under it as a tree.
		if (!hasUnionEdgeInNodeElement(chartNodeElements) && isAllCalcRefResolved)
		{
			loadDataItemsAsRegularHierarchy(diElements);
		}
		else
		{
			INode rootNode = createRootEdgeDataItem(chartNodesElement);
			loadDataItemsAsEdge(rootNode, chartNodeElements);			
		}
	}
		
		
	public void loadCrosstabDataItems()
	{		
		Element containerElement = m_v5Container.getContainerElement();
		
		// get rows
		Element crosstabRowsNodeElement = containerElement.element("crosstabRows");
		if (crosstabRowsNodeElement != null)
		{
			// Rows and columns are decided independently with the same test as a chart axis, so
			// one edge can load flat while the other loads as a tree.
			List<Element> crosstabRowsNodeElements = getImmediateChildren(crosstabRowsNodeElement, "crosstabNode");
			Collection<Element> layoutElements = V5X.selectNodes(crosstabRowsNodeElement, "crosstabNodeMember");
			boolean isAllCalcRefResolved = mapCalcDataItems(layoutElements);
			if (!hasUnionEdgeInNodeElement(crosstabRowsNodeElements) && isAllCalcRefResolved)
			{
				loadDataItemsAsRegularHierarchy(layoutElements);
			}
			else
			{
				INode rowRootNode = createRootEdgeDataItem(crosstabRowsNodeElement);
				loadDataItemsAsEdge(rowRootNode, crosstabRowsNodeElements);
			}
		}
		
		// get columns		
		Element crosstabColumnsNodeElement = containerElement.element("crosstabColumns");
		if (crosstabColumnsNodeElement != null)
		{
			List<Element> crosstabColumnsNodeElements = getImmediateChildren(crosstabColumnsNodeElement, "crosstabNode");
			Collection<Element> layoutElements = V5X.selectNodes(crosstabColumnsNodeElement, "crosstabNodeMember");
			boolean isAllCalcRefResolved = mapCalcDataItems(layoutElements);
			if (!hasUnionEdgeInNodeElement(crosstabColumnsNodeElements) && isAllCalcRefResolved)
			{
				loadDataItemsAsRegularHierarchy(layoutElements);
			}
			else
			{
				INode columnRootNode = createRootEdgeDataItem(crosstabColumnsNodeElement);
				loadDataItemsAsEdge(columnRootNode, crosstabColumnsNodeElements);
			}
		}
		
		// As with charts, the default measure is added only if neither edge already added it.
		addDefaultMeasureNode();
	}
	
	protected boolean mapCalcDataItems(Collection<Element> dataItemElements)
	{
		boolean resolved = true;
		// Items are grouped by HUN, with calculations and non-calculations kept apart; a group's
		// calculations can be tied to a reference only when the group holds exactly one
		// non-calculation.
		Map<String, List<String>> HUNToNonCalcDINamesMap = new HashMap<String, List<String>>();
		Map<String, List<String>> HUNToCalcDINamesMap = new HashMap<String, List<String>>();

		// With no collection given, every data item of the query is examined.
		if (dataItemElements == null)
		{
			dataItemElements = m_query.getItemList().getDataItemElements();
		}
		
		for(Element dataItemElement : dataItemElements)
		{
			Element dataItemElementInQuery = getDataItemElementInQuery(dataItemElement);
			String dataItemName = dataItemElementInQuery.attributeValue("name");
		
			String dataItemLabel = dataItemElementInQuery.attributeValue("label");
			// Non-calculation items are recorded by label when one is present, while calculations
			// are recorded by name, so the mapped reference can be a label.
			String name = dataItemLabel == null ? dataItemName : dataItemLabel;
			
			
			// Items without a name, items not found in the container, and items without a context
			// summary record take no part in the grouping.
			if (dataItemName != null)
			{
				if(m_v5Container.findItem(dataItemName) == null)
				{
					continue;
				}
			}
			else
			{
				continue;
			}
			
			ContextSummaryRecord csr = m_queryItemPropertyManager.getContextSummaryRecord(m_query.getQueryName(), dataItemName);
			if (csr != null)
			{
				String HUN = csr.getHun();
				if (isCalculation(dataItemElementInQuery))
				{
					List<String> calcDINames = HUNToCalcDINamesMap.get(HUN);
					if (null == calcDINames)
					{
						calcDINames = new ArrayList<String>();
						HUNToCalcDINamesMap.put(HUN, calcDINames);
					}
					calcDINames.add(dataItemName);
				}
				else
				{
					List<String> NonCalcDINames = HUNToNonCalcDINamesMap.get(HUN);
					if (null == NonCalcDINames)
					{
						NonCalcDINames = new ArrayList<String>();
						HUNToNonCalcDINamesMap.put(HUN, NonCalcDINames);
					}
					NonCalcDINames.add(name);	
				}
			}
			else
			{
				continue;
			}
		}
		
		// For example, calculations C1 and C2 with non-calculation R under HUN H map C1 and C2 to
		// R; if H held R and S, or no non-calculation, nothing is mapped for H and the result
		// becomes false, though other groups are still mapped.
		for (Entry<String, List<String>> entry : HUNToCalcDINamesMap.entrySet())
		{
			String entryHUN = entry.getKey();
			List<String> calcDINames = entry.getValue();
			List<String> nonCalcDINames = HUNToNonCalcDINamesMap.get(entryHUN);
			if (nonCalcDINames != null && nonCalcDINames.size() == 1)
			{
				for (String calcDIName : calcDINames )
				{
					// Entries go into the shared field and stay there across calls, so later flat
					// loads can read them as calcRef.
					_calcDINameToCalcRefDIName.put(calcDIName , nonCalcDINames.get(0));
				}
			}
			else if (resolved)
			{
				resolved = false;
			}
		}
		
		return resolved;
	}
	
	private void addDefaultMeasureNode()
	{
		Element defaultMeasureElement = m_v5Container.getDefaultMeasure();
		if (defaultMeasureElement != null)
		{
			String rdiName = defaultMeasureElement.attributeValue("refDataItem");
			if (rdiName != null && !_addedDataItems.contains(rdiName))
			{
				ContextSummaryRecord csr = m_queryItemPropertyManager.getContextSummaryRecord(m_query.getQueryName(), rdiName);
				// The default measure node is added to the container with no edge, and its name is
				// not put into the added set.
				addDataItem(rdiName, csr, false, false, null);
			}
		}
	}

	/**
	 * Each top-level node becomes a subtree under the given root; see loadNodeElement for how
	 * members and nesting are linked.
	 */
	private void loadDataItemsAsEdge(INode rootNode, List<Element> xNodeElements)
	{
		for(Element xNodeElement : xNodeElements)
		{
			loadNodeElement(rootNode, xNodeElement);
		}
	}

	/**
	 * Crosstabs report a union edge if either rows or columns have one; charts stop at the first
	 * axis path that has one; any other container type reports none.
	 */
	private boolean hasUnionEdge()
	{
		boolean hasUE = false;
		
		Element containerElement = m_v5Container.getContainerElement();
		
		if (isCrosstab())
		{
			hasUE = hasUnionEdgeInContainerElement(containerElement, "crosstabRows", "crosstabNode");
			if (!hasUE) hasUE = hasUnionEdgeInContainerElement(containerElement, "crosstabColumns", "crosstabNode");					
		}
		else if (isChart())
		{
			for (int i = 0; i < _ChartContainerEdgeElements.length && hasUE == false; i++)
			{
				hasUE = hasUE || hasUnionEdgeInChart(containerElement, _ChartContainerEdgeElements[i]);
			}
		}

		return hasUE;
	}
	
	private boolean hasUnionEdgeInChart(Element containerElement, String[] elementNames)
	{
		Element currentElement = getElementFromElementPath(containerElement, elementNames);
		if (currentElement == null)
			return false;

		return hasUnionEdgeInContainerElement(currentElement, "chartNodes", "chartNode");
	}
	
	/**
	 * Follows a path of child names from root, where the first name must equal the root's own
	 * name: {"pieChart", "pies"} on a pieChart element gives its first pies child, and on any
	 * other root gives null. Each step takes the first child of that name, and a missing step
	 * gives null.
	 */
	private Element getElementFromElementPath(Element root, String[] elementNames)
	{
		if (root.getName().equals(elementNames[0]))
		{
			Element currentElement = root;
			for (int i = 1; i < elementNames.length; i++)
			{
				currentElement = currentElement.element(elementNames[i]);
				if (currentElement == null)
					return null;
			}
		
			return currentElement;
		}
		else
			return null;
	}

	/**
	 * Takes the first child named element1 and tests its element2 children for a union edge; a
	 * null container or a missing child gives false.
	 */
	private boolean hasUnionEdgeInContainerElement(Element containerElement, String element1, String element2)
	{
		if (containerElement == null)
			return false;
			
		boolean hasUE = false;
		Element crosstabRowsNodeElement = containerElement.element(element1);
		if (crosstabRowsNodeElement != null)
		{
			List<Element> crosstabRowsNodeElements = getImmediateChildren(crosstabRowsNodeElement, element2);
			if (hasUnionEdgeInNodeElement(crosstabRowsNodeElements))
				hasUE = true;
		}
		
		return hasUE;
	}
	
	private boolean hasUnionEdgeInNodeElement(List<Element> xNodeList)
	{
		boolean hasEdge = false;
		if (xNodeList == null)
		{
			return hasEdge;
		}
		
		// Several sibling nodes form a union edge when not every member is a measure and at least
		// two members are plain categories. For example, siblings holding Year and Region, one
		// member each and neither a calculation nor a summary, give 0 measures against 2 members
		// and 2 atomic categories, so true; siblings holding only measures give equal counts and
		// false.
		if(xNodeList.size() > 1)
		{
			if (nbrOfMeasures(xNodeList) != countNodeMembersInNodeList(xNodeList) && hasTwoOrMoreAtomicCategories(xNodeList))
			{
				hasEdge = true;
			}
			return hasEdge;
 		}
		else
		{
			// A lone node is a union edge when it holds two or more members; otherwise its nested
			// nodes are searched recursively in the same way.
			for(Element xNode : xNodeList)
			{
		        if (countNodeMembersInNode(xNode) > 1)
		        {
		        	hasEdge = true;
		        	break;
		        }
		        
		        // Otherwise, check any nested node for further union edge
			    List<Element> xNestedNodes = getImmediateChildren(xNode, isChart() ? "chartNestedNodes" : "crosstabNestedNodes");
		        // getImmediateChildren returns null rather than an empty list, which this test
		        // relies on; only the first nested-nodes element is searched.
		        if (xNestedNodes != null)
		        {
		        	Element xNestedNodesElement = xNestedNodes.get(0);
		        	List<Element> xSubNodeList = getImmediateChildren(xNestedNodesElement, isChart() ? "chartNode" : "crosstabNode");
		        	if (xSubNodeList != null && hasUnionEdgeInNodeElement(xSubNodeList))
		        	{
						hasEdge = true;
						break;
		        	}
		        }
			}
		}
		
		return hasEdge;
	}

	/**
	 * Sums member counts over the nodes; compared with nbrOfMeasures to tell whether every member
	 * is a measure.
	 */
	private int countNodeMembersInNodeList(List<Element> xNodeList)
	{
		int numNodeElements = 0;
		
		for(Element xNode : xNodeList)
		{
			numNodeElements = numNodeElements + countNodeMembersInNode(xNode);
		}
		
		return numNodeElements;
	}

	private int countNodeMembersInNode(Element xNode)
	{
		int numNodeElements = 0;

		// Only the first members element of the node is counted, and only its direct member
		// children.
		Element nodeMemberElements = xNode.element(isChart() ? "chartNodeMembers" : "crosstabNodeMembers");
        if (nodeMemberElements != null)
        {
			List<Element> xNodeMemberList = getImmediateChildren(nodeMemberElements, isChart() ? "chartNodeMember" : "crosstabNodeMember");
			if (xNodeMemberList != null)
			{
				numNodeElements = numNodeElements + xNodeMemberList.size(); 
			}
        }
		return numNodeElements;
	}

	/**
	 * Counts members that are neither calculations nor summaries and returns true as soon as the
	 * count passes one, so the scan stops at the second such member.
	 */
	private boolean hasTwoOrMoreAtomicCategories(List<Element> xNodeList)
	{
		int nbrOfAtomicCategories = 0;

		for(Element xNodeElement : xNodeList)
		{
			Element xNodeMembers; 
			if (isCrosstab())
			{
				xNodeMembers = xNodeElement.element("crosstabNodeMembers");
			}
			else
			{
				xNodeMembers = xNodeElement.element("chartNodeMembers");
			}
			List<Element> xNodeMemberList;
			if (isCrosstab())
			{
				xNodeMemberList = xNodeMembers.elements("crosstabNodeMember");
			}
			else
			{
				xNodeMemberList = xNodeMembers.elements("chartNodeMember");			
			}
			for(Element xNodeMember : xNodeMemberList)
			{
				// Members are resolved to query items through refDataItem before the calculation
				// and summary tests.
				Element dataItemElement = m_query.findItem(xNodeMember.attributeValue("refDataItem"));
				if(!isCalculation(dataItemElement) && !ViewerRAREUtility.isSummary(m_query, m_env, dataItemElement))
				{
					nbrOfAtomicCategories++;
				}
				if(nbrOfAtomicCategories > 1)
				{
					return true;
				}
			}
		}
		return false;
	}	

	/**
	 * Returns true at the first query item whose context summary record has both a HUN and a first
	 * MUN; an empty item list or no such item gives false.
	 */
	private boolean hasDataItemHierarchyInfo()
	{
		boolean missingDIHInfo = true;
		Collection<Element> dataItemElements = m_query.getItemList().getDataItemElements();
		
		for(Element dataItemElement : dataItemElements)
		{
			String dataItemName = dataItemElement.attributeValue("name");
		
			ContextSummaryRecord csr = m_queryItemPropertyManager.getContextSummaryRecord(m_query.getQueryName(), dataItemName);
			if (csr != null && csr.getHun() != null && csr.getFirstMun() != null)
			{
				missingDIHInfo = false;
				break;
			}
		}

		return !missingDIHInfo;
	}	
	
    /**
     * Builds the edge's root node through addDataItem with the root flag set, marked as holding a
     * measure when any member under the edge element is numeric in the sense of isNumericDataItem.
     */
    private INode createRootEdgeDataItem(Element crosstabNodeElement) 
    {

        String rdiName = "";
        ContextSummaryRecord csr = m_queryItemPropertyManager.getContextSummaryRecord(m_query.getQueryName(), rdiName);
        return addDataItem(rdiName, csr, true, hasDataItemMeasure(crosstabNodeElement), null);
    }

    private boolean hasDataItemMeasure(Element xNodeElement) 
    {
        boolean hasDataItemMeasure = false;        
        String nodeMemberName = isCrosstab() ? "crosstabNodeMember" : "chartNodeMember";

        List<Element> childElements = V5X.selectNodes(xNodeElement, nodeMemberName);

        // Stops at the first numeric member.
        for (Element nodeMember : childElements) 
        {
            if (isNumericDataItem(nodeMember.attributeValue("refDataItem"))) 
            {
                hasDataItemMeasure = true;
                break;
            }
        }

        return hasDataItemMeasure;
    }    
	
	/**
	 * Counts members that pass isMeasure; if a node has no members element, the count so far is
	 * returned and later nodes are not examined.
	 */
	private int nbrOfMeasures(List<Element> xNodeList)
	{
		int measureCount = 0;

		for(Element xNodeElement : xNodeList)
		{
			Element xNodeMembers; 
			if (isCrosstab())
			{
				xNodeMembers = xNodeElement.element("crosstabNodeMembers");
			}
			else
			{
				xNodeMembers = xNodeElement.element("chartNodeMembers");
			}
			if(xNodeMembers == null)
			{
				return measureCount;
			}
			List<Element> xNodeMemberList;
			if (isCrosstab())
			{
				xNodeMemberList = xNodeMembers.elements("crosstabNodeMember");
			}
			else
			{
				xNodeMemberList = xNodeMembers.elements("chartNodeMember");			
			}
			for(Element xNodeMember : xNodeMemberList)
			{
				if(isMeasure(xNodeMember))
				{
					measureCount++;
				}
			}
		}
		
		return measureCount;
	}	

    private boolean isMeasure(Element xNodeMember)
    {
		boolean isMeasure = false;

		if(xNodeMember != null && isNumericDataItem(xNodeMember.attributeValue("refDataItem")))
		{
			isMeasure = true;
		}
		return isMeasure;
    }

	/**
	 * Numeric here excludes items whose numeric subtype is dataValues; a failure while building or
	 * checking the query item is logged and counts as not numeric.
	 */
	private boolean isNumericDataItem(String dataItemLabel)
	{
        V5QueryItem queryItem;

        try 
        {
            queryItem = new V5QueryItem(m_env, m_query, m_query.findItem(dataItemLabel));
			return queryItem.confirmIsNumeric() && queryItem.getNumericSubType() != V5QueryItem.NumericSubType.dataValues;
        } 
        catch (ActionException ae) 
        {
        	RAPLogger.error(ae, SMDDataItem.class);
        }

        return false;
	}

	/**
	 * Matches direct children by exact element name and returns null, not an empty list, when none
	 * match; callers test for null before iterating.
	 */
	private List<Element> getImmediateChildren(Element nodeElement, String elementName)
	{
		List<Element> childrenElements = new ArrayList<Element>();
		List<Element> nodeChildElements = nodeElement.elements();
		for (Element childElement : nodeChildElements)
		{
		    if (0 == childElement.getName().compareTo(elementName))
		    {
		    	childrenElements.add(childElement);
		    }
		}
	    return childrenElements.size() > 0 ? childrenElements : null;
	}

	/**
	 * Adds one node for each member that has a context summary record, records its name as added,
	 * and links it under the parent with a one-to-many edge. The node's nested nodes are then
	 * loaded under each such member's node, so with members A and B and one nested node N, N's
	 * members appear under both A and B. A member without a record is skipped along with the
	 * nesting beneath it.
	 */
	private void loadNodeElement(INode parentNode, Element nodeElement)
	{
		Element nodeMembersElement = nodeElement.element(isChart() ? "chartNodeMembers" : "crosstabNodeMembers");
		if (nodeMembersElement != null)
		{
			// Every child element of the members element is treated as a member, not only those
			// with the member element name.
			List<Element> nodeMemberElements = nodeMembersElement.elements();
			for (Element nodeMemberElement : nodeMemberElements)
			{			
				String conditionalElementStr = getConditionalElementString(nodeMemberElement);
				String dataItemLabel = nodeMemberElement.attributeValue("refDataItem");				
				ContextSummaryRecord csr = m_queryItemPropertyManager.getContextSummaryRecord(m_query.getQueryName(), dataItemLabel);
				if (csr != null)
				{
					INode childINode = addDataItem(dataItemLabel, csr, false, false, conditionalElementStr);
					_addedDataItems.add(dataItemLabel);
					m_model.createEdge(parentNode, childINode, "", ECardinality.OneMany, true);

					Element nestedNodeElement = nodeElement.element(isChart() ? "chartNestedNodes" : "crosstabNestedNodes");
					if (nestedNodeElement != null)
					{
						List<Element> nodeSubElements = getImmediateChildren(nestedNodeElement, isChart() ? "chartNode" : "crosstabNode");
						for (Element nodeSubElement : nodeSubElements)
						{
							loadNodeElement(childINode, nodeSubElement);
						}
					}
				}
			}
		}
	}

    /**
     * Creates the metric or category node pair for one data item, adds both and the item to the
     * root container, and returns the metric or category node for callers to link.
     */
    private INode addDataItem(String rdiName, ContextSummaryRecord csr, boolean isRootNode, boolean hasDIMeasure, String conditionalElementStr) 
	{
		INode smdINode = null;
		
		// process the data item
		String localizedRDIName = rdiName;
        try 
        {
			// A failed label lookup is logged and the raw name is kept as the display name.
			localizedRDIName = m_query.getBestItemLabel(rdiName, m_env, true);
		} 
        catch (ActionException e) 
		{
			RAPLogger.error(e, SMDDataItem.class);
		}
        
		SMDDataItem smdDataItem = new SMDDataItem(rdiName, rdiName, localizedRDIName, m_dc);
		
		Element dataItemElement = m_query.findItem(rdiName);
	    smdDataItem.populate(csr, m_query, dataItemElement, m_env, isRootNode, hasDIMeasure, conditionalElementStr);

		if(smdDataItem.getDataType().isNumeric())
		{
			Element defaultMeasure = m_v5Container.getDefaultMeasure(); 
			// A numeric item gets category count 1 when it is the default measure, has no
			// expression of its own, or sits in a container type that fails
			// isMeasureExpressionSafeContainerType; otherwise it gets 99.
			if ((defaultMeasure != null && defaultMeasure.attributeValue("refDataItem").equals(rdiName)) || !dataItemHasExpression(rdiName) || !isMeasureExpressionSafeContainerType())
			{
				smdDataItem.updatePropertyNbrCategories(1);
			}
			else
			{
				smdDataItem.updatePropertyNbrCategories(99);
			}
		}		
		INode conceptNode = null;

		// Numeric items become metric nodes; the others become category nodes with the data item on the concept node
		if(smdDataItem.getDataType().isNumeric())
		{
			smdINode = m_model.createNode(ENodeType.METRIC, m_model.getConceptInventory().getGenericMetric(), smdDataItem, 0.00f);
			conceptNode = m_model.createNode(ENodeType.ATTRIBUTE, m_model.getConceptInventory().getConcept("cIdentifier"), null, 0.00f);
		}
		else
		{
			smdINode = m_model.createNode(ENodeType.CATEGORY, m_model.getConceptInventory().getGenericCategory(), null, 0.00f);
			conceptNode = m_model.createNode(ENodeType.ATTRIBUTE, m_model.getConceptInventory().getConcept("cIdentifier"), smdDataItem, 0.00f);
		}

		m_dc.addNode(smdINode);
		m_dc.addNode(conceptNode);
		m_dc.addDataItem(smdDataItem);
		// The one-to-one edge ties the node to its attribute node; callers add the one-to-many
		// edges between data items.
		m_model.createEdge(smdINode, conceptNode, "", ECardinality.OneOne, false);

		return smdINode;
	}

	/**
	 * Maps each member's refDataItem to the query item list's element so the flat loader sees
	 * query items; a null edge element gives null, which makes both mapCalcDataItems and the flat
	 * loader fall back to all query items.
	 */
	private Collection<Element> getDataItemElements(Element xNodeElement, String nodeMember) 
	{
		if (null == xNodeElement)
		{
			return null;
		}
		
		List<Element> xNodeMembers = V5X.selectNodes(xNodeElement, nodeMember);
		ArrayList<Element> diElements = new ArrayList<Element>();
		for (Element xNodeMember : xNodeMembers)
		{
			diElements.add(m_query.getItemList().findItem(xNodeMember.attributeValue("refDataItem")));
		}
		return diElements;
	}    	
	
	/**
	 * Serializes the member's conditionalDataSources element and strips default xmlns declarations
	 * from the text; the result is null when the element is absent.
	 */
	private String getConditionalElementString(Element dataItemElement)
	{
		String conditionalElementStr = null;
		Element conditionalElement = V5X.selectSingleNode(dataItemElement, "conditionalDataSources");
		
		if (conditionalElement != null)
		{
			conditionalElementStr = conditionalElement.asXML().replaceAll(" xmlns=\"[^\"]*\"", "");
		}
		
		return conditionalElementStr;
	}

	/**
	 * Items are skipped when they have no name, are not in the container, have no context summary
	 * record, or were already added by an earlier edge or call. The HUN maps are local, so HUN
	 * links only join items loaded in the same call.
	 */
	private void loadDataItemsAsRegularHierarchy(Collection<Element> dataItemElements)
	{
		if(dataItemElements == null)
		{
			dataItemElements = m_query.getItemList().getDataItemElements();
		}
		Map<String, String> diHUNAndCatNodeIDMap = new HashMap<String, String>();
		Map<String, String> diHUNAndConceptNodeIdMap = new HashMap<String, String>();
		
		for(Element dataItemElement : dataItemElements)
		{	
			String conditionalElementStr = getConditionalElementString(dataItemElement);
			Element dataItemElementInQuery = getDataItemElementInQuery(dataItemElement);
			String dataItemName = dataItemElementInQuery.attributeValue("name");
			
			if (null != dataItemName)
			{
				if(m_v5Container.findItem(dataItemName) == null)
				{
					continue;
				}
			}
			else
			{
				continue;
			}

			ContextSummaryRecord csr = m_queryItemPropertyManager.getContextSummaryRecord(m_query.getQueryName(), dataItemName);
			if (csr != null)
			{	
				if (_addedDataItems.contains(dataItemName))
				{
					continue;
				}
				loadDataItemForDecoration(diHUNAndCatNodeIDMap, diHUNAndConceptNodeIdMap, dataItemElementInQuery, dataItemName, csr, conditionalElementStr);
				_addedDataItems.add(dataItemName);
			}
			else
			{
				continue;
			}
		}
	}

	/**
	 * Layout members point at query items through refDataItem; a query item passed in directly has
	 * no such attribute and is returned as is.
	 */
	private Element getDataItemElementInQuery(Element dataItemElement)
	{
		Element dataItemElementInQuery = dataItemElement;
		String refDIName = dataItemElement.attributeValue("refDataItem");
		if (null != refDIName)
		{
			dataItemElementInQuery = m_query.findItem(refDIName);
		}
		return dataItemElementInQuery;
	}

	private void loadDataItemForDecoration(Map<String, String> diHUNAndCatNodeIDMap, Map<String, String> diHUNAndConceptNodeIdMap, Element dataItemElement, String dataItemName, ContextSummaryRecord csr, String conditionalElementStr)
	{
		// The semantic name comes from the first MUN's last bracketed part, and falls back to the
		// data item name when that is missing or empty.
		String sDataItemSemanticName = getMemberNameFromMUN(csr); 
		if (null == sDataItemSemanticName || sDataItemSemanticName.isEmpty())
		{
			sDataItemSemanticName = dataItemName;
		}
		String localizedRDIName = dataItemName;
        try 
        {
			localizedRDIName = m_query.getBestItemLabel(dataItemName, m_env, true);
		} 
        catch (ActionException e) 
		{
			RAPLogger.error(e, SMDDataItem.class);
		}  
  		SMDDataItem smdDataItem = new SMDDataItem(sDataItemSemanticName, dataItemName, localizedRDIName, m_dc);
        smdDataItem.populate(csr, m_query, dataItemElement, m_env, false, false, conditionalElementStr);

		if(smdDataItem.getDataType().isNumeric())
		{	
			Element defaultMeasure = m_v5Container.getDefaultMeasure(); 
			// Numeric calculations skip the category count and instead carry calcRef, the
			// reference name that mapCalcDataItems mapped from this item's name.
			if (isCalculation(dataItemElement))
			{
				String calcRef = _calcDINameToCalcRefDIName.get(dataItemName);
				StringValue valueCalcRef = new StringValue();
				valueCalcRef.set(calcRef);
				smdDataItem.setProperty("calcRef", valueCalcRef);
			}
			else if ((defaultMeasure != null && defaultMeasure.attributeValue("refDataItem").equals(dataItemName)) || !dataItemHasExpression(dataItemName) || !isMeasureExpressionSafeContainerType())
			{
				smdDataItem.updatePropertyNbrCategories(1);
			}
			else
			{
				smdDataItem.updatePropertyNbrCategories(99);
			}
		}
		INode categoryNode = null;
		INode conceptNode = null;

		// Numeric items become metric nodes; the others become category nodes with the data item on the concept node
		if(smdDataItem.getDataType().isNumeric())
		{
		    categoryNode = m_model.createNode(ENodeType.METRIC, m_model.getConceptInventory().getGenericMetric(), smdDataItem, 0.00f);
		    conceptNode = m_model.createNode(ENodeType.ATTRIBUTE, m_model.getConceptInventory().getConcept("cIdentifier"), null, 0.00f);
		}
		else
		{
		    categoryNode = m_model.createNode(ENodeType.CATEGORY, m_model.getConceptInventory().getGenericCategory(), null, 0.00f);
		    conceptNode = m_model.createNode(ENodeType.ATTRIBUTE, m_model.getConceptInventory().getConcept("cIdentifier"), smdDataItem, 0.00f);
		}

		m_dc.addNode(categoryNode);
	  	m_dc.addNode(conceptNode);
		m_dc.addDataItem(smdDataItem);
	  	m_model.createEdge(categoryNode, conceptNode, "", ECardinality.OneOne, false);

		// Only non-numeric items with a HUN are linked; for such items the concept node holds the
		// data item, which is why its numCategories can be read below.
		if(null != csr.getHun() && !smdDataItem.getDataType().isNumeric())
		{
			if(diHUNAndConceptNodeIdMap.containsKey(csr.getHun()))
			{
				// Add an edge between the 2 "category" node within the smart meta data model
				INode conceptNodeContainingDIWithSameHUN = m_model.findNode(diHUNAndConceptNodeIdMap.get(csr.getHun()));
				INode categoryNodeOfDIWithSameHUN = m_model.findNode(diHUNAndCatNodeIDMap.get(csr.getHun()));
				// The item with fewer numCategories is the edge source: with 3 here against 10 on
				// the earlier item, the edge runs from this item's category node to the earlier
				// one's; on a tie it runs from the earlier one to this one.
				if(conceptNode.getDataItem().getProperty("numCategories").intValue() <
					conceptNodeContainingDIWithSameHUN.getDataItem().getProperty("numCategories").intValue())
				{
					// Add a relationship from the data item categoryNode to the conceptNodeContainingDIWithSameHUN
					m_model.createEdge(categoryNode, categoryNodeOfDIWithSameHUN, "", ECardinality.OneMany, true);
				}
				else
				{
					// Add a relationship from the conceptNodeContainingDIWithSameHUN categoryNode to the data item categoryNode
					m_model.createEdge(categoryNodeOfDIWithSameHUN, categoryNode, "", ECardinality.OneMany, true);
				}
			}
			// Add dataitem concept node in map looking up using the HUN
			diHUNAndConceptNodeIdMap.put(csr.getHun(), conceptNode.getId());
			// Add dataitem category node in map looking up using the HUN
			diHUNAndCatNodeIDMap.put(csr.getHun(), categoryNode.getId());
		}
	}

	/**
	 * Returns false for a missing item or missing expression, and true for any expression that is
	 * not purely bracketed names. A single bracketed reference such as [Revenue] defers to item
	 * Revenue's own expression, while a dotted path such as [A].[B] counts as no expression.
	 */
	private boolean dataItemHasExpression(String dataItem)
	{
		boolean hasExpression = false;
		
		Element dataItemElemInQuery = m_query.findItem(dataItem);
		if (dataItemElemInQuery != null)
		{
			Element expressionElement = dataItemElemInQuery.element("expression");
			if (expressionElement != null)
			{
				String expression = expressionElement.getText();
				// The pattern accepts one or more bracketed names joined by dots with optional
				// trailing whitespace, for example [A] or [A].[B]; text such as total([A]) falls
				// to the else branch.
				if ( expression.matches("\\[[^\\]]*\\](\\.\\[[^\\]]*\\])*\\s*") && (!expression.contains("],[")) )
				{
					if (!expression.contains("].["))//itemReference
					{
						// a bare reference to another data item defers to that item's expression
						hasExpression = dataItemHasExpression(expression.substring(1, expression.indexOf(']'))) ;
					}
				}
				else
				{
					hasExpression = true;
				}
			}
		}
		return hasExpression;
	}

	private boolean isCalculation(Element dataItemElement)
	{
		// A calculation is a dataItemCalculatedMember element or any item whose aggregate
		// attribute is exactly calculated.
		return dataItemElement.getName().compareTo("dataItemCalculatedMember") == 0
			|| (dataItemElement.attributeValue("aggregate") != null && dataItemElement.attributeValue("aggregate").compareTo("calculated") == 0);
	}
	
	/**
	 * For example, a first MUN of [A].[B].[C]->:[x] is cut at ->: to [A].[B].[C], then after the
	 * last [ to C], then before ] to C; a null first MUN gives null.
	 */
	private String getMemberNameFromMUN(ContextSummaryRecord csr)
	{
	    String sMemberName = csr.getFirstMun();
		int arrowIdx;
		int squareBraketIdx;
		
		if (null == sMemberName)
		{
			return null;
		}

	    arrowIdx = sMemberName.indexOf("->:");
		if (arrowIdx >= 0)
		{
			sMemberName = sMemberName.substring(0, arrowIdx);
		}
		squareBraketIdx = sMemberName.lastIndexOf('[') + 1;
		if (squareBraketIdx > 0)
		{
			sMemberName = sMemberName.substring(sMemberName.lastIndexOf('[') + 1);
		}
		squareBraketIdx = sMemberName.indexOf(']');
		if (squareBraketIdx > 0)
		{
			sMemberName = sMemberName.substring(0, squareBraketIdx);
		}
		return sMemberName;
	}

   /**
    * A failed apply is logged and the manager is returned anyway.
    */
   private QueryItemPropertyManager getQueryItemPropertyManager() 
   {
       QueryItemPropertyManager queryItemPropertyManager = new QueryItemPropertyManager(m_env, m_query);

       try 
       {
           queryItemPropertyManager.apply(false);
       } 
       catch (ActionException ae) 
       {
       	RAPLogger.error(ae, SmartMetaDataProcessor.class);
       }

       return queryItemPropertyManager;
   }				

	/**
	 * Case-sensitive name test: any container element name containing Chart, such as pieChart or
	 * v2_pieChart, counts as a chart.
	 */
	private boolean isChart()
	{
		return m_v5Container.getContainerElement().getName().contains("Chart");
	}
	
	/**
	 * Crosstab means the element name starts with crosstab.
	 */
	private boolean isCrosstab()
	{
		return m_v5Container.getContainerElement().getName().startsWith("crosstab");
	}

	/**
	 * True for crosstabs and for charts whose element name contains neither scatter nor bubble,
	 * matched case-sensitively; it decides between category count 1 and 99 for numeric items.
	 */
	private boolean isMeasureExpressionSafeContainerType()
	{
		return isCrosstab() || (isChart() && 
				!(m_v5Container.getContainerElement().getName().contains("scatter") || 
				m_v5Container.getContainerElement().getName().contains("bubble")));
	}
		
	// Element paths from a chart container element to its data edges: the chart element name first, then the nested element names
	private static final String[][] _ChartContainerEdgeElements = {
		{"pieChart", "pies"}, { "pieChart", "pieSlices"}, { "radarChart", "radialClusters"}, { "radarChart", "points"},
		{"paretoChart", "paretoBars"}, { "paretoChart", "paretoBarClusters"}, { "marimekkoChart", "marimekkoBars"}, 
		{"marimekkoChart", "marimekkoBarClusters"}, { "scatterChart", "points"}, { "scatterChart", "pointClusters"},
		{"winLossChart", "winLossBars"}, { "threeDCombinationChart", "threeDCombinationChartTypes", "threeDBar" }, 
		{"threeDCombinationChart", "threeDCombinationChartTypes", "threeDLine"}, 
		{"threeDCombinationChart", "threeDCombinationChartTypes", "threeDArea"}, { "threeDCombinationChart", "commonClusters"}, 
		{"gaugeChart", "gauges"}, { "gaugeChart", "indicators"}, {"progressiveChart", "progressiveBars"}, 
		{"bubbleChart", "points"}, { "bubbleChart", "pointClusters"}, {"polarChart", "points"}, { "polarChart", "pointClusters"}, 
		{"threeDScatterChart", "points"}, { "threeDScatterChart", "pointClusters"}, 
		{"combinationChart", "combinationChartTypes", "bar" }, {"combinationChart", "combinationChartTypes", "line"}, 
		{"combinationChart", "combinationChartTypes", "area"}, { "combinationChart", "commonClusters"}, 
		{"metricsChart", "combinationChartTypes", "bar" }, {"metricsChart", "combinationChartTypes", "line"}, 
		{"metricsChart", "combinationChartTypes", "area"}, { "metricsChart", "commonClusters"},
				
		// V2 charts
			
		{"v2_combinationChart", "v2_commonAxis" }, { "v2_combinationChart", "v2_topLeftAxis", "v2_combinationChartTypes", "v2_bar"},
		{"v2_combinationChart", "v2_topLeftAxis", "v2_combinationChartTypes", "v2_line"}, { "v2_combinationChart", "v2_topLeftAxis", "v2_combinationChartTypes", "v2_area"}, 
		{"v2_combinationChart", "v2_topRightAxis", "v2_combinationChartTypes", "v2_bar"}, { "v2_combinationChart", "v2_topRightAxis", "v2_combinationChartTypes", "v2_line"}, 
		{"v2_combinationChart", "v2_topRightAxis", "v2_combinationChartTypes", "v2_area"}, { "v2_combinationChart", "v2_bottomLeftAxis", "v2_combinationChartTypes", "v2_bar"}, 
		{"v2_combinationChart", "v2_bottomLeftAxis", "v2_combinationChartTypes", "v2_line"}, { "v2_combinationChart", "v2_bottomLeftAxis", "v2_combinationChartTypes", "v2_area"}, 
		{"v2_combinationChart", "v2_bottomRightAxis", "v2_combinationChartTypes", "v2_bar"}, { "v2_combinationChart", "v2_bottomRightAxis", "v2_combinationChartTypes", "v2_line"}, 
		{"v2_combinationChart", "v2_bottomRightAxis", "v2_combinationChartTypes", "v2_area"}  , 
		{"v2_scatterChart", "v2_category"}, { "v2_scatterChart", "v2_series"}, {"v2_pieChart", "v2_pieSlices"}, { "v2_pieChart", "v2_category"},
		{"v2_gaugeChart", "v2_category"}, { "v2_gaugeChart", "v2_gaugeAxes", "v2_gaugeAxis", "v2_gaugeNeedle"},
		{"v2_bubbleChart", "v2_category"}, { "v2_bubbleChart", "v2_series"}, {"v2_paretoChart", "v2_paretoBars"}, 
		{"v2_paretoChart", "v2_commonAxis"}, {"v2_progressiveChart", "v2_progressiveAxis"}, {"v2_progressiveChart", "v2_series"},
		{"v2_bulletChart", "v2_category"}, { "v2_bulletChart", "v2_series"}
	};

	/**
	 * Names already turned into nodes during the current run, shared by the edge, default measure
	 * and flat loaders so each item is added once; run creates it, and the loaders expect it to be
	 * set.
	 */
	private HashSet<String> _addedDataItems  = null;
	/**
	 * Maps a calculation item name to its single reference item name; filled by mapCalcDataItems,
	 * read as calcRef when a numeric calculation is flat loaded, and never cleared.
	 */
	private Map<String, String> _calcDINameToCalcRefDIName = new HashMap<String, String>();
}
