/*
 * Answers a download request with a JSON object whose "status" field is always set. While the
 * status is working or stillWorking (case-insensitive), the object carries the parameters the
 * client needs to send a wait request in this same response format. For any other status it
 * carries a download URL instead. handleFault reports "authenticationFault" or "fault" together
 * with the fault envelope's XML.
 */
package com.norbevia.viewer.view;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.utility.IPFLogger;
import com.norbevia.viewer.view.helper.DownloadObject;
import com.ibm.json.java.JSONObject;

public class DownloadObjectJSONOutput extends JSONOutput {

	public void generateText(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) {
		try {
			JSONObject jsonResponse = new JSONObject();
			
			String status = actionResponse.getStatus();
			
			jsonResponse.put("status", status);
		
			if("working".equalsIgnoreCase(status) || "stillWorking".equalsIgnoreCase(status)){
				// The wait request carries tracking, conversation, primaryAction and actionState
				// back, so the next call continues the same server request.
				JSONObject waitParameters = new JSONObject();
			
				waitParameters.put("b_action", "norbeviaViewer");
				waitParameters.put("ui.action", "wait");
				waitParameters.put("cv.responseFormat", "downloadObjectJSON");
				waitParameters.put("m_tracking", OutputResponseHelper.getTracking(actionResponse));		
				waitParameters.put("ui.conversation", OutputResponseHelper.getConversation(actionResponse));
				waitParameters.put("ui.primaryAction", actionResponse.getFormFieldAsString("ui.primaryAction")); 
				waitParameters.put("cv.actionState", actionResponse.getFormFieldAsString("cv.actionState"));
				
				jsonResponse.put("parameters", waitParameters);
				
			} else {
				jsonResponse.put("url", DownloadObject.generateDownloadUrl(actionResponse));
			}

			// Appending is the last step, so if anything above throws, the exception is only
			// logged and nothing is added to sbOutput.
			sbOutput.append(jsonResponse.toString());
			
		} catch (Exception exception) {
			IPFLogger.getInstance().error(exception.getLocalizedMessage(), DownloadObjectJSONOutput.class.getName());
		}
	}
	
	public INorbeviaViewerOutputResponse handleFault(INorbeviaViewerActionResponse faultResponse) {
		JSONObject jsonResponse = new JSONObject();
		
		// An authentication fault gets its own status so the client can tell it apart from other
		// faults.
		String status = NorbeviaViewerDispatcherHandlerState.isAuthenticationFaultEnvelope(faultResponse.getBusEnvelope()) ? "authenticationFault" : "fault";
		jsonResponse.put("status", status);
		jsonResponse.put("fault", faultResponse.getBusEnvelope().getEnvelope().asXML());
		
		StringBuilder sbOutput = new StringBuilder();
		// handleFault returns its own page response, so the response header is written before the
		// JSON, which generateText does not do.
		addResponseHeader(sbOutput);
		
		sbOutput.append(jsonResponse.toString());
		
		return new PageOutputResponse(sbOutput);
	}
}
