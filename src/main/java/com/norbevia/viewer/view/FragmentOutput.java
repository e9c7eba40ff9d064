/*
 * Builds the XML fragment response for a portal-hosted report viewer: a `<fragment>` element
 * holding titles, script libraries, meta and transient properties, an optional id, HTML markup
 * wrapped in CDATA, script and stylesheet links, and an encoded state string. `generateXML` drives
 * the sequence and calls the static writers in a fixed order, because later writers read what
 * earlier ones left in the shared output buffer or in the action response. `writeCustomLibraries`
 * and `writeStyles` scan the markup already written; in the old-portlet mode `writeStyles` also
 * strips `<link>` tags out of that markup. `writeMarkup` clears the `originalParameters` and
 * `fragment.outputHint` form fields after reading them. The same `StringBuilder` is appended to
 * throughout, so nothing is built as a separate tree.
 */
package com.norbevia.viewer.view;

import com.norbevia.developer.schemas.bibus._3.ParmValueItem;
import com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem;
import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.AsyncResponse;
import com.norbevia.viewer.model.CMServerResponse;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.model.ParameterValueManager;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.utility.DebugLogger;
import com.norbevia.viewer.utility.EncodingUtility;
import com.norbevia.viewer.utility.FragmentUtility;
import com.norbevia.viewer.utility.JSONObject;
import com.norbevia.viewer.utility.MessageManager;
import com.norbevia.viewer.utility.TransientSpec;
import com.norbevia.viewer.utility.UrlType;
import com.norbevia.viewer.utility.XMLUtility;
import com.norbevia.xts.ext.XTSExt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class FragmentOutput extends XmlOutput {
	/**
	 * Writes the whole fragment. A `frag-directive` of `meta-only` cuts the output down to the
	 * meta section and the optional id. A `ui.action` of `runIcon` omits only the stylesheet
	 * links. The output hint is read here, before `writeMarkup` blanks that form field, so
	 * `writeState` still receives the original value.
	 */
	@Override
	public void generateXML(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) throws NorbeviaViewerException
	{
		// Runs first so every later writer that reads `ui.object` sees the replaced search path.
		fixupUIObjectValue(actionResponse);

		boolean bMetaOnly = "meta-only".equals(actionResponse.getFormFieldAsString("frag-directive"));
		String uiAction = actionResponse.getFormFieldAsString("ui.action");
		String	outputHint =actionResponse.getFormFieldAsString("fragment.outputHint");
		
		sbOutput.append("<fragment>");
		
		// Skip these sections when we are only returning meta information.
		if (!bMetaOnly)
		{
			writeTitles(sbOutput, actionResponse);
	    	writeLibraries(sbOutput, actionResponse);
		}
		
		// Meta is written in both modes; only its custom-properties part depends on `meta-only`.
		writeMeta(sbOutput, actionResponse);
		
		String sFragId = actionResponse.getFormFieldAsString("frag-id");
		if (sFragId != null && sFragId.length() > 0)
		{
			// The id is XML-encoded because it comes straight from a form field and sits in
			// element text.
			sbOutput.append("<id>" + EncodingUtility.xmlencode(sFragId) + "</id>");
		}

		if (!bMetaOnly)
		{
			// Markup must precede the library and style writers, which scan the buffer for the
			// script and link tags it produced.
			writeMarkup(sbOutput, actionResponse);
			writeCustomLibraries(sbOutput, actionResponse);
	    	writeState(sbOutput, actionResponse, outputHint);
			
			if(!"runIcon".equals(uiAction)){
				writeStyles(sbOutput, actionResponse);
			}
		}
		sbOutput.append("</fragment>");
		
		// Logging runs last and only reads form fields, so it adds nothing to the output.
		logTransientInformation(actionResponse);
	}
	
	/**
	 * Replaces a `ui.object` value that begins with `storeID` with the response's `searchPath`
	 * object. A value where `storeID` appears later than the first character, or a missing
	 * `searchPath`, leaves the field untouched. The `true` flag is passed through to
	 * `setFormFieldFromString` as given.
	 */
	public void fixupUIObjectValue(INorbeviaViewerActionResponse actionResponse){
		String sOriginalValue = actionResponse.getFormFieldAsString ("ui.object");
		if (sOriginalValue != null && sOriginalValue.indexOf("storeID") == 0){
			String newSearchPath = (String) actionResponse.getObject("searchPath");
			if (newSearchPath !=null){
				actionResponse.setFormFieldFromString("ui.object", newSearchPath, true);
			}
		}
	}
    
    /**
     * Derives the script namespace from `cv.id` by keeping only characters that may appear in a
     * Java identifier and are not identifier-ignorable. For example, `cv-1.x` becomes `cv1x`. The
     * result is concatenated into names such as `window.oCV<ns>`, so it must not contain quotes or
     * punctuation. A missing `cv.id` yields null.
     */
    private static String getNamespace(INorbeviaViewerActionResponse actionResponse)
    {
    	String sNamespace = actionResponse.getFormFieldAsString("cv.id");
    	if (sNamespace == null)
    	{
    		return null;
    	}
    	StringBuilder sbNamespace = new StringBuilder(sNamespace.length());
    	for (int i = 0; i < sNamespace.length(); i++)
    	{
    		char c = sNamespace.charAt(i);
    		if (Character.isJavaIdentifierPart(c) && !Character.isIdentifierIgnorable(c))
    		{
    			sbNamespace.append(c);
    		}
    	}
    	return sbNamespace.toString();
    }

    /**
     * Emits an empty `savedReport` custom-properties element; `writeMeta` calls it only outside
     * meta-only mode.
     */
    private static void writeCustomProperties(StringBuilder sbOutput)
    {
    	sbOutput.append("<customProperties name=\"savedReport\">");
    	sbOutput.append("</customProperties>");
    }
	
	/**
	 * Writes the transient spec and the global viewer transient to the debug logger under the
	 * `fragmentInformation` group. It does nothing when there is no logger.
	 */
	public void logTransientInformation(INorbeviaViewerActionResponse actionResponse){
		if(actionResponse.getDebugLogger() == null){
			return;
		}
		
		// Empty defaults mean both log entries are still written, with zero bytes, when a field is
		// absent or blank.
		String sTransientSpec = "";
		if(actionResponse.getFormFieldAsString("cv.transientSpec") != null && actionResponse.getFormFieldAsString("cv.transientSpec").length() > 0){
			// The transient spec arrives web64-encoded and is decoded before logging; the global
			// transient at the next step is logged as received.
			sTransientSpec = XTSExt.web64decode(actionResponse.getFormFieldAsString("cv.transientSpec"), true);
		}
		actionResponse.getDebugLogger().log(sTransientSpec.getBytes(), "transientSpec.xml", false,"fragmentInformation");

		String sGlobalViewerFragment = "";
		if(actionResponse.getFormFieldAsString("globalViewerTransient") != null && actionResponse.getFormFieldAsString("globalViewerTransient").length() > 0){
			sGlobalViewerFragment = actionResponse.getFormFieldAsString("globalViewerTransient");
		}
		actionResponse.getDebugLogger().log(sGlobalViewerFragment.getBytes(), "globalViewerTransient.xml", false,"fragmentInformation");
	}
	
	/**
	 * Appends an HTML debug panel showing the viewed or run object, followed by tables of report
	 * parameters and burst items with their current values. It is skipped unless a logger exists
	 * with fragment debugging enabled. `writeMarkup` calls it just before closing the CDATA
	 * section, so the panel lands inside the markup string.
	 */
	public static void writeInlineDebuggingInfo(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput){
		if(actionResponse.getDebugLogger() == null || !actionResponse.getDebugLogger().isFragmentDebugEnabled()){
			return;
		}
		
		String sProductLocale = NorbeviaViewerDispatcherHandlerState.getProductLocale(actionResponse);
		MessageManager.initialize();
		TransientSpec transientSpec = actionResponse.getTransientSpec();
		
		// Only these two response types get a heading line; any other type goes straight to the
		// tables.
		if (actionResponse instanceof CMServerResponse)
		{
			sbOutput.append("<span class=\"portlet-font\"><b>"+ EncodingUtility.htmlencode(MessageManager.convert("RV_VIEW", sProductLocale)) + ": </b></span>");
			CMServerResponse cmResponse = (CMServerResponse)actionResponse;
			sbOutput.append(EncodingUtility.htmlencode(cmResponse.getProperty("searchPath")));
			// The burst line is added only when the `burstID` property is non-empty.
			if (cmResponse.getProperty("burstID").length() > 0)
			{
				sbOutput.append("<br/>");
				sbOutput.append("<span class=\"portlet-font\"><b>"+ EncodingUtility.htmlencode(MessageManager.convert("RV_BURST", sProductLocale)) +" </b></span>");
				sbOutput.append(EncodingUtility.htmlencode(cmResponse.getProperty("burstID")));
			}
		}
		else if (actionResponse instanceof AsyncResponse){
			sbOutput.append("<span class=\"portlet-font\"><b>"+ EncodingUtility.htmlencode(MessageManager.convert("RV_RUN", sProductLocale)) + ": </b></span>");
			sbOutput.append(EncodingUtility.htmlencode(actionResponse.getFormFieldAsString("fragment.object")));
		}
	
		// Create the table and append that to the output.
		sbOutput.append("<br/>");
		ParameterValueManager parameterValueManager = actionResponse.getParameterValueManager();
		
		// build the table that displays the parameter information
		StringBuffer tableStart = new StringBuffer();
		tableStart.append("<table id=\"_THIS_debugging\" width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">");
		tableStart.append("<tr><td class=\"portlet-font\" style=\"background-color:#dddddd\">" + EncodingUtility.htmlencode(MessageManager.convert("RV_DEBUG_CHANNEL", sProductLocale)) + "</td>");
		tableStart.append("<td class=\"portlet-font\" style=\"background-color:#dddddd\">" + EncodingUtility.htmlencode(MessageManager.convert("RV_DEBUG_PARAMETER_NAME", sProductLocale)) + "</td>");
		tableStart.append("<td class=\"portlet-font\" style=\"background-color:#dddddd\">" + EncodingUtility.htmlencode(MessageManager.convert("RV_DEBUG_MODEL_ITEM", sProductLocale))+ "</td>");
		tableStart.append("<td class=\"portlet-font\" style=\"background-color:#dddddd\">" + EncodingUtility.htmlencode(MessageManager.convert("RV_DEBUG_VALUE", sProductLocale)) + "</td></tr>");
		
		// get a list of the parameters, used in the report
		List parameterList = transientSpec.getReportParameterList();
		// Each table, including its label and header, appears only when its list is non-empty.
		if (parameterList != null && parameterList.size() > 0) 
		{
			sbOutput.append("<span class=\"portlet-font\"><b>Parameters</b></span>");
			sbOutput.append(tableStart);
			
			for (int iParameterIndex = 0; iParameterIndex < parameterList.size(); iParameterIndex++)
			{
				Element parameter = (Element) parameterList.get(iParameterIndex);
				// Both tables take the channel from `fragment.promptChannel`; the value cell is
				// looked up by parameter or burst name in the parameter value manager.
				buildDebuggingRow(parameter.attributeValue("parameterName"),actionResponse.getFormFieldAsString("fragment.promptChannel"), parameter.attributeValue("modelItem"), parameterValueManager, sbOutput);
			}
			
			sbOutput.append("</table>");
		}
		
		// get a list of the burst parameters, used in the report
		List burstList = transientSpec.getBurstItemList();
		if (burstList != null && burstList.size() > 0)
		{
			sbOutput.append("<span class=\"portlet-font\"><b>Bursting</b></span>");
			sbOutput.append(tableStart);
			
			for (int iBurstIndex = 0; iBurstIndex < burstList.size(); iBurstIndex++)
			{
				Element burst = (Element) burstList.get(iBurstIndex);
				buildDebuggingRow(burst.attributeValue("burstName"),actionResponse.getFormFieldAsString("fragment.promptChannel"), burst.attributeValue("modelItem"), parameterValueManager, sbOutput);
			}
			
			sbOutput.append("</table>");
		}
	}
	
	/**
	 * Appends one four-cell row: channel, name, model item and the current value. An empty channel
	 * becomes `&nbsp;` so the bordered cell still renders.
	 */
	private static void buildDebuggingRow(String paramName, String sChannel, String modelItem, ParameterValueManager parameterValueManager, StringBuilder sbOutput)
	{
		sbOutput.append("<tr><td class=\"portlet-font\">");
		if (sChannel.length() == 0)
		{
			sbOutput.append("&nbsp;");
		}
		else
		{
			sbOutput.append(EncodingUtility.htmlencode(sChannel));
		}
		sbOutput.append("</td>");
		sbOutput.append("<td class=\"portlet-font\">" + EncodingUtility.htmlencode(paramName) + "</td>");
		sbOutput.append("<td class=\"portlet-font\">" + EncodingUtility.htmlencode(modelItem) + "</td>");
		sbOutput.append("<td class=\"portlet-font\">");
		StringBuilder sValue = new StringBuilder("");
	
		// Only `SimpleParmValueItem` entries contribute. Their display texts are joined with
		// `<br/>`; for example, displays `A` and `B` give `A<br/>B`, and other item kinds are
		// skipped.
		if (parameterValueManager.getParameterValue(paramName) != null)
		{
			ParmValueItem[] parmValueItems = parameterValueManager.getParameterValue(paramName).getValue();
			for(int iParamIndex = 0; iParamIndex < parmValueItems.length; iParamIndex++)
			{
				if (!(parmValueItems[iParamIndex] instanceof SimpleParmValueItem))
				{
					continue;
				}
				SimpleParmValueItem simpleParmValueItem = (SimpleParmValueItem) parmValueItems[iParamIndex];
				
				if(sValue.length() > 0)
				{
					sValue.append("<br/>");
				}
				sValue.append(EncodingUtility.htmlencode(simpleParmValueItem.getDisplay()));
			}
		}
		
		// A parameter with no value, or with only non-simple items, shows `&nbsp;` instead of an
		// empty cell.
		if (sValue.length() == 0)
		{
			sValue.append("&nbsp;");
		}
		
		sbOutput.append(sValue);
		sbOutput.append("</td>");
	}

	/**
	 * Writes the `<info>` title, taken from a localized message, and the preferred title.
	 */
	public static void writeTitles(StringBuilder sbOutput, INorbeviaViewerActionResponse actionResponse)
	{
		sbOutput.append("<info>");
		sbOutput.append("<title>");
		sbOutput.append(MessageManager.convert("IMAGE_NORBEVIA_LOGO", NorbeviaViewerDispatcherHandlerState.getProductLocale(actionResponse)));
		sbOutput.append("</title>");
		sbOutput.append("</info>");
		
		sbOutput.append("<preferredTitle>");
		String sReportName = actionResponse.getFormFieldAsString("ui.name");
		// When `ui.name` is empty on a `CMServerResponse`, the preferred title falls back to the
		// object's `defaultName` property; other response types keep the empty name.
		if (sReportName.length() == 0 && actionResponse instanceof CMServerResponse)
		{
			sReportName = ((CMServerResponse)actionResponse).getProperty("defaultName");
		}
		sbOutput.append(EncodingUtility.xmlencode(sReportName));
		sbOutput.append("</preferredTitle>");
	}
	
	/**
	 * Writes the `<markup>` element, whose HTML body sits inside one CDATA section. It chooses the
	 * page body from the output hint and the action, appends the viewer fragment constructor, then
	 * adds either event handlers or an unsupported-script notice, and finally any debug panel.
	 */
	public static void writeMarkup(StringBuilder sbOutput, INorbeviaViewerActionResponse actionResponse) throws NorbeviaViewerException
	{
    	Element originalParameters = null;
    	
    	// Original parameters are parsed only for a `complete` status with a non-empty field. The
    	// field is blanked once read, so a later call finds it empty. A parse failure leaves the
    	// value null, which makes `writeChangePromptValues` skip its work.
    	if ("complete".equals(actionResponse.getStatus()) && actionResponse.getFormFieldAsString("originalParameters").length() > 0)
    	{
        	String sOriginalParameters = actionResponse.getFormFieldAsString("originalParameters");
        	actionResponse.setFormFieldFromString("originalParameters", "");
        	
        	try
        	{
        		originalParameters = XMLUtility.createXMLDocument(sOriginalParameters).getRootElement();
        	}
        	catch (Exception e)
        	{
        		originalParameters = null;
        	}
    	}
		
    	String outputHint = actionResponse.getFormFieldAsString("fragment.outputHint");
		// Blanking the hint here is why `generateXML` captures it beforehand for `writeState`.
		actionResponse.setFormFieldFromString("fragment.outputHint", "");
		sbOutput.append("<markup>");

		sbOutput.append("<mimeType>text/html</mimeType>");

		sbOutput.append("<markupString>");
		sbOutput.append("<![CDATA[");

		String sAction = actionResponse.getAction();
		
		CvOutput pageOutput = StringBufferedOutput.getOutputObject(actionResponse);
		// The page output object writes its inline script before any body markup.
		pageOutput.writeInlineScript(actionResponse, sbOutput, false);
		
		// Body selection: `showProgress` gives the wait panel and `blankPage` writes no body. A
		// `runIcon` action or a `missingBurstOutput` hint gives the run link, a `view` action uses
		// `ViewOutput`, and anything else uses the page output's form.
		if ("showProgress".equals(outputHint))
		{
			writeShowProgressMarkup(sbOutput, actionResponse);
		}
		else if (!"blankPage".equals(outputHint))
		{
			if ("runIcon".equals(sAction) || "missingBurstOutput".equals(outputHint))
			{
				writeRunActionMarkup(sbOutput, actionResponse, outputHint);
			
			}else if ("view".equals(sAction))
			{
				ViewOutput viewOutput = new ViewOutput();
				viewOutput.writeForm(actionResponse,sbOutput);
			}else{
				pageOutput.writeForm(actionResponse, sbOutput);
			}
		}
		
		// Render the NorbeviaViewerFragment constructor;
		NorbeviaViewerFragmentJavaScriptObject viewerFragment = new NorbeviaViewerFragmentJavaScriptObject (actionResponse, sbOutput);
		viewerFragment.render();
    	
        	// The check scans the whole buffer, including titles and libraries written before the
        	// markup. Any `document.write` replaces the event-handler script with a notice, though
        	// the body already written stays in place.
        	if (!isFragmentSafe(sbOutput))
        	{
        		writeUnsupportedJavaScriptMessage (sbOutput, actionResponse);
        	}
        	else
        	{
	        	// In old-portlet mode, the script-level `//<![CDATA[` and `//]]>` markers are
	        	// removed from the entire buffer. A nested `]]>` would otherwise end the enclosing
	        	// CDATA section opened above.
	        	if(NorbeviaViewerDispatcherHandler.getConfigValues().getBoolean("VIEWER_ENABLE_OLD_PORTLET_BEHAVIOR"))
	        	{
	        		String sRsvpOutput = sbOutput.toString();
	        		sRsvpOutput = sRsvpOutput.replaceAll("\\/\\/<\\!\\[CDATA\\[", "");
	        		sRsvpOutput = sRsvpOutput.replaceAll("\\/\\/\\]\\]>", "");


	       		 	// The buffer is rebuilt from the edited copy because `replaceAll` works on a
	       		 	// `String`, not in place.
	       		 	sbOutput.setLength(0);
	       		 	sbOutput.append(sRsvpOutput);
	        	}

	        	// Handlers receive the parsed original parameters so that prompt values which
	        	// changed on forward, back or getOutput can be pushed to the client.
	        	writeEventHandlers(sbOutput, actionResponse, originalParameters);    		
        	}
	        
        // Write any inline debugging information, this will only be present
        // when in debugging mode.
        writeInlineDebuggingInfo(actionResponse, sbOutput);

		// Closes the CDATA section opened above; any content appended between the two must not
		// contain `]]>`.
		sbOutput.append("]]>");
		sbOutput.append("</markupString>");

		sbOutput.append("</markup>");
	}

    /**
     * Returns false whenever the text contains `document.write` anywhere; no other content is
     * inspected.
     */
    public static boolean isFragmentSafe(StringBuilder sRsvpOutput)
	{
    	return sRsvpOutput.indexOf("document.write") == -1;
	}
		
	// Write out the custom libraries used by the report
	private static void writeCustomLibraries(StringBuilder sbOutput, INorbeviaViewerActionResponse actionResponse)
	{
		// In old-portlet mode, script sources are scraped from everything already in the buffer.
		// Otherwise they come from the hrefs recorded on the response's fragment state. Both paths
		// emit one `<library>` per source.
		if(NorbeviaViewerDispatcherHandler.getConfigValues().getBoolean("VIEWER_ENABLE_OLD_PORTLET_BEHAVIOR"))
		{
			String markup = sbOutput.toString();

			Pattern scriptPattern = Pattern.compile("(?:<script[^>]*src=\"([^\"]*)\"[^>]*>)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
			Pattern srcPattern = Pattern.compile("(?:src\\s*=\\s*)(\"|')([^(\"|')]*?)(\"|')", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
			Matcher scriptMatcher = scriptPattern.matcher(markup);
			while (scriptMatcher.find())
			{  
				// Each matched `<script ... src="...">` tag is searched again so the `src`
				// attribute can be taken out of the tag text.
				Matcher srcMatcher = srcPattern.matcher(scriptMatcher.group());
				while (srcMatcher.find())
				{  
					String src = srcMatcher.group();
					// The substring drops the leading `src="` and the closing quote. For example,
					// `src="/a.js"` yields `/a.js`.
					sbOutput.append("<library type=\"text/javascript\" href=\""+EncodingUtility.encodeXMLAttribute(src.substring(5, src.length() - 1))+ "\"></library>\n");   
				}
			} 
		}
		else
		{
			ArrayList<String> scriptHrefs = actionResponse.getFragmentState().getScriptHrefs();
			int size = scriptHrefs.size();
			for(int i=0;i< size;i++)
			{
				String src = scriptHrefs.get(i);
				// The stored hrefs are cut the same way, so each one is expected to keep its
				// `src="` prefix and closing quote.
				sbOutput.append("<library type=\"text/javascript\" href=\""+EncodingUtility.encodeXMLAttribute(src.substring(5, src.length() - 1))+ "\"></library>\n"); 
			}
		}
	}

	// strip the dynamic styles from the portal markup
	public static ArrayList stripDynamicStyles(StringBuilder sbOutput)
	{
		// Collects every `<link>` tag's `href` attribute text, quotes included, as a `dynamic`
		// `UrlType`. It then deletes all `<link>` tags from the buffer in place, and the caller's
		// buffer sees the removal.
		ArrayList linkTags = new ArrayList();
		
		String markup = sbOutput.toString();
		Pattern linkPattern = Pattern.compile("(?:<link[^>]*>)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Pattern hrefPattern = Pattern.compile("(?:href\\s*=\\s*)(\"|')([^(\"|')]*?)(\"|')", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Matcher linkMatcher = linkPattern.matcher(markup);
		
		sbOutput = sbOutput.replace(0, sbOutput.length(), markup);
		
		while (linkMatcher.find())
		{  
			Matcher hrefMatcher = hrefPattern.matcher(linkMatcher.group());
			while (hrefMatcher.find())
			{  
				String href = hrefMatcher.group();
				linkTags.add(new UrlType("dynamic",href));
			}
		}
		
		// Removal happens after collection because `replaceAll` resets the matcher and rewrites
		// the whole markup.
		markup = linkMatcher.replaceAll("");
		sbOutput.replace(0, sbOutput.length(), markup);
		
		return linkTags;
	}
	
	/**
	 * Skin-relative stylesheet paths; `writeStyles` prefixes each with `$WEB$/skins/<skin>`.
	 */
	private static String[] ViewerCSSPaths = new String[]{	"/viewer/QSRVCommonUI.css", "/viewer/QSRVall.css", "/viewer/CRNFragment.css"};
	
	/**
	 * Returns the dynamic links followed by the three static viewer stylesheets, so page-supplied
	 * styles are listed before the viewer's own. In old-portlet mode the dynamic links come from
	 * stripping the buffer; otherwise they come from the fragment state's link tags.
	 */
	public static ArrayList initViewerStyles(StringBuilder sbOutput, INorbeviaViewerActionResponse actionResponse)
	{
		ArrayList cssLinks = null;
		if(NorbeviaViewerDispatcherHandler.getConfigValues().getBoolean("VIEWER_ENABLE_OLD_PORTLET_BEHAVIOR"))
		{
			cssLinks = stripDynamicStyles(sbOutput);
		}
		else
		{
			cssLinks = actionResponse.getFragmentState().getLinkTags();
		}
		
		for(int i=0;i<ViewerCSSPaths.length;i++)
			cssLinks.add(new UrlType("static",ViewerCSSPaths[i]));
		
		return cssLinks;
	}
	
	/**
	 * Write out the html for the 'show progress' dialog
	 *  to the output buffer.
	 * @param sbOutput the output buffer
	 * @param actionResponse the action response
	 */
	public static void writeShowProgressMarkup(StringBuilder sbOutput, INorbeviaViewerActionResponse actionResponse)
	{
		// Images are resolved under the web content root's corporate branding folder.
		String sBrandImages = actionResponse.getWebContentRoot() + "/skins/corporate/branding/";    	
		sbOutput.append("<table width=\"300\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\"><tr>");
		sbOutput.append("<td valign=\"middle\">");
		sbOutput.append("<img src=\"" + sBrandImages + "progress.gif\" height=\"48\" border=\"0\" name=\"progress\" align=\"top\"/></td>");
		sbOutput.append("<td width=\"5\">&nbsp;</td>");
		sbOutput.append("<td width=\"100%\" class=\"tableText\"><br/>");
		sbOutput.append(MessageManager.convert("RV_PLEASE_WAIT", NorbeviaViewerDispatcherHandlerState.getProductLocale(actionResponse)));
		sbOutput.append("</td></tr><tr><td colspan=\"3\">&nbsp;</td></tr></table>");
	}
	
	/**
	 * Writes a click-to-run panel. A script function forwards a `<run></run>` viewer event to
	 * `window.oCV<ns>`, but only if that object exists. The panel also holds a hidden `reRunObj`
	 * input carrying `fragment.object`, all wrapped in the report body's opening and closing form
	 * markup.
	 */
	public static void writeRunActionMarkup(StringBuilder sbOutput, INorbeviaViewerActionResponse actionResponse, String sOutputHint)
	{
		String sNamespace = getNamespace(actionResponse);
		String sProductLocale = NorbeviaViewerDispatcherHandlerState.getProductLocale(actionResponse);
		MessageManager.initialize();
		String messageString = "";
		// The missing-burst hint changes only the caption; the link and hidden field are the same
		// in both cases.
		if ("missingBurstOutput".equals(sOutputHint))
		{
			messageString = MessageManager.convert("RV_MISSING_OUTPUT_CLICK_TO_RUN_REPORT_CAPTION", sProductLocale);			
		}
		else
		{
			messageString = MessageManager.convert("RV_CLICK_TO_RUN_REPORT_CAPTION", sProductLocale);			
		}		
		String sTooltip = MessageManager.convert("RV_RUN", sProductLocale);
		
		//Write out the javascript for the "Click to Run Report" link
		sbOutput.append("<script type=\"text/javascript\">");
		// The `_THIS_` prefix on names and ids is emitted literally, in the same form used across
		// the other writers.
		sbOutput.append("function _THIS_runReport(){");
		sbOutput.append("if (window.oCV" + sNamespace + "){" + 
			"window.oCV" + sNamespace + ".m_viewerFragment.viewerEvent(\"<run></run>\");}"); 
                 sbOutput.append("}</script>");
		
		ReportBodyGenerator.writeOpeningFormWarpRequest(actionResponse, sbOutput, sNamespace);
		sbOutput.append("<input type=\"hidden\" ");        		
        sbOutput.append("name=\"reRunObj\" ");	
        sbOutput.append("value=\"" + EncodingUtility.htmlencode(actionResponse.getFormFieldAsString("fragment.object")) + "\"/>");	        		
		sbOutput.append("<table id=\"_THIS_default\" border=\"0\" cellspacing=\"0\"" + 
				"cellpadding=\"0\" width=\"100%\">");		
		sbOutput.append("<tr><td class=\"portlet-font\" align=\"center\" valign=\"middle\" height=\"100\">");
		sbOutput.append ("<p>" + EncodingUtility.htmlencode (messageString) + "</p>");
		sbOutput.append("<a href=\"#\" onclick=\"_THIS_runReport();\">");                         
		// The tooltip is inserted without HTML encoding, unlike the caption above it.
		sbOutput.append("<img style=\"border:none\" src=\"_THIS?frag-resource=/rv/images/action_run.gif/THIS_\" title=\"" + sTooltip + "\"/></a>");
		sbOutput.append("</td></tr></table>");
		ReportBodyGenerator.writeClosingFormWarpRequest(sbOutput);
	}
	
	/**
	 * Emits the `<library>` script list. Message bundles come first, then bidi and prompting
	 * support, then either the separate viewer scripts in JS-debug mode or the combined standalone
	 * core. A common tail closes the list.
	 */
	public static void writeLibraries(StringBuilder sbOutput, INorbeviaViewerActionResponse actionResponse)
	{

		String sLocale = NorbeviaViewerDispatcherHandlerState.getProductLocale(actionResponse);
		// A non-English locale loads the English bundle before its own. For `fr` the output is
		// `viewer_en.js` then `viewer_fr.js`; for `en` only `viewer_en.js` appears, once.
		if (!"en".equals(sLocale))
		{
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/res/viewer_en.js\"></library>\n");
		}
		
		sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/res/viewer_" + EncodingUtility.htmlencode(sLocale) + ".js\"></library>\n");

		boolean bIsBidiEnabled = NorbeviaViewerDispatcherHandlerState.isViewerBidiEnabled(actionResponse);
		
		if (bIsBidiEnabled)
		{
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/ccl/i18n/bidi/BidiUtils.js\"></library>\n");
		}
		
		sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/prompting/prmt_core.js\"></library>\n");
		sbOutput.append("<library  href=\"$WEB$/prompting/prompting.js\"></library>\n");
		sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/cognoslaunch.js\"></library>\n");
		sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/cr1/caf.js\"></library>\n");
	
		DebugLogger debugLogger = actionResponse.getDebugLogger();

		// JS-debug mode lists the viewer scripts one by one, apparently in dependency order, so
		// keep that order when adding entries.
		if(debugLogger != null && debugLogger.isJsDebugEnabled())
		{
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/common/framework/util/CViewerHelper.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/common/framework/notification/CObserver.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/common/framework/objectModel/parameters.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/common/framework/util/XMLParser.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/common/framework/util/CDictionary.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/common/framework/ui/TabControl.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/actions/ActionFactory.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/cvactions.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/actions/GlossaryAction.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/actions/AuthoredDrillAction.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/utils/DrillContextMenuHelper.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/actions/standalone/DrillAction.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/actions/standalone/DrillDownAction.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/actions/standalone/DrillUpAction.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/CSelectionDefaultStyles.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/cvselection.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/cvui.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/cv.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/CDrillManager.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/CDrillThroughTarget.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/cr1/drill.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/CNorbeviaViewerUtilities.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/ViewerA11YHelper.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/CNorbeviaViewer.js\"></library>\n");
			
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/configuration/ViewerConfig.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/configuration/ViewerUIConfig.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/configuration/ViewerHttpRequestConfig.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/configuration/ViewerEventsConfig.js\"></library>\n");
			
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/state/ViewerState.js\"></library>\n");
			
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/CCDataManager.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/cvSelectionXml.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/cvSubscriptionManager.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/GUtil.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/CViewerToolbar.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/common.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/CNorbeviaViewerDebugLogger.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/selectionContext.js\"></library>\n");
			
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/serverrequest/ajaxWrappers/XmlHttpObject.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/serverrequest/ajaxWrappers/AsynchRequest.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/serverrequest/ajaxWrappers/AsynchDATARequest.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/serverrequest/ajaxWrappers/AsynchJSONRequest.js\"></library>\n");
			
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/serverrequest/handlers/IFaultDialog.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/serverrequest/handlers/ILogOnDialog.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/serverrequest/handlers/IPromptDialog.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/serverrequest/handlers/IRequestHandler.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/serverrequest/handlers/IRequestIndicator.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/serverrequest/handlers/BaseRequestHandler.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/serverrequest/handlers/standalone/LogOnDialog.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/serverrequest/handlers/standalone/PromptDialog.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/serverrequest/handlers/standalone/FaultDialog.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/serverrequest/handlers/standalone/ViewerBaseWorkingDialog.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/serverrequest/handlers/standalone/WorkingDialog.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/serverrequest/handlers/standalone/RequestExecutedIndicator.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/serverrequest/handlers/standalone/RequestHandler.js\"></library>\n");
			
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/serverrequest/requests/helpers/ActionFormFields.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/serverrequest/requests/ViewerDispatcher.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/serverrequest/requests/DispatcherEntry.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/serverrequest/requests/DataDispatcherEntry.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/serverrequest/requests/JSONDispatcherEntry.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/serverrequest/requests/AsynchDataDispatcherEntry.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/serverrequest/requests/AsynchJSONDispatcherEntry.js\"></library>\n");
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/serverrequest/requests/ReportDispatcherEntry.js\"></library>\n");
		}
		else
		{
			// Outside JS-debug mode, the debug logger script is added only when JSON logging is
			// on, ahead of the standalone core.
			if(debugLogger != null && debugLogger.isJsonLoggingOn())
			{
				sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/CNorbeviaViewerDebugLogger.js\"></library>\n");
			}
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/viewer.standalone.core.js\"></library>\n");
		}
		sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/serverrequest/requests/fragments/ViewerDispatcherEntry.js\"></library>\n");
		sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/CNorbeviaViewerFragment.js\"></library>\n");
		sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/drill/CSelectionContextBuilder.js\"></library>\n");
		sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/mdsrv/lineage.js\"></library>\n");
		
		// Calculation support is loaded only when the `bux` form field is exactly `true`.
		if ("true".equals(actionResponse.getFormFieldAsString("bux")))
		{
			sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/rv/cvcalculations.js\"></library>\n");
		}
		
        sbOutput.append("<library type=\"text/javascript\" href=\"$WEB$/prompting/properties.js\"></library>\n");
	}
	
	/**
	 * Writes one `<css>` element per stylesheet entry. Static entries become
	 * `$WEB$/skins/<skin><path>`; for skin `corporate`, `/viewer/QSRVall.css` becomes
	 * `$WEB$/skins/corporate/viewer/QSRVall.css`. Dynamic entries already hold `href="..."` and
	 * are inserted as raw attribute text.
	 */
	public static void writeStyles(StringBuilder sbOutput, INorbeviaViewerActionResponse actionResponse)
    {                	
        ArrayList styleSheetPaths = initViewerStyles(sbOutput, actionResponse);
		// The skin preference is XML-encoded because it lands inside an attribute value.
		String sSkin = EncodingUtility.xmlencode(actionResponse.getUserPreference("skin"));
		ListIterator iter = styleSheetPaths.listIterator();
        		
		while(iter.hasNext()){
			UrlType uType = (UrlType)iter.next();
			if("static".equals(uType.getType())){
				sbOutput.append("<css type=\"text/css\" href=\"$WEB$/skins/" + sSkin + uType.getHref() +"\"/>\n");      
			}else{
	            sbOutput.append("<css type=\"text/css\" " + uType.getHref() + "/>\n");
			}
		}
    }
	
	/**
	 * Builds the `<NorbeviaViewer>` state XML, logs it when a logger exists, and web64-encodes it.
	 * The encoded form is both stored as the portal session field and emitted as `<state>`.
	 */
	public static void writeState(StringBuilder sbOutput, INorbeviaViewerActionResponse actionResponse, String outputHint)
    {                	
		// Update viewer state, this is done after the form has been published so
		// it will include all late additions to the state XML spec.
		StringBuffer sbFragmentState = new StringBuffer("<NorbeviaViewer>"); 
		// A `runIcon` action or a `blankPage` hint yields an empty
		// `<NorbeviaViewer></NorbeviaViewer>` with no state parameters.
		if (!"runIcon".equals(actionResponse.getAction()) && !"blankPage".equals(outputHint))
		{
			sbFragmentState.append(ReportBodyGenerator.generateStateParam(actionResponse));
			sbFragmentState.append(ReportBodyGenerator.generateDefaultStateParam(actionResponse));
		}
		sbFragmentState.append("</NorbeviaViewer>");
			
		if(actionResponse.getDebugLogger() != null )
		{
			actionResponse.getDebugLogger().log(sbFragmentState.toString().getBytes(),"state.xml", true,"fragmentInformation");
		}
			
		String sFragmentState = XTSExt.web64encode(sbFragmentState.toString(), true);
		FragmentUtility.setPortalSessionField(actionResponse, sFragmentState);
        sbOutput.append("<state>" + sFragmentState + "</state>");
    }
	
	/**
	 * The meta element is marked `bypassValidation` and always carries the transients. The custom
	 * properties are skipped in meta-only mode, matching the check in `generateXML`.
	 */
	public static void writeMeta(StringBuilder sbOutput, INorbeviaViewerActionResponse actionResponse)
    {
		sbOutput.append("<meta bypassValidation='true'>");
		boolean bMetaOnly = "meta-only".equals(actionResponse.getFormFieldAsString("frag-directive"));
		
		if (!bMetaOnly)
		{
			writeCustomProperties(sbOutput);
		}
		
		writeMetaTransients(sbOutput, actionResponse);
		
		sbOutput.append("</meta>");
    }
	
	/**
	 * Appends the transient spec's meta tags. The empty `globalViewerTransient` element is added
	 * only when the spec wrote something.
	 */
	public static void writeMetaTransients(StringBuilder sbOutput, INorbeviaViewerActionResponse actionResponse)
    {
		StringBuffer sbTransients = new StringBuffer ();
		actionResponse.getTransientSpec().writeMetaTags(sbTransients);
		if (sbTransients.length() > 0){
			sbOutput.append(sbTransients);
			sbOutput.append ("<transientProperties name=\"globalViewerTransient\"></transientProperties>");
		}
    }

    /**
     * Writes a script that defines the `_THIS_` handler functions and registers each one on the
     * namespace object for its fragment event. It may also raise a drill event or push changed
     * prompt values. Each handler delegates to `window.oCV<ns>.m_viewerFragment`.
     */
    public static void writeEventHandlers(StringBuilder sbOutput, INorbeviaViewerActionResponse actionResponse,  Element originalParameters)
    {
		String sUIAction = actionResponse.getAction();
        String sNamespace = getNamespace(actionResponse);

		sbOutput.append("<script type=\"text/javascript\">\n");
		//Onload event
		sbOutput.append("function _THIS_handleFragmentLoadEvent(evt){ if (evt.eventPhase == evt.AT_TARGET){");
		sbOutput.append("window.oCV" + sNamespace + ".m_viewerFragment.onloadEvent(evt,");
		// For any action other than `view`, `noop` or `runIcon`, the generated JSON state takes
		// the place of the `null` onload argument.
		if (!"view".equals(sUIAction) && !"noop".equals(sUIAction) && !"runIcon".equals(sUIAction))
		{
			NorbeviaViewerJavaScriptObject cvJSObj = new NorbeviaViewerJavaScriptObject(actionResponse, sbOutput);
		    cvJSObj.generateJSONState(actionResponse, null);
		}
		else
		{
			sbOutput.append("null");
		}
		sbOutput.append(");");
		// Only the `view` action renders tabs after load, and it calls them on `oCV_THIS_` rather
		// than the namespace-derived name.
		if ("view".equals (sUIAction))
		{
			sbOutput.append ("window.oCV_THIS_.renderTabs();");
		}
		
		sbOutput.append("} }");
		// Refresh event
		sbOutput.append("function _THIS_handleFragmentRefreshEvent(evt) { if (evt.eventPhase == evt.AT_TARGET){ window.oCV" + sNamespace + ".m_viewerFragment.refreshEvent();}}");
		//Unload event
		sbOutput.append("function _THIS_handleFragmentUnloadEvent(evt) { if (evt.eventPhase == evt.AT_TARGET){ window.oCV" + sNamespace + ".m_viewerFragment.unloadEvent();}}");
		//Windowstate change event .
        sbOutput.append("function _THIS_handleWindowStateChangeEvent(evt){ window.oCV" + sNamespace + ".m_viewerFragment.windowStateChangedEvent(evt);}");
        // User event
		sbOutput.append("function _THIS_handleViewerEvent(evt){" + 
			"if (evt.source.id != \"" + sNamespace + "\"){ " + "window.oCV" + sNamespace + ".m_viewerFragment.viewerEvent(evt.payload);}}");
		// Visibility event.
		sbOutput.append("function _THIS_handleVisibilityChangeEvent(evt){ window.oCV" + sNamespace + ".m_viewerFragment.visibilityChangedEvent(evt);}");
		//Retrieve before event 
		sbOutput.append("function _THIS_handleRetrieveBeforeEvent(evt){ window.oCV" + sNamespace + ".m_viewerFragment.retrieveBeforeEvent(evt);}");
		//ContextMenu event
		sbOutput.append("function _THIS_handleCustomContextMenu(evt){ window.oCV" + sNamespace + ".m_viewerFragment.customContextMenuEvent(evt);}");
		//Presave event
		sbOutput.append("function _THIS_handleFragmentPreSaveEvent(evt){ window.oCV" + sNamespace + ".m_viewerFragment.presaveEvent(evt);}");
		// Retrieve After event
		sbOutput.append("function _THIS_handleRetrieveAfterEvent(evt){}");

		// Register all the event handlers.
		sbOutput.append(sNamespace + ".addEventListener(\"fragment.load\",\"_THIS_handleFragmentLoadEvent\",false);");
		sbOutput.append(sNamespace + ".addEventListener(\"fragment.unload\",\"_THIS_handleFragmentUnloadEvent\",false);");
		sbOutput.append(sNamespace + ".addEventListener(\"fragment.refresh\",\"_THIS_handleFragmentRefreshEvent\",false);");
		sbOutput.append(sNamespace + ".addEventListener(\"fragment.windowstate.change\",\"_THIS_handleWindowStateChangeEvent\",false);");
		sbOutput.append(sNamespace + ".addEventListener(\"norbevia.viewer.*\",\"_THIS_handleViewerEvent\",false);");
		sbOutput.append(sNamespace + ".addEventListener(\"fragment.visibility.change\",\"_THIS_handleVisibilityChangeEvent\",false);");
		sbOutput.append(sNamespace + ".addEventListener(\"fragment.retrieve.before\",\"_THIS_handleRetrieveBeforeEvent\",false);");
		sbOutput.append(sNamespace + ".addEventListener(\"fragment.contextmenu\",\"_THIS_handleCustomContextMenu\",false);");
		sbOutput.append(sNamespace + ".addEventListener(\"com.ibm.bux.presave\",\"_THIS_handleFragmentPreSaveEvent\",false);");
		sbOutput.append(sNamespace + ".addEventListener(\"fragment.retrieve.after\",\"_THIS_handleRetrieveAfterEvent\",false);");

		String sFragmentEvent = actionResponse.getFormFieldAsString("cv.fragmentEvent");
		// A drill result is broadcast to other viewers unless `cv.fragmentEvent` is `true`, which
		// stops a fragment-driven drill from being re-broadcast. The specification is
		// script-encoded because it is placed inside a double-quoted string.
		if ("drill".equals(sUIAction) && !"true".equals(sFragmentEvent)){			
			String drillSpecification = XTSExt.javascriptencode(buildDrillEventSpecification(actionResponse));
			sbOutput.append(sNamespace + ".raiseEvent(\"norbevia.viewer.*\", \"" +  drillSpecification + "\", \"page\");");
		}

		writeChangePromptValues(sbOutput, actionResponse, originalParameters);
		
		if ("true".equals(actionResponse.getFormFieldAsString("bux")))
		{
			// Only `bux` responses get the report application URI set on the viewer object.
			sbOutput.append("oCV_THIS_.patURI = \"_THIS?frag-resource=/pat/rsapp.htm/THIS_\"");
		}
		
		sbOutput.append("</script>\n");
	}
    
    /**
     * After a `forward`, `back` or `getOutput` action, compares each parameter in the response's
     * primary request with its original value. If any previously set value has been dropped, it
     * emits script that calls `changePromptValues` with a dictionary of `p_`-prefixed names. The
     * response is cast to `SOAPResponse`, so these actions must produce one.
     */
    public static void writeChangePromptValues(StringBuilder sbOutput, INorbeviaViewerActionResponse actionResponse, Element originalParameters)
    {
		String sUIAction = actionResponse.getAction();
		String sNamespace = getNamespace(actionResponse);
		
    	if (originalParameters != null &&
    		("forward".equals(sUIAction) ||
    		 "back".equals(sUIAction) ||
    		 "getOutput".equals(sUIAction)))
    	{
    		JSONObject jsonObject = new JSONObject();
    		// Holds every report parameter name; names seen in the response are removed, leaving
    		// only those absent from it.
    		HashSet reportParameterNameSet = getReportParameterNameSet(actionResponse);
    		
    		List parameterItems = ((SOAPResponse) actionResponse).getNodes("./*/*[local-name()='result']/*[local-name()='primaryRequest']/*[local-name()='parameters']/item");
    		boolean parametersChanged = false;
    				
    		if (parameterItems != null)
    		{
	    		for (int iIndex = 0; iIndex < parameterItems.size(); iIndex++)
	    		{
	        		Element parameter = (Element) parameterItems.get(iIndex);
	        		Element parameterName = (Element) parameter.selectSingleNode("./*[local-name()='name']");
	        		
	        		if (parameterName != null)
	        		{
		        		String sParameterName = parameterName.getText();		        		
		        		String sParameterValue = "";
		        		
		        		Element parameterValue = (Element) parameter.selectSingleNode("./*[local-name()='value']/*");
		        		
		        		if (parameterValue != null)
		        		{
		        			// The first child under `value` is serialized as XML, so an item with
		        			// no value element produces an empty string.
		        			sParameterValue = parameterValue.asXML();
		        		}

		        		String originalValue = "";
		        		// Originals are matched by `p_` plus the response's name. For example,
		        		// `Year` looks up the parameter named `p_Year`.
		        		Element originalParam = (Element)originalParameters.selectSingleNode("./parameter[./name = 'p_" + sParameterName + "']/value");
		        		
		        		if (originalParam != null)
		        		{
		        			originalValue = originalParam.getText();
		        		}
		        		// A change is flagged when the original had a real value, meaning
		        		// non-empty and not the empty selection, and the response has none. For
		        		// example, original `2020` with no response value sets the flag.
		        		if (originalValue != null && !"".equals(originalValue) &&
		        			!"<selectChoices></selectChoices>".equals(originalValue) && 
		        			"".equals(sParameterValue))
		        		{
		        			parametersChanged = true;
		        		}
		        		        		
		        		// An empty response value clears the prompt with
		        		// `<selectChoices></selectChoices>` and drops the stored value. Otherwise
		        		// the original value is carried into the dictionary unchanged.
		        		if ("".equals(sParameterValue))
		        		{
		        			jsonObject.addMember("p_" +sParameterName, "<selectChoices></selectChoices>", true, true);
		        			actionResponse.getParameterValueManager().removeParameterValue(sParameterName);
		        		}
		        		else if (originalValue != null)
		        		{
		        			jsonObject.addMember("p_" +sParameterName, originalValue, true, true);
		        		}
		        		reportParameterNameSet.remove(sParameterName);
	        		}
	    		}
    		}
    		
    		// Parameters missing from the response are cleared as well and can also set the change
    		// flag.
    		parametersChanged = resetObsoletedParamValue(actionResponse, jsonObject,
					reportParameterNameSet, parametersChanged);
	           
    		// The dictionary may hold unchanged entries, but script is emitted only when at least
    		// one value was cleared.
    		if (parametersChanged)
    		{
    			StringBuilder parameters = new StringBuilder();
    			
    	        jsonObject.write(parameters);
    			sbOutput.append("var changedParams = window.oCV" + sNamespace + ".m_viewerFragment.createCDictionary(" + parameters.toString() +");");
    			sbOutput.append("window.oCV" + sNamespace + ".m_viewerFragment.changePromptValues(changedParams);");
    		}
    	} 
    }

	/**
	 * For each report parameter the response did not mention, checks the initial envelope's
	 * `p_<name>` form value. A non-empty value other than the empty selection is cleared in the
	 * dictionary and in the value manager, and the change flag is set. The caller's set is emptied
	 * before returning.
	 */
	private static boolean resetObsoletedParamValue(
			INorbeviaViewerActionResponse actionResponse, JSONObject jsonObject,
			HashSet reportParameterNameSet, boolean parametersChanged) {
		// Clear report parameters that had an initial value but are missing from the response
		if(!reportParameterNameSet.isEmpty()){
			Iterator it = reportParameterNameSet.iterator();
			while (it.hasNext()){
				String sPName = (String) it.next();
				String originalValue = actionResponse.getInitialBusEnvelope().getFormValue("p_"+sPName);
				if(originalValue != null && !"".equals(originalValue) &&
	        			!"<selectChoices></selectChoices>".equals(originalValue)){
					jsonObject.addMember("p_" +sPName, "<selectChoices></selectChoices>", true, true);
	    			actionResponse.getParameterValueManager().removeParameterValue(sPName);
	    			parametersChanged = true;
				}
			}
			reportParameterNameSet.clear();
		}
		return parametersChanged;
	}
    
    /**
     * Collects the `parameterName` attribute of each report parameter element from the transient
     * spec; duplicate names collapse to one entry. A missing list gives an empty set.
     */
    private static HashSet getReportParameterNameSet(INorbeviaViewerActionResponse actionResponse)
    {
    	HashSet reportParameterNameSet = new HashSet();
    	List reportParameterList = actionResponse.getTransientSpec().getReportParameterList();
    	if (reportParameterList != null)
    	{
    		for(int index = 0; index < reportParameterList.size(); index++)
    		{
    			Element reportParameter = (Element)reportParameterList.get(index);
            	String sParameterName = reportParameter.attributeValue("parameterName");
            	reportParameterNameSet.add(sParameterName);
    		}
    	}
		return reportParameterNameSet;
	}
    
    /**
     * Builds `<drill>` with `drillChannel` and `DrillOption` text from form fields, plus a copy of
     * the `DrillParameters` element parsed from `rv_drillparams`. A parse failure, or a document
     * without that element, returns an empty string instead of partial XML.
     */
    public static String buildDrillEventSpecification(INorbeviaViewerActionResponse actionResponse){
    	Element drillNode = DocumentHelper.createElement("drill");
    	Element drillChannel = drillNode.addElement("drillChannel");
    	drillChannel.setText(actionResponse.getFormFieldAsString("fragment.drillChannel"));
    	String sDrillOptionName = actionResponse.getFormFieldAsString("rv_drillOption");
    	Element drillOption = drillNode.addElement("DrillOption");
    	drillOption.setText(sDrillOptionName);
    	
    	String sDrillParameters = actionResponse.getFormFieldAsString("rv_drillparams");
    	try{    	
    		Document document = XMLUtility.createXMLDocument(sDrillParameters);    	
        	Element drillParameters = (Element)document.selectSingleNode("./DrillParameters");
    		// Cloning detaches the element from the parsed document so it can be added under the
    		// new `drill` node.
    		drillNode.add((Element)drillParameters.clone());
    	}catch(Exception exception){
    		return "";
    	}
    	return drillNode.asXML();
    }

    /**
     * Writes a centered, localized notice in the same table layout as the run panel; `writeMarkup`
     * uses it when the buffer contains `document.write`.
     */
    public static void writeUnsupportedJavaScriptMessage (StringBuilder sbOutput, INorbeviaViewerActionResponse actionResponse)
    {
		String sProductLocale = NorbeviaViewerDispatcherHandlerState.getProductLocale(actionResponse);
		MessageManager.initialize();
		String messageString = "";

		messageString = MessageManager.convert("IDS_UNSUPPORTED_FRAGMENT_JAVASCRIPT", sProductLocale);

		sbOutput.append("<table id=\"_THIS_default\" border=\"0\" cellspacing=\"0\"");
		sbOutput.append("cellpadding=\"0\" width=\"100%\">");
		sbOutput.append("<tr><td class=\"portlet-font\" align=\"center\" valign=\"middle\" height=\"100\">");
		sbOutput.append ("<p>" + EncodingUtility.htmlencode (messageString) + "</p>");
		sbOutput.append("</td></tr></table>");
    }

    /**
     * Returns null, so this output type supplies no fault response of its own.
     */
    @Override
    public INorbeviaViewerOutputResponse handleFault(INorbeviaViewerActionResponse faultResponse) {
        return null;
    }
    
}
