/*
 * Appends a prebuilt dom4j element unchanged under whatever parent marshall is given.
 */
package com.norbevia.viewer.model.marshallers;

import org.dom4j.Element;

public class ElementMarshaller implements IArgumentMarshaller {
	Element m_node = null;
		
	public ElementMarshaller(Element node){
		m_node = node;
	}
	public void marshall(Element parentNode)  {
		parentNode.add(m_node);
	}
}
