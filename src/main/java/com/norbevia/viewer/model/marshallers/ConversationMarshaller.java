/*
 * Builds the SOAP-encoded conversation element for an asynchronous request and parses such an
 * element back into an AsynchRequest. Marshalling writes name, object path, parameters, options,
 * specification array and state data in that order. It hands the path, parameters and options to
 * SingleSearchPathMarshaller, ParametersMarshaller and OptionMarshaller, and each specification
 * item to AsynchSpecificationMarshaller. Unmarshalling looks up each child by name, so child order
 * does not matter, and an absent child leaves its field unset. The request is fixed at
 * construction; unmarshall never reads it, so an instance built with null serves for parsing.
 */
package com.norbevia.viewer.model.marshallers;

import com.norbevia.developer.schemas.bibus._3.AsynchRequest;
import com.norbevia.developer.schemas.bibus._3.AsynchSpecification;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.developer.schemas.bibus._3.XmlEncodedXML;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerException;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Writes an AsynchRequest as a bus:conversation element and reads one back. Any exception in
 * either direction is rethrown as a NorbeviaViewerException.
 */
public class ConversationMarshaller implements IArgumentMarshaller {

	
	/**
	 * Qualified names in the bus namespace for the conversation element and two of its children;
	 * the name child uses BUS_NAME from IArgumentMarshaller.
	 */
	public static final QName BUS_CONVERSATION = DocumentHelper.createQName("conversation", BIBusEnvelope.NS_BUS);
	public static final QName BUS_STATEDATA = DocumentHelper.createQName("stateData", BIBusEnvelope.NS_BUS);
	public static final QName BUS_SPECIFICATION = DocumentHelper.createQName("specification", BIBusEnvelope.NS_BUS);
    /**
     * The next three constants are xsi:type strings built as the bus prefix, a colon and a type
     * name, so they follow whatever prefix BIBusEnvelope.NS_BUS declares.
     */
    public static final String BUS_ASYNCH_REQUEST = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "asynchRequest";	
    public static final String BUS_ASYNCH_SPECIFICATION_ARRAY = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "asynchSpecification[]";
    public static final String BUS_XMLENCODED_XML = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "xmlEncodedXML";
    
    /**
     * Request to serialize; when null, marshall adds nothing at all to the parent.
     */
    private AsynchRequest m_asynchRequest = null;
    
    public ConversationMarshaller(AsynchRequest asynchRequest) {
    	m_asynchRequest = asynchRequest;
    }
    
    private AsynchRequest getAsynchRequest() {
    	return m_asynchRequest;
    }

    public void marshall(Element parentNode) throws NorbeviaViewerException {
    	try {
    		AsynchRequest asynchRequest = getAsynchRequest();
    		if (asynchRequest == null){
    			return;
    		}
    		
    		Element busConversation = parentNode.addElement(BUS_CONVERSATION); 
	        busConversation.addAttribute(SOAPEnvelope.XSI_TYPE, BUS_ASYNCH_REQUEST);
	        // A null name marks the whole conversation xsi:nil, and none of the other children are
	        // written, even if the request holds a path, parameters or a specification.
	        if (asynchRequest.getName() == null) {
	        	busConversation.addAttribute(SOAPEnvelope.XSI_NIL, "true");
	        }
	        else {
	        	Element conversationName = busConversation.addElement(BUS_NAME);
	        	conversationName.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
	        	conversationName.setText(asynchRequest.getName());
	        
	        	// Each nested marshaller appends directly under busConversation, so the calls
	        	// below fix the order of the children in the output.
	        	SingleSearchPathMarshaller singleSearchPathMarshaller = new SingleSearchPathMarshaller(asynchRequest.getObjectPath());
	        	singleSearchPathMarshaller.marshall(busConversation);
	        	
	        	ParametersMarshaller parametersMarshaller = new ParametersMarshaller(asynchRequest.getParameters());
	        	parametersMarshaller.marshall(busConversation);
	        	
	        	OptionMarshaller optionMarshaller = new OptionMarshaller(asynchRequest.getOptions());
	        	optionMarshaller.marshall(busConversation);
	        	
	        	// The specification array element is written even when the request has no
	        	// specification; a null array yields an empty element carrying only the array
	        	// attributes.
	        	Element busAsynchSpecification = busConversation.addElement(BUS_SPECIFICATION);
	        	busAsynchSpecification.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
	        	busAsynchSpecification.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BUS_ASYNCH_SPECIFICATION_ARRAY);
	        	AsynchSpecification[] asynchSpecification = asynchRequest.getSpecification();
	        	if(asynchSpecification!=null) {
	        		int iArraySize = asynchSpecification.length;
	        		for(int iIndex = 0; iIndex < iArraySize; iIndex++) {
	        		    // A fresh marshaller per item, built with null, is used only for its type
	        		    // lookup and value writer. For a two-entry array the loop adds two item
	        		    // elements, each typed by the class of its entry.
	        		    AsynchSpecificationMarshaller asynchSpecificationMarshaller = new AsynchSpecificationMarshaller(null);
	        			Element item = busAsynchSpecification.addElement("item");
	                     // fill in the type
	        			item.addAttribute(SOAPEnvelope.XSI_TYPE, asynchSpecificationMarshaller.getSpecificationType(asynchSpecification[iIndex].getClass()) );
	        			asynchSpecificationMarshaller.marshallSpecification(asynchSpecification[iIndex].getValue(),item);
	        		}
	        	}
	        	
	        	Element busStateData = busConversation.addElement(BUS_STATEDATA);
	        	busStateData.addAttribute(SOAPEnvelope.XSI_TYPE, BUS_XMLENCODED_XML);
	        	// Null state data and an empty value string are treated alike and produce xsi:nil
	        	// instead of an empty text node.
	        	if (asynchRequest.getStateData() == null || asynchRequest.getStateData().get_value().length() <= 0) {
	        		busStateData.addAttribute(SOAPEnvelope.XSI_NIL, "true");
	        	} 
	        	else {
	        		busStateData.setText(asynchRequest.getStateData().get_value());
	        	}
	        }
    	}
    	catch (Exception ex) {
    		// Any failure, including one thrown by a nested marshaller, is rethrown with its
    		// message and the original exception kept as the cause.
    		NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null, ex.getMessage(), ex);
    		throw norbeviaViewerException;		
    	}
    }
    
    public AsynchRequest unmarshall(Element asynchRequestNode) throws NorbeviaViewerException{
    	try {
    		AsynchRequest asynchRequest = new AsynchRequest();
    		// The name child is matched by its bus-qualified name; the remaining children are
    		// looked up by plain local name.
    		Element conversationNameNode = asynchRequestNode.element(BUS_NAME);
    		if(conversationNameNode != null) {
    			asynchRequest.setName(conversationNameNode.getText());			
    		}
    		Element singleSearchPathNode = asynchRequestNode.element("objectPath");
    		if(singleSearchPathNode != null) {
    			SingleSearchPathMarshaller singleSearchPathMarshaller = new SingleSearchPathMarshaller(null);
    			SearchPathSingleObject objectPath = singleSearchPathMarshaller.unmarshall(singleSearchPathNode);
    			asynchRequest.setObjectPath(objectPath);
            }
    		Element parameterValuesNode = asynchRequestNode.element("parameters");
            if(parameterValuesNode != null) {
                ParametersMarshaller parametersMarshaller = new ParametersMarshaller(null);
                ParameterValue[] parameterValues = parametersMarshaller.unmarshall(parameterValuesNode);
                asynchRequest.setParameters(parameterValues);
            }
            Element optionsNode = asynchRequestNode.element("options");
            if(optionsNode != null) {
                OptionMarshaller optionMarshaller = new OptionMarshaller(null);
                Option[] options = optionMarshaller.unmarshall(optionsNode);
                asynchRequest.setOptions(options);
            }
            Element specification = asynchRequestNode.element("specification");
            if(specification != null) {
            	AsynchSpecificationMarshaller asynchSpecificationMarshaller = new AsynchSpecificationMarshaller(null);
            	// Every child element of specification counts as one entry, in document order, so
            	// the array length equals the number of child elements and an empty specification
            	// yields a zero-length array.
            	List asynchSpecificationList = specification.elements();
            	int iNumberOfSpecifications = asynchSpecificationList.size();
            	AsynchSpecification[] asynchSpecification = new AsynchSpecification[iNumberOfSpecifications];
            	for (int iIndex = 0; iIndex < iNumberOfSpecifications; iIndex++) {
            		asynchSpecification[iIndex] = asynchSpecificationMarshaller.unmarshall((Element)asynchSpecificationList.get(iIndex));
            	}
            	asynchRequest.setSpecification(asynchSpecification);
            }
            Element stateDataNode = asynchRequestNode.element("stateData");
            if(stateDataNode != null) {
            	XmlEncodedXML xmlEncodedXML = new XmlEncodedXML();
            	// The text is stored as-is, so a nil stateData comes back as an empty value, which
            	// marshall turns into xsi:nil again.
            	xmlEncodedXML.set_value(stateDataNode.getText());
            	asynchRequest.setStateData(xmlEncodedXML);
            }
            	
            return asynchRequest;    		    		
    	}
    	catch (Exception ex) {
    		NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null, ex.getMessage(), ex);
    		throw norbeviaViewerException;
    		}
	} 
    
}
