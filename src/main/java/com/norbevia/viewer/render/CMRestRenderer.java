package com.norbevia.viewer.render;

import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerResponse;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.utility.EncodingUtility;
import com.norbevia.viewer.utility.MessageManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Renderer used when the dispatcher is set to the REST API. The detail output is a data path
 * relative to the dispatcher, fetched here only for XML on non-IE browsers.
 */
public class CMRestRenderer implements Renderer{
    public String renderReportBodyFragment(INorbeviaViewerActionResponse actionResponse) throws NorbeviaViewerException
    {
        // The whole detail output is protected as-is; unlike the SOAP path, no viewer=true
        // parameter is added.
        return ReportBodyFragmentFrameURL.protectIFrameUrl(actionResponse);
    }

    public String renderDetailOutput(CMServerResponse response) throws NorbeviaViewerException
    {
        StringBuilder output = new StringBuilder();
        StringBuilder dataURI = new StringBuilder();
        dataURI.append(response.getProperty(PropEnum.dataPathInfo.getValue()));

        // An empty dataPathInfo property means there is no detail output, so nothing is rendered.
        if (dataURI.length() == 0)
        {
            return "";
        }

        String sContentFormat = response.getContentFormat();

        if (RendererHelper.isXMLOnNonIEBrowser(sContentFormat, response))
        {
            // The data is streamed from the dispatcher and attached to the response; the returned
            // text is only the placeholder marker, not the data.
            InputStream is = getHttpDataStream(dataURI.toString(), response);
            response.setAttachmentInputStream(is);
            output.append("####attachmentPlaceHolder####");
        }
        else
        {
            // add cv.id back
            String sCVId = response.getFormFieldAsString("cv.id");
            if (!sCVId.isEmpty())
            {
                // Uses "?" because the data path is treated as having no query string of its own.
                dataURI.append("?cv.id=" + EncodingUtility.urlencode(sCVId));
            }

            output.append(dataURI);

            //add bookmark
            String bookmark = response.getFormFieldAsString("ui.bookmark");
            if (bookmark.length() > 0){
                // The bookmark goes last as a URL fragment, e.g. "/data?cv.id=x#bm".
                output.append("#" + EncodingUtility.urlencode(bookmark));
            }
        }
        return output.toString();
    }

    /*
     * Issue a REST GET request to the dispatcher to get the report output
     * @param dataURI the URI of the data, relative to the dispatcher URI
     * @return the response body as a stream, unzipped if the content is gzip encoded
     */
    private InputStream getHttpDataStream(String dataURI, CMServerResponse response) throws NorbeviaViewerException
    {
        // build REST GET request
        String dispatcherURI = NorbeviaViewerDispatcherHandler.getDispatcherURI();
        // The data path is appended directly, so it must carry its own leading separator.
        String restURL = dispatcherURI + dataURI;
        GetMethod restGet = new GetMethod(restURL);
        executeHttpRequest(restGet, response);
        try
        {
            // Response headers exist only after executeHttpRequest, so the encoding check must
            // follow it.
            if (isContentGziped(restGet))
            {
                // The stream is returned open and the connection is not released here.
                InputStream gzipedStream = new GZIPInputStream(restGet.getResponseBodyAsStream());
                return gzipedStream;
            } else
            {
                return restGet.getResponseBodyAsStream();
            }
        }
        catch(IOException e)
        {
            restGet.releaseConnection();
            NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null, e.getMessage(), e);
            throw norbeviaViewerException;
        }
    }

    /*
     * Execute a REST request and ensure Httpcode 200 is returned
     * @param method the REST request to execute
     */
    private void executeHttpRequest(HttpMethod method, CMServerResponse response) throws NorbeviaViewerException
    {
        //add cam_passport cookie to outgoing message
        String cam_passport = response.getCookieValue("cam_passport");
        // Forwards the caller's cam_passport cookie so the request runs under the user's session.
        method.setRequestHeader("Cookie", "cam_passport=" + cam_passport);
        method.setRequestHeader("Accept-Encoding", "gzip");

        // execute request using HTTPClient
        HttpClient httpClient = new HttpClient();
        int httpResponseCode;
        try
        {
            // A new client is created per request; I/O failures are wrapped with no bus envelope.
            httpResponseCode = httpClient.executeMethod(method);
        }
        catch(IOException e)
        {
            method.releaseConnection();
            NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null, e.getMessage(), e);
            throw norbeviaViewerException;
        }

        // ensure response code is 200
        if (httpResponseCode != 200)
        {
            // Any status other than 200, including other 2xx codes, is treated as a failure. The
            // message is localized with the fault locale and takes the status code as its
            // argument.
            BIBusEnvelope busEnvelope = response.getBusEnvelope();
            Object[] args = { httpResponseCode };
            String locale;
                locale = NorbeviaViewerDispatcherHandlerState.getFaultLocale(busEnvelope);
                String msg = MessageManager.convert("RV_CM_REST_REQUEST_ERROR", locale, args);

            method.releaseConnection();
            NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(busEnvelope, msg, null);
            throw norbeviaViewerException;
        }
    }

    /**
     * Checks if gzip compression is being used.
     * @param method HTTP method that will be used.
     * @return True if the response content is gzip
     * compressed, and returns false if it is not.
     */
    private boolean isContentGziped(HttpMethod method)
    {
        Header encodingHeader = method.getResponseHeader("Content-Encoding");
        // A missing header means the response is not compressed. The match is case-insensitive
        // ("GZIP" counts), but a list such as "gzip, br" does not match.
        return encodingHeader != null && encodingHeader.getValue().equalsIgnoreCase("gzip");
    }
}
