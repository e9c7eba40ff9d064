/*
 * Sends a follow-up request on an existing conversation, carrying the conversation, the current
 * parameter values and the options as three arguments. prepareRequest fills m_arguments in that
 * fixed order after setting the context block size. executeRequest sends them with the action name
 * from getAction, which subclasses may override, and "high" as the final argument.
 */
package com.norbevia.viewer.action;

import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.ConversationMarshaller;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.model.marshallers.OptionMarshaller;
import com.norbevia.viewer.model.marshallers.ParameterValuesMarshaller;

public class SecondaryRequestAction extends ReportOutputAction {
	
	protected SOAPResponse executeRequest() throws NorbeviaViewerException {
	
		INorbeviaViewerRequest rsRequest = getSecondaryRequestService();
		
		return rsRequest.executeRequest(getAction(), m_state, m_arguments, "high");
	}

	protected String getAction() {
		return m_state.getAction();
	}

	public void prepareRequest() throws NorbeviaViewerException {

		ActionHelper.setContextBlockSize(m_state);
		m_arguments = new IArgumentMarshaller[3];
		
		// add conversation 
		m_arguments[0] = new ConversationMarshaller(m_state.getConversation());
		
		//add the parameters
		m_arguments[1] = new ParameterValuesMarshaller(m_state.getParameterValueManager().toArray());
		
		//add the options
		m_arguments[2] = new OptionMarshaller(m_state.getOptionManager().toArray());		
		
	}

}
