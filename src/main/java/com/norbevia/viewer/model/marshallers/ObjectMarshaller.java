package com.norbevia.viewer.model.marshallers;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerException;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Base class for object arrays. It wraps each marshaller's output in an item element, then lifts
 * that output up into the item.
 */
abstract public class ObjectMarshaller {
	protected IArgumentMarshaller [] m_objects = null;

	private IArgumentMarshaller [] getObjects() {
        return m_objects;
    }

	protected void marshallObjects(Element objectsNode) throws NorbeviaViewerException {
        // A subclass must set m_objects before this runs. A null array throws here.
        for(int iIndex = 0; iIndex < getObjects().length; iIndex++) {
        	Element itemElement = objectsNode.addElement("item");

			IArgumentMarshaller objectMarshaller = getObjects()[iIndex];
						
	        // Each marshaller must add exactly one child to item. If it adds none, the flattening
	        // below fails; if it adds more, only the first is flattened.
	        objectMarshaller.marshall(itemElement);
			
			// after the above call the node will look like
	        // <objects xsi:type="soap-enc:Array" soap-enc:arrayType="bus:baseClass[]">
		    // <item>
	        // <string xsi:type="ns:string">blah</string>
	        // </item>
	        // </objects>
			// (note: "string" was the node's name written in by one of the marshallers)
	        // what we need is the children of that node placed directly under <item>,
	        // with the node's name kept as the item's xsi:type
			// so first get the xxxx node
			Node itemChild = itemElement.selectSingleNode("./*");
						
			// get it's children nodes
			List itemGrandchildren = itemChild.selectNodes("./*");
				
			// now, I need to move all the children one level up
			Iterator it = itemGrandchildren.iterator();
			// Only element children are moved. Text written directly inside the child node is lost
			// when the child is detached.
			while(it.hasNext()) {
				Node grandChild = (Node)it.next();
				// Detach comes before add because dom4j will not add a node that still has a
				// parent.
				grandChild.detach();
				itemElement.add(grandChild);
			}
				
			// add also a xsi:type attribute naming the original child node
			itemElement.addAttribute(	SOAPEnvelope.XSI_TYPE,
										BIBusEnvelope.NS_BUS.getPrefix() + ":" + itemChild.getName() );

			// delete the now empty child node
			itemChild.detach();
						        	
	     }
	}
}
