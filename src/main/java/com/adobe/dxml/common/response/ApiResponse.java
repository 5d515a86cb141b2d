package com.adobe.dxml.common.response;

import com.adobe.dxml.common.status.Status;

/**
 * Base of every API response model; serialized as {"status":{"code":..,"message":..}, ...}.
 */
public class ApiResponse {

	/**
	 * The API servlet base takes the HTTP status from this code, so it has to be set.
	 */
	private Status status;

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}
}
