/*
 * Ends the current report server conversation. prepareRequest packs the conversation as the only
 * argument, and executeRequest sends "release" through the secondary request service. Afterwards
 * it empties "m_tracking" and clears the bus envelope's conversation context; if the request
 * throws, both are left unchanged.
 */
package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.Tracking;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.ConversationMarshaller;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.utility.DebugLogger;

public class ReleaseAction extends SecondaryRequestAction
{
	@Override
	public void prepareRequest() throws NorbeviaViewerException 
	{
		m_arguments = new IArgumentMarshaller[1];
		m_arguments[0] = new ConversationMarshaller(m_state.getConversation());
	}

	@Override
	protected SOAPResponse executeRequest() throws NorbeviaViewerException 
	{
		// The conversation context ID is logged only when tracing is on and the tracking object
		// has a context.
		if (DebugLogger.isTraceEnabled ())
		{
			Tracking t = m_state.getTracking();
			if (t != null && t.getConversationContext() != null)
			{
				DebugLogger.logTrace("Release called for conversation context ID " + t.getConversationContext().getId());
			}
		}
		INorbeviaViewerRequest rsRequest = getSecondaryRequestService();
        SOAPResponse response = rsRequest.executeRequest("release", m_state, m_arguments, "absolute");
        m_state.setFormFieldFromString("m_tracking", "");
        m_state.getBusEnvelope().clearConversationContext();
        return response;
	}


}
