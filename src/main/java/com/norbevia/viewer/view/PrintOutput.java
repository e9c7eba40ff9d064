/*
 * Builds the page for a print request. Only a response whose status is exactly "complete" gets a
 * custom page made from its detail output. Every other status, null included, is left to CvOutput.
 * The custom page is an opening html element, the head, a labelled body holding the detail, the
 * onload script, and then the closing tags.
 */
package com.norbevia.viewer.view;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.utility.EncodingUtility;
import com.norbevia.viewer.utility.MessageManager;

/**
 * 
 * PrintOutput is a subclass of CvOutput that handles progress and errors. It 
 * uses contents of a completed response as the final HTML.
 *
 */
public class PrintOutput extends CvOutput
{

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.viewer.view.CvOutput#generateHTML(com.norbevia.viewer.action.INorbeviaViewerActionResponse,
     *      java.lang.StringBuilder)
     */
    @Override
    public void generateHTML(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) throws NorbeviaViewerException
    {
        String status = actionResponse.getStatus();
        // The literal sits on the left of equals, so a null status is simply not "complete" and
        // takes the superclass path.
        if (!"complete".equals(status))
        {
            super.generateHTML(actionResponse, sbOutput);
            // Without this return, a second document would be appended after the one the
            // superclass wrote.
            return;
        }

        writeOpeningHTMLElement(sbOutput, actionResponse);
        writeHead(actionResponse, sbOutput);
        String sProductLocale = NorbeviaViewerDispatcherHandlerState.getProductLocale(actionResponse);
        // The label is resolved in the product locale, and it is XML-attribute encoded before it
        // goes inside the double-quoted aria-label value.
        String label = MessageManager.convert("IDS_A11Y_MAIN_DOCUMENT",sProductLocale);
        sbOutput.append("<body class=\"viewer\" role=\"document\" aria-label=\"" + EncodingUtility.encodeXMLAttribute(label) + "\" topmargin=\"0\" leftmargin=\"0\">\n");
        // The response writes its own detail content straight into sbOutput, between the body tag
        // and the onload script.
        actionResponse.getDetailOutput(sbOutput);
        // The onload script is written inside the body, before the body is closed.
        writeOnload(actionResponse, sbOutput, true);
        sbOutput.append("</body>");
        sbOutput.append("</html>");
    }

}
