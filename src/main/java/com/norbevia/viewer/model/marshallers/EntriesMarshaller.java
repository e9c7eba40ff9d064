/*
 * Serializes an array of ClassEnum values as a SOAP-encoded entries array and rebuilds the array
 * from such an element. Each value becomes one item whose text is the enum's string value, and
 * unmarshall reverses this with ClassEnum.fromString.
 */
package com.norbevia.viewer.model.marshallers;

import com.norbevia.developer.schemas.bibus._3.ClassEnum;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerException;

import java.util.List;

import org.dom4j.Element;

public class EntriesMarshaller implements IArgumentMarshaller {

    /**
     * Item type string built from the bus prefix, while the arrayType attribute below uses a
     * literal "bus:" prefix.
     */
    public static final String BUS_CLASS_ENUM = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "classEnum";
    
    private ClassEnum[] m_classEnums = null;

    public EntriesMarshaller (ClassEnum[] classEnum) {
    	m_classEnums = classEnum;
    	}

    private ClassEnum[] getClassEnums() {
    	return m_classEnums;
    } 
    
    public void marshall(Element parentNode) throws NorbeviaViewerException {
        Element entriesNode = parentNode.addElement("entries");
        entriesNode.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
        entriesNode.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, "bus:classEnum[]");
        
        ClassEnum[] classEnums = getClassEnums();
        // A null array still produces an empty entries element with its array attributes.
        if (classEnums != null) {
	        for (int iIndex = 0; iIndex < classEnums.length; iIndex++) {
	            ClassEnum classEnum = classEnums[iIndex]; 
	            Element item = entriesNode.addElement("item");
	            item.addAttribute(SOAPEnvelope.XSI_TYPE, BUS_CLASS_ENUM);
	            // A null entry in the array throws a NullPointerException here; marshall has no
	            // try block, so it is not converted to a NorbeviaViewerException.
	            item.setText(classEnum.getValue());
	        }
        }
    }
    
    public ClassEnum[] unmarshall(Element entriesNode) throws NorbeviaViewerException {
		ClassEnum[] classEnums = null;
        
		try {
			// Each child element becomes one ClassEnum, in order. Text that fromString rejects
			// ends in a NorbeviaViewerException.
			List classEnumList = entriesNode.elements();
			int iNumberOfClassEnums = classEnumList.size();
			// An entries element with no children gives a zero-length array rather than null.
			classEnums = new ClassEnum[iNumberOfClassEnums];
			for (int iIndex = 0; iIndex < iNumberOfClassEnums; iIndex++) {
				Element currentClassEnum = (Element)classEnumList.get(iIndex);
				classEnums[iIndex] = ClassEnum.fromString(currentClassEnum.getText());
			}	
			return classEnums;
		}
		catch (Exception e) {
			NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null, e.getMessage(), e);
			throw norbeviaViewerException;
		}
    }
}
