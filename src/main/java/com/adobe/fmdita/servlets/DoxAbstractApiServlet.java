package com.adobe.fmdita.servlets;

import com.adobe.dxml.common.response.ApiResponse;
import com.adobe.dxml.common.status.Status;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.exception.DoxApiException;
import com.adobe.fmdita.exception.GuidesException;
import com.google.gson.Gson;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;

/**
 * Base of the DXML API servlets: GET, POST and DELETE validate the request, handle it and write the
 * API response as JSON with its status code. Exceptions become an error status: DoxApiException
 * 400, GuidesException 404, ApplicationException 500.
 */
public abstract class DoxAbstractApiServlet extends SlingAllMethodsServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Runs only after validate passes. It must leave getApiResponse ready with a status set,
	 * because that status's code becomes the HTTP status.
	 */
	protected abstract void handleRequest(SlingHttpServletRequest req, SlingHttpServletResponse resp)
			throws ApplicationException;

	protected abstract ApiResponse getApiResponse();

	/**
	 * An exception thrown here means handleRequest never runs.
	 */
	protected abstract void validate(SlingHttpServletRequest req);

	@Override
	protected void doGet(SlingHttpServletRequest req, SlingHttpServletResponse resp) throws IOException {
		processRequest(req, resp);
	}

	@Override
	protected void doPost(SlingHttpServletRequest req, SlingHttpServletResponse resp) throws IOException {
		processRequest(req, resp);
	}

	@Override
	protected void doDelete(SlingHttpServletRequest req, SlingHttpServletResponse resp) throws IOException {
		processRequest(req, resp);
	}

	private void processRequest(SlingHttpServletRequest req, SlingHttpServletResponse resp) throws IOException {
		ApiResponse apiResponse;
		// Only these three exceptions become a JSON error answer; any other exception propagates
		// and nothing is written.
		try {
			validate(req);
			handleRequest(req, resp);
			apiResponse = getApiResponse();
		} catch (DoxApiException e) {
			apiResponse = errorResponse(HttpServletResponse.SC_BAD_REQUEST, e);
		} catch (GuidesException e) {
			apiResponse = errorResponse(HttpServletResponse.SC_NOT_FOUND, e);
		} catch (ApplicationException e) {
			apiResponse = errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		}
		// Status, type and encoding must all be set before getWriter. Once output is committed the
		// status cannot change, and the writer's encoding is fixed when it is obtained.
		resp.setStatus(apiResponse.getStatus().getCode());
		resp.setContentType("application/json");
		resp.setCharacterEncoding("UTF-8");
		resp.getWriter().write(new Gson().toJson(apiResponse));
	}

	/**
	 * @return a response holding only the status: the exception's message, followed by its cause's
	 *         message where it wraps one
	 */
	private ApiResponse errorResponse(int code, Exception e) {
		String message = e.getMessage();
		if (e.getCause() != null) {
			// For example, "Unable to create page " wrapping "Exists" gives "Unable to create page
			// Exists"; trim drops the trailing space so only one remains.
			message = message.trim() + " " + e.getCause().getMessage();
		}
		ApiResponse apiResponse = new ApiResponse();
		apiResponse.setStatus(new Status(code, message));
		return apiResponse;
	}
}
