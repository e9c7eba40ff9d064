package com.norbevia.viewer.action;

import com.norbevia.rap.controller.INorbeviaServiceRequest;
import com.norbevia.rap.controller.RAPReport;
import com.norbevia.rap.controller.ReportActionController;
import com.norbevia.rap.exceptions.ActionControllerException;
import com.norbevia.rap.exceptions.NorbeviaServiceRequestAuthException;
import com.norbevia.rap.exceptions.NorbeviaServiceRequestWorkingStatusException;
import com.norbevia.rap.exceptions.UnsupportedSpecificationException;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaServiceRequest;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.utility.MessageManager;

import org.dom4j.Element;

public class GetInfoFromReportSpecAction extends ModifyReportAction {
    
    protected SOAPResponse executeRequest() throws NorbeviaViewerException {

    // create a no-op SOAPResponse to return when no working status occurs.
    ObjectDefaultAction defaultAction = new ObjectDefaultAction();
    defaultAction.initialize(m_state, null);
    SOAPResponse result = defaultAction.buildNoOpResponse();

        try {
            // set custom properties from conversation
    setPropertiesFromConversation();
            // call for more information from RAP
    getInfoFromRAP();
            // return result SOAPResponse
            return result;
        } 
        // the product may be in working status
        catch ( NorbeviaServiceRequestWorkingStatusException statusExeption ) {
            SOAPResponse soapResponse = (SOAPResponse) statusExeption.getCustomValue();
            return soapResponse;
        }
    }
    
    /**
     * Continues processing once a response is received after a "working" status
     *
     * @param soapResponse the response received
     */
    protected SOAPResponse resumeExecution(SOAPResponse soapResponse) throws NorbeviaViewerException {
        Element asyncSpec = null;

        // get the async specification present in the response
        if ( soapResponse.getBusEnvelope() != null ) {
            Element soapBody = soapResponse.getBusEnvelope().getBody();             
            asyncSpec = (Element) soapBody.selectSingleNode(".//*[local-name()='queryResponse']" +
                                                            "//*[local-name()='specification']" +
                                                            "/*[local-name()='value']");       
        } 

        if (asyncSpec != null) { // set form fields and rerun
            m_state.setReportSpecification(asyncSpec.getText());
            
            m_state.setFormFieldFromString("ui.primaryAction", "");                        

            // call for more information from RAP
            try {
                getInfoFromRAP();
            } 
            // the product may be in working status
            catch ( NorbeviaServiceRequestWorkingStatusException statusExeption ) {
                SOAPResponse soapResponseWorkingStatus = (SOAPResponse) statusExeption.getCustomValue();
                return soapResponseWorkingStatus;
            }
        } else {
            // no specification in the response:
            // use getEmptyReportSpec to get a spec with no parameters
            m_state.setFormFieldFromString("ui.spec", getEmptyReportSpec());
        }
        
        return soapResponse;
    }
    
    /**
     * calls RAP in order to get more information about the Report Spec in the ui.spec field
     * 
     * @throws NorbeviaViewerException
     */
    private void getInfoFromRAP() throws NorbeviaViewerException, NorbeviaServiceRequestWorkingStatusException {
        String reportSpec = m_state.getFormFieldAsString("ui.spec");
        try {
            INorbeviaServiceRequest norbeviaServiceRequest = new NorbeviaServiceRequest(m_state, m_serviceFactory);
            ReportActionController rap = new ReportActionController(norbeviaServiceRequest);
            rap.setViewerDebugLogger(m_state.getDebugLogger());
                        
            RAPReport rapReport = new RAPReport(reportSpec);
            rapReport.setDefaultLocale(NorbeviaViewerDispatcherHandlerState.getContentLocale(m_state));
            rapReport.setProductLocale(NorbeviaViewerDispatcherHandlerState.getProductLocale(m_state));
            rap.getInfo(rapReport, m_state.getFormFieldAsString("cv.actionContext"));
            m_state.addObject("JSONOutput", rapReport.getReportInfo().toJSON());
        } catch (ActionControllerException actionException) {
			if (actionException.getCause() instanceof NorbeviaServiceRequestAuthException) {
				NorbeviaViewerException viewerExeption = (NorbeviaViewerException) actionException.getCause().getCause();
				throw viewerExeption;
            }
			else if (actionException.getCause() instanceof NorbeviaServiceRequestWorkingStatusException) {
                // add an empty JSONOutput before rethrowing the working status
		        m_state.addObject("JSONOutput", "");
				NorbeviaServiceRequestWorkingStatusException statusExeption = (NorbeviaServiceRequestWorkingStatusException) actionException.getCause();
				throw statusExeption;
            }
			else if (actionException.getCause() instanceof UnsupportedSpecificationException) {
				// Unsupported specification
				// let the users know their report is invalid.
				NorbeviaViewerException exception = new NorbeviaViewerException(m_state.getBusEnvelope(), MessageManager.convert("IDS_CONTENT_INSERT_ERROR", NorbeviaViewerDispatcherHandlerState.getProductLocale(m_state)), null);
				throw exception;
            }
			else {
                m_state.getIPFLogger().error(actionException.getMessage(), actionException.getClass().getName());
                throw new NorbeviaViewerException(m_state.getBusEnvelope(), actionException.getMessage(), null);
            }
        } catch (Exception e) {
            m_state.getIPFLogger().error(e.getMessage(), e, this.getClass().getName());
            throw new NorbeviaViewerException(m_state.getBusEnvelope(), e.getMessage(), null);
        }
    }
}
