package com.adobe.dxml.common.status;

/**
 * Outcome of an API call: the HTTP status code and a message for the client.
 */
public class Status {

	/**
	 * Also used as the HTTP status code of the answer, not only in the body.
	 */
	private int code;

	private String message;

	public Status(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}
}
