/*
 * Writes one action string into a SOAP request as a typed bus action child of the given element.
 * The constructor stores the value, and marshall emits it, rethrowing any failure as
 * NorbeviaViewerException with the original as cause.
 */
package com.norbevia.viewer.model.marshallers;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerException;

import org.dom4j.Element;

public class ActionMarshaller
	implements IArgumentMarshaller
{

	/**
	 * The element name is qualified with the bus namespace prefix, so the action element is placed
	 * in that namespace.
	 */
	public static final String BUS_ACTION 
		= BIBusEnvelope.NS_BUS.getPrefix() + ":" + "action";

		private String m_sAction = null;

	public ActionMarshaller(String sAction)
	{
		m_sAction = sAction;
	}

	private String getAction()
	{
		return m_sAction;
	}
	
	public void marshall (Element parentNode)
		throws NorbeviaViewerException
	{

		try
		{
			// Declares the xs prefix on the parent so that schema type names qualified with it, in
			// xsi:type attributes of children, can resolve.
			parentNode.addNamespace ("xs", "http://www.w3.org/2001/XMLSchema");
				
			String sAction = getAction();
			
			Element action = parentNode.addElement(BUS_ACTION);
			action.addAttribute(SOAPEnvelope.XSI_TYPE, XS_STRING);
			action.setText(sAction);
		}
		catch(Exception exception)
		{
			NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null, exception.getMessage(), exception);
			throw norbeviaViewerException;
		}	
	}
	
}
