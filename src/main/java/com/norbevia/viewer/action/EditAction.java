/*
 * Builds and sends an edit request for the current query to the report service, and turns certain
 * first-run faults into an upgrade response instead of an error. prepareRequest may first release
 * the conversation, then applies defaults, prompt options and parameter values through
 * ActionHelper, and fills m_arguments with four marshallers. executeRequest sends those arguments,
 * so prepareRequest must run first. executeRequest and prepareRequest both test
 * m_state.getSpecification() for null, which keeps the request type and argument slot 0 in step. A
 * failed request goes to handleAsynchException, which either returns a blank response with the
 * "qsUpgrade" format or rethrows the original exception.
 */
package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.AsynchSpecification;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerBlankResponse;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.ActionMarshaller;
import com.norbevia.viewer.model.marshallers.AsynchSpecificationMarshaller;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.model.marshallers.OptionMarshaller;
import com.norbevia.viewer.model.marshallers.ParameterValuesMarshaller;
import com.norbevia.viewer.model.marshallers.SingleSearchPathMarshaller;

import org.dom4j.Element;

/**
 * @see NorbeviaViewerAction
 * 
 */
public class EditAction extends ReportOutputAction {
    
    public void prepareRequest() throws NorbeviaViewerException  {
        
        // Both conditions must hold: a non-empty ui.conversation and qs.dorelease equal to exactly
        // "true". An empty conversation id never triggers a release.
        if(m_state.getFormFieldAsString("ui.conversation").length() > 0 && "true".equals(m_state.getFormFieldAsString("qs.dorelease"))) 
            releaseConversation();

        ActionHelper.setDefaultOptions(m_state);
        ActionHelper.addParameterValues(m_state);
        ActionHelper.setPromptOption(m_state);
        
        // Only the exact string "true" adds values from the conversation; an empty or any other
        // value skips it.
        if ("true".equals(m_state.getFormFieldAsString("qs.addParameterValues"))) {
            ActionHelper.addParameterValuesFromConversation(m_state);
        }
        
        AsynchSpecification asynchSpecification = m_state.getSpecification();
        // Slot order is fixed: source (specification or search path), command, parameter values,
        // options.
        m_arguments = new IArgumentMarshaller[4]; 
        if (asynchSpecification != null) {
            m_arguments[0] = new AsynchSpecificationMarshaller(asynchSpecification);
        }
        else {            
            m_arguments[0] = new SingleSearchPathMarshaller(m_state.getObjectPath());
        }
        m_arguments[1] = new ActionMarshaller(m_state.getFormFieldAsString("ui.command"));
        // The parameter and option arrays are read only after the ActionHelper calls above, so
        // they reflect whatever those calls changed in m_state.
        m_arguments[2] = new ParameterValuesMarshaller(m_state.getParameterValueManager().toArray());
        m_arguments[3] = new OptionMarshaller(m_state.getOptionManager().toArray());
        
    }

    protected SOAPResponse executeRequest() throws NorbeviaViewerException {
    	AsynchSpecification asynchSpecification = m_state.getSpecification();
    	// Uses the same null test on the specification as prepareRequest. With a specification,
    	// slot 0 holds an AsynchSpecificationMarshaller and "editQuerySpecification" is sent;
    	// without one, slot 0 holds a search path and "editQuery" is sent.
    	String sRequestType = "editQuerySpecification";
    	if (asynchSpecification == null){
    		sRequestType = "editQuery";
    	}
        INorbeviaViewerRequest rsRequest = m_serviceFactory.getService(NorbeviaViewerServiceFactory.REPORTSERVICEREQUEST);
        try {
            return rsRequest.executeRequest(sRequestType, m_state, m_arguments, "session");
        }
        catch(NorbeviaViewerException cve) {
            // The failure is logged even when handleAsynchException later recovers from it.
            m_state.getIPFLogger().error(cve.getMessage(), cve, this.getClass().getName());
            return handleAsynchException(cve);
        }
    }
    
    /**
     * Returns a blank response only for a matching first-run fault; in every other case it
     * rethrows the exception it was given.
     */
    public SOAPResponse handleAsynchException(NorbeviaViewerException norbeviaViewerException) throws NorbeviaViewerException {
        m_state.getIPFLogger().enter("handleAsynchException", this.getClass().getName());
        CMServerBlankResponse exceptionSOAPResponse = null;

        Element faultBody = norbeviaViewerException.getFaultEnvelope().getBody();
        // Recovery is tried only when the fault has a body and qs.firstRun is exactly "true";
        // otherwise control falls through to the rethrow below.
        if(faultBody != null && "true".equals(m_state.getFormFieldAsString("qs.firstRun"))) {

            // Upgrade QS for known report spec error codes; rethrow the NorbeviaViewerException for any other error returned by RS
            Element exceptionNumElement = (Element)faultBody.selectSingleNode("//*[local-name()='exception']/*[local-name()='errorCode']");
            // The XPath matches on local names, so namespace prefixes in the fault do not affect
            // the lookup; no errorCode element means the exception is rethrown.
            if(exceptionNumElement != null) {
                try {
                    Integer exceptionNum = new Integer(exceptionNumElement.getTextTrim());
                    // Example: errorCode "-500102" falls within -500104..-500101 and is upgraded,
                    // as is 901; "-500100" or "902" leaves the response null and is rethrown.
                    if ((exceptionNum.intValue() == 901) || (exceptionNum.intValue() >= -500104 && exceptionNum.intValue() <= -500101)) { 
                        // The form field is set before the blank response is built from m_state.
                        m_state.setFormFieldFromString("cv.responseFormat", "qsUpgrade");
                        exceptionSOAPResponse = new CMServerBlankResponse(m_state);
                    }
                }
                catch(NumberFormatException nfe) {
                    // A non-numeric errorCode is logged, and the original viewer exception is
                    // thrown, not the NumberFormatException.
                    m_state.getIPFLogger().error(nfe.getMessage(), nfe, this.getClass().getName());
                    throw norbeviaViewerException; 
                }
            }
        }
        // A null response covers every unmatched case: no body, not a first run, no errorCode, or
        // a code outside the accepted values.
        if (exceptionSOAPResponse  == null) {
            m_state.getIPFLogger().debug("exceptionSOAPResponse is null !!!", this.getClass().getName());
            throw norbeviaViewerException; }

        // The exit is logged only on the success path; both throws leave without it.
        m_state.getIPFLogger().exit("handleAsynchException", this.getClass().getName());
        return exceptionSOAPResponse;
    }
}
