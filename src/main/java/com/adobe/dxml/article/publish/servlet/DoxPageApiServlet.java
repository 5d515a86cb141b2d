/*
 * Handles the page endpoint by dispatching on the HTTP method: POST parses a multipart JSON field
 * into a page request and creates the page, GET lists pages and DELETE removes one, each through
 * the page service with the caller's resource resolver. The service's result is stored per request
 * thread and returned by getApiResponse. Validation is handed to the page service, and any
 * failure, including an unsupported method or unparsable JSON, surfaces as an
 * ApplicationException.
 */
package com.adobe.dxml.article.publish.servlet;

import com.adobe.dxml.article.publish.service.DoxPageService;
import com.adobe.dxml.article.publish.util.ComponentDeserializer;
import com.adobe.dxml.common.response.ApiResponse;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.exception.DoxApiException;
import com.adobe.fmdita.servlets.DoxAbstractApiServlet;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.swagger.model.ApiPageRequest;
import io.swagger.model.Content;

import java.io.InputStreamReader;
import java.io.Reader;

import javax.servlet.Servlet;
import javax.servlet.http.Part;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.HttpConstants;
import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DXML page API service. This servlet provides endpoints for creating, reading and deleting Pages.
 *
 */
@Component(service = Servlet.class, property = { Constants.SERVICE_DESCRIPTION + "=DXML Page API",
		"sling.servlet.paths=" + "/bin/dxml/pages", "sling.servlet.methods=" + HttpConstants.METHOD_DELETE,
		"sling.servlet.methods=" + HttpConstants.METHOD_GET, "sling.servlet.methods=" + HttpConstants.METHOD_POST })
public class DoxPageApiServlet extends DoxAbstractApiServlet {
	private final Logger LOG = LoggerFactory.getLogger(DoxPageApiServlet.class);

	private static final long serialVersionUID = 1L;

	public static final String MULTIPART_FORM_FIELD_JSON = "json";

	private final ThreadLocal<ApiResponse> apiResponse = new ThreadLocal<>();

	@Reference
	private DoxPageService pageService;

	@Override
	protected void handleRequest(SlingHttpServletRequest req, SlingHttpServletResponse resp) throws ApplicationException {
		try {
			switch (req.getMethod()) {
			case HttpConstants.METHOD_POST:
				ApiPageRequest pageRequest = parsePostPageRequest(req);
				setApiResponse(pageService.createPage(req.getResourceResolver(), pageRequest));
				break;
			case HttpConstants.METHOD_GET:
				setApiResponse(pageService.getPages(req.getResourceResolver(), req));
				break;
			case HttpConstants.METHOD_DELETE:
				setApiResponse(pageService.deletePage(req.getResourceResolver(), req));
				break;
			default:
				// Reached only for a method outside the three handled above; the DoxApiException
				// is then wrapped by the catch below like any other failure.
				throw new DoxApiException("Method not supported");
			}
		} catch (Exception e) {
			throw new ApplicationException("Failed to handle request ", e);
		}
	}

	/**
	 * For a POST/create request, the json payload is sent as a multipart form field.
	 */
	private ApiPageRequest parsePostPageRequest(SlingHttpServletRequest req) throws DoxApiException {
		try {
			// If the request is not multipart or lacks a part with this name, getPart throws or
			// returns null and the read below fails, which ends in the generic parse error.
			Part jsonPart = req.getPart(MULTIPART_FORM_FIELD_JSON);
			GsonBuilder builder = new GsonBuilder();
			// Content values in the payload are built by ComponentDeserializer from each
			// component's type and attrs fields; the rest of ApiPageRequest uses Gson's default
			// reflective mapping.
			builder.registerTypeAdapter(Content.class, new ComponentDeserializer());
			Gson gson = builder.create();
			// The part is decoded as UTF-8 whatever charset the client declared.
			try (Reader reader = new InputStreamReader(jsonPart.getInputStream(), "utf-8")) {
				// An empty part makes Gson return null, which is passed on to createPage
				// unchanged.
				return gson.fromJson(reader, ApiPageRequest.class);
			}
		} catch (Exception e) {
			// The cause is only logged; the thrown DoxApiException carries a fixed message and no
			// cause.
			LOG.error("Unable to parse page JSON", e);
			throw new DoxApiException("Unable to parse page JSON");
		}
	}

	private void setApiResponse(ApiResponse apiResponse) {
		this.apiResponse.set(apiResponse);
	}

	@Override
	protected ApiResponse getApiResponse() {
		return apiResponse.get();
	}

	@Override
	protected void validate(SlingHttpServletRequest req) {
		pageService.validate(req);
	}

}
