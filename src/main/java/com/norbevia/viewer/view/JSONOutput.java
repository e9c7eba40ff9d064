package com.norbevia.viewer.view;

import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.utility.Protect;
import com.norbevia.xts.ext.XTSExt;
import com.ibm.json.java.JSONObject;

/**
 * JSONOutput handles the main steps common to all JSON output:
 *  - generate text from page
 *  - create output response, which will stream it back to the client.
 *  
 * 
 */
public class JSONOutput extends StringBufferedOutput 
{

    public void generateOutput(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) throws NorbeviaViewerException
    {
    	// just append the JSON string directly to the output
        addResponseHeader(sbOutput);
    	// The header must precede the text because the body begins after its empty line.
    	generateText(actionResponse, sbOutput);
    }
    
    protected void addResponseHeader (StringBuilder sbOutput)
    {
    	sbOutput.append("Content-Type: application/json; charset=utf-8");
    	sbOutput.append("\r\n\r\n");
    }
    
    public void generateText (INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput)
    {
    	String json = (String) actionResponse.getObject("JSONOutput");
    	// The report spec is used only when JSONOutput is missing or empty and a spec exists. If
    	// both are absent, json stays null and StringBuilder writes the text null.
    	if((json == null || json.isEmpty()) && actionResponse.getObject("XMLOutput_reportSpec") != null) //We don't have JSON Object, we will fallback to XML
    	{
    		JSONObject tempJSON = new JSONObject();
    		// Without canUseReportStudio in BUX, the spec is web64-encoded and passed through
    		// Protect.cafaction keyed by the passport id. Otherwise, or without a passport, it is sent
    		// unchanged.
    		if(!actionResponse.getCapabilities().hasCapability("canUseReportStudio") && actionResponse.isBUX() && actionResponse.getCAMPassport() != null)
    		{
    			CAMPassport passport = actionResponse.getCAMPassport();
    			tempJSON.put("reportSpec", Protect.cafaction("sign_wrap_setpassportid_" + passport.getId(), XTSExt.web64encode((String) actionResponse.getObject("XMLOutput_reportSpec"), true)));
    			json = tempJSON.toString();
    		}else{
    			tempJSON.put("reportSpec", actionResponse.getObject("XMLOutput_reportSpec"));
    			json = tempJSON.toString();
    		}
    	}
		sbOutput.append(json);
    }

	public INorbeviaViewerOutputResponse handleFault(INorbeviaViewerActionResponse actionResponse)
	{
		// JSON it
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("status", "fault");
        // The whole bus envelope is embedded as an XML string. The fault response reuses the JSON
        // header so clients parse it like normal output.
        jsonObject.put("fault", actionResponse.getBusEnvelope().getEnvelope().asXML());
                
        StringBuilder sbOutput = new StringBuilder();
        addResponseHeader(sbOutput);
        sbOutput.append(jsonObject.toString());

        return new PageOutputResponse(sbOutput);
	}
}
