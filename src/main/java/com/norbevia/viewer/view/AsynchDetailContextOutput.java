/*
 * Pulls the XML text embedded in an asynchronous detail context of a SOAP response, re-parses it,
 * and appends its root element as XML. If the envelope, body, detail item or context is missing,
 * nothing is written.
 */
package com.norbevia.viewer.view;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerException;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

public class AsynchDetailContextOutput extends DataOutput 
{

	/**
	 * local-name() matches the result and details elements whatever their prefix. The item must
	 * carry an xsi:type attribute equal to the literal text 'bus:asynchDetailContext'.
	 */
	private static final String BUS_ASYNCHDETAILCONTEXT_XPATH = "./*/*[local-name()='result']/*[local-name()='details']/item[@xsi:type='bus:asynchDetailContext']";
	/**
	 * The context child is matched by its qualified name in the bus namespace.
	 */
	private static final QName BUS_CONTEXT = DocumentHelper.createQName("context", BIBusEnvelope.NS_BUS);
	
	public void generateTextDetails( INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) throws NorbeviaViewerException 
	{
    	BIBusEnvelope busEnvelope = actionResponse.getBusEnvelope();
    	if (busEnvelope != null) 
    	{
    		Element soapBody = busEnvelope.getBody();
    		if (soapBody != null) 
    		{
    			Element busAsynchDetailContextOutput = (Element) soapBody.selectSingleNode(BUS_ASYNCHDETAILCONTEXT_XPATH);
    			if (busAsynchDetailContextOutput != null) 
    			{
    				Element context = busAsynchDetailContextOutput.element(BUS_CONTEXT);
    				if (context != null)
    				{
    					try
						{
							// parse without resolving external entities or DTDs
							SAXReader reader = new SAXReader();
							reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
							reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
							// The context element's text is itself an XML document. A parse
							// failure, or a failure while setting a reader feature, is wrapped in
							// NorbeviaViewerException with the original exception as its cause.
							Document xml = reader.read(new StringReader(context.getText()));
							Element rootNode = xml.getRootElement();
							// Only the root element is serialized, so no XML declaration is
							// written.
							sbOutput.append(rootNode.asXML());
						} 
    					catch (Exception e)
						{
    						NorbeviaViewerException cve = new NorbeviaViewerException(null, e.getMessage(), e);
    						throw cve;
						}
    				}
        		}
    		}
    	}
	}
}
