package com.norbevia.viewer.action;

import com.norbevia.rap.controller.INorbeviaServiceRequest;
import com.norbevia.rap.controller.RAPReport;
import com.norbevia.rap.controller.ReportActionController;
import com.norbevia.rap.exceptions.ActionControllerException;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerBlankResponse;
import com.norbevia.viewer.model.NorbeviaServiceRequest;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.model.SOAPResponse;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Main job of this class is to change the report spec as requested by the
 * user.
 * 
 * Extends {@link BuxSubAction}, calling <code>initialize</code> and
 * <code>executeRequest</code> to change the BUX process flow.
 * 
 *
 */
public class BuxChangeContentLocaleSubAction extends BuxSubAction{

	/**
	 * Constructor
	 * @param state INorbeviaViewerState
	 * @param norbeviaViewerServiceFactory NorbeviaViewerServiceFactory for getting services
	 * 	used for RAP requests
	 */
	public BuxChangeContentLocaleSubAction(INorbeviaViewerState state, NorbeviaViewerServiceFactory norbeviaViewerServiceFactory)
	{
		// initialize sets the m_state and m_serviceFactory fields that the other methods read.
		initialize(state, norbeviaViewerServiceFactory);
	}
	
	/**
	 * Execute the request
	 * @see com.norbevia.viewer.action.BuxSubAction#executeRequest()
	 */
	@Override
	public SOAPResponse executeRequest() throws NorbeviaViewerException	{
		//No new request here, just dong the work in this step
		return applyReportActionProcessorChanges();
		
	}
	
	/**
	 * Get the service request needed to do the work
	 */
	public INorbeviaServiceRequest getNorbeviaServiceRequest() {
		return new NorbeviaServiceRequest(m_state, m_serviceFactory);
	}

	/**
	 * Do not need a handle response step here, passthrough
	 * @see com.norbevia.viewer.action.BuxSubAction#handleResponse()
	 */
	@Override
	protected void handleResponse() throws NorbeviaViewerException {
	}
	
	/**
	 * applyReportActionProcessorChanges main change to the report spec, uses 
	 * report action processor to do the change and stores the new spec in BUX
	 * @return
	 * @throws NorbeviaViewerException
	 */
	public SOAPResponse applyReportActionProcessorChanges() 
			throws NorbeviaViewerException{
		// The spec is read before the try, so a failure can still replace ui.spec.
		String reportSpec = m_state.getFormFieldAsString("ui.spec");
		try {
			Element reportActionsNode = createActions();
			ReportActionController rap = new ReportActionController(getNorbeviaServiceRequest());
			rap.setViewerDebugLogger(m_state.getDebugLogger());
			RAPReport rapReport = new RAPReport(reportSpec);
			// The ChangeLocale action carries no locale of its own. The locales set on the report
			// here are the only locale inputs.
			rapReport.setDefaultLocale(NorbeviaViewerDispatcherHandlerState.getContentLocale(m_state));
			rapReport.setProductLocale(NorbeviaViewerDispatcherHandlerState.getProductLocale(m_state));
			if (m_state.getDebugLogger().isDebugEnabled())
			{
				m_state.getDebugLogger().logXML(reportActionsNode.asXML(), 
											    "rapAction.xml", 
										   		true, 
										   		"rapAction - Change locale");
			}
			// The actions change rapReport, and the next line saves the changed report into state.
			rap.applyActions(rapReport, reportActionsNode.asXML());
			//store the new spec in BUX
			ModifyReportAction.saveReportInfoToState(m_state, rapReport);
		} catch (ActionControllerException e)
		{
			// Controller failures are turned into the response returned to the caller.
			return ActionHelper.handleActionControllerException(e, m_state);
		} catch (Exception e) {
			m_state.getIPFLogger().error(e.getMessage(),e,this.getClass().getName());
			m_state.setFormFieldFromString("ui.spec",reportSpec);
		}
		return new CMServerBlankResponse(m_state);
	}
	
	/**
	 * Create the formated xml required by RAP
	 * @return Formatted element for RAP
	 */
	private Element createActions(){
		// This builds a single reportAction named ChangeLocale with no parameters.
		Element reportActionsNode = DocumentHelper.createElement("reportActions");
		Element reportObj = reportActionsNode.addElement("reportAction");
		reportObj.addAttribute("name", "ChangeLocale");
		return reportActionsNode;
		
	}
}
