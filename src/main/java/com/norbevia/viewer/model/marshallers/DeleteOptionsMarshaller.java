/*
 * Writes a delete-options element with three boolean children, faultIfObjectReferenced, recursive
 * and force, in that fixed order, each typed xsd:boolean and holding "true" or "false" from
 * Boolean.toString.
 */
package com.norbevia.viewer.model.marshallers;

import com.norbevia.developer.schemas.bibus._3.DeleteOptions;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerException;

import org.dom4j.Element;

public class DeleteOptionsMarshaller implements IArgumentMarshaller {

	private DeleteOptions m_deleteOptions = null;
	
	public DeleteOptionsMarshaller(DeleteOptions deleteOptions) {
		m_deleteOptions = deleteOptions;
	}
	
	public void marshall(Element parentElement) throws NorbeviaViewerException {
		// The options element is added before the try block, so if the options object is null the
		// resulting exception is wrapped but this empty element stays attached to the parent.
		Element deleteOptionsNode = parentElement.addElement("options");
		deleteOptionsNode.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":" + "deleteOptions");
		
		try {
			Element faultOfObjectReferenced = deleteOptionsNode.addElement("faultIfObjectReferenced");
			faultOfObjectReferenced.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_BOOLEAN);
			faultOfObjectReferenced.addText(Boolean.toString(m_deleteOptions.isFaultIfObjectReferenced()));
			
			Element recursive = deleteOptionsNode.addElement("recursive");
			recursive.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_BOOLEAN);
			recursive.addText(Boolean.toString(m_deleteOptions.isRecursive()));
			
			Element force = deleteOptionsNode.addElement("force");
			force.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_BOOLEAN);
			force.addText(Boolean.toString(m_deleteOptions.isForce()));
		}
		catch (Exception ex) {
			NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null, ex.getMessage(), ex);
			throw norbeviaViewerException;
		}
	}
}
