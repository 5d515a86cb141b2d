/*
 * String keys shared by the Dox page and template code: request parameter names, the multipart
 * JSON field name, and the tokens TemplateAdapter looks for in a component's HTML property to
 * classify a template.
 */
package com.adobe.dxml.article.publish.api;

/**
 * Constants for the Dox API
 */
public class DoxApiConstants {

	public static final String MULTIPART_FORM_FIELD_JSON = "json";

	public static final String INJECTION_REPLACEMENT_TOKEN_ARTICLE_HTML = "$article.html$";
	public static final String INJECTION_REPLACEMENT_TOKEN_CATEGORY_HTML = "$category.html$";
	public static final String INJECTION_REPLACEMENT_TOKEN_SECTION_HTML = "$section.html$";
	public static final String INJECTION_REPLACEMENT_TOKEN_HTML_PROPERTY = "text";
	/**
	 * DoxPageService sets this property to the HTML property's name whenever it writes HTML or a
	 * replacement container.
	 */
	public static final String INJECTION_REPLACEMENT_TOKEN_MARKER_PROPERTY = "replacementTokenField";

	public static final String TEMPLATE_TYPE_PROPERTY = "templateType";

	public static final String REQUEST_PARAM_PATH = "path";
	public static final String REQUEST_PARAM_TEMPLATE = "template";

}
