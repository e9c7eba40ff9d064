/*
 * Asks the report service for the current object's context and, once the conversation has
 * finished, releases the report. prepareRequest adds context options to the state, then marshals
 * the object path, parameter values and options in that order. executeRequest sends them as
 * "getObjectContext" and passes the reply through resumeExecution. On status "complete",
 * resumeExecution temporarily switches ui.action to "release", runs a ReleaseAction using the
 * reply's tracking, then restores the earlier action.
 */
package com.norbevia.viewer.action;

import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.model.marshallers.OptionMarshaller;
import com.norbevia.viewer.model.marshallers.ParameterValuesMarshaller;
import com.norbevia.viewer.model.marshallers.SingleSearchPathMarshaller;
import com.norbevia.viewer.view.OutputResponseHelper;

public class GetObjectContextAction extends NorbeviaViewerAction
{
	@Override
	public void prepareRequest() throws NorbeviaViewerException
	{
		// add context options
		ActionHelper.addContextOptions(m_state);
		
		// create arguments
		m_arguments = new IArgumentMarshaller[3];
		m_arguments[0] = new SingleSearchPathMarshaller(m_state.getObjectPath());
		m_arguments[1] = new ParameterValuesMarshaller(m_state.getParameterValueManager().toArray());
		m_arguments[2] = new OptionMarshaller(m_state.getOptionManager().toArray());
	}
	
	@Override
	protected SOAPResponse executeRequest() throws NorbeviaViewerException
	{
		// get the report service
		INorbeviaViewerRequest rsRequest = m_serviceFactory.getService(NorbeviaViewerServiceFactory.REPORTSERVICEREQUEST);

		// execute the request
		SOAPResponse soapResponse = rsRequest.executeRequest("getObjectContext", m_state, m_arguments, "");
		
		// return the result 
		return resumeExecution(soapResponse);
	}

	@Override
	protected SOAPResponse resumeExecution(SOAPResponse soapResponse) throws NorbeviaViewerException 
	{
		String status = soapResponse.getStatus();
		// Both finished statuses enter this branch, but only "complete" triggers the release; any
		// other status is returned untouched.
		if ( "complete".equals( status ) || "conversationComplete".equals( status ) ) {
	
			// release the report if we have finished the action
			if ( "complete".equals( status ) )
			{
				// preserve action
				String originalActionName = m_state.getFormFieldAsString("ui.action"); 

				// Any failure while releasing is swallowed, so the getObjectContext response is
				// still returned to the caller.
				try
				{
					// The tracking is written into the m_tracking form field of the shared state
					// before the release action is loaded from that same state.
					String trackingString = OutputResponseHelper.getTracking( soapResponse );
					m_state.setFormFieldFromString("m_tracking", trackingString );
					
					ActionFactory actionFactory = new ActionFactory(m_serviceFactory);
					m_state.setFormFieldFromString("ui.primaryAction", "release");
					m_state.setFormFieldFromString("ui.action", "release");
					// Both ui.primaryAction and ui.action are set to "release" before loading, and
					// the factory result is cast to ReleaseAction.
					ReleaseAction releaseAction = (ReleaseAction)actionFactory.load("release", m_state);
					releaseAction.execute();
					
				}
				catch ( Exception e ) {}

				// reset action
				m_state.setFormFieldFromString("ui.action", originalActionName);
				
			}
		}
		return soapResponse;
	}
	
	protected boolean insertAsynchReportOutput()
	{
		return false;
	}
}
