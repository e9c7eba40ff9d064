/*
 * Builds a viewer HTML page as text: stylesheet links, script includes, an inline script that
 * creates and wires the main window object, and a body holding a form of hidden inputs around the
 * report table. Every writer appends to a StringBuilder supplied by the caller, so the order of
 * calls is the order the markup appears in. The "cv.id" form field is reduced to identifier
 * characters and used as a suffix on global script names (window.oCV, window.oCVSC, init) and on
 * the table id. This ties the inline script to the body onload handler.
 * writeCustomJavascriptIncludes is protected and empty here, so a subclass can add its own
 * includes.
 */
package com.norbevia.viewer.view;

import com.norbevia.caf.CAFLibrary;
import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerResponse;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.utility.BrowserUtility;
import com.norbevia.viewer.utility.DebugLogger;
import com.norbevia.viewer.utility.EncodingUtility;
import com.norbevia.viewer.utility.MessageManager;
import com.ibm.cognos.i18n.util.Bidi;

public class ViewOutput extends PageOutput
{
	/**
	 * In this class the head details are only the three skin stylesheet links.
	 */
	protected void writeHeadDetails(INorbeviaViewerActionResponse response, StringBuilder sbOutput)
	{
		writeCSSLinks(response, sbOutput);
	}

	protected void customizeNorbeviaViewerJavaScriptObject(NorbeviaViewerJavaScriptObject cvObject, INorbeviaViewerActionResponse actionResponse) 
	{
        // The product locale is resolved once here and passed on, so the navigation links are
        // built for the same locale used elsewhere on the page.
        String sProductLocale = NorbeviaViewerDispatcherHandlerState.getProductLocale(actionResponse);
        
        cvObject.addNavigationLinks(sProductLocale);
        cvObject.setCustomizableFeatures();
        cvObject.setViewerCapabities();
        cvObject.setBlackListedItems();
        
        // Only the exact string "true" turns hotkey page navigation off. A missing field or any
        // other value, such as "TRUE", leaves it on.
        if ("true".equals(actionResponse.getFormFieldAsString("cv.disableBrowserHotkeyPageNavigation")))
        {
        	cvObject.disableBrowserHotkeyPageNavigation();
        }
        
    }
	
	/**
	 * Write out the JSON for the main javascript object, insert it into the report
	 * Write the calls to the functions involved with setting up the toolbar and banner
	 */
	protected void insertInlineScript(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput)
    {
        String sContentFormat = actionResponse.getContentFormat();
        // The namespace keeps only identifier characters. For example, a "cv.id" of "my-id.1"
        // becomes "myid1", so the object expression is "window.oCVmyid1" and the onload function
        // is "initmyid1".
        String norbeviaViewerNamespace = toScriptIdentifier(actionResponse.getFormFieldAsString("cv.id"));
        String cvObject = "window.oCV" + norbeviaViewerNamespace;
        
        // In the generated script, rvMainWnd is assigned and initialised before the toolbar
        // specifications are written and before attachObserver receives it. Moving these lines
        // later would pass an undefined value to the observer.
        sbOutput.append(cvObject + ".rvMainWnd = new CMainWnd(" + cvObject + ");\n");
        sbOutput.append(cvObject + ".rvMainWnd.init();\n");
         
        // The toolbar and banner specifications are emitted between the main window setup and the
        // observer wiring, so they are part of the same inline script.
        writeToolbarSpecifications(actionResponse, sbOutput);
        
        // Secondary selection is switched off on the window.oCVSC object that shares this
        // namespace suffix.
        sbOutput.append("window.oCVSC" + norbeviaViewerNamespace + ".m_disableSecondarySelection = true;\n");

        //Establish the notifier
        sbOutput.append("window.oCVSC" + norbeviaViewerNamespace + ".attachObserver(" + cvObject + ".rvMainWnd);\n");

        //Indicate if the viewer should perform a page request
        if (!"fragment".equals(actionResponse.getResponseFormat()) && !"true".equals(actionResponse.getFormFieldAsString("bux")))
        {
	        // Page requests are enabled unless the response format is "fragment" or the "bux"
	        // field is exactly "true". Both conditions must fail for this line to be written.
	        sbOutput.append(cvObject + ".setUsePageRequest(true);");
        }
        
        //Function called on body onload
        sbOutput.append("function init" + norbeviaViewerNamespace + "()\n{\n");
        
        // Excel formats skip toolbar drawing, iframe resizing and tab rendering. For them, init
        // contains only the accessibility update.
        if (!ReportBodyGenerator.isExcelFormat(sContentFormat))
        {
        	//Draw the toolbar
            if (!"false".equals(actionResponse.getFormFieldAsString("cv.toolbar"))
            		|| !"false".equals(actionResponse.getFormFieldAsString("cv.banner")))
            {
            	// The toolbar is drawn unless both "cv.toolbar" and "cv.banner" are exactly
            	// "false". For example, toolbar "false" with the banner field absent still draws.
            	sbOutput.append(cvObject + ".rvMainWnd.draw();\n");
            }
            
            //Call resizeIFrame to ensure iframe size is set properly
            if (sContentFormat.indexOf("HTML") != -1)
            {
            	// The resize calls are written only when the format name contains "HTML" and the
            	// user agent is Internet Explorer. Any other format or browser gets neither call.
            	if (BrowserUtility.isInternetExplorer(actionResponse.getEnvironmentVariable("HTTP_USER_AGENT")))
            	{
                    sbOutput.append("resizeIFrame();\n");
                    
                    //define resize event handler for IE
                    sbOutput.append("if (window.attachEvent) {\n");
                    // The registration is guarded by a check for window.attachEvent, so the line
                    // only runs where that older event API exists.
                    sbOutput.append("window.attachEvent(\"onresize\", resizeIFrame);\n");
                    sbOutput.append("}\n");
            	}
            }
            
            // Tabs are rendered from init only when tabs are wanted and the iframe is not rendered
            // through JavaScript.
            if (ReportBodyGenerator.shouldRenderTabs(actionResponse) 
            		&& ! ReportBodyGenerator.shouldRenderIFrameUsingJavascript(actionResponse))
            {
            	sbOutput.append(cvObject + ".renderTabs();\n");
            }
        }
        
        // The accessibility update is written for every format, including Excel, and is the last
        // statement inside init.
        sbOutput.append(cvObject + ".updateOutputForA11ySupport();");
        
        // This closing brace matches the "function init" header written above, so every branch
        // must stay between the two.
        sbOutput.append("}\n");
    }
	
	/**
	 * Store JSON for toolbar specifications
	 */
	protected void writeToolbarSpecifications(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput)
	{
		//Write out the specifications for the toolbar
        NorbeviaViewerJSONToolbar.writeJavaScript(actionResponse, getToolbarSpec(), sbOutput);
        // Each specification is written twice, first as JSON through the toolbar writer and then
        // as an object through ReportBodyGenerator. Each pair uses the same getToolbarSpec or
        // getBannerSpec call.
        ReportBodyGenerator.writeToolbarObject(actionResponse, getToolbarSpec(), sbOutput);
        
        //Write out the specifications for the banner
        NorbeviaViewerJSONToolbar.writeJavaScript(actionResponse, getBannerSpec(), sbOutput);
        ReportBodyGenerator.writeBannerObject(actionResponse, getBannerSpec(), sbOutput); 
	}
	
	public void writeCSSLinks(INorbeviaViewerActionResponse actionResponse, StringBuilder sbCSSLinks)
	{
		// The skin root is the web content root followed by "/skins/".
		final String SKIN_ROOT = actionResponse.getWebContentRoot() + "/skins/";	
        // The skin preference is HTML-encoded because it lands inside an href attribute. For
        // example, root "/web" with skin "corporate" gives
        // "/web/skins/corporate/viewer/QSRVall.css".
        String sSkin = SKIN_ROOT + EncodingUtility.htmlencode(actionResponse.getUserPreference("skin"));
        sbCSSLinks.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + sSkin + "/viewer/QSRVCommonUI.css\"/>\n");
        sbCSSLinks.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + sSkin + "/viewer/QSRVall.css\"/>\n");
        sbCSSLinks.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + sSkin + "/viewer/CRN.css\"/>\n");
	}
	
	protected void writeJavaScriptIncludes(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput)
	{
        //Write includes
		String sWebContentRoot = actionResponse.getWebContentRoot();
        //viewer_<locale>.js
        String sLocale = NorbeviaViewerDispatcherHandlerState.getProductLocale(actionResponse);
    	// For any locale other than exactly "en", the English resource file is included before the
    	// locale file. For "fr", viewer_en.js and then viewer_fr.js are written. For "en", only
    	// viewer_en.js is written.
    	if (!"en".equals(sLocale))
    	{
    		sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/res/viewer_en.js\"></script>\n");
    	}
        sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/res/viewer_" + EncodingUtility.htmlencode(sLocale) + ".js\"></script>\n");

        //caf.js
        sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/cr1/caf.js\"></script>\n");
        // The bidirectional text helper script is included only when viewer bidi support is
        // enabled for this response.
        boolean bIsBidiEnabled = NorbeviaViewerDispatcherHandlerState.isViewerBidiEnabled(actionResponse);

        if (bIsBidiEnabled) {
            sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/ccl/i18n/bidi/BidiUtils.js\"></script>\n");
        }
        
        DebugLogger debugLogger = actionResponse.getDebugLogger();
        // A null debug logger counts as debug off, so the standalone bundle branch is taken.
        boolean isJsDebugEnabled = (debugLogger != null && debugLogger.isJsDebugEnabled());
        // In debug mode, each source file gets its own script tag, and browsers run these tags in
        // document order. A file that others depend on must therefore stay above them when the
        // list is edited.
        if (isJsDebugEnabled)
        {
        	sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/common/framework/notification/CObserver.js\"></script>\n");

        	sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/common/framework/util/CDictionary.js\"></script>\n");
        	sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/common/framework/util/CViewerHelper.js\"></script>\n");
        	sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/common/framework/util/XMLParser.js\"></script>\n");

        	sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/common/framework/objectModel/parameters.js\"></script>\n");

        	sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/common/framework/ui/TabControl.js\"></script>\n");

        	sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/actions/ActionFactory.js\"></script>\n");
        	sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/cvui.js\"></script>\n");
        	sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/cr1/drill.js\"></script>\n");
        	sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/CCDataManager.js\"></script>\n");
        	sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/CSelectionDefaultStyles.js\"></script>\n");
        	sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/cvselection.js\"></script>\n");
        	sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/cv.js\"></script>\n");
        	sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/CNorbeviaViewerUtilities.js\"></script>\n");
        	sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/ViewerA11YHelper.js\"></script>\n");
        	sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/CNorbeviaViewer.js\"></script>\n");

        	sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/configuration/ViewerConfig.js\"></script>\n");
        	sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/configuration/ViewerUIConfig.js\"></script>\n");
        	sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/configuration/ViewerHttpRequestConfig.js\"></script>\n");
        	sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/configuration/ViewerEventsConfig.js\"></script>\n");

        	sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/state/ViewerState.js\"></script>\n");

        	sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/CDrillManager.js\"></script>\n");

        	sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/cvSelectionXml.js\"></script>\n");
        	sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/cvSubscriptionManager.js\"></script>\n");
        	sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/GUtil.js\"></script>\n");
        	sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/CViewerToolbar.js\"></script>\n");
        	sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/common.js\"></script>\n");
        	sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/cvactions.js\"></script>\n");
        	
        	sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/actions/GlossaryAction.js\"></script>\n");
        	
        	sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/utils/DrillContextMenuHelper.js\"></script>\n");

        	sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/actions/AuthoredDrillAction.js\"></script>\n");

        	sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/CNorbeviaViewerDebugLogger.js\"></script>\n");

        	sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/selectionContext.js\"></script>\n");    
        }
        else
        {
        	// Outside debug mode, the debug logger script is added only when JSON logging is on.
        	// It is written before the core bundle.
        	if (debugLogger != null && debugLogger.isJsonLoggingOn()) 
        	{
        		sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/CNorbeviaViewerDebugLogger.js\"></script>\n");
        	}
        	sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/viewer.standalone.core.js\"></script>\n");
        }
        // These two includes are written in both modes, after whichever branch ran.
        sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/mdsrv/lineage.js\"></script>\n");
        sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/drill/CSelectionContextBuilder.js\"></script>\n");
        
       	// The standalone request includes receive the same root and debug flag, so they follow the
       	// same debug or bundle choice.
       	writeStandaloneRequestJavascriptIncludes(sWebContentRoot, isJsDebugEnabled, sbOutput);

        //Write custom javascript includes
        writeCustomJavascriptIncludes(sWebContentRoot, isJsDebugEnabled, sbOutput, actionResponse);
	}
	
	/**
	 * This hook is empty here, so by default no custom includes are written after the standard
	 * ones.
	 */
	protected void writeCustomJavascriptIncludes(String sWebContentRoot, boolean isJsDebugEnabled, StringBuilder sbOutput, INorbeviaViewerActionResponse actionResponse)
	{
	}
	
	/**
	 * Write out all the body information for the report
	 */
	public void writeBody(INorbeviaViewerActionResponse actionResponse, StringBuilder sbBodyOutput) throws NorbeviaViewerException
	{
        // The namespace is derived exactly as in insertInlineScript. The onload value "init" plus
        // this suffix must name the function that method defines.
        String sNamespace = toScriptIdentifier(actionResponse.getFormFieldAsString("cv.id"));
        String dirAttribute = "";
        String dirClass = "";
        
        String sProductLocale = NorbeviaViewerDispatcherHandlerState.getProductLocale(actionResponse);
        
        // Right-to-left locales get a dir attribute and an extra class. The class then reads
        // "viewer rtl" instead of "viewer".
        if (Bidi.isLocaleRTL(sProductLocale))
        {
        	dirAttribute = " dir=\"rtl\"";
        	dirClass = " rtl";
        }
        
        // The onclick handler checks with typeof that the viewer object exists before calling
        // hideOpenMenus. A click before the inline script has run then does nothing instead of
        // raising a script error. The aria-label text comes from the localized message and is
        // HTML-encoded.
        sbBodyOutput.append("<body" + dirAttribute + 
        					" role=\"document\"" + 
        					" aria-label=\"" + EncodingUtility.htmlencode(MessageManager.convert("IMAGE_NORBEVIA_LOGO", sProductLocale)) + "\"" +
        					" onload=\"init" + sNamespace + "();\"" + 
        					" onclick=\"if (typeof " + "window.oCV" + sNamespace + " != 'undefined')" +
        					"{" + "window.oCV" + sNamespace + ".rvMainWnd.hideOpenMenus();}\"" +
        					" class=\"" + "viewer" + dirClass + "\">\n");
        // Everything inside the body tag comes from writeBodyContents, which a subclass can
        // override.
        writeBodyContents(actionResponse, sbBodyOutput);
        sbBodyOutput.append("</body>");
	}

	/**
	 * Write out all the body contents
	 */
	public void writeBodyContents(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) throws NorbeviaViewerException
	{
		// The accessibility jump links come before the form, so they are the first content in the
		// body.
		writeAccessibilityNavLinks(actionResponse, sbOutput);
		writeForm(actionResponse, sbOutput);
	}

	public void writeForm(INorbeviaViewerActionResponse actionResponse,  StringBuilder sbOutput) throws NorbeviaViewerException
	{
		String sNamespace = toScriptIdentifier(actionResponse.getFormFieldAsString("cv.id"));
		
		// The opening and closing form calls must stay paired around the hidden inputs and the
		// table.
		ReportBodyGenerator.writeOpeningFormWarpRequest(actionResponse, sbOutput, sNamespace);
		
		writeHiddenInputs(actionResponse, sbOutput);
		
        // The table id carries the same namespace suffix, so several viewers on one page get
        // distinct ids.
        sbOutput.append("<table class=\"mainViewerTable\" id=\"mainViewerTable" + sNamespace + "\" role=\"presentation\">");
        
        //Header information for the report including toolbars and report title
		writeViewerHeader(actionResponse, sbOutput);	
        // Header rows are written before the report body inside the same table.
        ReportBodyGenerator.writeReportBody(sbOutput, actionResponse);
        
        // Navigation links are added inside the table only when "cv.responseFormat" is exactly
        // "iWidget".
        if ("iWidget".equals(actionResponse.getFormFieldAsString("cv.responseFormat")))
	    {
        	sbOutput.append(ReportBodyGenerator.writeNavigationLinks(actionResponse));
        }
		sbOutput.append("</table>");
		
		ReportBodyGenerator.writeClosingFormWarpRequest(sbOutput);
	}
    
	public void writeHiddenInputs(INorbeviaViewerActionResponse actionResponse, StringBuilder sbHiddenInputs)
	{
		//add the command type
        writeHiddenInput("ui.action", "view", sbHiddenInputs);
		
        //add the norbevia viewer id
		writeHiddenInput("cv.id", actionResponse.getFormFieldAsString("cv.id"), sbHiddenInputs);
		
		//add the report format for norbevia viewer action responses
		writeHiddenInput("ui.format", actionResponse.getContentFormat(), sbHiddenInputs);
		
		//add the report object path
		writeHiddenInput("ui.object", actionResponse.getObjectPath().get_value(), sbHiddenInputs);
		
		//add the report name
        writeHiddenInput("ui.name", actionResponse.getFormFieldAsString("ui.name"), sbHiddenInputs);
		
		//get and add the back url property
		String sBackURL = actionResponse.getFormFieldAsString("ui.backURL");
		
		//if request does not provide a backURL, provide a default
		if ("".equals(sBackURL))
		{
			// With no back URL supplied, the back action closes the window.
			sBackURL = "javascript:window.close();";
		}
		writeHiddenInput("ui.backURL", sBackURL, sbHiddenInputs);

		//get and write the report title
        String sProductLocale = NorbeviaViewerDispatcherHandlerState.getProductLocale(actionResponse);
		// The title is the localized window title, " - ", and the report name. An empty name
		// leaves a trailing " - ".
		String reportTitle = MessageManager.convert("REPORT_VIEWER_WINDOW_TITLE", sProductLocale) + " - " + actionResponse.getFormFieldAsString("ui.name");
		writeHiddenInput("ui.reportTitle", reportTitle, sbHiddenInputs);
		
        //add the language preference string
        String sContentLocale = NorbeviaViewerDispatcherHandlerState.getContentLocale(actionResponse);
        writeHiddenInput("ui.contentLocale", sContentLocale, sbHiddenInputs);
        
        //add the output locale and burst properties when the response comes from content manager
        try
        {
        	// If the response is not a CMServerResponse, the cast throws and the catch skips all
        	// three fields. If a property lookup throws partway through, the fields already
        	// written stay and the rest are skipped.
        	CMServerResponse cmResponse = (CMServerResponse)actionResponse;
        	String sOutputLocale = "";
        	// A non-empty property is copied, and an empty one leaves the field value empty.
        	if (cmResponse.getProperty("locale").length() > 0)
        	{
        		sOutputLocale =cmResponse.getProperty("locale");
        	}
    		writeHiddenInput("ui.outputLocale", sOutputLocale, sbHiddenInputs);
        	
        	String sBurstKey = "";
        	if (cmResponse.getProperty("burstKey").length() > 0)
        	{
        		sBurstKey =cmResponse.getProperty("burstKey");
        	}
    		writeHiddenInput("ui.burstKey", sBurstKey, sbHiddenInputs);
        	
        	String sBurstID = "";
        	if (cmResponse.getProperty("burstID").length() > 0)
        	{
        		sBurstID =cmResponse.getProperty("burstID");
        	}
    		writeHiddenInput("ui.burstID", sBurstID, sbHiddenInputs);
        }
        catch (Exception e)
        {
        	//Do nothing
        }
        
		//populate <input type="hidden" ...> tag for re run object form field
		writeHiddenInput("reRunObj", actionResponse.getReRunObj(), sbHiddenInputs);

		//populate form properties for reportVersion
		writeHiddenInput("ui.reportVersion", actionResponse.getReportVersion(), sbHiddenInputs);			
				
        //Add form properties for postBack
		String uiPostBack = actionResponse.getFormFieldAsString("ui.postBack");
		// postBack, savedEnv, ui.bookmark and lang are written only when non-empty. The fields
		// written unconditionally appear even with an empty value.
		if (!"".equals(uiPostBack))
		{
			//only add if present
			writeHiddenInput("ui.postBack",  uiPostBack, sbHiddenInputs);
		}
		
        //Add the saved disconnected environment information
		String sSavedEnv = actionResponse.getFormFieldAsString("savedEnv");
		if (!"".equals(sSavedEnv))
		{
			//only add if present
			writeHiddenInput("savedEnv", sSavedEnv, sbHiddenInputs);

		}
		
        //Add the bookmarked disconnected environment state
		String sUIBookmark = actionResponse.getFormFieldAsString("ui.bookmark");
		if (!"".equals(sUIBookmark))
		{
			//only add if present
			writeHiddenInput("ui.bookmark", sUIBookmark, sbHiddenInputs);
		}
		
        //Add the language
		String sLang = actionResponse.getFormFieldAsString("lang");
		if (!"".equals(sLang))
		{
			//only add if present
			writeHiddenInput("lang", sLang, sbHiddenInputs);
		}
		
		//Add the CAF context id
		CAMPassport passport = actionResponse.getCAMPassport();
		// The context id stays empty when the lookup throws, including when the passport is null.
		String sCAFContextId = "";
		try
		{
			sCAFContextId = CAFLibrary.getContextId("rv", passport.getId());
		}
		catch (Exception e)
		{
			//Leave the context id empty
		}
		writeHiddenInput("ui.cafcontextid", sCAFContextId, sbHiddenInputs);
		
		String sModelPath = actionResponse.getFormFieldAsString("modelPath");
		// modelPath and packageBase are always written, with an empty value when the field is
		// absent.
		writeHiddenInput("modelPath", sModelPath, sbHiddenInputs);
		
		String sPackageBase = actionResponse.getFormFieldAsString("packageBase");
		writeHiddenInput("packageBase", sPackageBase, sbHiddenInputs);
		
	}
    
    /**
	 * Write out a hidden input to the output with the following fields
	 * @param sName - name of the input field
	 * @param sValue - value to assign to the input field
	 * @param sbHiddenInputs - StringBuilder to write the hidden input out to
	 */
	public void writeHiddenInput(String sName, String sValue, StringBuilder sbHiddenInputs)
	{
		// Only the value is HTML-encoded. The name is appended as given, and every name passed in
		// this class is a fixed literal.
		sbHiddenInputs.append("<input type=\"hidden\" ");
		sbHiddenInputs.append("name=\"" + sName + "\" ");
		sbHiddenInputs.append("value=\"" + EncodingUtility.htmlencode(sValue) + "\"/>");
	}
	
	protected void writeAccessibilityNavLinks(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput)
	{
		// The accessibility navigation here consists only of the jump-to-report link.
		writeJumpToReport(actionResponse, sbOutput);
	}

	/**
	 * Keep only the characters of the namespace that can be part of a javascript identifier
	 */
	private static String toScriptIdentifier(String sValue)
	{
		// A null value yields an empty suffix, so the names become "window.oCV" and "init" with
		// nothing appended.
		if (sValue == null)
		{
			return "";
		}
		StringBuilder sb = new StringBuilder(sValue.length());
		for (int i = 0; i < sValue.length(); i++)
		{
			char c = sValue.charAt(i);
			// Characters are dropped, not replaced, and Unicode letters and digits are kept. For
			// example, "a-b c" becomes "abc", so "a-b" and "ab" produce the same namespace.
			if (Character.isLetterOrDigit(c) || c == '_' || c == '$')
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
