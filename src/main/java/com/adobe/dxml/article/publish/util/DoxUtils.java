/*
 * Static helpers that search the JCR repository: one runs a JCR-SQL2 query for pages under a path
 * that use a given template and maps them to API page objects, and two others find the first
 * resource holding a replacement token, either by a full-text query or by walking the resource
 * tree. In the traversal, a resource holds a token when its text property contains one of three
 * placeholder strings or when it has a replacementTokenField property. Caller values are spliced
 * into fixed query strings after escaping quotes and brackets.
 */
package com.adobe.dxml.article.publish.util;

import io.swagger.model.Page;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DoxUtils {

	private static final Logger LOG = LoggerFactory.getLogger(DoxUtils.class);

	private static final String QUERY_PATH_TOKEN = "{PATH}";

	private static final String QUERY_TEMPLATE_TOKEN = "{TEMPLATE}";

	/**
	 * Matches any descendant of the path whose text contains one of the placeholders or whose
	 * replacementTokenField equals 'text'; unlike the traversal, it needs that field's value to be
	 * text, not just present.
	 */
	private static final String RESOURCE_TOKEN_QUERY = "SELECT * FROM [nt:base] AS s WHERE ISDESCENDANTNODE([" + QUERY_PATH_TOKEN
			+ "]) AND (CONTAINS(s.text, '$article.html$') OR CONTAINS(s.text, '$category.html$') OR CONTAINS(s.text, '$section.html$') OR [replacementTokenField] = 'text')";

	private static final String PAGES_BY_TEMPLATE_QUERY = "SELECT * FROM [cq:Page] AS s WHERE ISDESCENDANTNODE([" + QUERY_PATH_TOKEN + "]) AND s.[jcr:content/cq:template]='"
			+ QUERY_TEMPLATE_TOKEN + "'";

	public static List<Page> findPagesByTemplate(ResourceResolver resourceResolver, String template, String path) throws RepositoryException {
		List<Page> pages = new ArrayList<>();
		Session session = resourceResolver.adaptTo(Session.class);
		QueryManager queryManager = session.getWorkspace().getQueryManager();
		// single quotes in the template are doubled so it stays inside the string literal
		String userQuery = PAGES_BY_TEMPLATE_QUERY.replace(QUERY_TEMPLATE_TOKEN, template.replace("'", "''")).replace(QUERY_PATH_TOKEN, escapeBracketedPath(path));
		LOG.debug("Finding pages by template query: '{}'", userQuery);
		Query query = queryManager.createQuery(userQuery, "JCR-SQL2");
		QueryResult res = query.execute();
		NodeIterator nodes = res.getNodes();
		// Pages come back in query result order, with path and title copied from each page.
		while (nodes.hasNext()) {
			Node node = nodes.nextNode();
			com.day.cq.wcm.api.Page aemPage = resourceResolver.getResource(node.getPath()).adaptTo(com.day.cq.wcm.api.Page.class);
			Page page = new Page();
			page.setPath(aemPage.getPath());
			page.setTitle(aemPage.getTitle());
			pages.add(page);
		}
		return pages;
	}

	public static Resource findResourceWithToken(ResourceResolver resourceResolver, Resource resource) throws RepositoryException {

		Session session = resourceResolver.adaptTo(Session.class);
		QueryManager queryManager = session.getWorkspace().getQueryManager();
		String userQuery = RESOURCE_TOKEN_QUERY.replace(QUERY_PATH_TOKEN, escapeBracketedPath(resource.getPath()));
		LOG.debug("Finding token by query: '{}'", userQuery);
		Query query = queryManager.createQuery(userQuery, "JCR-SQL2");
		QueryResult res = query.execute();
		NodeIterator nodes = res.getNodes();
		// Only the first hit is returned, or null when the query finds nothing.
		if (nodes.hasNext()) {
			Node node = nodes.nextNode();
			return resourceResolver.getResource(node.getPath());
		}
		return null;
	}

	public static Resource findResourceWithTokenByTraversal(Resource resource) {
		List<Resource> matches = new ArrayList<Resource>();
		try {
			// The whole tree is walked before picking the first match, so the result is the
			// resource itself if it has a token, otherwise the first match in depth-first child
			// order; a repository error yields null.
			findResourceWithTokenByTraversal(resource, matches);
			return matches.size() >= 1 ? matches.get(0) : null;
		} catch (RepositoryException e) {
			return null;
		}
	}

	/**
	 * Pre-order: a resource is added before any of its descendants, and every matching resource in
	 * the subtree is collected.
	 */
	public static void findResourceWithTokenByTraversal(Resource resource, List<Resource> matches) throws RepositoryException {
		if (hasToken(resource)) {
			matches.add(resource);
		}
		for (Resource child : resource.getChildren()) {
			findResourceWithTokenByTraversal(child, matches);
		}
	}

	private static boolean hasToken(Resource resource) {
		if (resource != null) {
			ValueMap valueMap = resource.getValueMap();
			return hasFirstTimeToken(valueMap) || hasTokenMarker(valueMap);
		} else {
			return false;
		}
	}

	private static boolean hasFirstTimeToken(ValueMap valueMap) {
		if (valueMap.containsKey("text")) {
			String value = valueMap.get("text", String.class);
			if (value.contains("$article.html$") || value.contains("$section.html$") || value.contains("$category.html$")) {
				return true;
			}
		}
		return false;
	}

	// closing brackets in a path are doubled so it stays inside the bracketed name
	private static String escapeBracketedPath(String path) {
		return path == null ? null : path.replace("]", "]]");
	}

	private static boolean hasTokenMarker(ValueMap valueMap) {
		// Only the property's presence counts here, whatever its value.
		if (valueMap.containsKey("replacementTokenField")) {
			return true;
		}
		return false;
	}
}
