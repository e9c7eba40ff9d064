/*
 * Builds the HTML markup for a progress panel shown while a report runs or an asynchronous export
 * proceeds. render wraps two parts in an outer bordered table. The first part holds a progress
 * image, a working message, and either a plain wait text or a link that reveals delivery options.
 * The second part holds a hidden block of delivery option rows and an optional cancel button.
 * Every part reads the current state's cv.id for element ids, the original state's cv.id for
 * JavaScript object references, and the UI blacklist and product locale. Nothing is kept between
 * calls.
 */
package com.norbevia.viewer.view;

import com.norbevia.developer.schemas.bibus._3.AsynchRequest;
import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.configuration.NorbeviaViewerBlacklist;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.utility.BrowserUtility;
import com.norbevia.viewer.utility.EncodingUtility;
import com.norbevia.viewer.utility.MessageManager;

public class NorbeviaViewerWaitPageOutput
{
    /**
     * bExportAsynch goes to both inner tables. In the first it picks the GOTO_WORKING message over
     * RV_RUNNING and forces the plain wait text. In the second it suppresses every delivery option
     * row.
     */
    public static StringBuffer render(INorbeviaViewerActionResponse viewerActionResponse, boolean bExportAsynch)
    {
        StringBuffer sb = new StringBuffer();
        // The HTML-encoded cv.id is appended to each element id so that several viewers on one
        // page get distinct ids, such as CVWaitTable plus the encoded id.
        String objectId = encodeId(viewerActionResponse.getCurrentState().getFormFieldAsString("cv.id"));
        // The aria-labelledby value names two spans. The _workingMsg span is written by
        // firstInnerTable. The _workingMsg2 span exists only when optionLinkUnselectedDiv is
        // rendered.
        String ariaLabelledBy = objectId + "_workingMsg " + objectId + "_workingMsg2";
        sb.append("<table id=\"CVWaitTable" + objectId + "\" style=\"border: 1px solid #000000;\" cellpadding=\"0\" cellspacing=\"0\">");
        sb.append("<tr><td align=\"center\">");
        sb.append("<div tabIndex=\"0\" role=\"presentation\" aria-labelledby=\"" + ariaLabelledBy + "\" class=\"body_dialog_modal\" style=\"border:1px solid #999999; width:350px;\">");

        sb.append(firstInnerTable(viewerActionResponse, bExportAsynch));
        sb.append(secondInnerTable(viewerActionResponse, bExportAsynch));

        sb.append("</div></td></tr></table>");
        return sb;
    }

    private static String encodeId(String id)
    {
        // String.valueOf turns a null id into the text "null", so htmlencode never receives null
        // and a missing cv.id yields ids such as CVWaitTablenull.
        return EncodingUtility.htmlencode(String.valueOf(id));
    }

    private static String viewerObjectRef(String id)
    {
        String value = String.valueOf(id);
        StringBuffer sb = new StringBuffer("window['oCV");
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_')
            {
                sb.append(c);
            }
            else
            {
                // A Java char is 16 bits, so %04x always gives exactly four hex digits. A
                // character outside the basic plane arrives as two surrogate chars and is written
                // as two escapes.
                sb.append(String.format("\\u%04x", Integer.valueOf(c)));
            }
        }
        sb.append("']");
        return sb.toString();
    }


    /**
     * The div starts with display none and is emitted together with the unselected div. Nothing in
     * this class makes it visible.
     */
    public static StringBuffer optionLinkSelectedDiv(INorbeviaViewerActionResponse viewerActionResponse)
    {
        StringBuffer sb = new StringBuffer();
        INorbeviaViewerState currentState = viewerActionResponse.getCurrentState();
        String objectId = encodeId(currentState.getFormFieldAsString("cv.id"));
        sb.append("<div id=\"OptionsLinkSelected" + objectId + "\" style=\"display: none\">");
        sb.append(MessageManager.convert("RV_BUSY_OPTIONS_SELECTED", NorbeviaViewerDispatcherHandlerState.getProductLocale(currentState)));
        sb.append("</div>");

        return sb;
    }

    public static StringBuffer optionLinkUnselectedDiv(INorbeviaViewerActionResponse viewerActionResponse)
    {
        StringBuffer sb = new StringBuffer();
        INorbeviaViewerState currentState = viewerActionResponse.getCurrentState();
        String objectId = encodeId(currentState.getFormFieldAsString("cv.id"));
        // The element ids use the encoded cv.id from the current state. The script reference uses
        // the raw cv.id from the original state, passed through viewerObjectRef, because that
        // string ends up inside JavaScript rather than in an HTML attribute.
        String reportObjectId = viewerActionResponse.getOriginalState().getFormFieldAsString("cv.id");
        String waitpageObjectRef = viewerObjectRef(reportObjectId) + ".m_waitPage";
        sb.append("<div id=\"OptionsLinkUnselected" + objectId + "\">");
        sb.append("<span id=\"" + objectId + "_workingMsg2\">");
        sb.append(MessageManager.convert("RV_BUSY_OPTIONS_UNSELECTED", NorbeviaViewerDispatcherHandlerState.getProductLocale(currentState)));
        sb.append("</span><br/>");

        // Clicking calls showDeliveryOptions(true) on the m_waitPage member of the viewer object,
        // and href="#" supplies a focusable link target.
        sb.append("<a href=\"#\" class=\"deliveryOptionLink\" onclick=\"javascript:" + waitpageObjectRef + ".showDeliveryOptions(true)\">");
        sb.append(MessageManager.convert("RV_BUSY_OPTIONS_LINK", NorbeviaViewerDispatcherHandlerState.getProductLocale(currentState)));
        sb.append("</a></div>");
        return sb;
    }


    public static StringBuffer firstInnerTable(INorbeviaViewerActionResponse viewerActionResponse, boolean isExport)
    {
        INorbeviaViewerState currentState = viewerActionResponse.getCurrentState();
        StringBuffer sb = new StringBuffer();
        // The detected browser name is compared only against "ie". That value adds fixed image
        // dimensions and top alignment to the progress image.
        String viewerBrowser = BrowserUtility.getBrowser(currentState.getEnvironmentVariable("HTTP_USER_AGENT"));
        String workingMessage = "";

        // create working message from resource file
        if (isExport)
            workingMessage = MessageManager.convert("GOTO_WORKING", NorbeviaViewerDispatcherHandlerState.getProductLocale(currentState));
        else
            workingMessage = MessageManager.convert("RV_RUNNING", NorbeviaViewerDispatcherHandlerState.getProductLocale(currentState));

        // Table containing the working message and loading image
        sb.append("<table width=\"300\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\"><tr>");
        // create the wait image div
        sb.append("<td valign=\"middle\">");
        // The progress image path is built from the original state's web content root plus the
        // skin branding folder.
        String webcontentRoot = viewerActionResponse.getOriginalState().getWebContentRoot() + "/skins/corporate/branding/";
        sb.append("<img src=\"" + webcontentRoot + "progress.gif\"");
        if ("ie".equals(viewerBrowser))
        {
            sb.append(" width=\"48\" height=\"48\" border=\"0\"");
        }
        sb.append(" name=\"progress\"");
        if ("ie".equals(viewerBrowser))
        {
            // align top for IE
            sb.append(" align=\"top\"");
        }
        sb.append(" alt=\"");
        sb.append(workingMessage);
        sb.append("\"/></td>");
        sb.append("<td width=\"20\">&nbsp;</td>");
        sb.append("<td class=\"tableText\"><br/>");
        sb.append("<span id=\"" + encodeId(currentState.getFormFieldAsString("cv.id")) + "_workingMsg\">");
        sb.append(workingMessage);
        sb.append("</span>");

        sb.append("<br/>");
        sb.append("<br/>");

        // plain "Please Wait" message unless the delivery options link applies
        NorbeviaViewerBlacklist uiBlacklist = currentState.getUIBlacklist();
        String respFormat = currentState.getFormFieldAsString("cv.responseFormat");
        // The plain wait text is chosen when any of these holds: an export is running, the whole
        // toolbar is blacklisted, every delivery option is blacklisted, or the response format is
        // qs or fragment. Only when none holds does canShowDeliveryOptions decide between the link
        // pair and the plain text.
        if (isExport || uiBlacklist.isBlacklisted("RV_TOOLBAR_BUTTONS") || !isDeliverySectionNeeded(currentState) 
                || "qs".equals(respFormat) || "fragment".equals(respFormat))
        {
            sb.append(MessageManager.convert("RV_PLEASE_WAIT", NorbeviaViewerDispatcherHandlerState.getProductLocale(currentState)));
        }
        else
        {
            // show delivery options link
            if(canShowDeliveryOptions(currentState))
            {
                // The selected and unselected divs are always added as a pair, so both ids exist
                // for whatever toggles them.
                sb.append(optionLinkSelectedDiv(viewerActionResponse));
                sb.append(optionLinkUnselectedDiv(viewerActionResponse));
            }
            else // do not show link -- only a plain message
            {
                sb.append(MessageManager.convert("RV_PLEASE_WAIT", NorbeviaViewerDispatcherHandlerState.getProductLocale(currentState)));
            }
        }

        // close working table
        sb.append("</td></tr><tr><td colspan=\"3\">&nbsp;</td></tr></table>");
        return sb;
    }


    // returns true if at least one delivery option is not blacklisted 
    // false otherwise
    public static boolean isDeliverySectionNeeded(INorbeviaViewerState currentState)
    {
        NorbeviaViewerBlacklist uiBlacklist = currentState.getUIBlacklist();
        // Returns false only when all three keys (Save, ReportViewSave and email) are blacklisted.
        // A single allowed option is enough to return true.
        return !uiBlacklist.isBlacklisted("RV_TOOLBAR_BUTTONS_Save")
                || !uiBlacklist.isBlacklisted("RV_TOOLBAR_BUTTONS_ReportViewSave")
                || !uiBlacklist.isBlacklisted("RV_TOOLBAR_BUTTONS_email");
    }
    
    // decides if the delivery options link should be shown depending on certain conditions
    public static boolean canShowDeliveryOptions(INorbeviaViewerState currentState)
    {
        // The conversation may be null, and the condition below checks it before reading its
        // object path.
        AsynchRequest conversation = currentState.getConversation();
        String action = currentState.getFormFieldAsString("ui.action");

        // Returns true only when the action is neither saveAs nor email and the conversation has a
        // non-empty object path. For example, action run with path /content/x gives true, while
        // action email or a null conversation gives false.
        if(!"saveAs".equals(action) && !"email".equals(action) &&
                conversation!=null && conversation.getObjectPath()!=null && 
                conversation.getObjectPath().get_value().length()>0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public static StringBuffer secondInnerTable(INorbeviaViewerActionResponse viewerActionResponse, boolean bExportAsynch)
    {
        StringBuffer sb = new StringBuffer();
        INorbeviaViewerState currentState = viewerActionResponse.getCurrentState();
        String objectId = encodeId(currentState.getFormFieldAsString("cv.id"));
        String webcontentRoot = viewerActionResponse.getOriginalState().getWebContentRoot();

        // This check is computed once and combined below with the export flag and
        // isDeliverySectionNeeded. Unlike firstInnerTable, it does not look at the response format
        // or the whole-toolbar blacklist key.
        boolean bShowDeliveryOptions = canShowDeliveryOptions(currentState);
        NorbeviaViewerBlacklist uiBlacklist = currentState.getUIBlacklist();
        
        String viewerObjectId = viewerActionResponse.getOriginalState().getFormFieldAsString("cv.id");
        String reportViewerObjectRef = viewerObjectRef(viewerObjectId) + ".getRV()";
        String diconOjbectRef = viewerObjectRef(viewerObjectId);

        sb.append("<table width=\"300\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");

        // The row starts hidden with display none. Its id, DeliveryOptionsVisible plus the encoded
        // id, lets page script find and show it.
        sb.append("<tr id=\"DeliveryOptionsVisible" + objectId + "\" style=\"padding-top: 3px; padding-left:10px; display: none\">");
        sb.append("<td align=\"left\">");
        sb.append("<table width=\"300\" cellpadding=\"0\" style=\"border-width: 1px 0px 1px 0px; border-style: solid; border-color: black;\">");

        // delivery options only when not exporting and at least one option is available
        if(!bExportAsynch && bShowDeliveryOptions && isDeliverySectionNeeded(currentState))
        {
            sb.append("<tr><td height=\"3\"><img height=\"3\" alt=\"\" src=\"" + webcontentRoot + "/ps/images/space.gif\"/></td></tr>");

            // Rows are emitted in the order of the secondary request array. Unrecognised entries
            // add nothing, and a repeated entry adds a repeated row.
            String[] secondaryRequests = viewerActionResponse.getAvailableSecondaryRequests();
            for (int i = 0; i < secondaryRequests.length; i++)
            {
                if ("save".equals(secondaryRequests[i]))
                {
                    String jsLink = "javascript:" + reportViewerObjectRef + ".SaveReport(true);";
                    // The name Save becomes the blacklist key RV_TOOLBAR_BUTTONS_Save inside
                    // addDeliveryOptionsTemplate. That is the same key isDeliverySectionNeeded
                    // tests, so a blacklisted option yields no row.
                    sb.append(addDeliveryOptionsTemplate(
                            "Save",
                            webcontentRoot + "/rv/images/action_save_report_output.gif",
                            MessageManager.convert("RV_SAVE_REPORT", NorbeviaViewerDispatcherHandlerState
                                    .getProductLocale(currentState)), jsLink, viewerActionResponse));
                }
                else if ("saveAs".equals(secondaryRequests[i]) && !"reportView".equals(currentState.getFormFieldAsString("ui.objectClass")))
                {
                    String jsLink = "javascript:" + reportViewerObjectRef + ".SaveAsReportView(true);";

                    sb.append(addDeliveryOptionsTemplate("ReportViewSave",
                            webcontentRoot + "/rv/images/action_save_report_view.gif", MessageManager.convert("RV_SAVE_AS_REPORT_VIEW", NorbeviaViewerDispatcherHandlerState.getProductLocale(currentState)),
                            jsLink, viewerActionResponse));
                }

                else if ("email".equals(secondaryRequests[i]))
                {
                    // Email needs two allowances: the attachment run option must not be
                    // blacklisted, and the RV_TOOLBAR_BUTTONS_email key is checked again in the
                    // template.
                    if (!uiBlacklist.isBlacklisted("CC_RUN_OPTIONS_EMAIL_ATTACHMENT"))
                    {
                        String jsLink = "javascript:" + reportViewerObjectRef + ".SendReport(true);";
                        sb.append(addDeliveryOptionsTemplate("email",
                                webcontentRoot + "/rv/images/action_send_report.gif",
                                MessageManager.convert("RV_EMAIL_REPORT", NorbeviaViewerDispatcherHandlerState
                                        .getProductLocale(currentState)), jsLink, viewerActionResponse));
                    }
                }
            }
        }

        // create cancel button
        String cancelOnClickScript = diconOjbectRef + ".cancel(this)";
        // The inner table and hidden row are closed whether or not any option row was added. With
        // no options, the markup still nests correctly as an empty bordered table.
        sb.append("</table></td></tr>");
        sb.append("<tr style=\"padding-top: 5px\">");
        sb.append("<td align=\"left\" colspan=\"3\">");
        // When noCancelButton is true, the cell is still written but left empty, so the table
        // layout stays the same.
        if(!currentState.noCancelButton())
        {
            sb.append(addButton(cancelOnClickScript, MessageManager.convert("CANCEL", NorbeviaViewerDispatcherHandlerState.getProductLocale(currentState)), viewerActionResponse));
        }

        sb.append("</td></tr>");
        sb.append("</table>");
        return sb;
    }


    /**
     * Returns an empty buffer when RV_TOOLBAR_BUTTONS_ plus name is blacklisted. Otherwise it
     * returns two rows: an icon link and a text link, both pointing at the same href, followed by
     * a 3-pixel spacer row.
     */
    public static StringBuffer addDeliveryOptionsTemplate(String name, String imageValue, String buttonValue, String href, INorbeviaViewerActionResponse viewerActionResponse)
    {
        StringBuffer sb = new StringBuffer();
        String webcontentRoot = viewerActionResponse.getOriginalState().getWebContentRoot();

        if (!viewerActionResponse.getCurrentState().getUIBlacklist().isBlacklisted("RV_TOOLBAR_BUTTONS_" + name))
        {
            sb.append("<tr><td>");
            // The icon link has tabIndex -1 and the text link has tabIndex 0, so keyboard focus
            // stops once per option, on the text link.
            sb.append("<a tabIndex=\"-1\" href=\"" + href + "\">");
            // Only the alt text passes through htmlencode here. The caller's message goes straight
            // into the link text below.
            sb.append("<img border=\"0\" src=\"" + imageValue + "\" alt=\"").append(EncodingUtility.htmlencode(buttonValue)).append("\"/></a>");

            sb.append("</td><td width=\"100%\" valign=\"middle\" class=\"tableText\">");
            sb.append("<a tabIndex=\"0\" role=\"link\" href=\"" + href + "\" style=\"padding-left: 5px\" class=\"deliveryOptionLink\">");
            sb.append(buttonValue + "</a>");

            sb.append("</td></tr>");
            sb.append("<tr><td height=\"3\"><img height=\"3\" alt=\"\" src=\"" + webcontentRoot + "/ps/images/space.gif\"/></td></tr>");
        }
        return sb;
    }


    /**
     * Produces a one-cell command button inside nested tables. Inline mouse handlers switch the
     * class between commandButton, commandButtonOver and commandButtonDown. A spacer cell follows
     * the button.
     */
    public static StringBuffer addButton(String onClickScript, String value, INorbeviaViewerActionResponse viewerActionResponse)
    {
        StringBuffer sb = new StringBuffer();

        String viewerBrowser = BrowserUtility.getBrowser(viewerActionResponse.getCurrentState().getEnvironmentVariable("HTTP_USER_AGENT"));
        String webcontentRoot = viewerActionResponse.getOriginalState().getWebContentRoot();

        sb.append("<table><tr><td>");
        sb.append("<table cellpadding=\"0\" cellspacing=\"0\" onmouseover=\"this.className = 'commandButtonOver'\" onmouseout=\"this.className = 'commandButton'\" onmousedown=\"this.className = 'commandButtonDown'\" class=\"commandButton\">");
        sb.append("<tr>");
        sb.append("<td valign=\"middle\" align=\"center\" nowrap=\"nowrap\" ");

        // Pick the anchor id by browser and button label
        if ("ie".equals(viewerBrowser))
        {
            sb.append("id=\"btnAnchorIE\"");
        }
        else if ("OK".equals(value)) // Padding for OK button
        {
            sb.append("id=\"btnAnchorWide\"");
        }
        else
        // Padding for other button sizes
        {
            sb.append("id=\"btnAnchor\"");
        }

        // Browsers other than IE get their padding inline here. IE instead relies on the
        // fixed-width spacer image below.
        if (!"ie".equals(viewerBrowser))
        {
            // inline padding for non-IE browsers
            sb.append(" style=\"padding-right:10px; padding-left:10px; padding-top:2px; padding-bottom:3px;\"");
        }
        sb.append(">");
        // Spacer image
        if ("ie".equals(viewerBrowser))
        {
            // IE gets an explicit width
            sb.append("<img height=\"1\" border=\"0\" width=\"70\" alt=\"\" src=\"" + webcontentRoot + "/ps/images/space.gif\"/>");
        }
        else
        {
            sb.append("<img height=\"1\" alt=\"\" src=\"" + webcontentRoot + "/ps/images/space.gif\"/>");
        }

        sb.append("<br/>");

        // onClickScript is inserted unchanged into a double-quoted attribute. The cancel script
        // from secondInnerTable is a viewerObjectRef expression followed by .cancel(this), which
        // contains no double quote.
        sb.append("<a href=\"#\" onclick=\"" + onClickScript + "\">");
        sb.append(value);
        sb.append("</a>");
        sb.append("</td></tr></table></td>");

        // Spacer image
        sb.append("<td><img alt=\"\" height=\"1\" ");
        // As with the button spacer, only IE gets an explicit 10-pixel width on the trailing gap
        // image.
        if ("ie".equals(viewerBrowser))
        {// IE gets an explicit width
            sb.append("width=\"10\" ");
        }
        sb.append("src=\"" + webcontentRoot + "/ps/images/space.gif\"/></td>");
        sb.append("</tr></table>");
        return sb;
    }
}
