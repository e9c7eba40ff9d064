package com.norbevia.viewer.render;

import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerResponse;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.utility.BrowserUtility;
import com.norbevia.viewer.utility.EncodingUtility;
import com.norbevia.viewer.utility.Protect;
import com.norbevia.viewer.utility.base64;
import com.norbevia.xts.ext.XTSExt;

import java.io.UnsupportedEncodingException;

/**
 * This class provides the logic needed to generate the report detail output that
 * will get included in the viewer iframe.
 * @exclude internal class
 */
public class CMSoapDetailOutput
{
    /**
     * This method is used to build the detail output of the response.  For XML on a non-IE browser
     * the decoded data is returned.  For HTML, XML, CSV or MHT output a URL to retrieve the data is
     * returned.  Otherwise a storeID reference is returned.
     * @param response the response
     * @return String the detail output to be inserted into the viewer frame
     */
    public static String render(CMServerResponse response) throws NorbeviaViewerException
    {
        // get the detail output
        StringBuilder output = new StringBuilder();

        // extract parts from the response object
        String sContentFormat = response.getContentFormat();

        // XML on a non-IE browser is decoded and returned inline
        if (RendererHelper.isXMLOnNonIEBrowser(sContentFormat, response))
        {
            // The "data" property holds base64 text; the decoded bytes are read as UTF-8.
            try
            {
                //get the data stream
                byte [] data = base64.decode(0 , response.getProperty("data"));
                output.append(new String(data,"UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                // UTF-8 is a standard Java charset, so this wrap is not reached in practice.
                NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null, e.getMessage(), e);
                throw norbeviaViewerException;
            }
        }
        else if (isHTML_XML_CSV_MHT_Format(sContentFormat))
        {
            //generate the body of the iframe as a url
            output.append(buildURL(response));
        }
        else
        {
            //generate the body of the iframe as a simple storeID.
            output.append("storeID(\"").append(response.getProperty(PropEnum.storeID.getValue())).append("\")");
        }

        return output.toString();
    }

    /**
     * Returns true if the viewer is outputting HTML, XML, CSV or MHT.
     * @param contentFormat The format string which is used to determine what the output is
     */
    private static boolean isHTML_XML_CSV_MHT_Format(String contentFormat)
    {
        // Any format containing "HTML" matches, e.g. "HTMLFragment". The other formats must match
        // exactly and are case-sensitive.
        return (contentFormat.indexOf("HTML") != -1) || //any format containing HTML
                ("MHT".equals(contentFormat)) ||
                ("XML".equals(contentFormat)) ||
                ("CSV".equals(contentFormat));
    }

    /**
     * Creates a url which we will use to pull down the temp file from the cmserver.
     */
    private static String buildURL(CMServerResponse response)
    {
        String sContentFormat = response.getContentFormat();

        String cmSearchPath = response.getProperty("searchPath");
        // An empty searchPath property falls back to the object path element.
        if (cmSearchPath.length() == 0)
        {
            //if there isn't a search path get it from the ObjectPathElement
            cmSearchPath = response.getObjectPath().get_value();
        }

        StringBuilder sIframeURL = new StringBuilder("?SM=query&search=");

        if (NorbeviaViewerDispatcherHandlerState.isIROTReport(response.getState()))
        {
            // IROT reports web64-encode the search path before protecting it and ask for
            // compressed data. Non-IE browsers also get download=true.
            sIframeURL.append(Protect.protect(XTSExt.web64encode(cmSearchPath, true), "url", "searchPath", "getdata"));
            sIframeURL.append("&webcompress=true");
            if (!BrowserUtility.isInternetExplorer(RendererHelper.getBrowserUserAgent(response)))
            {
                sIframeURL.append("&download=true");
            }
        }
        else
        {
            // For other reports the search path is only URL-encoded before protection.
            sIframeURL.append(Protect.protect(EncodingUtility.urlencode(cmSearchPath),"url","searchPath","getdata"));
        }

        // Resolve the data encoding requested from the getData functionality
        String sConfigDataEncoding = NorbeviaViewerDispatcherHandler.getConfigValues().getProperty("htmlOutputDataEncoding");
        String sDataEncoding;
        // A null or empty configuration value defaults to MIMECompressed.
        if (sConfigDataEncoding == null || "".equals(sConfigDataEncoding))
        {
            sConfigDataEncoding = "MIMECompressed";
        }
        // Falls back to MIME when the app server cannot take MIMECompressed data.
        if ("MIMECompressed".equals(sConfigDataEncoding) &&
            !response.isAppServerMIMECompressedSafe())
        {
            sConfigDataEncoding = "MIME";
        }

        //check if support compression is true
        if ("MIMECompressed".equals(sConfigDataEncoding) &&
            (("gzip, deflate".equals(response.getEnvironmentVariable("Accept-Encoding")) ||
              "gzip,deflate".equals(response.getEnvironmentVariable("Accept-Encoding")))))
        {
            // Compression is kept only for the exact Accept-Encoding values "gzip, deflate" or
            // "gzip,deflate"; e.g. "gzip, deflate, br" yields MIME.
            sDataEncoding = "MIMECompressed";
        }
        else
        {
            sDataEncoding = "MIME";
        }

        // A fixed getData parameter block; only dataEncoding varies.
        sIframeURL.append("&SA=propEnum,properties&ITEM=data&EA=&SS=queryOptions,options&dataEncoding="+sDataEncoding+"&ES=&EM=");

        if (sContentFormat.indexOf("HTML") != -1)
        {
            // cv.id is added only for HTML-containing formats.
            sIframeURL.append("&cv.id="+EncodingUtility.urlencode(response.getFormFieldAsString("cv.id")));
        }

        //get the bookmark
        String sBookmark = response.getFormFieldAsString("ui.bookmark");
        if (sBookmark.length() != 0)
        {
            // viewer=true is added only when there is a bookmark. It sits before the "#" so it
            // stays in the query string and the bookmark stays the fragment.
            sIframeURL.append("&viewer=true#" + EncodingUtility.urlencode(sBookmark));
        }

        return sIframeURL.toString();
    }
}
