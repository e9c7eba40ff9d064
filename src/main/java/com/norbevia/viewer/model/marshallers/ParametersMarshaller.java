/*
 * Converts an array of ParameterValue objects to and from a SOAP-encoded array element that is
 * always named parameters in the bus namespace. marshall writes the array node with its encoding
 * attributes and delegates each entry to a ParameterValueMarshaller. A null array is accepted and
 * produces an array element with no items. unmarshall ignores child names and rebuilds one value
 * per child element.
 */
package com.norbevia.viewer.model.marshallers;

import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerException;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

public class ParametersMarshaller implements IArgumentMarshaller
{
    /**
     * Qualified name of the array element, so marshall writes a namespaced parameters element
     * rather than a plain one.
     */
    public static final QName BUS_PARAMETER_ARRAY = DocumentHelper.createQName("parameters", BIBusEnvelope.NS_BUS);

	private ParameterValue[] m_parameterValues = null;

	public ParametersMarshaller( 	ParameterValue[] 	parameterValues )
	{
		m_parameterValues = parameterValues;
	}

	private ParameterValue[] getParameterValues()
	{
		return m_parameterValues;
	}

	public void marshall( Element parentNode ) throws NorbeviaViewerException
	{
		// The element and its attributes are added before the try, so they remain under parentNode
		// even when an entry later fails.
		Element parameterValuesNode = parentNode.addElement(BUS_PARAMETER_ARRAY);
		
		parameterValuesNode.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
		parameterValuesNode.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, "bus:parameterValue[]");

		try
		{
			ParameterValue[] parameterValues = getParameterValues();
			// A null array is not treated as an error here: the element is still written with its
			// attributes and has no items.
			if (parameterValues != null)
			{
				for (int iIndex = 0; iIndex < parameterValues.length; iIndex++)
				{
					ParameterValue parameterValue = parameterValues[iIndex];
					ParameterValueMarshaller parameterValueMarshaller = new ParameterValueMarshaller(parameterValue);
					// A NorbeviaViewerException from an entry is caught below and wrapped again,
					// keeping its message.
					parameterValueMarshaller.marshall(parameterValuesNode);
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
	
	public ParameterValue[] unmarshall (Element parametersNode) throws NorbeviaViewerException
	{
		try
		{
    		// Each child element of the node becomes one entry, in document order; no children
    		// gives an empty array, and any failure is rethrown as NorbeviaViewerException.
    		List		parameterValuesList =  		parametersNode.elements();
			int         iNumberOfParameterValues =  parameterValuesList.size();

			ParameterValue[] 					parameterValues = new ParameterValue[iNumberOfParameterValues];
			// One marshaller built with null is reused for every child, and each result is stored
			// at the child's index.
			ParameterValueMarshaller 			parameterValueMarshaller = new ParameterValueMarshaller(null);
			for (int iParameterValueIndex = 0; iParameterValueIndex < iNumberOfParameterValues; iParameterValueIndex++)
			{
				Element parameterValueNode =  (Element)parameterValuesList.get(iParameterValueIndex);
				parameterValues[iParameterValueIndex] = parameterValueMarshaller.unmarshall(parameterValueNode);
			}
			return parameterValues;
		}
		catch (Exception ex)
		{
			NorbeviaViewerException norbeviaViewerException =
				new NorbeviaViewerException(null, ex.getMessage(), ex);
			throw norbeviaViewerException;
		}
	}
}
