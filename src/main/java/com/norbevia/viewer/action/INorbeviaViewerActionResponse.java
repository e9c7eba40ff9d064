package com.norbevia.viewer.action;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.INorbeviaViewerState;

/**
 * INorbeviaViewerActionResponse defines the state and behavior required for an action response. 
 *
 */
public interface INorbeviaViewerActionResponse extends INorbeviaViewerState{

	/**
	 * return report output in detail form (instead of a document)
	 * 
	 * @throws NorbeviaViewerException
	 */
	public StringBuilder getDetailOutput() throws NorbeviaViewerException;
	
	/**
	 * place report output in detail form (instead of a document)
	 * 
	 * @throws NorbeviaViewerException
	 */
	public void getDetailOutput(StringBuilder result) throws NorbeviaViewerException;

	/**
	 * Lets a caller test for detail output before asking for it through either form of
	 * getDetailOutput.
	 */
	public boolean hasDetailOutput() throws NorbeviaViewerException;

	public String getStatus();

	/**
	 * The state of the response itself.
	 */
	public INorbeviaViewerState getCurrentState();

	/**
	 * The state of the request the response answers.
	 */
	public INorbeviaViewerState getOriginalState();

	public String[] getAvailableSecondaryRequests();

	public String getContentFormat();

	public String getReRunObj();

	public String getReportVersion();

	public BIBusEnvelope getInitialBusEnvelope();

	public boolean isConversationComplete();

	/**
	 * Returned as a String, alongside getStatus and isConversationComplete, for the caller to
	 * carry forward.
	 */
	public String getStateData();

}
