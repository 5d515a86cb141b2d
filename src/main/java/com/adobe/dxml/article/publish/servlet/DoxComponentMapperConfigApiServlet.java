/*
 * Serves GET on a fixed servlet path by asking the component mapper config service for its config
 * and storing that response on the current thread, which getApiResponse then returns. Request
 * validation is a no-op, and any failure from the service is wrapped in an ApplicationException.
 */
package com.adobe.dxml.article.publish.servlet;

import com.adobe.dxml.article.publish.service.DoxComponentMapperConfigService;
import com.adobe.dxml.common.response.ApiResponse;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.servlets.DoxAbstractApiServlet;

import javax.servlet.Servlet;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.HttpConstants;
import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = Servlet.class, property = {
		Constants.SERVICE_DESCRIPTION + "=DXML Component Mapper API",
		"sling.servlet.paths=" + "/bin/dxml/componentmapper/config",
		"sling.servlet.methods=" + HttpConstants.METHOD_GET})
public class DoxComponentMapperConfigApiServlet extends DoxAbstractApiServlet {

	private static final long serialVersionUID = 1L;

	@Reference
	private DoxComponentMapperConfigService componentMapperConfigService;

	// Set in handleRequest and read in getApiResponse; on a thread where handleRequest has not
	// stored a value, get returns null.
	private final ThreadLocal<ApiResponse> apiResponse = new ThreadLocal<>();

	// The response is kept per request thread and read back through getApiResponse, so concurrent
	// requests on the one servlet instance each get their own.
	@Override
	protected void handleRequest(SlingHttpServletRequest req, SlingHttpServletResponse resp) throws ApplicationException {
		try {
			setApiResponse(componentMapperConfigService.getMapperConfig());
		} catch (Exception e) {
			// Every exception, checked or unchecked, leaves as an ApplicationException with the
			// original as its cause.
			throw new ApplicationException("Failed to handle request ", e);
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
	protected void validate(SlingHttpServletRequest request) {
		// no request validation
	}

}
