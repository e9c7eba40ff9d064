/*
 * Checked exception type whose four constructors pass an optional message and cause straight to
 * Exception.
 */
package com.norbevia.rap.exceptions;

public class ActionException extends Exception {
	public static final long serialVersionUID = 0L;

	public ActionException() {
	}

	public ActionException(String message) {
		super(message);
	}

	public ActionException(Throwable cause) {
		super(cause);
	}

	public ActionException(String message, Throwable cause) {
		super(message, cause);
	}
}
