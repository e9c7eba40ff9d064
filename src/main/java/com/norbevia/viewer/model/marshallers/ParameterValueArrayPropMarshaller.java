/*
 * Writes a bus:parameters element typed parameterValueArrayProp whose value child is a
 * SOAP-encoded array of parameterValue entries, one per ParameterValue, each appended by
 * ParameterValueMarshaller. It is not an IArgumentMarshaller, so callers invoke marshall directly.
 * A null array yields the wrapper and an empty value array.
 */
package com.norbevia.viewer.model.marshallers;

import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerException;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

public class ParameterValueArrayPropMarshaller {
	
	public static final QName BUS_PARAMETER_ARRAY = DocumentHelper.createQName("parameters", BIBusEnvelope.NS_BUS);
	
	private ParameterValue[] m_parameterValues = null;
	
	public ParameterValueArrayPropMarshaller (ParameterValue[] parameterValues) {
		m_parameterValues = parameterValues;
	}
	
	private ParameterValue[] getParameterValues() {
		return m_parameterValues;
	}
	
	public void marshall (Element parentNode) throws NorbeviaViewerException {
		Element parameterValuesNode = parentNode.addElement(BUS_PARAMETER_ARRAY);
	    parameterValuesNode.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":" + "parameterValueArrayProp");
	    // Declaring the bus, xsi and SOAP-ENC namespaces on this element lets the fragment carry
	    // its own prefix bindings for the typed attributes beneath it.
	    parameterValuesNode.addNamespace(BIBusEnvelope.NS_BUS.getPrefix(), BIBusEnvelope.NS_BUS.getURI());
	    parameterValuesNode.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");								
	    parameterValuesNode.addNamespace("SOAP-ENC", "http://schemas.xmlsoap.org/soap/encoding/");
    	// addAttribute returns the element it was called on, so parameterValueNode is the value
    	// element, and every parameter is appended inside it in array order.
    	Element parameterValueNode = parameterValuesNode.addElement("value").addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY).addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":" + "parameterValue[]");
    	try
    	{
	    	ParameterValue[] parameterValues = getParameterValues();
	        if(parameterValues != null)
	        {
	            for(int iIndex = 0; iIndex < parameterValues.length; iIndex++)
	            {
	             	ParameterValue parameterValue = parameterValues[iIndex];
	             	
	             	ParameterValueMarshaller parameterValueMarshaller = new ParameterValueMarshaller(parameterValue);
	             	parameterValueMarshaller.marshall(parameterValueNode);
	            }	        	
	        }    		    		
    	}
    	catch (Exception e) {
	    	// Any failure in a nested marshaller surfaces as a NorbeviaViewerException that keeps
	    	// the cause's message and the cause itself.
	    	NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null, e.getMessage(), e);
	    	throw norbeviaViewerException;    		
    	}

	}
}
