package com.norbevia.viewer.model.marshallers;

import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * This class takes care of marshalling Search Paths represented by 
 * the schema type SearchPathSingleObject out to its XML representation. 
 *
 */
public class SingleSearchPathMarshaller implements IArgumentMarshaller
{

	// Constants for tag searchPathSingleObject
	public static final String BUS_SEARCH_PATH_SINGLE_OBJECT = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "searchPathSingleObject";
		
	// Constants for attribute objectPath. This is the default - may be overriden by var m_qName
	public static final QName BUS_OBJECT_PATH = DocumentHelper.createQName("objectPath", BIBusEnvelope.NS_BUS);
	
	// Constants for attribute parentPath
	public static final QName BUS_PARENT_PATH = DocumentHelper.createQName("parentPath");

	private SearchPathSingleObject m_searchPath = null;
	/**
	 * This is the default element name. The two-argument constructor replaces it, for example with
	 * BUS_PARENT_PATH, which has no namespace.
	 */
	private QName m_qName = BUS_OBJECT_PATH;

	/**
	 * Marshall a single search path
	 */
	public SingleSearchPathMarshaller(SearchPathSingleObject searchPath)
	{
		m_searchPath = searchPath;
	}

	public SingleSearchPathMarshaller(SearchPathSingleObject searchPath, QName qName)
	{
		m_searchPath = searchPath;
		m_qName = qName;
	}
		

	/**
	 * Get the path to the object in Norbevia Connection
	 * @return The path to the object in the cmm that this
	 * marshaller was constructed to marshall.
	 */
	private SearchPathSingleObject getSearchPath()
	{
		return m_searchPath;
	}


	public void marshall(Element parentNode)
	{
		SearchPathSingleObject searchPath = getSearchPath();

		Element objectPath = parentNode.addElement(m_qName);

		objectPath.addAttribute(SOAPEnvelope.XSI_TYPE, BUS_SEARCH_PATH_SINGLE_OBJECT);

		// A null wrapper, a null value or an empty value all produce xsi:nil="true". So unlike the
		// multiple-object marshaller, a null searchPath is accepted.
		if (searchPath == null || searchPath.get_value() == null || searchPath.get_value().length() == 0)
		{
			objectPath.addAttribute(SOAPEnvelope.XSI_NIL, "true");
		}
		else
		{
			objectPath.setText(searchPath.get_value());
		}
	}
	
	public SearchPathSingleObject unmarshall(Element searchPathNode)
	{
		SearchPathSingleObject searchPath = new SearchPathSingleObject();
		// No nil check is made. An element written as nil comes back with an empty string value
		// rather than null, so the round trip does not restore null.
		searchPath.set_value(searchPathNode.getText());
		
		return searchPath;
	}
	
	
}
