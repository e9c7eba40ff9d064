/*
 * Emails report output, with form field email.method choosing the route. For "run", the request
 * takes the object search path and is sent as "run" through the delivery service. For any other
 * value it takes the conversation and is sent as "email" through the secondary request service.
 * Both routes also send the parameter values and an options element, which is parsed from the
 * email.options form field.
 */
package com.norbevia.viewer.action;

import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.ConversationMarshaller;
import com.norbevia.viewer.model.marshallers.ElementMarshaller;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.model.marshallers.ParameterValuesMarshaller;
import com.norbevia.viewer.model.marshallers.SingleSearchPathMarshaller;
import com.norbevia.viewer.utility.Protect;
import com.norbevia.viewer.utility.XMLUtility;
import com.norbevia.xts.ext.XTSExt;

import org.dom4j.Document;
import org.dom4j.Element;

public class EmailAction extends SecondaryRequestAction {
	public void prepareRequest() throws NorbeviaViewerException {
	    
		m_state.setFormFieldFromString("m_tracking", "");
		
		//
		// The 'run' method emails from the object path; any other method uses the conversation.
		m_arguments = new IArgumentMarshaller[3];
		// The same method value is read again in executeRequest, so slot 0 always matches the
		// service chosen there.
		String sMethod = getEmailMethod();
		if("run".equals(sMethod)) {
		    m_arguments[0] = new SingleSearchPathMarshaller(m_state.getObjectPath());
		}
		else {
		    m_arguments[0] = new ConversationMarshaller(m_state.getConversation());
		}
		
		m_arguments[1] = new ParameterValuesMarshaller(m_state.getParameterValueManager().toArray());
		
		m_arguments[2] = getEmailOptionsMarshaller();
	}

	/**
	 * Unwraps email.options with Protect.cafaction, decodes it with XTSExt.web64decode, parses it
	 * as XML and wraps the root element. Any failure in these steps, including a parse error, is
	 * rethrown as a NorbeviaViewerException carrying the bus envelope.
	 */
	public IArgumentMarshaller getEmailOptionsMarshaller() throws NorbeviaViewerException {
		ElementMarshaller elementMarshaller = null;
		try {
			String sEmailOptions = m_state
					.getFormFieldAsString("email.options");
			sEmailOptions = XTSExt.web64decode(
					Protect.cafaction("sign_unwrap", sEmailOptions), true);
			
			Document document = XMLUtility.createXMLDocument(sEmailOptions);
			Element emailOptionsNode = document.getRootElement();
			elementMarshaller = new ElementMarshaller(emailOptionsNode);
			
			return elementMarshaller;
		} catch (Exception exception) {
			throw new NorbeviaViewerException(m_state.getBusEnvelope(),
					exception.getLocalizedMessage(), exception);
		}
	}

	public String getEmailMethod() {
		return m_state.getFormFieldAsString("email.method");
	}
	
	protected SOAPResponse executeRequest() throws NorbeviaViewerException {
		String sMethod = getEmailMethod();
		SOAPResponse soapResponse = null;
		INorbeviaViewerRequest request;
		
		// Uses the same "run" test as prepareRequest, so a search-path argument goes to the
		// delivery service and a conversation argument goes to the secondary service.
		if("run".equals(sMethod)) {
    		request = m_serviceFactory.getService(NorbeviaViewerServiceFactory.DELIVERYSERVICEREQUEST);
    	    soapResponse = request.executeRequest("run", m_state, m_arguments, "session");
		}
		else {
            request = getSecondaryRequestService();
            // The email route sends with "high", while the run route sends with "session".
            soapResponse = request.executeRequest("email", m_state, m_arguments, "high");
		}		
		return soapResponse;
	}
}
