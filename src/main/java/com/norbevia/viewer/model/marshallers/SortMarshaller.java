package com.norbevia.viewer.model.marshallers;

import com.norbevia.developer.schemas.bibus._3.Sort;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerException;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * This class manages the Collection of Sort objects.  It knows
 * how to take in a Sort[] and map that to the XML representation that 
 * it should be in in a SOAP file.
 *
 */
public class SortMarshaller implements IArgumentMarshaller
{
	private Sort[] m_sorts = null;

	/**
	 * With no sorts set, marshall still writes the array element, empty, with no items.
	 */
	public SortMarshaller()
	{
	}

	/**
	 * Save off a local copy of the collection of sort objects.  
	 * @param sorts The actual sequence of sort items
	 */
	public SortMarshaller(Sort[] sorts)
	{
		m_sorts = sorts;
	}

	/**
	 * Get the list of sorts being marshalled
	 * @return The Sort array
	 */
	private Sort[] getSorts()
	{
		return m_sorts;
	}

	/**
	 * Marshall the Sort list.  
	 * @param parentElement The parent that all child nodes will be added to.
	 */
	public void marshall(Element parentElement) throws NorbeviaViewerException
	{
		// The default element name sortBy has no namespace.
		marshall(parentElement, DocumentHelper.createQName("sortBy", null));
	}

	/**
	 * Marshall the Sort list.  
	 * @param parentElement The parent that all child nodes will be added to.
	 * @param nodeName The name of the node that should be used to marshall 
	 * the current sort objects.
	 */
	public void marshall(Element parentElement, QName nodeName) throws NorbeviaViewerException
	{
		// The array element is always added, even when sorts is null.
		Element propertiesNode = parentElement.addElement(nodeName);

		propertiesNode.addAttribute(SOAPEnvelope.XSI_TYPE,
			SOAPEnvelope.SOAP_ENC_ARRAY);

		// No length is declared, so skipping null entries never makes the declared size disagree
		// with the number of items.
		propertiesNode.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, 
			BIBusEnvelope.NS_BUS.getPrefix() + ":sort[]");

		// A sort with a null propName or order throws here and is rethrown as a
		// NorbeviaViewerException. Items added before it remain under propertiesNode.
		try
		{
			Sort[] sorts = getSorts();

			if (sorts != null)
			{
				// Marshall each sort item
				for (int iIndex=0; iIndex < sorts.length; ++iIndex)
				{
					// Null entries are skipped with no placeholder, so item positions can differ
					// from array indexes.
					if (sorts[iIndex] != null)
					{
						// Add each item
						Element sortItem = propertiesNode.addElement("item");

						// Setup the element type
						sortItem.addAttribute(SOAPEnvelope.XSI_TYPE,
							BIBusEnvelope.NS_BUS.getPrefix() + ":sort");

						// Build the element for the propName
						Element propName = sortItem.addElement("propName");

						// Set the type
						propName.addAttribute(SOAPEnvelope.XSI_TYPE,
							BIBusEnvelope.NS_BUS.getPrefix() + ":propEnum");

						// Set the value
						propName.setText(sorts[iIndex].getPropName().getValue());

						// Build the element for the order
						Element order = sortItem.addElement("order");

						// Set the type
						order.addAttribute(SOAPEnvelope.XSI_TYPE,
							BIBusEnvelope.NS_BUS.getPrefix() + ":orderEnum");

						// Set the value
						order.setText(sorts[iIndex].getOrder().getValue());
					}
				}
			}
		}
		catch (Exception e)
		{
			NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null,e.getMessage(),e);
			throw norbeviaViewerException;
		}
	}
}
