/*
 * Static factories for Status objects with fixed HTTP codes 200, 201, 412 and 500; each passes the
 * message through unchanged.
 */
package com.adobe.dxml.common.status;

public class StatusUtils {

	public static Status getStatus200(String message) {
		return new Status(200, message);
	}

	public static Status getStatus201(String message) {
		return new Status(201, message);
	}

	public static Status getStatus412(String message) {
		return new Status(412, message);
	}

	public static Status getStatus500(String message) {
		return new Status(500, message);
	}
}
