/*
 * Extracts one report part from the report spec in ui.spec by building a reportActions XML
 * document and applying it to that spec through the report action controller. executeRequest first
 * sets the prompt run option, then createActions builds the actions and
 * applyReportActionProcessorChanges applies them and stores the resulting report info on the
 * state. The caller gets a blank response, so anything produced travels on m_state rather than in
 * the returned object.
 */
package com.norbevia.viewer.action;

import com.norbevia.rap.controller.INorbeviaServiceRequest;
import com.norbevia.rap.controller.RAPReport;
import com.norbevia.rap.controller.ReportActionController;
import com.norbevia.rap.exceptions.ActionControllerException;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.preprocessor.GODashboardPrepropcessor;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerBlankResponse;
import com.norbevia.viewer.model.NorbeviaServiceRequest;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.model.SOAPResponse;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class BuxExtractReportPartSubAction extends BuxSubAction
{
	/**
	 * initialize binds the state and service factory that every method here reads, so it must run
	 * before executeRequest.
	 */
	public BuxExtractReportPartSubAction(INorbeviaViewerState state, NorbeviaViewerServiceFactory serviceFactory){
		initialize(state, serviceFactory);
	}

	@Override
	public SOAPResponse executeRequest() throws NorbeviaViewerException
	{
		setupRunOptions();
		
		try
		{
			// A controller failure is turned into a response by ActionHelper; any other exception
			// is logged and ui.spec is replaced with the empty report spec, so the request still
			// ends with a blank response.
			applyReportActionProcessorChanges();
		}
		catch (ActionControllerException e)
		{
			return ActionHelper.handleActionControllerException(e, m_state);
		}
		catch (Exception e)
		{
			m_state.getIPFLogger().error(e.getMessage(), e, this.getClass().getName());
			//Something went wrong, lets set the ui.spec to the empty report spec
			m_state.setFormFieldFromString("ui.spec", ModifyReportAction.getEmptyReportSpec());
		}
		return new CMServerBlankResponse(m_state);
	}
	
	/**
	 * Nothing to parse, since executeRequest builds its response locally instead of calling a
	 * service.
	 */
	@Override
	protected void handleResponse() throws NorbeviaViewerException
	{}
	
	public INorbeviaServiceRequest getNorbeviaServiceRequest()
	{
		return new NorbeviaServiceRequest(m_state, m_serviceFactory);
	}
	
	public boolean applyReportActionProcessorChanges() throws ActionControllerException, Exception
	{
		boolean bRunModifiedSpec = true;
		String reportSpec = m_state.getFormFieldAsString("ui.spec");
		Element reportActionsNode = createActions();
		ReportActionController rap = new ReportActionController(getNorbeviaServiceRequest());
		rap.setViewerDebugLogger(m_state.getDebugLogger());
	
		RAPReport rapReport = new RAPReport(reportSpec);
		rapReport.setDefaultLocale(NorbeviaViewerDispatcherHandlerState.getContentLocale(m_state));
		rapReport.setProductLocale(NorbeviaViewerDispatcherHandlerState.getProductLocale(m_state));
		
		if( m_state.getDebugLogger().isDebugEnabled() )
		{
		    m_state.getDebugLogger().logXML(reportActionsNode.asXML(), "rapAction.xml", true, "rapAction");
		}
	
		// applyActions changes rapReport in place, so saveReportInfoToState must come after it to
		// see the modified report.
		rap.applyActions(rapReport, reportActionsNode.asXML());

		// leave some relevant info on the m_state
		ModifyReportAction.saveReportInfoToState(m_state, rapReport);
		// Becomes false only when the controller reports that the caller set run to false.
		bRunModifiedSpec = !rap.getCallerSetRunFalse();

		return(bRunModifiedSpec);
	}
	
	private Element createActions() throws NorbeviaViewerException, ActionException
	{
		String reportPartId = m_state.getFormFieldAsString("reportpart_id");
		String flexParamProperties = m_state.getFormFieldAsString("flexParamProperties");
		
		Element reportActionsNode = DocumentHelper.createElement( "reportActions" ) ;
		//This action needs to be first, so we will create it outside of the action section
		reportActionsNode.add(createSetReportPropertiesAction());
		// The part to extract is named by the reportpart_id form field, written as the text of an
		// id child element.
		Element extractReportActionNode = reportActionsNode.addElement("reportAction").addAttribute("name", "ExtractReportPart");
		extractReportActionNode.addElement("id").setText(reportPartId);
		
		//let the dashboard preprocessor add actions for the flex param properties
		if(flexParamProperties != null && flexParamProperties.length() > 0)
		{
			String objectClass = m_state.getFormFieldAsString("ui.objectClass");
			String reportSpec = m_state.getFormFieldAsString("ui.spec");
			GODashboardPrepropcessor gdPreprocessor = new GODashboardPrepropcessor(m_state, flexParamProperties, reportPartId, reportSpec);
			// Later actions are appended to whatever evaluate returns, while
			// extractReportActionNode still points at the element created above.
			reportActionsNode = gdPreprocessor.evaluate(reportActionsNode);
			
			// For analysis objects the extract action also gets an ANSUpgrade child, set to
			// crosstab or chart from what the preprocessor found.
			if("analysis".equals(objectClass))
			{
				Element ansUpgradeElement  = extractReportActionNode.addElement("ANSUpgrade");
				ansUpgradeElement.setText( gdPreprocessor.isCrosstab() ? "crosstab" : "chart") ;
			}
		}
		
		if( m_changedContentLocale )
		{
			reportActionsNode.addElement("reportAction").addAttribute("name", "ChangeLocale");
		}
		
		// ProcessLockedFilters is added before the filters from ActionHelper, and GetInfo goes
		// last so the saved info reflects every earlier change.
		Element processLockedFiltersAction = reportActionsNode.addElement("reportAction");
		processLockedFiltersAction.addAttribute( "name", "ProcessLockedFilters" ) ;
		ActionHelper.addFilters(m_state, reportActionsNode);
		//add a GetInfo action to save info on the state based on the modified report
		Element getInfoReportAction = reportActionsNode.addElement("reportAction");
		getInfoReportAction.addAttribute( "name", "GetInfo" ) ;
		return reportActionsNode;
	}
	
	private void setupRunOptions() throws NorbeviaViewerException
	{
		// Applies only when all three hold: no gdPromptAnswers, globalPromptMatched is not the
		// Boolean.TRUE instance (a reference comparison), and no prompt option exists; for example
		// executionPrompt "true" then yields run.prompt "true".
		if 
		(
			m_state.getFormFieldAsString("gdPromptAnswers").length() == 0 && 
			m_state.getObject("globalPromptMatched") != Boolean.TRUE && 
			m_state.getOptionManager().getOption("prompt") == null
		)
		{
			//set the prompt option based on the user defined execution prompt setting
			m_state.getOptionManager().addOption("run.prompt", m_state.getFormFieldAsString("executionPrompt"));
		}
    }
}
