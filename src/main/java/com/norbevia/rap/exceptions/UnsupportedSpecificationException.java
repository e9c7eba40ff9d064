package com.norbevia.rap.exceptions;

/**
 * This extends Exception directly rather than ActionException, so handlers for ActionException do
 * not catch it.
 */
public class UnsupportedSpecificationException extends Exception {
	private Object customValue;
	public static final long serialVersionUID = 0L;
	
	/**
	 * Creates a new UnsupportedSpecificationException.
	 */
	public UnsupportedSpecificationException() {
		super();
	}

	/**
	 * Creates a new UnsupportedSpecificationException with an associated String message.
	 * 
	 * @param s
	 *            Message string used to describe exception
	 */
	public UnsupportedSpecificationException(String s) {
		super(s);
	}

	/**
	 * Creates a new UnsupportedSpecificationException with an associated Throwable cause.
	 * 
	 * @param cause
	 *            Throwable cause representing this exception
	 */
	public UnsupportedSpecificationException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * Creates a new UnsupportedSpecificationException with an associated String message and Throwable cause.
	 * 
	 * @param s
	 *            Message string used to describe exception
	 * @param cause
	 *            Throwable cause representing this exception
	 */
	public UnsupportedSpecificationException(String s, Throwable cause) {
		super(s, cause);
	}

	/**
	 * Creates a new UnsupportedSpecificationException with an arbitrary Object.
	 * 
	 * @param customObject
	 *            an arbitrary object that may be used to construct an action response
	 */
	public UnsupportedSpecificationException(Object customObject) {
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
