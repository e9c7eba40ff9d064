/*
 * Builds the query string used to download a report output, choosing between a server-file-system
 * path, a REST-style path for CM responses, and a portal download request. getSearchPath and
 * getDetailOutput supply the object reference: for CM responses it is the "ui.object" form field,
 * otherwise the detail output of a completed response. The two-argument generateDownloadUrl does
 * the work, and the one-argument overload supplies the renderer from RendererFactory.
 */
package com.norbevia.viewer.view.helper;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerBlankResponse;
import com.norbevia.viewer.model.CMServerResponse;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.render.Renderer;
import com.norbevia.viewer.render.RendererFactory;
import com.norbevia.viewer.render.RendererHelper;
import com.norbevia.viewer.utility.EncodingUtility;
import com.norbevia.viewer.utility.IPFLogger;
import com.norbevia.viewer.utility.MessageManager;
import com.norbevia.viewer.view.ReportBodyGenerator;
import com.norbevia.xts.ext.XTSExt;

public class DownloadObject
{
    public static String generateDownloadUrl(INorbeviaViewerActionResponse actionResponse)
    {
    	return generateDownloadUrl(actionResponse, RendererFactory.getRenderer());
    }
    
    public static boolean isCMResponse(INorbeviaViewerActionResponse actionResponse)
    {
    	return ((actionResponse instanceof CMServerResponse) || (actionResponse instanceof CMServerBlankResponse)); 
    }
    
    public static String getSearchPath(INorbeviaViewerActionResponse actionResponse)
    {
    	if(isCMResponse(actionResponse))
        {
    		return actionResponse.getFormFieldAsString("ui.object");
        }
    	else
    	{
    		// Non-CM responses yield the detail output, which is an empty string unless the
    		// response status is "complete".
    		return getDetailOutput(actionResponse);
    	}
    }
    
    public static String generateDownloadUrl(INorbeviaViewerActionResponse actionResponse, Renderer renderer)
    {    	
        StringBuilder url = new StringBuilder();
       
        String sOutputLocation = NorbeviaViewerDispatcherHandler.getOutputLocation(actionResponse);
        
        // When outputs are kept on the server file system, the result is only the encoded search
        // path plus the download parameter, with no portal action, name or format.
        if("http://developer.norbevia.com/ceba/constants/temporaryObjectLocationEnum#serverFileSystem".equals(sOutputLocation)) // download the file from the file system directly
        {
        	String searchPath = getSearchPath(actionResponse);
        	
        	searchPath = RendererHelper.appendDownloadParameter(searchPath);
        	
        	// The helper's result may begin with '?', which is stripped so the caller gets a bare
        	// query string.
        	if(searchPath.startsWith("?"))
            {
        		searchPath = searchPath.substring(1);
            }            
        	
        	url.append(XTSExt.javascriptencode(searchPath));
        	
        	return url.toString();
        }
                
        String searchPath = "";
        // Same test as isCMResponse, evaluated inline and reused below.
        boolean cmResponse = ((actionResponse instanceof CMServerResponse) || (actionResponse instanceof CMServerBlankResponse)); 
       
        if(cmResponse)
        {
        	searchPath = actionResponse.getFormFieldAsString("ui.object");
        }
        else
        {
        	searchPath = getDetailOutput(actionResponse);        		
        }
                        
        // REST API with a CM response: the URL is the encoded search path followed by the download
        // parameter, and no format is added.
        if (NorbeviaViewerDispatcherHandler.useRestAPI() && cmResponse)
        {
        	url.append(XTSExt.javascriptencode(searchPath));
        	RendererHelper.appendDownloadParameter(url);
        }
        else
        {
        	//search path containing the m_obj param
            if(!cmResponse)
            {
            	// Non-CM detail output is a URL query string, so the search path is pulled out of
            	// it before use.
            	searchPath = ReportBodyGenerator.extractSearchPathFromURLQueryString(searchPath);
            }
        	      	
        	url.append("b_action=xts.run&m=portal/download.xts");            
            String fileName = actionResponse.getFormFieldAsString("ui.name");
            if(NorbeviaViewerDispatcherHandlerState.isIROTReport(actionResponse))
            {
            	// For non-CM IROT reports the path is web64-decoded here and then re-encoded with
            	// the compression flag below.
            	if(!cmResponse)
                {
                	searchPath = XTSExt.web64decode(searchPath, true);
                }
            
            	url.append("&webcompress=true");
            	url.append("&m_obj=" + XTSExt.javascriptencode(XTSExt.validator("prepare", "m_obj", XTSExt.web64encode(searchPath, true))));
            
            	// An empty file name falls back to the localized "RV_NEW" message for the
            	// response's product locale.
            	if("".equals(fileName))
            	{
            		String productLocale = NorbeviaViewerDispatcherHandlerState.getProductLocale(actionResponse);
            		fileName = MessageManager.convert("RV_NEW", productLocale);
            	}
                url.append("&m_name=" + XTSExt.javascriptencode(XTSExt.validator("prepare", "m_name", XTSExt.web64encode(fileName, true))));
            }
            else
            {
            	// Other reports use plain URL encoding followed by JavaScript encoding, with no
            	// validator step.
            	url.append("&m_obj=" + XTSExt.javascriptencode(EncodingUtility.urlencode(searchPath)));
                if("".equals(fileName))
                {
                	String productLocale = NorbeviaViewerDispatcherHandlerState.getProductLocale(actionResponse);
                	fileName = MessageManager.convert("RV_NEW", productLocale);
                }
                url.append("&m_name=" + XTSExt.javascriptencode(EncodingUtility.urlencode(fileName)));
            }
            // The content format is appended for both IROT and other reports on the portal path.
            url.append("&format=" + actionResponse.getContentFormat());
        }
		
        return url.toString();
    }
    
    /**
     * Returns an empty string when the status is not "complete" or when reading the detail output
     * throws, in which case the error is logged.
     */
    public static String getDetailOutput(INorbeviaViewerActionResponse actionResponse)
    {
    	String searchPath = "";
    	try 
    	{
			if(actionResponse.getStatus().equals("complete")) 
			{			        	
				StringBuilder sbDetailOutput = actionResponse.getDetailOutput();
				searchPath = sbDetailOutput.toString();	        	
			}
		} 
    	catch (NorbeviaViewerException exception) {
			IPFLogger.getInstance().error(exception.getLocalizedMessage(), DownloadObject.class.getName());
		}
		return searchPath;
    }
}
