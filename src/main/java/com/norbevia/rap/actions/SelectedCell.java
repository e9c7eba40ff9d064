package com.norbevia.rap.actions;

import com.norbevia.rap.utility.RAPLogger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/*
 * SelectedCell represents a single selection.  If the selection is a member of a set, this class contains references to the 
 * defining members of the 'heirarchy set'.  For example: 
 * 
 * May
 * Month
 * all Quarter 2 2006
 * all Quarters, all Years
 * 
 * Note: The May, Month, all Quarter 2 2006 depict 3 members of a Set.  The member is May and the defining members or ancestors are
 * Month, and Quarter all in the 2006 year or Aggregation
 */
public class SelectedCell
{
	public String nodeName 				= null;
	public String nodeUse 				= null;
	public String nodeDisplay 			= null; // the 'display' attribute is the name shown to the user
	public String queryName 			= null; // queryName is the queryItem name for metadata association
	public String nodeType 				= null;
	public String nodeUsage 			= null;
	public String nodeHierarchyUniqueName = null;
	public String nodeDimensionUniqueName = null;

	// Defining cells is the set of corresponding cells on each of the other axes
	// that are related to this member.
	//	ex:		May 2006
	//			Month, Aggregate 2006
	//			Month, Quarter 2
	//			Aggregate 2006, Aggregate (all others)
	//			Aggregate 2006, Aggregate (all others)
	//			Quarter, Aggregate 1-3
	//			Quarter, Aggregate 5-6
	public List<SelectedCell> definingCells 	= new ArrayList<SelectedCell>();  
	
	// rapLayoutTag is directly correspond to the layout tag in the SDK dataItem
	public String rapLayoutTag			= null;
	
	public static final String memberUniqueName	= "memberUniqueName";
	public static final String measure			= "measure";
	public static final String nonMeasure		= "nonMeasure";

	public static final String NODE_USE_PREFIX_UUID			= "uuid:";
	public static final String NODE_USE_PREFIX_CALC_UUID	= "calc_uuid:";
	
	/**
	 * Returns the text of the string-table entry whose id equals this metadata cell's attribute
	 * value. Returns null when the attribute is absent or no entry has that id.
	 */
	private String readMetadataRef(Element selectionContext, Element metadataCell, String rAttributeName)
	{
		if (metadataCell.attribute(rAttributeName) != null)
		{
			String rAttributeValue = metadataCell.attributeValue(rAttributeName);
			// local-name() is used throughout, so the lookup matches elements whatever namespace
			// prefix they carry.
			Element cellNameStringTableEntry = (Element) selectionContext.selectSingleNode("./*[local-name()='strings']/*[local-name()='s'][@*[local-name()='id']='" + rAttributeValue + "']");
				
			if (cellNameStringTableEntry != null)
			{
				return (cellNameStringTableEntry.getText());
			}
		}	
		return null;
	}
	
	/***
	 * Loader for V2 selection Context.
	 * This loads a flattened list of selected cells
	 * 
	 * Look at loadDefiningCells for updating the hierarchySet reference chain
	 */
	public void load(Element selectionContext, Element scSelectedCell)
	{
		nodeDisplay = scSelectedCell.attributeValue("display");		
		
		String rValue = scSelectedCell.attributeValue("rValue");
		Element useValueStringTableEntry = (Element) selectionContext.selectSingleNode("./*[local-name()='strings']/*[local-name()='s'][@*[local-name()='id']='" + rValue + "']");
		// When rValue resolves to no string entry, nodeUse keeps its prior value, which is null on
		// a fresh cell.
		if (useValueStringTableEntry != null )
		{
			nodeUse = useValueStringTableEntry.getText();
		}
		String rMetadataCell = scSelectedCell.attributeValue("rMetadataCell");	
		Element metadataCell = (Element) selectionContext.selectSingleNode("./*[local-name()='metadataCells']/*[local-name()='metadataCell'][@*[local-name()='id']='" + rMetadataCell + "']");
		if (metadataCell != null )
		{
			// name
			nodeName = readMetadataRef(selectionContext, metadataCell, "rName");
			// queryItemName
			String cellQueryName = readMetadataRef(selectionContext, metadataCell, "rQueryName");
			// The query name is overwritten only when the metadata supplies one. This lets a
			// defining cell keep the queryName copied from its parent before load.
			if (cellQueryName != null)
			{
				queryName = cellQueryName;
			}
			// type
			nodeType = readMetadataRef(selectionContext, metadataCell, "rType");
			// usage
			nodeUsage = readMetadataRef(selectionContext, metadataCell, "rUsage");
			// hierarchyUniqueName
			nodeHierarchyUniqueName  = readMetadataRef(selectionContext, metadataCell, "rHierarchyUniqueName");
			// dimensionUniqueName
			nodeDimensionUniqueName	 = readMetadataRef(selectionContext, metadataCell, "rDimensionUniqueName");
		}
		
		// This must run after the metadata is read, because each defining cell is seeded with this
		// cell's resolved queryName.
		loadDefiningCells(selectionContext, scSelectedCell);
	}

	/*
	 * Load the reference cells.  These can be used as data item names.
	 * 
	 * ex:
	 *          <definingCells>
               <lsaxis rCell="r29"/>
               <lsaxis rCell="r28"/>
               <lsaxis rCell="r18"/>
               <lsaxis rCell="r22"/>       
               <axis rCell="r18"/>
               <axis rCell="r21"/>
               <axis rCell="r24"/>
            </definingCells>
	 */
 private void loadDefiningCells(Element selectionContext, Element cell)
	{
		Element definingCellsElement =  (Element) cell.selectSingleNode("./*[local-name()='definingCells']");
		if (definingCellsElement != null)
		{
			// Only 'axis' children are loaded; 'lsaxis' entries are not read. Each defining cell's
			// load recurses into that cell's own definingCells.
			List axisCells = definingCellsElement.selectNodes("./*[local-name()='axis']");
			for (int i = 0; i < axisCells.size(); i++)
			{
				Element axisElement = (Element) axisCells.get(i);
				String cellId = axisElement.attributeValue("rCell");
				Element axisCellElement = (Element) selectionContext.selectSingleNode("./*[local-name()='cells']/*[local-name()='cell'][@*[local-name()='id']='" + cellId + "']");
				// The parent's queryName is set before load so that the child inherits it unless
				// its own metadata has rQueryName.
				SelectedCell axisCell		= new SelectedCell();				
				axisCell.queryName = queryName;
				axisCell.load(selectionContext, axisCellElement);
				definingCells.add(axisCell);	
			}
		}
	}
	
	/***
	 * Flattened load of a selected cell
	 * 
	 * Look at load defining Cells for updating the hierarchySet reference chain
	 */
	public void load(Element selectedCell)
	{		
		List<Element> cellAttrNodes = (List<Element>) selectedCell.elements();
		Field selectedCellField = null;

		for (Element cellAttrNode : cellAttrNodes) {
			if( "name".equals(cellAttrNode.getName()) ) {
				nodeName = cellAttrNode.getText();
			} 
			else if ( "display".equals(cellAttrNode.getName()) )
			{
				nodeDisplay = cellAttrNode.getText();
			}
			else {
				try {
					selectedCellField = SelectedCell.class.getField(cellAttrNode.getName());
					selectedCellField.set(this, cellAttrNode.getText());
				} catch (Exception e) {
					RAPLogger.info("RAP_INT: unsupported selected cell field: " + cellAttrNode.getText() + e.getMessage(), SelectedCell.class);
				}
			}

		}
	}
 	
 	public boolean isMemberUniqueName() {
 		// The comparison is on the constant, so a null nodeType gives false.
 		return memberUniqueName.equals(this.nodeType);
 	}
 	
 	public boolean isMeasure() {
 		return measure.equals(this.nodeUsage);
 	}
 	
	/**
	 * Measures count as numeric whatever nodeType holds. Otherwise nodeType must parse as an
	 * integer type code.
	 */
	public boolean isRelationalNumericType() {
		
 		if (this.isMeasure()) {
 			return true;
 		}

 		if (this.nodeType == null) {
 			return false;
 		}
		
		try {
			return CCLDbTypesInfo.isKnownNumericType(Integer.valueOf(nodeType));			
		} catch (NumberFormatException n) {
			return false;
		}
	}	
	
 	public boolean isOLAPMeasure() {
 		return isMeasure() && isMemberUniqueName();
 	}
 	
  	public boolean isUnsupportedType() {
		// Integer.valueOf(null) throws NumberFormatException, so a null or non-numeric nodeType
		// counts as unsupported. In the string and date checks the same input gives false.
		try {
			return CCLDbTypesInfo.isUnsupportedType(Integer.valueOf(nodeType));			
		} catch (NumberFormatException n) {
			return true;
		}
 	}
  	
 	public boolean isStringType() {
		try {
			return CCLDbTypesInfo.isStringType(Integer.valueOf(nodeType));			
		} catch (NumberFormatException n) {
			return false;
		}
 	}
 	
	public boolean isDateType() {
		try {
			int nodeDateType = Integer.parseInt(nodeType);
			return CCLDbTypesInfo.isKnownDateType(nodeDateType);
		} catch (NumberFormatException n) {
			return false;
		}
	}
 	
	/**
	 * Returns the first defining cell whose nodeName matches, or null when none does.
	 */
	public SelectedCell findDefiningCell(String definingCellName) {
		for (SelectedCell definingCell : this.definingCells) {
			if (definingCell.nodeName != null && definingCell.nodeName.equals(definingCellName)) {
				return definingCell;
			}
		}
		return null;
	}
 
	/**
	 * Applies the new name to this cell and, recursively, to every cell in its defining-cell tree.
	 */
	public void changeSelectedCellQueryName(String newQueryName) {
		this.queryName = newQueryName;
		for (SelectedCell definingCell : this.definingCells) {
			definingCell.changeSelectedCellQueryName(newQueryName);
		}
	}  	 
}
