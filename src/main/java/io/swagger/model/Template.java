package io.swagger.model;

/**
 * A template usable for DXML pages.
 */
public class Template {

	/**
	 * The kind of page a template makes, told by the token its token component holds.
	 */
	public enum TypeEnum {
		ARTICLE, SECTION, CATEGORY, UNKNOWN
	}

	private String path;

	private String title;

	private String description;

	/**
	 * Gson writes this as the enum name, for example "ARTICLE".
	 */
	private TypeEnum type;

	public void setPath(String path) {
		this.path = path;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setType(TypeEnum type) {
		this.type = type;
	}
}
