/*
 * Sends calls to the content manager cache service. Both executeRequest overloads qualify the
 * method name with NS_CMC, open a connection with getServerConnection and post it with the cache
 * SOAP action. They then wrap the returned envelope in a plain SOAPResponse. The constructor
 * rejects a null URL, so the server URL is always set before any call.
 */
package com.norbevia.viewer.model;

import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;

import java.net.URL;

import org.dom4j.DocumentHelper;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class CMCacheServerRequest extends SOAPRequest implements INorbeviaViewerRequest {
	/**
	 * Every method name sent through this class is qualified with this namespace.
	 */
	public static final Namespace NS_CMC = Namespace.get("rns1", "http://developer.norbevia.com/schemas/contentManagerCacheService/1");

	public CMCacheServerRequest(URL serverURL) {
		if (serverURL == null)
			throw new NullPointerException();

		setServerURL(serverURL);
	}

	public SOAPResponse executeRequest(NorbeviaViewerRequest request) throws NorbeviaViewerException {
		QName method = DocumentHelper.createQName(request.getMethod(),NS_CMC);
		ServerConnection connection = getServerConnection(request.getState());
		BIBusEnvelope SOAPEnvelope = executeSOAPRequest(connection, CONTENT_MANAGER_CACHE_SOAP_ACTION, method, request);
		return new SOAPResponse(request.getState(), SOAPEnvelope);
	}
	
	/**
	 * Same path as the overload above, but the state, arguments and affinity come from the caller
	 * instead of a request object.
	 */
	public SOAPResponse executeRequest(String sMethod, INorbeviaViewerState state, IArgumentMarshaller[] aArguments, String sAffinity) throws NorbeviaViewerException {
		QName method = DocumentHelper.createQName(sMethod,NS_CMC);
		ServerConnection connection = getServerConnection(state);
		BIBusEnvelope SOAPEnvelope = executeSOAPRequest(connection, CONTENT_MANAGER_CACHE_SOAP_ACTION, method, state, aArguments, sAffinity);
		return new SOAPResponse(state, SOAPEnvelope);
	}
}
