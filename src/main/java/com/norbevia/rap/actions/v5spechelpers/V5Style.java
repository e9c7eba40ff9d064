package com.norbevia.rap.actions.v5spechelpers;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/************************************************************************************************************************************
 * The V5Style class can be used to add style constructs
 ************************************************************************************************************************************/

public class V5Style 
{
	public static final String percentFormat = "percentFormat";
	public static final String numberFormat = "numberFormat";
	public Element setDefaultStyle(Element styleParent, String styleName)
	{
		Element styleElement, defaultStyles, defaultStyle;
		styleElement = styleParent.element("style");
			
		if (styleElement == null)
		{
			styleElement = styleParent.addElement("style");
		}
		
		defaultStyles = styleElement.element("defaultStyles");
		if (defaultStyles == null)
		{
			defaultStyles = styleElement.addElement("defaultStyles");
		}
	
		defaultStyle = defaultStyles.element("defaultStyle");
		if (defaultStyle == null)
		{
			defaultStyle = defaultStyles.addElement("defaultStyle");
		}
		
		defaultStyle.addAttribute("refStyle", styleName);
		
		return styleElement;
	}
	
	public Element addFactCellStyle(Element styleParent, String styleName)
	{
		// makeElement reuses an existing factCell child before creating one.
		Element factCellRoot = DocumentHelper.makeElement(styleParent, "factCell");
		return setDefaultStyle(factCellRoot, styleName);		
	}

	
	/**
	 * A null format leaves the node as it is. Otherwise any existing dataFormat is replaced, so at
	 * most one remains. sDataFormat is an element name: percentFormat gives
	 * <dataFormat><percentFormat/></dataFormat>.
	 */
	public void setDataFormat(Element node, String sDataFormat)
	{
		if (sDataFormat == null)
			return;
		
		// The format always goes under a style element, found or created below the node when the
		// node is not one itself.
		if (!"style".equals(node.getName()))
		{
			node = DocumentHelper.makeElement(node, "style");
		}
		
		Element dataFormat = node.element("dataFormat");
		if (dataFormat != null)
		{
			dataFormat.detach();
		}
		
		dataFormat = node.addElement("dataFormat");
		if (dataFormat != null)
		{
			dataFormat.addElement(sDataFormat);
		}
	}
	
	/**
	 * Creates and returns a "style" element with "default style" pointing to styleName
	 * @param styleParent - the parent of the style element
	 * @param styleName - the "refStyle" to create a new <defaultStyle> element with.
	 * @return style element that was just created.  Style will contain a <defaultStyle>
	 */
	public static Element appendStyleElement(Element styleParent, String styleName)
	{
		// Always appends a new style, even when the parent already has one.
		Element style = styleParent.addElement("style");
		Element defaultStyles = style.addElement("defaultStyles");
		Element defaultStyle = defaultStyles.addElement("defaultStyle");
		defaultStyle.addAttribute("refStyle", styleName);
		return style;
	}


	/**
	 * contents - required for a table cell.  new contents/textItem/dataSource/memberCaption added to parent.
	 * @param parent - parent of the contents node.
	 * @return contents element
	 */
	public static Element appendContentsElement( Element parent )
	{
		Element contents = parent.addElement("contents");
		Element textItem = contents.addElement("textItem");
		Element dataSource = textItem.addElement("dataSource");
		dataSource.addElement("memberCaption");
		return contents;
	}
	
	public void setConditionalText( Element eItem, String sRefVariable, String sRefVariableValue, String sNewTextValue )
	{
		// Reuses the conditionalDataSources for the variable and the conditionalDataSource for the
		// value, then replaces that value's content with a single staticValue.
		Element conditionalDataSources = findChildWithAttribute(eItem, "conditionalDataSources", "refVariable", sRefVariable);
		if( null == conditionalDataSources )
		{
			conditionalDataSources = eItem.addElement("conditionalDataSources");
			conditionalDataSources.addAttribute("refVariable", sRefVariable);
		}
		
		Element conditionalDataSourceValue = findChildWithAttribute(conditionalDataSources, "conditionalDataSource", "refVariableValue", sRefVariableValue);
		if( null == conditionalDataSourceValue )
		{
			conditionalDataSourceValue = conditionalDataSources.addElement("conditionalDataSource");
			conditionalDataSourceValue.addAttribute("refVariableValue", sRefVariableValue);
		}
		
		List values = conditionalDataSourceValue.elements();
		for (int i = 0; i < values.size(); i++) {
			Element value = (Element) values.get(i);
			value.getParent().remove(value);
		}
		Element staticValue = conditionalDataSourceValue.addElement("staticValue");		
		staticValue.addText(sNewTextValue);
	}
	
	// first child with the given local name whose attribute has the given value; compared directly rather than built into an XPath
	private static Element findChildWithAttribute( Element parent, String localName, String attrName, String attrValue )
	{
		for (Element child : parent.elements())
		{
			// A null attrValue never matches, so a new element is added instead.
			if (localName.equals(child.getName()) && attrValue != null && attrValue.equals(child.attributeValue(attrName)))
			{
				return child;
			}
		}
		return null;
	}
	
	/**
	 * copy the style information from the source style to the target style
	 * @param sourceStyle	- source style
	 * @param targetStyle	- target style
	 */
	public static void copyStyle( Element sourceStyle, Element targetStyle)
	{
		// Do nothing if either of the style info is absent
		if (null == sourceStyle || null == targetStyle)
		{
			return;
		}
		// copy the style info under target style node 
		Element originalChild;
		for (Element child : sourceStyle.elements())
		{
			// The target keeps its own defaultStyles when it has one; every other source child
			// replaces the same-named target child.
			if ("defaultStyles".equals(child.getName()))
			{
				if (targetStyle.element("defaultStyles") != null)
				{
					continue;
				}
			}						
			originalChild = targetStyle.element(child.getName());
			if (originalChild != null)
			{
				originalChild.detach();
			}
			// A copy is added, so the source style stays unchanged.
			targetStyle.add(child.createCopy());
		}
	}
}
