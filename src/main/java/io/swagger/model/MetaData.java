package io.swagger.model;

import java.util.List;

/**
 * Page metadata: tag ids set on the page.
 */
public class MetaData {

	private List<String> tags;

	public List<String> getTags() {
		return tags;
	}
}
