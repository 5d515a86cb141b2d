package com.adobe.fmdita.exception;

/**
 * An invalid API request; the API servlets answer it with a 400.
 */
public class DoxApiException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is sent to the client as is, for example "name is required".
	 */
	public DoxApiException(String message) {
		super(message);
	}
}
