/*
 * Builds the XML state response for the viewer: the viewer JavaScript object writes its JSON state
 * into a separate buffer, which is XML-encoded and wrapped in <xml><state> tags, and report body
 * markup follows when the response has detail output. For BUX responses that are no longer
 * pending, an inline script marks the viewer object's inline scripts as done. handleFault builds a
 * complete page response with a Content-Type header and the same state envelope, or returns null
 * when the state is not wanted.
 */
package com.norbevia.viewer.view;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.utility.EncodingUtility;
import com.norbevia.viewer.utility.ExceptionUtility;
import com.norbevia.xts.ext.XTSExt;

/**
 * The DataOutput class generates the viewer state wrapped in XML, followed by
 * the report details when the response has any.
 */

public class DataOutput extends TextOutput {
	
	public void generateText(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput)
		throws NorbeviaViewerException 
	{
		sbOutput.append("<xml><state>");
		
		// sbState is handed to the JavaScript object and read back after generateJSONState, so the
		// whole state text can be XML-encoded in one go before it joins sbOutput.
		StringBuilder sbState = new StringBuilder(1024);
		
		NorbeviaViewerJavaScriptObject cvJSObj = getNorbeviaViewerJavaScriptObject(actionResponse, sbState);
		cvJSObj.generateJSONState(actionResponse, null);
		
		sbOutput.append(EncodingUtility.xmlencode(sbState.toString()));
		sbOutput.append("</state></xml>");
		
		if(actionResponse.hasDetailOutput()){
			generateTextDetails(actionResponse, sbOutput);
		}		
	}
	
	public void generateTextDetails(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) 
		throws NorbeviaViewerException {
		ReportBodyGenerator.render(sbOutput, actionResponse);

		//IWidget report hack
		String sStatus = actionResponse.getStatus();
		// The script is skipped while the status is working, stillWorking or prompting; any other
		// status, including null, passes because each literal is the receiver of equals.
		if (actionResponse.isBUX() && !"working".equals(sStatus) && 
				!"stillWorking".equals(sStatus) &&  
				!"prompting".equals(sStatus))
		{
			// cv.id is JavaScript-encoded because it sits inside a quoted property name; for
			// example, cv.id "abc" gives window["oCVabc"].
			String cvObjectRef = "window[\"oCV" + XTSExt.javascriptencode(actionResponse.getFormFieldAsString("cv.id")) + "\"]";
			ReportBodyGenerator.writeScriptOpeningTag(sbOutput, false);
			sbOutput.append(cvObjectRef + ".inlineScriptsDoneExecuting = true;");
			ReportBodyGenerator.writeScriptClosingTag(sbOutput, false);
		}
	}
		
	/**
	 * Returns null unless cv.showFaultPage is exactly "false", or the envelope is an
	 * authentication fault and cv.catchLogOnFault is "true". For example, if showFaultPage is
	 * absent and there is no authentication fault, the result is null.
	 */
	public INorbeviaViewerOutputResponse handleFault(INorbeviaViewerActionResponse faultResponse) 
	{
		// state is returned when the fault page is turned off, or when a log on fault is to be caught
		if(!"false".equals(faultResponse.getFormFieldAsString("cv.showFaultPage"))
				&& !(NorbeviaViewerDispatcherHandlerState.isAuthenticationFaultEnvelope(faultResponse.getBusEnvelope())
				&& "true".equals(faultResponse.getFormFieldAsString("cv.catchLogOnFault"))) )
		{
			return null;
		}

		StringBuilder sbOutput = new StringBuilder(1024);
		// Unlike generateText, this builds a whole page, so the header and the blank line
		// (\r\n\r\n) that ends it come before the XML body.
		sbOutput.append("Content-Type: application/xml; charset=utf-8");
		sbOutput.append("\r\n\r\n");
		sbOutput.append("<xml><state>");

		StringBuilder sbState = new StringBuilder();
		NorbeviaViewerJavaScriptObject cvJSObj = getNorbeviaViewerJavaScriptObject(faultResponse, sbState);

		//AUTHENTICATION RECOVERY ON MISSING MEMBER ERROR
		if(ExceptionUtility.isMissingMemberError(faultResponse) 
				&& cvJSObj instanceof NorbeviaViewerJavaScriptObjectForIWidgets)
		{
			NorbeviaViewerJavaScriptObjectForIWidgets cvJSObjForIwidgets = (NorbeviaViewerJavaScriptObjectForIWidgets) cvJSObj;
			cvJSObjForIwidgets.setMissingMemberRecoveryMode(true);
		}

		cvJSObj.generateJSONState(faultResponse, null);
		
		sbOutput.append(EncodingUtility.xmlencode(sbState.toString()));
		sbOutput.append("</state></xml>");
		return new PageOutputResponse(sbOutput);
	}
}
