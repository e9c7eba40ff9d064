/*
 * Converts RefProp arrays to and from a SOAP-encoded refProps array. Each item holds a refPropName
 * element and a properties list written through PropEnumMarshaller. unmarshall rebuilds each
 * RefProp by looking up the refPropName and properties children by name, so the order of those
 * children does not matter when reading.
 */
package com.norbevia.viewer.model.marshallers;

import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.RefProp;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerException;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

public class RefPropMarshaller implements IArgumentMarshaller
{
	/**
	 * The no-argument constructor leaves this null, so an instance built that way is only usable
	 * for unmarshall.
	 */
	private RefProp[] m_refProps = null;

	public RefPropMarshaller()
	{
	}
	
	public RefPropMarshaller( 	RefProp[] 	refProps )
	{
		m_refProps = refProps;
	}

	private RefProp[] getRefProps()
	{
		return m_refProps;
	}

	public void marshall( Element parentElement ) throws NorbeviaViewerException
	{
		// The default name is the unqualified refProps, which is the element that
		// QueryOptionsMarshaller gets through this overload.
		QName nodeName = DocumentHelper.createQName("refProps",null);
		
		marshall(parentElement, nodeName);
	}

	public void marshall( Element parentElement ,
						  QName nodeName
						   ) throws NorbeviaViewerException
	{
		Element refPropsNode = parentElement.addElement(nodeName);
		refPropsNode.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
		refPropsNode.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":refProp[]");

		try
		{
			RefProp[] refProps = getRefProps();
			// A null array or a RefProp with a null refPropName fails here and is rethrown as
			// NorbeviaViewerException.
			for (int iIndex = 0; iIndex < refProps.length; iIndex++)
			{
				Element itemArray = refPropsNode.addElement("item");
				itemArray.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":refProp");

				// The enum's string value is written as text, typed with the bus prefix plus
				// :propEnum.
				Element refPropName = itemArray.addElement("refPropName");
				refPropName.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":propEnum");
				refPropName.addText(refProps[iIndex].getRefPropName().getValue());
				
				// PropEnumMarshaller writes its own properties element inside the item; a
				// NorbeviaViewerException from it is caught below and wrapped again.
				PropEnumMarshaller propertiesMarshaller =
					new PropEnumMarshaller(refProps[iIndex].getProperties());
				propertiesMarshaller.marshall(itemArray);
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
	 * Unlike marshall, nothing is wrapped here. A missing refPropName or properties child makes
	 * element(...) return null, and the next call on it throws NullPointerException.
	 */
	public RefProp[] unmarshall(Element refPropArrayNode) 
	{
		List refPropList = refPropArrayNode.elements();
		int listSize = refPropList.size();
		RefProp[] refProps = new RefProp[listSize];

		for(int index = 0; index < listSize; index++)
		{
			RefProp refProp = new RefProp();
			
			Element refPropItem = (Element)refPropList.get(index);
			
			Element refPropNameItem = refPropItem.element("refPropName");
			refProp.setRefPropName(PropEnum.fromString(refPropNameItem.getText()));
			
			Element propertiesItem = refPropItem.element("properties");
			// A fresh no-argument instance is enough, because PropEnumMarshaller.unmarshall reads
			// only the node passed to it.
			PropEnumMarshaller propEnumMarshaller = new PropEnumMarshaller();
			PropEnum[] propEnum = propEnumMarshaller.unmarshall(propertiesItem);
			refProp.setProperties(propEnum);
			
			refProps[index] = refProp;
		}

		return refProps;
	}
}
