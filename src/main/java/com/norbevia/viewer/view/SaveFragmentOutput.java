/*
 * Builds the XML fragment returned after a save: a preferredTitle element with the encoded save
 * title, then a customUpdate element carrying one savedReport param. generateXML writes the outer
 * element and title, then hands the same builder to writeCustomUpdate, which chooses the param
 * value.
 */
package com.norbevia.viewer.view;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerResponse;
import com.norbevia.viewer.utility.EncodingUtility;

public class SaveFragmentOutput extends XmlOutput {
	
	@Override
	public void generateXML(INorbeviaViewerActionResponse response, StringBuilder sbOutput) throws NorbeviaViewerException {

		sbOutput.append("<fragment>");
		sbOutput.append("<preferredTitle>");
		String sSaveTitle = response.getCurrentState().getFormFieldAsString("ui.name");
		// An empty ui.name falls back to the defaultName property only for a CMServerResponse;
		// otherwise the empty title is written.
		if ( sSaveTitle.length() == 0 && (response instanceof CMServerResponse)) {
			// use the default store name
			sSaveTitle = ((CMServerResponse)response).getProperty("defaultName");
		}
		sbOutput.append(EncodingUtility.xmlencode(sSaveTitle));
		sbOutput.append("</preferredTitle>");
		writeCustomUpdate(sbOutput, response);
		sbOutput.append("</fragment>");
	}
	
	private static void writeCustomUpdate(StringBuilder sbOutput, INorbeviaViewerActionResponse response) {
        sbOutput.append("<customUpdate>");
        
        // Read from the original state; when empty, a store ID of abc from the add response
        // becomes storeID("abc").
        String sSavedReport = response.getOriginalState().getFormFieldAsString("savedReport");
        if ( sSavedReport.length() == 0 ) {

        	sSavedReport = "storeID(\"" + 
        		((CMServerResponse)response).getStringValue("*[local-name()='addResponse']/addResult/item/storeID/value") + 
        		"\")";
        }

        writeCustomUpdateParameters(sbOutput, "savedReport", sSavedReport);

        sbOutput.append("</customUpdate>");
    }

    private static void writeCustomUpdateParameters(StringBuilder sbOutput, 
    													String sName, String sValue) {
        // Only the value is XML-encoded; the name goes into the attribute as given.
        sbOutput.append("<param name=\"" + sName + "\">");
        sbOutput.append(EncodingUtility.xmlencode(sValue));
        sbOutput.append("</param>");
    }

}
