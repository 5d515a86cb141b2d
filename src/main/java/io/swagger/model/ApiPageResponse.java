/*
 * API response that carries one page next to the inherited status.
 */
package io.swagger.model;

import com.adobe.dxml.common.response.ApiResponse;

public class ApiPageResponse extends ApiResponse {

	private Page page;

	public void setPage(Page page) {
		this.page = page;
	}
}
