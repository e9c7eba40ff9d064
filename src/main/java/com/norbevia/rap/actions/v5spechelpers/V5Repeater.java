/*
 * Wraps a repeater container element for the shared data-container operations: the constructor
 * stores it, findItem looks up data item references only within it, and the node-collection
 * methods report no nodes and no nested location.
 */
package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.exceptions.ActionException;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class V5Repeater extends V5DataContainer
{
	public V5Repeater(Element container)
	{
		_container = container;
	}

	@Override
	public Element findItem(String refDataItem)
	{
        List<Element> nodes = V5X.selectNodes(_container, "dataSource", "dataItemValue", "//V5X//ATTR", "refDataItem", refDataItem);
        for (Element node : nodes)
        {
        	// A match counts only when its nearest enclosing container is this repeater itself, so
        	// values inside nested containers are skipped and the loop moves on; null results when
        	// nothing qualifies.
        	if (V5SpecHelper.findParentContainer(node) == _container)
        	{
        		return node;
        	}
        }
		return null;
	}


	@Override
	public List<Element> collectNodes()
	{
		return new ArrayList<Element>();
	}


	@Override
	public List<Element> collectEdgeNodes()
	{
		return new ArrayList<Element>();
	}


	@Override
	public List<Element> getNestedLocationWithSameHUN(V5Query v5Query, Element crosstabNodeMember, String startNodeHUN)	throws ActionException
	{
		return null;
	}

}
