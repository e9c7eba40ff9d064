/*
 * Builds the HTML and inline JavaScript for a report viewer page by appending to caller-supplied
 * StringBuilder or StringBuffer objects, choosing markup per request from the response's status,
 * content format, response format, action, form fields and the browser's user agent.
 * writeReportBody wraps writeReportBodyDivs, which opens the RVContent and CVReport divs and then
 * calls render to emit the report itself. render writes one of several things: inline detail
 * output, a read-only textarea for complete XML, a hidden iframe for BUX saved output, or an
 * iframe or script whose URL comes from buildIframeURL. Every script block goes through
 * writeScriptOpeningTag and writeScriptClosingTag, which add CDATA markers unless
 * cv.responseFormat is fragment. Other helpers write hidden inputs, navigation links, toolbar and
 * banner calls, state XML and the post-back form; every method is static and the class holds no
 * fields.
 */
package com.norbevia.viewer.view;

import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.configuration.NorbeviaViewerSystemParams;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerBlankResponse;
import com.norbevia.viewer.model.CMServerResponse;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.render.Renderer;
import com.norbevia.viewer.render.RendererFactory;
import com.norbevia.viewer.utility.BrowserUtility;
import com.norbevia.viewer.utility.EncodingUtility;
import com.norbevia.viewer.utility.IPFLogger;
import com.norbevia.viewer.utility.MessageManager;
import com.norbevia.viewer.utility.Protect;
import com.norbevia.xts.ext.XTSExt;
import com.ibm.cognos.i18n.util.Bidi;

import org.dom4j.Element;

/**
*        Utility class for writing out different structural parts
*        of the DHTML output.
*/
public class ReportBodyGenerator
{

        /**
        *        Given current request and response, this method writes out the HTML markup for the
        *        output document.
        *
        *        @param sbReportBody a reference to the buffer that contains the write out
        *        @param actionResponse the current response
        */
        public static void render(
                final StringBuilder sbReportBody,
                INorbeviaViewerActionResponse actionResponse)
                throws NorbeviaViewerException
        {
                // The user agent is read once and drives every browser check below: the browser
                // name (compared with "safari" later) and the Internet Explorer flag.
                String sHttpUserAgent = actionResponse.getEnvironmentVariable("HTTP_USER_AGENT");
                String sBrowser = BrowserUtility.getBrowser(sHttpUserAgent);
                String sStatus = actionResponse.getStatus();
                String sContentFormat = actionResponse.getContentFormat();
                String sResponseFormat = actionResponse.getResponseFormat();
                // Both "working" and "stillWorking" count as an unfinished request; in that state
                // no report markup is written, because the main branch below requires bWorking to
                // be false.
                boolean bWorking = "working".equals(sStatus)
                        || "stillWorking".equals(sStatus);
                boolean isIE = BrowserUtility.isInternetExplorer(sHttpUserAgent);
                // A substring test, so any content format whose name contains "HTML" counts, not
                // only an exact "HTML".
                boolean isHTML = sContentFormat.indexOf("HTML") != -1;

                // Report markup is written only when a content format is known and the request has
                // finished. Otherwise the only possible output is the mobileScheduled div at the
                // end of this method.
                if (sContentFormat.length() > 0 && !bWorking)
                {
                        // determine if this is complete output in XML format
                        boolean isXML = "XML".equals(sContentFormat) && "complete".equals(sStatus);
                        // Interactive HTML is HTML output that is not an IROT report and is not
                        // being shown through the "view" action. It is written inline rather than
                        // loaded through an iframe.
                        boolean isInteractiveHTML = !NorbeviaViewerDispatcherHandlerState.isIROTReport(actionResponse)
                                && isHTML && !"view".equals(actionResponse.getAction());

                        // Three cases write the detail output directly into the page: interactive
                        // HTML, a prompting response, and complete XML output.
                        if (isInteractiveHTML || "prompting".equals(sStatus) || isXML)
                        {
                                if (isXML)
                                {
                                        // In fragment mode the textarea takes the height requested
                                        // in fragment.height; otherwise it fills 99% of its
                                        // container.
                                        if ("fragment".equals(sResponseFormat))
                                        {
                                                // For example, fragment.height "400" gives "395px"
                                                // here, and an empty field gives "365px".
                                                String sFragmentHeight = getFragmentHeight(actionResponse, isXML);
                                                sbReportBody.append("<textarea readonly=\"true\" style=\"border:none;height:" + sFragmentHeight
                                                        + ";width:99%;\">");
                                        }
                                        else
                                        {
                                                sbReportBody.append("<textarea readonly=\"true\" style=\"border:none;height:99%;width:99%;\">");
                                        }
                                }
                                // The response appends its detail output directly into the
                                // caller's buffer; for XML it lands between the textarea tags, so
                                // the browser shows the XML as plain text.
                                actionResponse.getDetailOutput(sbReportBody);
                                if (isXML)
                                {
                                        sbReportBody.append("</textarea>");
                                }
                        }
                        else if (actionResponse.isBUX()
                                && "view".equals(actionResponse.getAction())
                                && !NorbeviaViewerDispatcherHandlerState.isIROTReport(actionResponse))
                        {
                                // For BUX saved output viewed with the "view" action, a container
                                // div holding the loading table is written first. After it comes a
                                // hidden iframe that fetches the output and reports back through
                                // savedOutputDoneLoading.
                                renderIWidgetSavedOutputDiv(actionResponse, sbReportBody);
                                StringBuilder sbIframeURL = buildIframeURL(actionResponse);
                                // cv.id is JavaScript-encoded and then HTML-encoded in the onload
                                // handler, because it sits inside a JavaScript string inside an
                                // HTML attribute. In the id attribute it only needs HTML encoding.
                                sbReportBody.append("<iframe onload=\"savedOutputDoneLoading('"
                                                         + EncodingUtility.htmlencode(XTSExt.javascriptencode(actionResponse.getFormFieldAsString("cv.id"))) + "',0);\"" +
                                                         " id=\"CVHiddenIFrame" + EncodingUtility.htmlencode(actionResponse.getFormFieldAsString("cv.id")) + "\"" +
                                                         " src=\"" + sbIframeURL + "\"" +
                                                         " frameborder=\"0\" " +
                                                         "style=\"display: none\" title=\"Hidden iframe\">" +
                                                        "</iframe>");
                                // The hidden inputs for the current command follow the iframe in
                                // the same buffer.
                                ViewOutput viewOutput = new ViewOutput();
                                viewOutput.writeHiddenInputs(actionResponse, sbReportBody);
                        }
                        else
                        {
                                // buildIframeURL returns an empty builder for a fault status or
                                // when rendering fails, and in that case this branch writes
                                // nothing at all.
                                StringBuilder sbIframeURL = buildIframeURL(actionResponse);
                                if (sbIframeURL.length() > 0)
                                {
                                        // The branches below run in order and the first match
                                        // wins. BUX IROT output gets a visible, focusable iframe
                                        // marked type=AR; Excel formats, IROT reports, accessible
                                        // PDF, Safari PDF and IE HTML each get their own
                                        // script-based handling; anything else gets a plain
                                        // iframe.
                                        if (actionResponse.isBUX()
                                                && NorbeviaViewerDispatcherHandlerState.isIROTReport(actionResponse))
                                        {
                                                if (!"fault".equals(sStatus))
                                                {
                                                        sbReportBody.append("<iframe width=\"100%\" type=AR src=\""
                                                                + EncodingUtility.htmlencode(sbIframeURL.toString())
                                                                + "\" ");

                                                        // The tabindex="0" allows user to navigate into
                                                        // the iFrame using the keyboard (i.e. tab, arrow keys...)
                                                        sbReportBody.append("tabIndex=\"0\"");
                                                        // The iframe id is "CVIFrame" followed by the
                                                        // encoded cv.id, so each viewer namespace on a page
                                                        // gets its own element id.
                                                        sbReportBody.append("id=\"CVIFrame" + EncodingUtility.htmlencode(actionResponse.getFormFieldAsString("cv.id")) + "\" ");
                                                        // The title text comes from the IDS_IFRAME_TITLE
                                                        // message in the request's "lang" language, filled
                                                        // with the report name from ui.name and the content
                                                        // format.
                                                        String sTitle =
                                                                MessageManager.convert("IDS_IFRAME_TITLE", actionResponse.getFormFieldAsString("lang"),
                                                                        new Object[] { actionResponse.getFormFieldAsString("ui.name"),
                                                                                       sContentFormat });

                                                        sbReportBody.append("title=\"" + EncodingUtility.htmlencode(sTitle) + "\" ");
                                                        sbReportBody.append("frameborder=\"0\"></iframe>");
                                                }
                                        }
                                        else if (isExcelFormat(sContentFormat))
                                        {
                                                // Excel formats never get a visible iframe.
                                                // handleExcelOutput writes a script that opens or
                                                // downloads the file, plus a ready message where one
                                                // is needed.
                                                sbReportBody.append(handleExcelOutput(actionResponse, sbIframeURL));
                                        }
                                        else if (NorbeviaViewerDispatcherHandlerState.isIROTReport(actionResponse))
                                        {
                                                // IROT output opens in a new window when viewed with
                                                // "view". For any other action, it opens the IROT
                                                // preview page instead.
                                                if ("view".equals(actionResponse.getAction()))
                                                {
                                                        sbReportBody.append(showOutputInNewWindow(actionResponse, sbIframeURL));
                                                }
                                                else
                                                {
                                                        sbReportBody.append(handleIROTPreviewOutput(actionResponse, sbIframeURL));
                                                }
                                        }
                                        else if ( (actionResponse.isAccessibleMode()) && (sContentFormat.equals("PDF"))
                                                && (!"true".equals(actionResponse.getFormFieldAsString("ui.reuseWindow"))) )
                                        {
                                                // In accessible mode a PDF opens in a separate
                                                // window, unless the ui.reuseWindow form field is
                                                // exactly "true".
                                                sbReportBody.append(showOutputInNewWindow(actionResponse, sbIframeURL));
                                        }
                                        else if (("safari".compareTo(sBrowser) == 0) &&
                                                sContentFormat.equals("PDF"))
                                        {
                                                // PDF output on a browser reported as "safari" is
                                                // also sent to a new window instead of an embedded
                                                // iframe.
                                                sbReportBody.append(showOutputInNewWindow(actionResponse, sbIframeURL));
                                        }
                                        else if (NorbeviaViewerDispatcherHandlerState.isIROTReport(actionResponse))
                                        {
                                                sbReportBody.append(showOutputInNewWindow(actionResponse, sbIframeURL));
                                        }
                                        else if (shouldRenderIFrameUsingJavascript(actionResponse))
                                        {
                                                // IE with HTML, non-fragment output gets the iframe
                                                // created by client script (see
                                                // shouldRenderIFrameUsingJavascript) instead of
                                                // inline markup.
                                                renderIFrameUsingJavascript(actionResponse, sbReportBody, sbIframeURL);
                                        }
                                        else
                                        {
                                                // The default case: a plain iframe whose src is the
                                                // HTML-encoded URL.
                                                sbReportBody.append("<iframe width=\"100%\" src=\""
                                                        + EncodingUtility.htmlencode(sbIframeURL.toString())
                                                        + "\" ");
                                                // Height rules: fragment mode uses the computed
                                                // fragment height. Otherwise the height is set to
                                                // 99% unless all three hold: the output is HTML, the
                                                // action is "view", and the browser is IE.
                                                if ("fragment".equals(sResponseFormat))
                                                {
                                                        String sFragmentHeight = getFragmentHeight(actionResponse, isXML);
                                                        sbReportBody.append("style=\"height:" + sFragmentHeight + "\" ");
                                                }
                                                else if ( ! isHTML || !"view".equals(actionResponse.getAction()) || !isIE )
                                                {
                                                        // Set the height unless HTML output is viewed in IE
                                                        sbReportBody.append("style=\"height:99%\" ");
                                                }

                                                String norbeviaViewerNamespace = actionResponse.getFormFieldAsString("cv.id");
                                                // The JavaScript reference to the viewer object is
                                                // HTML-encoded because it is written into an onload
                                                // attribute.
                                                String cvObject = EncodingUtility.htmlencode(viewerObjectRef(norbeviaViewerNamespace));
                                                sbReportBody.append("id=\"CVIFrame" + EncodingUtility.htmlencode(norbeviaViewerNamespace) + "\" ");
                                                String sTitle =
                                                        MessageManager.convert("IDS_IFRAME_TITLE", actionResponse.getFormFieldAsString("lang"),
                                                                new Object[] { actionResponse.getFormFieldAsString("ui.name"),
                                                                               sContentFormat });
                                                sbReportBody.append("title=\"" + EncodingUtility.htmlencode(sTitle) + "\" ");

                                                // Once the iframe loads, the viewer object sizes its
                                                // content area and then draws its tabs, in that
                                                // order.
                                                sbReportBody.append("onload=\"" + cvObject + ".setMaxContentSize(); "
                                                        + cvObject + ".renderTabs();\" ");
                                                sbReportBody.append("frameborder=\"0\"></iframe>");
                                        }
                                }
                        }
                }
                else if ("mobileScheduled".equals(sResponseFormat))
                {
                        // This is reached only when the content format is empty or the request is
                        // still working, and it writes a div that carries no report content, only
                        // a marker text.
                        renderMobileScheduledDiv(actionResponse, sbReportBody);
                }
        }

        /**
         * Determines if we should render the main report iframe via javascript.
         */
        public static boolean shouldRenderIFrameUsingJavascript(INorbeviaViewerActionResponse actionResponse)
        {
                String contentFormat  = actionResponse.getContentFormat();
                String responseFormat = actionResponse.getResponseFormat();
                boolean isIE = BrowserUtility.isInternetExplorer(actionResponse.getEnvironmentVariable("HTTP_USER_AGENT"));

                // True only when all three conditions hold. For example, HTML output in IE with
                // response format "fragment" gives false, and the plain iframe is used.
                return contentFormat.indexOf("HTML") != -1
                                && !"fragment".equals(responseFormat)
                                && isIE;
        }

        /**
         * Determines if tabs should be rendered with the report iframe.
         */
        public static boolean shouldRenderTabs(INorbeviaViewerActionResponse actionResponse)
        {
                String contentFormat  = actionResponse.getContentFormat();
                String responseFormat = actionResponse.getResponseFormat();
                // Tabs go with any HTML-containing content format, and with mobileScheduled
                // responses whatever their content format.
                return contentFormat.indexOf("HTML") != -1
                        || "mobileScheduled".equals(responseFormat);
        }

        /**
         * Returns a JavaScript reference to the viewer object of the given namespace.
         */
        private static String viewerObjectRef(String sCVId)
        {
                // The id is passed through XTSExt.javascriptencode before it is placed inside the
                // single-quoted key; for cv.id "RV" the result is window['oCVRV'].
                return "window['oCV" + XTSExt.javascriptencode(sCVId) + "']";
        }

        /**
         * Render a div to hold the mobile scheduled output.
         */
        private static void renderMobileScheduledDiv(
                INorbeviaViewerActionResponse actionResponse,
                StringBuilder sbReportBody)
        {
                // The reference is HTML-encoded once, here, because every use below places it
                // inside an event-handler attribute.
                String oCVObjectRef = EncodingUtility.htmlencode(viewerObjectRef(actionResponse.getFormFieldAsString("cv.id")));

                sbReportBody.append("<div");
                sbReportBody.append(" role=\"presentation\"");
                // Clicks and context-menu events on the div are passed to the viewer's main window
                // and to its dcm handler.
                sbReportBody.append(" onclick=\"")
                        .append(oCVObjectRef)
                        .append(".rvMainWnd.pageClicked(event);\"");
                sbReportBody.append(" onContextMenu=\"")
                        .append(oCVObjectRef)
                        .append(".dcm(event, true);\"");
                sbReportBody.append(" style=\"width:100%; height: 1%;\"");

                sbReportBody.append(">");
                // The div's only content is this literal marker text.
                sbReportBody.append("####MobileScheduledOutput####");
                sbReportBody.append("</div>");
        }

        /**
         * Writes the container div for BUX saved output; its mouse and key events go to the viewer
         * object, and it holds the loading table until the output arrives.
         */
        private static void renderIWidgetSavedOutputDiv(
                INorbeviaViewerActionResponse actionResponse,
                StringBuilder sbReportBody) throws NorbeviaViewerException
        {
                // The HTML-encoded viewer reference is used inside every handler attribute below.
                String oCVObjectRef = EncodingUtility.htmlencode(viewerObjectRef(actionResponse.getFormFieldAsString("cv.id")));

                sbReportBody.append("<div");
                sbReportBody.append(" role=\"presentation\"");
                sbReportBody.append(" id=\"CVSavedOutputDiv")
                .append(EncodingUtility.htmlencode(actionResponse.getFormFieldAsString("cv.id")))
                .append("\"");

                // Forward mouse and key events on the saved output container to the viewer
                sbReportBody.append(" onmousemove=\"if (typeof " + oCVObjectRef + " != 'undefined')" + oCVObjectRef + ".getSelectionController().pageHover(event);\"");
                // Each handler first checks typeof against 'undefined', so an event that fires
                // before the viewer object exists does nothing instead of raising a script error.
                sbReportBody.append(" onkeydown=\"if (typeof " + oCVObjectRef + " != 'undefined')" + oCVObjectRef + ".onKeyDown(event);\"");

                sbReportBody.append(" onDblClick=\"if (typeof " + oCVObjectRef + " != 'undefined')" + oCVObjectRef + ".getSelectionController().pageDoubleClicked(event);\"");
                sbReportBody.append(" onmousedown=\"if (typeof " + oCVObjectRef + " != 'undefined')" + oCVObjectRef + ".getViewerWidget().onMouseDown(event);\"");
                sbReportBody.append(" onmouseup=\"if (typeof " + oCVObjectRef + " != 'undefined')" + oCVObjectRef + ".getViewerWidget().onMouseUp(event);\"");
                sbReportBody.append(" oncontextmenu=\"if (typeof " + oCVObjectRef + " != 'undefined')" + oCVObjectRef + ".getViewerWidget().onContextMenu(event);\"");

                sbReportBody.append(" style=\"width:100%; height: 1%;\"");
                sbReportBody.append(">");

                // The loading indicator is the div's initial content; it is written before the div
                // is closed.
                writeLoadingTable(actionResponse, sbReportBody);

                sbReportBody.append("</div>");
        }

        /**
         * Writes the loading indicator table; its id is "loading" followed by the HTML-encoded
         * cv.id, so each viewer namespace gets its own indicator.
         */
        public static void writeLoadingTable(
                INorbeviaViewerActionResponse actionResponse,
                StringBuilder sbReportBody)
        {
                // Write out the wait image div
                String id = "loading"+EncodingUtility.htmlencode(actionResponse.getFormFieldAsString("cv.id"));
                sbReportBody.append("<table role=\"presentation\" tabindex=\"-1\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" class=\"widget_loadContainerOuter\" id=\"" + id + "\"");
                // Only the iWidget response format gives the table a fixed size of 128 by 127
                // pixels; other formats leave the sizing to the CSS classes.
                if ("iWidget".equals(actionResponse.getResponseFormat()))
                {
                        sbReportBody.append(" style=\"width: 128px; height: 127px;\"");
                }
                sbReportBody.append(">");
                sbReportBody.append("<tr><td class=\"widget_loadContainer\">");
                sbReportBody.append("<div class=\"widget_loadContainerInsert\">");
                // The loading text is the GOTO_LOADING message in the content locale.
                sbReportBody.append("<div class=\"dijitInline widget_load\"> " + MessageManager.convert("GOTO_LOADING", NorbeviaViewerDispatcherHandlerState.getContentLocale(actionResponse)) + "</div>");
                sbReportBody.append("</div>");
                sbReportBody.append("</td></tr></table>");
        }

        /**
        *        Retrieves height defined in the command if executed in fragment mode.
        */
        public static String getFragmentHeight(INorbeviaViewerState state, boolean isMozillaXML)
        {
                // The isMozillaXML argument plays no part here; the result depends only on the
                // fragment.height form field.
                String sFragmentHeight = state.getFormFieldAsString("fragment.height");
                if (sFragmentHeight.length() == 0)
                {
                        // An empty field falls back to a fixed 365px.
                        sFragmentHeight = "365px";
                }
                else
                {
                        // The field must be a plain integer: 5 is subtracted and "px" is appended,
                        // so "300" becomes "295px". A value such as "300px" makes Integer.parseInt
                        // throw NumberFormatException.
                        int fragmentHieght = Integer.parseInt(sFragmentHeight) - 5;
                        sFragmentHeight = Integer.toString(fragmentHieght) + "px";
                }

                return sFragmentHeight;
        }

        /**
        * Extracts a search path from the given query string of the URL
        */
        public static String extractSearchPathFromURLQueryString(
                String sURLQueryString)
        {
                // An empty query string returns "" without any parsing.
                if (sURLQueryString.length() > 0)
                {
                        // The query string is URL-decoded before the markers are searched for, so
                        // the returned search path is already decoded.
                        sURLQueryString = EncodingUtility.urldecode(sURLQueryString);
                        // The search path starts right after "search=".
                        int iSubStringStartIndex = sURLQueryString.indexOf(
                                                "search=") + "search=".length();
                        int iSubStringEndIndex;

                        // It ends at "&webcompress=true" when that marker is present, and at "&SA"
                        // otherwise. For example, "x=1&search=/content/a&SA=b" yields
                        // "/content/a".
                        if (sURLQueryString.indexOf("&webcompress=true") > 0)
                        {
                                iSubStringEndIndex = sURLQueryString.indexOf(
                                                                                         "&webcompress=true");
                        }
                        else
                        {
                                iSubStringEndIndex = sURLQueryString.indexOf("&SA");
                        }

                        // When the chosen end marker is missing, the end index is -1 and substring
                        // throws StringIndexOutOfBoundsException.
                        sURLQueryString =
                                sURLQueryString.substring(iSubStringStartIndex,
                                        iSubStringEndIndex);

                        return sURLQueryString;
                }
                else
                {
                        return "";
                }
        }


        /**
        * Utility method to extract the ID portion out of a given storeID string.
        *
        * The storeID string looks like this:
        * storeID("iD358B483C2A64B7295E4538EEE59DF89")
        * and we will extract the ID part out which should
        * look like this: iD358B483C2A64B7295E4538EEE59DF89
        */
        public static String extractIDFromStoreID(String storeID)
        {
                // Null, empty or malformed input returns "".
                String id = "";
                if ( (storeID != null) && (storeID.length() > 0) )
                {
                        String prefix = "storeID(\"";
                        String suffix = "\")";
                        // Both indexes come from the first occurrence of each marker. The ID is
                        // the text between the prefix and the first closing quote-and-parenthesis.
                        int iSubStringStartIndex = storeID.indexOf(prefix);
                        int iSubStringEndIndex = storeID.indexOf(suffix);
                        // Only when both markers are found is anything extracted; otherwise the
                        // empty default is returned.
                        if ( (iSubStringStartIndex != -1) && (iSubStringEndIndex != -1) )
                        {
                                id = storeID.substring(
                                                     iSubStringStartIndex + prefix.length(),
                                                     iSubStringEndIndex);
                        }
                }
                return id;
        }

        /**
         * Construct an URL, that if used as the SRC attribute of an iFrame,
         * would generate the required report representation.
         *
         * @param actionResponse
         * @param renderer
         * @return a constructed URL
         */
        public static StringBuilder buildIframeURL(
                INorbeviaViewerActionResponse actionResponse,
                Renderer renderer)
        {
                // The URL is built in a local builder, and a new copy is returned, so callers can
                // append to the result freely.
                try
                {
                        StringBuilder sbIframeURL = new StringBuilder();
                        // A fault status leaves the builder empty; callers treat an empty URL as
                        // having nothing to embed.
                        if (!"fault".equals(actionResponse.getStatus()))
                        {
                                // IROT reports use the output's stored data path when the action
                                // is "view" or the response is BUX. All other outputs use the
                                // renderer's body fragment.
                                boolean isOutputDataPathResponse = NorbeviaViewerDispatcherHandlerState.isIROTReport(actionResponse) &&
                                                                                                ("view".equals(actionResponse.getAction())
                                                                                                || actionResponse.isBUX());
                                if (isOutputDataPathResponse)
                                {
                                        // In this branch the response must be a CMServerResponse.
                                        // The cast throws ClassCastException otherwise, and only
                                        // NorbeviaViewerException is caught below.
                                        String outputDataPath = ((CMServerResponse)actionResponse).getProperty(PropEnum.dataPathInfo.getValue());
                                        // The data path has "/mht/content" appended to point at
                                        // the output's content.
                                        sbIframeURL.append(outputDataPath + "/mht/content");
                                }
                                else
                                {
                                        // The renderer may throw NorbeviaViewerException, which is
                                        // logged below and gives an empty URL.
                                        sbIframeURL.append(renderer.renderReportBodyFragment(actionResponse));
                                }

                                if (sbIframeURL.length() > 0)
                                {
                                        // IROT paths are given a leading slash before the gateway
                                        // is prefixed, so the two parts join with exactly one
                                        // slash.
                                        if (NorbeviaViewerDispatcherHandlerState.isIROTReport(actionResponse) && sbIframeURL.indexOf("/") != 0)
                                        {
                                                sbIframeURL.insert(0,'/');
                                        }
                                        // The HTML-encoded SCRIPT_NAME is put in front. For
                                        // example, SCRIPT_NAME "/gw" and an IROT path
                                        // "data/x/mht/content" give "/gw/data/x/mht/content".
                                        sbIframeURL.insert(0, EncodingUtility.htmlencode(actionResponse.getEnvironmentVariable("SCRIPT_NAME")));
                                }
                        }
                        // Return a copy of what we have built
                        return new StringBuilder(sbIframeURL.toString());
                }
                catch (NorbeviaViewerException ex)
                {
                        // A rendering failure is logged, not thrown. The empty builder makes
                        // render skip the iframe entirely.
                        IPFLogger.getInstance().error(ex.getMessage(), ex,
                                                                                  ReportBodyGenerator.class.getName());
                        return new StringBuilder();
                }
        }

        public static StringBuilder buildIframeURL(INorbeviaViewerActionResponse actionResponse)
        {
                // Convenience overload that uses the renderer supplied by RendererFactory.
                return buildIframeURL(actionResponse, RendererFactory.getRenderer());
        }


        /**
        *        Constructs request parameters to be used for scenario when a self-contained
        *        saved-report output uses the previously cached storeID as opposed to using
        *        full search-path.
        */
        public static void addURLParamsForCachedSelfContainedSavedReportOutput(
                                                                                                        INorbeviaViewerActionResponse actionResponse,
                                                                                                        StringBuilder sbIframeURL)
        {
                // Only the output's dataPathInfo property is appended, and the response must be a
                // CMServerResponse for the cast to succeed.
                sbIframeURL.append(((CMServerResponse)actionResponse).getProperty(PropEnum.dataPathInfo.getValue()));
        }

        /**
        * Constructs request parameters to be used for scenario when a self-contained
        * saved-report output uses the full search-path as opposed to previously cached
        * storeID.
        */
        public static void addURLParamsForSelfContainedSavedReportOutput(
                                                                                                          String sContentFormat,
                                                                                                          StringBuilder sbIframeURL,
                                                                                                          CAMPassport camPassport,
                                                                                                          String sURLQueryString)
        {
                // XLS output web64-encodes the passport id, a semicolon and the query string.
                // Every other format web64-encodes a semicolon plus the query string and signs it
                // through Protect.cafaction, using an action name that carries the passport id.
                if (sContentFormat.compareTo("XLS") == 0)
                {
                        sURLQueryString = XTSExt.web64encode(camPassport.getId() + ";" +
                                                                                sURLQueryString, true);
                }
                else
                {
                        sURLQueryString =
                                Protect.cafaction("sign_reporturl_setpassportid_" + camPassport.getId(),
                                        XTSExt.web64encode(";" + sURLQueryString, true));
                }

                // The encoded value is wrapped as "/gd/<value>/" and appended to the caller's
                // builder.
                sbIframeURL.append("/gd/");
                sbIframeURL.append(sURLQueryString);
                sbIframeURL.append("/");
        }


        /**
         * Renders the main report iframe via JavaScript.
         *
         * @param actionResponse
         * @param sbOutput
         * @param sbIframeURL
         */
        public static void renderIFrameUsingJavascript(
                INorbeviaViewerActionResponse actionResponse,
                StringBuilder sbOutput,
                StringBuilder sbIframeURL)
        {
                // The whole call is wrapped in one script block, which has CDATA markers unless
                // the response is a fragment.
                writeScriptOpeningTag(sbOutput, actionResponse);

                String sContentFormat = actionResponse.getContentFormat();
                String sTitle =
                        MessageManager.convert("IDS_IFRAME_TITLE", actionResponse.getFormFieldAsString("lang"),
                                new Object[] { actionResponse.getFormFieldAsString("ui.name"),
                                               sContentFormat });

                String sCVId = actionResponse.getFormFieldAsString("cv.id");

                // The generated call is renderSavedOutputIFrame(url, title, tabs). The URL and
                // title are JavaScript-encoded, and the tabs flag is written as the literal true
                // or false.
                sbOutput.append(viewerObjectRef(sCVId));
                sbOutput.append(".renderSavedOutputIFrame(\"")
                .append(XTSExt.javascriptencode(sbIframeURL.toString()))
                .append("\",\"")
                .append(XTSExt.javascriptencode(sTitle))
                .append("\"," + shouldRenderTabs(actionResponse) + ");");

                writeScriptClosingTag(sbOutput, actionResponse);
        }

        public static StringBuilder showOutputInNewWindow(
                INorbeviaViewerActionResponse actionResponse,
                StringBuilder sbIframeURL)
        {
                // The capacity of 512 is only an initial size; the builder grows as needed.
                StringBuilder sbPDFOutput = new StringBuilder(512);

                writeScriptOpeningTag(sbPDFOutput, actionResponse);

                String sCVId = actionResponse.getFormFieldAsString("cv.id");
                sbPDFOutput.append(viewerObjectRef(sCVId));
                sbPDFOutput.append(".showOutputInNewWindow(\"")
                .append(XTSExt.javascriptencode(sbIframeURL.toString()))
                .append("\");");

                writeScriptClosingTag(sbPDFOutput, actionResponse);

                return sbPDFOutput;
        }

        /**
        * Writes out the script that opens or downloads Excel output
        * and, where needed, a message that the report is ready.
        */
        public static StringBuilder handleExcelOutput(
                INorbeviaViewerActionResponse actionResponse,
                StringBuilder sbIframeURL)
        {
                StringBuilder sbExcelOutput = new StringBuilder(512);

                writeScriptOpeningTag(sbExcelOutput, actionResponse);

                // The URL goes into a script variable, sURL, that the generated code below uses.
                sbExcelOutput.append("var sURL = '" + XTSExt.javascriptencode(sbIframeURL.toString()) + "';\n");
                String sCVId = actionResponse.getFormFieldAsString("cv.id");
                // The fragment test here reads the cv.responseFormat form field, not the
                // response's getResponseFormat value.
                boolean bIsFragment = "fragment".equals(actionResponse.getFormFieldAsString("cv.responseFormat"));
                boolean bKeepWindowOpen = "true".equals(actionResponse.getFormFieldAsString("cv.keepWindowOpen"));

                String httpUserAgent = actionResponse.getEnvironmentVariable("HTTP_USER_AGENT");
                boolean isIEorFF = BrowserUtility.isInternetExplorer(httpUserAgent) ||
                						 BrowserUtility.isFirefox(httpUserAgent);
                // On IE or Firefox, unless the window is kept open, a fragment opens the URL in a
                // new browser window and a full page asks the viewer object to show the Excel
                // output.
                if (isIEorFF && !bKeepWindowOpen)
                {
                        if (bIsFragment)
                        {
                                sbExcelOutput.append("window.open(sURL, \"\", \"\");\n");
                        }
                        else
                        {
                                sbExcelOutput.append(viewerObjectRef(sCVId));
                                sbExcelOutput.append(".showExcel(sURL);");
                        }
                }
                else
                {
                        // In every other case a zero-size, hidden iframe is added to the document
                        // body and pointed at the URL, so the browser fetches the file without
                        // showing a frame.
                        sbExcelOutput.append("var myIframe = document.createElement(\"iframe\");\n");
                        sbExcelOutput.append("myIframe.style.width = \"0px\";\n");
                        sbExcelOutput.append("myIframe.style.height = \"0px\";\n");
                        sbExcelOutput.append("myIframe.frameborder = \"0\";\n");
                        sbExcelOutput.append("myIframe.marginheight = \"0\";\n");
                        sbExcelOutput.append("myIframe.marginwidth = \"0\";\n");
                        sbExcelOutput.append("myIframe.style.margin = \"0px\";\n");
                        sbExcelOutput.append("myIframe.style.visibility = \"hidden\";\n");
                        sbExcelOutput.append("document.body.appendChild(myIframe);\n");
                        sbExcelOutput.append("myIframe.src = sURL;\n");
                }

                writeScriptClosingTag(sbExcelOutput, actionResponse);

                // The ready message and toolbar update are written in every case except the
                // showExcel one. For example, Chrome with no fragment and no keepWindowOpen still
                // gets the message, because !isIEorFF is true.
                if (bIsFragment
                        || !isIEorFF
                        || bKeepWindowOpen)
                {
                        String sProductLocale = NorbeviaViewerDispatcherHandlerState.getProductLocale(actionResponse);

                        sbExcelOutput.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\"><tr><td style=\"padding-left:10px;\">");
                        // The information icon is loaded from the web content root.
                        sbExcelOutput.append("<img src=\""+ actionResponse.getWebContentRoot()+ "/ps/portal/images/msg_information.gif\"></img>");
                        sbExcelOutput.append("</td><td style=\"padding-left:3px;vertical-align:top;\" class=\"formText\" width=\"100%\">");
                        sbExcelOutput.append(MessageManager.convert("RV_REPORT_IS_READY", sProductLocale));
                        sbExcelOutput.append("</td></tr></table>\n");

                        writeScriptOpeningTag(sbExcelOutput, actionResponse);

                        // A second script redraws the banner toolbar, if there is one, and hides
                        // the main toolbar, leaving only the ready message in view.
                        sbExcelOutput.append("var oCV = " + viewerObjectRef(sCVId));
                        sbExcelOutput.append(";\n");
                        sbExcelOutput.append("var oBannerToolbar = oCV.rvMainWnd.getBannerToolbar();\n");
                        sbExcelOutput.append("if (oBannerToolbar) { oBannerToolbar.draw();\t};");
                        sbExcelOutput.append("oCV.hideToolbar(true);");

                        writeScriptClosingTag(sbExcelOutput, actionResponse);
                }

                return sbExcelOutput;
        }

        // Opens the IROT page in a new window, passing it the path of the generated output
        public static StringBuilder handleIROTPreviewOutput(
                INorbeviaViewerActionResponse actionResponse,
                StringBuilder sbIframeURL)
        {
                // Writes a script that opens the IROT preview page and hands it the folder of the
                // generated output through a global AR_Parameters object.
                StringBuilder sbIROTOutput = new StringBuilder(512);

                writeScriptOpeningTag(sbIROTOutput, actionResponse);

                // Everything before the last slash is kept; for example, "/gw/a/b/index.htm"
                // becomes "/gw/a/b".
                String previewPageRoot = sbIframeURL.substring(0,sbIframeURL.lastIndexOf("/"));
                String sCVId = actionResponse.getFormFieldAsString("cv.id");

                // The 'irot.htm' page calls back 'notifyARParametersObtained()'
                sbIROTOutput.append("function notifyARParametersObtained()");
                sbIROTOutput.append("{");
                sbIROTOutput.append(viewerObjectRef(sCVId));
                sbIROTOutput.append(".updateNewBrowserWindow();");
                sbIROTOutput.append("};");
                sbIROTOutput.append("var AR_Parameters = {};");
                sbIROTOutput.append("AR_Parameters['generatedOutputPath'] = '" + XTSExt.javascriptencode(previewPageRoot) + "';");
                // The preview page is opened through a relative path, so it resolves against the
                // current page's URL.
                sbIROTOutput.append("var sURL = '../irot/irot.htm';");
                sbIROTOutput.append("window.open(sURL, '', '');");

                writeScriptClosingTag(sbIROTOutput, actionResponse);

                return sbIROTOutput;
        }


        /**
        *        Returns true if the given format is one of the known formats for Excel.
        */
        public static boolean isExcelFormat(String sFormat)
        {
                // The match is exact and case-sensitive against these six names; for example,
                // "xls" or "CSV " return false.
                if ( (sFormat.compareTo("CSV") == 0) ||
                        (sFormat.compareTo("xlsxData") == 0) ||
                        (sFormat.compareTo("XLS") == 0) ||
                        (sFormat.compareTo("XLWA") == 0) ||
                        (sFormat.compareTo("singleXLS")==0) ||
                        (sFormat.compareTo("spreadsheetML")==0))
                {
                        return true;
                }
                else
                {
                        return false;
                }
        }

        /**
         * Writes out the call that sets the viewer's toolbar.
         *
         * @param actionResponse
         * @param toolbarSpec
         * @param sbOutput
         */
        public static void writeToolbarObject(
                INorbeviaViewerActionResponse actionResponse,
                Element toolbarSpec,
                StringBuilder sbOutput)
        {
                // The namespace picks which viewer object receives the toolbar.
                String norbeviaViewerNamespace = actionResponse.getFormFieldAsString("cv.id");

                // Note that if canUseNorbeviaViewerToolbar is disabled - we don't
                // render the viewer's own toolbar
                if (toolbarSpec != null
                        && !"false".equals(actionResponse.getFormFieldAsString("cv.toolbar"))
                        && actionResponse.getCapabilities().hasCapability("canUseNorbeviaViewerToolbar"))

                {
                        // Nothing is written unless all three hold: the spec is non-null,
                        // cv.toolbar is not "false", and the canUseNorbeviaViewerToolbar
                        // capability is present.
                        sbOutput.append(viewerObjectRef(norbeviaViewerNamespace) + ".rvMainWnd.setToolbar(");
                        // The toolbar spec element is converted to a JSON-like script argument and
                        // placed inside the setToolbar call.
                        NorbeviaViewerJSONToolbar norbeviaViewerJSONToolbar = new NorbeviaViewerJSONToolbar(actionResponse);
                        sbOutput.append( norbeviaViewerJSONToolbar.render(toolbarSpec) );
                        sbOutput.append(");\n");
                }
        }

        /**
         * Writes out the call that sets the viewer's banner toolbar.
         *
         * @param actionResponse
         * @param bannerSpec
         * @param sbOutput
         */
        public static void writeBannerObject(
                INorbeviaViewerActionResponse actionResponse,
                Element bannerSpec,
                StringBuilder sbOutput)
        {
                String norbeviaViewerNamespace = actionResponse.getFormFieldAsString("cv.id");
                // The conditions are in canRenderBanner, and nothing is written when it returns
                // false.
                if (canRenderBanner(actionResponse, bannerSpec))

                {
                        sbOutput.append(viewerObjectRef(norbeviaViewerNamespace) + ".rvMainWnd.setBannerToolbar(");
                        NorbeviaViewerJSONToolbar bannerNorbeviaViewerJSONToolbar = new NorbeviaViewerJSONToolbar(actionResponse);
                        sbOutput.append(bannerNorbeviaViewerJSONToolbar.render(bannerSpec));
                        sbOutput.append(");\n");
                }

        }

        private static boolean canRenderBanner(
                INorbeviaViewerActionResponse actionResponse,
                Element bannerSpec)
        {
                // The banner is skipped when the spec is null, when cv.header is "false", for the
                // "QS" namespace, and in fragment mode. An empty cv.header still allows it.
                return bannerSpec != null
                        && !"false".equals(actionResponse.getFormFieldAsString("cv.header"))
                        && !"QS".equals(actionResponse.getFormFieldAsString("cv.id"))
                        && !"fragment".equals(actionResponse.getFormFieldAsString("cv.responseFormat"));
        }


        /**
        *        Utility for writing out hidden inputs related to the current command. The hidden
        *        inputs are used to pass data to the server when the UI uses a simple form post
        *        back mechanism.
        *
        *        @return buffer containing the hidden inputs
        */
        public static StringBuffer writeHiddenInputs(INorbeviaViewerActionResponse actionResponse)
        {
                // A StringBuffer is used here, and writeHiddenInput appends to StringBuffer as
                // well.
                StringBuffer sbHiddenInputs = new StringBuffer();
                String sBackURL;

                writeHiddenInput("ui.action", actionResponse.getAction(), sbHiddenInputs);

                sBackURL = actionResponse.getFormFieldAsString("ui.backURL");
                // An empty back URL defaults to a script URL that closes the window.
                if ("".equals(sBackURL))
                {
                        sBackURL = "javascript:window.close();";
                }

                writeHiddenInput("ui.backURL", sBackURL, sbHiddenInputs);
                // cv.id, the content format (as run.outputFormat) and promptOnRerun are always
                // written, even when their values are empty.
                writeHiddenInput("cv.id", actionResponse.getFormFieldAsString("cv.id"), sbHiddenInputs);
                writeHiddenInput("run.outputFormat"    , actionResponse.getContentFormat(), sbHiddenInputs);
                writeHiddenInput("promptOnRerun"       , actionResponse.getFormFieldAsString("promptOnRerun"), sbHiddenInputs);

                // ui.object is written only when the response has an object path.
                if (actionResponse.getObjectPath() != null)
                {
                        writeHiddenInput("ui.object"           , actionResponse.getObjectPath().get_value(), sbHiddenInputs);
                }

                String sModelPath = actionResponse.getFormFieldAsString("modelPath");
                writeHiddenInput("modelPath", sModelPath, sbHiddenInputs);
                String sPackageBase = actionResponse.getFormFieldAsString("packageBase");
                writeHiddenInput("packageBase", sPackageBase, sbHiddenInputs);
                String sContextInfo = actionResponse.getFormFieldAsString("contextInfo");
                // The contextInfo form field is written back under the name cv.contextInfo.
                writeHiddenInput("cv.contextInfo", sContextInfo, sbHiddenInputs);

                String uiPostBack = actionResponse.getFormFieldAsString("ui.postBack");
                // ui.postBack and savedEnv are written only when non-empty, so an empty value
                // leaves no input behind.
                if (!"".equals(uiPostBack))
                {
                        writeHiddenInput("ui.postBack", uiPostBack, sbHiddenInputs);
                }

                String sSavedEnv = actionResponse.getFormFieldAsString("savedEnv");
                if (!"".equals(sSavedEnv))
                {
                        writeHiddenInput("savedEnv", sSavedEnv, sbHiddenInputs);
                }

                // The extra unencoded fields below are written only when the
                // cvShowUnencodedFormFields system parameter is exactly "true".
                String sShowUnencodedFormFields =
                                NorbeviaViewerSystemParams.getSystemParam("cvShowUnencodedFormFields");

                if ("true".equals(sShowUnencodedFormFields))
                {
                        String sSpec = actionResponse.getFormFieldAsString("ui.spec");
                        if (sSpec.length() > 0)
                        {
                                // A spec that does not start with "<" is treated as wrapped: it is
                                // unwrapped through Protect.cafaction with sign_unwrap and then
                                // web64-decoded.
                                if (!sSpec.startsWith("<"))
                                {
                                        sSpec = XTSExt.web64decode(Protect.cafaction("sign_unwrap", sSpec), true);
                                }
                                writeHiddenInput("ui.clientunencodedspec", sSpec, sbHiddenInputs);
                        }

                        // Put unencoded execution parameters in a hidden input.
                        BIBusEnvelope busResponse = actionResponse.getBusEnvelope();
                        if (busResponse != null)
                        {
                                Element soapBody = busResponse.getBody();
                                if (soapBody != null)
                                {
                                        // The XPath uses local-name() at each step, so namespace
                                        // prefixes do not matter. It looks under any child of the
                                        // body for result/primaryRequest/parameters.
                                        Element executionParameters = (Element) soapBody.selectSingleNode("./*/*[local-name()='result']/*[local-name()='primaryRequest']/*[local-name()='parameters']");
                                        if (executionParameters != null)
                                        {
                                                String sExecutionParameters = executionParameters.asXML();
                                                writeHiddenInput("clientunencodedexecutionparameters", sExecutionParameters, sbHiddenInputs);
                                        }
                                }
                        }
                }

                return sbHiddenInputs;
        }

        /**
        * Append a hidden input tag to the specified buffer
        */
        public static void writeHiddenInput(
                String sName,
                String sValue,
                StringBuffer sbStringBuffer)
        {
                // Only the value is HTML-encoded; the name is written as passed.
                sbStringBuffer.append("<input type=\"hidden\" ");
                sbStringBuffer.append("name=\"" + sName + "\" ");
                sbStringBuffer.append("value=\"" + EncodingUtility.htmlencode(sValue) + "\">\n");
        }

        /**
        * Append a navigation links tag to the specified buffer
        */
        public static StringBuffer writeNavigationLinks(INorbeviaViewerActionResponse actionResponse)
        {
                StringBuffer sbNavigationLinks = new StringBuffer();
                // Navigation links are suppressed only when cv.navlinks is exactly "false"; an
                // empty field still renders them.
                String showNavLinks = actionResponse.getFormFieldAsString("cv.navlinks");

                if(!showNavLinks.equals("false")) {

                        String sProductLocale = NorbeviaViewerDispatcherHandlerState.getProductLocale(actionResponse);
                        String sNamespace = EncodingUtility.htmlencode(actionResponse.getFormFieldAsString("cv.id"));

                        sbNavigationLinks.append("<tr id=\"CVNavLinks_Container" + sNamespace + "\">");

                        String align = "align=\"left\"";

                        // Right-to-left product locales align the navigation cell to the right.
                        if (Bidi.isLocaleRTL(sProductLocale))
                        {
                                align = "align=\"right\"";
                        }

                        String label = MessageManager.convert("IDS_SKIP_NAVIGATION_LINKS_LABEL", sProductLocale);
                        // The label appears twice: attribute-encoded in aria-label, and
                        // HTML-encoded in a hidden span that aria-labelledby points to.
                        sbNavigationLinks.append("<td class=\"viewerNavigation\" role=\"navigation\" aria-label=\"" + EncodingUtility.encodeXMLAttribute(label) +
                                "\" id=\"CVNavLinks" + sNamespace +
                                "\" aria-labelledby=\"CVNavLinks_label" + sNamespace + "\" " + align + ">");

                        sbNavigationLinks.append("<span id=\"CVNavLinks_label" + sNamespace + "\" style=\"display:none; visibility:hidden\">");
                        sbNavigationLinks.append(EncodingUtility.htmlencode(label));
                        sbNavigationLinks.append("</span>");
                        sbNavigationLinks.append("</td></tr>");
                }

                return sbNavigationLinks;
        }

        public static void writeReportBody(
                StringBuilder sbOutput,
                INorbeviaViewerActionResponse actionResponse)
                throws NorbeviaViewerException
        {
                // The widget check reads the cv.responseFormat form field.
                String sResponseFormat = actionResponse.getFormFieldAsString("cv.responseFormat");
                boolean bWidgetOutput = "iWidget".equals(sResponseFormat);
                String sNamespace = actionResponse.getFormFieldAsString("cv.id");
                sbOutput.append("<tr id=\"mainViewerTR" + EncodingUtility.htmlencode(sNamespace) + "\">");

                if (!bWidgetOutput)
                {
                        sbOutput.append("<td class=\"mainViewerTD\">");
                }
                else
                {
                        // In iWidget output the cell sends context-menu events to gVWEvent along
                        // with the namespace, which is JavaScript-encoded and then HTML-encoded
                        // for the attribute.
                        sbOutput.append("<td oncontextmenu=\"gVWEvent('" + EncodingUtility.htmlencode(XTSExt.javascriptencode(sNamespace)) + "', event, 'onContextMenu');\" width=\"100%\" style=\"vertical-align: top;\">");
                }

                // The report divs sit inside the single cell, and the cell and row are closed
                // after them.
                writeReportBodyDivs(sbOutput, actionResponse);
                sbOutput.append("</td>");

                sbOutput.append("</tr>");
        }

        public static void writeReportBodyDivs(
                StringBuilder sbOutput,
                INorbeviaViewerActionResponse actionResponse)
                throws NorbeviaViewerException
        {
                // The namespace is HTML-encoded once and reused in every id and name attribute
                // below.
                String sNamespace = EncodingUtility.htmlencode(actionResponse.getFormFieldAsString("cv.id"));
                String httpUserAgent = actionResponse.getEnvironmentVariable("HTTP_USER_AGENT");
                String sResponseFormat = actionResponse.getFormFieldAsString("cv.responseFormat");
                boolean bWidgetOutput = "iWidget".equals(sResponseFormat);
                boolean bFragmentOutput = "fragment".equals(sResponseFormat);
                // Standalone means any response format other than iWidget, fragment, qs and rs,
                // which includes an empty format and "activeReport".
                boolean bStandAloneViewer = !bWidgetOutput && !bFragmentOutput &&
                                                                        !"qs".equals(sResponseFormat) && !"rs".equals(sResponseFormat);

                String dirLTR = "";
                String sProductLocale = NorbeviaViewerDispatcherHandlerState.getProductLocale(actionResponse);
                boolean isRtl = Bidi.isLocaleRTL(sProductLocale);
                // In right-to-left locales the RVContent div is first given dir="ltr"; the
                // standalone branch below replaces this with an ltr class.
                if (isRtl)
                        dirLTR="dir=\"ltr\" ";  // force ltr direction on the main RVContent div

                String classStr = "";

                // For example, with an RTL locale and standalone HTML, the dir attribute is
                // cleared and the div gets class="RVContent ltr". Standalone XML outside IE falls
                // to the else branch and gets no class, because it is neither fragment nor rs.
                if (bStandAloneViewer
                        && (!"XML".equals(actionResponse.getContentFormat())
                                || BrowserUtility.isInternetExplorer(httpUserAgent)))
                {
                        dirLTR = "";
                        if (isRtl)
                        {
                                dirLTR = " ltr"; // add the ltr class to our RVContent div
                        }
                        classStr = " class=\"RVContent" + dirLTR + "\"";
                }
                else
                {
                        // Fragment output gets RVContentFragment and rs gets RVContent; the
                        // remaining non-standalone cases keep an empty class.
                        if (bFragmentOutput)
                        {
                                classStr = " class=\"RVContentFragment\"";
                        }
                        else if ("rs".equals(sResponseFormat))
                        {
                                classStr = " class=\"RVContent\"";
                        }
                }

                // CV reference div
                sbOutput.append("<div "+dirLTR+"id=\"RVContent" + sNamespace + "\" name=\"RVContent" + sNamespace + "\" style=\"");
                // activeReport content is hidden with zero size and absolute positioning.
                if ("activeReport".equals(sResponseFormat))
                {
                        // Note that we use positioning with width/height
                        // to make sure the ActiveReports viewer itself
                        // is not clipped
                        sbOutput.append("visibility:hidden; position:absolute; width:0px; height:0px; ");
                }
                else
                {
                        // An explicit 100% height is set only when classStr was left at its
                        // initial empty value, that is, when no class supplies the sizing.
                        if (classStr == "")
                        {
                                sbOutput.append("height:100%; ");
                        }
                }

                // Every response format except fragment gets relative positioning.
                if (!bFragmentOutput)
                        sbOutput.append("position:relative; ");
                sbOutput.append("\"");

                // Accessible mode marks the content as a document with a localized label.
                if  ( actionResponse.isAccessibleMode() )
                {
                        String label = MessageManager.convert("IDS_A11Y_REPORT_DOCUMENT", sProductLocale);
                        sbOutput.append(" role=\"document\" aria-label=\"" + EncodingUtility.encodeXMLAttribute(label) + "\"");
                }

                if (classStr != "")
                {
                        sbOutput.append(classStr);
                }


                // A lang attribute is added only when the action is not "view" and the content
                // locale differs from the product locale.
                if (!"view".equals(actionResponse.getAction())
                        && !NorbeviaViewerDispatcherHandlerState.getContentLocale(actionResponse).equals(NorbeviaViewerDispatcherHandlerState.getProductLocale(actionResponse)))
                {
                        sbOutput.append(" lang=\"");
                        sbOutput.append(EncodingUtility.htmlencode(NorbeviaViewerDispatcherHandlerState.getContentLocale(actionResponse)));
                        sbOutput.append("\"");
                }

                sbOutput.append(">");

                String sInnerDivClass = "";
                // The inner div's class is RVReport for standalone, rs and qs; RVReportFragment
                // for fragments; and empty otherwise.
                if (bStandAloneViewer || "rs".equals(sResponseFormat) || "qs".equals(sResponseFormat))
                {
                        sInnerDivClass = "RVReport";
                }
                else if (bFragmentOutput)
                {
                        sInnerDivClass = "RVReportFragment";
                }

                sbOutput.append("<div id=\"CVReport" + sNamespace + "\" class=\"" + sInnerDivClass + "\" style=\"");

                // Hide the report div in the standalone viewer, except for PDF or Excel
                // output on browsers other than IE, or when the window is kept open.
                String contentFormat = actionResponse.getContentFormat();
                String sKeepWindowOpen = actionResponse.getFormFieldAsString("cv.keepWindowOpen");
                // The report div starts hidden only when all of these hold: the action is neither
                // "view" nor "noOp"; the viewer is standalone and the output is not PDF, or the
                // browser is IE; the output is not Excel on a browser other than IE; and
                // cv.keepWindowOpen is not "true". For example, running HTML in Chrome hides it,
                // while PDF in Chrome leaves it visible.
                if (!"view".equals(actionResponse.getAction())
                        && !"noOp".equals(actionResponse.getAction())
                        && (bStandAloneViewer && (!("PDF".equals(contentFormat)) || BrowserUtility.isInternetExplorer(httpUserAgent)))
                        && !(isExcelFormat(contentFormat) && !BrowserUtility.isInternetExplorer(httpUserAgent))
                        && !"true".equals(sKeepWindowOpen))
                {
                        sbOutput.append("display: none;");
                }

                // Prevent scrollbars inside the div when viewing HTML output in IE
                if ( ("view".equals(actionResponse.getAction()))
                        && (actionResponse.getContentFormat().indexOf("HTML") != -1)
                        && (bStandAloneViewer)
                        && (BrowserUtility.isInternetExplorer(httpUserAgent)) )
                {
                        sbOutput.append(" overflow: hidden; ");
                }

                sbOutput.append("\"");

                boolean fragmentOutput = "fragment".equals(actionResponse.getFormFieldAsString("cv.responseFormat"));
                // The main landmark role is left out for fragments and BUX responses.
                if (!fragmentOutput && !actionResponse.isBUX())
                {
                        sbOutput.append(" role=\"main\"");
                }
                sbOutput.append(">");

                // render writes the report inside CVReport, and the two closing tags must follow
                // it in this order.
                render(sbOutput, actionResponse);
                sbOutput.append("</div>"); //CVReport
                sbOutput.append("</div>"); //RVContent
        }


        /**
         * Write the opening script tag, by default with a CDATA section.
         *
         * @param sbOutput
         * @param actionResponse used to determine if CDATA should be used.
         */
        public static void writeScriptOpeningTag(
                StringBuilder sbOutput,
                INorbeviaViewerActionResponse actionResponse)
        {
                // The flag comes from cv.responseFormat, the same field the closing overload
                // reads, so an opening and closing pair for the same response agree on CDATA.
                boolean fragmentOutput = "fragment".equals(actionResponse.getFormFieldAsString("cv.responseFormat"));
                writeScriptOpeningTag(sbOutput, !fragmentOutput );
        }

        /**
         * Write the opening script tag, optionally with a CDATA section.
         *
         * @param sbOutput
         * @param bUseCDATA
         */
        public static void writeScriptOpeningTag(
                StringBuilder sbOutput,
                boolean bUseCDATA)
        {
                sbOutput.append("<script language=\"javascript\">\n");
                if (bUseCDATA)
                {
                        // The CDATA markers are written as JavaScript line comments, so script
                        // engines ignore them while XML parsers treat the script body as character
                        // data.
                        sbOutput.append("//<![CDATA[\n");
                }
        }

        /**
         * Write the closing script tag, by default with a CDATA section.
         *
         * @param sbOutput
         * @param actionResponse used to determine if CDATA should be used.
         */
        public static void writeScriptClosingTag(
                StringBuilder sbOutput,
                INorbeviaViewerActionResponse actionResponse)
        {
                boolean fragmentOutput = "fragment".equals(actionResponse.getFormFieldAsString("cv.responseFormat"));
                writeScriptClosingTag(sbOutput, !fragmentOutput );
        }

        /**
         * Write the closing script tag, optionally with a CDATA section.
         *
         * @param sbOutput
         * @param bUseCDATA
         */
        public static void writeScriptClosingTag(
                StringBuilder sbOutput,
                boolean bUseCDATA)
        {
                if (bUseCDATA)
                {
                        sbOutput.append("\n//]]>");
                }
                sbOutput.append("\n</script>\n");
        }

        /**
        *        Builds the state parameter holding the signed conversation and tracking
        *        information along with the current action's form fields.
        */
        public static StringBuffer generateStateParam(INorbeviaViewerActionResponse actionResponse)
        {
                // Builds a <state> XML fragment. Conversation and tracking data are web64-encoded
                // and signed with the passport id; plain form fields are XML-encoded.
                StringBuffer sbState = new StringBuffer("<state>");
                CAMPassport passport = actionResponse.getCAMPassport();
                BIBusEnvelope busResponse = actionResponse.getBusEnvelope();

                String sAction;
                String sConversation;
                String sTracking;

                // The bus envelope must be non-null here, because it is dereferenced directly.
                Element soapBody = busResponse.getBody();

                if (actionResponse.getStatus() != null && soapBody != null)
                {
                        // The primaryRequest element is found namespace-independently under the
                        // body's result element, and it becomes the conversation.
                        Element asynchRequestNode = (Element) soapBody.selectSingleNode("./*/*[local-name()='result']/*[local-name()='primaryRequest']");

                        sConversation = "";
                        if (asynchRequestNode != null)
                        {
                                sConversation = asynchRequestNode.asXML();
                                // The conversation XML is web64-encoded and signed through
                                // Protect.cafaction, using an action name that carries the
                                // passport id.
                                sbState.append("<ui.conversation>" +
                                                           Protect.cafaction("sign_wrap_setpassportid_" + passport.getId(),
                                                                             XTSExt.web64encode(sConversation, true)) +
                                                           "</ui.conversation>");
                        }
                        else
                        {
                                // Whenever no request node, body or status is present, an empty
                                // ui.conversation element is still written, so the element always
                                // exists.
                                sbState.append("<ui.conversation></ui.conversation>");
                        }
                }

                else
                {
                        sbState.append("<ui.conversation></ui.conversation>");
                }

                Element trackingNode = busResponse.getTracking();
                // Tracking is written only for responses that are not CMServerResponse and that
                // carry a tracking element; every other case gets an empty m_tracking.
                if (trackingNode != null && !(actionResponse instanceof CMServerResponse))
                {
                        Element conversationContextNode = trackingNode.element(BIBusEnvelope.BUS_CONVERSATION_CONTEXT);
                        sTracking = "";
                        if (conversationContextNode != null)
                        {
                                sTracking = conversationContextNode.asXML();
                                sbState.append("<m_tracking>" +
                                                           Protect.cafaction("sign_wrap_setpassportid_" + passport.getId(),
                                                                             XTSExt.web64encode(sTracking, true)) +
                                                           "</m_tracking>");
                        }
                        else
                        {
                                sbState.append("<m_tracking></m_tracking>");
                        }
                }
                else
                {
                        sbState.append("<m_tracking></m_tracking>");
                }

                // These four form fields are always written, XML-encoded, even when they are
                // empty.
                sbState.append("<executionPrompt>" + EncodingUtility.xmlencode(actionResponse.getFormFieldAsString("executionPrompt")) + "</executionPrompt>");
                sbState.append("<ui.name>" + EncodingUtility.xmlencode(actionResponse.getFormFieldAsString("ui.name")) + "</ui.name>");
                sbState.append("<ui.object>" + EncodingUtility.xmlencode(actionResponse.getFormFieldAsString("ui.object")) + "</ui.object>");
                sbState.append("<ui.routingServerGroup>" + EncodingUtility.xmlencode(actionResponse.getFormFieldAsString("ui.routingServerGroup")) + "</ui.routingServerGroup>");

                // The action comes from the envelope's ui.action form value and falls back to the
                // response's action. "noOp", in any case, is replaced by ui.primaryAction.
                sAction = actionResponse.getBusEnvelope().getFormValue("ui.action");
                if (sAction == null)
                {
                        sAction = actionResponse.getAction();
                }
                if ("noOp".equalsIgnoreCase(sAction))
                {
                        sAction = actionResponse.getFormFieldAsString("ui.primaryAction");
                }

                // A CMServerBlankResponse gets no follow-up action or format elements.
                if (!(actionResponse instanceof CMServerBlankResponse))
                {
                        // The actions "view", "output" and "objectDefault" all map to the
                        // follow-up action "output", which carries the format and report version.
                        if ("view".equals(sAction) || "output".equals(sAction) || "objectDefault".equals(sAction))
                        {
                                sbState.append("<ui.action>output</ui.action>");
                                sbState.append("<ui.format>" + EncodingUtility.xmlencode(actionResponse.getFormFieldAsString("ui.format")) + "</ui.format>");
                                sbState.append("<ui.reportVersion>" + EncodingUtility.xmlencode(actionResponse.getReportVersion()) + "</ui.reportVersion>");
                        }
                        else
                        {
                                // On a complete response, the follow up action is currentPage
                                if ("complete".equals(actionResponse.getStatus()))
                                {
                                        // Any other action gets currentPage when the status is
                                        // "complete" and run otherwise, together with the
                                        // requested output format.
                                        sbState.append("<ui.action>currentPage</ui.action>");
                                }
                                else
                                {
                                        sbState.append("<ui.action>run</ui.action>");
                                }
                                sbState.append("<run.outputFormat>" + EncodingUtility.xmlencode(actionResponse.getFormFieldAsString("run.outputFormat")) + "</run.outputFormat>");
                        }
                }

                sbState.append("</state>");
                return sbState;
        }


        /**
         * Builds a <defaultState> fragment holding the XML-encoded cv.header and cv.toolbar form
         * fields, written even when they are empty.
         */
        public static StringBuffer generateDefaultStateParam(INorbeviaViewerState state)
        {
                //        <defaultState>
                //            <cv.header>false</cv.header>
                //               <cv.toolbar>false</cv.toolbar>
                //        </defaultState>

                StringBuffer sbState = new StringBuffer("<defaultState>");
                sbState.append("<cv.header>" + EncodingUtility.xmlencode(state.getFormFieldAsString("cv.header")) + "</cv.header>");
                sbState.append("<cv.toolbar>" + EncodingUtility.xmlencode(state.getFormFieldAsString("cv.toolbar")) + "</cv.toolbar>");
                sbState.append("</defaultState>");

                return sbState;
        }



        /**
        *        Constructs a standard/boilerplate HTML input form used for posting user
        *        actions.
        *
        *        @param actionResponse the current response
        *        @param sbOutput the buffer to write to
        *        @param sNamespace the viewer namespace used in the form's name and id
        */
        public static void writeOpeningFormWarpRequest( INorbeviaViewerActionResponse actionResponse,
                StringBuilder sbOutput,
                String sNamespace)
        {
                // The form posts back to the HTML-encoded SCRIPT_NAME of the current request.
                String sGateway  = EncodingUtility.htmlencode(actionResponse.getEnvironmentVariable("SCRIPT_NAME"));
                String sBrowser = BrowserUtility.getBrowser(actionResponse.getEnvironmentVariable("HTTP_USER_AGENT"));

                String sProductLocale = NorbeviaViewerDispatcherHandlerState.getProductLocale(actionResponse);
                String label = MessageManager.convert("IDS_A11Y_HIDDEN_MAIN_FORM", sProductLocale);
                String sEncodedNamespace = EncodingUtility.htmlencode(sNamespace);
                // The form's name and id are both "formWarpRequest" followed by the encoded
                // namespace, and it has a localized aria-label.
                sbOutput.append("<form aria-label=\"" + EncodingUtility.encodeXMLAttribute(label) +
                        "\" action=\"" + sGateway + "\" name=\"formWarpRequest" + sEncodedNamespace + "\" " +
                        "id=\"formWarpRequest" + sEncodedNamespace + "\" method=\"post\" class=\"formWarpRequest\"");

                // On Safari, explicitly target the current window
                if ("safari".equals(sBrowser))
                {
                        // Only when the browser name is exactly "safari" is the form given
                        // target="_self".
                        sbOutput.append(" target=\"_self\"");
                }

                sbOutput.append(">");
        }

        /**
         * Close the form warp request.
         * @param sbOutput
         */
        public static void writeClosingFormWarpRequest(StringBuilder sbOutput)
        {
                // Closes the form opened by writeOpeningFormWarpRequest; the caller must write the
                // two in pairs.
                sbOutput.append("</form>");
        }
}
