/*
 * Renders the mobile HTML viewer page on top of CvOutput, or hands the whole request to
 * MobileXmlOutput when the request does not call for HTML. For HTML it replaces the script
 * includes with mobile ones, turns on page requests, writes no viewer header or callbacks, and
 * emits a call that installs the mobile context menu on the page's viewer object. Response headers
 * can be switched off with setAddResponseHeaders, as MobileDataOutput does before appending this
 * page to its XML. Faults are always answered with the XML fault document.
 */
package com.norbevia.viewer.view;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.utility.EncodingUtility;
import com.norbevia.viewer.view.helper.MobileHelper;

public class MobileOutput extends CvOutput
{
	/**
	 * Defaults to true; it is read only by addResponseHeader, so a caller that embeds this output
	 * must clear it before rendering.
	 */
	private boolean m_bAddResponseHeaders = true;
	
	protected void addResponseHeader(StringBuilder sbOutput)
	{
		if (m_bAddResponseHeaders)
		{
			super.addResponseHeader(sbOutput);
		}
	}
	
	public void setAddResponseHeaders(boolean addResponseHeaders)
	{
		m_bAddResponseHeaders = addResponseHeaders;
	}

	/**
	 * The empty body means this step adds no callbacks to the viewer object on mobile pages.
	 */
	@Override
	protected void addCallbacks(NorbeviaViewerJavaScriptObject cvObject, INorbeviaViewerActionResponse actionResponse) 
	{
	}

	@Override
	public INorbeviaViewerOutputResponse render(
			INorbeviaViewerActionResponse actionResponse) throws NorbeviaViewerException 
	{
		// When shouldReturnHTML is false, the client receives the XML status document instead of a
		// page.
		if (MobileHelper.shouldReturnHTML(actionResponse) == true)
		{
			return super.render(actionResponse);
		}
		else
		{
			MobileXmlOutput output = new MobileXmlOutput();
			return output.render(actionResponse);
		}
	}

	@Override
	public void writeCustomJavascriptIncludes(String sWebContentRoot, boolean isJsDebugEnabled, StringBuilder sbOutput, INorbeviaViewerActionResponse actionResponse) 
	{
		// SCRIPT_NAME is HTML-encoded because it is placed inside a src attribute; the interface
		// script is served from this gateway path, not from the web content root.
		String sGateway = EncodingUtility.htmlencode(actionResponse.getEnvironmentVariable("SCRIPT_NAME"));
		sbOutput.append("<script type=\"text/javascript\" src=\"" + sGateway + "/mobileService/mobile_interface.js\"></script>\n");
		
		// In debug mode each mobile script and override is included separately; otherwise the
		// single file viewer.mobile.core.js is included.
		if (isJsDebugEnabled == true)
		{
		    sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/actions/GotoAction.js\"></script>\n");
		    sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/actions/mobile/DrillDownAction_override.js\"></script>\n");
		    sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/actions/mobile/DrillUpAction_override.js\"></script>\n");	    	
		    sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/actions/mobile/AuthoredDrillAction_override.js\"></script>\n");
		    sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/utils/CNorbeviaViewerToolbarHelper.js\"></script>\n");
		    sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/mobile/cv_override.js\"></script>\n");
		    sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/mobile/CNorbeviaViewer_override.js\"></script>\n");
		    sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/serverrequest/requests/helpers/ViewerMobileRequest.js\"></script>\n");
		    sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/serverrequest/requests/standalone/ViewerDispatcherEntry_mobile.js\"></script>\n");
		}
		else
		{
			sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/viewer.mobile.core.js\"></script>\n");
		}
	}

	/**
	 * The empty body means the mobile page gets no viewer header.
	 */
	@Override
	public void writeViewerHeader(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) 
	{
	}

	@Override
	public void writeUsePageRequest(INorbeviaViewerActionResponse actionResponse, NorbeviaViewerJavaScriptObject norbeviaViewerJavaScriptObject) 
	{
		// Page requests are turned on for every mobile page, whatever the action response holds.
		norbeviaViewerJavaScriptObject.setUsePageRequests(true);
	}

	@Override
	public void writeToolbarSpecifications(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) 
	{
	    // The cv.id form field is reduced to identifier characters before it is joined to
	    // "window.oCV"; for example, "ab-1" gives window.oCVab1.
	    String cvObjectRef = "window.oCV" + toIdentifierPart(actionResponse.getFormFieldAsString("cv.id")); 
	    // The "mobileContextMenu" JSON from JSONToolbar becomes the single argument of
	    // setContextMenu, which results in a line like window.oCVab1.setContextMenu({...});
	    StringBuilder contextMenuPayload = JSONToolbar.render(actionResponse, "mobileContextMenu");
	    sbOutput.append(cvObjectRef + ".setContextMenu(");
	    sbOutput.append(contextMenuPayload);
	    sbOutput.append(");\n");
	}
	
	/**
	 * Faults are written by a new MobileXmlOutput whose header flag is at its default, so this
	 * object's setAddResponseHeaders setting does not apply here.
	 */
	public INorbeviaViewerOutputResponse handleFault(INorbeviaViewerActionResponse faultResponse) 
	{
		MobileXmlOutput output = new MobileXmlOutput();
		return output.handleFault(faultResponse);
	}

	/**
	 * Keeps, in order, only the characters that Character.isLetterOrDigit accepts, plus '_' and
	 * '$'; Unicode letters also pass. An empty value gives an empty string, so the reference is
	 * just window.oCV.
	 */
	private static String toIdentifierPart(String value)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (Character.isLetterOrDigit(c) || c == '_' || c == '$')
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
