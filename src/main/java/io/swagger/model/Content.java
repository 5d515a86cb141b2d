package io.swagger.model;

import java.util.Map;

/**
 * A component to publish: its resource type and its attributes.
 */
public class Content {

	/**
	 * A Sling resource type, for example core/wcm/components/text/v2/text.
	 */
	private String type;

	/**
	 * Values may be nested objects or null.
	 */
	private Map<String, Object> attrs;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Map<String, Object> getAttrs() {
		return attrs;
	}

	public void setAttrs(Map<String, Object> attrs) {
		this.attrs = attrs;
	}
}
