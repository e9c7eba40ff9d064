/*
 * Emits, as text appended to a caller-supplied StringBuilder, the JavaScript that creates one
 * client-side CNorbeviaViewer object and sets its properties from the request state, the action
 * response and server configuration. The constructor fixes the object's variable names from the
 * sanitized cv.id form field, and most methods append statements addressed to that name, so
 * constructObject has to be emitted before statements that use window.oCV<id>. generateJSONState
 * writes a JSON literal straight into the same buffer through a JSONObject, with addRSVPStateData,
 * addRAPJSONState and the protected customize hooks adding members along the way. Navigation-link
 * text is cached per locale in a static table shared by all instances.
 */
package com.norbevia.viewer.view;

import com.norbevia.caf.CAFLibrary;
import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.developer.schemas.bibus._3.GenericOptionXMLEncodedXML;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.util.NameValuePair;
import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.configuration.NorbeviaViewerBlacklist;
import com.norbevia.viewer.configuration.NorbeviaViewerSystemParams;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.model.CMServerResponse;
import com.norbevia.viewer.model.Capabilities;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.utility.BrowserUtility;
import com.norbevia.viewer.utility.EncodingUtility;
import com.norbevia.viewer.utility.IPFLogger;
import com.norbevia.viewer.utility.JSONObject;
import com.norbevia.viewer.utility.MessageManager;
import com.norbevia.viewer.utility.Protect;
import com.norbevia.xts.ext.XTSExt;
import com.ibm.cognos.i18n.util.Bidi;

import java.util.Hashtable;

import org.dom4j.Element;

/**
 * Writes JavaScript statements into the shared output buffer that create and configure one
 * client-side CNorbeviaViewer object. The object's variable name is derived from the cv.id form
 * field.
 */
public class NorbeviaViewerJavaScriptObject 
{
	/**
	 * Request state read by every emitting method; the constructor leaves the names at their
	 * defaults when this or the buffer is null.
	 */
	protected INorbeviaViewerState m_state = null;
	/**
	 * Output buffer owned by the caller; methods only append to it, so the order of calls is the
	 * order of the emitted script.
	 */
	protected StringBuilder m_sbOutput = null;
	/**
	 * Sanitized cv.id suffix; stays "" when the constructor gets a null state or buffer.
	 */
	protected String m_sCVId = "";
	/**
	 * Bare variable name used for the constructor assignment and handed to the create callback,
	 * e.g. "oCVRS1" for cv.id "RS1".
	 */
	protected String m_sCVObject = "oCV";
	/**
	 * Window-qualified name that all property assignments and method calls are written against,
	 * e.g. "window.oCVRS1".
	 */
	protected String m_sCVObjectRef = "window.oCV";
	/**
	 * Static, so a locale's navigation-link fragment built by one instance is reused by all later
	 * instances.
	 */
	private static Hashtable m_cachedNavigationLinks = new Hashtable();
	
	
	/**
	 * Derives the JavaScript names once; with cv.id "RS-1" the suffix is "RS1", giving "oCVRS1"
	 * and "window.oCVRS1".
	 */
	public NorbeviaViewerJavaScriptObject(INorbeviaViewerState state, StringBuilder sbOutput)
	{
		m_state = state;
		m_sbOutput = sbOutput;
		
		if(m_state != null && m_sbOutput != null)
		{
			// The suffix is sanitized because it is spliced unquoted into variable names in the
			// emitted script.
			m_sCVId = toIdentifierPart(m_state.getFormFieldAsString("cv.id"));
			m_sCVObject += m_sCVId;
			m_sCVObjectRef += m_sCVId;
		}
	}
	
	public String getCvId()
	{
		return m_sCVId;
	}
	
	/**
	 * Keeps only characters for which Character.isLetterOrDigit is true plus '_' and '$', dropping
	 * the rest, so "view.1 x" becomes "view1x"; null yields "". Unicode letters pass the test as
	 * well as ASCII ones.
	 */
	static String toIdentifierPart(String sValue)
	{
		if(sValue == null)
		{
			return "";
		}
		StringBuilder sb = new StringBuilder(sValue.length());
		for(int i = 0; i < sValue.length(); i++)
		{
			char c = sValue.charAt(i);
			if(Character.isLetterOrDigit(c) || c == '_' || c == '$')
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Emits the constructor call followed by the object's base properties; the object must be
	 * created first because each later line assigns through window.oCV<id>.
	 */
	public void constructObject()
	{		
		// Only the exact lowercase value "true" triggers the detach call, and it is written ahead
		// of the new object's creation.
		if("true".equals(m_state.getFormFieldAsString("cv.detachRelease")))
		{
			m_sbOutput.append("if (window.detachLeavingRV) { window.detachLeavingRV(); };\n");
		}
		
		m_sbOutput.append(m_sCVObject + " = new CNorbeviaViewer(\"" + m_sCVId + "\", \"" + XTSExt.javascriptencode(m_state.getEnvironmentVariable("SCRIPT_NAME")) + "\");\n");
		
		String sHttpUserAgent = m_state.getEnvironmentVariable("HTTP_USER_AGENT");
		
		String sBrowser = BrowserUtility.getBrowser(sHttpUserAgent);
					
		m_sbOutput.append(m_sCVObjectRef + ".sBrowser = \"" + sBrowser + "\";\n");
		m_sbOutput.append(m_sCVObjectRef + ".sGateway = \"" + NorbeviaViewerDispatcherHandler.getGateway() + "\";\n");	
					
		// Uses the request's passport here, whereas generateJSONState uses the response's
		// passport; the call is skipped when the id comes back empty.
		String sCAFContextId = getCAFContextId(m_state.getCAMPassport());
				
		if(sCAFContextId != null && !sCAFContextId.isEmpty())
		{
			m_sbOutput.append(m_sCVObjectRef + ".setCAFContext(\"" + XTSExt.javascriptencode(sCAFContextId) + "\");\n");
		}
		
		SearchPathSingleObject searchPath = m_state.getObjectPath();
		
	    // True only when a non-empty object path is present and no specification was supplied,
	    // e.g. a path with no spec gives true, while a path plus a spec gives false.
	    boolean bIsSavedReport = false;
	    
	    if(searchPath != null && searchPath.get_value().length() != 0 && m_state.getSpecification() == null)
	        bIsSavedReport = true;
				
		m_sbOutput.append(m_sCVObjectRef + ".bIsSavedReport = " + Boolean.toString(bIsSavedReport) + ";\n");
		
		String sEncodedWebContentRoot = XTSExt.javascriptencode(m_state.getWebContentRoot());
		String sEncodedSkin = XTSExt.javascriptencode(m_state.getUserPreference("skin"));
		// With an encoded root "/root" and skin "corporate", sSkin becomes "/root/skins/corporate"
		// and sBrandImages "/root/skins/corporate/branding/".
		String SKIN_ROOT = sEncodedWebContentRoot + "/skins/";

		m_sbOutput.append(m_sCVObjectRef + ".sWebContentRoot = \"" + sEncodedWebContentRoot + "\";\n");
		m_sbOutput.append(m_sCVObjectRef + ".sSkin = \"" + SKIN_ROOT + sEncodedSkin + "\";\n");
		m_sbOutput.append(m_sCVObjectRef + ".sBrandImages = \"" + SKIN_ROOT + sEncodedSkin + "/branding/" + "\";\n");
		
		String locale = NorbeviaViewerDispatcherHandlerState.getProductLocale(m_state);
		// Direction comes from the product locale alone, independent of the bidi setting written
		// below.
		String dir = Bidi.isLocaleRTL(locale) ? "rtl" : "ltr";
		m_sbOutput.append(m_sCVObjectRef + ".sProductLocale = \"" + XTSExt.javascriptencode(locale) + "\";\n");
		m_sbOutput.append(m_sCVObjectRef + ".sDirection = \"" + dir + "\";\n");
		
		boolean bidiEnabled = NorbeviaViewerDispatcherHandlerState.isViewerBidiEnabled( m_state );
		m_sbOutput.append(m_sCVObjectRef + ".bIsBidiEnabled = " + Boolean.toString( bidiEnabled ) + ";\n");
		
		// sBaseTextDirection is written only when bidi is enabled, so client code cannot rely on
		// it otherwise.
		if( bidiEnabled )
		{
			String baseTextDirection = NorbeviaViewerDispatcherHandlerState.getViewerBaseTextDirection( m_state );
			m_sbOutput.append(m_sCVObjectRef + ".sBaseTextDirection = \"" + baseTextDirection + "\";\n");
		}
				
		
		// Compared case-insensitively, so "TRUE" or "True" also turn safe mode off; any other
		// value leaves the client default.
		if("true".equalsIgnoreCase(m_state.getFormFieldAsString("bux")))
		{
			m_sbOutput.append(m_sCVObjectRef + ".m_bUseSafeMode = false;\n");
		}
		
		if(m_state.isAccessibleMode())
		{
			m_sbOutput.append(m_sCVObjectRef + ".m_bAccessibleMode = true;\n");
		}
	}
	
	/**
	 * Emits a guarded call to a function on the parent window named by cv.createCallback, passing
	 * the viewer's variable name as a string rather than the object; an empty field emits nothing.
	 */
	public void generateCreateCallback()
	{
		String createCallback = m_state.getFormFieldAsString("cv.createCallback");
		if (createCallback.length() > 0)
		{
			String sEncodedCallback = XTSExt.javascriptencode(createCallback);
			m_sbOutput.append("if (typeof window.parent['"+sEncodedCallback+"'] == 'function') {\n");
			m_sbOutput.append("  window.parent['"+sEncodedCallback+"']('"+m_sCVObject+"');\n");
			m_sbOutput.append("}\n");
		}	
	}
	
	public void disableBrowserHotkeyPageNavigation()
	{	
		m_sbOutput.append(m_sCVObjectRef + ".disableBrowserHotkeyPageNavigation();\n");
	}
	
	public void setUseWaitPage(boolean bUseWaitPage)
	{
		m_sbOutput.append(m_sCVObjectRef + ".setUseWorkingDialog(" + Boolean.toString(bUseWaitPage) + ");\n");
	}
	
	public void setUsePageRequests(boolean bUsePageRequest)
	{
		// For the iWidget response format no page-request statement is emitted at all, leaving the
		// client default in place.
		if (!"iWidget".equals(m_state.getFormFieldAsString("cv.responseFormat")))
		{
			m_sbOutput.append(m_sCVObjectRef + ".setUsePageRequest(" + Boolean.toString(bUsePageRequest) + ");\n");
		}
	}
	
	public void setCancelAction(String sAction)
	{
		m_sbOutput.append(m_sCVObjectRef + ".setCancelAction(\"" + XTSExt.javascriptencode(sAction) + "\");\n");	
	}
	
	/**
	 * Writes eight boolean flags, one per capability name; the client property names do not always
	 * match the capability names, e.g. bCanUseNorbeviaViewerIndexSearch reads "canUseIndexSearch".
	 */
	public void setViewerCapabities()
	{
		Capabilities capabilities = m_state.getCapabilities();
	
		m_sbOutput.append(m_sCVObjectRef + ".bCanUseNorbeviaViewerContextMenu = " + Boolean.toString(capabilities.hasCapability("canUseNorbeviaViewerContextMenu")) + ";\n");
		m_sbOutput.append(m_sCVObjectRef + ".bCanUseNorbeviaViewerRunWithOptions = " + Boolean.toString(capabilities.hasCapability("canUseNorbeviaViewerRunWithOptions")) + ";\n");	
		m_sbOutput.append(m_sCVObjectRef + ".bCanUseNorbeviaViewerIndexSearch = " + Boolean.toString(capabilities.hasCapability("canUseIndexSearch")) + ";\n");
		m_sbOutput.append(m_sCVObjectRef + ".bCanUseNorbeviaViewerSelection = " + Boolean.toString(capabilities.hasCapability("canUseNorbeviaViewerSelection")) + ";\n");
		m_sbOutput.append(m_sCVObjectRef + ".bCanUseNorbeviaViewerToolbar = " + Boolean.toString(capabilities.hasCapability("canUseNorbeviaViewerToolbar")) + ";\n");
		m_sbOutput.append(m_sCVObjectRef + ".bCanUseNorbeviaViewerConditionalSubscriptions = " + Boolean.toString(capabilities.hasCapability("canUseConditionalSubscriptions")) + ";\n");	
		m_sbOutput.append(m_sCVObjectRef + ".bCanUseLineage = " + Boolean.toString(capabilities.hasCapability("canUseLineage")) + ";\n");	
		m_sbOutput.append(m_sCVObjectRef + ".bCanUseGlossary = " + Boolean.toString(capabilities.hasCapability("canUseGlossary")) + ";\n");	
		
		// Runs after the standard flags, so an override can append statements that replace them on
		// the client.
		customizeCapabilities(capabilities);
	}
	
	/**
	 * Builds envParams from every form field except those whose names start with "mock", then adds
	 * derived defaults, titles and selected configuration values.
	 */
	public void addEnvironmentVariables(INorbeviaViewerActionResponse actionResponse, String sProductLocale)
	{
		String sSpec = m_state.getFormFieldAsString("ui.spec");
		
		// An XML-looking spec is xml-encoded for iWidget responses and written back into the
		// state, so the envParams built below and any later reader of ui.spec see the encoded
		// form.
		if(sSpec.startsWith("<") && "iWidget".equals(m_state.getFormFieldAsString("cv.responseFormat")))
		{		    
            sSpec = EncodingUtility.xmlencode(sSpec);
		    m_state.setFormFieldFromString("ui.spec", sSpec);
		}
		
		
		NameValuePair[] formFields = m_state.getFormFields();
				
		if(formFields != null)
		{
			// Members are collected in a separate buffer and only appended to the output, wrapped
			// in braces, once all of them are added.
			StringBuilder sbEnvironmentVariables = new StringBuilder(1024);		
			JSONObject jsonObject = new JSONObject(sbEnvironmentVariables);
											
			for(int iIndex = 0; iIndex < formFields.length; iIndex++)
			{
				if(!formFields[iIndex].getName().startsWith("mock"))
				{
					jsonObject.addMember(formFields[iIndex].getName(), formFields[iIndex].getValue(), true, true);
				}
			}
						
			String sAction = m_state.getFormFieldAsString("ui.action");
			
			// For "view" the content format fills ui.format, for any other action it fills
			// run.outputFormat; either is added only when the request left that field empty.
			if(sAction.compareTo("view") == 0)
			{
				if(m_state.getFormFieldAsString("ui.format").length() == 0)
				{
					jsonObject.addMember("ui.format", actionResponse.getContentFormat(), false, false);
				}
			}
			else 
			{
				if(m_state.getFormFieldAsString("run.outputFormat").length() == 0)
				{
					jsonObject.addMember("run.outputFormat", actionResponse.getContentFormat(), false, false);
				}
			}
			
			String sReportName = m_state.getFormFieldAsString("ui.name");
			
			String sReportViewerTitle = MessageManager.convert("REPORT_VIEWER_WINDOW_TITLE", sProductLocale);
			
			if(sReportName.length() > 0)
			{
				// With title "Report" and ui.name "Sales", reportTitle becomes "Report - Sales";
				// viewerTitle below always holds the plain title.
				sReportViewerTitle = sReportViewerTitle+" - " + sReportName; 
			}			
		
			jsonObject.addMember("reportTitle", sReportViewerTitle, false, true);
			
			String sTitle = MessageManager.convert("REPORT_VIEWER_WINDOW_TITLE", sProductLocale);
			
			jsonObject.addMember("viewerTitle", sTitle, false, true);
			
			// Each of these three configuration values is added only when it is non-empty, so a
			// missing property adds no member.
			String excelWindowOpenProperties = NorbeviaViewerDispatcherHandler.getConfigValues().getProperty("excelWindowOpenProperties", "");
			if(excelWindowOpenProperties.length()>0)
			{
				jsonObject.addMember("cv.excelWindowOpenProperties", excelWindowOpenProperties, false, true);
			}	
			
			String useAlternateErrorCodeRendering = NorbeviaViewerDispatcherHandler.getConfigValues().getProperty("useAlternateErrorCodeRendering", "");
			if(useAlternateErrorCodeRendering.length()>0)
			{
				jsonObject.addMember("useAlternateErrorCodeRendering", useAlternateErrorCodeRendering, false, false);
			}
			
			String freezeDefaultWrap = NorbeviaViewerDispatcherHandler.getConfigValues().getProperty("VIEWER_JS_FREEZE_DEFAULT_NOWRAP", "");
            if(freezeDefaultWrap.length()>0)
            {
                jsonObject.addMember("freezeDefaultWrap", freezeDefaultWrap, false, false);
            }

            // The hook runs before the closing append, so members it adds land inside envParams.
            customizeEnvironmentVariables(jsonObject);
			
			m_sbOutput.append(m_sCVObjectRef + ".envParams = { " + sbEnvironmentVariables + " };\n");
		}
	}
	
	/**
	 * A toolbar or context menu is enabled unless its form field is exactly "false" and the
	 * matching capability is present; the comparison is case-sensitive, so "False" does not
	 * disable it.
	 */
	public void setCustomizableFeatures()
	{
		Capabilities capabilities = m_state.getCapabilities();

		String cvToolbarValue = m_state.getFormFieldAsString("cv.toolbar");

		boolean bEnableToolbar =
			cvToolbarValue.compareTo("false") != 0 &&
			capabilities.hasCapability("canUseNorbeviaViewerToolbar");
		
		m_sbOutput.append(m_sCVObjectRef + ".bEnableToolbar = " + Boolean.toString(bEnableToolbar) + ";\n");
	
		String cvContextMenuValue = m_state.getFormFieldAsString("cv.contextmenu");
		boolean bEnableContextMenu =
			cvContextMenuValue.compareTo("false") != 0 &&
			capabilities.hasCapability("canUseNorbeviaViewerContextMenu");
		m_sbOutput.append(m_sCVObjectRef + ".bEnableContextMenu = " + Boolean.toString(bEnableContextMenu) + ";\n");
		
		String sShowHeaderWithPrompts = NorbeviaViewerSystemParams.getSystemParam("showHeaderWithPrompts");

		// Only the exact system-parameter value "true" turns this on.
		boolean bShowHeaderWithPrompts = sShowHeaderWithPrompts.compareTo("true")==0;
		m_sbOutput.append(m_sCVObjectRef + ".bShowHeaderWithPrompts = " + Boolean.toString(bShowHeaderWithPrompts) + ";\n");
	}
	
	public void setBlackListedItems()
	{
		NorbeviaViewerBlacklist norbeviaViewerBlacklist = m_state.getUIBlacklist();
		// The blacklist's generated text is placed inside double quotes, so the client receives it
		// as a string.
		m_sbOutput.append(m_sCVObjectRef + ".UIBlacklist = \"" + norbeviaViewerBlacklist.genJSONBlacklist() + "\";\n");
	}
	
	/**
	 * The event name is quoted but sFunction is inserted as raw script, so callers pass a function
	 * name or expression, e.g. addCallback("done",myFn,true).
	 */
	public void addResponseCallback(String sEventName, String sFunction, boolean bCaptureEvent)
	{
		m_sbOutput.append(m_sCVObjectRef + ".addCallback(\"" + sEventName + "\"," 
				+ sFunction + "," + Boolean.toString(bCaptureEvent) + ");\n");
	}
	
	/**
	 * generateJSONState writes directly into the output between the opening and closing parts of
	 * the initViewer call.
	 */
	public void initViewer(INorbeviaViewerActionResponse actionResponse, NorbeviaViewerResponseStateExtention responseStateExtention)
	{	        
		m_sbOutput.append(m_sCVObjectRef + ".initViewer(");
		generateJSONState(actionResponse, responseStateExtention);
		m_sbOutput.append(");\n");
	}
	
	/**
	 * Writes one JSON object literal into the output buffer; most members are written only when
	 * their source is present, while m_sCAFContext, outputFormat and m_sActionState are always
	 * written, possibly empty.
	 */
	public void generateJSONState(INorbeviaViewerActionResponse actionResponse, NorbeviaViewerResponseStateExtention responseStateExtention)
	{		
		m_sbOutput.append("{ ");
		
		CAMPassport passport = actionResponse.getCAMPassport();
		
		JSONObject jsonObject = new JSONObject(m_sbOutput);
		jsonObject.addMember("m_sStatus", actionResponse.getStatus(), false, false);
		
		BIBusEnvelope busResponse = actionResponse.getBusEnvelope();
		
		Element soapBody = null;
		
		if(busResponse != null)
		{
			soapBody = busResponse.getBody();
			
			if(soapBody != null)
			{
				// The primary request node is looked up by local name so any namespace prefix
				// matches; it is signed with the passport id before being sent to the client.
				Element asynchRequestNode = (Element) soapBody.selectSingleNode(
					"./*/*[local-name()='result']/*[local-name()='primaryRequest']");
				
				String sConversation = "";
				
				// Without both the node and a passport, the conversation stays empty and no
				// m_sConversation member is written.
				if(asynchRequestNode != null && passport != null)
				{
					sConversation = Protect.cafaction("sign_wrap_setpassportid_" + passport.getId(), 
							XTSExt.web64encode(asynchRequestNode.asXML(),true));
				}
				
				if(sConversation.length() > 0)
				{	
					jsonObject.addMember("m_sConversation", sConversation, false, true);
				}
			}
			// For a fault the whole SOAP envelope, not just the body, is written so the client can
			// read the fault details.
			if(actionResponse.getStatus().compareTo("fault") == 0)
			{
				Element soapEnvelope = busResponse.getEnvelope();
				
				if(soapEnvelope != null)
				{
					jsonObject.addMember("m_sSoapFault", soapEnvelope.asXML(), false, true);
				}
			}
			
			Element trackingNode = busResponse.getTracking();
			
			// Responses of type CMServerResponse never carry m_sTracking; for others the member is
			// always written, but holds "" unless a passport and a non-empty conversation id
			// exist.
			if(trackingNode != null && !(actionResponse instanceof CMServerResponse))
			{
				Element conversationContextNode = trackingNode.element(BIBusEnvelope.BUS_CONVERSATION_CONTEXT);
				String sTracking = "";
				
				if(conversationContextNode != null && passport != null)
				{
					Element id = conversationContextNode.element("id");
					
					if(id != null && !"".equals(id.getText()))
					{
						sTracking = Protect.cafaction("sign_wrap_setpassportid_" + passport.getId(), 
							XTSExt.web64encode(conversationContextNode.asXML(), true));
					}
				}

				jsonObject.addMember("m_sTracking", sTracking, false, true);
			}
		}		
		
		String[] availableSecondaryRequests = actionResponse.getAvailableSecondaryRequests();
		
		// The array member is written only when there is at least one secondary request.
		if(availableSecondaryRequests != null && availableSecondaryRequests.length > 0)
		{
			jsonObject.addArrayMember("m_aSecRequests", true);

			for(int iIndex = 0; iIndex < availableSecondaryRequests.length; iIndex++)
			{
				jsonObject.addArrayValue(availableSecondaryRequests[iIndex], true);
			}
            
			jsonObject.endArray();
		}
		
		
		String sCAFContextId = getCAFContextId(passport);
		
		jsonObject.addMember("m_sCAFContext", sCAFContextId, false, true);
		jsonObject.addMember("outputFormat", actionResponse.getContentFormat(), false, false);
		
		// m_sParameters is written whenever a body exists, as "" when no parameters node or
		// passport is found.
		if(soapBody != null)
		{
			Element executionParameters = (Element) soapBody.selectSingleNode(
			"./*/*[local-name()='result']/*[local-name()='primaryRequest']/*[local-name()='parameters']");
		
			String sExecutionParameters = "";
			
			if(executionParameters != null && passport != null)
			{				
				String sUnencodedExecutionParameters = executionParameters.asXML();
		
				String sShowUnencodedFormFields = NorbeviaViewerSystemParams.getSystemParam("cvShowUnencodedFormFields");
				
				if ("true".equals(sShowUnencodedFormFields))
				{
					jsonObject.addMember("clientunencodedexecutionparameters", sUnencodedExecutionParameters, false, true);
				}
				
                // The response decides whether the parameters are signed and encoded or passed as
                // raw XML.
                if(actionResponse.doParametersNeedCafProtection())
                {				    
                    sExecutionParameters = Protect.cafaction("sign_wrap_setpassportid_" + passport.getId(), 
                            XTSExt.web64encode(sUnencodedExecutionParameters, true));
                }
                else
                {
                    sExecutionParameters = sUnencodedExecutionParameters;
                }
			}
		
			jsonObject.addMember("m_sParameters", sExecutionParameters, false, true);
		}    
                    
        // Drill state and action state sit at the top level of the object, ahead of the nested
        // envParams member.
        addRSVPStateData(actionResponse, jsonObject);
        
	    String sActionState = actionResponse.getFormFieldAsString("cv.actionState");
	    jsonObject.addMember("m_sActionState", sActionState, false, true);
	    
	    if(responseStateExtention != null)
	    {
	        responseStateExtention.addResponseStateDetails(jsonObject, actionResponse);
	    }
		
		// Members written after this call up to endObject belong to the nested envParams object,
		// including those from addRAPJSONState and customizeJSONState.
		jsonObject.addObjectMember("envParams", false);		
					
		jsonObject.addMember("ui.primaryAction", actionResponse.getFormFieldAsString("ui.primaryAction"), false, true);
		
		String sSpec = m_state.getFormFieldAsString("ui.spec");
		
		// ui.spec is omitted for iWidget responses, matching the encoding done for that format in
		// addEnvironmentVariables.
		if(sSpec.length() > 0 && !"iWidget".equals(m_state.getFormFieldAsString("cv.responseFormat")))
		{
			jsonObject.addMember("ui.spec", sSpec, false, true);
		}
		
		addRAPJSONState(actionResponse, jsonObject);
		
		customizeJSONState(actionResponse, jsonObject);
		
		// Closes the nested envParams; the following append closes the outer object opened at the
		// start.
		jsonObject.endObject();
		
		m_sbOutput.append(" }");
	}
	
	/**
	 * Adds drill state only when VIEWER_DRILL_CONTEXT is configured true; a finished drill
	 * conversation supplies the response's state data, otherwise the drill run option's value is
	 * used when set.
	 */
	public void addRSVPStateData(INorbeviaViewerActionResponse actionResponse, JSONObject jsonObject)
	{
	    if(NorbeviaViewerDispatcherHandler.getConfigValues().getBoolean("VIEWER_DRILL_CONTEXT"))
        {
            if(actionResponse.isConversationComplete() && ("drill".equals(m_state.getFormFieldAsString("ui.action")) ||
                    "drill".equals(m_state.getFormFieldAsString("ui.primaryAction"))))
            {
                jsonObject.addMember("m_sStateData", actionResponse.getStateData(), false, true); 
            }
            else
            {
                GenericOptionXMLEncodedXML drillState = (GenericOptionXMLEncodedXML)m_state.getOptionManager().getOption("http://developer.norbevia.com/ceba/constants/runOptionEnum#drill");

                if(drillState != null)
                {
                    jsonObject.addMember("m_sStateData", drillState.getValue().get_value(), false, true); 
                }
            }
        }
	}
	
	/**
	 * Returns "" when there is no passport, when isMasters is true, or when the library call
	 * throws; the exception is logged and not rethrown.
	 */
	private String getCAFContextId(CAMPassport passport)
	{
		String sCAFContextId = "";
		
		try
		{
			if(null != passport && !NorbeviaViewerDispatcherHandlerState.isMasters())
			{
				sCAFContextId = CAFLibrary.getContextId("rv", passport.getId());	
			}
		}
		catch(Exception exception)
		{
			IPFLogger.getInstance().error("Caught exception in generateJSONState: " + exception.getMessage(), getClass().getName());
		}
		
		return sCAFContextId;
	}
	
	/**
	 * Copies RAP fields from the state when non-empty; the wait-related members are added only
	 * when rapWait has any non-empty value.
	 */
	protected void addRAPJSONState(INorbeviaViewerActionResponse actionResponse, JSONObject jsonObject)
	{
		String sRapState = m_state.getFormFieldAsString("rap.state");
		
		if(sRapState.length() > 0)
		{
			jsonObject.addMember("rapState", sRapState, false, true);
		}
		
		String sRapReportInfo = m_state.getFormFieldAsString("rap.reportInfo");
		
		if(sRapReportInfo.length() > 0)
		{
			jsonObject.addMember("rapReportInfo", sRapReportInfo, false, true);
		}
		
		
		String resend = m_state.getFormFieldAsString("rapWait");
		if (resend.length() > 0)
		{
			String requestCache = m_state.getFormFieldAsString("rapRequestCache");
			if(requestCache.length() > 0)
			{
				jsonObject.addMember("rapRequestCache", requestCache, false, true);
			}
			// The value is written as the literal "true", whatever rapWait held.
			jsonObject.addMember("rapWait", "true", false, false);
			
			if (actionResponse.getFormFieldAsString("mainTracking").length() > 0)
			{
				jsonObject.addMember("mainTracking", actionResponse.getFormFieldAsString("mainTracking"), false, true);
				// Clearing the field on the response after copying stops the same tracking value
				// from being written again by a later call for this response.
				actionResponse.setFormFieldFromString("mainTracking", "");
			}
			
			if (actionResponse.getFormFieldAsString("mainConversation").length() > 0)
			{
				jsonObject.addMember("mainConversation", actionResponse.getFormFieldAsString("mainConversation"), false, true);
				actionResponse.setFormFieldFromString("mainConversation", "");
			}
		}
	}
	
	/**
	 * The locale is a Hashtable key, so it must not be null; the first call for a locale builds
	 * the four link entries and caches them, later calls reuse the cached text.
	 */
	public void addNavigationLinks(String sProductLocale)
	{
		StringBuffer sbNavlinks = (StringBuffer)m_cachedNavigationLinks.get(sProductLocale);
		
		if(sbNavlinks == null)
		{
			sbNavlinks = new StringBuffer();
			
			// Entries are comma-separated with no comma after the last one, so the cached text is
			// a valid object body once the braces are added below.
			sbNavlinks.append(
			"oFirst:{sText:\'" + XTSExt.javascriptencode(MessageManager.convert("FIRST_PAGE", sProductLocale)) + "\'," +
			"sImg:\'/viewer/images/top.gif\'," +
			"sImgDisabled:\'/viewer/images/top_dis.gif\'},");
			
			sbNavlinks.append(
			"oPrevious:{sText:\'" + XTSExt.javascriptencode(MessageManager.convert("PREV_PAGE", sProductLocale)) + "\'," +
			"sImg:\'/viewer/images/pageup.gif\'," +
			"sImgDisabled:\'/viewer/images/pageup_dis.gif\'},");
			
			sbNavlinks.append(
			"oNext:{sText:\'" + XTSExt.javascriptencode(MessageManager.convert("NEXT_PAGE", sProductLocale)) + "\'," +
			"sImg:\'/viewer/images/pagedown.gif\'," +
			"sImgDisabled:\'/viewer/images/pagedown_dis.gif\'},");
			
			sbNavlinks.append(
			"oLast:{sText:\'" + XTSExt.javascriptencode(MessageManager.convert("LAST_PAGE", sProductLocale)) + "\'," +
			"sImg:\'/viewer/images/bottom.gif\'," +
			"sImgDisabled:\'/viewer/images/bottom_dis.gif\'}");
			
			m_cachedNavigationLinks.put(sProductLocale, sbNavlinks);
		}
		
		m_sbOutput.append(m_sCVObjectRef + ".oNavLinks = {" + sbNavlinks + "};\n");
	}
	
	/**
	 * Writes the response status unencoded into a string literal.
	 */
	public void setNorbeviaViewerState(INorbeviaViewerActionResponse actionResponse)
	{
		m_sbOutput.append(m_sCVObjectRef + ".setStatus(\"" + actionResponse.getStatus() + "\");\n");
	}

	/*
	 * This method does nothing but can be overridden by subclasses 
	 * to add additional items to the JSON envParams object
	 */
	protected void customizeEnvironmentVariables(JSONObject jsonObject)
	{	
	}

	/*
	 * Adds the RAP report info when sorting is enabled; can be overridden by
	 * subclasses to add additional items to the JSON response object
	 */
	protected void customizeJSONState(INorbeviaViewerActionResponse actionResponse, JSONObject jsonObject)
	{	
		// RAP report info is added here only when sorting is enabled for this response and the
		// field is non-empty.
		if(NorbeviaViewerDispatcherHandler.isSortEnabled(actionResponse))
		{
			String sRapReportInfo = m_state.getFormFieldAsString("rap.reportInfo");
			
			if(sRapReportInfo.length() > 0)
			{
				jsonObject.addMember("rapReportInfo", sRapReportInfo, false, true);
			}
		}

	}
	
	/*
	 * This method does nothing but can be overridden by subclasses 
	 * to set any custom capabilities
	 */
	protected void customizeCapabilities(Capabilities capabilities)
	{
		
	}
	

	/**
	 * Emits a variable set to a marker string and a guarded call; as emitted the guard compares
	 * the variable to that same marker, so addContextData runs only if the marker text in the
	 * first statement is changed before the script executes and a selection controller exists.
	 */
	public void setMobileContextDataPlaceholder() 
	{
		
		m_sbOutput.append("var mobileContextData" + m_sCVId + " = \"####MobileContextData####\";\n");
		m_sbOutput.append("if (mobileContextData" + m_sCVId + 
				" !== \"####MobileContextData####\" && " + 
				m_sCVObjectRef + ".getSelectionController()) {\n");
		
		m_sbOutput.append(m_sCVObjectRef + ".getSelectionController().addContextData(mobileContextData" + m_sCVId + ");\n");
		
		m_sbOutput.append("}\n");
	}
	
	/**
	 * Method to add advanced server properties to the JavaScript.
	 */
	public void addAdvancedServerProperties() {
		
		// The configuration JSON string is inserted as a raw script literal and only when it is
		// non-empty.
		if( NorbeviaViewerDispatcherHandler.getConfigJSONString().length() > 0 ){
			m_sbOutput.append(m_sCVObjectRef + ".m_advancedProperties = " + NorbeviaViewerDispatcherHandler.getConfigJSONString() + ";\n");
		}
	}
}
