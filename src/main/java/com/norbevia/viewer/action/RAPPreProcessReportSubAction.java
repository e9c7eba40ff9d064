/*
 * Runs the report action processor over the report specification in "ui.spec" before the viewer
 * shows it. Both executeRequest and handleResponse merge conversation parameter values, set the
 * action to runSpecification, write a reportActions command into "cv.actionContext", and then
 * apply it through a ReportActionController. That controller's results go back into the state as
 * the processed spec, "rap.state" and "rap.reportInfo". The command must be in "cv.actionContext"
 * before applyReportActionProcessorChanges reads it; when no command is built, whatever that field
 * already held is applied. executeRequest answers with a no-op response, while handleResponse
 * builds no response and drops action controller failures.
 */
package com.norbevia.viewer.action;

import com.norbevia.rap.controller.INorbeviaServiceRequest;
import com.norbevia.rap.controller.RAPReport;
import com.norbevia.rap.controller.ReportActionController;
import com.norbevia.rap.exceptions.ActionControllerException;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.controller.NorbeviaViewerRAPException;
import com.norbevia.viewer.model.NorbeviaServiceRequest;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.utility.Protect;
import com.norbevia.xts.ext.XTSExt;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class RAPPreProcessReportSubAction extends BuxSubAction {
	public RAPPreProcessReportSubAction(
			INorbeviaViewerState state,
			NorbeviaViewerServiceFactory serviceFactory)
	{
		initialize(state, serviceFactory);
	}
	
	/**
	 * Nothing is prepared here; all the work is done in executeRequest or handleResponse.
	 */
	@Override
	public void prepareRequest() throws NorbeviaViewerException 
	{
	}

	@Override
	protected SOAPResponse executeRequest() throws NorbeviaViewerException 
	{
		SOAPResponse returnSpec;
		
		try
		{
			// Values posted as a "parameters" XML element are merged into the parameter value
			// manager before those taken from the conversation.
			Element parametersElem = (Element)m_state.getObject("parameters");
			if (parametersElem != null)
			{
				m_state.getParameterValueManager().addParametersValues(parametersElem, false);
			}
			ActionHelper.addParameterValuesFromConversation(m_state);
			setupRunOptions();
			buildPreProcessCommand(m_state, m_serviceFactory);
			applyReportActionProcessorChanges();
		}
		catch (ActionControllerException e)
		{
			// An action controller failure becomes the response through ActionHelper, and the
			// no-op response is not built; other NorbeviaViewerExceptions propagate.
			return ActionHelper.handleActionControllerException(e, m_state);
		}
		
		// The reply is a no-op response that carries the "ui.spec" value, read after the processor
		// has run, as the "XMLOutput_reportSpec" object.
		ObjectDefaultAction defaultAction = new ObjectDefaultAction();
		//set the XMLOutput_reportSpec so it will be passed to the viewer.
		m_state.addObject("XMLOutput_reportSpec",m_state.getFormFieldAsString("ui.spec"));
		defaultAction.initialize(m_state, null);
		returnSpec = defaultAction.buildNoOpResponse();
				
		return returnSpec;
	}

	/**
	 * The command is built only when the state is BUX and the spec is non-empty; otherwise
	 * "cv.actionContext" keeps its earlier value. The actions are added in this order: set report
	 * properties, ProcessLockedFilters, the filters from ActionHelper, ProcessSortLabels, an
	 * optional LocalizeLabels, and GetInfo.
	 */
	private void buildPreProcessCommand(INorbeviaViewerState state, NorbeviaViewerServiceFactory serviceFactory) throws NorbeviaViewerException {
				
		String sSpec = state.getFormFieldAsString("ui.spec");
		String preserveTags = state.getFormFieldAsString("ui.preserveRapTags");
		if (state.isBUX() && sSpec.length() > 0)
		{
			Element reportActions = DocumentHelper.createElement("reportActions");
			reportActions.addAttribute("run", "false");
			reportActions.add(BuxAction.createSetReportPropertiesAction());
			final String reportAction = "reportAction";
			final String name = "name";
			Element processLockedFiltersAction = reportActions.addElement(reportAction);
			processLockedFiltersAction.addAttribute(name, "ProcessLockedFilters");
			
			ActionHelper.addFilters(state, reportActions);
			
			Element processSortLabelsAction = reportActions.addElement(reportAction);
			processSortLabelsAction.addAttribute(name, "ProcessSortLabels");
			if (state instanceof NorbeviaViewerDispatcherHandlerState &&
				((NorbeviaViewerDispatcherHandlerState)state).isAddLocalizeLabelsAction())
			{
				// This entry is a bare LocalizeLabels element rather than a reportAction with a
				// name attribute, and it is added only for a dispatcher state that asks for it.
				reportActions.addElement("LocalizeLabels");
			}
			Element getInfoReportAction = reportActions.addElement(reportAction);
			getInfoReportAction.addAttribute(name, "GetInfo");
			// Only the exact string "true" adds a preserveTags child to GetInfo; null or any other
			// value leaves it out.
			if (preserveTags!=null && preserveTags.equals("true")) {
				getInfoReportAction.addElement("preserveTags");
			}
			// The serialized command replaces "cv.actionContext", which
			// applyReportActionProcessorChanges passes to the controller as the actions to apply.
			state.setFormFieldFromString("cv.actionContext", reportActions.asXML());			
			
		}
	}

	/**
	 * Returns false when the controller reports that the caller set run to false, and true
	 * otherwise; the callers in this class ignore the result. An ActionControllerException is
	 * rethrown unchanged, while any other exception is logged and wrapped in a
	 * NorbeviaViewerRAPException that carries the action context.
	 */
	public boolean applyReportActionProcessorChanges() throws NorbeviaViewerException, ActionControllerException	
	{
		String reportSpec = m_state.getFormFieldAsString("ui.spec");
		boolean bRunModifiedSpec = true;
		try
		{
			INorbeviaServiceRequest norbeviaServiceRequest = new NorbeviaServiceRequest(m_state,m_serviceFactory);
			ReportActionController rap = new ReportActionController(norbeviaServiceRequest);
			rap.setViewerDebugLogger(m_state.getDebugLogger());

			String rapState = m_state.getFormFieldAsString("rap.state");
			// A "rap.state" value that does not start with "<" is not raw XML, so it is unwrapped
			// with "sign_unwrap" and web64-decoded first; an empty value is passed on as it is.
			if (rapState.length() > 0 && !rapState.startsWith("<"))
				rapState = XTSExt.web64decode(Protect.cafaction("sign_unwrap", rapState), true);
			rap.setReportActionStateFromString(rapState);

			RAPReport rapReport = new RAPReport(reportSpec);
			rapReport.setParameterUpdateMap(ActionHelper.getRAPParameterUpdateMap(m_state));
			rapReport.setDefaultLocale(NorbeviaViewerDispatcherHandlerState.getContentLocale(m_state));
			rapReport.setProductLocale(NorbeviaViewerDispatcherHandlerState.getProductLocale(m_state));
			
			
			// The action XML is written to the debug log only when debug logging is enabled.
			if (m_state.getDebugLogger().isDebugEnabled())
				m_state.getDebugLogger().logXML(m_state.getFormFieldAsString("cv.actionContext"), "rapAction.xml", true, "rapAction");
			rap.applyActions(rapReport, m_state.getFormFieldAsString("cv.actionContext"));

			setRAPReportToFormField(m_state, rapReport);
			// The controller state after the actions are applied is stored back, so a later
			// request can restore it through setReportActionStateFromString.
			m_state.setFormFieldFromString("rap.state", rap.getReportActionStateAsString());
			bRunModifiedSpec = !rap.getCallerSetRunFalse();
			
			return bRunModifiedSpec;
		}
		catch (ActionControllerException e)
		{
			throw e;
		} catch (Exception e) {
			m_state.getIPFLogger().error(e.getMessage(),e,getClass().getName());
			throw new NorbeviaViewerRAPException(m_state,e,m_state.getFormFieldAsString("cv.actionContext"));
		}

	}

	/**
	 * Marks the request as a runSpecification action; both preprocessing paths call it before the
	 * command is built.
	 */
	protected void setupRunOptions() throws NorbeviaViewerException {
		m_state.setFormFieldFromString("ui.action", "runSpecification");		
	}
	
	/**
	 * Stores the processed DOM as the specification contents. When the report has report info, it
	 * merges that info into the existing "rap.reportInfo" JSON, then writes the result back to
	 * that field and also to the "JSONOutput" object.
	 */
	public static void setRAPReportToFormField(INorbeviaViewerState state, RAPReport rapReport) throws Exception
	{
		state.updateSpecificationContents(rapReport.getDOM().asXML());
		if (rapReport.getReportInfo() != null)
		{
			 String json = rapReport.getReportInfo().updateJSON(state.getFormFieldAsString("rap.reportInfo"));
			 state.setFormFieldFromString("rap.reportInfo", json);
			 state.addObject("JSONOutput", json);
		}
	}

           
    /**
     * Repeats the preprocessing steps of executeRequest, but without the posted "parameters"
     * element and without building a response. An ActionControllerException is swallowed after a
     * non-empty "rapWait" field is cleared, while other exceptions propagate.
     */
    @Override
    public void handleResponse() throws NorbeviaViewerException
    {
        try
        {
            ActionHelper.addParameterValuesFromConversation(m_state);
            setupRunOptions();
            buildPreProcessCommand(m_state, m_serviceFactory);
            applyReportActionProcessorChanges();            
        }
        catch (ActionControllerException e)
        { 
            //We're ignoring the state setting and simply cleaning up. 
            String waitForInternalSetup = m_state.getFormFieldAsString("rapWait");
            if (waitForInternalSetup.length() > 0)
            {
                m_state.setFormFieldFromString("rapWait", ""); 
            }
        }
    }

}
