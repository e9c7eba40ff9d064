/*
 * Writes a Report as an element typed as a bus report, named item by default or by a QName the
 * caller gives. searchPath and specification, when set, become property elements with a typed
 * value child. parameters is delegated to ParameterValueArrayPropMarshaller, and options goes
 * through marshallOptions. The class only marshals, and any failure inside marshall is rethrown as
 * NorbeviaViewerException.
 */
package com.norbevia.viewer.model.marshallers;

import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.OptionArrayProp;
import com.norbevia.developer.schemas.bibus._3.Report;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerException;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

public class ReportMarshaller implements IArgumentMarshaller
{
	private  Report m_report = null;
	/**
	 * The initializer may use the static constant declared below, because static fields are set
	 * when the class loads, before any instance exists.
	 */
	private  QName m_rootElement = ROOT_ELEMENT_ITEM;

	public ReportMarshaller( 	Report 	report )
	{
		m_report = report;
	}

	public ReportMarshaller( 	Report 	report,
								QName 	rootElement)
	{
		m_report = report;
		m_rootElement = rootElement;
	}

	/**
	 * Element names a caller can pass to the second constructor; ROOT_ELEMENT_ITEM is the default.
	 */
	public static final QName ROOT_ELEMENT_ITEM = DocumentHelper.createQName("item");
	public static final QName ROOT_ELEMENT_OBJECT = DocumentHelper.createQName("object");

	private Report getReport()
	{
		return m_report;
	}

	public void marshall( Element parentNode ) throws NorbeviaViewerException
	{
		Element reportNode = parentNode.addElement(m_rootElement);
		reportNode.addAttribute( SOAPEnvelope.XSI_TYPE,
								 BIBusEnvelope.NS_BUS.getPrefix() + ":report");

		try
		{
			// getReport() is called for every check. A null report fails at the first call, after
			// reportNode was already added, and is rethrown.
			if (getReport().getSearchPath() != null)
			{
				marshallReportProperty(reportNode,"searchPath",getReport().getSearchPath().getValue(),":stringProp");
			}

			if (getReport().getSpecification() != null)
			{
				// specification is typed anyTypeProp on its outer element, but its value child is
				// still typed as an XSD string.
				marshallReportProperty(reportNode,"specification",getReport().getSpecification().getValue(),":anyTypeProp");
			}

			if (getReport().getParameters() != null)
			{
				ParameterValueArrayPropMarshaller parametersMarshaller = new ParameterValueArrayPropMarshaller(getReport().getParameters().getValue());
				parametersMarshaller.marshall(reportNode);
			}

			if (getReport().getOptions() != null)
			{
				marshallOptions(reportNode, getReport().getOptions());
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
	 * Builds a propertyName element typed with the bus prefix plus propertTypeAtribute, holding
	 * one value child with the text. The suffix must start with a colon: with the prefix bus,
	 * :stringProp gives bus:stringProp.
	 */
	private void marshallReportProperty(Element parentNode, String propertyName, String propertyValue, String propertTypeAtribute)
	{
		Element propertyElement = parentNode.addElement(propertyName);
		propertyElement.addAttribute( SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + propertTypeAtribute);
		Element propertyValueElement = propertyElement.addElement("value");
		propertyValueElement.addAttribute( SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
		propertyValueElement.setText(propertyValue);
	}
	
	public void marshallOptions(Element parentNode, OptionArrayProp optionArrayProp) 
	{
		// The options element declares the SOAP-ENC, bus and xsi namespaces as explicit
		// attributes, so the fragment carries its own declarations. When this public method is
		// called directly, its exceptions are not wrapped.
		Element optionsNode = parentNode.addElement("options").
				addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":optionArrayProp").
				addAttribute("xmlns:SOAP-ENC", "http://schemas.xmlsoap.org/soap/encoding/").
				addAttribute("xmlns:" + BIBusEnvelope.NS_BUS.getPrefix(), BIBusEnvelope.NS_BUS.getURI()).
				addAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		
		Element optionsValueNode = optionsNode.addElement("value").
								   addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY).
								   addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":option[]");
			
		// only the first option is written
		OptionMarshaller optionMarshaller = new OptionMarshaller(null);
		Option[] option = optionArrayProp.getValue();
		// An empty option array throws ArrayIndexOutOfBoundsException; from marshall it is
		// rethrown as NorbeviaViewerException.
		optionMarshaller.marshallGenericOptionBoolean(option[0], optionsValueNode);
	}
}
