package com.norbevia.viewer.view;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.xts.ext.XTSExt;

import org.dom4j.Element;

/**
 * This class writes a page that closes the dialog, or goes back when the conversation does not continue.
 */
public class CloseDialogOutput extends HtmlOutput {

	private static boolean isRelativeBackUrl(String sUrl) {
		if (sUrl == null || !sUrl.startsWith("/") || sUrl.startsWith("//") || sUrl.startsWith("/\\")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return false;
		}
		for (int i = 0; i < sUrl.length(); i++) {
			if (Character.isISOControl(sUrl.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Write a page that closes the dialog, or goes back when the conversation does not continue.
	 * 
	 * @param actionResponse
	 *          INorbeviaViewerActionResponse: the viewer session.
	 * @param sbOutput
	 *          StringBuilder: used to append the HTML.
	 */
	public void generateHTML(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) throws NorbeviaViewerException {
		String sContinueConversation = ""; //$NON-NLS-1$
		String sBackUrl = ""; //$NON-NLS-1$
		String sCvId = ""; //$NON-NLS-1$
		
		BIBusEnvelope busEnvelope = actionResponse.getBusEnvelope();
		if(busEnvelope != null)
		{
			Element continueConversationOption = (Element)busEnvelope.getBody().selectSingleNode("./*/*[local-name()='result']/*[local-name()='primaryRequest']/*[local-name()='options']/*[local-name()='item'][./*[local-name()='name']='continueConversation']"); //$NON-NLS-1$
			if (continueConversationOption != null)
			{
				Element value = (Element)continueConversationOption.selectSingleNode("./*[local-name()='value']"); //$NON-NLS-1$
				if(value != null)
				{
					sContinueConversation = value.getText();
				}				
			}			
		}
		
		sBackUrl = actionResponse.getFormFieldAsString("ui.backURL"); //$NON-NLS-1$
		sCvId = actionResponse.getFormFieldAsString("cv.id"); //$NON-NLS-1$
		
		writeOpeningHTMLElement(sbOutput, actionResponse);
		sbOutput.append("<head>\n"); //$NON-NLS-1$


		sbOutput.append("<script language=\"javascript\">");//$NON-NLS-1$	

		sbOutput.append("\nfunction submitForm()\n{\n");	         //$NON-NLS-1$		                                       
		if ("false".equals(sContinueConversation)) //$NON-NLS-1$
		{
			sbOutput.append("if(typeof parent.executeBackURL == \"function\")\n{\n"); //$NON-NLS-1$
			sbOutput.append("parent.executeBackURL(\"" + XTSExt.javascriptencode(sCvId) + "\");\n}\n"); //$NON-NLS-1$ //$NON-NLS-2$
			sbOutput.append("else\n{\n"); //$NON-NLS-1$
			if (isRelativeBackUrl(sBackUrl) || "javascript:window.close();".equals(sBackUrl)) { //$NON-NLS-1$
				sbOutput.append("parent.location.href = '" + XTSExt.javascriptencode(sBackUrl) + "';"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			sbOutput.append("\n}\n"); //$NON-NLS-1$
		}
		else{
			sbOutput.append("if(typeof parent.destroyCModal == \"function\")\n{\n"); //$NON-NLS-1$
			sbOutput.append("parent.destroyCModal();"); //$NON-NLS-1$
			sbOutput.append("\n}\n"); //$NON-NLS-1$
			sbOutput.append("else if (window.opener)\n{\n"); //$NON-NLS-1$
			sbOutput.append("window.close();"); //$NON-NLS-1$
			sbOutput.append("\n}\n"); //$NON-NLS-1$
		}
		sbOutput.append("\n}\n"); //$NON-NLS-1$
		actionResponse.getDebugLogger();
		
		// end of javascript
		sbOutput.append("</script>\n"); //$NON-NLS-1$
		
		sbOutput.append("</head>\n"); //$NON-NLS-1$
		sbOutput.append("<body onload=\"submitForm();\">\n"); //$NON-NLS-1$
		
		sbOutput.append("</body>\n"); //$NON-NLS-1$
		sbOutput.append("</html>"); //$NON-NLS-1$
		
	}

}
