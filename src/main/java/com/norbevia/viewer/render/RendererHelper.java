/*
 * Shared helpers for the renderers: reading the browser user agent from the response environment,
 * detecting XML output on browsers other than Internet Explorer, and adding a download flag to
 * URLs.
 */
package com.norbevia.viewer.render;

import com.norbevia.viewer.model.CMServerResponse;
import com.norbevia.viewer.utility.BrowserUtility;

public class RendererHelper {

    public static String getBrowserUserAgent(CMServerResponse response)
    {
        return response.getEnvironmentVariable("HTTP_USER_AGENT");
    }

    public static boolean isXMLOnNonIEBrowser(String contentFormat, CMServerResponse response)
    {
        String browserUserAgent = getBrowserUserAgent(response);
        if ("XML".equals(contentFormat) && !BrowserUtility.isInternetExplorer(browserUserAgent) )
        {
            return true;
        }
        return false;
    }

    public static String appendDownloadParameter(String url)
    {
        StringBuilder urlStrBuild = new StringBuilder(url);
        appendDownloadParameter(urlStrBuild);
        return urlStrBuild.toString();
    }

    public static StringBuilder appendDownloadParameter(StringBuilder url)
    {
        // A URL with no '?' starts its query here; otherwise the flag joins the existing query, so
        // "a?b=1" becomes "a?b=1&download=true".
        if (url.indexOf("?") == -1)
        {
            url.append("?download=true");
        }
        else
        {
            url.append("&download=true");
        }

        return url;
    }
}
