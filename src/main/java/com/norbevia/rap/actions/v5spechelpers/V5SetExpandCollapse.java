/*
 * Adds expand and collapse steps to a query's member set for a selected crosstab cell.
 * doSetExpandCollapse finds a filterable set item or builds one from the selected layout member.
 * It then either undoes an earlier expansion, removing expanded descendants and their except
 * filters through collapseExpandedMember, or wraps the set definition in a setExpandMember step.
 * On expansion it also records the parent and child in a JSON attribute and clears the node's
 * detail filters. The query, report and model path are held in fields that callers set;
 * doSetExpandCollapse takes the query from the data container itself.
 */
package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.actions.ActionEnv;
import com.norbevia.rap.actions.SelectedCell;
import com.norbevia.rap.controller.RAPReport;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.exceptions.NorbeviaServiceRequestException;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class V5SetExpandCollapse extends V5SetFiltering
{
	/**
	 * XML attribute on a member set that holds JSON of the form {parent: [child, ...]}, keyed by
	 * the expanded parent's unique name; collapse reads it back to find descendants.
	 */
	public static String EXPANDED_MEMBER_INFO_ATTR = "expandedMemberInfo";
	
	private ActionEnv m_env = null;
	/**
	 * doSetExpandCollapse replaces this with the data container's query; the other public methods
	 * rely on setV5Query having been called first.
	 */
	private V5Query m_v5Query = null;	
	/**
	 * Report context; when it is non-null, getParentChildrenJSON may rebuild the parent-child JSON
	 * from the query.
	 */
	private RAPReport m_rapReport = null;
	private String m_modelPath = null;

	/**
	 * Returns the changed member set, or null when no set item can be found or built or when
	 * prepareDataItemMemberSet yields nothing.
	 */
	public Element doSetExpandCollapse(V5DataContainer dataContainer, ArrayList < SelectedCell > selectedCells, Element pun, String userSpecifiedExpandOrCollapse) throws ActionException
	{
        boolean isToCollapse = false;
		m_v5Query = dataContainer.getV5Query();
		m_v5Query.setEnv(getEnv());
		Element originalSetItem = findFilterableSetItem(m_v5Query, selectedCells);
		if (originalSetItem == null && selectedCells != null)
		{
			// Fall back to a one-member set built from the first selected cell's layout member.
			originalSetItem = convertSelectedLayoutMemberToMemberSet(dataContainer, selectedCells.get(0));
		}
		if (originalSetItem != null)
		{
			Element dataItemMemberSet = prepareDataItemMemberSet(originalSetItem, false);
	        if (dataItemMemberSet != null)
	        {
	        	Element setSortingElement = (Element) V5X.selectSingleNode(dataItemMemberSet,"//V5X//CHILD","setSorting");
	        	// A setSorting child whose breakHierarchy attribute is missing or empty is set to
	        	// "false"; a non-empty value is kept.
	        	if (setSortingElement != null && (setSortingElement.attributeValue("breakHierarchy") == null 
	        			|| "".equals(setSortingElement.attributeValue("breakHierarchy"))))
	        	{
	        		setSortingElement.addAttribute("breakHierarchy", "false");
	        	}	        	
	        	// Collapse is only tried when the caller did not ask for "ExpandMember"; for
	        	// example, "ExpandMember" on an already expanded member adds another expand step
	        	// instead of collapsing.
	        	isToCollapse = (!"ExpandMember".equals(userSpecifiedExpandOrCollapse) && collapseExpandedMember(dataItemMemberSet, selectedCells, userSpecifiedExpandOrCollapse));

	        	if (!isToCollapse)
	        	{
		        	// Expansion wraps the current definition in setExpandMember, with the previous
		        	// structure under baseSet and the first cell's member beside it.
		        	completeDefinitionForSetExpandCollapseMember(dataItemMemberSet.element("setDefinition"), selectedCells, "setExpandMember");
		        	if (pun != null) {
		        		// The text of pun is the JSON key and the first cell's nodeUse is appended
		        		// as its child.
		        		addExpandedMemberInfo(dataItemMemberSet, pun.getText(), selectedCells.get(0).nodeUse);
		        	}
		        	clearDetailFilters(selectedCells.get(0).nodeName);
	        	}
	        	// Indentation is only added when expanding; collapsing leaves any existing
	        	// indentation in place.
	        	updateIndentation(dataContainer, dataItemMemberSet.attributeValue("name"), isToCollapse);
	        	return dataItemMemberSet;
	        }
		}
		
		return null;
	}		
	
	/**
	 * Find the item behind the selected layout member, and build a set item that is based on
	 * the same hierarchy and contains the MUN and caption of the selected layout member.
	 * References in the data container to the original item are pointed at the new set item.
	 * @param dataContainer - the data container
	 * @param cell - the selected cell
	 * @return The element for a dataItemSet of one caption and MUN pair, or null
	 */
	public Element convertSelectedLayoutMemberToMemberSet(V5DataContainer dataContainer, SelectedCell cell)
	{
		if (cell == null) 
		{
			return null;
		}
		Element queryItemBeingExpanded = m_v5Query.findItem(cell.nodeName);
		// Only dataItemMember items are converted; for any other item, or for none, null is
		// returned.
		if (queryItemBeingExpanded != null && "dataItemMember".equals(queryItemBeingExpanded.getName()))
		{
			String mun = ((Element) V5X.selectSingleNode(queryItemBeingExpanded, "//V5X//CHILD", "dmMember")).elementText("MUN");
			String caption = ((Element) V5X.selectSingleNode(queryItemBeingExpanded, "//V5X//CHILD", "dmMember")).elementText("itemCaption");
			// The new set gets a name that is unique in the query and based on the old item's
			// name.
			String newItemName = m_v5Query.findUniqueItemName(queryItemBeingExpanded.attributeValue("name"));
			if (mun != null)
			{
				Element setItem = m_v5Query.getItemList().addDataItemSet(newItemName, true, new String[] {mun}, new String [] {caption}, 
						V5QueryItem.getHun(queryItemBeingExpanded), V5QueryItem.getDun(queryItemBeingExpanded));
				// References are repointed only when addDataItemSet returned an element other than
				// the original item, so every refDataItem that named the old item now names the
				// new set.
				if (setItem != queryItemBeingExpanded)
				{
					List < Element > referencesToItem = dataContainer.selectNodes("//V5X//CHILDATTR", "refDataItem", queryItemBeingExpanded.attributeValue("name"));
					for (Element referenceToItem : referencesToItem)
					{
						referenceToItem.addAttribute("refDataItem", newItemName);
					}
				}
				return setItem;
			}
		}
		return null;
	}

	private void clearDetailFilters(String nodeName) {
		// Delegates to the query, which clears the detail filters for the given node name.
		m_v5Query.clearDetailFilters(nodeName);
	}
	
	/** addExpandedMemberInfo Add details about member expansion to the dataItemMemberSet
	 * 
	 * @param dataItemMemberSet - member set for a layout item 
	 * @param parent - parent that was expanded
	 * @param child - new member that was expanded within it
	 */
	@SuppressWarnings("unchecked")
	public void addExpandedMemberInfo(Element dataItemMemberSet, String parent, String child)
		throws ActionException
	{
		try
		{
			JSONObject parentChildrenInfo;
			JSONArray children;
			// Example: the attribute {"P":["A"]} with parent P and child B becomes
			// {"P":["A","B"]}; the child is appended without checking whether it is already
			// listed.
			String sExpandedMemberInfo = V5SpecHelper.getXMLAttribute(dataItemMemberSet, EXPANDED_MEMBER_INFO_ATTR);
			//if no info add it
			if (sExpandedMemberInfo == null || sExpandedMemberInfo.length() == 0)
			{
				parentChildrenInfo = new JSONObject();
				children = new JSONArray();
			}			
			
 			else {
				parentChildrenInfo = JSONObject.parse(sExpandedMemberInfo);				
				children = (JSONArray) parentChildrenInfo.get(parent);
				if (children == null)
				{
					children = new JSONArray();
				}
			}
			children.add(child);
			parentChildrenInfo.put(parent, children);
			V5SpecHelper.setXMLAttribute(dataItemMemberSet, EXPANDED_MEMBER_INFO_ATTR, parentChildrenInfo.serialize(), null);
		}
		catch (IOException e)
		{
			// An IOException from parsing the stored JSON is rethrown as an ActionException with
			// no message.
			throw new ActionException();
		}
	}
	
	/**
	 * True for hierarchy sets other than root-members-only ones, for dataItemSetExpression items,
	 * and for items with a setExpression node.
	 */
	public static boolean alwaysCanExpandCollapse (Element relatedQueryItem)
	{
		return (V5Query.isHierarchySet(relatedQueryItem) && !V5Query.isRootMembersOnlyHierarchySet(relatedQueryItem)) || "dataItemSetExpression".equals(relatedQueryItem.getName()) 
				|| (V5X.selectSingleNode(relatedQueryItem, "setExpression") != null);
	}
	
	
	private void updateIndentation (V5DataContainer dataContainer, String itemName, boolean isToCollapse){
		// Looks up the crosstab node member whose refDataItem names the set item; without one,
		// nothing changes.
		Element crosstabNodeMember = (Element) V5X.selectSingleNode(dataContainer.getContainerElement(), "//V5X//ANYCHILD", "crosstabNodeMember",
				"//V5X//ATTR", "refDataItem", itemName);
		//an expanded item gets indentation on its crosstab node
		if (crosstabNodeMember != null) {
			if (!isToCollapse){
				addIndentation(crosstabNodeMember);
			}
		}

	}
	
	/**
	 * Adds a relative indentation of length 20 only when the element has none yet, so repeated
	 * expansions do not add more.
	 */
	private void addIndentation(Element parent){
		if (parent == null)
		{
			return;
		}
		
			Element indentationElement = (Element) V5X.selectSingleNode(parent, "//V5X//CHILD", "indentation");
		
		
		if (indentationElement == null){
			indentationElement = parent.addElement("indentation");
			indentationElement.addAttribute("type", "relative");
			
			indentationElement.addAttribute("indentationLength", "20");	
			
		}
	}
	
	/**
	 * Returns true when a collapse step was added. If the first selected cell's MUN matches a
	 * dmMember under a setExpandMember and is among the expanded members, the expansion's
	 * descendants and its except filter are removed and a setCollapseMember step is wrapped in.
	 * Otherwise, an explicit "CollapseMember" request adds a collapse step anyway. Every other
	 * case returns false and leaves the set unchanged.
	 */
	public boolean collapseExpandedMember(Element checkDataItemMemberSet, ArrayList < SelectedCell > selectedCells, String expandCollapseType) throws ActionException
	{	
		ArrayList<String> expandedMembers  = V5Query.getExpandedMembers(checkDataItemMemberSet);
		String selectedCellMUN = selectedCells.get(0).nodeUse;
		if (checkDataItemMemberSet!=null && "dataItemMemberSet".equals(checkDataItemMemberSet.getName()))
		{
			if (expandedMembers != null)
			{
				for (Element dmMember : (List<Element>)V5X.selectNodes(checkDataItemMemberSet, "setExpandMember", "//V5X//CHILD","dmMember"))
				{
					if (dmMember.elementText("MUN").equals(selectedCellMUN) && expandedMembers.contains(selectedCellMUN))
					{
	 					// Maps each parent's unique name to the except term of one of its
	 					// children, so a collapsed parent's filter can be found by its MUN.
	 					HashMap <String, Element> expandedMemberToSetFilterMap = getPUNToSetFilterMap(checkDataItemMemberSet);
	 					removeExpandedDescendants(selectedCellMUN, checkDataItemMemberSet, expandedMembers, expandedMemberToSetFilterMap);
	 					removeSetFilter(checkDataItemMemberSet, selectedCellMUN, expandedMemberToSetFilterMap);
						// The first matching dmMember ends the loop; the result reflects whether
						// wrapping succeeded.
						return (completeDefinitionForSetExpandCollapseMember(checkDataItemMemberSet.element("setDefinition"), selectedCells, "setCollapseMember") != null);					
					}		
				}
			}
			if ("CollapseMember".equals(expandCollapseType)){
				completeDefinitionForSetExpandCollapseMember(checkDataItemMemberSet.element("setDefinition"), selectedCells, "setCollapseMember");
				return true;
			}
		}
		
		return false;
	}
	
	private void removeSetFilter(Element dataItemMemberSet, String expandedMemberMUN, HashMap <String, Element> expandedMemberToSetFilterMap)
	{
		// Does nothing when the map is null or has no entry for the member.
		if (expandedMemberToSetFilterMap != null && expandedMemberToSetFilterMap.containsKey(expandedMemberMUN))
		{
			removeSetTerm(dataItemMemberSet, (Element)expandedMemberToSetFilterMap.get(expandedMemberMUN));
		}
	}

	@SuppressWarnings("unchecked")
	private HashMap <String, Element> getPUNToSetFilterMap(Element dataItemMemberSet) throws NorbeviaServiceRequestException
	{				
		ArrayList<String> setExceptMemberMUNs =  new ArrayList<String>();
		HashMap < String, Element> setExceptMemberMUNToElementMap = new HashMap<String, Element>();
		// Fills both collections with the set's except members, keyed by MUN.
		V5Query.getSetExceptMembers(dataItemMemberSet, setExceptMemberMUNs, setExceptMemberMUNToElementMap);
		if (setExceptMemberMUNs.size() == 0)
		{
			return null;
		}
		// Asks the model for each except member's parent. Example: except member M with parent P
		// gives {P: M's except element}; when two except members share a parent, the later
		// response wins.
		ArrayList <Element> maResponses = m_v5Query.getPUNs(getModelPath(), setExceptMemberMUNs);		
		if (maResponses == null){
			return null;
		}
		HashMap <String, Element> parentToSetFilterMap = new HashMap <String, Element>();
		Element member;
		String mun;
		String pun;
		Element setExceptMemberElement;
		for (Element maResponse : (List<Element>)maResponses)
		{
			member =  (Element) maResponse.element("member");
			if (member == null) {
				// A response without a member element is skipped; later responses are still
				// read.
				continue;
			}
			mun = member.attributeValue("memberUniqueName");
			pun = member.attributeValue("parentUniqueName");
			setExceptMemberElement = (Element) setExceptMemberMUNToElementMap.get(mun);
			
			// A response is mapped only when it has both names and its MUN is a known except
			// member.
			if (mun != null && pun != null && setExceptMemberElement != null){
				parentToSetFilterMap.put(pun, setExceptMemberElement); 
			}
			
		}	
		return parentToSetFilterMap;
	}
	

	/**
	 * Example: with {"P":["A"],"A":["B"]}, collapsing P finds descendants A and B, removes their
	 * setExpandMember steps and except filters, and stores {} back because getDescendants removes
	 * every visited parent entry.
	 */
	public void removeExpandedDescendants(String expandedMember, Element dataItemMemberSet, ArrayList<String> expandedMembers,  HashMap <String, Element> expandedMembersWithFilters) throws ActionException
	{
		try {
			
			JSONObject parentChildrenJSON = getParentChildrenJSON(expandedMember, dataItemMemberSet, expandedMembers);
			// Nothing is removed when no parent-child JSON exists and none can be rebuilt.
			if (parentChildrenJSON == null) {return;} // no children JSON was found, just leave
			List<String> descendants = getDescendants(expandedMember, parentChildrenJSON);	
			if (descendants == null){return;}
			
			String dmMemberMUN;
			for (Element dmMember : (List<Element>)V5X.selectNodes(dataItemMemberSet, "setExpandMember", "//V5X//CHILD","dmMember"))
			{
				dmMemberMUN = dmMember.elementText("MUN");
				if (descendants.contains(dmMemberMUN)) {
					removeSetFilter(dataItemMemberSet, dmMemberMUN, expandedMembersWithFilters);
					// The dmMember's parent is the setExpandMember step itself, so the whole step
					// is removed.
					removeSetTerm(dataItemMemberSet, dmMember.getParent());
				}
			}
		V5SpecHelper.setXMLAttribute(dataItemMemberSet, EXPANDED_MEMBER_INFO_ATTR, parentChildrenJSON.serialize(), null);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Only member sets are changed: every setExpandMember and setCollapseMember step is removed,
	 * then the expansion record is dropped.
	 */
	public void removeAllExpandedAndCollapsedNodes(Element dataItemMemberSet)
	{
		if (!"dataItemMemberSet".equals(dataItemMemberSet.getName()))
		{
			return;
		}
		List < Element > allExpandedMembers = (List < Element >) V5X.selectNodes(dataItemMemberSet, "setExpandMember", "//V5X//OR",  "setCollapseMember");
		if (allExpandedMembers == null || allExpandedMembers.size() == 0)
		{
			return;
		}
		for (Element expandedMember : allExpandedMembers)
		{
			removeSetTerm(dataItemMemberSet, expandedMember);
		}		
		V5SpecHelper.removeXMLAttribute(dataItemMemberSet, EXPANDED_MEMBER_INFO_ATTR);				
	}

	@SuppressWarnings("null")
	private JSONObject getParentChildrenJSON(String expandedMemberMUN, Element dataItemMemberSet, ArrayList<String> expandedMembers) 
			throws IOException, NorbeviaServiceRequestException
	{

		// Parses the stored expansion record; with no record, the result stays null unless report
		// mode rebuilds it.
		String sExpandedMemberInfo = V5SpecHelper.getXMLAttribute(dataItemMemberSet, EXPANDED_MEMBER_INFO_ATTR);
		JSONObject parentChildrenJSON = null;
		if (sExpandedMemberInfo == null || sExpandedMemberInfo.length() <= 0) 
		{			
		}
		else 
		{	
			parentChildrenJSON =JSONObject.parse(sExpandedMemberInfo);			
		}		
		// Generate the JSON if there isn't any and we are in REPORT MODE
		if (m_rapReport!=null && (parentChildrenJSON == null || !parentChildrenJSON.containsKey(expandedMemberMUN)))
		{
			parentChildrenJSON = m_v5Query.getPUNS_JSON(getModelPath(), expandedMembers);
		
		}
		return parentChildrenJSON;
	}

	@SuppressWarnings("unchecked")
	private List <String> getDescendants(String parentMUN, JSONObject parentChildrenJSON)
	{
		List <String> descendants = new ArrayList<String>();
		addDescendantsToList(parentMUN,descendants, parentChildrenJSON);
		return descendants;
	}

	/**
	 * Depth-first walk that adds each child and then that child's descendants. The parent's entry
	 * is removed only after all its children have been handled, so the caller's JSON loses the
	 * collapsed subtree.
	 */
	@SuppressWarnings("unchecked")
	private void addDescendantsToList(String parent, List<String> descendants, JSONObject parentChildInfoList){
		if (parentChildInfoList.containsKey(parent))
		{
			JSONArray children = (JSONArray)parentChildInfoList.get(parent);
            Iterator<String> it = children.iterator();
            while (it.hasNext())
            {
            	String child = it.next();      
            	descendants.add(child);
            	// collect the child's own descendants; each parent entry is removed once processed             	 
            	addDescendantsToList(child,descendants,parentChildInfoList);   
            }
            parentChildInfoList.remove(parent);		
		}
	}

	/**
	 * Example: setDefinition containing X becomes setDefinition, then expandCollapseStr, then
	 * baseSet holding X plus a dmMember for the first cell. Each call wraps the previous wrapper
	 * again. Without a first child, nothing changes and null is returned.
	 */
	@SuppressWarnings("unchecked")
	public Element completeDefinitionForSetExpandCollapseMember(Element setDefinition, ArrayList<SelectedCell> selectedCells, String expandCollapseStr)
	{
		Element originalSetStructure = findFirstChild(setDefinition);
		if (originalSetStructure == null) return null;		
		originalSetStructure.detach();
		Element expandMembers = setDefinition.addElement(expandCollapseStr);
		Element baseSet = expandMembers.addElement("baseSet");
		baseSet.add(originalSetStructure);
		
		addFirstMemberFromSelections(expandMembers, selectedCells);
		return expandMembers;	
	}
	

	/**
	 * Only the first cell is used: its nodeUse becomes the MUN and its nodeDisplay the caption.
	 */
	private void addFirstMemberFromSelections(Element parent, ArrayList<SelectedCell> selectedCells) {
		SelectedCell cell;
		cell = (SelectedCell) selectedCells.get(0);
			Element dmMember = parent.addElement("dmMember");
			Element MUN = dmMember.addElement("MUN");
			MUN.setText(cell.nodeUse);				
			Element itemCaption = dmMember.addElement("itemCaption");
			itemCaption.setText(cell.nodeDisplay);
	}
	
	public void setEnv(ActionEnv env)
	{
		m_env = env;
	}
	
	private ActionEnv getEnv()
	{
		return m_env;
	}

	public void setRAPReport (RAPReport rapReport) {
		m_rapReport = rapReport;
	}

	public void setModelPath(String m_modelPath) {
		this.m_modelPath = m_modelPath;
	}

	public String getModelPath() {
		return m_modelPath;
	}

	public void setV5Query(V5Query v5query) {
		m_v5Query = v5query;
	}

}
