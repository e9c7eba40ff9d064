/*
 * Converts an array of ParameterValue objects to and from a SOAP-encoded array element in a dom4j
 * tree. marshall adds one array node under the parent and hands each entry to its own
 * ParameterValueMarshaller, which writes that entry as a child of the node. unmarshall reads every
 * child back through one shared ParameterValueMarshaller. Both methods rethrow any failure as
 * NorbeviaViewerException.
 */
package com.norbevia.viewer.model.marshallers;

import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerException;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public class ParameterValuesMarshaller implements IArgumentMarshaller
{
	private ParameterValue[] m_parameterValues = null;
	/**
	 * Optional element name for the array node; when it is null, marshall uses the unqualified
	 * name parameterValues.
	 */
	private QName m_qName = null;

	public ParameterValuesMarshaller( 	ParameterValue[] 	parameterValues )
	{
		m_parameterValues = parameterValues;
	}

	public ParameterValuesMarshaller( 	ParameterValue[] 	parameterValues ,
									    QName            	qName)
	{
		m_parameterValues = parameterValues;
		m_qName = qName;
	}
	
	private ParameterValue[] getParameterValues()
	{
		return m_parameterValues;
	}

	public void marshall( Element parentNode ) throws NorbeviaViewerException
	{
		Element parameterValuesNode;
		if (m_qName != null)
		{
			parameterValuesNode = parentNode.addElement(m_qName);
		}
		else	
		{
			parameterValuesNode = parentNode.addElement("parameterValues");
		}
		
		// The node and its two encoding attributes are added before the try, so they stay under
		// parentNode even if a later entry fails.
		parameterValuesNode.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
		parameterValuesNode.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, "bus:parameterValue[]");

		try
		{
			ParameterValue[] parameterValues = getParameterValues();
			// The array must not be null here; a null array surfaces as a NorbeviaViewerException.
			for (int iIndex = 0; iIndex < parameterValues.length; iIndex++)
			{
				ParameterValue parameterValue = parameterValues[iIndex];
				// A new ParameterValueMarshaller is built for each entry from that entry's value,
				// and children are appended in array order, so index 0 becomes the first child.
				ParameterValueMarshaller parameterValueMarshaller = new ParameterValueMarshaller(parameterValue);
				parameterValueMarshaller.marshall(parameterValuesNode);
			}
		}
		catch (Exception ex)
		{
			// The original exception is kept as the cause and its message is copied; the first
			// constructor argument is passed as null.
			NorbeviaViewerException norbeviaViewerException =
					new NorbeviaViewerException(null, ex.getMessage(), ex);
			throw norbeviaViewerException;
		}
	}
	
	public ParameterValue[] unmarshall (Element parameterValuesNode) throws NorbeviaViewerException
	{
		try
		{
    		// Every child element counts as one entry, whatever its name; three children give an
    		// array of length 3, and no children give an empty array.
    		List		parameterValuesList =  		parameterValuesNode.elements();
			int         iNumberOfParameterValues =  parameterValuesList.size();

			ParameterValue[] 					parameterValues = new ParameterValue[iNumberOfParameterValues];
			// One instance, built with no value, is reused for every child, and its result for
			// each child is stored at the matching index.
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
