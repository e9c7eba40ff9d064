/*
 * Static builders that add tables, rows, cells, images, text and XML attributes to a report spec
 * tree. Each creates its container element (contents, tableRows, tableCells, XMLAttributes or
 * style) on first use and reuses it afterwards. Tables go into a parent, rows into a table, cells
 * into a row, and content into a cell.
 */
package com.norbevia.rap.actions.v5spechelpers;

import org.dom4j.Element;

public class V5TableHelper
{
    public static Element addTable(Element parent, String cssString)
    {
        Element nodeToAppendTo = parent;
        // A tableCell parent receives the table inside its contents child, which is created if
        // absent; any other parent gets the table directly.
        if ("tableCell".equals(parent.getName()))
        {
            nodeToAppendTo = nodeToAppendTo.element("contents");
            if (nodeToAppendTo == null)
            {
                nodeToAppendTo = parent.addElement("contents");
            }
        }
        
        Element table = nodeToAppendTo.addElement("table");
        // Every table gets a style whose defaultStyle refers to "tb"; any CSS then goes into that
        // same style element.
        V5Style.appendStyleElement(table, "tb");
        addCSS( table, cssString );
        return table;
    }
    
    public static Element addRow(Element table, String cssString)
    {
        Element tableRows= table.element("tableRows");
        if (tableRows == null)
        {
           tableRows= table.addElement("tableRows"); 
        }
        
        // Each call appends a new row; existing rows are never reused.
        Element tableRow = tableRows.addElement("tableRow");
        addCSS( tableRow, cssString );
        return tableRow;
    }
    
    public static Element addColumn(Element row, String cssString)
    {
        Element tableCells= row.element("tableCells");
        if (tableCells == null)
        {
           tableCells= row.addElement("tableCells"); 
        }
        
        Element column = tableCells.addElement("tableCell");
        addCSS(column, cssString);
        return column;
    }
    
    public static void addImage(Element column, String url, String cssString)
    {
        Element contents = column.element("contents");
        if (contents == null)
        {
            contents = column.addElement("contents");
        }
        
        // The URL is stored as static text, and repeated calls add further images to the same
        // contents.
        Element image = contents.addElement("image");
        Element dataSource = image.addElement("dataSource");
        Element staticValue = dataSource.addElement("staticValue");
        staticValue.setText(url);

        addCSS( image, cssString );
    }

    public static void addText(Element column, String text, String cssString)
    {
        Element contents = column.element("contents");
        if (contents == null)
        {
            contents = column.addElement("contents");
        }
        
        Element textItem = contents.addElement("textItem");
        Element dataSource = textItem.addElement("dataSource");
        Element staticValue = dataSource.addElement("staticValue");
        staticValue.setText(text);
        
        addCSS(textItem, cssString);
    }
    
    public static void addXMLAttribute(Element node, String name, String value)
    {
        Element xmlAttributes = node.element("XMLAttributes");
        if (xmlAttributes == null)
        {
            xmlAttributes = node.addElement("XMLAttributes");
        }
        
        // No check is made for an existing entry of the same name, so a repeated name adds a
        // second XMLAttribute.
        Element xmlAttribute =xmlAttributes.addElement("XMLAttribute");
        xmlAttribute.addAttribute("name",name);
        xmlAttribute.addAttribute("value",value);
    }
    
    public static void addCSS(Element node, String cssString)
    {
    	// Null or empty CSS adds nothing, not even a style element.
    	if ((cssString == null) || ("".equals(cssString)))
    	{
    		return;
    	}
    	Element style = node.element("style");
    	if (style == null)
    	{
    		style = node.addElement("style");
    	}
        
        // Each call adds another CSS element rather than replacing one, so two calls on a node
        // leave two CSS entries.
        Element CSS = style.addElement("CSS");
        CSS.addAttribute("value", cssString);
    }
}
