/*
 * Renders the mobile HTML view page on top of ViewOutput, or hands the request to MobileXmlOutput
 * when the request does not call for HTML. After the base customization, it adds a mobile context
 * data placeholder to the viewer object. It writes mobile script includes, turns on page requests,
 * and writes neither a viewer header nor toolbar specifications. Unlike MobileOutput, it has no
 * switch for response headers. Faults are answered with the XML fault document.
 */
package com.norbevia.viewer.view;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.utility.EncodingUtility;
import com.norbevia.viewer.view.helper.MobileHelper;

public class MobileViewOutput extends ViewOutput 
{
	@Override
	public INorbeviaViewerOutputResponse render(INorbeviaViewerActionResponse actionResponse) throws NorbeviaViewerException 
	{
		// When shouldReturnHTML is false, the XML status document replaces the page entirely.
		if (MobileHelper.shouldReturnHTML(actionResponse))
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
	protected void customizeNorbeviaViewerJavaScriptObject(
			NorbeviaViewerJavaScriptObject oNorbeviaViewerJavaScriptObject,
			INorbeviaViewerActionResponse actionResponse) {
		super.customizeNorbeviaViewerJavaScriptObject(oNorbeviaViewerJavaScriptObject, actionResponse);
		// Runs after the base customization, so the placeholder is added to an object the base
		// class has already set up.
		oNorbeviaViewerJavaScriptObject.setMobileContextDataPlaceholder();
	}

	public void writeCustomJavascriptIncludes(String sWebContentRoot, boolean isJsDebugEnabled, StringBuilder sbOutput, INorbeviaViewerActionResponse actionResponse)
	{
		// SCRIPT_NAME is HTML-encoded because it ends up inside a src attribute.
		String sGateway = EncodingUtility.htmlencode(actionResponse.getEnvironmentVariable("SCRIPT_NAME"));
		sbOutput.append("<script type=\"text/javascript\" src=\"" + sGateway + "/mobileService/mobile_interface.js\"></script>\n");
		
		// This debug list omits the drill-down and drill-up overrides that MobileOutput loads; the
		// non-debug branch includes only viewer.mobile.core.js.
		if (isJsDebugEnabled == true)
		{			
			sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/actions/GotoAction.js\"></script>\n");
			sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/utils/CNorbeviaViewerToolbarHelper.js\"></script>\n");
			sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/mobile/cv_override.js\"></script>\n");
			sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/mobile/CNorbeviaViewer_override.js\"></script>\n");
			sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/actions/mobile/AuthoredDrillAction_override.js\"></script>\n");
			sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/serverrequest/requests/helpers/ViewerMobileRequest.js\"></script>\n");
			sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/serverrequest/requests/standalone/ViewerDispatcherEntry_mobile.js\"></script>\n");
		}
		else
		{
			sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/viewer.mobile.core.js\"></script>\n");
		}
	}

	/**
	 * The empty body means no viewer header is written.
	 */
	@Override
	public void writeViewerHeader(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) 
	{
	}

	@Override
	public void writeUsePageRequest(INorbeviaViewerActionResponse actionResponse, NorbeviaViewerJavaScriptObject norbeviaViewerJavaScriptObject) 
	{
		// Page requests are turned on for every mobile view page.
		norbeviaViewerJavaScriptObject.setUsePageRequests(true);
	}

	/**
	 * The empty body means view pages get no context menu call; MobileScheduledOutput overrides
	 * this to add one.
	 */
	@Override
	public void writeToolbarSpecifications(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) 
	{
	}
	
	/**
	 * Faults are written by a new MobileXmlOutput with its default header setting.
	 */
	public INorbeviaViewerOutputResponse handleFault(INorbeviaViewerActionResponse faultResponse) 
	{
		MobileXmlOutput output = new MobileXmlOutput();
		return output.handleFault(faultResponse);
	}
}
