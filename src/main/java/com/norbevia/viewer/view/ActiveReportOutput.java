/*
 * Renders an active report's viewer response as an HTML fragment sent under a plain-text header.
 * generateHTML writes, in order: a hidden break, CSS and JavaScript links, the inline script, the
 * loading table, the report body divs, a script block holding the JavaScript viewer object, and a
 * closing script that flags execution as done. The hooks inherited from CvOutput fill in the
 * client-side viewer object named by getCvObjectRef. customizeNorbeviaViewerJavaScriptObject adds
 * links, capabilities and response callbacks. insertInlineScript sets the toolbar, context id,
 * annotation data and config flags. Faults are rendered through the same render path.
 */
package com.norbevia.viewer.view;

import com.norbevia.caf.CAFLibrary;
import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.utility.DebugLogger;
import com.norbevia.viewer.utility.EncodingUtility;
import com.norbevia.viewer.utility.IPFLogger;
import com.norbevia.xts.ext.XTSExt;

public class ActiveReportOutput extends CvOutput
{
	/**
	 * Written in this order as the JavaScript array aBuxAnnotations by setAnnotationInfo.
	 */
	private static String buxAnnotations[] = { "NewWidgetAnnotation", "EditWidgetAnnotation", 
		"DeleteWidgetAnnotation"};
	
	/**
	 * The empty line made by the two CRLF pairs ends the header block before the body.
	 */
	protected void addResponseHeader(StringBuilder sbOutput)
	{
		sbOutput.append("Content-Type: text/plain; charset=utf-8");
		sbOutput.append("\r\n\r\n");
	}
	
	/**
	 * The toolbar and header form fields are set before anything is written, so any writer below
	 * that reads them sees false.
	 */
	public void generateHTML(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) throws NorbeviaViewerException 
	{	
		actionResponse.setFormFieldFromString("cv.toolbar", "false");
		actionResponse.setFormFieldFromString("cv.header", "false");
				
		sbOutput.append("<br style=\"display:none\" />");
		// First, write all style sheet and script resources as static text.
		writeResources(actionResponse, sbOutput);
		// Next, write the inline script
		
		writeInlineScript(actionResponse, sbOutput, false);
		
		// Next, write out the loading table
		ReportBodyGenerator.writeLoadingTable(actionResponse, sbOutput);

		// Write out the report body divs
		ReportBodyGenerator.writeReportBodyDivs(sbOutput, actionResponse);

		// Next, write out the JSON object which provides all config info and thus brings up CV
		actionResponse.getDebugLogger();
		// Everything initViewer writes lands between this opening tag and the closing tag below.
		ReportBodyGenerator.writeScriptOpeningTag(sbOutput, actionResponse);
		
		// The object is built over the same builder, so initViewer appends straight into the
		// output rather than returning text.
		NorbeviaViewerJavaScriptObject javascriptObject = new NorbeviaViewerJavaScriptObject(actionResponse, sbOutput);
		javascriptObject.initViewer(actionResponse, null);
		
		ReportBodyGenerator.writeScriptClosingTag(sbOutput, actionResponse);
		
		// Finally, write a script that sets the output to done executing
		writeScriptExecutionDone(actionResponse, sbOutput);

	}
	
	/**
	 * Write out the report form containing the report body and navigation links
	 */
	public void writeFormTable(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) throws NorbeviaViewerException 
	{
		// The table wraps the report body and then the navigation links; its role marks it as
		// layout only.
		sbOutput.append("<table role=\"presentation\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">");

		ReportBodyGenerator.writeReportBody(sbOutput, actionResponse);
		sbOutput.append(ReportBodyGenerator.writeNavigationLinks(actionResponse));
		sbOutput.append("</table>");

	}
	
	private void writeScriptExecutionDone(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput)
	{
		// The done flag lives in a separate script placed after every earlier block, so it runs
		// only once the preceding inline scripts have run in document order.
		String sRefName = getCvObjectRef(actionResponse);
		// Open a new script that sets the scripts done executing flag to true
		ReportBodyGenerator.writeScriptOpeningTag(sbOutput, false);
		sbOutput.append(sRefName + ".inlineScriptsDoneExecuting = true;");
		ReportBodyGenerator.writeScriptClosingTag(sbOutput, false);
	}
	
	/**
	 * Sets up navigation links for the product locale, customizable features, capabilities and
	 * blacklisted items, then registers the cancel, wait and done response callbacks.
	 */
	protected void customizeNorbeviaViewerJavaScriptObject(NorbeviaViewerJavaScriptObject cvObject, INorbeviaViewerActionResponse actionResponse)
	{
		String sProductLocale = NorbeviaViewerDispatcherHandlerState.getProductLocale(actionResponse);                                             

        cvObject.addNavigationLinks(sProductLocale);
        cvObject.setCustomizableFeatures();
        cvObject.setViewerCapabities();
    	cvObject.setBlackListedItems();
        
		// set response handlers for this specific case.
		
		// Run the back URL when the user cancels.
		String sCVId = actionResponse.getFormFieldAsString("cv.id");
		// cv.id is JavaScript-encoded because it is placed inside a double-quoted string literal
		// in the cancel callback below.
		if (sCVId != null)
			sCVId = XTSExt.javascriptencode(sCVId);
		// The wait callback defers the viewer's wait() by 1 ms through setTimeout. The done
		// callback adds page adornments. Both name the viewer as window.oCV plus the object's id.
		cvObject.addResponseCallback("cancel", "function(){ var sCVId = \"" + sCVId + "\"; executeBackURL(sCVId);}", false);  //$NON-NLS-1$ //$NON-NLS-2$
        		
		// Call wait() on the viewer after a short delay
		cvObject.addResponseCallback("wait", "function(){setTimeout(\"window.oCV" + cvObject.getCvId() + ".wait()\", 1);}", false); //$NON-NLS-1$ //$NON-NLS-2$
		
		// After the run is done, add the page adornments.                       
		cvObject.addResponseCallback("done", "function(){window.oCV" + cvObject.getCvId() + ".addPageAdornments();}", false); //$NON-NLS-1$
	}
	
	protected void insertInlineScript(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput)
	{
    	String sRefName = getCvObjectRef(actionResponse);
		// The toolbar JSON for the buxActiveReportContextMenu menu becomes the argument to
		// setToolbar.
		StringBuilder toolbarPayload = BUXJSONToolbar.render(actionResponse, "buxActiveReportContextMenu");
		
		sbOutput.append(sRefName + ".setToolbar(");
		sbOutput.append(toolbarPayload);
		sbOutput.append(");\n");
		
        String cafContextId = "";
        // If the passport or context id cannot be obtained, the failure is logged and an empty id
        // is used, so the rest of the inline script is still written.
        try
        {
            CAMPassport passport = actionResponse.getCAMPassport();
            cafContextId = CAFLibrary.getContextId("rs", passport.getId());
        }
        catch( Exception x )
        {
            IPFLogger.getInstance().error(x.getMessage(), ActiveReportOutput.class.getName());
            cafContextId = "";
        }
        sbOutput.append(sRefName + ".cafContextId = \"" + XTSExt.javascriptencode(cafContextId) + "\";\n");
		
		// annotation menu items depend on the annotation service being available
		setAnnotationInfo(sbOutput, actionResponse);
		
		sbOutput.append(sRefName + ".isBux = true;\n");
		
		this.addLastAction(actionResponse, sbOutput);
		
		// The config boolean is written as a bare JavaScript true or false literal.
		boolean bUseReportAuthoredStyles = NorbeviaViewerDispatcherHandler.getConfigValues().getBoolean("useReportAuthoredStyles"); //$NON-NLS-1$
	    sbOutput.append(sRefName + ".useReportAuthoredStyles = " + bUseReportAuthoredStyles + ";\n");             
	
		// The capabilities XML is escaped so it can sit inside a JavaScript string literal.
		sbOutput.append(sRefName + ".capabilitiesXML = \"" + XTSExt.javascriptencode(actionResponse.getCapabilities().getCapabilitiesXML()) + "\";\n");
	}

	/**
	 * Works out the last action name for BUX; nothing is written to the output.
	 */
	private void addLastAction(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput)
	{
		getCvObjectRef(actionResponse);
		boolean changedAction = false;
		
		// A report drop takes precedence and maps to buxDropReportOnCanvas. runBux maps to bux,
		// and any other action is kept as is.
		String action = actionResponse.getAction();
		if (actionResponse.isDroppingReportBUXAction())
		{
			action = "buxDropReportOnCanvas";
			changedAction = true;
		}
		else if(null != action && "runBux".equals(action))
		{
			action = "bux";
			changedAction = true;
		}
	}
	
	
	@Override
	protected void writeAccessibilityNavLinks(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) 
	{
		//ActveReport does not need this
	}
	
	@Override
	public void writeBackJaxForm(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) 
	{
		//ActiveReport does not need this
	}
	
	private void writeResources(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput)
	{
		this.writeCssResources(sbOutput, actionResponse);
		writeJavascriptResources(sbOutput, actionResponse);
	}
	
	/**
	 * The skin preference is HTML-encoded because it ends up inside an href attribute. For
	 * example, skin "corporate" gives root + "/skins/corporate/viewer/QSRVall.css".
	 */
	private void writeCssResources(StringBuilder sbOutput, INorbeviaViewerActionResponse actionResponse)
	{
		String sWebContentRoot = actionResponse.getWebContentRoot();	
		String sSkinRoot = sWebContentRoot + "/skins/" + EncodingUtility.htmlencode(actionResponse.getUserPreference("skin")); 
		
		sbOutput.append(writeCssResource(sSkinRoot, "/viewer/QSRVall.css"));
		sbOutput.append(writeCssResource(sSkinRoot, "/viewer/CRNFragment.css")); //$NON-NLS-1$
		
	}
	
	private StringBuffer writeCssResource(String webContentRoot, String path)
	{
		return new StringBuffer("<link href=\"").append(webContentRoot).append(path).append("\" rel=\"stylesheet\"/>\n"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	private void writeJavascriptResources(StringBuilder sbOutput, INorbeviaViewerActionResponse actionResponse)
	{
		String sWebContentRoot = actionResponse.getWebContentRoot();	
		
		String sLocale = NorbeviaViewerDispatcherHandlerState.getProductLocale(actionResponse);
		// English needs no resource bundle. Any other locale loads viewer_<locale>.js, so "fr"
		// gives "/rv/res/viewer_fr.js".
		if( ! "en".equals(sLocale))
			sbOutput.append(writeJavascriptResource(sWebContentRoot, "/rv/res/viewer_"+ EncodingUtility.htmlencode(sLocale) + ".js"));

		DebugLogger debugLogger = actionResponse.getDebugLogger();
		// The debug logger script is linked only when a logger exists and JSON logging is on.
		if( debugLogger != null )
		{
			if( debugLogger.isJsonLoggingOn() )
				sbOutput.append(writeJavascriptResource(sWebContentRoot, "/rv/CNorbeviaViewerDebugLogger.js"));
		}
		
	}
	
	private StringBuffer writeJavascriptResource(String webContentRoot, String path)
	{
		return new StringBuffer("<script src=\"").append(webContentRoot).append(path).append("\" type=\"text/javascript\"></script>\n"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	private void setAnnotationInfo(StringBuilder sbOutput, INorbeviaViewerActionResponse actionResponse)
	{
		setArrayInfo(sbOutput, actionResponse, buxAnnotations, "aBuxAnnotations");
		String sRefName = getCvObjectRef(actionResponse);
		// Written as a JavaScript boolean literal, not a string.
		String annotationsAvailable = NorbeviaViewerDispatcherHandler.isAnnotationServiceEnabled() ? "true" : "false";
		sbOutput.append(sRefName + ".bBuxAnnotationsAvailable = " + annotationsAvailable + ";\n");
	}
	
	/**
	 * Builds a JavaScript array literal from the entries, written verbatim inside double quotes,
	 * so entries must not contain quotes or backslashes. For buxAnnotations this gives:
	 * ref.aBuxAnnotations = [
	 * "NewWidgetAnnotation","EditWidgetAnnotation","DeleteWidgetAnnotation"];
	 */
	private void setArrayInfo(StringBuilder sbOutput, INorbeviaViewerActionResponse actionResponse, String [] array, String arrayName)
	{
    		String sRefName = getCvObjectRef(actionResponse);
    		sbOutput.append(sRefName + "." + arrayName + " = ");
    		sbOutput.append("[ ");
    		for(int i = 0; i < array.length; ++i)
    		{
    			sbOutput.append("\"");
    			sbOutput.append(array[i]);
    			sbOutput.append("\"");
    			// A comma goes only between entries; an empty array yields "[ ];".
    			if( i + 1 < array.length)
    				sbOutput.append(",");
    		}
    		sbOutput.append("];\n");
	}
	
	/**
	 * Any exception from rendering is logged and turns into a null response.
	 */
	public INorbeviaViewerOutputResponse handleFault(INorbeviaViewerActionResponse faultResponse) 
	{
		try
		{
			return render(faultResponse);
		}
		catch (Exception e)
		{
			IPFLogger.getInstance().error(e.getMessage(), e, ActiveReportOutput.class.getName());
			return null;
		}
	}
}
