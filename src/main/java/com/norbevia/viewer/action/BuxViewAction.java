package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerResponse;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.utility.MessageManager;

/**
 * Shows saved output in the dashboard viewer and points ui.object at the stored output.
 */
public class BuxViewAction extends ReportOutputAction{

	public void prepareRequest() throws NorbeviaViewerException
	{
	    // Without the canUseDashboardViewer capability the request fails before the state is
	    // cleaned.
	    if (!m_state.getCapabilities().hasCapability("canUseDashboardViewer"))
	    {
	        NorbeviaViewerException exception = new NorbeviaViewerException(m_state.getBusEnvelope(),
                    MessageManager.convert("IDS_CONTENT_DISPLAY_ERROR",
                            NorbeviaViewerDispatcherHandlerState.getProductLocale(m_state)), null);
            throw exception;
	    }
	    
		//Clear the viewer state before preparing the request
		cleanViewerState();
				
		// Runs after the clean, so the shared preparation sees the cleaned state.
		super.prepareRequest();
	}

    protected SOAPResponse executeRequest() throws NorbeviaViewerException
    {
        CMServerResponse result = null;
        String outputSearchPath = "";
        
        boolean bQueriedBaseReport = false;
        
        //If we have a saved output searchPath then get it and use it to find the ID
        if (m_state.getFormFieldAsString("ui.savedOutputSearchPath").length() > 0)
        {
            // A saved output search path takes precedence over ui.object. Either one goes through
            // the same default-path generation and the same query.
            outputSearchPath = BuxCMQueryHelper.generateDefaultOutputSearchPath(m_state
                    .getFormFieldAsString("ui.savedOutputSearchPath"));
            result = BuxCMQueryHelper.getSavedOutput(
                    m_state,
                    m_serviceFactory,
                    outputSearchPath,
                    BuxCMQueryHelper.CM_QUERY_PROPERTIES_FOR_VIEW);
        }
        else
        {
            // Otherwise derive the output search path from the report object
            outputSearchPath = BuxCMQueryHelper.generateDefaultOutputSearchPath(m_state
                    .getFormFieldAsString("ui.object"));
            result = BuxCMQueryHelper.getSavedOutput(
                    m_state,
                    m_serviceFactory,
                    outputSearchPath,
                    BuxCMQueryHelper.CM_QUERY_PROPERTIES_FOR_VIEW);
        }
        
        // A null result means no saved output was found, and the request ends with an error.
        if (result == null)
        {
            //Set a flag to indicate this error page should enable the toolbar (to allow users to keep browsing)
            m_state.addObject("enableToolbarOnFault", "true");
            
            // If the saved output does not exist, display a error response page
            NorbeviaViewerException exception = new NorbeviaViewerException(m_state.getBusEnvelope(),
                    MessageManager.convert("IDS_CONTENT_DISPLAY_ERROR",
                            NorbeviaViewerDispatcherHandlerState.getProductLocale(m_state)), null);
            throw exception;
        }
        else
        {
            // Point ui.object at the storeID of the saved output
            m_state
                    .setFormFieldFromString(
                            "ui.object",
                            "storeID(\""
                                    + result.getProperty(PropEnum.storeID.getValue(), 1)
                                    + "\")");
        }
        
        // ui.object now names the output by storeID, for example storeID("abc"), rather than the
        // report.
        return result;
    }
}
