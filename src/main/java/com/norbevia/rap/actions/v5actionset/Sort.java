package com.norbevia.rap.actions.v5actionset;

import com.norbevia.rap.actions.Arguments;
import com.norbevia.rap.actions.BaseAction;
import com.norbevia.rap.actions.ISelectionManager;
import com.norbevia.rap.actions.SelectedCell;
import com.norbevia.rap.actions.SelectionContextManager;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainer;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainerFactory;
import com.norbevia.rap.actions.v5spechelpers.V5List;
import com.norbevia.rap.actions.v5spechelpers.V5Query;
import com.norbevia.rap.actions.v5spechelpers.V5QueryItem;
import com.norbevia.rap.actions.v5spechelpers.V5X;
import com.norbevia.rap.exceptions.ActionException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Applies a sort to the data container named by the "id" argument. The "order" argument must be
 * "none", "ascending" or "descending"; any other value throws once a cell that needs it is
 * reached.
 */
public class Sort extends BaseAction
{
	public Sort(){}

	@Override
	public void apply(Document reportToModify, Element actionArgs) throws ActionException
	{
		Arguments actionArguments = new Arguments(actionArgs);
		V5DataContainer dataContainer = V5DataContainerFactory.create(reportToModify.getRootElement(),actionArguments.getArgument("id"));
		String sortOrder = actionArguments.getArgument("order");
		// If no container matches the id, the report is left unchanged.
		if (dataContainer != null) {
			dataContainer.setActionEnv(this.getEnv());
			ISelectionManager selMgr = new SelectionContextManager();
			ArrayList<SelectedCell> selectedCells = selMgr.loadSelectedCells(actionArgs.element("selection"));
			// the environment may disable secondary sorting for lists
			boolean disableSecondarySorting = getEnv().isSecondarySortDisabledForLists() && "list".equals(dataContainer.getContainerElement().getName());
			
			// if secondary sorting is disabled and this is a list, clean up the existing secondary sorting
			if (disableSecondarySorting) {
				// Find the sort list on the container root and remove that all together
				Element sortList = dataContainer.selectSingleNode("//V5X//CHILD","sortList");
				// A list that has never been sorted has no sort list.
				if (sortList != null)
					sortList.detach();
				// now find all of the sort lists on all of the groups - and remove those all together
				List<Element> groupSortLists = dataContainer.selectNodes("//V5X//CHILD","listGroups","listGroup","sortList");
				if (groupSortLists != null) {
					for (Element groupSortlist : groupSortLists) {
						groupSortlist.detach();
					}
				}
			}
			else if (selectedCells.size() == 0) {
				// With nothing selected, sorting is cleared instead of set. A non-null "item"
				// narrows the removal to that one item.
				String item = actionArguments.getArgument("item");
				boolean byLabel = (actionArguments.getArgument("byLabel") != null);
				// Remove sorting from this container and from all of its child containers
				removeSorting(dataContainer,reportToModify,item,byLabel);
				for (V5DataContainer childContainer  : V5DataContainerFactory.createChildContainers(dataContainer.getContainerElement())) {
					removeSorting(childContainer,reportToModify,item,byLabel);
				}
			}
			// When secondary sorting is disabled, every existing sort list has already been
			// removed, so the first selected cell becomes the only sort.
			ListIterator<SelectedCell> iterator = selectedCells.listIterator();
			// Note that if disableSecondarySorting is set, only the first item on the list will be iterated
			while(iterator.hasNext()) {
				SelectedCell selectedCell = iterator.next();
				// loop through and sort all the selected cells:
				String byLabel = actionArguments.getArgument("byLabel");
				// Only whether "byLabel" is present matters; its value is never read.
				if (byLabel != null) {
					sortByLabel(dataContainer, reportToModify, selectedCell, sortOrder);
				}
				else {
					sortByValue(dataContainer, reportToModify, selectedCell, sortOrder);
				}
				if (disableSecondarySorting)
					break;   //sort only the first item selected when we are in an environment that disables secondary sorting for lists.
			}
			// tag the layout items referenced by the sort lists
			dataContainer.tagSortedLayoutItems();
		}
	}
	
	/**
	 *  Sort the container based on the item that was selected
	 *  on one of the axes (rows or columns).
	 */
	
	private void sortByLabel(V5DataContainer container, Document reportToModify, SelectedCell selectedCell,String sortOrder) throws ActionException
	{
		// Sorting by label does nothing on a list container.
		if (!"list".equals(container.getContainerElement().getName())) {
			if ("memberUniqueName".equals(selectedCell.nodeType)) {
				// The first piece of information we need is the context query
				// encapsulating whatever data modification we are about to undertake
				V5Query query =	new V5Query();
				query.focusQuery(reportToModify.getRootElement(), container.getRefQuery());
				// The selected member has to be backed by a set data item before it can be sorted
				Element dataItem = query.findItem(selectedCell.nodeName);
				V5QueryItem queryItem = new V5QueryItem(getEnv(),query,dataItem);
				// Only items that confirm as sets get sorted here. Other members are left
				// untouched.
				if (queryItem.confirmIsSet()) {
					// sort relies on manipulating dataItem elements in the query list
					// so we first of all have to retrieve the real target data item
					// element from queryItemList and manipulate that
					Element targetQueryItem = query.getItemList().findItem(selectedCell.nodeName);
					// If the item list lacks the name, no query sort is written, but the container
					// sort list is still removed below.
					if (targetQueryItem != null) {
						// The order maps to the sort flag: "none" gives null, "ascending" gives
						// "true", and "descending" gives "false".
						if ("none".equals(sortOrder)) {
							query.setSorting(targetQueryItem,null);
						}
						else if ("ascending".equals(sortOrder)) {
							query.setSorting(targetQueryItem,"true");
						}
						else if ("descending".equals(sortOrder)) {
							query.setSorting(targetQueryItem,"false");
						}
						else {
							throw new ActionException("RAP_INT: Invalid sort order: "+sortOrder);
						}
					}
					// Removes any container-level sort list for the same name, so that the query
					// sort is the only sort on this member.
					container.removeSortList(selectedCell.nodeName);
				}
			}
			else {
				// The item selected wasn't a member of the axis. We've been given a dataItem
				// node name - so naming the column ID is really easy
				if ("none".equals(sortOrder)) {
					// A plain data item is sorted through the container's sort list, not through
					// the query.
					container.removeSortList(selectedCell.nodeName);
				}
				else if ("ascending".equals(sortOrder) || "descending".equals(sortOrder)) {
					container.addSortList(selectedCell.nodeName,sortOrder);
				}
				else {
					throw new ActionException("RAP_INT: Invalid sort order: "+sortOrder);
				}
			}
		}
	}
	
	/**
	 *  Sort the container based on the cell that was selected.
	 */
	
	private void sortByValue(V5DataContainer container, Document reportToModify, SelectedCell selectedCell, String sortOrder) throws ActionException
	{
		// This compares the simple class name, so a subclass of V5List with another name takes the
		// axis path below.
		if ("V5List".equals(container.getClass().getSimpleName())) {
			V5List list = (V5List) container;
			String columnRDIName = list.getRDIName(list.findLayoutItemByTag(selectedCell.rapLayoutTag));
			// Falls back to the cell's node name when the layout tag gives no data item name.
			String columnName = (columnRDIName != null) ? columnRDIName : selectedCell.nodeName;
			if ("none".equals(sortOrder)) {
				container.removeSortList(columnName);
			}
			else if ("ascending".equals(sortOrder) || "descending".equals(sortOrder)) {
				container.addSortList(columnName,sortOrder);
			}
			else {
				throw new ActionException("RAP_INT: Invalid sort order: "+sortOrder);
			}
		}
		else {
			// Sorting by a cell's value reorders the members on the opposite axis. With no
			// opposite axis or no members, nothing changes.
			Element oppositeAxis = container.findOppositeAxis(selectedCell.nodeName);
			if (oppositeAxis != null) {
				List<Element> axisNodeMembers = container.axisNodeMembers(oppositeAxis);
				if (axisNodeMembers.size() > 0) {
					// sort behavior is different between data items and aggregate items
					List<Element> aggregateItems = new ArrayList<Element>();
					// work our way one by one through dataItem elements
					// referenced in the existing query and add in sorting information
					V5Query query =	new V5Query();
					query.focusQuery(reportToModify.getRootElement(), container.getRefQuery());
					ListIterator<Element> axisNodeMemberIter = axisNodeMembers.listIterator();
					while (axisNodeMemberIter.hasNext()) {
						Element axisNodeMember = axisNodeMemberIter.next();
						String nodeNameToSort = axisNodeMember.attributeValue("refDataItem");
						Element matchingQueryItem = query.findItem(nodeNameToSort);
						V5QueryItem queryItem = new V5QueryItem(getEnv(),query,matchingQueryItem);
						// The order is checked only for set items. If none are found, an invalid
						// order passes without error.
						if (queryItem.confirmIsSet()) {
							// Handle as a normal DataItem
							if ("none".equals(sortOrder)) {
								query.setSorting_ByValue(matchingQueryItem,selectedCell,null);
							}
							else if ("ascending".equals(sortOrder)) {
								query.setSorting_ByValue(matchingQueryItem,selectedCell,"true");
							}
							else if ("descending".equals(sortOrder)) {
								query.setSorting_ByValue(matchingQueryItem,selectedCell,"false");
							}
							else {
								throw new ActionException("RAP_INT: Invalid sort order: "+sortOrder);
							}
							container.removeSortList(nodeNameToSort);
						}
						else // also collect known aggregate items so they can be upgraded
							if (queryItem.isKnownAggregateForm())
								aggregateItems.add(queryItem.getDOM());
					}
					// Aggregate items get no sorting in this call. They are only upgraded, and
					// only after every axis member has been visited.
					for (Element aggregateItem : aggregateItems)
						V5QueryItem.upgradeIfKnownAggregateItem(aggregateItem, query);
				}
			}
		}
	}
	/**
	 * Without an item, all label sorts and value sorts are cleared. With an item and byLabel, only
	 * the label sort for that item is cleared. With an item and no byLabel, label sorts are kept
	 * and only value sorts that reference the item are detached.
	 */
	private void removeSorting(V5DataContainer container, Document reportToModify, String item, boolean byLabel) throws ActionException
	{
		V5Query query =	new V5Query();
		query.focusQuery(reportToModify.getRootElement(), container.getRefQuery());
		// when sorting a specific item by label, only remove the container level sort lists for that label
		if (byLabel && item!=null) {
			container.removeSortByLabel(item);
		}
		// otherwise walk all nodes of the container
		else {
			List<Element> nodeList = container.collectNodes();
			for (Element node : nodeList) {
				String rdiName = container.getRDIName(node);
				if (item == null || byLabel)
					container.removeSortByLabel(rdiName);
				if (item != null && byLabel)
					continue;
				// We still have to walk the setSorting elements, since a context menu value
				// within a sort may need to be discarded.
				Element dataItem = query.findItem(rdiName);
				if (dataItem != null) {
					Element setSortingNode = dataItem.element("setSorting");
					if (setSortingNode != null) {
						// A null item means every value sort is detached, with no need to match
						// anything.
						boolean detachSortingNode = (item == null);
						if (!detachSortingNode) {
							List<Element> memberCaptionNodes = V5X.selectNodes(dataItem,"dmTuplePart","dmMember","itemCaption");
							for (Element memberCaptionNode : memberCaptionNodes) {
								// The item is matched either against a member caption or against a
								// referenced data item name.
								if (memberCaptionNode.getText().equals(item)) {
									detachSortingNode = true;
									break;
								}
							}
						}
						if (!detachSortingNode) {
							List<Element> dataItemRefs = V5X.selectNodes(dataItem,"dmTuplePartDataItemRef");
							for (Element dataItemRef : dataItemRefs)  {
								String dataItemRefRDI = dataItemRef.attributeValue("refDataItem");
								if (dataItemRefRDI!=null && dataItemRefRDI.equals(item)) {
									detachSortingNode = true;
									break;
								}
							}
						}
						if (detachSortingNode)
							setSortingNode.detach();
					}
				}
			}
		}
	}
}
