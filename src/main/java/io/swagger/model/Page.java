/*
 * Data holder that is filled from the request JSON and also sent back in responses. Only path and
 * title have setters; every other field arrives through deserialization.
 */
package io.swagger.model;

import com.adobe.dxml.common.dto.Tag;

import java.util.List;

/**
 * A DXML page: where it lives, the template it is made from and what is published into it.
 */
public class Page {

	private String path;

	private String name;

	private String template;

	private String title;

	private String html;

	private List<Content> content;

	/**
	 * Structured namespace and path pairs, next to the plain tag id strings in metaData; the tests
	 * show that either one ends up as the page's cq:tags.
	 */
	private List<Tag> tags;

	private MetaData metaData;

	/**
	 * Names of sibling pages in the wanted order; a name with no matching page may appear, and the
	 * request still succeeds.
	 */
	private List<String> siblingOrder;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public String getTemplate() {
		return template;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getHtml() {
		return html;
	}

	public List<Content> getContent() {
		return content;
	}

	public List<Tag> getTags() {
		return tags;
	}

	public MetaData getMetaData() {
		return metaData;
	}

	public List<String> getSiblingOrder() {
		return siblingOrder;
	}
}
