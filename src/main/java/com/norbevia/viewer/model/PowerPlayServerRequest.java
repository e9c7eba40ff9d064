package com.norbevia.viewer.model;

import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;

import java.net.URL;

import org.dom4j.DocumentHelper;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * This class is the implementation of <code>INorbeviaViewerRequest</code> Interface for PowerPlay server.
 * It contains the helper classes from <code>SOAPRequest</code> Abstract class using to assemble the request,
 * send the request and parse the response. 
 */
public class PowerPlayServerRequest extends SOAPRequest implements INorbeviaViewerRequest
{

	/**
	 * The PowerPlay service namespace. It qualifies the method element in every request this class
	 * sends.
	 */
	public static final Namespace NS_PP = Namespace.get("pps", "http://developer.norbevia.com/schemas/powerPlayService/1");

	public PowerPlayServerRequest(URL serverURL)
	{
		// Fails at construction rather than at the first request.
		if (serverURL == null)
			throw new NullPointerException();

		setServerURL(serverURL);
	}

	/**
	 * Method executeRequest
	 * Create the request body from the NorbeviaViewerRequest object. Send the request and get the 
	 * response. Fill the SOAPResponse object with information from the SOAP envelope.
	 * @param request is the NorbeviaViewerRequest object to create request from
	 * @return SOAPResponse object containing the response information
	 * @throws NorbeviaViewerException
	 */
	@Override
	public SOAPResponse executeRequest(NorbeviaViewerRequest request) throws NorbeviaViewerException
	{

		// The method name becomes an element in NS_PP, so the server sees it as a PowerPlay
		// service operation.
		QName method = DocumentHelper.createQName(request.getMethod(), NS_PP);
		ServerConnection connection = getServerConnection(request.getState());

		// The PowerPlay SOAP action goes with the PowerPlay namespace. Mixing in the report
		// service action would target the wrong operation set.
		BIBusEnvelope SOAPEnvelope = executeSOAPRequest(connection, POWERPLAY_SERVICE_SOAP_ACTION, method, request);

		return new AsyncResponse(request.getState(), SOAPEnvelope, getMimeAttachmentStream());
	}
	
	/**
	 * This is an overloaded method.  The differences between this one and the one above it with a 
	 * similar fuction signature is that this one does NOT accept a NorbeviaViewerRequest as a parameter.  
	 * 
	 */
	@Override
	public SOAPResponse executeRequest(String sMethod, INorbeviaViewerState state, IArgumentMarshaller[] aArguments, String sAffinity)
		    throws NorbeviaViewerException
    {
        // Same qualification as the request-object overload, built from the separate name, state
        // and arguments.
        QName method = DocumentHelper.createQName(sMethod, NS_PP);
        ServerConnection connection = getServerConnection(state);

        BIBusEnvelope SOAPEnvelope = executeSOAPRequest(connection, POWERPLAY_SERVICE_SOAP_ACTION, method, state, aArguments, sAffinity );

        return new AsyncResponse(state, SOAPEnvelope, getMimeAttachmentStream());
    }
}
