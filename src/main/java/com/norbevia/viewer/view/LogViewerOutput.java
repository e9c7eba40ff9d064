/*
 * Produces a minimal HTML page whose head only redirects the browser to the static log viewer page
 * under the web content root.
 */
package com.norbevia.viewer.view;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.xts.ext.XTSExt;

public class LogViewerOutput extends HtmlOutput
{

	/**
	 * generate output
	 * @param sbOutput [in] output buffer
	 * @throws NorbeviaViewerException
	 */
	public void generateHTML(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) throws NorbeviaViewerException 
	{
		writeOpeningHTMLElement(sbOutput, actionResponse);
		writeHead(actionResponse, sbOutput);

		sbOutput.append("<body></body>");

		sbOutput.append("</html>");
	}
	

	/**
	 * write head section for log viewer
	 * @param sbOutput [in] output buffer
	 */
	private void writeHead(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) 
	{
		sbOutput.append("<head>");
		sbOutput.append("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=Edge\"/>\n");
		sbOutput.append("<meta name=\"copyright\" content=\"(C) Copyright IBM Corporation and its licensors 2013.\"/>\n");
		sbOutput.append("<meta name=\"trademark\" content=\"IBM, the IBM logo, and Norbevia are trademarks of IBM Corp., registered in many jurisdictions worldwide.\"/>\n");
		sbOutput.append("<title>Norbevia Viewer - Log Viewer</title>");
		
		String webContent = actionResponse.getWebContentRoot();
		// load Log Viewer resource
		sbOutput.append("<script language=\"javascript\">document.location = \"" + XTSExt.javascriptencode(webContent) + "/rv/LogViewer.html?webContentRoot=" + XTSExt.javascriptencode(webContent) + "&gateway=" + XTSExt.javascriptencode(actionResponse.getEnvironmentVariable("SCRIPT_NAME")) + "\";</script>");			

		sbOutput.append("</head>");
	}
	
}
