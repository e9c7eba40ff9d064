/*
 * Base for outputs that write an HTML response into a StringBuilder. generateOutput writes a raw
 * Content-Type header, a blank line and the doctype, then hands the document itself to the
 * subclass's generateHTML. Helpers give toolbar specs, the opening html tag with a lang attribute,
 * and the script reference to the viewer object.
 */
package com.norbevia.viewer.view;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.toolbar.ToolbarFactory;
import com.norbevia.viewer.utility.EncodingUtility;

import org.dom4j.Element;

public abstract class HtmlOutput extends StringBufferedOutput
{

	public void generateOutput(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) throws NorbeviaViewerException
	{
		addResponseHeader(sbOutput);
		generateHTML(actionResponse, sbOutput);
	}

	protected void addResponseHeader(StringBuilder sbOutput)
	{
		sbOutput.append("Content-Type: text/html; charset=utf-8");
		// Header and body share one buffer, and the CRLF pair ends the header block.
		sbOutput.append("\r\n\r\n");
		sbOutput.append("<!DOCTYPE HTML>");
		sbOutput.append("\n");
	}

	public abstract void generateHTML(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) throws NorbeviaViewerException;

	protected Element getBannerSpec()
	{
		return ToolbarFactory.getToolbarSpec("viewerBanner");
	}

	protected Element getToolbarSpec()
	{
		return ToolbarFactory.getToolbarSpec("viewerToolbar");
	}
	
	protected void writeOpeningHTMLElement(StringBuilder sbOutput, INorbeviaViewerState state)
	{
		// Add the lang attribute from the product locale
		sbOutput.append("<html lang=\"").append(EncodingUtility.htmlencode(NorbeviaViewerDispatcherHandlerState.getProductLocale(state))).append("\" class=\"viewer\">");
	}
	
	protected String getCvObjectRef(INorbeviaViewerState state)
	{
		return "window.oCV" + escapeIdentifierPart(state.getFormFieldAsString("cv.id"));
	}

	private static String escapeIdentifierPart(String value)
	{
		if (value == null)
		{
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '$')
			{
				sb.append(c);
			}
			else
			{
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
}
