package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.actions.ActionEnv;
import com.norbevia.rap.actions.SelectedCell;
import com.norbevia.rap.actions.SortArgument;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.utility.RAPLogger;
import com.norbevia.rap.utility.XMLUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

public class V5List extends V5DataContainer
{
	private ActionEnv actionEnv = null;
	
	private ArrayList<Element> nodes = null;

	private ArrayList<Element> nodesWithListGroup = null;

	public V5List(Element listDataContainer)
	{
		_container = listDataContainer;
		_typeID = V5DataContainer.containerTypeID.list;
	}

	public Element findItem(String rdiName)
	{
		Element elementWithSameRDI = selectSingleNode("//V5X//CHILD", "listColumns", "listColumn",
			"listColumnBody", "contents", "//V5X//ANY", "textItem", "dataSource", "dataItemValue",
			"//V5X//ATTR", "refDataItem", rdiName);
		if (elementWithSameRDI != null)
		{
			return V5SpecHelper.getAncestor(elementWithSameRDI, "listColumn");
		}
		return null;
	}

	/**
	 * Only the first matching column is used.
	 */
	public Element findItemLabelByRDI(String dataItemName)
	{
		List<Element> rdiChildrenOfListColumn = selectNodes("//V5X//CHILD", "listColumns", "listColumn",
				"listColumnBody", "//V5X//ANY", "//V5X//ANYCHILD", "//V5X//ATTR", "refDataItem", dataItemName);

		Iterator iterator = rdiChildrenOfListColumn.iterator();
		if (iterator.hasNext())
		{
			Element rdiChildOfListColumn = (Element) iterator.next();
			Element listColumn = V5SpecHelper.getAncestor(rdiChildOfListColumn, "listColumn");
			return V5DataContainer.selectSingleNode(_container, listColumn, "//V5X//CHILD", "listColumnTitle",
					"contents", "textItem");
		}
		return null;
	}

	public Element findItemLabel(Element listColumn)
	{
		return V5DataContainer.selectSingleNode(_container, listColumn, "//V5X//CHILD", "listColumnTitle", "contents",
				"textItem");
	}

	public Element findItemLabelByLayoutTag(String tag)
	{
		Element layoutItem = findLayoutItemByTag(tag);
		if (layoutItem != null && "listColumn".equals(layoutItem.getName()))
		{
			return V5X.selectSingleNode(layoutItem, "//V5X//CHILD", "listColumnTitle", "contents", "textItem");
		}
		return null;
	}
	
	/**
	 * The walk up stops at the first listColumnTitle or list, so the title of an enclosing outer
	 * list is not matched.
	 */
	public boolean isListColumnTitleNode(Element layoutElement)
	{
		boolean isListColumnTitleNode = false;
		if ("listColumnTitle".equals(layoutElement.getName()))
		{
			isListColumnTitleNode = true;
		}
		else
		{
			Element search = layoutElement.getParent();
			while (search != null && !"listColumnTitle".equals(search.getName()) && !"list".equals(search.getName()))
			{
				search = search.getParent();
			}
			if (search != null)
			{
				isListColumnTitleNode = "listColumnTitle".equals(search.getName());
			}
		}
		return isListColumnTitleNode;
	}

	public Element findListGroup(String rdiName)
	{
		if (rdiName == null)
			return null;
		return V5X.selectSingleNode(_container, "//V5X//CHILD", "listGroups", "listGroup", "//V5X//ATTR",
				"refDataItem", rdiName);

	}

	private Element findListColumnRowSpan(String rdiName)
	{
		return selectSingleNode("listColumnBody", "//V5X//CHILD", "listColumnRowSpan", "//V5X//ATTR",
				"refDataItem", rdiName);

	}

	/**
	 * Clones the column of the given data item, points the clone at the new data item and inserts it after the
	 * original column.
	 * 
	 * @param sDataItemName
	 *            data item of the column to clone
	 * @param sNewNodeRDI
	 *            data item referenced by the new column
	 * @return the new column, or null if no column was found
	 */
	public Element insertColumnAfter(String sDataItemName, String sNewNodeRDI) throws ActionException
	{
		try
		{
			Element insertionPoint = findItem(sDataItemName);

			Element newListColumn = null;

			if (insertionPoint != null)
			{
				// Clone the target element
				newListColumn = (Element) insertionPoint.clone();

				List rdiNodes = null;

				rdiNodes = newListColumn.selectNodes(".//*[@refDataItem=" + V5X.safeValue(sDataItemName) + "]");

				for (int i = 0; i < rdiNodes.size(); i++)
				{
					Element rdiNode = (Element) rdiNodes.get(i);
					Attribute rdiAttribute = rdiNode.attribute("refDataItem");
					rdiNode.remove(rdiAttribute);
					rdiNode.addAttribute("refDataItem", sNewNodeRDI);
				}

				/*
				 * Remove the conditional styles node from the new column
				 */
				List conditionalStyleNodes = newListColumn.selectNodes(".//*[local-name()='conditionalStyles']");
				for (int i = 0; i < conditionalStyleNodes.size(); i++)
				{
					Element conditionalStyleNode = (Element) conditionalStyleNodes.get(i);
					conditionalStyleNode.getParent().remove(conditionalStyleNode);
				}

				Element clonedListColumnRowSpan = (Element) newListColumn
						.selectSingleNode("./*[local-name()='listColumnBody']/*[local-name()='listColumnRowSpan']");
				if (clonedListColumnRowSpan != null)
				{
					clonedListColumnRowSpan.getParent().remove(clonedListColumnRowSpan);
				}

				/*
				 * Insert clone into the same part of query as insertion point
				 */
				int nInsertionIndex = insertLayoutElementAfter(insertionPoint, newListColumn);

				/*
				 * Insert a list group column
				 */
				V5ListGroups listGroups = new V5ListGroups(_container);
				// The group rows get a cell at the same index so that they stay aligned with the
				// columns.
				listGroups.insertColumn(nInsertionIndex);
			}
			return newListColumn;
		}
		catch (Exception e)
		{
			throw new ActionException();
		}
	}

	/**
	 * Stale rp_sort tags are removed first. Group sorts are numbered before detail sorts, and only
	 * the first sortItem of each group's sortList is read. A suffix is added only when there is
	 * more than one sort, for example "<tag>.1" and "<tag>.2".
	 */
	public void tagSortedLayoutItems()
	{
		removeSortTags();
		List sortedItems = new ArrayList();
		List listGroups = _container.selectNodes("./*[local-name()='listGroups']/*");
		for (int i = 0; i < listGroups.size(); i++)
		{
			Element listGroup = (Element) listGroups.get(i);
			if (listGroup.elements("sortList").size() > 0)
			{
				String sortOrder = listGroup.element("sortList").element("sortItem").attributeValue("sortOrder");
				sortedItems.add(new SortArgument(sortOrder, listGroup.attributeValue("refDataItem")));
			}
		}

		List sortItems = _container.selectNodes("./*[local-name()='sortList']/*");
		for (int i = 0; i < sortItems.size(); i++)
		{
			Element sortItem = (Element) sortItems.get(i);
			sortedItems
					.add(new SortArgument(sortItem.attributeValue("sortOrder"), sortItem.attributeValue("refDataItem")));
		}

		for (int i = 0; i < sortedItems.size(); i++)
		{
			SortArgument sortArgument = (SortArgument) sortedItems.get(i);
			String tagValue = sortedItems.size() <= 1 ? sortArgument.getOrderTagValue() : sortArgument
					.getOrderTagValue() + "." + (i + 1);
			tagLayoutItem(sortArgument.getRefDataItem(), "rp_sort", tagValue);
		}
	}

	/**
	 * A match in a column title is preferred. A match in a column body is mapped to that column's
	 * title, so the tag always ends up on a listColumnTitle.
	 */
	private void tagLayoutItem(String layoutItemName, String tagName, String tagValue)
	{
		Element insertionPoint = (Element) _container
				.selectSingleNode(".//*[local-name()='listColumnTitle']//*[@refDataItem="
						+ V5X.safeValue(layoutItemName) + "]");

		if (insertionPoint != null)
		{
			insertionPoint = (Element) insertionPoint
					.selectSingleNode("ancestor::*[local-name()='listColumnTitle']");
		}
		else
		{
			insertionPoint = (Element) _container
					.selectSingleNode(".//*[local-name()='listColumnBody']//*[@refDataItem="
							+ V5X.safeValue(layoutItemName) + "]");

			if (insertionPoint != null)
			{
				insertionPoint = (Element) insertionPoint
						.selectSingleNode("ancestor::*[local-name()='listColumn']/*[local-name()='listColumnTitle']");
			}
		}

		if (insertionPoint != null)
		{
			V5SpecHelper.setXMLAttribute(insertionPoint, tagName, tagValue, "HTML");
		}
	}

	public void addSortList(String columnName, String sortOrder)
	{
		Element sortItem = getOrAddSortItem(columnName);
		if (sortItem != null)
		{
			sortItem.addAttribute("refDataItem", columnName);
			sortItem.addAttribute("sortOrder", sortOrder);
			
			// When every ungrouped column is a numeric measure or calculation, the whole detail
			// sortList is also copied to the innermost group, replacing that group's own sortList.
			if(isSingleRowDetails(getActionEnv()))
				addSortListToInnerMostGroup(sortItem);
		}
	}

	public void addSortList(String columnName, String sortedDataItemName, String sortOrder)
	{
		Element sortItem = getOrAddSortItem(columnName);
		if (sortItem != null)
		{
			sortItem.addAttribute("refDataItem", sortedDataItemName);
			sortItem.addAttribute("sortOrder", sortOrder);
			
			if(isSingleRowDetails(getActionEnv()))
				addSortListToInnerMostGroup(sortItem);
		}
	}
	
	/**
	 * Does nothing unless the item sits in a sortList and the list has at least one group.
	 */
	private void addSortListToInnerMostGroup(Element sortItem)
	{
		if(sortItem != null)
		{
			Element eleInnermostListGroup = getInnermostListGroup();
			if(eleInnermostListGroup != null)
			{
				Element eleSortItemParent = sortItem.getParent();
				if(eleSortItemParent != null && eleSortItemParent.getName().equals("sortList"))
				{
					Element eleSortListCopy = (Element)eleSortItemParent.createCopy();
					Element eleInnermostGroup = eleInnermostListGroup;
					Element eleSortList = eleInnermostGroup.element("sortList");
					if(eleSortList!=null)
					{
						eleInnermostGroup.remove(eleSortList);
					}
					eleInnermostGroup.add(eleSortListCopy);
				}
			}
		}
	}

	/**
	 * Returns null when there is no query or the query has no item with this name. An existing
	 * detail sortItem for the column is reused; otherwise a new empty sortItem is added.
	 */
	private Element getOrAddSortItem(String columnName)
	{
		Element sortItem = null;

		V5Query v5query = getV5Query();
		if (v5query == null)
			return sortItem;

		if (v5query.findItem(columnName) == null)
			return sortItem;

		Element mainSortListItem = V5X.selectSingleNode(_container, "//V5X//CHILD", "sortList", "sortItem",
				"//V5X//ATTR", "refDataItem", columnName);
		if (mainSortListItem != null)
		{
			return mainSortListItem;
		}

		Element listGroup = V5X.selectSingleNode(_container, "listGroup", "//V5X//ATTR", "refDataItem", columnName);

		Element insertionPoint = null;
		if (listGroup != null)
		{
			insertionPoint = listGroup;
		}
		else
		{
			// TODO this could be improved to look in _container/listColumn
			insertionPoint = _container;
		}

		Element sortList = insertionPoint.element("sortList");

		// A sortList already under the column's list group is detached and replaced by a new one
		// under that same group.
		if (sortList != null && insertionPoint != _container)
		{
			// we only should get 1 sort list per query item. if its hanging off of the listGroup then i don't want it.
			// kill it and i'll put it off the default container (_container)
			sortList.detach();
			sortList = null;
		}
		if (sortList == null)
		{
			sortList = insertionPoint.addElement("sortList");
		}

		sortItem = sortList.addElement("sortItem");

		return sortItem;
	}

	/**
	 * If the item is not in the detail sortList, the whole sortList of the matching listGroup or
	 * listOverallGroup is removed. The innermost group is always cleaned as well, mirroring
	 * addSortListToInnerMostGroup.
	 */
	public void removeSortList(String columnName) throws ActionException
	{
		if (!_removeSortList(_container, columnName))
		{
			// i know if i find it this way then it's hanging off the listOverallGroup
			// lets delete it
			Element sortList = selectSingleNode("listGroup", "//V5X//OR", "listOverallGroup", "//V5X//ATTR",
					"refDataItem", columnName, "sortList");
			if (sortList != null)
			{
				sortList.detach();
			}
		}

		Element r = getInnermostListGroup();
		_removeSortList(r, columnName);
	}

	/**
	 * The innermost group is the last listGroup in document order, or null when the list is not
	 * grouped.
	 */
	private Element getInnermostListGroup()
	{
		List<Element> list = V5X.selectNodes(_container, "listGroup");
		if (!list.isEmpty())
		{
			return list.get(list.size() - 1);
		}
		return null;
	}

	/**
	 * Returns true only if an item was removed. A sortList left empty is detached too, so no empty
	 * sortList remains.
	 */
	private boolean _removeSortList(Element containerNode, String columnName)
	{
		boolean removed = false;
		if (containerNode != null)
		{
			Element sortItem = V5X.selectSingleNode(containerNode, "//V5X//CHILD", "sortList", "sortItem",
					"//V5X//ATTR", "refDataItem", columnName);

			if (sortItem != null)
			{
				Element sortList = sortItem.getParent();
				sortItem.detach();
				removed = true;
				if (sortList != null && sortList.elements().size() == 0)
				{
					sortList.detach();
				}
			}
		}
		return removed;
	}

	private void removeSortTags()
	{
		List columns = _container.selectNodes(".//*[local-name() ='listColumn']/*[local-name()='listColumnTitle'][.//@name='rp_sort']");

		for (int i = 0; i < columns.size(); i++)
		{
			V5SpecHelper.removeXMLAttribute((Element) columns.get(i), "rp_sort");
		}
	}

	/**
	 * 
	 * Toggle the grouping count inside a list container
	 * 
	 * 
	 * @param env
	 *            the action environment
	 * @param columnName
	 *            refDataItem name to be grouped
	 * @throws ActionException 
	 */
	public void toggleColumnGrouping(ActionEnv env, String columnName) throws ActionException
	{
		actionEnv = env;
		
		Element listColumn = findItem(columnName);
		Element listGroup = findListGroup(columnName);
		if (listGroup == null)
			groupColumn(listColumn, columnName);
		else
			ungroupColumn(listColumn, listGroup, columnName);
	}

	/**
	 * A single cell is returned as it is. Otherwise cells are de-duplicated by nodeName. Mixed or
	 * all-ungrouped selections return only the ungrouped cells. An empty input returns an empty
	 * list.
	 */
	public List<SelectedCell> prepareSelectionsForGrouping(List<SelectedCell> selectedCells)
	{
		// Handle case of only 1 selected cell first quickly
		if (selectedCells.size() == 1)
		{
			return selectedCells;
		}

		boolean allAreUngrouped = true; // Are all selected cells ungrouped?
		boolean allAreGrouped = true; // Are all selected cells grouped?

		List<SelectedCell> ungroupedCells = new ArrayList<SelectedCell>();
		HashMap<String, SelectedCell> groupedCells = new HashMap<String, SelectedCell>();
		HashSet<String> columnNames = new HashSet<String>();

		// Iteratively fill the right collections
		Iterator<SelectedCell> selectedCellsIteratior = selectedCells.iterator();
		while (selectedCellsIteratior.hasNext())
		{
			SelectedCell cell = selectedCellsIteratior.next();
			if (columnNames.contains(cell.nodeName))
				continue;

			columnNames.add(cell.nodeName);
			if (findListGroup(cell.nodeName) != null)
			{
				// Add to grouped columns
				allAreUngrouped = false;
				groupedCells.put(cell.nodeName, cell);
			}
			else
			{
				// Add to ungrouped columns
				allAreGrouped = false;
				ungroupedCells.add(cell);
			}
		}

		if (allAreUngrouped)
			return ungroupedCells;
		else if (!allAreGrouped)
			return ungroupedCells;

		// Else proceed removing grouping from the end of the list
		List<SelectedCell> finalSelectedCells = new ArrayList<SelectedCell>();
		List<Element> groups = V5X.selectNodes(_container, "//V5X//CHILD", "listGroups", "listGroup");
		if (groups != null)
		{
			// When every cell is grouped, the cells are returned innermost group first, so
			// ungrouping peels groups from the inside out.
			for (int i = groups.size() - 1; i >= 0; i--)
			{
				Element group = groups.get(i);
				SelectedCell groupedCell = groupedCells.get(group.attributeValue("refDataItem"));
				if (groupedCell != null)
				{
					finalSelectedCells.add(groupedCell);
				}
			}
		}

		return finalSelectedCells;
	}

	/**
	 * If the list is not well formed, the column is grouped in place, without being moved or given
	 * a footer row.
	 */
	private void groupColumn(Element listColumn, String columnName) throws ActionException
	{
		boolean bMoveAndAggregateColumn = true;
		Element targetColumn = null;

		V5ListGroups v5ListGroups = new V5ListGroups(_container);
		try
		{
			targetColumn = v5ListGroups.findLastGroupedColumnInWellFormedList();
		}
		catch (Exception e)
		{
			// group by into body
			bMoveAndAggregateColumn = false;		
		}

		// listGroups is reused if it exists, and the new group is appended as the innermost one.
		Element newListGroups = DocumentHelper.makeElement(_container, "listGroups");
		Element newListGroup = newListGroups.addElement("listGroup");
		newListGroup.addAttribute("refDataItem", columnName);

		// Handle the sort item
		Element detailSortList = _container.element("sortList");
		if (detailSortList != null)
		{
			Element detailSortItemForColumn = V5X.selectSingleNode(detailSortList, "//V5X//CHILD", "sortItem",
					"//V5X//ATTR", "refDataItem", columnName);
			// The column's detail sort moves into the new group. An emptied detail sortList is
			// removed.
			if (detailSortItemForColumn != null)
			{
				detailSortItemForColumn.detach();
				Element newSortList = newListGroup.addElement("sortList");
				newSortList.add(detailSortItemForColumn);
				if (detailSortList.elements().size() == 0)
				{
					detailSortList.detach();
				}
			}

		}

		// Create a listColumnRowSpan
		Element listColumnRowSpan = findListColumnRowSpan(columnName);
		// The row span is what marks the column as grouped. It is added only once.
		if (listColumnRowSpan == null)
		{
			Element newListColumnRowSpan = DocumentHelper.makeElement(listColumn, "listColumnBody/listColumnRowSpan");
			newListColumnRowSpan.addAttribute("refDataItem", columnName);

		}
		
		if(bMoveAndAggregateColumn)
		{
			int toColumnIndex = moveColumn(listColumn, targetColumn);
			addTotalFooterRow(newListGroup, toColumnIndex, columnName);
		}
	}

	/**
	 * True only if every ungrouped column whose data item exists in the query is a numeric measure
	 * or calculation. A list with no such columns counts as true.
	 */
	private boolean isSingleRowDetails(ActionEnv env)
	{
		boolean isSingleRowDetails = true;

		List <Element> listColumns = selectNodes("listColumn");
		if (listColumns != null)
		{
			for (int columnIndex = 0; columnIndex < listColumns.size(); columnIndex++)
			{
				V5ListColumn v5Column = new V5ListColumn(listColumns.get(columnIndex));
				String rdi = v5Column.getDataItemName();
				if (rdi != null)
				{
					Element eleGroup = findListGroup(rdi);
					if(eleGroup==null)
					{
						Element e = getV5Query().findItem(rdi);
						if (e != null)
						{
							V5QueryItem queryItem = new V5QueryItem(env, getV5Query(), e); 
							if(!isNumericAndMeasureOrCal(queryItem))
							{
								isSingleRowDetails = false;
								break;
							}
						}
					}
				}
			}
		}
		
		return isSingleRowDetails;
	}
	
	private boolean isNumericAndMeasureOrCal(V5QueryItem queryItem)
	{
		try
		{
			// The item is evaluated from the spec only. Any ActionException is treated as "not a
			// measure".
			queryItem.setEvaluateSpecOnly(true);
			if (!queryItem.confirmIsNumeric())
				return false;
			
			V5QueryItem.NumericSubType subType = queryItem.getNumericSubType();
			if (!(subType.equals(V5QueryItem.NumericSubType.measure) || subType.equals(V5QueryItem.NumericSubType.calculation) || subType.equals(V5QueryItem.NumericSubType.calculationOrAggregate)))
			{
				return false;
			}
		}
		catch (ActionException e)
		{
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	/**
	 * Create a listGroupFooter from the position of the column to the end of the list adding all the necessary aggregates.
	 * 
	 * @param listGroup
	 *            the listGroup where the new footer row will go
	 * @param toColumnIndex
	 *            column index where the grouping value was added
	 * @param columnName
	 *            name of the RDI used for the grouping value
	 * @throws ActionException 
	 */
	private void addTotalFooterRow(Element listGroup, int toColumnIndex, String columnName)
			throws ActionException
	{
		// The footer row is only built if the list's refQuery can be focused in the enclosing
		// report. Otherwise the group is left without a footer.
		V5Query v5Query = new V5Query();
		Element queries = (Element) _container.selectSingleNode("ancestor::*[local-name()='report']");
		String query_ref = _container.attributeValue("refQuery");
		if (v5Query.focusQuery(queries, query_ref))
		{
			List listColumns = _container.selectNodes(".//*[local-name()='listColumn']");

			Element groupFooterRowCells = V5ListGroup.startGroupFooterRow(listGroup);
			// colSpan starts at 1 so that the leading cell, which shows the grouped item, covers
			// the grouped column itself.
			int colSpan = 1;
			String dataItemRDI = columnName;
			// The footer and summary style references differ for the outermost group (index 0
			// under listGroups) and for inner groups.
			String footerStyle = "if";
			String summaryStyle = "is";

			//Check to see if this is the first footer
			if(listGroup.getParent().indexOf(listGroup) == 0)
			{
				footerStyle = "of";
				summaryStyle = "os";
			}
			// Column no is 0 based so the next column is the one we want.
			// Not greater to get it when the indexes are the same.
			int columnIndexOfThisList = 0;
			// Only columns whose nearest container is this list are counted, so columns of nested
			// lists don't shift the index. A column is used only if its 0-based position is
			// greater than toColumnIndex. With toColumnIndex 1, columns from index 2 onward go
			// into the footer.
			for (int columnIndex = 0; columnIndex < listColumns.size(); columnIndex++)
			{
				Element listColumn = (Element) listColumns.get(columnIndex);
				Element detailContainer = V5SpecHelper.findParentContainer(listColumn);
				
				if(detailContainer == _container)
				{
					columnIndexOfThisList++;
					
					if(columnIndexOfThisList - 1 >= toColumnIndex + 1)
					{
						V5ListColumn v5ListColumn = new V5ListColumn(listColumn);
	
						String rdi = v5ListColumn.getDataItemName();
						Element aggregateDataItem = null;
						if (rdi != null)
						{
							// Only numeric items of subtype measure get a total; calculations do
							// not. Every other column just widens the pending text cell.
							V5QueryItem queryItem = new V5QueryItem(actionEnv, v5Query, v5Query.findItem(rdi));
							if (queryItem.confirmIsNumeric() && queryItem.getNumericSubType().equals(V5QueryItem.NumericSubType.measure))
							{
								aggregateDataItem = v5Query.addListTotalDataItem(rdi);
							}
						}
	
						if (aggregateDataItem != null)
						{
							// The first measure flushes the pending label cell and clears the data
							// item, so the grouped value appears only once. Example: text,
							// measure, text after the group gives a label cell spanning 2, one
							// summary cell, then a trailing cell spanning 1 with no data item.
							if (colSpan > 0)
							{
								V5ListGroup.addGroupFooterRowCell(groupFooterRowCells, colSpan, dataItemRDI, footerStyle);
								colSpan = 0;
								dataItemRDI = null;
							}
							V5ListGroup.addGroupFooterRowCell(groupFooterRowCells, 1, aggregateDataItem
									.attributeValue("name"), summaryStyle);
						}
						else
							colSpan++;
					}
				}
			}
			
			// Columns after the last measure, or all columns when there is no measure, end up in
			// one spanning cell.
			if (colSpan > 0)
			{
				V5ListGroup.addGroupFooterRowCell(groupFooterRowCells, colSpan, dataItemRDI, footerStyle);
			}
		}
	}

	// TODO add parmaters to support fromPart/toPart aware columns
	private void ungroupColumn(Element listColumn, Element listGroup, String columnName)
	{
		// Delete the listColumnRowSpan
		Element listColumnRowSpan = findListColumnRowSpan(columnName);
		if (listColumnRowSpan != null)
		{
			// This is read before the row span is removed. Afterwards it would return a different
			// column.
			Element lastGroupedColumn = getLastGroupedColumn();
			// Delete the listGroup
			// Handle the sort list
			Element groupSortOnColumn = V5X.selectSingleNode(listGroup, "sortList", "sortItem", "//V5X//ATTR",
					"refDataItem", columnName);
			if (groupSortOnColumn != null)
			{
				groupSortOnColumn.detach();
				Element detailSortList = V5X.selectSingleNode(_container, "//V5X//CHILD", "sortList"); // TODO this had
				// better move for
				// parts
				if (detailSortList == null)
				{
					detailSortList = _container.addElement("sortList"); // TODO this had better move for parts
				}

				// The group's sort goes to the front of the detail sortList, so it stays the
				// primary detail sort.
				insertFirstChildElement(detailSortList, groupSortOnColumn);
			}

			// Delete the listGroups element. Otherwise an empty listGroup is left
			Element listGroups = listGroup.getParent();
			listGroups.remove(listGroup);
			if (listGroups.elements().size() == 0)
			{
				listGroups.getParent().remove(listGroups);
			}

			listColumnRowSpan.getParent().remove(listColumnRowSpan);
			// The column is moved to just after the remaining grouped columns, out of the grouped
			// block.
			if (lastGroupedColumn != null && lastGroupedColumn != listColumn)
			{
				moveColumn(listColumn, lastGroupedColumn);
			}
		}
	}

	private Element getLastGroupedColumn()
	{
		Element lastGroupedColumn = null;
		List<Element> listColumnRowSpans = selectNodes("listColumnBody", "//V5X//CHILD",
				"listColumnRowSpan");

		if (listColumnRowSpans.size() > 0)
		{
			lastGroupedColumn = V5SpecHelper.getAncestor(listColumnRowSpans.get(listColumnRowSpans
					.size() - 1), "listColumn");
		}

		return lastGroupedColumn;
	}

	public String columnBodyRDIName(Element column)
	{
		if (column != null)
		{
			Element columnBodyRDINode = (Element) column
					.selectSingleNode(".//*[local-name()='listColumnBody']//*[local-name()='dataItemValue']");
			if (columnBodyRDINode != null)
				return columnBodyRDINode.attributeValue("refDataItem");
		}

		return null;
	}

	public String getRDIName(Element columnOrListGroup)
	{
		String result = columnBodyRDIName(columnOrListGroup);
		return result != null ? result : getlistGroupRDIName(columnOrListGroup);
	}

	private String getlistGroupRDIName(Element listGroup)
	{
		if (listGroup != null && listGroup.getName().equals("listGroup"))
			return listGroup.attributeValue("refDataItem");
		return null;
	}

	/**
	 * The first result is cached. Columns added or removed later are not reflected.
	 */
	public ArrayList<Element> collectNodes()
	{
		if (nodes == null)
			nodes = (ArrayList<Element>) XMLUtility.selectNodes(_container,
					".//*[local-name()='listColumn']");
		return nodes;
	}

	/**
	 * Cached like collectNodes, and listGroup elements are included.
	 */
	public ArrayList<Element> collectItemInfo()
	{
		if (nodesWithListGroup == null)
			nodesWithListGroup = (ArrayList<Element>) XMLUtility.selectNodes(_container,
					".//*[local-name()='listColumn' or local-name()='listGroup']");
		return nodesWithListGroup;
	}
	
	public ArrayList<Element> collectEdgeNodes()
	{
		// The list container itself is appended last, after its groups.
		List<Element> sortableList = selectNodes("listGroup");
		sortableList.add(_container);
		return (ArrayList<Element>) sortableList;
	}

	/**
	 * Index among the listColumn siblings, or -1 for a detached column.
	 */
	private int columnIndex(Element column)
	{
		if (column.getParent() != null)
		{
			List columns = column.getParent().elements("listColumn");
			return columns.indexOf(column);
		}

		return -1;
	}

	public Element columnBefore(String columnId)
	{
		if (columnId != null)
		{
			Element column = findLayoutItemByTag(columnId);
			if (column == null)
				column = findItem(columnId);

			// The index is counted among siblings but used against all of the list's columns. A
			// first column or an unknown one gives null.
			int columnIndex = columnIndex(column);
			if (columnIndex > 0)
			{
				List<Element> columnList = V5X.selectNodes(_container, "//V5X//CHILD", "listColumns",
						"listColumn");
				return columnList.get(columnIndex - 1);
			}
		}
		return null;
	}

	/*
	 * This method will be used only for the cases where the
	 * columns in the list has been reordered in the layout behavior. 
	 * In all other scenarios the moveColumn method will be used.
	 */
	public void reorderColumn(ActionEnv env, String fromColumnTag, String afterColumnTag)
	{
		actionEnv = env;
		
		Element fromColumn = findLayoutItemByTag(fromColumnTag);
		if (fromColumn == null)
		{
			fromColumn = findItem(fromColumnTag);
			if (fromColumn == null)
			{
				if (fromColumnTag != null && fromColumnTag.length() != -1)
				{
					// make sure it matches the column RDI of a listColumn element
					Element dataItemValue = findRDINodeByStaticTextTitle(actionEnv, fromColumnTag, null);

					if (dataItemValue != null)
						fromColumn = V5SpecHelper.getAncestor(dataItemValue, "listColumn");
				}

				if (fromColumn == null)
				{
					RAPLogger.info("RAP_INT: Invalid source column " + fromColumnTag, V5List.class);
					return;
				}
			}
		}

		Element afterColumn = findLayoutItemByTag(afterColumnTag);
		if (afterColumn == null)
		{
			afterColumn = findItem(afterColumnTag);
		}

		// Moving a column after itself does nothing.
		if (fromColumn.equals(afterColumn))
		{
			return;
		}

		V5ListGroups listGroups = new V5ListGroups(_container);
		Element clone = (Element) fromColumn.clone();
		if (afterColumn == null)
		{
			// insert at front
			Element fromColumnParent = fromColumn.getParent();
			fromColumn.getParent().remove(fromColumn);
			insertFirstChildElement(fromColumnParent, clone);
		}
		else
		{
			fromColumn.getParent().remove(fromColumn);
			insertLayoutElementAfter(afterColumn, clone);
		}
		listGroups.reOrder(fromColumnTag, afterColumnTag);
	}

	/**
	 * Moves fromColumn to just after toColumn, or to the front when toColumn is null, and applies
	 * the same move to the list group rows. It returns the position the column is inserted at,
	 * which is 0 when moving to the front. The column is cloned and reinserted, so the original
	 * element is detached and any caller reference to it is stale afterwards.
	 */
	public int moveColumn(Element fromColumn, Element toColumn)
	{
		int fromColumnIndex = columnIndex(fromColumn);
		int toColumnIndex = 0;
		if (toColumn == null)
		{
			// A column already at index 0 is left alone, and the list groups are not touched.
			if (fromColumnIndex != 0) // check if moving to the front
			{
				Element fromColumnParent = fromColumn.getParent();
				Element clone = (Element) fromColumn.clone();
				fromColumn.getParent().remove(fromColumn);

				V5ListGroups listGroups = new V5ListGroups(_container);
				listGroups.deleteColumn(fromColumnIndex);

				insertFirstChildElement(fromColumnParent, clone);
				
				// Deleting before inserting keeps the group rows' cell count equal to the column
				// count at every step.
				listGroups.insertColumn(0);

			}
		}
		else
		{
			// The target position is the slot just after toColumn. When fromColumn is already in
			// that slot, nothing changes. For example, toColumn at index 2 gives toColumnIndex 3,
			// and a column already at 3 stays where it is.
			toColumnIndex = columnIndex(toColumn)+1;
			if (fromColumnIndex != toColumnIndex)
			{
				Element clone = (Element) fromColumn.clone();
				fromColumn.getParent().remove(fromColumn);
				insertLayoutElementAfter(toColumn, clone);

				V5ListGroups listGroups = new V5ListGroups(_container);
				// When the column moves right, removing it first shifts every later column down by
				// one, so the target index is lowered before the list groups are updated. When it
				// moves left, for example from 4 to after index 1, the group rows get
				// deleteColumn(4) and insertColumn(2) unchanged.
				if (toColumnIndex > fromColumnIndex)
				{
					toColumnIndex--;
				}
				listGroups.deleteColumn(fromColumnIndex);
				listGroups.insertColumn(toColumnIndex);
			}
		}
		
		return toColumnIndex;
	}
	
	/**
	 * With a tag, the column is removed by data item first and then looked up by tag again. The
	 * second lookup also covers row cells.
	 */
	public void delete(SelectedCell selectedCell)
	{
		if(selectedCell.rapLayoutTag != null)
		{
			Element layoutElement = findLayoutItemByTag(selectedCell.rapLayoutTag);
			if(layoutElement != null && "listColumn".equals(layoutElement.getName()))
			{
				V5ListColumn v5ListColumn = new V5ListColumn(layoutElement);
				String rdi = v5ListColumn.getDataItemName();
				if(rdi != null)
				{
					removeColumn(layoutElement, v5ListColumn.getDataItemName());
				}
			}
			delete(selectedCell.rapLayoutTag);
		}
		else 
		{
			Element column = findItem(selectedCell.nodeName);
			removeColumn(column, selectedCell.nodeName);
		}
	}
	
	private void delete(String layoutTag)
	{
		Element layoutElement = findLayoutItemByTag(layoutTag);
		if(layoutElement==null)
			return;
		
		if ("listColumn".equals(layoutElement.getName()))
		{
			removeColumn(layoutElement, layoutTag);
		}
		else if("rowCells".equals(layoutElement.getName()))
		{
			// Delete any newly created empty listGroups or listOverallGroups containers 
			Collection <String> elementNames = new ArrayList<String> ();
			elementNames.add("listGroup");
			elementNames.add("listOverallGroup");
			// Group containers left empty by the removal are also removed, and a surviving
			// listOverallGroup is detached as well.
			Element parentOfDeleted = XMLUtility.removeNodeAndEmptyParentChain(layoutElement, elementNames);
			if("listOverallGroup".equals(parentOfDeleted.getName()))
				parentOfDeleted.detach();
		}
	}
	
	/**
	 * Layout tags sit in XMLAttributes under a column title, a column body or a row cell. Three
	 * levels up is therefore the listColumn or the rowCells. Any other match returns null.
	 */
	public Element findLayoutItemByTag(String layoutTag)
	{
		Element xmlAttribute = V5X.selectSingleNode(_container, "XMLAttribute", "//V5X//ATTR", "name",
				"rap_layout_tag", "//V5X//ATTR", "value", layoutTag);

		if (xmlAttribute != null)
		{
			/*
			 * TODO    These selectSingle afixed with ../.. probably will no longer work after we put 
			 * in support for listcolumns in parts.
			 */
			//Check list column first
			Element listColumn = (Element) xmlAttribute.selectSingleNode("../../..[local-name()='listColumn']");	
			if (listColumn != null)
				return listColumn;

			// Check if this is a rowCells
			Element rowCells = (Element) xmlAttribute.selectSingleNode("../../..[local-name()='rowCells']");
			if(rowCells != null)
				return rowCells;
		}
		
		
		return null;
	}

	/**
	 * Removing the last column also removes listColumns, the overall group and the no-data
	 * handler.
	 */
	private void removeColumn(Element listColumn, String rdiOrTag)
	{
		if (rdiOrTag != null)
		{
			V5ListGroups listGroups = new V5ListGroups(_container);
			listGroups.deleteColumn(rdiOrTag);
		}

		Element listColumns = listColumn.getParent();
		listColumn.detach();
		
		// if this is the last column then delete the header
		if (listColumns.element("listColumn") == null)
		{
			listColumns.detach();
			Element listOverallGroup = _container.element("listOverallGroup");
			if (listOverallGroup != null)
			{
				listOverallGroup.detach();
			}
			
			Element noDataHandler =_container.element("noDataHandler");
			if(noDataHandler!=null)
			{
				noDataHandler.detach();
			}
		}
		
		// if we have a sort item for this column then delete it
		if(rdiOrTag!=null)
		{
			List <Element> sortingInvolvingThisRDI = V5X.selectNodes(_container, "sortItem", "//V5X//ATTR", "refDataItem", rdiOrTag);
			
			// make sure nested query's sorts are not being deleted
			for (Element sort : sortingInvolvingThisRDI)
			{
				// Sorts are removed only from this container, so nested containers keep their own
				// sorts.
				if(V5SpecHelper.findParentContainer(sort)==_container)
				{
					Element sortListParent = sort.getParent();
					// detached sort list and item can bite you in java... 
					 if( "sortList".equals(sortListParent.getName()))
					 {
						 sort.detach();
						 if(sortListParent.elements().size()==0)
							 sortListParent.detach();
					 }
				}
			}
		}
		
		// if this is a group header then delete that too
		// it is safe to go through this path even if no list group element is found
		Element listGroup = findListGroup(rdiOrTag);
	
		if(listGroup != null)
		{
			Element listGroupsNode = listGroup.getParent();
			listGroup.detach();
			if(listGroupsNode.elements().size()==0)
				listGroupsNode.detach();
		}
		
		// The data item is read from the already detached column to clean up master-detail links
		// in this container.
		V5ListColumn v5ListColumn = new V5ListColumn(listColumn);
		String rdi = v5ListColumn.getDataItemName();
		if(rdi != null)
		{
			V5SpecHelper.removeContainedMasterDetail(_container, rdi);
		}
	}

	/**
	 * Only references whose nearest container is this one (by name) are renamed. Group and
	 * overall-group references are renamed across the whole container. Assumes the column has a
	 * dataItemValue.
	 */
	public void replaceDataItemRefOfListColumn(Element dataItemElement, Element listColumn, V5Query query)
	{
		Element dataItemValueElement = (Element) listColumn.selectSingleNode(".//*[local-name()='dataItemValue']");
		String oldDataItemRef = dataItemValueElement.attributeValue("refDataItem");

		// replace all the nodes that refer to the old RDI in this container or in any nested containers that do not have their own master detail link node.
		List<Element> elementsWithRDI = XMLUtility.selectNodes(listColumn, ".//*[@refDataItem=" + V5X.safeValue(oldDataItemRef) + "]");
		Set<Element> childContainers = new HashSet<Element>();

		for (Element elementWithRDI : elementsWithRDI)
		{
			Element parentContainer = V5SpecHelper.findParentContainer(elementWithRDI);
			if (parentContainer.attributeValue("name").equals(getID()))
			{
				elementWithRDI.addAttribute("refDataItem", dataItemElement.attributeValue("name"));
			}
			else
			{
				childContainers.add(parentContainer);
			}
		}

		List<Element> groupElementsWithRDI = XMLUtility.selectNodes(_container,
				".//*[local-name()='listGroups']//*[@refDataItem=" + V5X.safeValue(oldDataItemRef) + "]");
		for (Element groupElementWithRDI : groupElementsWithRDI)
		{
			groupElementWithRDI.addAttribute("refDataItem", dataItemElement.attributeValue("name"));
		}

		List<Element> overallGroupElementsWithRDI = XMLUtility.selectNodes(_container,
				".//*[local-name()='listOverallGroup']//*[@refDataItem=" + V5X.safeValue(oldDataItemRef) + "]");
		for (Element elementWithRDI : overallGroupElementsWithRDI)
		{
			elementWithRDI.addAttribute("refDataItem", dataItemElement.attributeValue("name"));
		}

		V5MasterDetailLinkUpdater.updateRefDataItemInDetailDataContainers(this, oldDataItemRef, dataItemElement);
	}

	/**
	 * A chart is produced by first converting to a crosstab and then converting that crosstab. A
	 * list target returns this container unchanged. Any other target falls through to the base
	 * class.
	 */
	public Element changeDisplayType(ActionEnv env) throws ActionException
	{
		actionEnv = env;
		
		ChangeDisplayTypeHelper.TargetDisplayType targetType = ChangeDisplayTypeHelper.getTargetDisplayType(env.getActionArguments());
		Element newDataContainerElement = null;

		if (targetType == ChangeDisplayTypeHelper.TargetDisplayType.crosstab)
		{
			newDataContainerElement = convertToCrosstab(env);
		}
		else if (targetType == ChangeDisplayTypeHelper.TargetDisplayType.chart)
		{
			Element crosstabElement = convertToCrosstab(env);
			V5Crosstab v5Crosstab = new V5Crosstab(crosstabElement);
			newDataContainerElement = v5Crosstab.changeDisplayType(env);
		}
		else if (targetType == ChangeDisplayTypeHelper.TargetDisplayType.list)
		{
			return getContainerElement();
		}

		if (newDataContainerElement != null)
		{
			ChangeDisplayTypeRulesProcessor rulesProcessor = new ChangeDisplayTypeRulesProcessor(env);
			rulesProcessor.applyChartConversionRules(getContainerElement(), newDataContainerElement);

			ChangeDisplayTypeHelper.stripConversionRulesNodes(newDataContainerElement);

			// Name is equal to the name of the old list
			ChangeDisplayTypeHelper.setDataContainerName(newDataContainerElement, _container
					.attributeValue("name"), env.getActionArguments());
			return newDataContainerElement;
		}
		else
		{
			return super.changeDisplayType(env);
		}
	}

	@Override
	public void prepareForVisCoach(ActionEnv actionEnv) throws ActionException
	{
		// Only a list nested directly in another list, and without its own master-detail links,
		// gets links from the outer groups.
		if (_container.element("masterDetailLinks") == null)
		{
			Element parentContainer = V5SpecHelper.findParentContainer(_container);
			if (parentContainer != null && "list".equals(parentContainer.getName()))
			{
				createMasterDetailLinkWithSectionHeader(_container);
			}
		}

		super.prepareForVisCoach(actionEnv);
	}

	/**
	 * Turns this list into a crosstab built on the same query. Grouped columns (those with a
	 * listColumnRowSpan) become column edges, ungrouped numeric columns become measures, and the
	 * other ungrouped columns become row edges. A column whose HUN is already on the opposite edge
	 * joins that edge instead. The new crosstab takes this list's place in its parent, and this
	 * list is detached.
	 */
	private Element convertToCrosstab(ActionEnv env)
			throws ActionException
	{
		List<Element> crosstabColumns = new ArrayList<Element>();
		List<Element> crosstabRows = new ArrayList<Element>();
		List<Element> crosstabMeasures = new ArrayList<Element>();

		HashMap<String, List<Element>> columnsHUNSet = new HashMap<String, List<Element>>();
		HashMap<String, List<Element>> rowsHUNSet = new HashMap<String, List<Element>>();
		HashMap<Element, String> listColumnHUNMap = new HashMap<Element, String>();

		List<Element> listColumnNodes = V5X.selectNodes(getContainerElement(), "//V5X//CHILD", "listColumns","listColumn");

		for (Element currentListColumn : listColumnNodes)
		{
			String rdi = new V5ListColumn(currentListColumn).getDataItemName();

			// Columns without a data item are dropped from the crosstab.
			if (rdi == null)
				continue;
			
			Element dataItem = getV5Query().findItem(rdi);
			V5QueryItem queryItem = new V5QueryItem(actionEnv, getV5Query(), dataItem);
			queryItem.confirmIsSet();
			String hun = V5Query.getExtendedDataItemProperty(dataItem, "HUN");
			// The extended data item property takes precedence over the HUN the query item
			// reports.
			if(hun == null)
			{
				hun = queryItem.getProperties()._hun;
			}
			
			Element listColumnRowSpan = (Element) currentListColumn.selectSingleNode(V5X
					.select("listColumnRowSpan"));
			if (listColumnRowSpan != null)
			{
				rdi = listColumnRowSpan.attributeValue("refDataItem");
				
				if (rdi != null && rdi.length() > 0)
				{
					// A null or empty HUN never matches the other edge, and putInMap ignores a
					// null key, so such columns are never regrouped later by HUN.
					boolean sameHUNInCrosstabRows = hun != null && hun.length() > 0
							&& rowsHUNSet.keySet().contains(hun);
					listColumnHUNMap.put(currentListColumn, hun);

					if (sameHUNInCrosstabRows)
					{
						crosstabRows.add(currentListColumn);
						putInMap(rowsHUNSet, hun, currentListColumn);
					}
					else
					{
						// create new edge
						crosstabColumns.add(currentListColumn);
						putInMap(columnsHUNSet, hun, currentListColumn);
					}
				}
			}
			else
			{
				if(queryItem.confirmIsNumeric())
					crosstabMeasures.add(currentListColumn);
				else
				{
					boolean sameHUNInCrosstabColumns = hun != null && hun.length() > 0
						&& columnsHUNSet.keySet().contains(hun);
					listColumnHUNMap.put(currentListColumn, hun);
					if (sameHUNInCrosstabColumns)
					{
						crosstabColumns.add(currentListColumn);
						putInMap(columnsHUNSet, hun, currentListColumn);
					}
					else
					{
						// create new edge
						crosstabRows.add(currentListColumn);
						putInMap(rowsHUNSet, hun, currentListColumn);
					}
				}
			}
		}
		
		// When there are only measures, any aggregate attribute is removed from their data items,
		// because all of them get nested in the crosstab.
		if (crosstabColumns.isEmpty() && crosstabRows.isEmpty() && !crosstabMeasures.isEmpty())
		{
			// If measures are not aggregated,
			// aggregate attribute is necessary.
			// But here, all measures will be nested in crosstab
			// So aggregate attribute should be removed.
			for (Element currentListColumn : crosstabMeasures)
			{
				Element elementWithRDI = (Element) currentListColumn.selectSingleNode(V5X.selectByAttr("refDataItem"));
				String rdi = elementWithRDI.attributeValue("refDataItem");
				Element dataItem = getV5Query().findItem(rdi);
				Attribute aggregateAttribute = dataItem.attribute("aggregate");
				if(aggregateAttribute != null)
				{
					dataItem.remove(aggregateAttribute);
				}
			}
		}

		// based on the HUN values update the crosstab rows and columns
		// assumption is the customer knows what they are doing and did not choose to place like dimensions in different tables
		if ( crosstabColumns.isEmpty() && !crosstabRows.isEmpty()) // no columns but rows
		{
			// With rows but no columns, one edge has to move. The last row goes to columns if it
			// has no HUN. Otherwise every row sharing its HUN moves, but only if other rows remain
			// or there is more than one measure.
			Element lastListColumnCrosstabRows = crosstabRows.get(crosstabRows.size() - 1);
			String hun = listColumnHUNMap.get(lastListColumnCrosstabRows);
			if(hun == null || hun.length() == 0)
			{
				//there is no HUN for the last dimension, put it into columns
				crosstabColumns.add(lastListColumnCrosstabRows);
				crosstabRows.remove(crosstabRows.size() - 1);
			}
			else
			{
				//move the whole group to columns
				//if we have two or more crosstab rows, with the last one the same HUN as another previous one
				// then this previous one is likely to be a group of listColumns --> move them to crosstab columns.
				// But if all rows have same HUN then they should be displayed together and hence keep
				// them in the rows.
				if ((rowsHUNSet.get(hun) != null && crosstabRows.size() > rowsHUNSet.get(hun).size()) || 
						(crosstabMeasures.size() > 1 && rowsHUNSet.get(hun) != null && crosstabRows.size() == rowsHUNSet.get(hun).size()))
				{
					for (Element listColumn : rowsHUNSet.get(hun))
					{
						crosstabColumns.add(listColumn);
						crosstabRows.remove(listColumn);
					}
				}
			}
		}
		else if (!crosstabColumns.isEmpty() && crosstabRows.isEmpty()) // no rows but columns
		{
			// With columns but no rows, the columns sharing the last column's HUN move to rows,
			// but only if at least one other column stays behind.
			Element lastListColumnCrosstabColumns = crosstabColumns.get(crosstabColumns.size() - 1);
			String hun = listColumnHUNMap.get(lastListColumnCrosstabColumns);
			//if we have two or more crosstab columns, with the last one the same HUN as another previous one
			//then this previous one is likely to be a group of listColumns - move them to crosstab rows
			if (columnsHUNSet.get(hun) != null && crosstabColumns.size() > columnsHUNSet.get(hun).size())
			{
				for (Element listColumn : columnsHUNSet.get(hun))
				{
					crosstabRows.add(listColumn);
					crosstabColumns.remove(listColumn);
				}
			}
		}
		
		Element changedLayoutElement = createNewCrosstab(env, crosstabColumns, crosstabRows, crosstabMeasures);
		copySuppressionToCrosstab(changedLayoutElement);

		// New crosstab is added into the container element's parent.
		Element parent = getContainerElement().getParent();
		// The crosstab is inserted at the list's own index before the list is detached, so it
		// keeps the list's position among its siblings.
		int	index = parent.indexOf(getContainerElement());
		parent.content().add(index, changedLayoutElement);
		
		// Remove the current container.
		getContainerElement().detach();
		
		return changedLayoutElement;
	}

	private void putInMap(Map<String, List<Element>> map, String key, Element element)
	{
		if (key == null || element == null) return;
		
		List<Element> elementList = map.get(key);
		if (elementList == null)
		{
			elementList = new ArrayList<Element>();
			map.put(key, elementList);
		}
		elementList.add(element);
	}

	/**
	 * Copy listSuppress to crosstabSuppress.
	 * @param crosstabElement
	 */
	private void copySuppressionToCrosstab(Element crosstabElement)
	{
		Element listSuppress = getContainerElement().element("listSuppress");
		if (listSuppress == null) return;
		
		Element crosstabSuppress = (Element) listSuppress.clone();
		crosstabSuppress.setQName(new QName("crosstabSuppress", crosstabSuppress.getNamespace()));
		
		crosstabElement.add(crosstabSuppress);
		
		// The suppression type follows which edges the crosstab ended up with. With no edges, the
		// type attribute is not set.
		String type = null;
		if (crosstabElement.element("crosstabColumns") != null && crosstabElement.element("crosstabRows") != null)
			type = "rowsAndColumns";
		else if (crosstabElement.element("crosstabColumns") != null)
			type = "columns";
		else if (crosstabElement.element("crosstabRows") != null)
			type = "rows";
		
		if (type != null)
		{
			crosstabSuppress.addAttribute("type", type);
		}
	}
	
	private Element createNewCrosstab(ActionEnv env, List<Element> crosstabColumns, List<Element> crosstabRows, List<Element> crosstabMeasures) throws ActionException
	{
		Element crosstabElement = ChangeDisplayTypeHelper.getNewChartElement("crosstab", getContainerElement().getNamespace());
		V5Crosstab v5Crosstab = new V5Crosstab(crosstabElement);
		ChangeDisplayTypeHelper.puffChart(crosstabElement);	
		crosstabElement.addAttribute("refQuery", getContainerElement().attributeValue("refQuery"));	
		ChangeDisplayTypeHelper.fixRefQuery(crosstabElement);	
		// Create the edges

		updateCrosstabFromList(v5Crosstab, crosstabColumns, "crosstabColumns");
		updateCrosstabFromList(v5Crosstab, crosstabRows, "crosstabRows");
		updateCrosstabFromList(v5Crosstab, crosstabMeasures, "crosstabCorner");

		Element parentContainer = V5SpecHelper.findParentContainer(_container);
		if (parentContainer != null && "list".equals(parentContainer.getName()))
		{
			createMasterDetailLinkWithSectionHeader(crosstabElement);
		}

		return crosstabElement;
	}
	
	/**
	 * Fills one edge of the crosstab from list columns, or the corner when crosstabDimension is
	 * crosstabCorner. An empty input only removes that edge if it has no children.
	 */
	public void updateCrosstabFromList(V5Crosstab v5Crosstab, List<Element> listColumns, String crosstabDimension) throws ActionException
	{
		Element crosstabElement = v5Crosstab.getCrosstabElement();
		int listColumnsSize = listColumns.size();
		if (listColumnsSize == 0)
		{
			if (crosstabDimension.equals("crosstabColumns"))
			{
				Element crosstabColumnsElement = V5X.selectSingleNode(crosstabElement, "//V5X//CHILD",
				"crosstabColumns");
				if ((crosstabColumnsElement != null) && (crosstabColumnsElement.elements().isEmpty()))
					crosstabColumnsElement.detach();
			}

			if (crosstabDimension.equals("crosstabRows"))
			{
				Element crosstabRowsElement = V5X.selectSingleNode(crosstabElement, "//V5X//CHILD",
				"crosstabRows");
				if ((crosstabRowsElement != null) && (crosstabRowsElement.elements().isEmpty()))
					crosstabRowsElement.detach();
			}

			return;
		}

		Element crosstabNodeRoot = null;
		if (crosstabDimension.equals("crosstabColumns") || crosstabDimension.equals("crosstabRows"))
		{
			crosstabNodeRoot = crosstabElement.element(crosstabDimension);
		}
		else if (crosstabDimension.equals("crosstabCorner"))
		{
			// A single measure with both edges present becomes the default measure and the corner
			// label. If an edge is missing, the measure becomes a node on that missing edge
			// instead.
			if (listColumnsSize == 1)
			{
				Element firstColumn = listColumns.get(0);
				String rdi = getRDIName(firstColumn);

				if (crosstabElement.element("crosstabRows") != null
						&& crosstabElement.element("crosstabColumns") != null)
				{
					Element defaultMeasure = DocumentHelper
							.makeElement(crosstabElement, "defaultMeasure");
					defaultMeasure.addAttribute("refDataItem", rdi);

					Element crosstabCorner = (Element) crosstabElement
							.selectSingleNode(V5X.select("crosstabCorner"));
					if (crosstabCorner != null)
					{
						Element contents = (Element) crosstabCorner
								.selectSingleNode(V5X.select("contents"));
						if (contents != null)
						{
							Element dataItemLabel = DocumentHelper.makeElement(contents,
									"textItem/dataSource/dataItemLabel");
							dataItemLabel.addAttribute("refDataItem", rdi);
							copyListColumnTitleTextItemToCrosstabNodeMember(V5X.selectSingleNode(firstColumn,
									"textItem"), V5X.selectSingleNode(contents, "textItem"), rdi);
						}
						copyCrosstabFactCellDataFormat(firstColumn, crosstabCorner);
					}
				}
				else if (crosstabElement.element("crosstabRows") == null)
				{
					// TODO - this duplicates the edge creation below; an element create helper would remove the copy
					crosstabNodeRoot = DocumentHelper.makeElement(crosstabElement, "crosstabRows");
				}
				else
				{
					// TODO - this duplicates the edge creation below; an element create helper would remove the copy
					crosstabNodeRoot = DocumentHelper.makeElement(crosstabElement, "crosstabColumns");
				}
			}
			else
			{
				Element crosstabEdge = null;
				// Several measures are nested under the innermost node of the column edge. A rows
				// edge is created for them only when rows are missing and columns exist.
				if(crosstabElement.element("crosstabRows") == null && crosstabElement.element("crosstabColumns") != null)
				{
					crosstabEdge = crosstabElement.addElement("crosstabRows");
				}
				else
				{
					crosstabEdge = crosstabElement.element("crosstabColumns");
				}
				Element lastNestedColumn = V5SpecHelper.getInnerMostNestedCrosstabNodes(crosstabEdge);
				if (lastNestedColumn != null)
				{
					Element crosstabNode = (Element) lastNestedColumn.selectSingleNode(V5X
							.select("crosstabNode"));
					if (crosstabNode != null)
					{
						crosstabNodeRoot = DocumentHelper.makeElement(crosstabNode,
								"crosstabNestedNodes");
					}
				}
				else if (crosstabEdge != null)
				{
					Element crosstabNode = (Element) crosstabEdge.selectSingleNode(V5X
							.select("crosstabNode"));
					if (crosstabNode != null)
					{
						crosstabNodeRoot = DocumentHelper.makeElement(crosstabNode,
								"crosstabNestedNodes");
					}
					else
					{
						crosstabNodeRoot = crosstabEdge;
					}
				}
				else
				{
					// we might already have measures add columns if we dont
					crosstabNodeRoot = DocumentHelper.makeElement(crosstabElement, "crosstabColumns");
				}
			}
		}

		// No root was resolved, so nothing is added.
		if (crosstabNodeRoot == null)
			return;

		for (int i = 0; i < listColumnsSize; i++)
		{
			Element currentListColumn = listColumns.get(i);

			// Measures are siblings under one root, and each node's empty nested-nodes element is
			// dropped.
			if (crosstabDimension.equals("crosstabCorner"))
			{
				Element newNestedColumn = createCrosstabNodeFromListColumn(v5Crosstab, currentListColumn,
						crosstabNodeRoot);
				if (newNestedColumn != null)
				{
					newNestedColumn.detach();
				}
			}
			else
			{
				// Each edge column is nested inside the previous one. The last crosstabNestedNodes
				// stays empty, so it is detached.
				crosstabNodeRoot = createCrosstabNodeFromListColumn(v5Crosstab, currentListColumn,
						crosstabNodeRoot);
				if (i == listColumnsSize - 1)
				{
					crosstabNodeRoot.detach();
				}
			}

		}
	}

	/**
	 * Returns the new node's crosstabNestedNodes so that the next column can be nested inside it.
	 * Returns null when no root is given.
	 */
	private Element createCrosstabNodeFromListColumn(V5Crosstab v5Crosstab, Element listColumn, Element crosstabNodeRoot) throws ActionException
	{
		Element crosstabNestedNodes = null;

		if (crosstabNodeRoot != null)
		{
			Element crosstabNode = crosstabNodeRoot.addElement("crosstabNode");
			Element crosstabNodeMembers = crosstabNode.addElement("crosstabNodeMembers");
			createCrosstabNodeMemberFromListColumn(v5Crosstab, listColumn, crosstabNodeMembers);
			crosstabNestedNodes = crosstabNode.addElement("crosstabNestedNodes");
		}

		return crosstabNestedNodes;
	}

	private void createCrosstabNodeMemberFromListColumn(V5Crosstab v5Crosstab, Element listColumn,
			Element crosstabNodeMembers) throws ActionException
	{
		Element crosstabNodeMember = crosstabNodeMembers.addElement("crosstabNodeMember");
		// Assumes the column contains a dataItemValue. Otherwise this line throws.
		crosstabNodeMember.addAttribute("refDataItem", ((Element) listColumn.selectSingleNode(V5X
				.select("dataItemValue"))).attributeValue("refDataItem"));
		// Each member takes the next edge location the crosstab hands out, so calls must follow
		// the order of the final layout.
		crosstabNodeMember.addAttribute("edgeLocation", v5Crosstab.nextFreeEdge());
		Element crosstabTextItem = DocumentHelper.makeElement(crosstabNodeMember, "contents/textItem");
		DocumentHelper.makeElement(crosstabTextItem, "dataSource/memberCaption");
		Element textItem = V5X.selectSingleNode(listColumn, "//V5X//CHILD", "listColumnTitle", "contents",
				"textItem", "//V5X//OR", "richTextItem", "//V5X//OR", "HTMLItem");
		if (textItem != null)
		{
			copyListColumnTitleTextItemToCrosstabNodeMember(textItem, crosstabTextItem,
					crosstabNodeMember.attributeValue("refDataItem"));
		}
		// Assumes the column has a listColumnTitle, because copyAttributes dereferences it.
		copyAttributes(listColumn, crosstabNodeMember);

		XMLUtility.cloneChildNode(crosstabNodeMember, listColumn, "sortList");
		XMLUtility.cloneChildNode(crosstabNodeMember, listColumn, "propertyList");

		Element style = DocumentHelper.makeElement(crosstabNodeMember, "style");
		Element defaultStyle = DocumentHelper.makeElement(style, "defaultStyles/defaultStyle");
		defaultStyle.addAttribute("refStyle", "ml");

		Element dataFormat = V5X.selectSingleNode(listColumn, "//V5X//CHILD", "style", "dataFormat");
		if (dataFormat != null)
		{
			style.add((Element) dataFormat.clone());
		}
		copyFactCellDataFormat(listColumn, crosstabNodeMember);
	}

	/**
	 * The body's format is preferred over the column's. The crosstabFactCell style is created even
	 * when there is no format to copy.
	 */
	private void copyCrosstabFactCellDataFormat(Element listColumn, Element crosstabNodeMember)
	{
		Element dataFormatOfListColumnBody = V5X.selectSingleNode(listColumn, "//V5X//CHILD",
				"listColumnBody", "style", "dataFormat");
		Element dataFormatOfListColumn = V5X.selectSingleNode(listColumn, "//V5X//CHILD",
				"style", "dataFormat");
		Element dataFormat = null;
		if (dataFormatOfListColumnBody != null)
		{
			dataFormat = (Element) dataFormatOfListColumnBody.clone();
		}
		else if (dataFormatOfListColumn != null)
		{
			dataFormat = (Element) dataFormatOfListColumn.clone();
		}
		Element style = DocumentHelper.makeElement(crosstabNodeMember.getParent(), V5X
				.getMakeElementPath("crosstabFactCell", "style"));

		if (dataFormat != null && style != null)
		{
			style.add(dataFormat);
		}

	}

	private void copyFactCellDataFormat(Element listColumn, Element crosstabNodemember)
	{
		Element dataFormat = V5X.selectSingleNode(listColumn, "//V5X//CHILD", "listColumnBody",
				"style", "dataFormat");
		if (dataFormat == null)
		{
			return;
		}
		// A default cell style is added only when the copied format brings no defaultStyles.
		Element style = DocumentHelper.makeElement(crosstabNodemember, V5X.getMakeElementPath("factCell",
				"style"));
		style.add(dataFormat.createCopy());
		if (style.element("defaultStyles") == null)
		{
			Element defaultStyle = DocumentHelper.makeElement(style, V5X.getMakeElementPath(
					"defaultStyles", "defaultStyle"));
			defaultStyle.addAttribute("refStyle", "cv");
		}
	}

	// copy listColumn textItem to crosstabNodeMember
	private void copyListColumnTitleTextItemToCrosstabNodeMember(Element columnTitleTextItem,
			Element crosstabTextItem, String rdi) throws ActionException
	{
		V5QueryItem queryItem = new V5QueryItem(actionEnv, getV5Query(), getV5Query().findItem(rdi));
		boolean isNumeric = queryItem.confirmIsNumeric();

		// The title's dataSource is skipped because the member already has a memberCaption source.
		// Conditional data sources are copied only for numeric items.
		java.util.Iterator<Element> ite = columnTitleTextItem.elements().iterator();
		while (ite.hasNext())
		{
			Element child = ite.next();
			if (child.getName().equals("conditionalDataSources"))
			{
				// Add conditionalDataSources only for numeric DataItem.
				if (isNumeric)
					crosstabTextItem.add(child.createCopy());
			}
			else if (!child.getName().equals("dataSource"))
			{
				crosstabTextItem.add(child.createCopy());
			}
		}
		// For numeric items, the title's dataItemLabel replaces the member caption.
		if (isNumeric)
		{
			Element dataItemLabel = V5X.selectSingleNode(columnTitleTextItem, "//V5X//CHILD", "dataSource",
					"dataItemLabel");
			Element memberCaption = V5X.selectSingleNode(crosstabTextItem, "//V5X//CHILD", "dataSource",
					"memberCaption");
			if (dataItemLabel != null && memberCaption != null)
			{
				memberCaption.getParent().add(dataItemLabel.createCopy());
				memberCaption.detach();
			}
		}
	}

	// copy listColumnTitle attribute to crosstabNodeMember
	private void copyAttributes(Element listColumn, Element crosstabNodeMember)
	{
		Element xmlAttributes = listColumn.element("listColumnTitle").element("XMLAttributes");
		if (xmlAttributes == null)
		{
			return;
		}
		Element xmlAttributesCopy = (Element) xmlAttributes.createCopy();
		java.util.Iterator<Element> xmlAttributeIte = xmlAttributesCopy.elements("XMLAttribute").iterator();
		while (xmlAttributeIte.hasNext())
		{
			Element xmlAttribute = xmlAttributeIte.next();
			String name = xmlAttribute.attributeValue("name");
			// List-only tags are not carried over to the crosstab. An XMLAttributes element left
			// empty after this is not added.
			if ("rp_sort".equals(name) || "rap_layout_tag".equals(name)
					|| "no_data_item_column".equals(name))
			{
				xmlAttributeIte.remove();
			}
		}
		if (xmlAttributesCopy.elements().size() > 0)
		{
			crosstabNodeMember.add(xmlAttributesCopy);
		}
	}

	@Override
	public List<Element> getCellStyles(Element layoutItem)
	{
		List<Element> styleNodes = new ArrayList<Element>();
		styleNodes.addAll(V5X.selectNodes(layoutItem, "listColumnBody", "style"));
		return styleNodes;
	}

	/**
	 * If a list has a master detail explicitly set on an item and it is placed into a complex hierarchy (page sections), add master
	 * detail links for all the outer list containers. The assumption is that when display types are changed the master detail
	 * relationships must propagate from the outer lists to any containers nested inside of them. However there is no inherent
	 * relationship between containers in the spec that guarantees the query refs match up. There also is no explicit refs they must
	 * match up, so this is a best guess.
	 * 
	 * @param detailContainerElement
	 */
	private void createMasterDetailLinkWithSectionHeader(Element detailContainerElement)
	{
		Element parentContainer = V5SpecHelper.findParentContainer(_container);
		if (parentContainer == null)
			return;

		Set<String> rdis = new HashSet<String>();
		while (parentContainer != null && "list".equals(parentContainer.getName()))
		{
			List<Element> listGroupElements = V5X.selectNodes(parentContainer, "//V5X//CHILD", "listGroups",
					"listGroup");
			for (Element listGroup : listGroupElements)
			{
				String rdi = listGroup.attributeValue("refDataItem");
				if (rdi != null)
				{
					rdis.add(rdi);
				}
			}

			parentContainer = V5SpecHelper.findParentContainer(parentContainer);
		}

		if (rdis.isEmpty())
			return;

		Element masterDetailLinks = DocumentHelper.makeElement(detailContainerElement,
				"masterDetailLinks");

		for (String rdi : rdis)
		{
			// Finding an existing link for any one data item stops the method, so the remaining
			// items get no link. HashSet order decides which items were already added by then.
			if (V5X.selectSingleNode(masterDetailLinks, "dataItemContext", "//V5X//ATTR", "refDataItem", rdi) != null)
			{
				return;
			}

			Element masterDetailLink = masterDetailLinks.addElement("masterDetailLink");
			DocumentHelper.makeElement(masterDetailLink, "masterContext/dataItemContext").addAttribute(
					"refDataItem", rdi);
			DocumentHelper.makeElement(masterDetailLink, "detailContext/dataItemContext").addAttribute(
					"refDataItem", rdi);
		}
	}

	/**
	 * When preserveTags is true, elements that already have a tag keep it. With the viewerMasters
	 * property set to "true", every element gets the same fixed value instead of a fresh UUID.
	 */
	public void tagLayoutItems(boolean preserveTags)
	{
		// Add only listColumnTitles and listColumnBodies
		List<Element> tobeTaggedElements = V5X.selectNodes(_container, "//V5X//CHILD", "listColumns",
				"listColumn", "listColumnTitle");
		tobeTaggedElements.addAll(V5X.selectNodes(_container, "//V5X//CHILD", "listColumns", "listColumn",
				"listColumnBody"));

		// Add also all rowCells, rowCell for listGroups and overall groups
		Element listGroups = V5X.selectSingleNode(_container, "//V5X//CHILD", "listGroups");
		if (listGroups != null)
		{
			tobeTaggedElements.addAll(V5X.selectNodes(listGroups, "//V5X//CHILD", "listGroup", "listFooter",
					"listRows", "listRow", "rowCells", "rowCell"));
			tobeTaggedElements.addAll(V5X.selectNodes(listGroups, "//V5X//CHILD", "listGroup", "listHeader",
					"listRows", "listRow", "rowCells", "rowCell"));
		}

		Element listOverallGroup = V5X.selectSingleNode(_container, "//V5X//CHILD", "listOverallGroup");
		if (listOverallGroup != null)
		{
		    tobeTaggedElements.addAll(V5X.selectNodes(listOverallGroup, "//V5X//CHILD", "listFooter",
								      "listRows", "listRow", "rowCells", "rowCell"));
		    tobeTaggedElements.addAll(V5X.selectNodes(listOverallGroup, "//V5X//CHILD", "listHeader",
								      "listRows", "listRow", "rowCells", "rowCell"));
		}

		// Tag all elements with rap_layout_tag unless they already have a tag
		for (Element element : tobeTaggedElements)
		{
			String sID = "true".equals(System.getProperty("viewerMasters")) ? "" : UUID.randomUUID().toString();

			if (preserveTags == true && V5SpecHelper.getXMLAttribute(element, "rap_layout_tag") != null)
				continue;

			V5SpecHelper.setXMLAttribute(element, "rap_layout_tag", sID, "HTML");
		}

		// If there is any column without a data item column, we tag them with no_data_item column
		// This tag is used in the laoyut behavior and the reference id and action tests
		List<Element> columns = V5X.selectNodes(_container, "//V5X//CHILD", "listColumns", "listColumn");
		
		// The no_data_item_column tag is cleared and reapplied on every call, so it follows the
		// column's current data item.
		for (Element column : columns)
		{
			V5ListColumn v5ListColumn = new V5ListColumn(column);
			boolean noDataItemColumn = v5ListColumn.getDataItemName() == null;
			
			// Set the column name on the listColumnTitle and listColumnBody
			if (column.element("listColumnTitle")!= null)
				setNoDataItemColumnTag(column.element("listColumnTitle"), noDataItemColumn);
			if (column.element("listColumnBody")!= null)
				setNoDataItemColumnTag(column.element("listColumnBody"), noDataItemColumn);
		}
	}
	
	/*
	 * Find the rdi node associated with the list column whose title has been flattened to
	 * static text and such a static text item having been tagged with a final resolved tag.
	 */
	public Element findRDINodeByStaticTextTitle(ActionEnv env, String staticText, Element listColumn)
	{
		List<Element> staticTitles = null;
		
		if(listColumn!=null && "listColumn".equals(listColumn.getName()))
		{
			staticTitles = V5X.selectNodes(listColumn, "//V5X//CHILD", "listColumnTitle", "//V5X//ANY",
				"dataSource", "staticValue");
		}
		else
		{
			staticTitles = V5X.selectNodes(_container, "//V5X//CHILD", "listColumns", "listColumn", "listColumnTitle",
				"//V5X//ANY", "dataSource", "staticValue");  // CM-TODO give some consideration to nested container structures
		}
		
		if (staticTitles == null)
		{
			return null;
		}

		for (Element associatedTitle : staticTitles)
		{
			if (associatedTitle.getText().equals(staticText))
			{
				Element parentListColumn = V5SpecHelper.getAncestor(associatedTitle, "listColumn");
				if (parentListColumn != null)
				{
					Element listColumnBody = V5X.selectSingleNode(parentListColumn, "listColumnBody");
					if(listColumnBody!= null)
					{
						return findBestRDINode(listColumnBody, env.getLocale());
					}
				}
			}
		}
		return null;
	}

	// TODO - is this check good enough?
	public boolean isSectionedListHeader()
	{
		List <Element> columns = V5X.selectNodes(getContainerElement(), "//V5X//CHILD", "listColumns", "listColumn");
		if(columns.size()==1 && V5X.selectSingleNode(getContainerElement(), "//V5X//CHILD", "listGroups", "listGroup", "listHeader", "listRows") != null )
		{ // we are in a one column header sectioned list and we are going from list to whatever
		
			// make sure the column has some lists in it besides the header
			Element listColumn = columns.get(0);
			ArrayList<V5DataContainer> containers = V5DataContainerFactory.createChildContainers(listColumn);
			if(containers.size() > 0)
			{
				return true;	
			}
		}
	
		return false;
	}
	
	@Override
	public V5DataContainer selectContainerForChangeDisplayType()
	{
		V5DataContainer selected = this;
		
		// this is a poor man search for nested container.. should searching for the container be a head of the class
		if(isSectionedListHeader() == true)
		{
			ArrayList<V5DataContainer> childContainers = V5DataContainerFactory.createChildContainers(_container.element("listColumns"));
			while ( childContainers.size() > 0)
			{ // search through the first child of the nested container
				selected = childContainers.get(0);
				childContainers = V5DataContainerFactory.createChildContainers(selected.getContainerElement()); 				
			}
		}
		
		return selected;
	}
	
	private void setNoDataItemColumnTag(Element parent, boolean isNoDAtaItemColumnTag)
	{
		V5SpecHelper.removeXMLAttribute(parent, "no_data_item_column");
		
		if (isNoDAtaItemColumnTag)
			V5SpecHelper.setXMLAttribute(parent, "no_data_item_column", "true", "HTML");
	}
	
	/* 
	 * This does not make sense for list !
	 */
	public List<Element> getNestedLocationWithSameHUN(V5Query v5Query, Element crosstabNodeMember, String startNodeHUN) throws ActionException
	{
		return null;
	}
}
