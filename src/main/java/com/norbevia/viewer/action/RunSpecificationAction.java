/*
 * Builds a runSpecification call to the report service from the viewer's form-field state.
 * prepareRequest first runs report actions over the ui.spec form field when expand/collapse is
 * enabled and cv.id is "RS". It then hands off to doPrepareRequest, which cleans the state and may
 * fill packageBase through a content manager query on modelPath. doPrepareRequest also applies
 * default, parameter, prompt, IROT and output-location options, then packs the specification,
 * parameter values and options into m_arguments. executeRequest sends the m_arguments set during
 * preparation, so preparation must come first, and the request is flagged trusted when the user
 * has the canUseDashboardViewer capability.
 */
package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.rap.controller.INorbeviaServiceRequest;
import com.norbevia.rap.controller.RAPReport;
import com.norbevia.rap.controller.ReportActionController;
import com.norbevia.rap.exceptions.ActionControllerException;
import com.norbevia.rap.exceptions.UnsupportedSpecificationException;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.controller.NorbeviaViewerRAPException;
import com.norbevia.viewer.model.NorbeviaServiceRequest;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.model.NorbeviaViewerRequest;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.AsynchSpecificationMarshaller;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.model.marshallers.OptionMarshaller;
import com.norbevia.viewer.model.marshallers.ParameterValuesMarshaller;
import com.norbevia.viewer.model.marshallers.PropEnumMarshaller;
import com.norbevia.viewer.model.marshallers.SearchPathMultipleObjectMarshaller;

import org.dom4j.Element;

public class RunSpecificationAction extends ReportOutputAction
{
    @Override
    public void	prepareRequest()	throws	NorbeviaViewerException
    {
        // Both conditions must hold. Otherwise the report-action pass is skipped and preparation
        // goes on with ui.spec as it is.
        if(NorbeviaViewerDispatcherHandler.isExpandCollapseEnabled() && "RS".equals(m_state.getFormFieldAsString("cv.id")))
        {
            String reportSpec = m_state.getFormFieldAsString("ui.spec");
            // An empty spec skips only the report-action pass, and doPrepareRequest below still
            // runs.
            if(reportSpec.length() > 0)
            {
                addRAPReportInfoToFormField(reportSpec);
            }
        }
        doPrepareRequest();
    }

    protected void doPrepareRequest() throws NorbeviaViewerException
    {   
        cleanViewerState(); //cleanup of viewer form fields
        
        //if there is no package base but a model path is given, look up the package from content manager
        if ((!"rs".equals(m_state.getResponseFormat())) && (m_state.getFormFieldAsString("modelPath").length() > 0) && (m_state.getFormFieldAsString("packageBase").length() == 0))
        {              	
        	// Asks content manager for the parent of the model path, which is the property
        	// setPackageBase reads. This is skipped for the "rs" response format or when
        	// packageBase is already set.
        	IArgumentMarshaller[] arguments = new IArgumentMarshaller[2];
        	PropEnum[] properties = {PropEnum.parent};        	
        	arguments[0] = new SearchPathMultipleObjectMarshaller(new SearchPathMultipleObject(m_state.getFormFieldAsString("modelPath")));
        	arguments[1] = new PropEnumMarshaller(properties);
        	
        	INorbeviaViewerRequest cmRequest = m_serviceFactory.getService(NorbeviaViewerServiceFactory.CMSERVICEREQUEST);

        	/* perform cm query action */
			SOAPResponse cmResponse = cmRequest.executeRequest("query", m_state, arguments, "");
			// If the response has no parent item of type bus:package, packageBase stays empty and
			// no error is raised.
			setPackageBase(cmResponse);
        } 
            
        // These helpers fill the option and parameter managers in m_state, so they must run before
        // the argument array below is built from those managers.
        ActionHelper.setDefaultOptions(m_state);
        ActionHelper.addParameterValues(m_state);
        ActionHelper.setPromptOption(m_state);
        if (NorbeviaViewerDispatcherHandlerState.isIROTReport(m_state))
            ActionHelper.addIROTOptions(m_state);
        
        ActionHelper.addOutputLocationOption(m_state);
                
        // The order is specification, parameter values, options. doExecuteRequest sends this array
        // as the arguments of runSpecification.
        m_arguments = new IArgumentMarshaller[3];
        m_arguments[0] = new AsynchSpecificationMarshaller(m_state.getSpecification());
        m_arguments[1] = new ParameterValuesMarshaller(m_state.getParameterValueManager().toArray());
        m_arguments[2] = new OptionMarshaller(m_state.getOptionManager().toArray());
    }
     
    @Override
    protected SOAPResponse executeRequest() throws NorbeviaViewerException 
    {  
        return doExecuteRequest();
    }
    
    protected SOAPResponse doExecuteRequest() throws NorbeviaViewerException 
    {
        INorbeviaViewerRequest rsRequest = m_serviceFactory.getService(NorbeviaViewerServiceFactory.REPORTSERVICEREQUEST);

        // The result of doTrustedRequest is passed as the request's last constructor argument, so
        // a subclass that overrides it changes whether this call is made as trusted.
        NorbeviaViewerRequest request = new NorbeviaViewerRequest("runSpecification", m_state, m_arguments, "session", doTrustedRequest());

        return rsRequest.executeRequest(request);
    }   
    
    /**
     * True only when the state's capabilities include canUseDashboardViewer. It is protected, so
     * subclasses can swap in their own rule.
     */
    protected boolean doTrustedRequest()
    {
    	return m_state.getCapabilities().hasCapability("canUseDashboardViewer");
    }
    /**
     * 
     * @param cmResponse response from cm:query request
     */
	public void setPackageBase(SOAPResponse cmResponse) 
	{
		// A missing envelope, body or matching node each leaves packageBase unchanged rather than
		// throwing.
		BIBusEnvelope responseEnvelope= cmResponse.getBusEnvelope();
		
		if(responseEnvelope!=null)
		{
			Element soapBody = responseEnvelope.getBody();
			if (soapBody != null)
			{
				// Only a parent item typed bus:package matches, and only its first searchPath value
				// is used.
				Element packageSearchPathItem = (Element) soapBody.selectSingleNode("./*[local-name()='queryResponse']/*[local-name()='result']/*[local-name()='item']/*[local-name()='parent']/*[local-name()='value']/*[local-name()='item'][@xsi:type='bus:package']/*[local-name()='searchPath']/*[local-name()='value']");
				if(packageSearchPathItem != null)
				{
					// Stores the text of the package's searchPath value as the packageBase form
					// field.
					m_state.setFormFieldFromString("packageBase", packageSearchPathItem.getText());
				}
			}
		}
	}
    
	/**
	 * Runs report actions over the given spec and stores the resulting RAP report in the form
	 * fields. An ActionControllerException caused by UnsupportedSpecificationException leads to
	 * limited interactive mode instead of an error. Any other ActionControllerException rethrows
	 * the cause of its cause as a NorbeviaViewerException, and every other exception is logged and
	 * wrapped in NorbeviaViewerRAPException along with cv.actionContext.
	 */
	protected void addRAPReportInfoToFormField(String reportSpec) throws NorbeviaViewerException
	{
		try
		{						
			INorbeviaServiceRequest norbeviaServiceRequest = new NorbeviaServiceRequest(m_state, m_serviceFactory);
			ReportActionController rap = new ReportActionController(norbeviaServiceRequest);
			rap.setViewerDebugLogger(m_state.getDebugLogger());			
			// Prepare report
			RAPReport rapReport = new RAPReport(reportSpec);
			// Expand/collapse takes precedence and asks only for GetInfo. Otherwise sorting adds
			// ProcessSortLabels plus a GetInfo that includes sort and displayTypeId. With neither,
			// the document is just an empty reportActions element.
			StringBuilder actionContext = new StringBuilder();
			actionContext.append("<reportActions>");
			
			if(NorbeviaViewerDispatcherHandler.isExpandCollapseEnabled())
			{			
				actionContext.append("<reportAction name=\"GetInfo\"></reportAction>");				
			}
			else if(NorbeviaViewerDispatcherHandler.isSortEnabled(m_state))
			{
				actionContext.append("<reportAction name=\"ProcessSortLabels\"></reportAction><reportAction name=\"GetInfo\"><include><sort/><displayTypeId/></include></reportAction>");				
			}
			actionContext.append("</reportActions>");
			
			if (m_state.getDebugLogger().isDebugEnabled())
			{
				m_state.getDebugLogger().logXML(actionContext.toString(),"rapAction.xml",true,"rapAction");
			}
			
			rap.applyActions(rapReport, actionContext.toString());
			// rapReport is written to the form fields only after the actions have been applied to
			// it.
			RAPPreProcessReportSubAction.setRAPReportToFormField(m_state, rapReport);
		}
		catch (ActionControllerException e)
		{			
			if(e.getCause() instanceof UnsupportedSpecificationException)
			{
				// Instead of failing, the spec is dropped so no interactive processing is
				// attempted, and limitedInteractiveMode records the fallback for the viewer.
				m_state.removeFormField("ui.spec");
				m_state.setFormFieldFromString("limitedInteractiveMode", "true");
			}
			else
			{
				throw (NorbeviaViewerException)e.getCause().getCause();
			}			
		} catch (Exception e) 
		{
			// The error is logged before being wrapped, so the original stack trace reaches the
			// IPF log.
			m_state.getIPFLogger().error(e.getMessage(), e, this.getClass().getName());
			throw new NorbeviaViewerRAPException(m_state, e, m_state.getFormFieldAsString("cv.actionContext"));
		}	
	}
}
