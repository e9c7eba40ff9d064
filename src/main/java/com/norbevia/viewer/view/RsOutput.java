package com.norbevia.viewer.view;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.utility.DebugLogger;
import com.norbevia.viewer.utility.EncodingUtility;

/**
 * Generates the viewer HTML for RS viewer page 
 *
 */
public class RsOutput extends AsynchReportOutput {
   
   
  /** writes the css resources and the JavaScript includes */
  @Override
  protected void writeHeadDetails(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput)
  {
	  // This IE-only rule binds the "v" prefix to VML and depends on the xmlns:v declaration
	  // written by writeOpeningHTMLElement, so the two must change together.
	  sbOutput.append("<!--[if IE]>\n");
	  sbOutput.append("<style>\n");
	  sbOutput.append("v\\:* { behavior: url(#default#VML); }\n");
	  sbOutput.append("</style>\n");
	  sbOutput.append("<![endif]-->\n");
	  // The stylesheet and the script includes are built from the same web content root taken from
	  // the response.
	  sbOutput.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + actionResponse.getWebContentRoot() + "/rv/rsViewer.css\"/>\n");
	  this.writeJSIncludes(actionResponse, sbOutput);
  }
  
  /**
   * Adds the RS viewer core file inclusion.
   */
  @Override
  protected void writeCoreFileInclude( String sWebContentRoot, StringBuilder sbOutput )
  {
    sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot +"/rv/viewer.rs.core.js\"></script>\n");
  }

  /**
   * Writes the initialization code.
   */
  @Override
  protected void customizeNorbeviaViewerJavaScriptObject(NorbeviaViewerJavaScriptObject cvObject, INorbeviaViewerActionResponse actionResponse)
  {    
	//disable browser hotkeys for page navigation. since our navigation is with AJAX, 
    //by default we will be blocking page navigation hotkeys
    cvObject.disableBrowserHotkeyPageNavigation();    
    cvObject.setUseWaitPage(false);
  }
  
  /**
   * Disables page requests when the viewer runs with the "viewer" RS profile (read-only mode),
   * otherwise enables them.
   */
  @Override
  protected void writeUsePageRequest(INorbeviaViewerActionResponse actionResponse,
		  NorbeviaViewerJavaScriptObject norbeviaViewerJavaScriptObject) 
  {
	  // Only the exact, case-sensitive value "viewer" turns page requests off; a missing field or
	  // any other value turns them on. Calling equals on the literal keeps a null field from
	  // throwing.
	  String viewMode = actionResponse.getFormFieldAsString("cv.rsProfile");
	  if ("viewer".equals(viewMode))	{	// read-only mode
		  norbeviaViewerJavaScriptObject.setUsePageRequests(false);
	  } else {
		  norbeviaViewerJavaScriptObject.setUsePageRequests(true);
	  }
  }
  
  @Override
  public void customizeMetaTags(StringBuilder sbOutput)
  {
      // turns off IE image toolbar
      sbOutput.append("<meta http-equiv=\"imagetoolbar\" content=\"no\"/>\n");
      // Use the latest IE standards mode
      sbOutput.append("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=Edge\"/>\n");
  }
  
  @Override
  protected void writeOpeningHTMLElement(StringBuilder sbOutput, INorbeviaViewerState state) 
  {
  	// The locale is HTML-encoded because it lands inside an attribute value. The VML namespace
  	// declared here is what the IE style rule in writeHeadDetails refers to.
  	sbOutput.append("<html class=\"viewer\" xmlns:v=\"urn:schemas-microsoft-com:vml\" lang=\"")
	  	.append(EncodingUtility.htmlencode(NorbeviaViewerDispatcherHandlerState.getProductLocale(state))).append("\">");
  }

  /**
   * Overrides the existing handlefault method.
   */
  @Override
  public INorbeviaViewerOutputResponse handleFault(INorbeviaViewerActionResponse faultResponse)
  {
    // Unlike the base class, which returns null, this builds a complete standalone page so the
    // viewer can still start after a fault.
    StringBuilder sbOutput = new StringBuilder(1024);

    this.addResponseHeader(sbOutput);
    sbOutput.append("<!DOCTYPE HTML>");
    sbOutput.append("<html lang=\"").append(EncodingUtility.htmlencode(NorbeviaViewerDispatcherHandlerState.getProductLocale(faultResponse))).append("\">");
    sbOutput.append("<head>\n");
    sbOutput.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>\n");
    String sWebContentRoot = faultResponse.getWebContentRoot();

     // in this case since we're in a fault condition, check to see if the debug flag is enabled.
     // if we don't do this, the RSV will pick up the wrong js file, thereby whitescreening the viewer.
    DebugLogger debugLogger = faultResponse.getDebugLogger();
    // The bundled core file is used only when the core file is enabled and JS debugging is off; a
    // null logger counts as debugging off. Otherwise the individual scripts below are loaded
    // instead.
    if (this.usingViewerCoreFile() && (debugLogger == null || !debugLogger.isJsDebugEnabled()))
    { 
      // In the bundled branch the debug logger script is added only when JSON logging is on, and
      // it goes ahead of the bundle. The unbundled branch always includes it.
      if ((debugLogger != null) && debugLogger.isJsonLoggingOn())
      {
        sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/CNorbeviaViewerDebugLogger.js\"></script>\n");

      }
      // This is the standalone core bundle, not the RS core file written by writeCoreFileInclude.
      sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/viewer.standalone.core.js\"></script>\n");
    }
    else // without the core file
    {
      // Script tags without async or defer run in document order, so the order of this list is the
      // load order.
      sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/cvui.js\"></script>\n");
      sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/CNorbeviaViewerUtilities.js\"></script>\n");
      sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/ViewerA11YHelper.js\"></script>\n");
      sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/CNorbeviaViewer.js\"></script>\n");
      sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/configuration/ViewerConfig.js\"></script>\n");
      sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/configuration/ViewerUIConfig.js\"></script>\n");
      sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/state/ViewerState.js\"></script>\n");
      sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/CViewerToolbar.js\"></script>\n");
      sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/CNorbeviaViewerDebugLogger.js\"></script>\n");
      sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/serverrequest/requests/ViewerDispatcher.js\"></script>\n");
      sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/serverrequest/handlers/IRequestHandler.js\"></script>\n");
      sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/serverrequest/handlers/BaseRequestHandler.js\"></script>\n");
      sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/serverrequest/handlers/standalone/RequestHandler.js\"></script>\n");
      sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/common.js\"></script>\n");
    }

    // The object is created with sbOutput, so constructObject and initViewer are called between
    // the opening and closing script tags. That places their output inside the script block.
    NorbeviaViewerJavaScriptObject cvJSObj = this.getNorbeviaViewerJavaScriptObject(faultResponse, sbOutput);
    ReportBodyGenerator.writeScriptOpeningTag(sbOutput,true);
    cvJSObj.constructObject();
    cvJSObj.initViewer(faultResponse,null);

    ReportBodyGenerator.writeScriptClosingTag(sbOutput, true);
    sbOutput.append("</head>\n");
    sbOutput.append("<body/>\n");
    sbOutput.append("</html>");
    return new PageOutputResponse(sbOutput);
  }

   /** Overrides {@code insertInlineScript(INorbeviaViewerActionResponse, StringBuilder)}
    *  so that no inline script is written.
    */
   @Override
   protected void insertInlineScript(INorbeviaViewerActionResponse actionResponse,
		   StringBuilder sbOutput) {
   }
}
