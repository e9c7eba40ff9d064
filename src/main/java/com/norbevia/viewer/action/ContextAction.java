package com.norbevia.viewer.action;

import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.SOAPResponse;

/**
 * ContextAction executes the context request, returning the corresponding form which was requested.
 * This is used to pass on what actions are available for the given user and report type.
 */
public class ContextAction extends SecondaryRequestAction
{
	public ContextAction()
	{
		super();
	}

	public void prepareRequest() throws NorbeviaViewerException  
	{ 
		// Context options are added before super.prepareRequest() runs, so anything it prepares
		// from the state already sees them.
		ActionHelper.addContextOptions(m_state);
		super.prepareRequest();
	}

	protected SOAPResponse executeRequest( ) throws NorbeviaViewerException
    {   
	    INorbeviaViewerRequest rsRequest = getSecondaryRequestService();
	
		SOAPResponse soapResponse = rsRequest.executeRequest( "getContext", m_state, m_arguments, "high" );		
	
		// The getContext response goes through resumeExecution rather than being returned
		// directly.
		return resumeExecution(soapResponse);		
    }
	
	
	/**
	 * This method will indicate whether the initial request response 
	 * should be added to the report output asynch cycle.
	 * 
	 * @return true indicates yes, false indicates no
	 */
	protected boolean insertAsynchReportOutput()
	{
		// The context response is never queued into the asynchronous report output cycle.
		return false ;
	}
}
