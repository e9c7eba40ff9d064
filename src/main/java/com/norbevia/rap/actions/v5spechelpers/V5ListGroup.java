/*
 * Keeps the row cells of one list group, or of the overall group, aligned with the list's columns.
 * Static methods build group-footer cells and, for a column inserted or deleted at a position,
 * change the one cell covering it in each rowCells element. Instance methods rebuild every
 * rowCells element for a new column order: each column's shared ColumnInfo is first bound to the
 * cell covering it, then cells are re-emitted in the new order with spans recomputed.
 */
package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.exceptions.ActionException;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class V5ListGroup extends V5DataContainer
{
	private Element _v5ListGroup = null;
	/**
	 * Index of the group among the listGroups, or -1 for the overall group; a column is bound to
	 * this group's cells only when its own group ID is at least this value.
	 */
	private int _groupID = -1;

	public V5ListGroup(Element v5ListGroup, int groupID)
	{
		_v5ListGroup = v5ListGroup;
		_groupID = groupID;
	}

	/**
	 * Finds or creates the listFooter/listRows/listRow/rowCells path under the group and returns
	 * the rowCells element that addGroupFooterRowCell fills.
	 */
	public static Element startGroupFooterRow(Element listGroup)
	{
		return DocumentHelper.makeElement(listGroup, "listFooter/listRows/listRow/rowCells");
	}

	public static Element addGroupFooterRowCell(Element groupFooterRowCells, int colSpan, String dataItemRDI, String dataItemStyle)
	{
		Element newRowCell = groupFooterRowCells.addElement("rowCell");
		// A colSpan of 1 or less leaves the attribute off, which means one column.
		if (colSpan > 1)
			newRowCell.addAttribute("colSpan", Integer.toString(colSpan));
		Element divContents = DocumentHelper.makeElement(newRowCell,"contents");
		if (divContents != null)
		{
			// Without a data item the contents stay empty; the default style is set on the cell
			// either way.
			if (dataItemRDI != null)
			{
				divContents = DocumentHelper.makeElement(divContents,"textItem/dataSource/dataItemValue");
				divContents.addAttribute("refDataItem", dataItemRDI);
			}
			V5Style oStyle = new V5Style();
			oStyle.setDefaultStyle(newRowCell, dataItemStyle);
		}

		return newRowCell;
	}

	public static void adjustForInsertedColumn(int groupOffsetFromLeft, Element listGroup, int insertionIndex)
	{
		if (listGroup == null)
			return;
		
		List listGroupCellLists = listGroup.selectNodes(".//*[local-name()='rowCells']");
		ListIterator iterator = listGroupCellLists.listIterator();
		while (iterator.hasNext()) {
			Element rowCellList = (Element) iterator.next();
			adjustRowCellsForInsertedColumn(groupOffsetFromLeft, rowCellList, insertionIndex);
		}
	}

	public static void adjustForDeletedColumn(int groupOffsetFromLeft, Element listGroup, int deletionIndex)
	{
		if (listGroup == null)
			return;
		
		List listGroupCellLists = listGroup.selectNodes(".//*[local-name()='rowCells']");
		ListIterator iterator = listGroupCellLists.listIterator();
		while (iterator.hasNext()) {
			Element rowCellList = (Element) iterator.next();
			adjustRowCellsForDeletedColumn(groupOffsetFromLeft, rowCellList, deletionIndex);
		}
	}

	private static void adjustRowCellsForInsertedColumn(int groupOffsetFromLeft, Element rowCellElementList, int insertionIndex)
	{
		// Columns left of the group's first column leave its cells alone, and the overall group
		// passes -1 so it is never skipped or shifted. Example: offset 2 turns index 5 into local
		// index 3.
		if (insertionIndex < groupOffsetFromLeft)
			return;
		
		if (groupOffsetFromLeft > 0)
			insertionIndex -= groupOffsetFromLeft;

		List rowCellList = rowCellElementList.elements("rowCell");

		// Local index 0 of a group row takes the first-cell insert below; other indexes, and all
		// of the overall group, walk the cells summing spans. Example: spans [1,2] with index 3
		// add an empty cell after the second cell, index 2 widens it to 3, and an index past the
		// total width changes nothing.
		if (insertionIndex != 0 || groupOffsetFromLeft < 0) // special handling for first column/totals; remaining logic reused in totals
		{
			ListIterator iterator = rowCellList.listIterator();
			int nCurrentCellColumn = 0;
			while (iterator.hasNext())
			{
				Element rowCell = (Element) iterator.next();
				int nThisColSpan = 1;
				Attribute currentColSpan = rowCell.attribute("colSpan");
				if (currentColSpan != null)
					nThisColSpan = Integer.parseInt(currentColSpan.getValue());
				// This test runs before the boundary test, so a cell is widened only when the
				// index falls inside its span; index 0 in the overall group widens the first cell.
				if (nCurrentCellColumn + nThisColSpan > insertionIndex)
				{
					if (currentColSpan == null)
					{
						rowCell.addAttribute("colSpan", Integer.toString(nThisColSpan + 1));
					}
					else
					{
						currentColSpan.setValue(Integer.toString(nThisColSpan + 1));
					}
					return;
				}
				if (nCurrentCellColumn + nThisColSpan == insertionIndex)
				{
					// insert new empty row cell after rowCell
					insertLayoutElementAfter(rowCell, createEmptyRowCellFrom(rowCell));
					return;
				}
				nCurrentCellColumn += nThisColSpan;
			}
			return;
		}

		// insertion at first column:  insert empty row cell at first position
		Element firstRowCell = (Element) rowCellList.get(0);
		// The first cell is the template, so the rowCells element needs at least one rowCell here.
		insertFirstChildElement(rowCellElementList, createEmptyRowCellFrom(firstRowCell));
	}

	private static void adjustRowCellsForDeletedColumn(int groupOffsetFromLeft, Element rowCellElementList, int deletionIndex)
	{
		if (deletionIndex < groupOffsetFromLeft)
			return;
		
		if (groupOffsetFromLeft > 0)
			deletionIndex -= groupOffsetFromLeft;

		List rowCellList = rowCellElementList.elements("rowCell");

		ListIterator iterator = rowCellList.listIterator();
		int nCurrentCellColumn = 0;
		while (iterator.hasNext())
		{
			Element rowCell = (Element) iterator.next();
			int nThisColSpan = 1;
			Attribute currentColSpan = rowCell.attribute("colSpan");
			if (currentColSpan != null)
				nThisColSpan = Integer.parseInt(currentColSpan.getValue());
			if (nCurrentCellColumn + nThisColSpan > deletionIndex)
			{
				// A one-column cell is removed and a wider one loses a column. Example: spans
				// [1,3] with index 2 leave the second cell at colSpan 2.
				if (nThisColSpan == 1)
				{
					rowCell.getParent().remove(rowCell);
				}
				else
				{
					currentColSpan.setValue(Integer.toString(nThisColSpan - 1));
				}
				return;
			}
			nCurrentCellColumn += nThisColSpan;
		}
	}

	private static Element createEmptyRowCellFrom(Element rowCell)
	{
		// The copy keeps the source cell's other attributes and children but drops colSpan and
		// gets empty contents, so it spans one column and shows nothing.
		Element newRowCell = (Element) rowCell.clone();

		// remove appropriate attributes
		Attribute colSpanAttribute = newRowCell.attribute("colSpan");
		if (colSpanAttribute != null)
		{
			newRowCell.remove(colSpanAttribute);
		}

		// remove cell contents
		Element newRowCellContents = newRowCell.element("contents");
		if (newRowCellContents != null)
			newRowCell.remove(newRowCellContents);

		// add cell empty contents
		newRowCell.addElement("contents");

		return newRowCell;
	}
	
	/**
	 * Reorders the row cells of every rowCells element in this group so that they follow
	 * the order of reorderedInfoList.
	 */
	public void reorderGroup(ArrayList<V5ListGroups.ColumnInfo>columnInfoList, ArrayList<V5ListGroups.ColumnInfo>reorderedInfoList)
	{
		if (_v5ListGroup == null)
			return;
		
		List listGroupCellLists = _v5ListGroup.selectNodes(".//*[local-name()='rowCells']");
		ListIterator iterator = listGroupCellLists.listIterator();
		while (iterator.hasNext()) {
			Element rowCells = (Element) iterator.next();
			reorderRowCells(rowCells, columnInfoList, reorderedInfoList);
		}
	}


	public void deleteColumn(ArrayList<V5ListGroups.ColumnInfo>columnInfoList, ArrayList<V5ListGroups.ColumnInfo>reorderedInfoList)
	{
		if (_v5ListGroup == null)
			return;
		
		List listGroupCellLists = _v5ListGroup.selectNodes(".//*[local-name()='rowCells']");
		ListIterator iterator = listGroupCellLists.listIterator();
		while (iterator.hasNext()) {
			Element rowCells = (Element) iterator.next();
			// Same rebuild as reorderGroup; the deleted column is missing from reorderedInfoList,
			// so only the remaining columns produce cells.
			reorderRowCells(rowCells, columnInfoList, reorderedInfoList);
		}
	}
	
	/**
	 * Both lists hold the same ColumnInfo instances, as V5ListGroups passes a shallow clone, so
	 * the binding written in original order is read in the new order. Example: X spans A,B and Y
	 * covers C; moving A after B emits an empty copy of X, then X with colSpan 1, then Y.
	 */
	private void reorderRowCells(Element rowCells, ArrayList<V5ListGroups.ColumnInfo>columnInfoList, ArrayList<V5ListGroups.ColumnInfo>reorderedInfoList)
	{
		// bind rowcell list to master column list so that spanning cells are resolved per column
		bindRowCellsToColumns(rowCells, columnInfoList);

		// detach existing rowCells
		List<Element> rowCellList = rowCells.elements("rowCell");
		// Cells are detached first so the loop below appends in the new order to an empty parent.
		for (int i = 0; i < rowCellList.size(); i++)
		{
			Element rowCell = (Element) rowCellList.get(i);
			rowCell.detach();
		}
		
		// scan reorderedList for order of input rowCells, add to reordered rowCell list
		// add _rowCells in order, and inject colSpan attribute as necessary
		
		Element inputRowCell = null;
		int outputRowCellSpan = 1;
		Element outputRowCell = null;
		
		ListIterator<V5ListGroups.ColumnInfo> ciIter = reorderedInfoList.listIterator();
		while (ciIter.hasNext())
		{
			V5ListGroups.ColumnInfo ci = ciIter.next();
			if (ci._rowCell != null)
			{
				// A later part of the cell just emitted widens that output cell instead of adding
				// another.
				if (ci._rowCell == inputRowCell && ci._rowCellPart != V5ListGroups.ColumnInfo.FIRST_PART)
				{
					outputRowCellSpan++;
					continue;
				}
				
				adjustRowCellSpan(outputRowCell, outputRowCellSpan);
				
				Element newOutputRowCell = null;
				// A span part that starts a run, such as a column moved away from its spanning
				// cell, gets an empty copy; a first part gets the full cell.
				if (ci._rowCellPart == V5ListGroups.ColumnInfo.SPAN_PART)
					newOutputRowCell = createEmptyRowCellFrom(ci._rowCell);
				else
					newOutputRowCell = (Element) ci._rowCell.clone();		// shall not remove left-overs from spans
				rowCells.add(newOutputRowCell);
				
				outputRowCell = newOutputRowCell;
				inputRowCell = ci._rowCell;
				outputRowCellSpan = 1;
			}
			else // ci._rowCell == null
			{
				// A column with no cell here breaks the run, so parts on either side of it are not
				// merged.
				inputRowCell = null;
			}
		}
		adjustRowCellSpan(outputRowCell, outputRowCellSpan);
	}
	
	private void bindRowCellsToColumns(Element rowCells, ArrayList<V5ListGroups.ColumnInfo> columnInfoList)
	{
		List<Element> rowCellList = rowCells.elements("rowCell");
		ListIterator<Element> rowCellIter = rowCellList.listIterator();
		Element rowCell = null;
		int remainingSpan = 0;
		int currentColSpan = 0;
		ListIterator<V5ListGroups.ColumnInfo> ciIter = columnInfoList.listIterator();
		while (ciIter.hasNext())
		{
			V5ListGroups.ColumnInfo ci = ciIter.next();
			// A new cell is fetched only after the previous one has been spread over as many bound
			// columns as its colSpan; once cells run out, columns get null and a span of 1.
			if (remainingSpan == 0) 
			{
				if (rowCellIter.hasNext())
				{
					rowCell = rowCellIter.next();
				}
				else
				{
					rowCell = null;
				}
				if (rowCell != null && rowCell.attribute("colSpan") != null)
					currentColSpan = Integer.parseInt(rowCell.attributeValue("colSpan"));
				else
					currentColSpan = 1; // default
				remainingSpan = currentColSpan;
			}
			
			// Columns of groups with a lower ID get no cell and use up no span, so this group's
			// rows start at its own column.
			if (ci._groupID >= _groupID)
			{
				ci._rowCell = rowCell;
				if (currentColSpan == remainingSpan)
					ci._rowCellPart = V5ListGroups.ColumnInfo.FIRST_PART;
				else
					ci._rowCellPart = V5ListGroups.ColumnInfo.SPAN_PART; 
				remainingSpan--;
			}
			else // this row cell is in a different group
				ci._rowCell = null;
		}
	}

	private static void adjustRowCellSpan(Element rowCell, int rowCellSpan)
	{
		if (rowCell != null)
		{
			Attribute colSpan = rowCell.attribute("colSpan");
			// An existing colSpan is overwritten even with 1; a missing one is added only for
			// spans above 1.
			if (colSpan != null)
				colSpan.setValue(Integer.toString(rowCellSpan));
			else if (rowCellSpan > 1)
				rowCell.addAttribute("colSpan", Integer.toString(rowCellSpan));
			
		}
	}
	
	@Override
	public List<Element> getNestedLocationWithSameHUN(V5Query v5Query, Element crosstabNodeMember, String startNodeHUN) throws ActionException
	{
		// No nested location exists for a list group, so callers always get null.
		return null;
	}
}
