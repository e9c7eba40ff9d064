package com.norbevia.viewer.model.marshallers;

import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp;
import com.norbevia.developer.schemas.bibus._3.Report;
import com.norbevia.developer.schemas.bibus._3.ReportView;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerException;

import org.dom4j.Element;

/**
 * 
 * This class marshalls a ReportView object as an item element. 
 *
 */
public class ReportViewMarshaller implements IArgumentMarshaller 
{
	private ReportView m_reportView = null;
	
	/**
	 * Constructor. Creates a new marshaller for the given ReportView object.
	 * @param reportView The ReportView object to be marshalled.
	 */
	public ReportViewMarshaller(ReportView reportView)
	{
		m_reportView = reportView;
	}
	
	/**
	 * 
	 * The method to get the m_reportView object.
	 * @return The m_reportView object
	 * 
	 */
	private ReportView getReportView()
	{
		return m_reportView;
	} // getReportView	
	
	/**
	 * 
	 * Marshalls the Report view object.
	 * This is searchPath properties, defaultName Properties, base and parameters.
	 * The base and the parameters are serialized using their own marshallers.
	 * @param parentNode The Element that will contain this call.
	 * @throws NorbeviaViewerException If there is an error in the marshalling 
	 * logic.
	 * 
	 */
	public void marshall(Element parentNode) throws NorbeviaViewerException
	{
		Element reportNode = parentNode.addElement("item");

		reportNode.addAttribute(SOAPEnvelope.XSI_TYPE,
			BIBusEnvelope.NS_BUS.getPrefix() + ":reportView");
		
		// Any runtime failure from the getters or the nested marshallers becomes a
		// NorbeviaViewerException. The item element added above stays in parentNode, possibly half
		// filled.
		try
		{
			// Search path
			if(getReportView().getSearchPath() != null)
			{
				marshallProperty(reportNode, 
					                       "searchPath", 
					                       getReportView().getSearchPath().getValue(),
					                       ":stringProp");
			}
			
			if(getReportView().getDefaultName() != null)
			{
				marshallProperty(reportNode, 
					                       "defaultName", 
					                       getReportView().getDefaultName().getValue(), 
					                       ":tokenProp");
			}

			if(getReportView().getBase() != null)
			{
				marshallBase(reportNode);
			}

			if(getReportView().getParameters() != null)
			{
				ParameterValueArrayPropMarshaller parametersMarshaller =
					new ParameterValueArrayPropMarshaller(getReportView().getParameters().getValue());
				
				parametersMarshaller.marshall(reportNode);
			}
		}
		catch (Exception ex)
		{
			// The cause's message is reused, and the cause is kept for the stack trace.
			NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null,ex.getMessage(),ex);
			throw norbeviaViewerException;
		}
	}

	/**
	 * 
	 * This method will marshall the base node.
	 * @param parentNode The parentNode that this element will belong under.
	 * @throws NorbeviaViewerException If the report cannot be marshalled.
	 * 
	 */
	private void marshallBase(Element parentNode) throws NorbeviaViewerException
	{
		BaseClassArrayProp baseArray = getReportView().getBase();
		
		// The first base class is the report
		BaseClass[] values = baseArray.getValue();

		// Only the first element is marshalled, and it must be a Report. An empty or null array,
		// or another type, throws here, and marshall wraps that in a NorbeviaViewerException.
		Report report = (Report)values[0];

		// Add the base node and type attribute
		Element baseElement = parentNode.addElement("base");

		baseElement.addAttribute(SOAPEnvelope.XSI_TYPE,
			BIBusEnvelope.NS_BUS.getPrefix() + ":baseClassArrayProp");

		// Add the base class value array to the value element. 
		Element baseValueElement = baseElement.addElement("value");
		baseValueElement.addAttribute(SOAPEnvelope.XSI_TYPE,
			SOAPEnvelope.SOAP_ENC_ARRAY);
		// The declared size is fixed at one, to match the single report written below.
		baseValueElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE,
			BIBusEnvelope.NS_BUS.getPrefix() + ":baseClass[1]");

		// Marshall the report object. Once this is done,
		// the element is setup.
		ReportMarshaller reportMarshaller = new ReportMarshaller(report);
		reportMarshaller.marshall(baseValueElement);
		
	}
	
	
	/**
	 * 
	 * Creates an element under the parentNode named by propertyName
	 * and then uses propertyValue to fill its value node. This is used
	 * for marshalling string and token props.
	 * @param parentNode The parent node that your marshalled property should
	 * be included in.
	 * @param propertyName
	 * @param propertyValue
	 * @param propertTypeAtribute
	 * 
	 */
	private void marshallProperty(Element parentNode, 
			                              String propertyName, 
			                              String propertyValue,
	                                    String propertTypeAtribute)
	{
		// Property name as an element
		Element propertyElement = parentNode.addElement(propertyName);
	
		propertyElement.addAttribute(SOAPEnvelope.XSI_TYPE,
			BIBusEnvelope.NS_BUS.getPrefix() + propertTypeAtribute); 
	
		// Add in a value element to hold the property value
		Element propertyValueElement = propertyElement.addElement("value");
	
		// Add the string value for this element
		propertyValueElement.addAttribute(SOAPEnvelope.XSI_TYPE,
			SOAPEnvelope.XSD_STRING);
	
		// Both stringProp and tokenProp values are typed as xsd:string here.
		propertyValueElement.setText(propertyValue);
	}
	
} // ReportViewMarshaller
