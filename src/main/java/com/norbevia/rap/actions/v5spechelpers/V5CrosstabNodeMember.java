/*
 * Reads and writes styles stored directly on a crosstab node member: header style under its
 * style/CSS, fact-cell style under factCell/style/CSS, with the member itself as parent for
 * conditional styles. Setters create any missing path elements, and the fact-cell parent is
 * created only on request.
 */
package com.norbevia.rap.actions.v5spechelpers;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class V5CrosstabNodeMember extends V5DataContainerNode {
    public V5CrosstabNodeMember(Element nodeElement) {
        super(nodeElement);
    }

    @Override
    public Element getHeaderStyle()
    {
        return (Element)V5X.selectSingleNode( getNodeElement(), "//V5X//CHILD", "style", "CSS" );
    }

    @Override
    public Element getFactCellStyle()
    {
        return (Element)V5X.selectSingleNode( getNodeElement(), "//V5X//CHILD", "factCell", "style", "CSS" );
    }

    @Override
    public void setHeaderStyle(String cssValue)
    {
        // makeElement reuses existing path elements, so repeated calls update one CSS value
        // instead of adding elements.
        Element css =DocumentHelper.makeElement(getNodeElement(),"style/CSS");
        css.addAttribute("value", cssValue );
    }

    @Override
    public void setFactCellStyle(String cssValue)
    {
        Element css =DocumentHelper.makeElement(getNodeElement(),"factCell/style/CSS");
        css.addAttribute("value", cssValue );

    }

    @Override
    public String getDataItemName()
    {
        return getNodeElement().attributeValue("refDataItem");
    }

    @Override
    public Element getConditonalStylesParent()
    {
        return getNodeElement();
    }

    @Override
     public Element getFactCellConditonalStylesParent(boolean createIfNotPresent)
    {
        Element factCell = (Element)V5X.selectSingleNode( getNodeElement(), "//V5X//CHILD", "factCell" );

        // With createIfNotPresent false, a missing factCell returns null.
        if (createIfNotPresent && factCell==null) {
            factCell = DocumentHelper.makeElement(getNodeElement(),"factCell");
    }

        return factCell;
    }

    @Override
    public boolean isRenamed()
    {
        // Counts as renamed only when the member has an rp_name XML attribute and its header text
        // item uses conditionalDataSources; either alone is not enough.
        return (V5SpecHelper.getXMLAttribute(getNodeElement(), "rp_name" ) != null) && (V5X.selectSingleNode( getNodeElement(), "//V5X//CHILD", "contents", "textItem", "conditionalDataSources" ) != null);
    }

    @Override
    public Element getHeaderTextItem()
    {
        return (Element)V5X.selectSingleNode( getNodeElement(), "//V5X//CHILD", "contents", "textItem" );
    }
}
