/*
 * API response that carries the list of templates next to the inherited status, serialized as
 * JSON.
 */
package io.swagger.model;

import com.adobe.dxml.common.response.ApiResponse;

import java.util.List;

public class ApiTemplateResponse extends ApiResponse {

	private List<Template> templates;

	public void setTemplates(List<Template> templates) {
		this.templates = templates;
	}
}
