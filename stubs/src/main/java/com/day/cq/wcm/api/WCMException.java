// Stand-in for the host server's page API (not to be had here).
package com.day.cq.wcm.api;

public class WCMException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Only constructor here; the real WCMException also takes a message alone.
	 */
	public WCMException(String message, Throwable cause) {
		super(message, cause);
	}
}
