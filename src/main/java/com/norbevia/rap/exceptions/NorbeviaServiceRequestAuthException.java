package com.norbevia.rap.exceptions;

import com.norbevia.viewer.controller.NorbeviaViewerException;

/**
 * A service request exception built from a NorbeviaViewerException, kept distinct for catch clauses.
 */
public class NorbeviaServiceRequestAuthException extends NorbeviaServiceRequestException {
	public static final long serialVersionUID = 0L;
	
	public NorbeviaServiceRequestAuthException(NorbeviaViewerException ex) {
		super(ex);
	}
}
