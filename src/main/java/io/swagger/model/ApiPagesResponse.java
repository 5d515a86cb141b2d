/*
 * API response that carries a list of pages next to the inherited status.
 */
package io.swagger.model;

import com.adobe.dxml.common.response.ApiResponse;

import java.util.List;

public class ApiPagesResponse extends ApiResponse {

	private List<Page> pages;

	public void setPages(List<Page> pages) {
		this.pages = pages;
	}
}
