package com.adobe.dxml.article.publish.service;

import com.adobe.dxml.article.publish.api.DoxApiConstants;
import com.adobe.dxml.article.publish.util.ComponentDeserializer;
import com.adobe.dxml.article.publish.util.DoxUtils;
import com.adobe.dxml.common.dto.Tag;
import com.adobe.dxml.common.status.StatusUtils;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.exception.DoxApiException;
import com.adobe.fmdita.service.DoxTagService;
import com.day.cq.wcm.api.PageManager;
import com.day.cq.wcm.api.WCMException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.swagger.model.ApiPageRequest;
import io.swagger.model.ApiPageResponse;
import io.swagger.model.ApiPagesResponse;
import io.swagger.model.Content;
import io.swagger.model.MetaData;
import io.swagger.model.Page;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = DoxPageService.class)
public class DoxPageService {
	/**
	 * The logger is named after DoxTemplateService, so this class's messages appear under that
	 * name.
	 */
	private final Logger LOG = LoggerFactory.getLogger(DoxTemplateService.class);
	private static final ApiPageResponse EMPTY_PAGE_RESPONSE = new ApiPageResponse();

	public static final String MESSAGE_PAGE_CREATED = "Page created";
	public static final String MESSAGE_PAGE_UPDATED = "Page updated";
	public static final String MESSAGE_PAGE_NO_TOKEN_FOUND = "Can't update page. No token found";
	public static final String MESSAGE_MISSING_NODES = "Intermediate nodes do not exist";
	public static final String MESSAGE_MISSING_TEMPLATE = "Templates does not exist";

	@Reference
	private DoxComponentMapperService doxComponentMapperService;

	/**
	 * Returns pages created with a given template
	 * 
	 * @param resourceResolver
	 * @param req
	 * @return ApiPagesResponse
	 */
	public ApiPagesResponse getPages(ResourceResolver resourceResolver, SlingHttpServletRequest req) {
		ApiPagesResponse apiResponse = new ApiPagesResponse();
		String path = req.getParameter(DoxApiConstants.REQUEST_PARAM_PATH);
		String template = req.getParameter(DoxApiConstants.REQUEST_PARAM_TEMPLATE);
		try {
			List<Page> pages = DoxUtils.findPagesByTemplate(resourceResolver, template, path);
			apiResponse.setPages(pages);
			apiResponse.setStatus(StatusUtils.getStatus200("Pages"));
		} catch (Exception e) {
			LOG.error("Unable get pages by template: '{}' in path: '{}'", template, path, e);
			throw new DoxApiException("Unable to get pages by template: " + template);
		}
		return apiResponse;
	}

	/**
	 * Deletes a page
	 * 
	 * @param resourceResolver
	 * @param req
	 * @return ApiPagesResponse
	 */
	public ApiPagesResponse deletePage(ResourceResolver resourceResolver, SlingHttpServletRequest req) {
		ApiPagesResponse apiResponse = new ApiPagesResponse();
		String path = req.getParameter(DoxApiConstants.REQUEST_PARAM_PATH);
		try {
			PageManager pageManager = resourceResolver.adaptTo(PageManager.class);
			com.day.cq.wcm.api.Page page = pageManager.getPage(path);
			// Deletes without shallow mode and with auto-save; a missing page makes the call fail
			// and is reported as a DoxApiException.
			pageManager.delete(page, false, true);
			apiResponse.setStatus(StatusUtils.getStatus200("Page delete"));
		} catch (Exception e) {
			LOG.error("Unable to delete page: '{}'", path, e);
			throw new DoxApiException("Unable to delete page: " + path);
		}
		return apiResponse;
	}

	/**
	 * Creates an AEM page if it doesn't exist and sets it's properties, otherwise updates the existing page.
	 *
	 * @param resourceResolver The resource resolver to use for persisting data.
	 * @param pageRequest      The details for the page to be create or updated.
	 * @return Results of the create or update.
	 */
	public ApiPageResponse createPage(ResourceResolver resourceResolver, ApiPageRequest pageRequest) {
		ApiPageResponse apiResponse = EMPTY_PAGE_RESPONSE;
		Page page = pageRequest.getPage();
		try {
			// Existence is checked at path/name; an existing page is updated in place instead of
			// created.
			apiResponse = pageExists(resourceResolver, page) ? handleUpdatePage(resourceResolver, page)
					: handleCreatePage(resourceResolver, page);
		} catch (Exception e) {
			LOG.error("Unable to create AEM page from page request: '{}'", pageRequest, e);
			throw new DoxApiException("Unable to create AEM page for path: " + page.getPath());
		}
		return apiResponse;
	}

	/**
	 * Handles the create aemPage and returns the result to the end user.
	 *
	 * @param resourceResolver The resource resolver to use for AEM updates.
	 * @param page             Details of the aemPage to create.
	 * @return Results of the update operation.
	 */
	protected ApiPageResponse handleCreatePage(ResourceResolver resourceResolver, Page page)
			throws WCMException, RepositoryException {
		ApiPageResponse apiResponse = new ApiPageResponse();
		apiResponse.setPage(page);

		// create aemPage from json aemPage
		try {
			PageManager pageManager = resourceResolver.adaptTo(PageManager.class);
			com.day.cq.wcm.api.Page aemPage = pageManager.create(page.getPath(), page.getName(),
					page.getTemplate(), page.getTitle());
			LOG.debug("Created page: '{}'", aemPage.getPath());

			// Update JCR properties based on page request.
			ApiPageResponse updateResponse = handleUpdatePage(resourceResolver, page);
			// Tags are also handled inside handleUpdatePage when a token component is found, so
			// they can be written twice.
			handleUpdateTags(resourceResolver, page);

			// A 412 from the update (no token found) is answered as it is; the page stays created.
			apiResponse.setStatus(updateResponse.getStatus().getCode() == HttpServletResponse.SC_PRECONDITION_FAILED
					? updateResponse.getStatus() : StatusUtils.getStatus201(MESSAGE_PAGE_CREATED));
		} catch (Exception e) {
			LOG.error("Error setting HTML on new page: '{}'", getAemPagePath(page), e);
			// Failures after creation are reported as a 500 in the response, not thrown, so the
			// created page can remain.
			apiResponse.setStatus(StatusUtils.getStatus500(e.getMessage()));
		}

		return apiResponse;
	}

	/**
	 * Updates cq properties and injected replacement token with HTML.
	 *
	 * @param resourceResolver The resourceResolver to use to perform the the update.
	 * @param page             The page to be updated.
	 * @return A result of the update process.
	 */
	protected ApiPageResponse handleUpdatePage(ResourceResolver resourceResolver, Page page) throws RepositoryException {
		ApiPageResponse apiResponse = new ApiPageResponse();
		apiResponse.setPage(page);

		String aemPagePath = getAemPagePath(page);
		Resource aemPage = resourceResolver.getResource(aemPagePath);
		// If a sibling order list was provided, re-order the sibling nodes.
		List<String> validatedSiblingList = getValidSiblingList(aemPage.getParent(), page.getSiblingOrder());
		reorderSiblings(aemPage, validatedSiblingList);

		Resource jcrContent = resourceResolver.getResource(aemPagePath + "/jcr:content");
		Node jcrContentNode = jcrContent.adaptTo(Node.class);
		jcrContentNode.setProperty("jcr:title", page.getTitle());
		// The title and lastModified are set before the token lookup, so they are changed even
		// when the update ends in a 412.
		jcrContentNode.setProperty("cq:lastModified", Calendar.getInstance());
		updatePageMetadata(jcrContentNode, page.getMetaData());

		LOG.debug("Updating AEM page: '{}'", aemPagePath);
		Resource component = DoxUtils.findResourceWithTokenByTraversal(aemPage);
		if (component != null) {
			LOG.debug("Found component with token: '{}'", component.getPath());
			try {
				// A content list takes precedence over html; the component tree replaces the token
				// node instead of filling its text.
				if (requestHasComponents(page)) {
					replaceComponents(resourceResolver, component, page);
				} else {
					updateHtml(resourceResolver, component, page.getHtml());
				}
				handleUpdateTags(resourceResolver, page);
				apiResponse.setStatus(StatusUtils.getStatus200(MESSAGE_PAGE_UPDATED));
			} catch (Exception e) {
				LOG.warn("Error occurred in update page ", e);
				apiResponse.setStatus(StatusUtils.getStatus412(e.getMessage()));
			}
		} else {
			LOG.warn("Can't find component with token in path: '{}'. Skipping update.", aemPagePath);
			// Missing token gives 412 and no exception, so createPage still returns normally.
			apiResponse.setStatus(StatusUtils.getStatus412(MESSAGE_PAGE_NO_TOKEN_FOUND));
		}

		return apiResponse;
	}

	/**
	 * Adds metadata associated with the page node. Note that the metadata is not placed on the token nodes.
	 * 
	 * @param page     The jcr:content node of the resource.
	 * @param metaData Metadata to apply.
	 */
	protected void updatePageMetadata(Node page, MetaData metaData) throws RepositoryException {
		if (metaData != null) {
			List<String> tags = metaData.getTags();
			if (tags != null) {
				// Tags from metadata are written here and can be overwritten by handleUpdateTags,
				// which also writes cq:tags.
				page.setProperty("cq:tags", tags.toArray(new String[0]));
			}
		}
	}

	/**
	 * Reorders the siblings for a given aemPage based on the list provided.
	 *
	 * @param page         The page that is used in the ordering
	 * @param siblingOrder A valid list of siblings sorted in the order the nodes should be placed.
	 */
	protected void reorderSiblings(Resource page, List<String> siblingOrder) {
		reorderSiblings(page.adaptTo(Node.class), siblingOrder);
	}

	/**
	 * Reorders the siblings for a given aemPage based on the list provided.
	 *
	 * @param page         The page that is used in the ordering
	 * @param siblingOrder A valid list of siblings sorted in the order the nodes should be placed.
	 */
	protected void reorderSiblings(Node page, List<String> siblingOrder) {
		try {
			Node parentNode = page.getParent();
			// Walking backwards places each name before its successor, e.g. [a,b,c] does
			// orderBefore(b,c) then orderBefore(a,b), giving a,b,c at the end; lists of 0 or 1 do
			// nothing.
			for (int i = siblingOrder.size() - 1; i >= 1; i--) {
				parentNode.orderBefore(siblingOrder.get(i - 1), siblingOrder.get(i));
			}
		} catch (RepositoryException e) {
			// Ordering errors are logged and ignored, so the page update continues.
			LOG.error("Error reordering siblings for node: {}", page, e);
		}
	}

	/**
	 * Checks each sibling in the list and only returns siblings that are valid.
	 *
	 * @param parent       The root of the ordering operation that will be used to validate existence of list nodes.
	 * @param siblingOrder Candidate list of node names relative to the parent.
	 * @return Only the valid nodes or an empty list if siblingOrder is null.
	 */
	protected List<String> getValidSiblingList(Resource parent, List<String> siblingOrder) {
		List<String> validateList = new ArrayList<>();
		if (null == siblingOrder) {
			LOG.warn("Returning empty sibling list since input list is null");
			return validateList;
		}
		for (String nodeName : siblingOrder) {
			// Each name is resolved relative to the parent of the page, not the page itself.
			String absPath = parent.getPath() + "/" + nodeName;
			if (parent.getResourceResolver().getResource(absPath) != null) {
				validateList.add(nodeName);
			} else {
				LOG.warn("Removing non-existent sibling from list: '{}'", absPath);
			}
		}

		return validateList;
	}

	/**
	 * Checks to see if the aemPage update request has a list of json content objects.
	 *
	 * @param page Page request object.
	 * @return True if it has a content list. False otherwise.
	 */
	protected boolean requestHasComponents(Page page) {
		return page != null && page.getContent() != null;
	}

	/**
	 * Replaces a component that matches the Dox replacement token model with a new core container holding the
	 * list of Dox components from the page.
	 *
	 * @param resourceResolver   Resource resolver used to persist nodes.
	 * @param resourceToReplace  Component with with replacement token. It is removed together with its children.
	 * @param page               Page model passed from the REST API.
	 * @throws ApplicationException
	 */

	protected void replaceComponents(ResourceResolver resourceResolver, Resource resourceToReplace, Page page)
			throws ApplicationException {
		try {
			LOG.debug("Replacing component root: '{}'", resourceToReplace.getPath());
			Session session = resourceResolver.adaptTo(Session.class);

			// The token component is removed and a new container is added under the same parent,
			// so its original name and position are not kept.
			Node rootNode = resourceToReplace.getParent().adaptTo(Node.class);
			Node removeNode = rootNode.getNode(resourceToReplace.getName());
			LOG.debug("Removing current container node: '{}'", removeNode.getPath());

			removeNode.remove();

			Node containerNode = rootNode.addNode("injected-container");
			containerNode.setProperty("sling:resourceType", "core/wcm/components/container/v1/container");
			// The new container carries the marker property so later updates can find it again as
			// the token component.
			containerNode.setProperty(DoxApiConstants.INJECTION_REPLACEMENT_TOKEN_MARKER_PROPERTY,
					DoxApiConstants.INJECTION_REPLACEMENT_TOKEN_HTML_PROPERTY);

			doxComponentMapperService.map(containerNode, page.getContent());

			// Removal, the new container and the mapped components are persisted in one save, so a
			// mapping error leaves nothing saved here.
			session.save();
		} catch (Exception e) {
			throw new ApplicationException("Error: while replacing components", e);
		}
	}

	/**
	 * Registers tags associated with a Dox page with AEM
	 *
	 * @param resourceResolver
	 * @param page
	 */
	protected void handleUpdateTags(ResourceResolver resourceResolver, Page page) throws ApplicationException {
		try {
			if (hasTags(page)) {
				// Built the same way as getAemPagePath plus /jcr:content; the page must already
				// exist or getResource returns null.
				String pagePath = page.getPath() + "/" + page.getName() + "/jcr:content";
				Session session = resourceResolver.adaptTo(Session.class);

				Node pageNode = resourceResolver.getResource(pagePath).adaptTo(Node.class);

				List<String> tags = new ArrayList<>();
				for (Tag tag : page.getTags()) {
					tags.add(DoxTagService.formatTag(tag));
				}
				// An empty tag list leaves the existing cq:tags untouched instead of clearing
				// them.
				if (!tags.isEmpty()) {
					pageNode.setProperty("cq:tags", tags.toArray(new String[0]));
				}

				session.save();
			}
		} catch (Exception e) {
			throw new ApplicationException("Error: in handling update tags", e);
		}
	}

	/**
	 * Checks to see if the aemPage update request has a list of tags.
	 *
	 * @param page Page request object.
	 * @return True if it has a tag list. False otherwise.
	 */
	protected boolean hasTags(Page page) {
		return page != null && page.getTags() != null;
	}

	/**
	 * Updates the token node properties
	 *
	 * @param resourceResolver
	 * @param component
	 * @param html
	 */
	protected void updateHtml(ResourceResolver resourceResolver, Resource component, String html)
			throws RepositoryException {
		LOG.debug("Mode: HTML replacement");
		Session session = resourceResolver.adaptTo(Session.class);
		Node node = component.adaptTo(Node.class);
		// Writes the html even when null, and re-marks the node so it stays findable as the token
		// component.
		node.setProperty(DoxApiConstants.INJECTION_REPLACEMENT_TOKEN_HTML_PROPERTY, html);
		node.setProperty(DoxApiConstants.INJECTION_REPLACEMENT_TOKEN_MARKER_PROPERTY,
				DoxApiConstants.INJECTION_REPLACEMENT_TOKEN_HTML_PROPERTY);
		node.setProperty("jcr:lastModified", Calendar.getInstance());
		session.save();
	}

	/**
	 * Get the page model from the request object.
	 * 
	 * @param req
	 * @return Page
	 */
	private Page getPageFromRequest(SlingHttpServletRequest req) {
		try {
			Part jsonPart = req.getPart("json");
			GsonBuilder builder = new GsonBuilder();
			builder.registerTypeAdapter(Content.class, new ComponentDeserializer());
			Gson gson = builder.create();
			// The charset comes from the request; if the client sends none this decoding step
			// fails and becomes a DoxApiException.
			try (Reader reader = new InputStreamReader(jsonPart.getInputStream(), req.getCharacterEncoding())) {
				ApiPageRequest pageRequest = gson.fromJson(reader, ApiPageRequest.class);
				return pageRequest.getPage();
			}
		} catch (Exception e) {
			LOG.error("Unable to parse page JSON", e);
			throw new DoxApiException("Unable to parse page JSON");
		}
	}

	/**
	 * Generates the node absolute path from the RESTful request.
	 *
	 * @param page Page containing path and name.
	 * @return Absolute path for the page.
	 */
	protected String getAemPagePath(Page page) {
		StringBuilder absPagePath = new StringBuilder();
		absPagePath.append(page.getPath()).append("/").append(page.getName());

		return absPagePath.toString();
	}

	/**
	 * Validate the input request, first based on method then the specific inputs
	 * 
	 * @param req
	 */
	public void validate(SlingHttpServletRequest req) {
		ResourceResolver resourceResolver = req.getResourceResolver();

		// Only POST and GET are validated; every other method passes without checks.
		switch (req.getMethod()) {
		case "POST":
			// The json part is parsed here only for validation; it is read again separately for
			// the actual create request.
			Page page = getPageFromRequest(req);
			validatePost(resourceResolver, page);
			break;
		case "GET":
			validateGet(req);
			break;

		default:
			break;
		}
	}

	/**
	 * Validates the RESTful request for the GET method
	 * 
	 * @param req
	 */
	private void validateGet(SlingHttpServletRequest req) {
		String path = req.getParameter(DoxApiConstants.REQUEST_PARAM_PATH);
		String template = req.getParameter(DoxApiConstants.REQUEST_PARAM_TEMPLATE);

		// Check to make sure the path for pages looking for templates
		validatePagePath(path);
		// Check the path to the template
		validateTemplatePath(template);
	}

	/**
	 * Validates RESTful inputs for the POST method
	 * 
	 * @param resourceResolver
	 * @param page
	 */
	private void validatePost(ResourceResolver resourceResolver, Page page) {

		// Checks run in order and stop at the first failure: null page, name, path format,
		// template format, parent existence, template existence.
		validatePage(page);
		// Validate name
		validatePageName(page.getName());
		// Request Path
		validatePagePath(page.getPath());
		// Template path
		validateTemplatePath(page.getTemplate());
		// Make sure the intermediate nodes are there
		validateRootPath(resourceResolver, page);
		// Template exists
		validateTemplatePath(resourceResolver, page);

	}

	/**
	 * Validate the page is set
	 * 
	 * @param page
	 */
	private void validatePage(Page page) {
		if (null == page) {
			throw new DoxApiException("Page object can't be null");
		}
	}

	/**
	 * Validates the root path that the page should be created on exists
	 * 
	 * @param resourceResolver
	 * @param page
	 */
	private void validateRootPath(ResourceResolver resourceResolver, Page page) {
		if (!rootExists(resourceResolver, page)) {
			LOG.warn("Can't create page: '{}' since one or more intermediate nodes do not exist", page);
			throw new DoxApiException(MESSAGE_MISSING_NODES);
		}
	}

	/**
	 * Validates the template path that the page should be created with exists
	 * 
	 * @param resourceResolver
	 * @param page
	 */
	private void validateTemplatePath(ResourceResolver resourceResolver, Page page) {
		if (!templateExists(resourceResolver, page)) {
			LOG.warn("Can't create page: '{}' since templates does not exist", page);
			throw new DoxApiException(MESSAGE_MISSING_TEMPLATE);
		}
	}

	/**
	 * Validates the name exists
	 * 
	 * @param nodeName
	 */
	private void validatePageName(String nodeName) {
		if (StringUtils.isBlank(nodeName)) {
			throw new DoxApiException("name is required");
		}
	}

	/**
	 * Validates the path from the request
	 * 
	 * @param path
	 */
	private void validatePagePath(String path) {
		if (StringUtils.isBlank(path)) {
			throw new DoxApiException("Page is " + DoxApiConstants.REQUEST_PARAM_PATH + " is required");
		} else if (!path.startsWith("/")) {
			throw new DoxApiException("Page must be a valid path");
		}
	}

	/**
	 * Validates the template request
	 * 
	 * @param path
	 */
	private void validateTemplatePath(String path) {
		if (StringUtils.isBlank(path)) {
			// The message names the path parameter even though the value checked is the template.
			throw new DoxApiException("Template is " + DoxApiConstants.REQUEST_PARAM_PATH + " is required");
		} else if (!path.startsWith("/")) {
			throw new DoxApiException("Template must be a valid path");
		}
	}

	/**
	 * Validates the HTML request object
	 * 
	 * @param html
	 */
	protected void validateHtml(String html) {
		if (null == html) {
			throw new DoxApiException("HTML can't by null.");
		}
	}

	/**
	 * Verifies that the template to be used by the create operation exists so the command can succeed.
	 *
	 * @param resourceResolver Used to find the resource.
	 * @param page             Page details
	 * @return True if the path exist. False otherwise.
	 */
	protected boolean templateExists(ResourceResolver resourceResolver, Page page) {
		return pathExists(resourceResolver, page.getTemplate());
	}

	/**
	 * Verifies that the close ancestor to be used by the create operation exists so the command can succeed.
	 *
	 * @param resourceResolver Used to find the resource.
	 * @param page             Page details
	 * @return True if the path exist. False otherwise.
	 */
	protected boolean rootExists(ResourceResolver resourceResolver, Page page) {
		// Only the direct parent path is checked, not every intermediate node on the way to it.
		return pathExists(resourceResolver, page.getPath());
	}

	/**
	 * Verifies that the aemPage exists.
	 *
	 * @param resourceResolver Used to find the resource.
	 * @param page             Page details
	 * @return True if the path exist. False otherwise.
	 */
	protected boolean pageExists(ResourceResolver resourceResolver, Page page) {
		return pathExists(resourceResolver, getAemPagePath(page));
	}

	/**
	 * Test whether or not a given resource exists.
	 *
	 * @param resourceResolver Used to find the resource.
	 * @param path             Absolute path for the resource in consideration
	 * @return True if the path exist. False otherwise.
	 */
	protected boolean pathExists(ResourceResolver resourceResolver, String path) {
		return resourceResolver.getResource(path) != null;
	}
}
