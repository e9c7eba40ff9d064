/*
 * Adapts a singleton data container to the container interface, where the items are dataItemValue
 * nodes that name a data item through refDataItem. The container has no edges, so collectEdgeNodes
 * returns an empty list and getNestedLocationWithSameHUN returns null. tagLayoutItems sets the LID
 * attribute only when exactly one textItem sits under contents.
 */
package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.exceptions.ActionException;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class V5Singleton extends V5DataContainer
{
	public V5Singleton(Element singletonDataContainer)
	{
		_container = singletonDataContainer;
		_typeID = containerTypeID.singleton;
	}
	

	@Override
	public Element findItem(String rdiName)
	{
		return selectSingleNode("dataItemValue", "//V5X//ATTR", "refDataItem", rdiName);
	}
	
	@Override
	public List< Element > collectNodes()
	{
		return selectNodes("dataItemValue", "//V5X//ATTR_DEFINED", "refDataItem");
	}

	@Override
	public List< Element > collectEdgeNodes()
	{
		return new ArrayList<Element>();
	}
	
	@Override
	public void tagLayoutItems(boolean preserveTags)
	{
		Element singletonItem;
		List < Element > textItems = selectNodes("//V5X//CHILD", "contents", "textItem");
		if (textItems != null && textItems.size() == 1)
		{
			singletonItem = (Element)textItems.get(0);
			V5SpecHelper.setXMLAttribute(singletonItem, "LID", getID(), "HTML");
		}		
	}

	@Override
	public List<Element> getNestedLocationWithSameHUN(V5Query v5Query, Element crosstabNodeMember, String startNodeHUN)
			throws ActionException {
		return null;
	}
}
