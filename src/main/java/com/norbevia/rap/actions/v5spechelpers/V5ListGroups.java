package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.exceptions.ActionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import org.dom4j.Element;

/**
 * Column and group bookkeeping for one list. ColumnInfo is built once, in the constructor.
 */
public class V5ListGroups extends V5DataContainer
{
	private Element _v5ParentList = null; // this is the CHILD contained within the V5X that defines the list

	private HashMap<String, Integer>_listColumnRDIMap = new HashMap<String, Integer>(); // maps RDI to column index

	public V5ListGroups(Element listGroupsParent)
	{
		_v5ParentList = listGroupsParent;
		refreshListColumnOrder();
		loadColumnInfo();
    }
	
	/**
	 * UNGROUPED is larger than any group index, so ungrouped columns bind to cells in every group.
	 */
	public class ColumnInfo  // structure
	{
		public final static int FIRST_PART = 0;
		public final static int SPAN_PART = 1;

		public final static int UNGROUPED = 999;
		
		public String _columnName = null;			// literal specification of the column
		public Element _column = null;
		public int _groupID = UNGROUPED;
		
		public Element _rowCell = null;		// associated rowCell
		public int _rowCellPart = FIRST_PART;		// first part or later part
	}
	
	public ArrayList<ColumnInfo> 	_columnInfoList = new ArrayList<ColumnInfo>();			// in original order
	HashMap<String, ColumnInfo>		_columnInfoMap = new HashMap<String, ColumnInfo>();		// indexed by data item name, header tag and body tag

	/**
	 * One ColumnInfo may be stored under up to three keys, and a later column with the same key
	 * replaces the earlier one.
	 */
	private void loadColumnInfo()
	{
		List<Element> listColumns = V5X.selectNodes(_v5ParentList, "//V5X//CHILD", "listColumns", "listColumn");
		ListIterator<Element> lcIter = listColumns.listIterator();
		while (lcIter.hasNext())
		{
			ColumnInfo ci = new ColumnInfo();
			ci._column = lcIter.next();

			_columnInfoList.add(ci);

			V5ListColumn v5ListColumn = new V5ListColumn(ci._column);
			
			String rdi = v5ListColumn.getDataItemName();
			if (rdi != null) // key by literal
				_columnInfoMap.put(rdi, ci);
			
			String headerTag = v5ListColumn.getHeaderLayoutTag(); 
			if (headerTag != null) // key by literal
				_columnInfoMap.put(headerTag, ci);

			String bodyTag = v5ListColumn.getBodyLayoutTag();
			if (bodyTag != null) // key by literal 
				_columnInfoMap.put(bodyTag, ci);
		}
		
		List<Element> listGroups = V5X.selectNodes(_v5ParentList, "//V5X//CHILD", "listGroups", "listGroup");
		int nGroupID = 0;
		ListIterator<Element> lgIter = listGroups.listIterator();
		while (lgIter.hasNext())
		{
			Element thisGroup = lgIter.next();
			ColumnInfo ci = _columnInfoMap.get(thisGroup.attributeValue("refDataItem"));
			if (ci != null)
			{
				ci._groupID = nGroupID;
			}
			// The counter advances even for groups that match no column, so IDs equal the
			// listGroup positions used in reOrder and deleteColumn.
			nGroupID++;
		}
	}
	
	/**
	 * Columns [A,B,C] with reOrder("A","C") give [B,C,A]. A null or unknown afterColumnName gives
	 * index 0, which moves the column to the front.
	 */
	void reOrder(String fromColumnName, String afterColumnName) 
	{
		// establish target position within reorderedInfoList (a copy of _columnInfoList)
		ArrayList<ColumnInfo> reorderedInfoList = (ArrayList<ColumnInfo>) _columnInfoList.clone();
				
		ColumnInfo ciMove = _columnInfoMap.get(fromColumnName);
		int iRemove = reorderedInfoList.indexOf(ciMove);
		if (iRemove == -1)
			return; // column not found to move
		reorderedInfoList.remove(iRemove);
		
		ColumnInfo ciInsertAfter = null;
		int insertionIndex = 0;
		if (afterColumnName != null)
		{
			ciInsertAfter = _columnInfoMap.get(afterColumnName);
			insertionIndex = reorderedInfoList.indexOf(ciInsertAfter)+1;
		}
		reorderedInfoList.add(insertionIndex, ciMove);
		
		Element listOverallGroup = _v5ParentList.element("listOverallGroup");
		V5ListGroup v5ListOverallGroup = new V5ListGroup(listOverallGroup, -1);
		
		v5ListOverallGroup.reorderGroup(_columnInfoList, reorderedInfoList);
		
		List<Element> listGroups = V5X.selectNodes(_v5ParentList, "//V5X//CHILD", "listGroups", "listGroup");
		for (int i = 0; i < listGroups.size(); i++)
		{
			Element listGroup = (Element) listGroups.get(i);
			V5ListGroup v5ListGroup = new V5ListGroup(listGroup, i);
			v5ListGroup.reorderGroup(_columnInfoList, reorderedInfoList);
		}
	}
	
	/**
	 * Only the row cells change here; _columnInfoList and _columnInfoMap are left as they were.
	 */
	void deleteColumn(String columnName) 
	{
		// remove the column from reorderedInfoList (a copy of _columnInfoList)
		ArrayList<ColumnInfo> reorderedInfoList = (ArrayList<ColumnInfo>) _columnInfoList.clone();
				
		ColumnInfo ciDelete = _columnInfoMap.get(columnName);
		int iRemove = reorderedInfoList.indexOf(ciDelete);
		if (iRemove == -1)
			return; // column not found to delete
		reorderedInfoList.remove(iRemove);
		
		Element listOverallGroup = _v5ParentList.element("listOverallGroup");
		V5ListGroup v5ListOverallGroup = new V5ListGroup(listOverallGroup, -1);
		
		v5ListOverallGroup.deleteColumn(_columnInfoList, reorderedInfoList);
		
		List<Element> listGroups = V5X.selectNodes(_v5ParentList, "//V5X//CHILD", "listGroups", "listGroup");
		for (int i = 0; i < listGroups.size(); i++)
		{
			Element listGroup = (Element) listGroups.get(i);
			V5ListGroup v5ListGroup = new V5ListGroup(listGroup, i);
			v5ListGroup.deleteColumn(_columnInfoList, reorderedInfoList);
		}
	}

	public void refreshListColumnOrder()
	{
		// columns, in order from left to right, are identified by the refDataItem of the dataItemValue
		// in each listColumnBody

		_listColumnRDIMap.clear();
		// Only columns whose body has a dataItemValue refDataItem are counted. A repeated data
		// item keeps its last index.
		List<Element> listColumnRDIList = V5X.selectNodes(_v5ParentList, "//V5X//CHILD", "listColumns", "listColumn",
				"listColumnBody", "contents", "textItem", "dataSource", "dataItemValue", "//V5X//ATTR_DEFINED",
				"refDataItem");
		ListIterator<Element> li = listColumnRDIList.listIterator();
		int columnIndex = 0;
		while (li.hasNext())
		{
			Element rdiNode = li.next();
			_listColumnRDIMap.put(rdiNode.attributeValue("refDataItem"), columnIndex++);
		}
	}

	// associate a list group definition with a particular column index
	private int getAssociatedColumnIndexForListGroup(Element listGroup)
	{
		Integer colIdx = _listColumnRDIMap.get(listGroup.attributeValue("refDataItem"));
		if (colIdx != null)
		{
			return colIdx.intValue();
		}
		return -1;
	}
	
	/**
	 * Find the last column that has a list group defined on it. The list groups must refer to
	 * columns 0, 1, ... n from left to right, without gaps.
	 * Return null if no group detected.
	 * 
	 * @return The listColumn element of the last grouped column
	 * @throws ActionException if the groups are not well formed
	 */
	public Element findLastGroupedColumnInWellFormedList() 
    throws ActionException
    {		
		try
		{
			// assuming that list groups are sorted in column order
			List listGroups = _v5ParentList.selectNodes(".//*[local-name()='listGroup']");
			ListIterator groupsIterator = listGroups.listIterator();
			Element group = null;
			int currentGroupColIndex = -1;
			int thisGroupColIndex = -1;
			while (groupsIterator.hasNext()) 
			{
				group = (Element)groupsIterator.next();
				thisGroupColIndex = getAssociatedColumnIndexForListGroup(group);
				if (thisGroupColIndex >= 0)
				{
					if (thisGroupColIndex == currentGroupColIndex+1)
					{
						// the columns in the groups are uniquely sequential
						currentGroupColIndex = thisGroupColIndex;
					}
					else
					{
						// gap in the group levels
						throw new Exception();
					}
				}
			}
			
			if (currentGroupColIndex < 0)
			{
				return null;	// no column groups found
			}
	
			// get the rdi of the column to be grouped
			List listColumnRDIList = _v5ParentList.selectNodes(".//*[local-name()='listColumnBody']//*[local-name()='dataItemValue'][@refDataItem!='']");
	
			Element lastGroupedColumn = (Element)listColumnRDIList.get(currentGroupColIndex);
			if (lastGroupedColumn == null) 
			{
				return null;
			}
			lastGroupedColumn = (Element)lastGroupedColumn.selectSingleNode("ancestor::*[local-name()='listColumn']");
	
			return lastGroupedColumn;
		}
		catch(Exception e)
		{
			throw new ActionException();
		}
		
    }

	// insertion index is zero-based and is relative to the overall group; it is the position within all columns where the 
	//   new column is required.  Indexes for group elements are offset by the group's column index to align with the overall group,
	//   after which simple insertion operations can be performed.
	public void insertColumn(int insertionIndex)
	{
		// The overall group uses offset -1, so the index is not shifted and an insertion at 0
		// widens the first cell.
		Element listOverallGroup = V5X.selectSingleNode(_v5ParentList, "//V5X//CHILD", "listOverallGroup");
		V5ListGroup.adjustForInsertedColumn(-1, listOverallGroup, insertionIndex);
		
		// assuming that list groups are sorted in column order
		List listGroups = V5X.selectNodes(_v5ParentList, "//V5X//CHILD", "listGroups", "listGroup");
		for (int i = 0; i < listGroups.size(); i++)
		{
			Element listGroup = (Element) listGroups.get(i);
			// Each group's offset is the index of its grouped column.
			V5ListGroup.adjustForInsertedColumn(getAssociatedColumnIndexForListGroup(listGroup), listGroup, insertionIndex);
		}
	}
	
	// deletion index is zero-based and is relative to the overall group; it is the position within all columns of the 
	//   column to be removed.  Indexes for group elements are offset by the group's column index to align with the overall group,
	//   after which simple deletion operations can be performed.
	public void deleteColumn(int deletionIndex)
	{
		Element listOverallGroup = V5X.selectSingleNode(_v5ParentList, "//V5X//CHILD", "listOverallGroup");
		V5ListGroup.adjustForDeletedColumn(-1, listOverallGroup, deletionIndex);
		
		// assuming that list groups are sorted in column order
		List listGroups = V5X.selectNodes(_v5ParentList, "//V5X//CHILD", "listGroups", "listGroup");
		for (int i = 0; i < listGroups.size(); i++)
		{
			Element listGroup = (Element) listGroups.get(i);
			V5ListGroup.adjustForDeletedColumn(getAssociatedColumnIndexForListGroup(listGroup), listGroup, deletionIndex);
		}
	}
	
	@Override
	public List<Element> getNestedLocationWithSameHUN(V5Query v5Query, Element crosstabNodeMember, String startNodeHUN) throws ActionException
	{
		return null;
	}

}
