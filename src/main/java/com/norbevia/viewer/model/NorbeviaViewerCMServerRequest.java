package com.norbevia.viewer.model;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;

/**
 * 
 * 
 * Defines all of the requests (methods) that are specific to the content
 * manager server.
 * 
 * 
 */
public abstract class NorbeviaViewerCMServerRequest extends SOAPRequest 
    																implements INorbeviaViewerRequest {

	/**
	 * Execute a request through the dispatcher.
	 * 
	 * @param javascriptMethod
	 *            The name of the request function that was called.
	 * @param state
	 *            The contents of the viewer state attributes that were passed to
	 *            the action within the request.
	 * @param argMarshallers
	 *            Used to marshal the arguments to the request.
	 * @param requestAffinity
	 *            The Conversation Affinity under which we want the request to run.
	 * @return The SOAP Response object returned from the Norbevia server.
	 *
	 * @exception NorbeviaViewerException when errors are encountered.
	 */
	abstract public SOAPResponse executeV1Request(String javascriptMethod, INorbeviaViewerState state, IArgumentMarshaller[] argMarshallers, String requestAffinity) throws NorbeviaViewerException;

		/**
	 * This will cache the passed in Stored State on the content store.
	 * 
	 * @param state
	 *            The state of the viewer.
	 * @param storedStateName
	 *            The name of the stored state.
	 * @param storedState
	 *            The stored state to cache.
	 * @exception CommandExecutionException
	 *                when errors are encountered.
	 */
	abstract public void cacheState(INorbeviaViewerState state, String storedStateName, String storedState) throws CommandExecutionException;

	/**
	 * This will add a new runtime state (consisting of a request, response, or
	 * stored state) to the Content Manager.
	 * 
	 * @param state
	 *            The state of the viewer.
	 * @param stateName
	 *            The runtime state name. This is typically one of the following: <list>
	 *            <li> request </li>
	 *            <li> storedState </li>
	 *            <li> response </li>
	 *            </list>
	 * @param stateValue
	 *            The runtime state value. This represents a string containing the
	 *            data represented by the runtime state document.
	 * @return SOAPResponse SOAP response object returned from the Norbevia server.
	 * @exception NorbeviaViewerException
	 *                when errors are encountered.
	 */
	abstract public SOAPResponse addRuntimeState(INorbeviaViewerState state,
			String m_saTS, String stateName, String stateValue)
			throws NorbeviaViewerException;
	
	/**
	 * This will delete the resource pointed to by the Search Path.
	 * 
	 * @param state
	 *            The state of the viewer.
	 * @param wantLogAuditTrail
	 *            If true, log the audit trail for the attempted delete
	 *            operation.
	 * @param wantLogAuditTrailSpecification
	 *            If true, log the audit trail specification for the report
	 *            specification subject of this request.
	 * @return SOAPResponse The SOAP reponse object returned from the Norbevia
	 *         server.
	 * @exception NorbeviaViewerException
	 *                when errors are encountered.
	 */
	abstract public SOAPResponse delete(INorbeviaViewerState state, String waitForConversation, String affinity, boolean wantLogAuditTrail, boolean wantLogAuditTrailSpecification) throws NorbeviaViewerException;

}
