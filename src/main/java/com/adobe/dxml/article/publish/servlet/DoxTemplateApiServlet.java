/*
 * Answers GET requests for templates: it takes the path parameter, falling back to the root when
 * it is missing or not absolute, rejects a path with no repository node, and returns the templates
 * allowed there that contain a replacement token. Both an empty and a non-empty result get a 200
 * status, told apart only by the message. The response is kept per request thread and read back by
 * getApiResponse.
 */
package com.adobe.dxml.article.publish.servlet;

import com.adobe.dxml.article.publish.service.DoxTemplateService;
import com.adobe.dxml.common.response.ApiResponse;
import com.adobe.dxml.common.status.StatusUtils;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.exception.GuidesException;
import com.adobe.fmdita.servlets.DoxAbstractApiServlet;

import io.swagger.model.ApiTemplateResponse;
import io.swagger.model.Template;

import java.util.List;

import javax.jcr.Session;
import javax.servlet.Servlet;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.HttpConstants;
import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DXML template API service. This servlet provides endpoints for quering for templates.
 *
 */
@Component(service = Servlet.class, property = { Constants.SERVICE_DESCRIPTION + "=DXML Template API",
		"sling.servlet.paths=" + "/bin/dxml/templates", "sling.servlet.methods=" + HttpConstants.METHOD_GET })
public class DoxTemplateApiServlet extends DoxAbstractApiServlet {
	private final Logger LOG = LoggerFactory.getLogger(DoxTemplateApiServlet.class);

	private static final long serialVersionUID = 1L;

	public static final String REQUEST_PARAM_PATH = "path";

	public static final String DEFAULT_PATH = "/";

	public static final String MESSAGE_TEMPLATES_FOUND = "Template found";

	public static final String MESSAGE_TEMPLATES_NOT_FOUND = "No templates found for path. Check token placement in template(s)";

	@Reference
	private DoxTemplateService templateService;

	private final ThreadLocal<ApiResponse> apiResponse = new ThreadLocal<>();

	@Override
	protected void handleRequest(SlingHttpServletRequest req, SlingHttpServletResponse resp) throws ApplicationException {
		try {
			// For example, path=content/site (no leading slash) or no parameter at all gives "/",
			// while path=/content/site is used as given; this check does not test that the path
			// exists.
			String path = isValidPath(req.getParameter(REQUEST_PARAM_PATH)) ? req.getParameter(REQUEST_PARAM_PATH) : DEFAULT_PATH;
			Session session = req.getResourceResolver().adaptTo(Session.class);
			// The existence check runs with the caller's session, so a node the caller cannot read
			// counts as missing.
			if (!templateService.isValidTemplatePath(path, session)) {
				throw new GuidesException("Template path does not exist");
			}

			ApiTemplateResponse apiResponse = new ApiTemplateResponse();
			List<Template> allowedTemplates = templateService.findAllowedTemplatesByPath(req, path);
			apiResponse.setTemplates(allowedTemplates);
			// An empty list still yields status 200; only the message says no tokenised template
			// was found.
			if (allowedTemplates == null || allowedTemplates.size() < 1) {
				apiResponse.setStatus(StatusUtils.getStatus200(MESSAGE_TEMPLATES_NOT_FOUND));
			} else {
				apiResponse.setStatus(StatusUtils.getStatus200(MESSAGE_TEMPLATES_FOUND));
			}

			setApiResponse(apiResponse);
		} catch (GuidesException e) {
			throw e;
		} catch (Exception e) {
			throw new ApplicationException("Failed to handle request", e);
		}
	}

	private boolean isValidPath(String path) {
		return path != null && path.startsWith("/");
	}

	private void setApiResponse(ApiResponse apiResponse) {
		this.apiResponse.set(apiResponse);
	}

	@Override
	protected ApiResponse getApiResponse() {
		return apiResponse.get();
	}

	@Override
	protected void validate(SlingHttpServletRequest request) {
		// no request validation
	}

}
