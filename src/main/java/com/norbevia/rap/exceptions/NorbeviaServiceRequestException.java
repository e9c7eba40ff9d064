package com.norbevia.rap.exceptions;

/**
 * This exception can carry either a message and cause, or an arbitrary object for building an
 * action response.
 */
public class NorbeviaServiceRequestException extends ActionException {
	private Object customValue;
	public static final long serialVersionUID = 0L;

	/**
	 * Creates a new NorbeviaServiceRequestException.
	 */
	public NorbeviaServiceRequestException() {
		super();
	}

	/**
	 * Creates a new NorbeviaServiceRequestException with an associated String message.
	 * 
	 * @param s
	 *            Message string used to describe exception
	 */
	public NorbeviaServiceRequestException(String s) {
		super(s);
	}

	/**
	 * Creates a new NorbeviaServiceRequestException with an associated Throwable cause.
	 * 
	 * @param cause
	 *            Throwable cause representing this exception
	 */
	public NorbeviaServiceRequestException(Throwable cause) {
		super(cause);
	}

	/**
	 * Creates a new NorbeviaServiceRequestException with an associated String message and Throwable cause.
	 * 
	 * @param s
	 *            Message string used to describe exception
	 * @param cause
	 *            Throwable cause representing this exception
	 */
	public NorbeviaServiceRequestException(String s, Throwable cause) {
		super(s, cause);
	}

	/**
	 * Creates a new NorbeviaServiceRequestException with an arbitrary Object.
	 * 
	 * @param customObject
	 *            an arbitrary object that may be used to construct an action response
	 */
	public NorbeviaServiceRequestException(Object customObject) {
		super();
		customValue = customObject;
	}

	/**
	 * Get a custom value associated with the exception
	 * 
	 * @return the custom value
	 */
	public Object getCustomValue() {
		return customValue;
	}

}
