/*
 * Builds the response for widget-hosted report execution: a plain-text header followed by an HTML
 * fragment whose script tags configure the client-side viewer object. generateHTML writes the
 * script resources, the inline configuration script and the report body, then a flag telling the
 * client that the inline scripts have run. insertInlineScript assigns properties onto the viewer
 * object reference from getCvObjectRef: toolbar, context menu, context id, calculation and
 * annotation lists, capability XML and widget id. handleFault stores whether the fault is a
 * missing-member error in an instance flag. insertInlineScript reads that flag to emit the
 * member-recovery details, and handleFault then renders normally.
 */
package com.norbevia.viewer.view;

import com.norbevia.caf.CAFLibrary;
import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.viewer.action.GetQualityOfServiceAction;
import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.utility.DebugLogger;
import com.norbevia.viewer.utility.EncodingUtility;
import com.norbevia.viewer.utility.ExceptionUtility;
import com.norbevia.viewer.utility.IPFLogger;
import com.norbevia.xts.ext.XTSExt;
import com.ibm.cognos.i18n.util.Bidi;

import org.dom4j.Element;

/**
 * IWidgetOutput generates HTML code for BUX execution requests.
 *  
 */
public class IWidgetOutput extends CvOutput 
{		
	/**
	 * Operation names written to the client as the aBuxCalculations array by setCalculationInfo;
	 * they go into the script unescaped, so they must contain no double quotes.
	 */
	private static String [] buxCalculations =
	{
			"AdditionCalculation",
			"SubtractionCalculation",
			"SubtractionCalculationSwapOrder",
			"MultiplicationCalculation",
			"DivisionCalculation",
			"DivisionCalculationSwapOrder",
			"PercentDifferenceCalculation",
			"PercentDifferenceCalculationSwapOrder"
	};
	/**
	 * Written as aBuxAnnotations by setAnnotationInfo, under the same no-quote rule as the
	 * calculation list.
	 */
	private static String [] buxAnnotations =
	{
			"NewAnnotation",
			"EditAnnotation",
			"DeleteAnnotation",
			"NewWidgetAnnotation",
			"EditWidgetAnnotation",
			"DeleteWidgetAnnotation"
	};
	
	/**
	 * Set by handleFault when the fault is a missing-member error and never cleared in this class,
	 * so the instance keeps emitting recovery details on every later render.
	 */
	private boolean m_bMissingMemberException = false;
	
	public IWidgetOutput()
	{
	}
	
	protected void addResponseHeader (StringBuilder sbOutput)
	{
		// Declares plain text even though the body is an HTML fragment; the CRLF pair ends the
		// header block ahead of the body.
		sbOutput.append("Content-Type: text/plain; charset=utf-8");
		sbOutput.append("\r\n\r\n");		
	}

	public void generateHTML (INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) throws NorbeviaViewerException
	{
		// Both fields are turned off before anything is written, so code that reads them while
		// this response renders sees no toolbar or header requested.
		actionResponse.setFormFieldFromString( "cv.toolbar", "false" );
		actionResponse.setFormFieldFromString( "cv.header", "false" );

		sbOutput.append( "<br style=\"display:none\" />" );

		writeResources(actionResponse, sbOutput) ;

		writeInlineScript(actionResponse, sbOutput, false);

		// A ui.action of "view" means saved output, whose body ViewOutput renders; any other value
		// renders the report body here.
		if ("view".equals(actionResponse.getFormFieldAsString("ui.action")))
		{
			ViewOutput viewOutput = new ViewOutput();
			viewOutput.writeBodyContents(actionResponse, sbOutput);
		}
		else
		{
			writeBodyContents(actionResponse, sbOutput, false);
		}
		
		// Must come last, because the flag should only become true once every inline script above
		// has been emitted.
		writeScriptExecutionDone(actionResponse, sbOutput);	
	}
	
	public void writeFormTable (INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) throws NorbeviaViewerException
	{
		String sDirStr = "";
		String sDirClassStr = "";
		String sProdLocale = NorbeviaViewerDispatcherHandlerState.getProductLocale( actionResponse );
		// For right-to-left product locales the table gets a dir attribute and an rtl class.
		if (Bidi.isLocaleRTL( sProdLocale ))
		{
			sDirStr = " dir=\"rtl\"";
			sDirClassStr = " class=\"rtl\"";
		}

		String sCVId = actionResponse.getFormFieldAsString("cv.id");
		// The HTML-encoded cv.id is appended to the table id so that several viewers on one page
		// get distinct ids; for example, cv.id "A1" gives id="mainViewerTableA1".
		sbOutput.append("<table " + sDirStr + "role=\"presentation\" id=\"mainViewerTable" + EncodingUtility.htmlencode(sCVId) + "\"" + sDirClassStr + " class=\"mainViewerTable\">");

		// write report body
		ReportBodyGenerator.writeReportBody(sbOutput, actionResponse);
		
		sbOutput.append(ReportBodyGenerator.writeNavigationLinks(actionResponse));		

		sbOutput.append("</table>");
	}	
	
	/*
	 *	Insert JavaScript statement that marks all inline scripts as done executing.
	 */
	private void writeScriptExecutionDone(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) 
	{
		String cvIdRef = getCvObjectRef(actionResponse);
		ReportBodyGenerator.writeScriptOpeningTag(sbOutput, false);
		sbOutput.append(cvIdRef + ".inlineScriptsDoneExecuting = true;");
		ReportBodyGenerator.writeScriptClosingTag(sbOutput, false);
	}
	
	protected void customizeNorbeviaViewerJavaScriptObject(NorbeviaViewerJavaScriptObject cvObj, INorbeviaViewerActionResponse actionResponse) 
	{
		String sProdLocale = NorbeviaViewerDispatcherHandlerState.getProductLocale( actionResponse );

		cvObj.addNavigationLinks(sProdLocale);
		cvObj.setCustomizableFeatures();
		cvObj.setViewerCapabities();
		cvObj.setBlackListedItems();

		//set response callback
		cvObj.addResponseCallback("wait", "function(){setTimeout(\"window.oCV" + cvObj.getCvId() + ".wait()\", 1);}", false);
	}	

	protected void insertInlineScript (INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput)
	{
		String cvIdRef = getCvObjectRef(actionResponse);
		
		// set toolbar and context menu
		StringBuilder toolBarBuffer;
		StringBuilder ctxMenuBuffer;
		// Saved output ("view") uses the saved-output toolbar and context menu specs; every other
		// action uses the regular widget specs.
		if ("view".equals(actionResponse.getFormFieldAsString("ui.action")))
		{
			toolBarBuffer = BUXJSONToolbar.render(actionResponse, "buxSavedOutputToolbar");
			ctxMenuBuffer = BUXJSONToolbar.render(actionResponse, "buxSavedOutputContextMenu");
		}
		else
		{	
			// get the cv toolbar
			toolBarBuffer = BUXJSONToolbar.render(actionResponse, "buxToolbar");
			
			// get the cv menu
			ctxMenuBuffer = BUXJSONToolbar.render(actionResponse, "buxContextMenu");
		}
		
		//detect if we are in the MemberRecovery we put some extra fields for MemRec decisions
		if(m_bMissingMemberException)
		{
			// Runs before setToolbar is written and inspects the rendered toolbar text, so the
			// recovery flags come ahead of the toolbar assignment in the script.
			insertDetailsForMissingMemberRecovery(actionResponse, toolBarBuffer, sbOutput, cvIdRef );
		}
		
		sbOutput.append(cvIdRef + ".setToolbar(");
		sbOutput.append(toolBarBuffer);
		sbOutput.append(");\n");

		sbOutput.append(cvIdRef + ".setContextMenu(");
		sbOutput.append(ctxMenuBuffer);
		sbOutput.append(");\n");
		
		String cafContextId = getCafContextId(actionResponse);
		// Holds an empty string when getCafContextId failed.
		sbOutput.append(cvIdRef + ".cafContextId = \"" + 
				XTSExt.javascriptencode(cafContextId) + "\";\n");
		
		setCalculationInfo(sbOutput, actionResponse);
		setAnnotationInfo(sbOutput, actionResponse);
		
		//mark this output as BUX output so some code in the Viewer can act accordingly
		sbOutput.append( cvIdRef + ".isBux = true;\n");
		
		// special handling for report authored styles
		boolean bUseReportAuthoredStyles = NorbeviaViewerDispatcherHandler.getConfigValues().getBoolean("useReportAuthoredStyles");
		// Taken from the dispatcher configuration, not from the request.
		sbOutput.append( cvIdRef + ".useReportAuthoredStyles = " + bUseReportAuthoredStyles + ";\n");
		
		//send down the capabilities
		sbOutput.append( cvIdRef + ".capabilitiesXML = \"" + XTSExt.javascriptencode(actionResponse.getCapabilities().getCapabilitiesXML()) + "\";\n");
		
		//set the widget id
		if(actionResponse.getFormFieldAsString("widget.id").length() >0 )
		{
			// Written only when widget.id is non-empty; otherwise the client property is left
			// unset.
			sbOutput.append( cvIdRef + ".widgetId = \"" + XTSExt.javascriptencode(actionResponse.getFormFieldAsString("widget.id")) + "\";\n");	
		}
	}

	/**
	 * Derives the context id from the passport id with the "rs" prefix. Any exception, including
	 * the one a missing passport causes, is logged and yields "" instead of propagating.
	 */
	public static String getCafContextId(INorbeviaViewerActionResponse actionResponse) 
	{
		String cafContextId = "";
		try {
			CAMPassport passport = actionResponse.getCAMPassport();
			cafContextId = CAFLibrary.getContextId("rs", passport.getId());
		} catch (Exception e) {
			IPFLogger.getInstance().error(e.getMessage(), IWidgetOutput.class.getName());
			cafContextId = "";
		}
		return cafContextId;
	}

	/**
	 * return the max number of selected items in the rsv
	 * that would be allowed for a secondary selection
	 */
	public String getMaxSecondarySelection()
	{
		String maxSelection = NorbeviaViewerDispatcherHandler.getConfigValues().getProperty("buxMaxSecondarySelection");
		
		// When buxMaxSecondarySelection is absent or empty the result is "500"; a configured value
		// is returned as text, without parsing or range checks.
		if(maxSelection == null || maxSelection.length() == 0){
			maxSelection="500"; //set the default, if it wasn't already set in the rsv config
		}
		return maxSelection;
	}
	
	private void writeResources (INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput)
	{
		writeJavascriptResources(sbOutput, actionResponse);
	}

    /**
     * Inject JavaScript for localization and/or debugging as necessary.
     *
     * @param sbOutput  Buffer to write resources to.
     * @param actionResponse Used to obtain debugging loggers, locale, and contentRoot info.
     */
    private void writeJavascriptResources(StringBuilder sbOutput, INorbeviaViewerActionResponse actionResponse)
    {
        String contentRoot = actionResponse.getWebContentRoot();
        String locale = NorbeviaViewerDispatcherHandlerState.getProductLocale(actionResponse);
        // English needs no extra bundle; for locale "fr" the tag loads contentRoot +
        // "/rv/res/viewer_fr.js".
        if(!"en".equals(locale))
        {
        	sbOutput.append(writeJavascriptResource(contentRoot, "/rv/res/viewer_" + EncodingUtility.htmlencode(locale) + ".js"));
        }

        DebugLogger oDebugLogger = actionResponse.getDebugLogger();
        // The client debug logger script is included only when a logger exists and JSON logging is
        // on.
        if (oDebugLogger != null && oDebugLogger.isJsonLoggingOn())
        {
            // JavaScript Logger, enabled when JSON logging is on
        	sbOutput.append(writeJavascriptResource(contentRoot, "/rv/CNorbeviaViewerDebugLogger.js"));
        }
    }
    
    private StringBuffer writeJavascriptResource(String contentRoot, String path)
    {
        // contentRoot is written as given; only the locale part of the path was HTML-encoded by
        // the caller.
        return new StringBuffer("<script src=\"").append(contentRoot).append(path).append("\" type=\"text/javascript\"></script>\n");
    }

	private void setCalculationInfo(StringBuilder sbOutput, INorbeviaViewerActionResponse actionResponse)
	{
		String cvIdRef = getCvObjectRef(actionResponse);
		// Get quality of service function information
		String json = GetQualityOfServiceAction.getCachedQoSValue(actionResponse);
		// The QoS function list is appended as raw JSON, and the assignment is skipped entirely
		// when no cached value exists.
		if (json != null)
		{
			sbOutput.append(cvIdRef + ".aQoSFunctions = ");
			sbOutput.append(json);
			sbOutput.append(";\n");
		}
		
		setArrayInfo(sbOutput, actionResponse, buxCalculations, "aBuxCalculations");
		
	}

	private void setAnnotationInfo(StringBuilder sbOutput, INorbeviaViewerActionResponse actionResponse)
	{
		setArrayInfo(sbOutput, actionResponse, buxAnnotations, "aBuxAnnotations");
		String cvIdRef = getCvObjectRef(actionResponse);

		boolean bIsEnabled = NorbeviaViewerDispatcherHandler.isAnnotationServiceEnabled();
		boolean bIsEnabledJS = (bIsEnabled) ? true : false;

		// Tells the client whether the annotation service is enabled, independent of the
		// annotation names listed above.
		sbOutput.append(cvIdRef + ".bBuxAnnotationsAvailable = " + bIsEnabledJS + ";\n");

	}

	/**
	 * Writes a JavaScript array assignment with commas only between entries; for values {"A","B"}
	 * and name aX it produces cvRef.aX = [ "A","B"];, and an empty array gives [ ].
	 */
	private void setArrayInfo(StringBuilder sbOutput, INorbeviaViewerActionResponse actionResponse, String []arrayVals, String globalArrayVar)
	{
		String cvIdRef = getCvObjectRef(actionResponse);

		sbOutput.append(cvIdRef + "." + globalArrayVar + " = ");

		sbOutput.append("[ ");
		for(int i = 0; i < arrayVals.length; i++)
		{
			sbOutput.append("\"");
			sbOutput.append(arrayVals[i]);
			sbOutput.append("\"");
			if(i+1 < arrayVals.length)
				sbOutput.append(",");
		}
		sbOutput.append("];\n");
	}
	
	public INorbeviaViewerOutputResponse handleFault(INorbeviaViewerActionResponse actionResponse)
	{
		// Any exception from the missing-member check or from render yields null instead of a
		// fault page.
		try
		{
			// The flag is set before rendering so that the inline script includes the
			// member-recovery details.
			if(ExceptionUtility.isMissingMemberError(actionResponse))
				m_bMissingMemberException = true;
			
			return render(actionResponse);
		}
		catch(Exception e)
		{
			//in case of issue with the above 'render' we just return null
			return null;
		}
	}

	/**
	 * Empty, so widget output writes no accessibility navigation links.
	 */
	protected void writeAccessibilityNavLinks(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) 
	{
	}

	/* MemberRecovery cases, write the flags used for member recovery decisions */
	private void insertDetailsForMissingMemberRecovery (INorbeviaViewerActionResponse actionResponse, StringBuilder toolBarBuffer, StringBuilder sbOutput, String cvIdRef)
	{
		sbOutput.append(cvIdRef + "." + "bMissingMemberException" + " = true;\n");
		// Edit rights are detected by searching the rendered toolbar for the literal name:
		// "EditContent"; if that entry is absent or spelled differently, false is written.
		boolean bCanEditContent = ( toolBarBuffer.indexOf("name: \"EditContent\"") != -1) ? true : false;
		sbOutput.append(cvIdRef + "." + "bCanEditContent" + " = " + bCanEditContent + ";\n");

		Element eParameters = (Element)actionResponse.getObject("parameters");
		// bHasParameters is written only when a parameters element with content exists; otherwise
		// the property stays unset rather than false.
		if(eParameters != null && eParameters.hasContent())
		{
			sbOutput.append(cvIdRef + "." + "bHasParameters" + " = true;\n");
		}
	}

	/**
	 * Empty override, so no form is written back for widget output.
	 */
	@Override
	public void writeBackJaxForm(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput)
	{
	}
}
