/*
 * Defines what every viewer action provides: it is initialized with a state and service factory,
 * can carry headers, and executes to produce a SOAP response. The constants name request affinity
 * levels.
 */
package com.norbevia.viewer.action;

import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.model.SOAPResponse;

import javax.mail.internet.InternetHeaders;

public interface INorbeviaViewerAction
{
	public abstract SOAPResponse execute() throws NorbeviaViewerException;

	public abstract void initialize(INorbeviaViewerState state, NorbeviaViewerServiceFactory serviceFactory);

	public abstract void setHeaders(InternetHeaders headers);

	public abstract InternetHeaders getHeaders();

	/**
	 * GetTransientsAction passes this value as the affinity of its getParameters request.
	 */
	public final static String NORBEVIA_VIEWER_ACTION_HIGH_AFFINITY = "high";
	public final static String NORBEVIA_VIEWER_ACTION_ABSOLUTE_AFFINITY = "absolute";
	public final static String NORBEVIA_VIEWER_ACTION_SESSION_AFFINITY = "session";
	public final static String NORBEVIA_VIEWER_ACTION_CONTROL_AFFINITY = "control";
}
