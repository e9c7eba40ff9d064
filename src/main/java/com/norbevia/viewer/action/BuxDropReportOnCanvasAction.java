package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerResponse;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.utility.MessageManager;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;

/**
 * On drop, the report's default saved output is shown when it can be viewed as is. Otherwise the
 * report runs through the bux action.
 */
public class BuxDropReportOnCanvasAction extends ReportOutputAction
{
	@Override
	public void prepareRequest() throws NorbeviaViewerException
	{
		// Without the canUseDashboardViewer capability, the drop fails before any content query is
		// made.
		if (!m_state.getCapabilities().hasCapability("canUseDashboardViewer"))
		{
			NorbeviaViewerException exception = new NorbeviaViewerException(m_state.getBusEnvelope(), MessageManager.convert("IDS_CONTENT_DISPLAY_ERROR", NorbeviaViewerDispatcherHandlerState.getProductLocale(m_state)), null);
			throw(exception);
		}
		
		// OK to use the closeTheDialogOnException hook because the exception will be converted to JSON and
		// sent back to the client. We don't need a separate window
		m_state.setFormFieldFromString("cv.showFaultPage", "false");		
	}
	
	@Override
	protected SOAPResponse executeRequest() throws NorbeviaViewerException
	{
		// Do a CM query to see if a saved output exists. If it does not, or if the ui.object
		// does not have execute rights we will use the default bux action to display the results
		String outputSearchPath = BuxCMQueryHelper.generateDefaultOutputSearchPath(m_state.getFormFieldAsString("ui.object"));
		CMServerResponse cmResponse = BuxCMQueryHelper.getSavedOutput(m_state, m_serviceFactory, outputSearchPath, BuxCMQueryHelper.CM_QUERY_PROPERTIES_FOR_CURRENT_REPORT); 
		if (shouldViewSavedOutput(cmResponse))
		{
			// fill in ui.object with the results of the CM query. For merged bux report, since a new MRE 
			// is not created for them beause all the BUX prompts have been answered, we do not need to know
			// their object classes.
			m_state.setFormFieldFromString("ui.object", "storeID(\""+cmResponse.getProperty(PropEnum.storeID.getValue(), 1)+"\")");
			
			//Returning results will mean that a subsequent ViewReportAction will skip executing because no ui.spec is set
			return(cmResponse);
		}
		else
		{
			//no redirect, so don't return results. A subsequent ViewReportAction will execute because no results. 
			//However we should set the bux action before that happens so that the correct dispatch behviour will occur
			ActionFactory actionFactory = new ActionFactory(m_serviceFactory);
			// ui.primaryAction must be set before the bux action is loaded and executed, so that
			// dispatch follows the bux behaviour.
			m_state.setFormFieldFromString("ui.primaryAction", "bux");		
			BuxAction buxAction = (BuxAction)actionFactory.load("bux", m_state);
			return(buxAction.execute());
		}		
	}	
	
	/**
	 * True only for a non-null response whose output is not interactive, and whose default portal
	 * action (property index 2) is viewOutput or whose object lacks execute permission.
	 */
	private boolean shouldViewSavedOutput(CMServerResponse cmResponse)
	{
    	if (cmResponse != null) 
    	{
    		String type = null;
    		String dataDescriptor = cmResponse.getProperty(PropEnum.dataDescriptor.getValue(), 1);
    		
    		//check the data descriptor: outputs of type "interactive" have to be executed
    		//rather than viewed as saved output
    		if(dataDescriptor != null && !dataDescriptor.isEmpty())
    		{
    			try 
    			{
					// A descriptor that does not parse as a JSON object leaves type null, so the
					// output is then treated as non-interactive.
					JSONObject dataDescriptorValues = (JSONObject) JSON.parse(dataDescriptor);
					type = (String) dataDescriptorValues.get("type");
				}
    			catch (Exception e) {}
    		}
    		
    		boolean bInteractiveOutput = "interactive".equalsIgnoreCase(type);
    		if(bInteractiveOutput)
    			return(false);
    		
    		// run the report in a separate action if it cannot be used as a saved output without executing it
        	boolean bViewOutput = "viewOutput".equals(cmResponse.getProperty(PropEnum.defaultPortalAction.getValue(), 2));
        	// The permission test is a substring match on cv.objectPermissions.
        	return(bViewOutput || !m_state.getFormFieldAsString("cv.objectPermissions").contains("execute")); 				
    	}
    	return(false);
	}	
}
