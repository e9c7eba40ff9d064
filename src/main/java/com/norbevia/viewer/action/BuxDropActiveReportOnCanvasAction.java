package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerResponse;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.utility.MessageManager;

/**
 * Shows the last saved output of an active report rather than running it, and fails when no saved
 * output exists.
 */
public class BuxDropActiveReportOnCanvasAction extends BuxDropReportOnCanvasAction
{
	@Override
	protected SOAPResponse executeRequest() throws NorbeviaViewerException
	{
		// When dragging a bux report that is saved as an output from the active report panel,
		// We want to see the last saved output, so we need to query the search path to find it. 
		CMServerResponse cmResponse = null ;
	
		//search path is populated by the report panel for a saved output and by the OID for the main report
		String savedOutputSearchPath = m_state.getFormFieldAsString("ui.savedOutputSearchPath");
		if (savedOutputSearchPath.length() != 0)
		{
			//this is a saved output
			savedOutputSearchPath = BuxCMQueryHelper.generateDefaultOutputSearchPath(savedOutputSearchPath);
			// A panel-selected saved output is queried with the view properties. The main report
			// below uses the current-report properties.
			cmResponse = BuxCMQueryHelper.getSavedOutput(m_state, m_serviceFactory, savedOutputSearchPath,BuxCMQueryHelper.CM_QUERY_PROPERTIES_FOR_VIEW);
		}
		else
		{
			//main report (we should be guaranteed to have a saved output since the canvas is loaded 
			//on the server for these cases so the action panel and save output will be disabled if there's no saved output)
			savedOutputSearchPath = BuxCMQueryHelper.generateDefaultOutputSearchPath(m_state.getFormFieldAsString("ui.object"));
			cmResponse = BuxCMQueryHelper.getSavedOutput(m_state, m_serviceFactory, savedOutputSearchPath,BuxCMQueryHelper.CM_QUERY_PROPERTIES_FOR_CURRENT_REPORT);		
		}
		
		// A null response means no saved output was found. The message depends on whether a saved
		// widget is being opened or content is being inserted.
		if (cmResponse == null)
		{
            String sErrorMsg = "";
            if(m_state.getFormFieldAsString("widget.openingSavedWidget").equals("true"))
            	sErrorMsg = MessageManager.convert("IDS_CONTENT_DISPLAY_ERROR", NorbeviaViewerDispatcherHandlerState.getProductLocale(m_state));
            else
            	sErrorMsg = MessageManager.convert("IDS_CONTENT_INSERT_ERROR_NO_SAVED_OUTPUT", NorbeviaViewerDispatcherHandlerState.getProductLocale(m_state));
        
            NorbeviaViewerException exception = new NorbeviaViewerException(m_state.getBusEnvelope(), sErrorMsg, null);
            exception.setRetryFlag(false); // don't offer an option for the user to retry the action
            throw(exception);
		}
		
		// fill in ui.object with the results of the CM query. For merged bux report, since a new MRE 
		// is not created for them beause all the BUX prompts have been answered, we do not need to know
		// their object classes.
		
		m_state.setFormFieldFromString("originalReport", m_state.getFormFieldAsString("ui.object"));
		// ui.object must be copied to originalReport before it is overwritten with the output's
		// storeID. In the other order, the reference to the report would be lost.
		m_state.setFormFieldFromString("ui.object", "storeID(\""+cmResponse.getProperty(PropEnum.storeID.getValue(), 1)+"\")");
		
		//Returning results will mean that a subsequent ViewReportAction will skip executing because no ui.spec is set
		return cmResponse;
	}
}
