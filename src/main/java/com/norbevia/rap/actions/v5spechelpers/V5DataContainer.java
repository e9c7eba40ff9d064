package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.actions.ActionEnv;
import com.norbevia.rap.actions.SelectedCell;
import com.norbevia.rap.exceptions.ActionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Wraps one layout element of a report spec (list, chart, crosstab and so on) together with the
 * query it refers to. Most methods here are defaults that do nothing or return null, and
 * subclasses override them.
 */
public abstract class V5DataContainer
{
	public static final String RAP_LAYOUT_TAG = "rap_layout_tag";
	public static final String NO_DATA_ITEM_COLUMN = "no_data_item_column";

	public static final String DEFAULT_NAME_PREFIX = "unnamed";
	protected Element		 _container 	= null;
	private V5Query			 _v5Query		= null;
	protected containerTypeID _typeID 		= containerTypeID.unknown;
	protected ActionEnv		  _env 			= null;

	public static final String NO_DATA_MESSAGE = "NO_DATA_MESSAGE";

	public static final String NO_DATA_HANDLER_LAYOUT_ELEMENT_NAME_PREFIX = "RAP_NDH_";
	
	public enum containerTypeID
	{
		unknown,
		list,
		chart,
		crosstab,
		singleton,
		mapChart
	}
	
	public void setActionEnv(ActionEnv env)
	{
		_env = env;
	}

	public ActionEnv getActionEnv()
	{
		return _env;
	}

	/*
	 *  This is a normal implementation.  Override is some container (e.g. crosstab)
	 *  is designed to handle multiple domains.
	 */
	public void focusFirstDomain()
	{
	}
	
	/*
	 *  Most containers have only one domain.
	 */
	public boolean focusNextDomain()
	{
		return false;
	}
	
	/*
	 *  Most containers have only one domain.
	 */
	public boolean hasNextDomain()
	{
		return false;
	}

	public Element getContainerElement()
	{
		return _container;
	}
	
	public String getID()
	{
		// Requires _container to be set; a container without a name attribute gives null.
		return _container.attributeValue("name");
	}

	public void setID(String newName)
	{
		// Nothing changes when the name is the same. A null old name always takes the rename path.
		String oldName = getID();
		
		if (oldName == null || !oldName.equals(newName))
		{
			//  Need to fix up the tags in the layout.
			Element taggedElement = (Element)getContainerElement().selectSingleNode(".//*[starts-with(@name, '" + NO_DATA_HANDLER_LAYOUT_ELEMENT_NAME_PREFIX + "')]");
			if (taggedElement != null)
			{
				taggedElement.addAttribute("name", NO_DATA_HANDLER_LAYOUT_ELEMENT_NAME_PREFIX + newName);
			}
			_container.addAttribute("name", newName);
		}
	}
	
	public String getType()
	{
		return _container.getName();
	}

	public String getTypeID()
	{
		return _container.getName();
	}	
	
	public String getRDIName(Element nodeMember)
	{
		return nodeMember.attributeValue("refDataItem");
	}
	
	public void addSortList(String columnName, String sortOrder)
	{
	}
	
	public void addSortList(String columnName, String sortedDataItemName, String sortOrder)
	{
		addSortList(columnName, sortOrder);
	}
	
	public void removeSortList(String columnName) throws ActionException
	{
	}
	
	/**
	 * Subclasses remove the layout sort entries first. After that, the query item's setSorting is
	 * dropped only once it has no children left.
	 */
	public void removeSortByLabel(String columnName) throws ActionException
	{
		removeSortList(columnName);
		
		//  Now lookup the column on the query item list
		//  then remove the setSorting if there are no others remaining.
		Element dataItem = this.getV5Query().findItem(columnName);
		if (dataItem != null)
		{
			Element setSorting = dataItem.element("setSorting");
			if (setSorting != null && setSorting.elements().size() == 0)
			{
				setSorting.detach();
			}
		}
	}


	public Element findItem(String refDataItem)
	{
		return null;
	}

	public Element getDefaultMeasure() 
	{ 
		return null; 
	}
	
	public Element findItemLabelByRDI(String dataItemName) 
	{ 
		return null; 
	}
	
	public Element findItemLabel(Element parentNodeMemberOrListColumn) 
	{ 
		return null; 
	}
	
	public Element findItemLabelByLayoutTag(String tag) 
	{ 
		return null; 
	}
	
	public Element findListGroup(String rdiName) 
	{ 
		return null; 
	}
	
	public String getBestItemLabel(String rdiName, ActionEnv env) throws ActionException
	{
		//  Localized labels are not requested by default.
		return getBestItemLabel(rdiName, env, false);
	}
	
	public String getBestItemLabel(String rdiName, ActionEnv env, boolean requestLocalizedLabelsIfNeeded) throws ActionException
	{
		return getBestItemLabel(null, rdiName, env, requestLocalizedLabelsIfNeeded);
	}
	
	
	/*
	 *  It's allowable to pass null for the collectedParent.  The label node
	 *  is then looked up by the rdi name instead.
	 */
	public String getBestItemLabel(Element collectedParent, String rdiName, ActionEnv env, boolean requestLocalizedLabelsIfNeeded) throws ActionException
	{
		String label = null;

		Element labelNode = collectedParent != null ? this.findItemLabel(collectedParent) : this.findItemLabelByRDI(rdiName);
		
		if (labelNode != null)
		{
			// Locale variables are defined at document level, so they are read from the root
			// rather than from this container.
			V5Variables variables = new V5Variables(_container.getDocument().getRootElement());
			
			label = this.getRenamedStaticValue(variables, labelNode, env.getLocale());

			if (label == null)
			{
				Element overrideDefaultText = V5X.selectSingleNode(labelNode, "dataSource", "staticValue");
				
				if (overrideDefaultText != null)
				{
					label = overrideDefaultText.getText();
				}
			}
		}

		if (label == null && this.getV5Query() != null)
		{
			label = this.getV5Query().getBestItemLabel(rdiName, env, requestLocalizedLabelsIfNeeded);
		}
		
		if (label == null)
		{
			label = rdiName;		//  best we can do
		}
		
		return label;
	}
	
	public String getRenamedStaticValue(V5Variables variables, String rdiName, String locale)
	{
		return getRenamedStaticValue(variables, findItemLabelByRDI(rdiName), locale);
	}
	
	/**
	 * Returns null when labelNode is null or no locale variables exist. The first locale variable
	 * with a match wins.
	 */
	public String getRenamedStaticValue(V5Variables variables, Element labelNode, String locale)
	{
		List<String> localeVariables = variables.findLocaleVariables();

		String label = null;

		//  If the label is renamed.
		if (labelNode != null && localeVariables != null)
		{
			for (String localeVariableName : localeVariables)
			{
				//  Check for the locale variable for the current locale
				Element localeStaticText = V5X.selectSingleNode(labelNode, "conditionalDataSources", "//V5X//ATTR",
														  "refVariable",       localeVariableName,
														  "conditionalDataSource", "//V5X//ATTR",
														  "refVariableValue", locale,
														  "staticValue");
				//  Trim off the country code such as "fr_CA"
				//  to "fr" and try again
				if (localeStaticText == null)
				{
					// Tries the first two characters of the locale, so "fr_CA" falls back to "fr".
					// The locale needs at least two characters when the full match fails.
					localeStaticText = V5X.selectSingleNode(labelNode, "conditionalDataSources", "//V5X//ATTR",
															"refVariable", localeVariableName,
															"conditionalDataSource", "//V5X//ATTR",
															"refVariableValue", locale.substring(0, 2),
															"staticValue");
				}

				if (localeStaticText != null)
				{
					label = localeStaticText.getText();
					
					//  do not continue looking through any more
					//  locale variables.
					break;	//  break out of loop on this variable
				}
			}
		}
		
		return label;
	}


	public void tagSortedLayoutItems()
	{
	}
	
	
	/**
	 * Copies the value only when the source has the attribute. An existing attribute of that name
	 * on the target is overwritten.
	 */
	public static void cloneAttribute(Element sourceNode, String attrName, Element targetNode)
	{
		Attribute attr = sourceNode.attribute(attrName);
		if (attr != null)
			targetNode.addAttribute(attrName,  attr.getValue());
	}

	/**
	 * Only the first child with that name is deep-copied and appended to the target.
	 */
	public static void cloneChild(Element sourceNode, String childNodeName, Element targetNode)
	{
		Element clonedChild = null;
		if (sourceNode.element(childNodeName) != null)
		{
			clonedChild = (Element)sourceNode.element(childNodeName).clone();
			targetNode.add(clonedChild);
		}
	}

	
	/*
	 * 
	 * This routine addresses the fact that dom4j does not support adding an
	 * element after some place in the list of the insertion point's parent's
	 * children.  Instead there's only the fast add() which puts the node on
	 * the end of the list.
	 * 
	 * All children are removed and added back again, with the new element
	 * added right after the insertion point.
	 * 
	 *  This returns the 1's based index where the element has been inserted.
	 */
	protected static int insertLayoutElementAfter(Element insertionPoint, Element newLayoutElement)
	{
		// Returns -1 when either argument is null. Example: children A, B, C with insertion after
		// B give A, B, new, C and return 2. That is B's 1-based index and also the new element's
		// 0-based index.
		int nInsertionIndex = -1;
		
		if (insertionPoint != null && newLayoutElement != null)
		{
			Element insertionParent = insertionPoint.getParent();
			
			// nodes must keep every child after they are removed from the parent; the second loop
			// re-adds them from it. Only element children are moved, so text or comment nodes stay
			// put and end up ahead of all elements.
			List nodes = insertionParent.elements();

			ListIterator iterator = nodes.listIterator();
			while (iterator.hasNext())
			{ 
				Element listNode = (Element)iterator.next();

				insertionParent.remove(listNode);
			}

			//  Grab the current list index, and insert the new layout element after the layoutItem being moved.
			//  Save the index of the new item in the list.  Actually will serve as both the 0 based and 1 based
			//  indexes.  (Last item in list would be list.size()-1 but first item would be 0)
			int nCurrentListIndex = 0;
			
			nInsertionIndex = 0;

			iterator = nodes.listIterator();
			while (iterator.hasNext())
			{ 
				Element listNode = (Element)iterator.next();
				
				insertionParent.add(listNode);
				
				++nCurrentListIndex;

				// Identity test, so the new element goes after that exact node and not after an
				// equal copy.
				if (listNode == insertionPoint)
				{
					insertionParent.add(newLayoutElement);
					
					nInsertionIndex = nCurrentListIndex;
				}
		    }
		}
		
		return nInsertionIndex;
	}

	
	/*
	 *  This adds the layout element as the first of the insertion point
	 *  parent's children.
	 *  
	 *  This is a counterpoint to insertLayoutElementAfter above.
	 */
	protected static void insertFirstChildElement(Element insertionParent, Element newLayoutElement)
	{
		// Uses the same remove-all then re-add approach. The new element becomes the first element
		// child, with the others kept in their old order.
		List nodes = insertionParent.elements();

		ListIterator iterator = nodes.listIterator();
		while (iterator.hasNext())
		{ 
			Element listNode = (Element)iterator.next();

			insertionParent.remove(listNode);
		}

		insertionParent.add(newLayoutElement);
		
		iterator = nodes.listIterator();
		while (iterator.hasNext())
		{ 
			Element listNode = (Element)iterator.next();
			
			insertionParent.add(listNode);
		}
	}

	
	public void delete(SelectedCell selectedCell)
	{
	}

	
	//  For similar container types when the relationship is
	//  simplified by no rows, columns, or x/y etc.   The axis
	//  is just the AXIS itself.
	public Element findAxis(String refDataItem)
	{
		return null;
	}
	

	//  Assumes a two way type like crosstab or chart.  Return
	//  the opposite axis.
	public Element findOppositeAxis(String refDataItem)
	{
		return null;
	}
	
	public String getRefQuery()
	{
		if (_container != null) return _container.attributeValue("refQuery");
		return null;
	}
	
	public V5Query getV5Query()
	{
		// Built once, on first use, from the refQuery attribute. It stays null for a container
		// without refQuery. Setting null through setV5Query lets it rebuild on the next call.
		if (_v5Query == null && getRefQuery() != null)
		{
			_v5Query = new V5Query();
			_v5Query.focusQuery(this.getContainerElement(), this.getRefQuery());
		}
		return _v5Query;
	}
	
	public void setV5Query(V5Query query)
	{
		_v5Query = query;
	}
	
	public boolean isLeafNode(Element node)
	{
		return false;
	}
	
	public List<Element> axisNodeMembers(Element axis)
	{
		return null;
	}
	
	public List<Element> collectNodes()
	{
		return null;
	}

	public List<Element> collectItemInfo()
	{
		return collectNodes();
	}
	
	public List<Element> collectEdgeNodes()
	{
		return null;
	}
	
	public Element changeDisplayType(ActionEnv actionEnv) throws ActionException
	{
		 return null;
	}

	public void prepareForVisCoach(ActionEnv actionEnv) throws ActionException
	{
	}

	/*
	 *  List columns may not have a consistent refDataItem if they refer
	 *  to data items with alternate locales, so we need a more robust check
	 *  for list column titles during the move operation.
	 */
	public boolean isListColumnTitleNode(Element layoutElement)
	{
		return false;
	}

	/*
	 *  This returns all sort list items from all the sort lists in
	 *  this container.
	 */
	public Collection<Element> getLayoutSortItems()
	{
		// Sort items are flattened in sortList order, then in child order within each list.
		List<Element> sortLists = V5X.selectNodes(getContainerElement(), "sortList");
		List<Element> sortItems = new ArrayList<Element>();
		
		for (Element sortList : sortLists)
		{
			sortItems.addAll(sortList.elements());
		}
		
		return sortItems;
	}
	
	//  The refDataItem attribute on the sort item can be out of date.
	//  We need to convert them to a new refDataItem.
	public void replaceRDIOfSortItem(String oldRDI, String newRDI)
	{
		// Rewrites every sort item that still points at oldRDI, not just the first.
		List<Element> sortItemElements = V5X.selectNodes(_container, "sortList", "sortItem", "//V5X//ATTR", "refDataItem", oldRDI);
		
		for (Element sortItem : sortItemElements)
		{
			sortItem.addAttribute("refDataItem", newRDI);
		}
	}

	/*
	 *  This marks the noDataHandler's children as a tagged block.
	 *  This requires that a <block> element is added with its <contents> node.
	 */
	public void encloseNoDataHandlerWithTaggedBlock()
	{
		// Can be called again: once the tagged block exists nothing more is done. Expects the
		// noDataHandler to have a contents child.
		Element noDataHandler = this.getContainerElement().element("noDataHandler");
		if (noDataHandler != null)
		{
			Element contents = noDataHandler.element("contents");
			
			Element taggedElement = V5X.selectSingleNode(noDataHandler, "//V5X//ANYCHILD", "//V5X//ATTR", "name", NO_DATA_HANDLER_LAYOUT_ELEMENT_NAME_PREFIX + this.getID());
			
			if (taggedElement == null)
			{
				// The child list is taken before the block is added, so the new block is never
				// moved into its own contents.
				List<Element> children = contents.elements();
				
				Element block = contents.addElement("block");
				block.addAttribute("name", NO_DATA_HANDLER_LAYOUT_ELEMENT_NAME_PREFIX + this.getID());
				Element blockContents = block.addElement("contents");
				
				//  Move all the object children to be the children of this block.
				for (Element child : children)
				{
					// dom4j refuses to add a node that still has a parent, so each child is
					// detached first.
					child.detach();
					blockContents.add(child);
				}
			}
		}
	}
	
	
	/*
	 *  Tags the contents of the container's no data handler so that
	 *  they can be found later.
	 */
	public void setNoDataHandler(String localeValue)
	{
		encloseNoDataHandlerWithTaggedBlock();
	}
    
	
    public List<Element> getCellStyles(Element layoutItem)
	{
        List<Element> styleNodes = new ArrayList<Element>();
      
        styleNodes.addAll(V5X.selectNodes(layoutItem, "style"));


		return styleNodes;
	}

	//detect whether it is possible to convert a chart to a list.
	//It is not possible if a data item expression uses currentMember.
	public boolean ifCanConvertToList() {
		// A list always converts. For any other type, one dataItem whose expression contains
		// "currentMember" blocks conversion. A query and an expression child on each dataItem are
		// required.
		if ("list".equals(_container.getName()))
			return true;
		else {
			for (Element dataItem : getV5Query().getItemList().getDataItemElements())
			{
				if ("dataItem".equals(dataItem.getName()) 
						&& dataItem.element("expression").getText().contains("currentMember") )
					return false;	
			}
			
		}
		
		return true;
	}
	
	//Add layout tag in layout items to indicate the data item that they hold which helps to distinguish the layout
	//items that share the same data item name.
	/*
	 * Should be up to the sub-class which contains the layoutItem to tag them if it is appropriate to do this.
	 */
	public void tagLayoutItems(boolean preserveTags)
	{
	}
	
	/*
	 * Find the rdi node that fits best: one in a conditional data source
	 * for the locale if there is one, otherwise the first rdi node of
	 * this container.
	 */
	public Element findBestRDINode(Element rootNode, String locale)
	{
		
		// Locale-specific conditional data sources win, checked in locale-variable order.
		// Otherwise the first refDataItem node is used. Either way, only nodes whose nearest
		// container is this one count, so items of nested containers are skipped.
		V5Variables variables = new V5Variables(rootNode.getDocument().getRootElement());
		List<String> localeVariables = variables.findLocaleVariables();
		
		if (localeVariables != null)
		{
			for (String localeVariableName : localeVariables)
			{
				// Scan the nodes and find all the rdi nodes
				List<Element> rdiNodesForLocale = V5X.selectNodes(rootNode, "conditionalDataSources", "//V5X//ATTR",
				                              "refVariable",       localeVariableName,
                                              "conditionalDataSource", "//V5X//ATTR",
				                              "refVariableValue", locale,
				                              "//V5X//ANYCHILD", "//V5X//ATTR_DEFINED", "refDataItem");

				for (Element rdiNodeForLocale : rdiNodesForLocale)
				{

					if(V5SpecHelper.findParentContainer(rdiNodeForLocale) ==  _container)
					{
						return rdiNodeForLocale;
					}
				}
			}
		}
		
		List<Element> rdiNodes = V5X.selectNodes(rootNode, "//V5X//ANYCHILD", "//V5X//ATTR_DEFINED", "refDataItem");
		
		for (Element rdiNode : rdiNodes)
		{
			if(V5SpecHelper.findParentContainer(rdiNode) ==  _container)
			{
				return rdiNode;
			}
		}
		
		return null;
	}
	
	public V5DataContainer selectContainerForChangeDisplayType()
	{
		return this;
	}

	/*
	 * selects the first node of type matching the path  
	 * contained within this container and not one of
	 * its children.
	 * 
	 * It is difficult to return all matches from a child 
	 * because this would require that the child implement
	 * this interface because you would wind up with classes
	 * such as workspaces inside lists which implement this
	 * interface. This is intended to catch things like a list
	 * containing another list where the outer list needs the 
	 * inner list but the inner list does not need the outer.
	 */
	public Element selectSingleNode(String... pathElements)
	{
		return selectSingleNode(_container,pathElements);
	}
	
	public static Element selectSingleNode(Element dataContainer, String... pathElements)
	{
		return selectSingleNode(dataContainer,dataContainer,pathElements);
	}
	
	/**
	 * Ownership is checked by identity against dataContainer, so a match inside a nested container
	 * is passed over for a later one.
	 */
	public static Element selectSingleNode(Element dataContainer, Element startElement, String... pathElements)
	{
		List<Element> allMatches = V5X.selectNodes(startElement,pathElements);
		
		for(Element match:allMatches)
		{
			if(V5SpecHelper.findParentContainer(match) ==  dataContainer)
			{
				return match;
			}
		}
		return null;
	}
	
	/*
	 * selects any node matching the path elements and  
	 * contained within this container and not one of
	 * its children.
	 * 
	 * It is difficult to return all matches from a child 
	 * because this would require that the child implement
	 * this interface because you would wind up with classes
	 * such as workspaces inside lists which implement this
	 * interface. This is intended to catch things like a list
	 * containing another list where the outer list needs the 
	 * inner list but the inner list does not need the outer.
	 */
	
	public List<Element> selectNodes(String... pathElements)
	{
		return selectNodes(_container,_container,pathElements);
	}
	
	/**
	 * Covers the whole container, as befits the single-domain defaults above. Multi-domain
	 * subclasses can narrow it.
	 */
	public List<Element> selectNodesInCurrentDomain(String... pathElements)
	{
		return selectNodes(_container,_container,pathElements);
	}
	
	
	public static List<Element> selectNodes(Element dataContainer, String... pathElements)
	{
		return selectNodes(dataContainer,dataContainer,pathElements);
	}
	

	/**
	 * Filters the list returned by V5X in place and returns that same list.
	 */
	public static List<Element> selectNodes(Element dataContainer, Element startElement, String... pathElements)
	{
		List<Element> allMatches = V5X.selectNodes(startElement,pathElements);
		for(Iterator<Element> ite = allMatches.iterator(); ite.hasNext();)
		{
			Element match = ite.next();
			if(!(dataContainer == V5SpecHelper.findParentContainer(match)))
			{
				ite.remove();
			}
		}

		return allMatches;
	}
	
	
	/*
	 * Returns the nested locations in this container that use the
	 * same hierarchy unique name as the given node.
	 */
	public abstract List<Element> getNestedLocationWithSameHUN(V5Query v5Query, Element locationNode, String nodeHUN) throws ActionException;

	/*
	 *  This method returns element nodes within the layout element which
	 *  represent useable locations for a summary node in a chart.
	 *  NOT ALL sublclasses using V5 query support summary nodes (all the table containers).
	 */
	public List<Element> findPotentialChartSummaryNodes(Element layoutElement, String itemName)
	{
		return null;
	}
}
