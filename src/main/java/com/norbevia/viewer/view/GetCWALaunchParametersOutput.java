/*
 * Writes one JSON object holding the client launch values: web content root, CAF context id, the
 * gateway taken from the request's SCRIPT_NAME, the capabilities XML and the product locale.
 */
package com.norbevia.viewer.view;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.ibm.json.java.JSONObject;

public class GetCWALaunchParametersOutput extends JSONOutput {

	public void generateText(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) 	{
		
		JSONObject jsonResponse = new JSONObject();
		
		jsonResponse.put("webContentRoot", actionResponse.getWebContentRoot());
		jsonResponse.put("cafContextId", IWidgetOutput.getCafContextId(actionResponse));
		jsonResponse.put("gateway", actionResponse.getEnvironmentVariable("SCRIPT_NAME"));
		
		jsonResponse.put("capabilitiesXML", actionResponse.getCapabilities().getCapabilitiesXML());
		jsonResponse.put("productLocale", NorbeviaViewerDispatcherHandlerState.getProductLocale(actionResponse));		
	
		sbOutput.append(jsonResponse.toString());
		
	}	
}
