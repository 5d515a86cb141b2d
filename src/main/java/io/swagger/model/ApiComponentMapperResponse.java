/*
 * API response that carries the component mapper config string next to the inherited status.
 */
package io.swagger.model;

import com.adobe.dxml.common.response.ApiResponse;

public class ApiComponentMapperResponse extends ApiResponse {

	private String config;

	public void setConfig(String config) {
		this.config = config;
	}
}
