package com.norbevia.viewer.render;

import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.utility.Protect;
import com.norbevia.viewer.view.ReportBodyGenerator;

/**
 * This class provides helper methods for generating the iframe URL which contains the report output
 * @exclude internal class
 */
public class ReportBodyFragmentFrameURL
{
    /**
     * This method is called to generate the iframe url which will contain the report output
     *
     * @param actionResponse the action response holding the detail output
     * @return String the iframe url which will contain the report output
     */
    public static String buildSoapIFrameURL(INorbeviaViewerActionResponse actionResponse) throws NorbeviaViewerException
    {
        // build iFrame URL query string
        StringBuilder iFrameURL = new StringBuilder();

        // get query string
        String sURLQueryString = "";

        sURLQueryString = actionResponse.getDetailOutput().toString();

        // An empty detail output yields an empty iframe URL, with no viewer=true added.
        if (sURLQueryString.length() <= 0)
        {
            return iFrameURL.toString();
        }

        // Check if it was a Download Action (Save or Email)
        String sAction = actionResponse.getAction();

        // Get the output content format
        String contentFormat = actionResponse.getContentFormat();

        // PDF and spreadsheet formats, including CSV, take the saved-output path and never reach
        // the HTML branch.
        if (isPDFOrSpreadsheetFormat(contentFormat))
        {
            CAMPassport camPassport = actionResponse.getCAMPassport();
            String sOutputLocation = NorbeviaViewerDispatcherHandler.getOutputLocation(actionResponse);

            // For any action other than "view", the output location decides how the URL is built.
            if (!("view".equals(sAction)))
            {
                // Server location (server file system)
                if ("http://developer.norbevia.com/ceba/constants/temporaryObjectLocationEnum#serverFileSystem".equals(sOutputLocation))
                {
                    // For server file system output, the query string is used unchanged.
                    iFrameURL.append(sURLQueryString);
                }
                // Client location
                else
                {
                    // Add the protected URL parameters for the search path
                    sURLQueryString = ReportBodyGenerator.extractSearchPathFromURLQueryString(sURLQueryString);
                    // Only the search path is kept from the query string; protected parameters are
                    // rebuilt from it.
                    ReportBodyGenerator.addURLParamsForSelfContainedSavedReportOutput(contentFormat, iFrameURL, camPassport, sURLQueryString);
                }
            }
            else
            {
                // XLS, or a disabled cached-output setting, always uses self-contained output; all
                // other formats use the cached temporary file.
                if (NorbeviaViewerDispatcherHandler.getUseCachedSavedOutputDisabled() || contentFormat.compareTo("XLS")==0)
                {
                    ReportBodyGenerator.addURLParamsForSelfContainedSavedReportOutput(contentFormat, iFrameURL, camPassport, sURLQueryString);
                }
                else
                  // Attempt to assign cleanup actions for cached CMServer temporary file
                  ReportBodyGenerator.addURLParamsForCachedSelfContainedSavedReportOutput(actionResponse, iFrameURL);
            }
        }
        else
        {
            // HTML format
            if ("view".equals(sAction))
            {
                // The query string is used as is
                iFrameURL.append(sURLQueryString);
            }
            else
            {
                // Non-view HTML URLs are protected, while view URLs are used as is.
                String protectedUrl = protectIFrameUrl(sURLQueryString);
                iFrameURL.append(protectedUrl);
            }
        }

        // add viewer=true to detect rendering in viewer
        if (iFrameURL.indexOf("&viewer=true") == -1)
        {
            int pos = iFrameURL.indexOf("?");
            // Uses "?" when the URL has no "?" at all. It also uses "?" when the URL starts with
            // "_THIS?" and has no other "?" from index 7 on. Otherwise it uses "&".
            if ((pos == -1) || ((iFrameURL.indexOf("_THIS?") == 0) && (iFrameURL.indexOf("?", 7) == -1))) {
                iFrameURL.append("?viewer=true");
            } else {
                iFrameURL.append("&viewer=true");
            }
        }
        return iFrameURL.toString();
    }


    private static String protectIFrameUrl(String sURLQueryString)
    {
        String protectedUrl = "";
        // A leading "?" is kept outside the protected value, and only the rest is protected under
        // NAMEoutput.
        if (sURLQueryString.startsWith("?"))
        {
            protectedUrl =  "?"+ Protect.protect(sURLQueryString.substring(1),"url","NAMEoutput", "getdata");
        } else
        {
            protectedUrl = Protect.protect(sURLQueryString, "url", "NAMEoutput", "getdata");
        }

        return protectedUrl;
    }

    /**
     * This method is called to generate the protected iframe url from the detail output
     *
     * @param actionResponse the action response holding the detail output
     * @return String the iframe url which will contain the report output
     */
    public static String protectIFrameUrl(INorbeviaViewerActionResponse actionResponse) throws NorbeviaViewerException
    {
        String sURLQueryString = actionResponse.getDetailOutput().toString();
        return protectIFrameUrl(sURLQueryString);
    }

    private static boolean isPDFOrSpreadsheetFormat(String contentFormat){
        // Exact, case-sensitive matches only.
        return contentFormat.compareTo("XLS") == 0 ||
                contentFormat.compareTo("PDF") == 0 ||
                contentFormat.compareTo("spreadsheetML") == 0 ||
                contentFormat.compareTo("xlsxData") == 0 || contentFormat.compareTo("XLWA")==0 || contentFormat.compareTo("singleXLS") == 0 || contentFormat.compareTo("CSV") == 0;
    }
}
