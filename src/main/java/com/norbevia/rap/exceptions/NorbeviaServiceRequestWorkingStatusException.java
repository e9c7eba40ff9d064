/*
 * Carries a SOAPResponse inside a service request exception by handing it to the superclass
 * constructor when built.
 */
package com.norbevia.rap.exceptions;

import com.norbevia.viewer.model.SOAPResponse;

public class NorbeviaServiceRequestWorkingStatusException extends NorbeviaServiceRequestException {
	public static final long serialVersionUID = 0L;
	public NorbeviaServiceRequestWorkingStatusException(SOAPResponse o) {
		super(o);
	}
}
