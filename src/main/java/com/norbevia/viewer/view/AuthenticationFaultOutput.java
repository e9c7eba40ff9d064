/*
 * Builds the XML reply for an authentication fault: it writes the cv.id form field from the
 * original request state, then copies each name/value item found under the bus header's CAM
 * exception prompt into a namespace element. Debug logs from generateJSONDebugLogs are added
 * before the root closes.
 */
package com.norbevia.viewer.view;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.utility.EncodingUtility;

import java.util.List;

import org.dom4j.Element;

public class AuthenticationFaultOutput extends XmlOutput {
	
	@Override
	public void generateXML(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOut)
			throws NorbeviaViewerException 
	{
		sbOut.append("<xml>");
		sbOut.append("<authenticationFault>");
	
		sbOut.append("<cvID>");
		INorbeviaViewerState oOriginalState = actionResponse.getOriginalState();
		// The id comes from the original state, not the current one.
		sbOut.append(EncodingUtility.xmlencode(oOriginalState.getFormFieldAsString("cv.id")));
		sbOut.append("</cvID>");
				
		//write out the possible namespaces
		sbOut.append("<namespaceFaultInfo>");
		Element elemHeader = actionResponse.getCurrentState().getBusEnvelope().getBIBusHeader();
		// With no header, an empty namespaceFaultInfo element is still written.
		if (elemHeader != null)
		{
			// Matching on local-name() finds these elements whatever namespace prefix they carry.
			List nlItems = elemHeader.selectNodes("*[local-name()='CAM']/*[local-name()='exception']/*[local-name()='promptInfo']/*[local-name()='displayObjects']/*[local-name()='item']");
			for (int i = 0; i<nlItems.size(); i++)
			{
				Element elemItem = (Element)nlItems.get(i);
				
				// Items lacking either a name or a value child are skipped, so no half-filled
				// namespace entries appear.
				if ( elemItem.element("value")!=null && elemItem.element("name")!=null )
				{
					sbOut.append("<namespace>");
		            sbOut.append("<name>");
		            sbOut.append(EncodingUtility.xmlencode(elemItem.element("name").getText()));
		            sbOut.append("</name>");
		            sbOut.append("<value>");
		            sbOut.append(EncodingUtility.xmlencode(elemItem.element("value").getText()));
		            sbOut.append("</value>");
		            sbOut.append("</namespace>");
		        }        	
			}
		}	
		sbOut.append("</namespaceFaultInfo>");
		sbOut.append("</authenticationFault>");
		
		// Logs must be appended before the closing root tag so they stay inside the document.
		generateJSONDebugLogs(actionResponse, sbOut);
		
		sbOut.append("</xml>");
	}
    
}
