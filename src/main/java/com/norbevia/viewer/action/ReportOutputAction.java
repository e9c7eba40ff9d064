/*
 * Shared base for actions that produce report output. resumeExecution turns an interrupted
 * asynchronous response into its output by calling getOutput once the report is ready. The other
 * helpers release a tracked conversation and clear its tracking, fill object properties from a
 * content manager query, and reload parameter values and options from the conversation in
 * "ui.conversation". Subclasses call cleanViewerState and queryContentManager while they prepare
 * their requests.
 */
package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.RunOptionEnum;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerResponse;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.ReportServerRequest;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.ConversationMarshaller;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.model.marshallers.OptionMarshaller;
import com.norbevia.viewer.model.marshallers.ParameterValuesMarshaller;
import com.norbevia.viewer.model.marshallers.PropEnumMarshaller;
import com.norbevia.viewer.model.marshallers.SearchPathMultipleObjectMarshaller;

import org.dom4j.Element;

public abstract class ReportOutputAction extends NorbeviaViewerAction
{
	@Override
    protected boolean insertAsynchReportOutput()
	{
		return false;
	}

	/**
	 * Returns either the given interrupt response or the getOutput response that replaces it; a
	 * missing envelope or body leaves the response unchanged.
	 */
	@Override
	protected SOAPResponse resumeExecution(SOAPResponse soapResponse) throws NorbeviaViewerException
	{
        SOAPResponse soapInteruptResponse = soapResponse;
        Element soapBody;
        
        BIBusEnvelope busEnvelope = soapInteruptResponse.getBusEnvelope();
        if (busEnvelope != null)
        {
            soapBody = busEnvelope.getBody();
            if (soapBody != null)
            {
                INorbeviaViewerRequest rsRequest = getSecondaryRequestService();
                // Defaults to false when the primary request carried no returnOutputWhenAvailable
                // run option.
                Boolean returnOutput = Boolean.FALSE;
                // a report server request that asked for output when available does not fetch it again with getOutput
                Element hasOutput = (Element) (soapBody.selectSingleNode("./*/*[local-name()='result']/*[local-name()='primaryRequest']/*[local-name()='options']/*[local-name()='item']/*[local-name()='name'][@xsi:type='bus:runOptionEnum'][text() = '"+RunOptionEnum.returnOutputWhenAvailable.getValue()+"']/../*[local-name()='value']"));
                if(hasOutput != null){
                	returnOutput = Boolean.valueOf(hasOutput.getText());
                }
                // getOutput is skipped only when the service class is exactly ReportServerRequest
                // and the run already asked for output when available. Any other service class, or
                // an option value of false, goes on to the status check.
                if(!rsRequest.getClass().equals(ReportServerRequest.class) || !returnOutput){
        	        // check status for responseReady
        	        Element asynchDetailReportStatus = (Element) (soapBody.selectSingleNode("./*/*[local-name()='result']/*[local-name()='details']/*[local-name()='item'][@xsi:type='bus:asynchDetailReportStatus']/*[local-name()='status']"));
        	        // Only the status "responseReady" triggers getOutput; any other status, or no
        	        // status, returns the interrupt response.
        	        if(asynchDetailReportStatus != null && "responseReady".equals(asynchDetailReportStatus.getText()))
        	        {
        	            // getOutput is sent the conversation together with empty parameter values
        	            // and empty options.
        	            IArgumentMarshaller[] arguments = new IArgumentMarshaller[3];
    		        	 		
        	            arguments[0] = new ConversationMarshaller(m_state.getConversation());
        	            arguments[1] = new ParameterValuesMarshaller(new ParameterValue[0]);
        	            arguments[2] = new OptionMarshaller(new Option[0]);
        				
        	            // The getOutput response replaces the interupt response. If we are building a fragment,
        	            // we have to let the viewer know we are getting output.
        	            soapInteruptResponse = rsRequest.executeRequest("getOutput", soapInteruptResponse, arguments, "absolute");
        	            // For fragment responses, "ui.action" becomes getOutput and the state is
        	            // attached to the new response.
        	            if("fragment".equals(m_state.getFormFieldAsString("cv.responseFormat")))
        	            {
        	    	        m_state.setFormFieldFromString("ui.action", "getOutput");
        	    	        soapInteruptResponse.setState(m_state);	
        	            }
        	        }
                }
            }
        }
        return soapInteruptResponse;
	}

	/**
	 * Acts only when "m_tracking" is non-empty, by loading the "release" action through
	 * ActionFactory and running it. Any exception, including a failed cast, is logged at info
	 * level and swallowed, so callers carry on either way.
	 */
	protected void releaseConversation ()
	{
		if (m_state.getFormFieldAsString("m_tracking").length() > 0)
		{
			try
			{
				ActionFactory actionFactory = new ActionFactory(m_serviceFactory);
				ReleaseAction release = (ReleaseAction)actionFactory.load("release", m_state);
				release.execute();
			}
			catch (Exception exception)
			{
				m_state.getIPFLogger().info("Caught exception in releaseConversation: " + exception.getMessage(), getClass().getName());
			}
		}
	}

	/**
	 * Runs only when "ui.name" is empty, and asks the content manager for the defaultName of
	 * sSearchPath, copying the properties of a non-null response into the state. A
	 * NorbeviaViewerException from the query itself is only logged as a warning. One from building
	 * the arguments or getting the service is logged as an error and rethrown.
	 */
	protected void queryContentManager(String sSearchPath) throws NorbeviaViewerException
	{
		if (m_state.getFormFieldAsString("ui.name").length() <= 0)
		{
			try
			{
				IArgumentMarshaller[] arguments = new IArgumentMarshaller[2];
				arguments[0] = new SearchPathMultipleObjectMarshaller(new SearchPathMultipleObject(sSearchPath));
				arguments[1] = new PropEnumMarshaller(new PropEnum[] { PropEnum.defaultName });
				INorbeviaViewerRequest cmRequest = m_serviceFactory.getService(NorbeviaViewerServiceFactory.CMSERVICEREQUEST);
                try
                {
                    CMServerResponse cmResponse = (CMServerResponse) cmRequest.executeRequest("query", m_state, arguments, "");
                    if (cmResponse != null)
                    {
                        ActionHelper.addObjectPropertiesToState(m_state, cmResponse);
                    }
                }
                catch (NorbeviaViewerException norbeviaViewerException)
                {
                    // A failed query is only logged.
                    m_state.getIPFLogger().warn(norbeviaViewerException.getMessage(), getClass().getName());
                }				
			}
			catch (NorbeviaViewerException ex)
			{
				m_state.getIPFLogger().error(ex.getMessage(), ex, getClass().getName());
				throw ex;
			}
		}
	}

	/**
	 * The old conversation is released and its tracking cleared before properties are reloaded
	 * from "ui.conversation".
	 */
	protected void cleanViewerState() throws NorbeviaViewerException
	{
		// Release the existing conversation unless it is being reused
		if (canReleaseExistingConversation())
		{
			releaseConversation();
			clearTrackingFromState();
		}

		setPropertiesFromConversation();
	}

	/**
	 * Both reuse flags are compared case-sensitively with "true", so "reuseResults" set to "TRUE"
	 * still allows a release; an empty "m_tracking" never does.
	 */
	public boolean canReleaseExistingConversation()
	{
		return !"true".equals(m_state.getFormFieldAsString("cv.reuseConversation")) &&
			   !"true".equals(m_state.getFormFieldAsString("reuseResults")) &&
			   m_state.getFormFieldAsString("m_tracking").length() > 0;
	}

	/**
	 * Does nothing unless "ui.conversation" is non-empty. Parameter values are reloaded unless the
	 * reuse flag is exactly "false", so an empty flag counts as reuse. A failure loading options
	 * is logged, while a failure loading parameter values propagates.
	 */
	public void setPropertiesFromConversation() throws NorbeviaViewerException
	{
		if (m_state.getFormFieldAsString("ui.conversation").length() > 0)
		{
			if (!"false".equals(m_state.getFormFieldAsString("cv.reUseConversationParameterValues")))
			{
				ActionHelper.addParameterValuesFromConversation(m_state);
			}

			try
			{
				ActionHelper.addOptionsFromConversation(m_state);
			}
			catch (NorbeviaViewerException e)
			{
				m_state.getIPFLogger().error(e.getMessage(), e, getClass().getName());
			}
		}
	}

}
