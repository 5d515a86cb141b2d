package com.adobe.fmdita.exception;

/**
 * Checked failure of an application step; the API servlets answer it with a 500.
 */
public class ApplicationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The cause's message is appended to the client message in the 500 answer.
	 */
	public ApplicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
