/*
 * Converts a saved list column order into a "Reorder" reportAction that is appended to the RAP
 * command element. Each column element found under the flex param properties becomes one
 * selectedCell, in document order.
 */
package com.norbevia.rap.preprocessor;

import com.norbevia.rap.utility.XMLUtility;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.utility.EncodingUtility;

import java.util.List;

import org.dom4j.Element;

public class ColumnsOrderProperty implements IFlexParamProperty
{
	private String m_containerId = null;
	
	public ColumnsOrderProperty(String containerId)
	{
		m_containerId = containerId;
	}
	
	public void convert(INorbeviaViewerState state, Element flexParamProperties, Element RAPCommandElem) 
	{
		
		// The id and an empty selection are added even when no column elements match.
		Element reportActionNode = RAPCommandElem.addElement( "reportAction" ).addAttribute( "name", "Reorder" );
		reportActionNode.addElement( "id" ).addText( m_containerId );
		
		Element selectionNode = reportActionNode.addElement( "selection" );
		
		// The local-name() test matches column elements at any depth, whatever their namespace
		// prefix, and the list order sets the new column order.
		List<Element> columnNodeList = XMLUtility.selectNodes( flexParamProperties, ".//*[local-name()='column']" );
		
		for(Element column : columnNodeList)
		{
			Element selectedCellNode = selectionNode.addElement( "selectedCell" );
			// The id is URL-decoded once and then used for both name and display.
			String selectedCellName = EncodingUtility.urldecode( column.attributeValue( "id" ) );
			selectedCellNode.addElement( "name" ).addText( selectedCellName );
			selectedCellNode.addElement( "display" ).addText( selectedCellName );
		}
	}
}
