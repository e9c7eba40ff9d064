/*
 * Builds the body of an add-annotations request under a caller-supplied element. It writes a
 * containerPath typed as a single-object search path, then an objects array filled by
 * marshallObjects from the inherited m_objects, then an options element only when add options were
 * given. Any exception from these steps, including those from nested marshallers, is rethrown as
 * NorbeviaViewerException with the original as cause.
 */
package com.norbevia.viewer.model.marshallers;

import com.norbevia.developer.schemas.bibus._3.AddOptions;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerException;

import org.dom4j.Element;

public class AddAnnotationsRequestMarshaller extends ObjectMarshaller implements IArgumentMarshaller
{
	private String m_sContainerPath = null;
	private AddOptions m_addOptions = null;
	
	public AddAnnotationsRequestMarshaller(String sContainerPath, IArgumentMarshaller[] objects, AddOptions addOptions)
	{
		m_sContainerPath = sContainerPath;
		// m_objects is inherited from ObjectMarshaller and is the array that marshallObjects reads
		// when the objects element is filled.
		m_objects = objects;
		m_addOptions = addOptions;
	}
	
	private String getContainerPath()
	{
		return m_sContainerPath;
	}
	
	private AddOptions getAddOptions()
	{
		return m_addOptions;
	}
	
	public void marshall(Element parentNode) throws NorbeviaViewerException
	{
		try
		{
			// handle container path
			Element searchNode = parentNode.addElement("containerPath");
			searchNode.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":searchPathSingleObject");
			searchNode.setText(getContainerPath());
			
			// handle list of objects
			Element objectsNode = parentNode.addElement("objects");
			objectsNode.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
			objectsNode.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":baseClass[]");
			marshallObjects(objectsNode);

			// Add options are optional: when they are null, no options element is written at all.
			if(getAddOptions() != null)
			{
				// handle add options
				AddOptionsMarshaller addOptionsMarshaller = new AddOptionsMarshaller(getAddOptions());
				addOptionsMarshaller.marshall(parentNode);
			}
		}
		catch(Exception ex)
		{
			NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null, ex.getMessage(), ex);
			throw norbeviaViewerException;
		}
	}
	
}
