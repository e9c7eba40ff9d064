package com.norbevia.viewer.view;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.utility.EncodingUtility;
import com.norbevia.viewer.utility.MessageManager;
import com.norbevia.xts.ext.XTSExt;

/**
 * This class generates the HTML responses for viewer resides in Java. UI is generated via responses and client side JavaScript is responsible for altering client side states.
 * 
 */
public class AsynchReportOutput extends CvOutput {
	
	protected void customizeNorbeviaViewerJavaScriptObject(NorbeviaViewerJavaScriptObject cvObject, INorbeviaViewerActionResponse actionResponse) {
		cvObject.setBlackListedItems();
		
		cvObject.addResponseCallback("cancel", "function(){ var sCVId = \"" + XTSExt.javascriptencode(actionResponse.getFormFieldAsString("cv.id")) + "\"; executeBackURL(sCVId);}", false); //$NON-NLS-1$ //$NON-NLS-2$
		cvObject.addResponseCallback("wait", "function(){window.oCV" + cvObject.getCvId() + ".wait();}", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
	
	protected void writeUsePageRequest(INorbeviaViewerActionResponse actionResponse, NorbeviaViewerJavaScriptObject norbeviaViewerJavaScriptObject)
	{
		norbeviaViewerJavaScriptObject.setUsePageRequests(true);
	}
	
	protected void writeBody(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) throws NorbeviaViewerException {
		
		String sNamespace = actionResponse.getFormFieldAsString("cv.id"); //$NON-NLS-1$
		String sProductLocale = NorbeviaViewerDispatcherHandlerState.getProductLocale(actionResponse); 
		
		// begin body
		
		String label = MessageManager.convert("IDS_A11Y_MAIN_DOCUMENT", sProductLocale);  
		sbOutput.append("<body role=\"document\" aria-label=\"" + EncodingUtility.encodeXMLAttribute(label) + "\" class=\"viewer\" aria-label=\""); //$NON-NLS-1$ 
		sbOutput.append(EncodingUtility.htmlencode(MessageManager.convert("IMAGE_NORBEVIA_LOGO", sProductLocale))); //$NON-NLS-1$		
		sbOutput.append("\">\n"); //$NON-NLS-1$

		// form & sr warp for asynch element
		ReportBodyGenerator.writeOpeningFormWarpRequest(actionResponse, sbOutput, sNamespace);
		sbOutput.append(ReportBodyGenerator.writeHiddenInputs(actionResponse));

		// body table
		sbOutput.append("<table role=\"presentation\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" height=\"100%\">"); //$NON-NLS-1$		
		ReportBodyGenerator.writeReportBody(sbOutput, actionResponse);
		//end body table
		sbOutput.append("</table>"); //$NON-NLS-1$

		// write warp request closing
		ReportBodyGenerator.writeClosingFormWarpRequest(sbOutput);
			
		writeBackJaxForm(actionResponse, sbOutput);
		sbOutput.append("</body>"); //$NON-NLS-1$
		
		// write CV javascript initialization
		ReportBodyGenerator.writeScriptOpeningTag(sbOutput, actionResponse);
		NorbeviaViewerJavaScriptObject norbeviaViewerJavaScriptObject = getNorbeviaViewerJavaScriptObject(actionResponse, sbOutput);
		norbeviaViewerJavaScriptObject.initViewer(actionResponse, null);
		ReportBodyGenerator.writeScriptClosingTag(sbOutput, actionResponse);		
	}
}
