/*
 * Returns the current execution parameters as a JSON object whose only field, m_sParameters, holds
 * the marshalled parameters XML, or an empty string when there are no parameters. generateText
 * replaces the inherited version, so the JSONOutput header is followed only by this object.
 */
package com.norbevia.viewer.view;

import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.viewer.action.ActionHelper;
import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.marshallers.ParametersMarshaller;
import com.norbevia.viewer.utility.IPFLogger;
import com.ibm.json.java.JSONObject;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class IWidgetSavePropertiesJSONOutput extends JSONOutput 
{
	
	@Override
	public void generateText (INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput)
	{
		// add execution parms
		addExecutionParameters(actionResponse, sbOutput);
	}
	
	/**
	 * Copy the execution parms from session to parmManager and append to output.
	 */
    private void addExecutionParameters (INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput)
    {
        try
		{
	    	// Delayed-loading parameters and conversation values must both be added before toArray
	    	// is called, or they would be missing from the output.
	    	ActionHelper.addDelayedLoadingExecutionParamsToParameterManager( actionResponse);

	    	ActionHelper.addParameterValuesFromConversation( actionResponse );

	    	ParameterValue[] parmValueArray = actionResponse.getParameterValueManager().toArray();
	        // With no values the output is {"m_sParameters":""}.
	        if ( parmValueArray.length <=0 )
	        {
	        	com.ibm.json.java.JSONObject json = new com.ibm.json.java.JSONObject();
	        	json.put("m_sParameters", "");
	        	sbOutput.append(json.toString());
	        	return;
	        }

	        ParametersMarshaller paramsMarshaller = new ParametersMarshaller( parmValueArray );
			Document doc = DocumentHelper.createDocument();
			Element root = doc.addElement("root");
			paramsMarshaller.marshall(	root);
			
			com.ibm.json.java.JSONObject json = new com.ibm.json.java.JSONObject();
			// Relies on the marshaller writing a parameters child under the temporary root; only
			// that element's XML is kept.
			json.put("m_sParameters", root.element("parameters").asXML());
			
			sbOutput.append( json.toString() );
		}
		catch (NorbeviaViewerException e)
		{
			// On failure the error is only logged, and nothing follows the header.
			IPFLogger.getInstance().error(e.getMessage(), IWidgetSavePropertiesJSONOutput.class.getName());
		}

    }
}
