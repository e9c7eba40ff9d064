/*
 * Builds the body of an add request. The parent path is written through SingleSearchPathMarshaller
 * under the BUS_PARENT_PATH element name. Next comes an objects array whose items are appended by
 * each supplied marshaller in turn, then an options element when options are present. Failures
 * anywhere are rethrown as NorbeviaViewerException.
 */
package com.norbevia.viewer.model.marshallers;

import com.norbevia.developer.schemas.bibus._3.AddOptions;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerException;

import org.dom4j.Element;

public class AddRequestMarshaller extends ObjectMarshaller implements IArgumentMarshaller
{
	private String m_sParentSearchPath = null;
	private AddOptions m_addOptions = null;
	
	public AddRequestMarshaller(String sParentSearchPath, IArgumentMarshaller[] objects, AddOptions addOptions)
	{
		m_sParentSearchPath = sParentSearchPath;
		m_objects = objects;
		m_addOptions = addOptions;
	}
	
	private String getParentSearchPath()
	{
		return m_sParentSearchPath;
	}
	
	private AddOptions getAddOptions()
	{
		return m_addOptions;
	}
	
	public void marshall(Element parentNode) throws NorbeviaViewerException
	{
		try
		{
			// handle parent search path
			SingleSearchPathMarshaller parentSearchPath = new SingleSearchPathMarshaller(new SearchPathSingleObject(getParentSearchPath()), SingleSearchPathMarshaller.BUS_PARENT_PATH);
			parentSearchPath.marshall(parentNode);
			
			// handle list of objects
			Element objectsNode = parentNode.addElement("objects");
			objectsNode.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
			// The array type uses the cm prefix, which is declared on this same element in the
			// next step, so the qualified name resolves within the element itself.
			objectsNode.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, "cm:baseClass[]");
			objectsNode.addNamespace("cm", "http://developer.norbevia.com/schemas/bibus/3/");
			// Each marshaller appends its own child to objectsNode, so array order equals the
			// order of m_objects. A null m_objects throws inside the try and is wrapped.
			for (int iIndex=0; iIndex < m_objects.length; iIndex++)	
			{
				IArgumentMarshaller marshaller = m_objects[iIndex]; 
				marshaller.marshall(objectsNode);
			}
			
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
