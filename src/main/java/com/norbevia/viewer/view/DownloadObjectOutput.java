/*
 * Produces the page shown while a report is readied for download: a body with a "report is ready"
 * message, a hidden form and the viewer JavaScript object, plus an inline downloadObject()
 * function. The object's "done" callback calls downloadObject(), "wait" calls the object's wait,
 * and "cancel" runs executeBackURL with the viewer id. downloadObject first sets a url variable
 * from one of three sources. It then opens that url in a new window, hands it to the opener, or
 * navigates the current page, depending on the report type and browser.
 */
package com.norbevia.viewer.view;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerBlankResponse;
import com.norbevia.viewer.model.CMServerResponse;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.render.Renderer;
import com.norbevia.viewer.render.RendererFactory;
import com.norbevia.viewer.render.RendererHelper;
import com.norbevia.viewer.utility.BrowserUtility;
import com.norbevia.viewer.utility.MessageManager;
import com.norbevia.viewer.view.helper.DownloadObject;
import com.norbevia.xts.ext.XTSExt;

public class DownloadObjectOutput extends AsynchReportOutput 
{
	Renderer renderer = null;
	public DownloadObjectOutput(){
		this(RendererFactory.getRenderer());
	}
	public DownloadObjectOutput(Renderer renderer){
		this.renderer = renderer;
	}
	
	protected void insertInlineScript(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput)
	{
		// The gateway is JavaScript-encoded because it is placed inside double-quoted script
		// literals below.
		String sGateway = XTSExt.javascriptencode(actionResponse.getEnvironmentVariable("SCRIPT_NAME"));

		sbOutput.append("function downloadObject()\n");
		sbOutput.append("{\n");
		
		//set url variable
		boolean cmResponse = actionResponse instanceof CMServerResponse || actionResponse instanceof CMServerBlankResponse;
		// For CM responses under the REST API, the url is the detail output with the download
		// parameter added, and the gateway is prefixed directly with no '?'.
		if(NorbeviaViewerDispatcherHandler.useRestAPI() && cmResponse){
			String url = XTSExt.javascriptencode(DownloadObject.getDetailOutput(actionResponse));
						
			url = RendererHelper.appendDownloadParameter(url);
			
			sbOutput.append("var url = \"" + url + "\";\n");
			sbOutput.append("url = constructGETRequestParamsString(url);\n"); 
			sbOutput.append("url = \"" + sGateway + "\" + url;\n"); 
			
		} else {
			
			//IROT reports with their output on the server file system are downloaded from the detail output
			String sOutputLocation = NorbeviaViewerDispatcherHandler.getOutputLocation(actionResponse); 

		// Non-CM IROT reports whose output location equals the server-file-system constant build
		// their url the same way as the REST branch.
		if(!cmResponse && NorbeviaViewerDispatcherHandlerState.isIROTReport(actionResponse) && 
					"http://developer.norbevia.com/ceba/constants/temporaryObjectLocationEnum#serverFileSystem".equals(sOutputLocation)) 
			{
				String url = XTSExt.javascriptencode(DownloadObject.getDetailOutput(actionResponse));
				
				url = RendererHelper.appendDownloadParameter(url);
				
				sbOutput.append("var url = \"" + url + "\";\n");
				sbOutput.append("url = constructGETRequestParamsString(url);\n"); 
				sbOutput.append("url = \"" + sGateway + "\" + url;\n"); 
			} 
			else 
			{
				// For the generated URL, one starting with /repository is joined to the gateway
				// directly; any other URL gets '?' between them, e.g. gateway + '?' + the query
				// string.
				String downloadURL = DownloadObject.generateDownloadUrl(actionResponse);

				sbOutput.append("var url = \"" + downloadURL + "\";\n");
				sbOutput.append("url = constructGETRequestParamsString(url);\n"); 
				
				if(downloadURL.startsWith("/repository")){
					sbOutput.append("url = \"" + sGateway + "\" + url;\n");
				} else {
					sbOutput.append("url = \"" + sGateway + "\" + '?' + url;\n");
				}
			}
		}
		
		String sHttpUserAgent = actionResponse.getEnvironmentVariable("HTTP_USER_AGENT");
		
		// For IROT reports the url always opens in a new window. This window closes itself only on
		// Internet Explorer, when it has an opener, or when it has no opener and no back URL.
		if(NorbeviaViewerDispatcherHandlerState.isIROTReport(actionResponse))
		{			
			boolean isIE = BrowserUtility.isInternetExplorer(sHttpUserAgent);
		
			//open a new window with the report url 
			sbOutput.append("window.open(url, \"\", \"\");\n");
			
			//close self 
			sbOutput.append("if(typeof window.opener != \"undefined\" && window.opener != null)");
			sbOutput.append("{\n");
			
			if(isIE){
				writeWindowClose(sbOutput);
			}
			
			sbOutput.append("}\n");
			sbOutput.append("else {\n");
		
			// redirect browser before download, because we cannot close the window 
			String backURL=actionResponse.getFormFieldAsString("ui.backURL");
			// If a back URL exists, executeBackURL runs after 1000 ms with the viewer id;
			// otherwise this window closes only on Internet Explorer.
			if (backURL.length()>0)
			{
				sbOutput.append("setTimeout(\"executeBackURL('"+XTSExt.javascriptencode(actionResponse.getFormFieldAsString("cv.id"))+"');\", 1000);\n");
			} 
			else if(isIE){
				writeWindowClose(sbOutput);
			}
			sbOutput.append("}\n");
		} 
		else 
		{
			//closing a new tab with javascript yields a warning under chrome.  
			//kind of a hack - if Chrome or Safari - just navigate this window to download url.
			boolean isChrome = BrowserUtility.isChrome(sHttpUserAgent);
			boolean isSafari = BrowserUtility.isSafari(sHttpUserAgent);
			
			// Chrome and Safari navigate this window to the url rather than closing a tab.
			if(isChrome || isSafari){
				sbOutput.append("location.href = url;\n");
			} else {
		
				sbOutput.append("if(typeof window.opener != \"undefined\" && window.opener != null)");
				sbOutput.append("{\n");
				
				//let the opener navigate to the download url when it supports it
				sbOutput.append("if(typeof window.opener.setWindowHref != 'undefined'){\n");
				sbOutput.append("window.opener.setWindowHref(url);\n");
				writeWindowClose(sbOutput);
				sbOutput.append("}else{\n");
				sbOutput.append("location.href = url;\n");
				sbOutput.append("}\n");
				sbOutput.append("}\n");
				sbOutput.append("else\n");
				sbOutput.append("{\n");
				
				//redirect current page to the download url
				sbOutput.append("location.href = url;\n");
					
				// redirect browser before download, because we cannot close the window 
				String backURL=actionResponse.getFormFieldAsString("ui.backURL");
				// Without an opener, the back URL runs after 2000 ms (not 1000 as in the IROT
				// branch); without a back URL the window closes instead.
				if (backURL.length()>0)
				{
					sbOutput.append("setTimeout(\"executeBackURL('"+XTSExt.javascriptencode(actionResponse.getFormFieldAsString("cv.id"))+"');\", 2000);\n");
				} 
				else 
				{
					writeWindowClose(sbOutput);
				}
				sbOutput.append("}\n");
			}
		}
		
		sbOutput.append("};\n");
		
	}

	/**
	 * The emitted close is scheduled 1000 ms later, and only in browsers without
	 * window.performance; where window.performance exists, nothing is closed.
	 */
	private void writeWindowClose(StringBuilder sbOutput){
	
			sbOutput.append("if (!window.performance) { \n");
			sbOutput.append("setTimeout(\"window.close();\", 1000);\n");
			sbOutput.append("}\n");
	}

	
	/**
	 * The order is body, message table, hidden form, then a script block in which the viewer
	 * object is initialised; the object writes into sbOutput between the script tags.
	 */
	protected void writeBody(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) 
		throws NorbeviaViewerException
	{
		String sNamespace = actionResponse.getFormFieldAsString("cv.id");
		sbOutput.append("<body onload=\"window['bodyLoaded']=true\">\n");
		sbOutput.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\"><tr><td style=\"padding-left:10px;\">");
		sbOutput.append("<img src=\""+actionResponse.getWebContentRoot()+"/ps/portal/images/msg_information.gif\"></img>");
		sbOutput.append("</td><td style=\"padding-left:3px;vertical-align:top;\" class=\"formText\" width=\"100%\">");
		sbOutput.append(MessageManager.convert("RV_REPORT_IS_READY", NorbeviaViewerDispatcherHandlerState.getContentLocale(actionResponse)));
		sbOutput.append("</td></tr></table>\n");
		ReportBodyGenerator.writeOpeningFormWarpRequest(actionResponse, sbOutput, sNamespace);
		sbOutput.append(ReportBodyGenerator.writeHiddenInputs(actionResponse));
		ReportBodyGenerator.writeClosingFormWarpRequest(sbOutput);
		sbOutput.append("</body>\n");
			
			ReportBodyGenerator.writeScriptOpeningTag(sbOutput, actionResponse);
			
			NorbeviaViewerJavaScriptObject norbeviaViewerJavaScriptObject = getNorbeviaViewerJavaScriptObject(actionResponse, sbOutput);
			
			norbeviaViewerJavaScriptObject.initViewer(actionResponse, null);
			
			ReportBodyGenerator.writeScriptClosingTag(sbOutput, actionResponse);
		}
	
	/**
	 * Callbacks are keyed by response state. "done" relies on the downloadObject function emitted
	 * by insertInlineScript being on the same page.
	 */
	protected void customizeNorbeviaViewerJavaScriptObject(NorbeviaViewerJavaScriptObject cvObject, INorbeviaViewerActionResponse actionResponse) {
		
		cvObject.addResponseCallback("cancel", 
			"function(){ var sCVId = \"" + XTSExt.javascriptencode(actionResponse.getFormFieldAsString("cv.id")) + "\"; executeBackURL(sCVId);}",false);
		cvObject.addResponseCallback("wait",
			"function(){window.oCV" + cvObject.getCvId() + ".wait();}",false);
		cvObject.addResponseCallback("done",
			"function(){ downloadObject(); }",false);
	}
	
	/**
	 * Page requests are always switched on here, whatever the response holds.
	 */
	protected void writeUsePageRequest(INorbeviaViewerActionResponse actionResponse, NorbeviaViewerJavaScriptObject norbeviaViewerJavaScriptObject) 
	{
		norbeviaViewerJavaScriptObject.setUsePageRequests(true);
	}
}
