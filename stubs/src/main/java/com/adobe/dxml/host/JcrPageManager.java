// Stand-in for the host server's page manager (not to be had here): pages and templates over the JCR repository.
package com.adobe.dxml.host;

import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.PageManager;
import com.day.cq.wcm.api.Template;
import com.day.cq.wcm.api.WCMException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

public class JcrPageManager implements PageManager {

	private final ResourceResolver resolver;

	public JcrPageManager(ResourceResolver resolver) {
		this.resolver = resolver;
	}

	@Override
	public Page getPage(String path) {
		Resource resource = resolver.getResource(path);
		return resource == null ? null : resource.adaptTo(Page.class);
	}

	@Override
	public Page create(String parentPath, String name, String template, String title) throws WCMException {
		try {
			Session session = resolver.adaptTo(Session.class);
			Node parent = session.getNode(parentPath);
			if (parent.hasNode(name)) {
				throw new WCMException("Page already exists: " + parent.getPath() + "/" + name, null);
			}
			Node page = parent.addNode(name, "cq:Page");
			Node content = copy(session.getNode(template + "/jcr:content"), page);
			content.setProperty("cq:template", template);
			content.setProperty("jcr:title", title);
			session.save();
			return getPage(page.getPath());
		} catch (RepositoryException e) {
			throw new WCMException("Unable to create page " + name + " under " + parentPath, e);
		}
	}

	/** Copies the node, its properties and its subtree under the parent. */
	private static Node copy(Node source, Node parent) throws RepositoryException {
		Node copy = parent.addNode(source.getName(), source.getPrimaryNodeType().getName());
		for (PropertyIterator properties = source.getProperties(); properties.hasNext();) {
			Property property = properties.nextProperty();
			if (property.getDefinition().isProtected()) {
				continue;
			}
			if (property.isMultiple()) {
				copy.setProperty(property.getName(), property.getValues());
			} else {
				copy.setProperty(property.getName(), property.getValue());
			}
		}
		for (NodeIterator children = source.getNodes(); children.hasNext();) {
			copy(children.nextNode(), copy);
		}
		return copy;
	}

	/**
	 * The shallow argument is ignored in this stub and the whole page subtree is removed, unlike
	 * AEM's PageManager, where a shallow delete removes only the page's content and keeps its
	 * child pages.
	 */
	@Override
	public void delete(Page page, boolean shallow, boolean autoSave) throws WCMException {
		if (page == null) {
			throw new WCMException("No page to delete", null);
		}
		try {
			Session session = resolver.adaptTo(Session.class);
			session.removeItem(page.getPath());
			if (autoSave) {
				session.save();
			}
		} catch (RepositoryException e) {
			throw new WCMException("Unable to delete page " + page.getPath(), e);
		}
	}

	@Override
	public Collection<Template> getTemplates(String parentPath) {
		List<Template> templates = new ArrayList<>();
		Iterator<Resource> found = resolver.findResources("SELECT * FROM [cq:Template]", Query.JCR_SQL2);
		while (found.hasNext()) {
			Resource resource = found.next();
			String[] allowedPaths = resource.getValueMap().get("allowedPaths", String[].class);
			if (allowedPaths == null || Arrays.stream(allowedPaths).anyMatch(parentPath::matches)) {
				templates.add(resource.adaptTo(Template.class));
			}
		}
		return templates;
	}

	/** A cq:Page resource; its title is the jcr:title of its jcr:content. */
	public static class JcrPage implements Page {

		private final Resource resource;

		public JcrPage(Resource resource) {
			this.resource = resource;
		}

		@Override
		public String getPath() {
			return resource.getPath();
		}

		@Override
		public String getTitle() {
			Resource content = resource.getChild("jcr:content");
			return content == null ? null : content.getValueMap().get("jcr:title", String.class);
		}
	}

	/** A cq:Template resource; it adapts to that resource. */
	public static class JcrTemplate implements Template {

		private final Resource resource;

		public JcrTemplate(Resource resource) {
			this.resource = resource;
		}

		@Override
		public String getPath() {
			return resource.getPath();
		}

		@Override
		public String getTitle() {
			return resource.getValueMap().get("jcr:title", String.class);
		}

		@Override
		public String getDescription() {
			return resource.getValueMap().get("jcr:description", String.class);
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T> T adaptTo(Class<T> type) {
			return type == Resource.class ? (T) resource : resource.adaptTo(type);
		}
	}
}
