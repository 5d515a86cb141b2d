// Stand-in for the host server (not to be had here): Sling's mocks over an in-memory Oak repository,
// the project's components wired as an OSGi container would, and Jetty serving their servlets.
package com.adobe.dxml.host;

import com.adobe.dxml.article.publish.service.DoxComponentMapperConfigService;
import com.adobe.dxml.article.publish.service.DoxComponentMapperService;
import com.adobe.dxml.article.publish.service.DoxPageService;
import com.adobe.dxml.article.publish.service.DoxTemplateService;
import com.adobe.dxml.article.publish.servlet.DoxComponentMapperConfigApiServlet;
import com.adobe.dxml.article.publish.servlet.DoxPageApiServlet;
import com.adobe.dxml.article.publish.servlet.DoxTemplateApiServlet;
import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.PageManager;
import com.day.cq.wcm.api.Template;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jcr.Session;
import javax.servlet.MultipartConfigElement;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.servlethelpers.MockSlingHttpServletRequest;
import org.apache.sling.servlethelpers.MockSlingHttpServletResponse;
import org.apache.sling.testing.mock.sling.MockSling;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.apache.sling.testing.mock.sling.context.SlingContextImpl;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Settings (system properties): dxml.port, the HTTP port on 127.0.0.1 (default 4502); dxml.site, the
 * site content JSON, an object of absolute paths to the content loaded there (default
 * stubs/site-content.json).
 */
public class StubHost {

	public static void main(String[] args) throws Exception {
		int port = Integer.getInteger("dxml.port", 4502);
		Server server = serve(start(), port);
		System.out.println("DXML API served on http://127.0.0.1:" + port + "/bin/dxml/");
		server.join();
	}

	/**
	 * Builds the repository with the node types, the page API adapters, the project's content and the
	 * site content, and registers the project's components.
	 */
	public static SlingContextImpl start() throws Exception {
		// stands in for the server's full-text index, so that CONTAINS works in queries
		System.setProperty("oak.queryFullTextComparisonWithoutIndex", "true");
		SlingContextImpl context = new SlingContextImpl() {
			{
				setResourceResolverType(ResourceResolverType.JCR_OAK);
				setUp();
			}
		};
		try (Reader cnd = Files.newBufferedReader(Paths.get("stubs/nodetypes.cnd"))) {
			CndImporter.registerNodeTypes(cnd, context.resourceResolver().adaptTo(Session.class));
		}
		Function<ResourceResolver, PageManager> pageManager = JcrPageManager::new;
		Function<Resource, Page> page = resource -> isNodeType(resource, "cq:Page") ? new JcrPageManager.JcrPage(resource) : null;
		Function<Resource, Template> template = resource -> isNodeType(resource, "cq:Template")
				? new JcrPageManager.JcrTemplate(resource) : null;
		context.registerAdapter(ResourceResolver.class, PageManager.class, pageManager);
		context.registerAdapter(Resource.class, Page.class, page);
		context.registerAdapter(Resource.class, Template.class, template);

		Path contentRoot = Paths.get("src/main/content/jcr_root");
		List<Path> files;
		try (Stream<Path> walk = Files.walk(contentRoot)) {
			files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		for (Path file : files) {
			try (InputStream in = Files.newInputStream(file)) {
				context.load().binaryFile(in, "/" + contentRoot.relativize(file).toString().replace('\\', '/'));
			}
		}
		String site = Files.readString(Paths.get(System.getProperty("dxml.site", "stubs/site-content.json")));
		for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(site).getAsJsonObject().entrySet()) {
			byte[] json = entry.getValue().toString().getBytes(StandardCharsets.UTF_8);
			context.load().json(new ByteArrayInputStream(json), entry.getKey());
		}

		context.registerInjectActivateService(new DoxComponentMapperService());
		context.registerInjectActivateService(new DoxComponentMapperConfigService());
		context.registerInjectActivateService(new DoxTemplateService());
		context.registerInjectActivateService(new DoxPageService());
		context.registerInjectActivateService(new DoxComponentMapperConfigApiServlet());
		context.registerInjectActivateService(new DoxPageApiServlet());
		context.registerInjectActivateService(new DoxTemplateApiServlet());
		return context;
	}

	private static boolean isNodeType(Resource resource, String nodeType) {
		return nodeType.equals(resource.getValueMap().get("jcr:primaryType", String.class));
	}

	/** Serves HTTP on 127.0.0.1 at the port (0: a free one); every path goes through dispatch. */
	public static Server serve(SlingContextImpl context, int port) throws Exception {
		ServletHolder holder = new ServletHolder(new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
				dispatch(context, req, resp);
			}
		});
		holder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
		ServletContextHandler handler = new ServletContextHandler();
		handler.addServlet(holder, "/*");
		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		server.setHandler(handler);
		server.start();
		return server;
	}

	/**
	 * Sends the request to the servlet registered with its path as a Sling request with a resource
	 * resolver of its own, closed when the request ends; 404 where no servlet has the path.
	 */
	private static void dispatch(SlingContextImpl context, HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		Servlet[] servlets = context.getServices(Servlet.class, "(sling.servlet.paths=" + req.getRequestURI() + ")");
		if (servlets.length == 0) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// the mocks' adapters are set per thread
		MockSling.setAdapterManagerBundleContext(context.bundleContext());
		ResourceResolverFactory factory = context.getService(ResourceResolverFactory.class);
		// Every request runs with a service resolver, unlike Sling, which gives a request a
		// resolver for the user who sent it, so the caller's access rights never apply here.
		try (ResourceResolver resolver = factory.getServiceResourceResolver(null)) {
			MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(resolver);
			request.setMethod(req.getMethod());
			request.setCharacterEncoding(req.getCharacterEncoding());
			if (req.getContentType() != null && req.getContentType().startsWith("multipart/form-data")) {
				for (Part part : req.getParts()) {
					request.addPart(part);
				}
			}
			request.setParameterMap(new HashMap<String, Object>(req.getParameterMap()));
			MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
			servlets[0].service(request, response);
			resp.setStatus(response.getStatus());
			resp.setContentType(response.getContentType());
			resp.getOutputStream().write(response.getOutput());
		} catch (LoginException e) {
			throw new ServletException(e);
		}
	}
}
