/*
 * Writes an array of PropEnum values as a SOAP-encoded list of item elements, each holding the
 * enum's string value, and reads such a list back. The one-argument marshall fixes the element
 * name, and the two-argument form lets a caller choose it. unmarshall maps the text of each child
 * element through PropEnum.fromString.
 */
package com.norbevia.viewer.model.marshallers;

import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerException;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

public class PropEnumMarshaller implements IArgumentMarshaller
{
	private PropEnum[] 					m_properties = null;

	/**
	 * Leaves the array null, so on such an instance only unmarshall works; marshall fails with a
	 * NorbeviaViewerException.
	 */
	public PropEnumMarshaller()
	{
	}
	
	public PropEnumMarshaller( 	PropEnum[] 	properties )
	{
		m_properties = properties;
	}

	private PropEnum[] getPropEnums()
	{
		return m_properties;
	}

	public void marshall( Element parentElement ) throws NorbeviaViewerException
	{
		// The name has no namespace, so the element is written as a plain properties element.
		QName nodeName = DocumentHelper.createQName("properties",null);
		
		marshall(parentElement, nodeName);
	}

	public void marshall( Element parentElement ,
						  QName nodeName
						   ) throws NorbeviaViewerException
	{
		Element propertiesNode = parentElement.addElement(nodeName);
		propertiesNode.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
		// The array type is built from the bus namespace prefix; with the prefix bus it reads
		// bus:propEnum[].
		propertiesNode.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":propEnum[]");

		try
		{
			PropEnum[] properties = getPropEnums();
			for (int iIndex = 0; iIndex < properties.length; iIndex++)
			{
				// Null entries are skipped without leaving a placeholder, so an array of {a, null,
				// b} produces two item elements, and reading them back gives length 2.
				if (properties[iIndex] != null)
				{
					Element propertyItem = propertiesNode.addElement("item");
					propertyItem.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":propEnum");
					propertyItem.setText(properties[iIndex].getValue());
				}
			}
		}
		catch (Exception ex)
		{
			NorbeviaViewerException norbeviaViewerException =
				new NorbeviaViewerException(null, ex.getMessage(), ex);
			throw norbeviaViewerException;
		}
	}
	
	/**
	 * Unlike marshall, this neither wraps exceptions nor checks child names. Each child's text is
	 * converted in document order, and the result has one slot per child element.
	 */
	public PropEnum[] unmarshall(Element propertiesNode) 
	{
		List 		propertiesList =	propertiesNode.elements();
		int 		listSize =			propertiesList.size();
		
		PropEnum[]		propEnums = new PropEnum[listSize];
		
		for(int index = 0; index < listSize; index++)
		{
			Element item = (Element)propertiesList.get(index);

			PropEnum propEnum = PropEnum.fromString(item.getText());
			propEnums[index] = propEnum;
		}
		return propEnums;
	}
}
