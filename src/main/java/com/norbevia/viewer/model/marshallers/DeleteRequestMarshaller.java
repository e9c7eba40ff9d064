/*
 * Serializes a delete call as an objects array plus optional delete options, both added under the
 * same parent. Search paths and object types are parallel arrays: entry i of each forms one item.
 * With paths {p1, p2} and types {t1, t2}, two items are written, typed with the bus prefix plus t1
 * and t2, each holding its path as a string searchPath value.
 */
package com.norbevia.viewer.model.marshallers;

import com.norbevia.developer.schemas.bibus._3.DeleteOptions;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerException;

import org.dom4j.Element;

public class DeleteRequestMarshaller implements IArgumentMarshaller {

	private String[] m_searchPaths = null;
	private DeleteOptions m_deleteOptions = null;
	private String[] m_objectTypes = null;
	
	public DeleteRequestMarshaller(String[] searchPaths, String[] objectTypes, DeleteOptions deleteOptions) {
		m_searchPaths = searchPaths;
		m_objectTypes = objectTypes;
		m_deleteOptions = deleteOptions;
	}
	
	public void marshall(Element parentNode) throws NorbeviaViewerException {
		try {
			Element objectsNode = parentNode.addElement("objects");
	        objectsNode.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
	        objectsNode.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":" + "baseClass[]");
	        
	        // When the two arrays differ in length, no items are written and the objects element
	        // is left empty; a null array fails here and is wrapped by the catch below.
	        if(m_searchPaths.length == m_objectTypes.length) {
	        	for(int iIndex = 0; iIndex < m_searchPaths.length; iIndex++) {
	        		Element item = objectsNode.addElement("item");
	        		item.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":" + m_objectTypes[iIndex]);
	        		
	        		Element searchPath = item.addElement("searchPath");
	        		searchPath.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":" + "stringProp");
	        		
	        		Element value = searchPath.addElement("value");
	        		value.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":" + "string");
	        		value.setText(m_searchPaths[iIndex]);
	        	}
	        }

			// Options become a sibling of objects under parentNode, not a child of it, and are
			// omitted entirely when null.
			if(m_deleteOptions != null) {
				DeleteOptionsMarshaller deleteOptionsMarshaller = new DeleteOptionsMarshaller(m_deleteOptions);
		        deleteOptionsMarshaller.marshall(parentNode);
			}
		}
		catch (Exception ex) {
			NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null, ex.getMessage(), ex);
			throw norbeviaViewerException;
		}
		        		
	}
}
