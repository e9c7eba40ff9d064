package com.norbevia.viewer.model.marshallers;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerException;

import org.dom4j.Element;

public class UpdateRequestMarshaller extends ObjectMarshaller implements IArgumentMarshaller
{

	/**
	 * Constructor that sets the marshallers of the objects to update.
	 * @param objects The array of object marshallers.
	 */
	public UpdateRequestMarshaller(IArgumentMarshaller[] objects)
	{
		// m_objects is inherited. marshall loops over it without null checks, so the array and
		// every entry must be non-null.
		m_objects = objects;
	} // UpdateRequestMarshaller

	/**
	 * Marshall the objects of the update request.  
	 * @param parentNode The XML element that this marshalled object should be added to.
	 * @throws NorbeviaViewerException The problem that occured while marshalling the 
	 * updateRequest object.
	 */
	public void marshall(Element parentNode) throws NorbeviaViewerException
	{
		Element objectsNode = parentNode.addElement("objects");

		objectsNode.addAttribute(SOAPEnvelope.XSI_TYPE,
		                   SOAPEnvelope.SOAP_ENC_ARRAY);

			// No length is declared, so any number of objects can follow.
			objectsNode.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, 
		                       BIBusEnvelope.NS_BUS.getPrefix() + ":baseClass[]");

		// The marshalled objects are added individually to the objects node
		for (int iIndex=0; iIndex < m_objects.length; ++iIndex)
		{
			// Each nested marshaller writes its own children under objectsNode, in array order. An
			// exception stops the loop and leaves the earlier children in place.
			m_objects[iIndex].marshall(objectsNode);
		}

	} // marshall
}
