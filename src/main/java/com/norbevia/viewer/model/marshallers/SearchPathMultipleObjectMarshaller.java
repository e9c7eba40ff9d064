package com.norbevia.viewer.model.marshallers;

import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import org.dom4j.Element;

/**
 * Marshaller for SearchPathMultipleObject passed by value as an argument of a method
 * If the value of a searchPath is not set, it will set the xsi:nil value to true
 */
public class SearchPathMultipleObjectMarshaller implements IArgumentMarshaller
{
	public static final String BUS_SEARCH_PATH_MULTIPLE_OBJECT_TYPE = BIBusEnvelope.NS_BUS.getPrefix() + ":searchPathMultipleObject";
	
	private SearchPathMultipleObject m_searchPathMultipleObject;
	
	public SearchPathMultipleObjectMarshaller(SearchPathMultipleObject searchPathMultipleObject)
	{
		m_searchPathMultipleObject = searchPathMultipleObject;
	}

	private SearchPathMultipleObject getSearchPathMultipleObject()
	{
		return m_searchPathMultipleObject;
	}
	
	public void marshall(Element parentNode)
	{
		SearchPathMultipleObject searchPath = getSearchPathMultipleObject();

		Element search = parentNode.addElement("searchPath");

		search.addAttribute(SOAPEnvelope.XSI_TYPE, BUS_SEARCH_PATH_MULTIPLE_OBJECT_TYPE);

		// A null SearchPathMultipleObject throws a NullPointerException here. Unlike the single
		// search path marshaller, the wrapper itself is not checked.
		String sValue = searchPath.get_value();

		// Null and empty values both become xsi:nil="true" with no text, so an empty path cannot
		// be told apart from an unset one.
		if (sValue == null || sValue.length() == 0)
		{
			search.addAttribute(SOAPEnvelope.XSI_NIL, "true");
		}
		else
		{
			search.setText(sValue);
		}
	}
}
