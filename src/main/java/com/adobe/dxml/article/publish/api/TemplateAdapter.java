package com.adobe.dxml.article.publish.api;

import com.adobe.dxml.article.publish.util.DoxUtils;

import io.swagger.model.Template;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converter for converting between AEM templates and DXML model objects
 */
public class TemplateAdapter {

	private static final Logger LOG = LoggerFactory.getLogger(TemplateAdapter.class);

	/**
	 * Converts an AEM template into a Dox template
	 *
	 * @param resource Resource for template to be converted.
	 * @return Dox template
	 */
	public static Template adapt(Resource resource) {
		// If the resource cannot adapt to an AEM template, the overload receives null and fails on
		// getPath.
		return adapt(resource.adaptTo(com.day.cq.wcm.api.Template.class));
	}

	/**
	 * Converts an AEM template into a Dox template
	 *
	 * @param aemTemplate Template to be converted.
	 * @return Dox template
	 */
	public static Template adapt(com.day.cq.wcm.api.Template aemTemplate) {
		Template template = new Template();
		template.setPath(aemTemplate.getPath());
		template.setTitle(aemTemplate.getTitle());
		template.setDescription(aemTemplate.getDescription());
		template.setType(getTemplateType(aemTemplate));

		return template;
	}

	/**
	 * Resolve the Dox template type from the html token injected onto the template.
	 *
	 * @param template The template to resolve.
	 * @return The type of template enum for this template resource or Unknown.
	 */
	public static Template.TypeEnum getTemplateType(com.day.cq.wcm.api.Template template) {
		// Only the first component found with a token decides the type; a template with no such
		// component is UNKNOWN.
		Resource component = DoxUtils.findResourceWithTokenByTraversal(template.adaptTo(Resource.class));
		if (null == component) {
			return Template.TypeEnum.UNKNOWN;
		}

		ValueMap map = component.getValueMap();
		String html;
		if (map.containsKey(DoxApiConstants.INJECTION_REPLACEMENT_TOKEN_HTML_PROPERTY)) {
			html = map.get(DoxApiConstants.INJECTION_REPLACEMENT_TOKEN_HTML_PROPERTY, String.class);
			// Order of checks matters: html holding both the article and section tokens is typed
			// ARTICLE, since article is tested first.
			if (StringUtils.isNotBlank(html)) {
				if (html.contains(DoxApiConstants.INJECTION_REPLACEMENT_TOKEN_ARTICLE_HTML)) {
					return Template.TypeEnum.ARTICLE;
				} else if (html.contains(DoxApiConstants.INJECTION_REPLACEMENT_TOKEN_SECTION_HTML)) {
					return Template.TypeEnum.SECTION;
				} else if (html.contains(DoxApiConstants.INJECTION_REPLACEMENT_TOKEN_CATEGORY_HTML)) {
					return Template.TypeEnum.CATEGORY;
				}
			}
		}

		// Reached when the text property is absent, blank or holds none of the three tokens.
		return Template.TypeEnum.UNKNOWN;
	}
}
