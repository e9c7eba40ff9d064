package com.norbevia.rap.actions.v5spechelpers;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class V5ListColumn extends V5DataContainerNode {
		
	public V5ListColumn(org.dom4j.Element nodeElement) {
		super( nodeElement);
	}
		
	/*
	 * Summary: Returns the listColumnTitle/style/CSS element for a given listColumn.
	 * @return org.dom4j.Element - the CSS element that represents the header cell style. 
	 */
	@Override
	public org.dom4j.Element getHeaderStyle() {
		return V5X.selectSingleNode(getNodeElement(), 
				"//V5X//CHILD", "listColumnTitle", "style", "CSS");		
	}	

	/*
	 * Summary: Returns the listColumnBody/style/CSS element for a given listColumn.
	 * @return org.dom4j.Element - the CSS element that represents the fact cells style. 
	 */
	@Override
	public org.dom4j.Element getFactCellStyle() {
		return V5X.selectSingleNode(getNodeElement(), 
				"//V5X//CHILD", "listColumnBody", "style", "CSS");		
	}
	
	/*
	 * Summary: Creates the listColumnTitle/style/CSS/@value for a given listColumn.
	 * 			CSS element is created if needed. 
	 * @param cssValue - the value for the CSS attribute. 
	 */
	@Override
	public void setHeaderStyle( String cssValue) {
		org.dom4j.Element css = DocumentHelper.makeElement(getNodeElement(), 
				"listColumnTitle/style/CSS");
        css.addAttribute("value", cssValue);
	}	

	/*
	 * Summary: Creates the listColumnBody/style/CSS/@value for a given listColumn.
	 * 			CSS element is created if needed. 
	 * @param cssValue - the value for the CSS attribute. 
	 */
	@Override
	public void setFactCellStyle( String cssValue) {
		org.dom4j.Element css = DocumentHelper.makeElement(getNodeElement(), 
				"listColumnBody/style/CSS");
        css.addAttribute("value", cssValue);
	}

	/*
	 * Summary: Finds the refDataItem value within a listColumn if it exists.
	 * @return java.lang.String - the name of the referenced data item. 
	 * Returns null if no rdi belonging to this list is used in the listColumnBody
	 */
	@Override
	public String getDataItemName() {
		
		// Only a refDataItem whose nearest container is this column's own list counts. References
		// inside containers nested in the cell are skipped.
		org.dom4j.Element list = V5SpecHelper.getAncestor(getNodeElement(),"list");
		
		@SuppressWarnings("unchecked")
		List<org.dom4j.Element> elementsWithRDI = V5X.selectNodes(getNodeElement(), 
				"//V5X//CHILD", "listColumnBody", "contents",
				"//V5X//ANY", "textItem", "dataSource", "dataItemValue", 
				"//V5X//ATTR_DEFINED", "refDataItem");
		for ( org.dom4j.Element element : elementsWithRDI) {
			org.dom4j.Element container = V5SpecHelper.findParentContainer(element);
			if ( list == container) {
				return element.attributeValue("refDataItem");
			}
		}
		return null;
	}
	

	/*
	 * Summary: Return the location for a  list column conditonal style setting.
	 * @return org.dom4j.Element - the listColumn element.  
	 */
	@Override
	public org.dom4j.Element getConditonalStylesParent() {
		return getNodeElement();
	}


	/*
	 * Summary: Return the location for a  listColumnBody conditonal style setting
	 * @param boolean createIfNotPresent - if true then the listColumnBody will be inserted if missing. 
	 * @return org.dom4j.Element - the listColumnBody element, or null if it is
	 * missing and not created.   
	 */
	@Override
	public org.dom4j.Element getFactCellConditonalStylesParent( boolean createIfNotPresent) {
		org.dom4j.Element listColumnBody = V5X.selectSingleNode(getNodeElement(), 
				"//V5X//CHILD", "listColumnBody");
		// The listColumnBody is created only on request; otherwise a missing body returns null.
		if ( createIfNotPresent && listColumnBody == null) {
			listColumnBody = DocumentHelper.makeElement(getNodeElement(),"listColumnBody");
		}
		return listColumnBody;
	}


	public String getHeaderLayoutTag() {		
        org.dom4j.Element title = getNodeElement().element("listColumnTitle");
        return V5SpecHelper.getXMLAttribute(title, "rap_layout_tag");
	}	

	public String getBodyLayoutTag() {
        org.dom4j.Element body = getNodeElement().element("listColumnBody");
        return V5SpecHelper.getXMLAttribute(body, "rap_layout_tag");
	}	

	/**
	 * Precedence is header layout tag, then body layout tag, then the referenced data item name.
	 * The result is null when none exists.
	 */
	public String getColumnId() {
		String headerTag = getHeaderLayoutTag();
		if ( headerTag != null)
			return  headerTag;
		String bodyTag = getBodyLayoutTag();
		if ( bodyTag != null)
			return  bodyTag;
		String rdi = getDataItemName();
		return rdi;
	}


    /*
     * Summary: Return true if the column header is renamed. 
     * true - if the title is renamed.
     * false - otherwise
     */
	@Override
	public boolean isRenamed() {
        org.dom4j.Element title = getNodeElement().element("listColumnTitle");
        String name = V5SpecHelper.getXMLAttribute(title, "rp_name");
        return (name != null) && V5X.selectSingleNode(title, 
        		"//V5X//CHILD", "contents", "textItem", 
        		"conditionalDataSources") != null;
	}	


    /*
     * Summary: Return the text item used for the column headers. 
     * @return org.dom4j.Element - the listColumnTitle/contents/textItem element,
     * or null if it is not found. 
     */
	@Override
	public org.dom4j.Element getHeaderTextItem() {
		return V5X.selectSingleNode(getNodeElement(), 
				"//V5X//CHILD", "listColumnTitle", "contents", "textItem");				
	}


}
