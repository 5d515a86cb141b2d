package com.adobe.dxml.common.dto;

/**
 * A tag sent with a page: its namespace and its path inside that namespace.
 */
public class Tag {

	/**
	 * Joined with the path as namespace:path by DoxTagService.formatTag.
	 */
	private String namespace;

	private String path;

	public String getNamespace() {
		return namespace;
	}

	public String getPath() {
		return path;
	}
}
