/*
 * Lists the page templates allowed under a repository path and keeps only those whose content tree
 * carries a replacement token, converting each kept one to the API template model; the template
 * API servlet calls isValidTemplatePath first and then findAllowedTemplatesByPath.
 */
package com.adobe.dxml.article.publish.service;

import com.adobe.dxml.article.publish.api.TemplateAdapter;
import com.adobe.dxml.article.publish.util.DoxUtils;
import com.day.cq.wcm.api.PageManager;

import io.swagger.model.Template;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DXML template service. Used to query for templates matching a set of requirements.
 *
 */
@Component(service = DoxTemplateService.class)
public class DoxTemplateService {

	private final Logger LOG = LoggerFactory.getLogger(DoxTemplateService.class);

	public List<Template> findAllowedTemplatesByPath(SlingHttpServletRequest req, String path) {

		List<Template> templates = new ArrayList<Template>();

		ResourceResolver resourceResolver = req.getResourceResolver();
		PageManager pageManager = resourceResolver.adaptTo(PageManager.class);
		// The page manager decides which templates are allowed at the path; a template with no
		// token resource anywhere below it is dropped, so an empty list can come back even when
		// templates exist.
		Collection<com.day.cq.wcm.api.Template> allTemplatesForPath = pageManager.getTemplates(path);

		for (com.day.cq.wcm.api.Template template : allTemplatesForPath) {
			if (DoxUtils.findResourceWithTokenByTraversal(template.adaptTo(Resource.class)) != null) {
				templates.add(TemplateAdapter.adapt(template));
			}
		}
		return templates;
	}

	public boolean isValidTemplatePath(String path, Session session) throws RepositoryException {
		return session.nodeExists(path);
	}

}
