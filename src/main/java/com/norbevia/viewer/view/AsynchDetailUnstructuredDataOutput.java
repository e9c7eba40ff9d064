/*
 * Copies the unstructured-data detail of an asynchronous response into the output buffer as XML.
 * It finds the asynchDetailUnstructuredData item in the SOAP body and parses the text of its data
 * child directly as XML, with no base64 step. It then appends the serialized root element. A
 * missing body, item or data element appends nothing; parse failures are rethrown as
 * NorbeviaViewerException carrying the cause's message.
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

public class AsynchDetailUnstructuredDataOutput extends DataOutput {

	private static final String BUS_ASYNCHDETAILUNSTRUCTUREDDATA_XPATH = "./*/*[local-name()='result']/*[local-name()='details']/item[@xsi:type='bus:asynchDetailUnstructuredData']"; //$NON-NLS-1$
	
	private static final QName BUS_DATA = DocumentHelper.createQName("data", BIBusEnvelope.NS_BUS); //$NON-NLS-1$

	public void generateTextDetails(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) throws NorbeviaViewerException {
		Element soapBody = actionResponse.getBusEnvelope().getBody();
		if ( soapBody != null )
		{
			@SuppressWarnings("unchecked")
			Element busAsynchDetailContextOutput = (Element) soapBody.selectSingleNode(BUS_ASYNCHDETAILUNSTRUCTUREDDATA_XPATH);
			if ( busAsynchDetailContextOutput != null )
			{
				Element context = busAsynchDetailContextOutput.element(BUS_DATA);
				// There is no empty-text check here, so an empty data element reaches the parser
				// and ends as an exception instead of as empty output.
				if (context != null)
				{
					try{
						// parse without resolving external entities
						SAXReader reader = new SAXReader();
						reader.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
						reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
						reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
						Document xml = reader.read(new StringReader(context.getText()));
						Element rootNode = xml.getRootElement();
						sbOutput.append(rootNode.asXML());
					}
					catch (Exception exception){
						// Any exception in the try block is wrapped the same way, including a
						// failure from setFeature as well as from parsing.
						NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null, exception.getMessage(), exception);
						throw norbeviaViewerException;
					}
				}
			}
		}
	}
}
