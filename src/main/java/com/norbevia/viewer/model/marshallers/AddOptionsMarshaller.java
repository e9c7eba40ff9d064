/*
 * Serialises an AddOptions value into an options element typed as bus addOptions, emitting a child
 * only for each setting that is present. Enums are written as their string value, booleans only
 * when true, and return properties as a SOAP-encoded propEnum array. Children appear in the fixed
 * order dataEncoding, faultIfObjectReferenced, ignoreInvalidObjectReference, returnProperties,
 * updateAction.
 */
package com.norbevia.viewer.model.marshallers;

import com.norbevia.developer.schemas.bibus._3.AddOptions;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerException;

import org.dom4j.Element;

public class AddOptionsMarshaller implements IArgumentMarshaller
{
	private AddOptions m_addOptions = null;
	
	public AddOptionsMarshaller(AddOptions addOptions)
	{
		m_addOptions = addOptions;
	}
	
	private AddOptions getAddOptions()
	{
		return m_addOptions;
	}
	
	public void marshall(Element parentElement) throws NorbeviaViewerException
	{
		// The options element is attached before the try. If the stored AddOptions is null, the
		// NullPointerException from the first getter is wrapped and rethrown, and the empty
		// options element stays on the parent.
		Element addOptionsNode = parentElement.addElement("options");
		addOptionsNode.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":" + "addOptions");
		
		try
		{
			AddOptions addOptions = getAddOptions();

			if(addOptions.getDataEncoding() != null)
			{
				Element dataEncoding = addOptionsNode.addElement("dataEncoding");
				dataEncoding.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":encodingEnum");
				dataEncoding.addText(addOptions.getDataEncoding().getValue());
			}
			// A false flag produces no element; only true is ever written, as the literal text
			// true.
			if(addOptions.isFaultIfObjectReferenced())
			{
				Element faultOfObjectReferenced = addOptionsNode.addElement("faultIfObjectReferenced");
				faultOfObjectReferenced.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_BOOLEAN);
				faultOfObjectReferenced.addText("true");
			}
			if(addOptions.isIgnoreInvalidObjectReference())
			{
				Element isIgnoreInvalidObjectReference = addOptionsNode.addElement("ignoreInvalidObjectReference");
				isIgnoreInvalidObjectReference.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_BOOLEAN);
				isIgnoreInvalidObjectReference.addText("true");
			}
			if(addOptions.getReturnProperties() != null)
			{
				Element returnPropertiesNode = addOptionsNode.addElement("returnProperties");

				returnPropertiesNode.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
				returnPropertiesNode.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":propEnum[]");
				
				PropEnum[] returnPropEnums = addOptions.getReturnProperties();
				// Writes one item per array entry in input order, so two entries give two item
				// children. An empty array still yields a returnProperties element with its array
				// type but no items.
				for(int iIndex = 0; iIndex < returnPropEnums.length; ++iIndex)
				{
					Element itemArray = returnPropertiesNode.addElement("item");
					itemArray.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":propEnum");
					itemArray.addText(returnPropEnums[iIndex].getValue());
				}
			}
			if(addOptions.getUpdateAction() != null)
			{
				Element updateAction = addOptionsNode.addElement("updateAction");
				updateAction.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":updateActionEnum");
				updateAction.addText(addOptions.getUpdateAction().getValue());
			}
		}
		catch(Exception ex)
		{
			NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null, ex.getMessage(), ex);
			throw norbeviaViewerException;
		}		
	}
}
