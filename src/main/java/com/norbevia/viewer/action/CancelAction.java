/*
 * Sends a cancel request for the current conversation and then decides what to show.
 * prepareRequest wraps the state's conversation as the single argument. executeRequest sends it
 * under the state's action name with "control". If cv.previousSession holds XML, the conversation
 * from that XML is restored and currentPage is run; otherwise a fragment response format runs
 * runIcon. In any other case the cancel response itself is returned.
 */
package com.norbevia.viewer.action;

import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.ConversationMarshaller;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.utility.XMLUtility;

import org.dom4j.Document;
import org.dom4j.Element;

public class CancelAction extends SecondaryRequestAction{
	
	public void prepareRequest() throws NorbeviaViewerException {
		m_arguments = new IArgumentMarshaller[1];			
		m_arguments[0] = new ConversationMarshaller(m_state.getConversation());
	}


	protected SOAPResponse executeRequest() throws NorbeviaViewerException {
		SOAPResponse soapResponse = null;
		INorbeviaViewerRequest rsRequest = getSecondaryRequestService();			
		 soapResponse = rsRequest.executeRequest(m_state.getAction(), m_state, m_arguments, "control");
		
		
		String previousSession = m_state.getFormFieldAsString("cv.previousSession");
		
		ActionFactory actionFactory = new ActionFactory(m_serviceFactory);

		if(previousSession.length()>0) {
			try{
				Document document = XMLUtility.createXMLDocument(previousSession);		
				Element rootNode = document.getRootElement();
				// The old conversation is cleared before ui.conversation is set from the previous
				// session's conversation element.
				m_state.clearConversation();
		
				// A missing conversation element makes conversation null, which ends in the
				// wrapped exception below.
				Element conversation = rootNode.element("conversation");
				m_state.setFormFieldFromString("ui.conversation", conversation.getText());
				m_state.setFormFieldFromString("ui.action", "currentPage");
				clearTrackingFromState();
			}catch (Exception exception){
				// Parsing errors are rethrown wrapped as NorbeviaViewerException.
				NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(m_state.getBusEnvelope(), exception.getMessage(),exception);
				throw norbeviaViewerException;
			}			
			
			// The currentPage action is loaded only after ui.action and ui.conversation have been
			// switched to the restored session.
			PageAction pageAction = (PageAction)actionFactory.load("currentPage", m_state);
			soapResponse = pageAction.execute();		
		}else if("fragment".equals(m_state.getFormFieldAsString("cv.responseFormat"))){
			RunIconAction runIconAction = (RunIconAction)actionFactory.load("runIcon", m_state);
			soapResponse = runIconAction.execute();
		}
		
		return soapResponse;
	}	
}
