/*
 * Serializes an asynchronous viewer response as a single JSON object for the client. Status,
 * tracking, conversation, primary action and action state are always included, with wait-related
 * fields when rapWait is set, the prompt HTML while prompting, and a json member. After copying
 * mainTracking and mainConversation, the rapWait branch clears those form fields on the response,
 * so they are reported only once. Any failure is rethrown unchecked.
 */
package com.norbevia.viewer.view;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.ibm.json.java.JSONObject;

/**
 * This class adds the HTML fragment for prompts form to the output response. Other responses are treated as
 * a normal report response.
 * 
 * 
 */
public class AsynchJSONOutput extends JSONOutput {

	public void generateText(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) {
		try {
			JSONObject jsonResponse = new JSONObject();
	
			String status = actionResponse.getStatus();

			jsonResponse.put("status", status); //$NON-NLS-1$
			
			jsonResponse.put("tracking", OutputResponseHelper.getTracking(actionResponse)); //$NON-NLS-1$
			jsonResponse.put("conversation", OutputResponseHelper.getConversation(actionResponse)); //$NON-NLS-1$
			jsonResponse.put("primaryAction", actionResponse.getFormFieldAsString("ui.primaryAction")); //$NON-NLS-1$ //$NON-NLS-2$
			jsonResponse.put("actionState", actionResponse.getFormFieldAsString("cv.actionState")); //$NON-NLS-1$ //$NON-NLS-2$
			
			String resend = actionResponse.getFormFieldAsString("rapWait"); //$NON-NLS-1$
			// Any non-empty rapWait value is reported as the fixed string true, along with the
			// request cache and main ids when each is present.
			if ( resend.length() > 0 )
			{
				String requestCache = actionResponse.getFormFieldAsString("rapRequestCache"); //$NON-NLS-1$
				if (requestCache.length() > 0)
				{
					jsonResponse.put("rapRequestCache", requestCache); //$NON-NLS-1$
				}
				
					
				jsonResponse.put("rapWait", "true"); //$NON-NLS-1$ //$NON-NLS-2$
				if ( actionResponse.getFormFieldAsString("mainTracking").length() > 0 )
				{
					jsonResponse.put("mainTracking", actionResponse.getFormFieldAsString("mainTracking")); //$NON-NLS-1$
					actionResponse.setFormFieldFromString("mainTracking", ""); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if ( actionResponse.getFormFieldAsString("mainConversation").length() > 0 )
				{
					jsonResponse.put("mainConversation", actionResponse.getFormFieldAsString("mainConversation")); //$NON-NLS-1$
					actionResponse.setFormFieldFromString("mainConversation", ""); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			if ("prompting".equals(status)) { //$NON-NLS-1$
				jsonResponse.put("promptHTMLFragment", actionResponse.getDetailOutput().toString()); //$NON-NLS-1$
			}
			
			// json is stored as a string rather than as a nested object, so the client must parse
			// it a second time. When nothing is stored, it falls back to the text {} of an empty
			// object.
			String jsonOutput = (String) actionResponse.getObject("JSONOutput"); //$NON-NLS-1$
			if(jsonOutput != null){
				jsonResponse.put("json", jsonOutput); //$NON-NLS-1$
			}
			else {
				jsonResponse.put("json", new JSONObject().toString()); //$NON-NLS-1$
			}
	
			sbOutput.append(jsonResponse.toString());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
