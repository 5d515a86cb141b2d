package io.swagger.model;

/**
 * Body of a page create or update request.
 */
public class ApiPageRequest {

	/**
	 * Parsed from the multipart form field named json.
	 */
	private Page page;

	public Page getPage() {
		return page;
	}
}
