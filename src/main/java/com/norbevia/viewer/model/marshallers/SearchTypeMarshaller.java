package com.norbevia.viewer.model.marshallers;

import com.norbevia.developer.schemas.bibus._3.ClassEnum;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/*
*  Marshaller for the SearchType attribute of searchParent or search
* Attribute: searchType
* Example:
* <searchType xsi:type="bibus:classEnum">search</searchType> 
*
*/
public class SearchTypeMarshaller implements IArgumentMarshaller
{
	// Constants for tag searchType
    public static final String BUS_CLASS_ENUM = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "classEnum";
    /**
     * This element name is qualified with the bus namespace. The names built from plain strings in
     * the other marshallers are not.
     */
    public static final QName BUS_SEARCH_TYPE = DocumentHelper.createQName("searchType", BIBusEnvelope.NS_BUS); 

    private ClassEnum m_class = null;

    public SearchTypeMarshaller(ClassEnum className)
	{
		m_class = className;
	}

    /**
     * Get the ClassEnum
     * @return The ClassEnum
     */
    private ClassEnum getClassEnum()
	{
		return m_class;
	}

	/**
	 * Add the searchType element to the node
	 * @param parentNode This represents the root node for marshalling
	 */
	public void marshall(Element parentNode)
    {
        ClassEnum classEnum = getClassEnum();

        // Append the SearchType node
        Element searchType = parentNode.addElement(BUS_SEARCH_TYPE);

        // Set the type attribute
        searchType.addAttribute(SOAPEnvelope.XSI_TYPE, BUS_CLASS_ENUM);

        // A null enum, a null value and an empty value all produce xsi:nil="true" instead of text.
        if (classEnum == null || classEnum.getValue() == null ||
        	      classEnum.getValue().length() == 0)
        {
        	searchType.addAttribute(SOAPEnvelope.XSI_NIL, "true");
        }
        else
        {
        	searchType.setText(classEnum.getValue());
        }
    }
	
	public ClassEnum unmarshall(Element searchType)
	{
		// The element text is parsed as it is, and xsi:nil is not checked. A nil element passes
		// its empty text to fromString.
		return ClassEnum.fromString(searchType.getText());
	}
	
}
