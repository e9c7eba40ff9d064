package com.norbevia.viewer.action;

import com.norbevia.rap.controller.INorbeviaServiceRequest;
import com.norbevia.rap.controller.RAPReport;
import com.norbevia.rap.controller.ReportActionController;
import com.norbevia.rap.exceptions.ActionControllerException;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.controller.NorbeviaViewerRAPException;
import com.norbevia.viewer.model.NorbeviaServiceRequest;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.utility.Protect;
import com.norbevia.xts.ext.XTSExt;

public class ModifyReportAction extends RunSpecificationAction
{
	/**
	 * Set when the modify should be handed to the forward action instead of running the spec here;
	 * read in runReport.
	 */
	private boolean m_bCallForward = false;
	/**
	 * Starts true and is only ever cleared, by widget.forceRunSpec or by a modification the RAP
	 * reports as unsafe. Once false, the forward path is never taken.
	 */
	private boolean m_bSafeForSecondaryRequest = true;
	public void prepareRequest() throws NorbeviaViewerException
   {
	   //Nothing to prepare for a modify
   }

	protected void cleanViewerState() throws NorbeviaViewerException
	{
		super.cleanViewerState();
		ActionHelper.applyRAPParameterUpdates(m_state);
	}

	protected SOAPResponse executeRequest() throws NorbeviaViewerException
   {
	  boolean bRunTheModifiedSpec = true;
	  try {
		    boolean usedConversationForOptions = false;
		    
		    if ("true".equals(m_state.getFormFieldAsString("widget.forceRunSpec"))){
		    	m_bSafeForSecondaryRequest = false;
		    }
		    
			  // Must run before the forward check below, since it can clear
			  // m_bSafeForSecondaryRequest.
			  bRunTheModifiedSpec = applyReportActionProcessorChanges();
			  
			  
			  if (m_bSafeForSecondaryRequest && 
			  		m_state.getParameterValueManager().containsRAPParameterValues() && 
			  		m_state.getFormFieldAsString("m_tracking").length() > 0 &&
					m_state.getFormFieldAsString("ui.conversation").length() > 0)
			  {
		  	  //need to render a new conversation use forward action
			  	m_bCallForward = true;
			  }else{
				  //modifying from an existing conversation
				  if (m_state.getFormFieldAsString("ui.conversation").length() > 0)
				  {
					  // Run options come from the conversation here, so the BUX run preparation
					  // below is skipped.
					  usedConversationForOptions = true;
					  setPropertiesFromConversation();
					}
				  // The conversation is cleared after its properties are read; setupRunOptions
				  // then sets ui.action to runSpecification.
				  m_state.setFormFieldFromString("ui.conversation", "");
					setupRunOptions();	
					if (bRunTheModifiedSpec && !usedConversationForOptions)
					{
						if ("true".equals(m_state.getFormFieldAsString("bux")))
						{
							m_state.initializeXslRunOptions();
							ActionHelper.prepareForBUXRunRequest(m_state);
						}
					}
			  }
	  }catch(ActionControllerException e)
		{
	  	// Controller exceptions become a response rather than propagating to the caller.
	  	return ActionHelper.handleActionControllerException(e, m_state);
		}
	  
		if (bRunTheModifiedSpec)
		{
				return runReport();	
		}else{
			// The RAP asked not to run. The modified spec is returned as XMLOutput_reportSpec in a
			// no-op response, with no service factory.
			ObjectDefaultAction action = new ObjectDefaultAction();
			m_state.addObject("XMLOutput_reportSpec", m_state.getFormFieldAsString("ui.spec"));
			action.initialize(m_state, null);	
			return action.buildNoOpResponse();
		}
   }	
	
	public SOAPResponse runReport() throws NorbeviaViewerException
	{
		if (m_bCallForward)
		{
	  	// The forward action replaces this one, so parameter updates are applied to the state
	  	// first.
	  	ActionHelper.applyRAPParameterUpdates(m_state);
			// ui.primaryAction is cleared and ui.action set to forward before the action is loaded
			// by that name.
			m_state.setFormFieldFromString("ui.primaryAction", "");
			m_state.setFormFieldFromString("ui.action", "forward");
			ActionFactory af = new ActionFactory(m_serviceFactory);
			INorbeviaViewerAction action = af.load("forward", m_state);
			return action.execute();
		}else{
			doPrepareRequest();
		  return doExecuteRequest();	
		}
	}
	
	public boolean applyReportActionProcessorChanges() throws NorbeviaViewerException, ActionControllerException
	{
	  // Model the specification contents as a specialized DOM.
	  String reportSpec =  m_state.getFormFieldAsString("ui.spec");
	  RAPReport rapReport = new RAPReport(reportSpec);
	  boolean bRunModifiedSpec = true;
		
		try
		{
		  //Set up the RAP !
			INorbeviaServiceRequest norbeviaServiceRequest = new NorbeviaServiceRequest(m_state, m_serviceFactory);
			ReportActionController rap = new ReportActionController(norbeviaServiceRequest);
			rap.setViewerDebugLogger(m_state.getDebugLogger());
			
			//set the rap.state
			String rapState = m_state.getFormFieldAsString("rap.state");
			
			//if the rap_state does not start with a < then assume it is signed and wrapped
			if (rapState.length() > 0 && rapState.startsWith("<")==false  )
			{
				// A non-empty rap.state that is not XML is treated as signed and wrapped; it is
				// unwrapped, then web64-decoded, before the controller reads it. An empty state is
				// passed as is.
				rapState = XTSExt.web64decode( Protect.cafaction("sign_unwrap", rapState) ,true);
			}
			
			rap.setReportActionStateFromString(rapState);			

			//update the rapReport with the parameter information from the viewer
			rapReport.setParameterUpdateMap( ActionHelper.getRAPParameterUpdateMap(m_state) );
			rapReport.setDefaultLocale( NorbeviaViewerDispatcherHandlerState.getContentLocale(m_state) );
			rapReport.setProductLocale(NorbeviaViewerDispatcherHandlerState.getProductLocale(m_state)  );

			if (m_state.getDebugLogger().isDebugEnabled())
			{
				m_state.getDebugLogger().logXML(m_state.getFormFieldAsString("cv.actionContext"), "rapAction.xml", true, "rapAction");
			}
				
			//Finally ! Let the RAP do its thing
			rap.applyActions(rapReport, m_state.getFormFieldAsString("cv.actionContext"));

			//Store the modified report information back in the rapState
			saveReportInfoToState(m_state, rapReport);
			
			//Update the rap.state information in the state
			m_state.setFormFieldFromString("rap.state", rap.getReportActionStateAsString());
			
			//should the viewer run the modified spec as set by the RAP
			bRunModifiedSpec = !rap.getCallerSetRunFalse();

			//if something has changed the reportSpec in a way that could invalidate a conversation, force reRun
			if (rapReport.isReportModificationSafeForSecondaryRequest()==false)
			{
				// Only cleared here, never set back, so one unsafe modification forces a full run.
				m_bSafeForSecondaryRequest = false;
			}
			return bRunModifiedSpec;
		}catch (ActionControllerException e)
		{
			// Rethrown unchanged so executeRequest can turn it into a response. Any other
			// exception is logged and wrapped with the action context.
			throw e;
		}
		catch(Exception e)
		{
			m_state.getIPFLogger().error(e.getMessage(), e, this.getClass().getName());
			throw new NorbeviaViewerRAPException(m_state, e, m_state.getFormFieldAsString("cv.actionContext"));
		}
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.viewer.action.RunSpecificationAction#setupRunOptions()
	 */
	protected void setupRunOptions() throws NorbeviaViewerException
	{
		m_state.setFormFieldFromString("ui.action", "runSpecification");	
	}
	
	public static void saveReportInfoToState(INorbeviaViewerState state, RAPReport rapReport) throws Exception
	{
		  // The modified DOM is written back as the spec before the report info is merged.
		  state.updateSpecificationContents(rapReport.getDOM().asXML());
			if (rapReport.getReportInfo() != null)
			{
				// New report info is merged into the existing rap.reportInfo JSON. The result goes
				// both to the form field and to the JSONOutput object.
				String json = rapReport.getReportInfo().updateJSON( state.getFormFieldAsString("rap.reportInfo") );
				state.setFormFieldFromString("rap.reportInfo", json );
				
				//save the rap.reportInfo in the state so it can be added to the output
				state.addObject("JSONOutput", json);
				
				//mark the report to have reuse results set to false
				if (rapReport.getReportInfo().getShouldDisableReuseResults())
				{
					// Set on the state and on the bus envelope, so both carry reuseResults as
					// false.
					state.setFormFieldFromString("reuseResults", "false");
					state.getBusEnvelope().setFormField("reuseResults", "false");
				}
			}
	}
	/* (non-Javadoc)
	 * @see com.norbevia.viewer.action.NorbeviaViewerAction#doTrustedRequest()
	 */
	protected boolean doTrustedRequest()
	{
		// A request also counts as trusted when the state allows spec modification.
		return super.doTrustedRequest() || m_state.getAllowSpecModification();
	}
	
	static public String getEmptyReportSpec()
	{
    // Minimal report with one empty layout.
    return "<report xmlns=\"http://developer.norbevia.com/schemas/report/6.0/\" expressionLocale=\"en-us\"><layouts><layout/></layouts></report>";
	}
}
