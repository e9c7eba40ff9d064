/*
 * Produces an XML reply for viewer actions, always starting with a Content-Type line and a blank
 * line. generateOutput echoes the XMLOutput form field verbatim when it is non-empty and turns off
 * JSON log generation. Otherwise generateXML writes the stored SOAP response envelope, or a
 * response element wrapping stored XML or a report spec that is either encoded or signed.
 * handleFault builds its own buffer with the same header and wraps the bus envelope's CAM header
 * and fault in response and fault elements.
 */
package com.norbevia.viewer.view;

import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.utility.DebugLogger;
import com.norbevia.viewer.utility.EncodingUtility;
import com.norbevia.viewer.utility.Protect;
import com.norbevia.xts.ext.XTSExt;

import java.io.IOException;

import org.dom4j.Element;

public class XmlOutput extends StringBufferedOutput
{

	@Override
	public void generateOutput(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) throws NorbeviaViewerException
	{
		addResponseHeader(sbOutput);
		// A non-empty XMLOutput form field takes precedence over everything generateXML would
		// write.
		if (actionResponse.getFormFieldAsString("XMLOutput").length() > 0)
		{
			actionResponse.getDebugLogger().setGenerateJSONLogs(false);
			sbOutput.append(actionResponse.getFormFieldAsString("XMLOutput"));
			return ;
		}
		generateXML(actionResponse, sbOutput);
	}

	/**
	 * Appends the client's JSON debug logs, when JSON logging is on and there are logs.
	 */
	protected void generateJSONDebugLogs(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput)
	{
		DebugLogger debugLogger = actionResponse.getDebugLogger();
		// All three checks must pass; the JSON text is XML-encoded so it can sit inside the
		// jsonLogs element.
		if (debugLogger != null && debugLogger.isJsonLoggingOn() && debugLogger.hasJsonLogs())
		{
			sbOutput.append("<jsonLogs>").append(EncodingUtility.xmlencode(debugLogger.getLogsAsJSON(actionResponse.getBusEnvelope()).toString())).append("</jsonLogs>");
		}
	}

	protected void addResponseHeader(StringBuilder sbOutput)
	{
		sbOutput.append("Content-Type: application/xml; charset=utf-8");
		// The CRLF pair ends the header line and adds the blank line that separates header from
		// body.
		sbOutput.append("\r\n\r\n");
	}

	public void generateXML(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) throws NorbeviaViewerException
	{
		// A stored SOAP response is cast to BIBusEnvelope and written in standard format, with no
		// response wrapper.
		Object soapResponse = actionResponse.getObject("SOAPResponse");
		if (soapResponse != null){
			try {
				sbOutput.append(((BIBusEnvelope)soapResponse).getAsString(SOAPEnvelope.STANDARD_FORMAT));
			} catch (IOException e) {
				// Serialization failures are rethrown as the viewer's exception, with the
				// IOException as the cause.
				throw new NorbeviaViewerException(null, null, e);
			}			
		}		
		else {
       		sbOutput.append("<response>");
	        
	        // This stored XMLOutput object, unlike the report spec, is appended without encoding;
	        // if neither object is set the reply is an empty response element.
	        if( actionResponse.getObject("XMLOutput") != null ) 
	        {
	            sbOutput.append((String)actionResponse.getObject("XMLOutput"));
	        }
	        else if (actionResponse.getObject("XMLOutput_reportSpec") != null )
	        {
	        	// The signed form is used only for BUX users without canUseReportStudio who have a
	        	// passport; the spec is web64-encoded and the action name carries the passport id,
	        	// while every other case gets plain XML encoding.
	        	if (!actionResponse.getCapabilities().hasCapability("canUseReportStudio") && actionResponse.isBUX() && actionResponse.getCAMPassport() != null)
	        	{
	        		CAMPassport passport = actionResponse.getCAMPassport();
	        		sbOutput.append(Protect.cafaction("sign_wrap_setpassportid_"+passport.getId(), XTSExt.web64encode((String)actionResponse.getObject("XMLOutput_reportSpec"), true)));
	        	}
	        	else
	        	{
	        		sbOutput.append( EncodingUtility.xmlencode((String)actionResponse.getObject("XMLOutput_reportSpec")));
	        	}
	        }
	        sbOutput.append("</response>");
		}
	}
	
    @Override
    public INorbeviaViewerOutputResponse handleFault( INorbeviaViewerActionResponse faultResponse) 
    {
		StringBuilder sbOutput = new StringBuilder();
		addResponseHeader(sbOutput);
    	sbOutput.append("<response>");
    	sbOutput.append("<fault>");
        BIBusEnvelope faultEnvelope = faultResponse.getBusEnvelope();
        Element camHeader = faultEnvelope.getCAM();
        // The CAM header is optional, but the fault element is always serialized after it.
        if (camHeader != null) sbOutput.append(camHeader.asXML());
        Element fault = faultEnvelope.getFault();
        sbOutput.append(fault.asXML());
        sbOutput.append("</fault>");
    	sbOutput.append("</response>");
        
        // Returns the fault page as its own response, separate from any buffer passed to
        // generateOutput.
        return new PageOutputResponse(sbOutput);
    }

}
