package com.adobe.fmdita.exception;

/**
 * Something the request names does not exist; the API servlets answer it with a 404.
 */
public class GuidesException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so handlers may throw it anywhere; its message becomes the 404 message.
	 */
	public GuidesException(String message) {
		super(message);
	}
}
