/*
 * Sends calls to the content manager service. Each executeRequest qualifies the method name with
 * NS_CM and gets a connection from getConnection. It posts the call with the content manager SOAP
 * action and wraps the reply in a CMServerResponse. The constructor rejects a null URL, so the
 * server URL is set before any call.
 */
package com.norbevia.viewer.model;

import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.http.StandaloneServerConnection;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.transport.DispatcherConnectionManager;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;

import java.net.URL;

import org.dom4j.DocumentHelper;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * This class will manage the server interaction with content manager.
 */
public class CMServerRequest extends SOAPRequest implements INorbeviaViewerRequest {
	public static final Namespace NS_CM = Namespace.get("cm1", "http://developer.norbevia.com/schemas/contentManagerService/1");

	/**
	 * Method local names that callers can pass in; executeRequest accepts any name and does not
	 * check it against these.
	 */
	public static final String QUERY_MULTIPLE_METHOD = "queryMultiple";
	public static final String QUERY_METHOD = "query";
	public static final String UPDATE_METHOD = "update";
	public static final String DELETE_METHOD = "delete";
	public static final String ADD_ANNOTATIONS_METHOD = "addAnnotations";

	/**
	 * The constructor gobbles the serverURL. It doesn't attempt to validate the
	 * uri but it is non-null
	 * 
	 * @param serverURL
	 */
	public CMServerRequest(URL serverURL) {
		if (serverURL == null)
			throw new NullPointerException();

		setServerURL(serverURL);
	}

	/**
	 * Picks the connection for one call; only the dispatcher-managed branch registers the
	 * connection with the state for cleanup.
	 */
	private ServerConnection getConnection(INorbeviaViewerState state) {
		ServerConnection connection = null;

		// In masters mode a new StandaloneServerConnection to localhost on port 9300 is built and
		// is not added to the cleanup list.
		if (NorbeviaViewerDispatcherHandlerState.isMasters())
			connection = new StandaloneServerConnection("localhost", 9300, false);
		else {
			connection = DispatcherConnectionManager.getContentManagerConnection();
			// Adding the pooled connection to the state's cleanup list gives its release to the
			// state rather than to this request.
			state.addToCleanupList(connection);
		}
		return connection;
	}

	/**
	 * The returned CMServerResponse holds the same state the request carried, so later property
	 * lookups use that state.
	 */
	public SOAPResponse executeRequest(NorbeviaViewerRequest request) throws NorbeviaViewerException {
		QName method = DocumentHelper.createQName(request.getMethod(),NS_CM);
		ServerConnection connection = getConnection(request.getState());
		BIBusEnvelope SOAPEnvelope = executeSOAPRequest(connection, CONTENT_MANAGER_SOAP_ACTION, method, request);
		return new CMServerResponse(request.getState(), SOAPEnvelope);
	}

	public SOAPResponse executeRequest(String sMethod, INorbeviaViewerState state, IArgumentMarshaller[] aArguments, String sAffinity) throws NorbeviaViewerException {
		QName method = DocumentHelper.createQName(sMethod,NS_CM);
		ServerConnection connection = getConnection(state);
		BIBusEnvelope SOAPEnvelope = executeSOAPRequest(connection, CONTENT_MANAGER_SOAP_ACTION, method, state, aArguments, sAffinity);
		return new CMServerResponse(state, SOAPEnvelope);
	}

}
