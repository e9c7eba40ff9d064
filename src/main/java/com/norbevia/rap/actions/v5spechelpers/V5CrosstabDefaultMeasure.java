/*
 * Maps the styling and data-item calls for a crosstab's default measure onto the enclosing
 * crosstab: header style and conditional styles live on its crosstabCorner, fact-cell style and
 * fact-cell conditional styles on its crosstabFactCell. Each method looks up the crosstab ancestor
 * of the node element again, so the node must still sit inside a crosstab.
 */
package com.norbevia.rap.actions.v5spechelpers;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class V5CrosstabDefaultMeasure extends V5DataContainerNode {
    public V5CrosstabDefaultMeasure(Element nodeElement) {
        super(nodeElement);
    }

    @Override
    public Element getHeaderStyle() {
        Element crosstab = V5SpecHelper.getAncestor( getNodeElement(), "crosstab" );
        return (Element)V5X.selectSingleNode(crosstab, "//V5X//CHILD", "crosstabCorner", "style", "CSS" );
    }

    @Override
    public Element getFactCellStyle() {
        Element crosstab = V5SpecHelper.getAncestor( getNodeElement(), "crosstab" );
        return (Element)V5X.selectSingleNode(crosstab, "//V5X//CHILD", "crosstabFactCell", "style", "CSS" );
    }

    @Override
    public void setHeaderStyle(String cssValue) {
        Element crosstab = V5SpecHelper.getAncestor( getNodeElement(), "crosstab" );
        Element crosstabCorner =(Element)crosstab.element("crosstabCorner");
        if(crosstabCorner!=null)
        {
            // makeElement reuses existing style and CSS children or creates the missing ones, so
            // repeated calls set the value on the same CSS element.
            Element css =DocumentHelper.makeElement(crosstabCorner,"style/CSS");
            css.addAttribute("value", cssValue );
        }
    }

    @Override
    public void setFactCellStyle(String cssValue) {
        Element crosstab = V5SpecHelper.getAncestor( getNodeElement(), "crosstab" );
        // Without a crosstabFactCell nothing is written; the fact cell itself is never created
        // here.
        Element crosstabFactCell =(Element)crosstab.element("crosstabFactCell");
        if(crosstabFactCell!=null)
        {
            Element css =DocumentHelper.makeElement(crosstabFactCell,"style/CSS");
            css.addAttribute("value", cssValue );
        }
    }

    @Override
    public String getDataItemName() {
        // The name comes from the node's refDataItem attribute; null when that attribute is
        // absent.
        return getNodeElement().attributeValue("refDataItem");
    }

    @Override
    public Element getConditonalStylesParent() {
        Element crosstab = V5SpecHelper.getAncestor( getNodeElement(), "crosstab" );
        return (Element)crosstab.element("crosstabCorner");
    }

    @Override
     public Element getFactCellConditonalStylesParent(boolean createIfNotPresent)
    {
        Element crosstab = V5SpecHelper.getAncestor( getNodeElement(), "crosstab" );
        // Of these methods, only this one returns null instead of failing when the node has no
        // crosstab ancestor.
        if( crosstab == null){
            return null;
        }
    // the crosstabFactCell is never created here, createIfNotPresent is ignored
    Element crosstabFactCell = (Element)crosstab.element("crosstabFactCell");
    return crosstabFactCell;
    }
}
