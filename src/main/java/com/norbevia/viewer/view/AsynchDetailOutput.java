/*
 * Builds the XML reply for an asynchronous action. Subclasses supply the root element name and
 * write the action-specific detail, and generateXML wraps that detail with conversation, tracking
 * and status elements. While the action is still running, it may also add an encoded wait page and
 * the current action state. getSOAPBody returns the body of the current state's bus envelope, or
 * null.
 */
package com.norbevia.viewer.view;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.utility.EncodingUtility;
import com.norbevia.viewer.utility.IPFLogger;

import org.dom4j.Element;

public abstract class AsynchDetailOutput extends XmlOutput
{
	protected abstract void getAsynchDetail( INorbeviaViewerActionResponse response, StringBuilder output ) throws NorbeviaViewerException;
	protected abstract String getRootNodeName();
	
	@Override
	public void generateXML( INorbeviaViewerActionResponse response, StringBuilder output ) throws NorbeviaViewerException
	{
		// Start the action wrapper
		String rootNode = getRootNodeName();
		output.append ("<" + rootNode + ">");

		try
		{
			// A failure here is only logged, so the remaining elements are still appended and any
			// partial detail already written stays in the output.
			getAsynchDetail( response, output );
		} 
		catch (NorbeviaViewerException e)
		{
			IPFLogger.getInstance().error("Caught exception in generateXML: " + e.getMessage(), getClass().getName());
		}
		
		String conversation = OutputResponseHelper.getConversation( response );
		String tracking = OutputResponseHelper.getTracking( response );
		String status = response.getStatus();
		output.append("<conversation>");
		output.append(conversation);
		output.append("</conversation>");
		output.append("<tracking>");
		output.append(tracking);
		output.append("</tracking>");
		output.append("<status>");
		output.append(status);
		output.append("</status>");
		
		// Only the two in-progress statuses get wait-page and action-state elements; any other
		// status, including null, skips them.
		if ("working".equals(status) || "stillWorking".equals(status))
		{
			String originalStateUIShowSimpleWait = response.getOriginalState().getFormFieldAsString("ui.showSimpleWait");
			if ("true".equals(originalStateUIShowSimpleWait))
			{
				output.append("<waitPage>");
				// For iWidget responses, or when the original bux field is "true", an empty
				// waitPage element is emitted instead.
				if (!"iWidget".equals(response.getCurrentState().getResponseFormat()) && !"true".equals(response.getOriginalState().getFormFieldAsString("bux")))
				{
					StringBuffer waitPage = NorbeviaViewerWaitPageOutput.render(response, true);
					// The rendered page is encoded so its markup travels as text inside the XML.
					output.append(EncodingUtility.xmlencode(waitPage.toString()));
				}
				output.append("</waitPage>");
			}

			output.append("<actionState>");
			output.append(EncodingUtility.xmlencode(response.getCurrentState().getFormFieldAsString("cv.actionState")));
			output.append("</actionState>");
		}
		
		// Debug output is written inside the root element, before it closes.
		generateJSONDebugLogs(response, output);
		
		// close the action wrapper tag
		output.append( "</" + rootNode + ">" );
	}

	public Element getSOAPBody( INorbeviaViewerActionResponse response )
	{
		// Stays null when the current state has no bus envelope.
		Element soapBody = null;
		BIBusEnvelope result = response.getCurrentState().getBusEnvelope();
		if (result != null)
		{
			soapBody = result.getBody();
		}
		return soapBody;
	}
}
