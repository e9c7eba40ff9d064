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
 *  Class wraps the details and execution of delivery service requests
 */
public class DeliveryServiceRequest extends SOAPRequest implements INorbeviaViewerRequest  {
    
	/* Delivery service namespace and prefix */
	public static final Namespace	NS_SDS = Namespace.get("sds", "http://developer.norbevia.com/schemas/deliveryService/1");
	
	/**
	 * Constructor
	 */
	public DeliveryServiceRequest(URL serverURL) {
		// A null URL fails here, when the object is built, rather than later when a request is
		// sent.
		if(serverURL == null)
		{
			throw new NullPointerException();
		}
		
		setServerURL(serverURL);
	}

	
	/**
	 * Execute the current SOAP request, then return an SOAP response object
	 * @param request
	 * @return new SOAP response
	 * @throws NorbeviaViewerException
	 */
	@Override
	public SOAPResponse executeRequest(NorbeviaViewerRequest request) throws NorbeviaViewerException {
		// The method name is qualified with the sds namespace so the SOAP body element belongs to
		// the delivery service schema.
		QName method = DocumentHelper.createQName(request.getMethod(), NS_SDS);
		ServerConnection connection = getServerConnection(request.getState());
		BIBusEnvelope SOAPEnvelope = executeSOAPRequest(connection, DELIVERY_SERVICE_SOAP_ACTION, method, request);
		// The same state that supplied the connection is passed on to the response; its
		// constructor throws NullPointerException if state or envelope is null.
		return new DeliveryServiceResponse(request.getState(), SOAPEnvelope);
	}
	

	/**
	 * This overload takes the method, state, arguments and affinity directly instead of reading
	 * them from a NorbeviaViewerRequest.
	 */
	@Override
	public SOAPResponse executeRequest(String sMethod, INorbeviaViewerState state,
			IArgumentMarshaller[] aArguments, String sAffinity) throws NorbeviaViewerException
	{
		QName method = DocumentHelper.createQName(sMethod, NS_SDS);
		ServerConnection connection = getServerConnection(state);
		BIBusEnvelope SOAPEnvelope = executeSOAPRequest(connection, DELIVERY_SERVICE_SOAP_ACTION, method, state, aArguments, sAffinity);
		return new DeliveryServiceResponse(state, SOAPEnvelope);
	}

	
	
}
