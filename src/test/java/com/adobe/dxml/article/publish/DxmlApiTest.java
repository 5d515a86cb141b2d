/*
 * Integration tests for the DXML API. StubHost builds the repository and components once for the
 * class and serves them through Jetty on a free port, and each test sends real HTTP requests under
 * /bin/dxml. Every answer must show the expected status both on the HTTP response and in its JSON
 * status object. The test then reads the repository through the shared Sling context to see what
 * was stored. Tests share that repository and never reset it, so each one uses page names of its
 * own, and the removals made by the config test remain for later tests.
 */
package com.adobe.dxml.article.publish;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.dxml.article.publish.api.TemplateAdapter;
import com.adobe.dxml.article.publish.util.DoxUtils;
import com.adobe.dxml.host.StubHost;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Session;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.testing.mock.sling.context.SlingContextImpl;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs, over HTTP to the stand-in host built as its main builds it.
 */
public class DxmlApiTest {

	/**
	 * Template root in the site content that StubHost loads; page() appends the template name, so
	 * "article" gives /apps/site/templates/article.
	 */
	private static final String TEMPLATES = "/apps/site/templates/";

	/**
	 * This is the same repository the server writes to, so tests can read back what a request
	 * stored.
	 */
	private static SlingContextImpl context;

	private static Server server;

	private static String base;

	@BeforeAll
	static void start() throws Exception {
		context = StubHost.start();
		// Port 0 lets Jetty choose a free port; the port actually bound is read back from the
		// first connector to build base.
		server = StubHost.serve(context, 0);
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/bin/dxml";
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	@Test
	void listsTemplatesWithTokenAndTheirType() throws Exception {
		JsonObject body = send(get("/templates?path=/content/site"), 200);
		Map<String, String> types = new HashMap<>();
		// Keyed by template path, so the order of the returned array does not matter.
		body.getAsJsonArray("templates").forEach(t -> types.put(t.getAsJsonObject().get("path").getAsString(),
				t.getAsJsonObject().get("type").getAsString()));
		// The whole map must match, so any other template returned, such as plain, fails the test.
		assertEquals(Map.of(TEMPLATES + "article", "ARTICLE", TEMPLATES + "section", "SECTION", TEMPLATES + "category",
				"CATEGORY"), types);
	}

	@Test
	void listsPagesByTemplate() throws Exception {
		create("byTemplate", "category");
		JsonObject body = send(get("/pages?path=/content/site&template=" + TEMPLATES + "category"), 200);
		// The exact JSON string pins the result: only the one page made from category, with only
		// its path and title.
		assertEquals("[{\"path\":\"/content/site/byTemplate\",\"title\":\"T\"}]", body.get("pages").toString());
	}

	@Test
	void createsPageWithHtmlInToken() throws Exception {
		// Creating answers 201. The html lands in the template's token component, root/body, under
		// the property that its replacementTokenField names, here text.
		assertEquals("Page created", message(send(post(page("created", "article", ",'html':'<p>Hi</p>'"), true), 201)));
		ValueMap content = properties("/content/site/created/jcr:content");
		assertEquals(TEMPLATES + "article", content.get("cq:template", String.class));
		ValueMap token = properties("/content/site/created/jcr:content/root/body");
		assertEquals("<p>Hi</p>", token.get("text", String.class));
		assertEquals("text", token.get("replacementTokenField", String.class));
	}

	@Test
	void updatesTitleHtmlTagsAndSiblingOrder() throws Exception {
		// Posting a page that already exists updates it and answers 200 instead of 201.
		create("first", "article");
		create("second", "article");
		String update = page("first", "article", ",'title':'Again','html':'<p>Bye</p>','metaData':{'tags':['dxml:meta']},"
				+ "'siblingOrder':['second','first','missing']");
		assertEquals("Page updated", message(send(post(update, true), 200)));
		assertEquals("Again", properties("/content/site/first/jcr:content").get("jcr:title", String.class));
		assertEquals("<p>Bye</p>", properties("/content/site/first/jcr:content/root/body").get("text", String.class));
		assertTagsOfFirst("dxml:meta");
		List<String> order = new ArrayList<>();
		resource("/content/site").getChildren().forEach(child -> order.add(child.getName()));
		// Only checks that second ends up right before first; pages made by other tests may sit
		// anywhere around them.
		assertTrue(order.indexOf("second") == order.indexOf("first") - 1, order.toString());

		// A second update with structured tags: namespace dxml and path topics/a give the id
		// dxml:topics/a, which replaces the earlier metaData tag.
		send(post(page("first", "article", ",'tags':[{'namespace':'dxml','path':'topics/a'}]"), true), 200);
		assertTagsOfFirst("dxml:topics/a");
	}

	private void assertTagsOfFirst(String... tags) {
		// assertArrayEquals needs the same order and count, so tags added to the old ones would
		// fail it.
		assertArrayEquals(tags, properties("/content/site/first/jcr:content").get("cq:tags", String[].class));
	}

	@Test
	void publishesComponentsIntoInjectedContainer() throws Exception {
		create("components", "section");
		// The first component's attrs hold a nested object and a null; the request must still
		// succeed, though only the second component is checked.
		String content = ",'content':[{'type':'core/wcm/components/text/v2/text','attrs':{'text':'x','style':{'a':1},'none':null}},"
				+ "{'type':'core/wcm/components/text/v2/text','attrs':{'text':'y'}}]";
		send(post(page("components", "section", content), true), 200);
		String root = "/content/site/components/jcr:content/root";
		// Once components are published, the body token node is gone and a container stands in its
		// place.
		assertNull(resource(root + "/body"));
		ValueMap container = properties(root + "/injected-container");
		assertEquals("core/wcm/components/container/v1/container", container.get("sling:resourceType", String.class));
		assertEquals("text", container.get("replacementTokenField", String.class));
		// The second text component is stored as text-2 inside the injected container.
		ValueMap second = properties(root + "/injected-container/text-2");
		assertEquals("core/wcm/components/text/v2/text", second.get("sling:resourceType", String.class));
		assertEquals("y", second.get("text", String.class));
	}

	@Test
	void deletesPage() throws Exception {
		create("deleted", "article");
		// DELETE uses the same /pages endpoint, with the page path as a parameter.
		assertEquals("Page delete", message(send(request("/pages?path=/content/site/deleted").DELETE(), 200)));
		assertNull(resource("/content/site/deleted"));
	}

	@Test
	void readsMapperConfigFromAppsElseLibsElseFails() throws Exception {
		// The path is relative to the working directory, so the test must run from the project
		// root; StubHost loads this same file into /libs.
		String libs = Files.readString(Paths.get("src/main/content/jcr_root/libs/fmdita/config/component-mapping.json"));
		assertEquals(libs, send(get("/componentmapper/config"), 200).get("config").getAsString());

		String apps = "{\"text\":\"site/components/text\"}";
		// A config under /apps takes precedence over the one under /libs.
		context.load().binaryFile(new ByteArrayInputStream(apps.getBytes(StandardCharsets.UTF_8)),
				"/apps/fmdita/config/component-mapping.json");
		assertEquals(apps, send(get("/componentmapper/config"), 200).get("config").getAsString());

		Session session = context.resourceResolver().adaptTo(Session.class);
		// With both folders removed no config remains and the endpoint answers 500; the removal
		// stays for the rest of the run.
		session.removeItem("/apps/fmdita");
		session.removeItem("/libs/fmdita");
		session.save();
		assertTrue(message(send(get("/componentmapper/config"), 500)).contains("Unable to find config"));
	}

	@Test
	void findsTokenByQueryAndByTraversal() throws Exception {
		ResourceResolver resolver = context.resourceResolver();
		Resource article = resolver.getResource(TEMPLATES + "article");
		String token = TEMPLATES + "article/jcr:content/root/body";
		// The query lookup and the tree walk must agree on article's token node, and both give
		// null for plain, which has none.
		assertEquals(token, DoxUtils.findResourceWithToken(resolver, article).getPath());
		assertEquals(token, DoxUtils.findResourceWithTokenByTraversal(article).getPath());
		Resource plain = resolver.getResource(TEMPLATES + "plain");
		assertNull(DoxUtils.findResourceWithToken(resolver, plain));
		assertNull(DoxUtils.findResourceWithTokenByTraversal(plain));
		// The template type is read from the adapted template's JSON tree; article's token gives
		// ARTICLE.
		assertEquals("ARTICLE", new Gson().toJsonTree(TemplateAdapter.adapt(article)).getAsJsonObject().get("type").getAsString());
	}

	@Test
	void rejectsInvalidPostsWith400() throws Exception {
		// Each invalid post answers 400 with its validation message; this first one has no name.
		assertEquals("name is required", message(send(post("{'page':{'path':'/content/site','template':'" + TEMPLATES
				+ "article'}}", true), 400)));
		// A parent path without its leading slash.
		assertEquals("Page must be a valid path", message(send(post(page("x", "article", "").replace("/content/site",
				"content/site"), true), 400)));
		// A parent path whose nodes do not exist.
		assertEquals("Intermediate nodes do not exist", message(send(post(page("x", "article", "").replace("/content/site",
				"/content/none"), true), 400)));
		assertEquals("Templates does not exist", message(send(post(page("x", "missing", ""), true), 400)));
		// The same valid page, sent without charset in the Content-Type, cannot be parsed.
		assertEquals("Unable to parse page JSON", message(send(post(page("x", "article", ""), false), 400)));
		// None of the rejected posts may leave page x behind.
		assertNull(resource("/content/site/x"));
	}

	@Test
	void rejectsPagesQueryWithoutPathOrTemplate() throws Exception {
		assertEquals("Page is path is required", message(send(get("/pages?template=" + TEMPLATES + "article"), 400)));
		assertEquals("Template is path is required", message(send(get("/pages?path=/content/site"), 400)));
	}

	@Test
	void refusesUpdateOfPageWithoutToken() throws Exception {
		// the same POST twice: first it creates the page, then it updates the page it made
		assertEquals("Can't update page. No token found", message(send(post(page("plain", "plain", ""), true), 412)));
		assertEquals("Can't update page. No token found", message(send(post(page("plain", "plain", ""), true), 412)));
	}

	@Test
	void answersMissingTemplatePathAndMissingPage() throws Exception {
		// A missing template path answers 404, but deleting a missing page answers 500; contains
		// is used because a cause's message may follow the text.
		assertEquals("Template path does not exist", message(send(get("/templates?path=/content/nowhere"), 404)));
		String message = message(send(request("/pages?path=/content/site/nowhere").DELETE(), 500));
		assertTrue(message.contains("Unable to delete page"), message);
	}

	private static void create(String name, String template) throws Exception {
		// Expects 201, so calling it twice with one name fails the test.
		send(post(page(name, template, ""), true), 201);
	}

	/** A page request under /content/site with the fields, a title "T" unless they give one. */
	private static String page(String name, String template, String fields) {
		// Leaves out the default title when fields carry one; otherwise the JSON would hold title
		// twice.
		String title = fields.contains("'title'") ? "" : ",'title':'T'";
		// For example page("x", "article", "") gives
		// {'page':{'path':'/content/site','name':'x','template':'/apps/site/templates/article','title':'T'}}.
		return "{'page':{'path':'/content/site','name':'" + name + "','template':'" + TEMPLATES + template + "'" + title
				+ fields + "}}";
	}

	private static HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(URI.create(base + path));
	}

	private static HttpRequest.Builder get(String path) {
		return request(path).GET();
	}

	/** The json form field as multipart, as a client sends it; quotes written ' are sent as ". */
	private static HttpRequest.Builder post(String json, boolean withCharset) {
		String boundary = "dxml-test-boundary";
		// One multipart part named json. Every single quote becomes a double quote, so values
		// cannot contain an apostrophe.
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"json\"\r\n\r\n" + json.replace('\'', '"')
				+ "\r\n--" + boundary + "--\r\n";
		// With withCharset false the charset is left out, which rejectsInvalidPostsWith400 relies
		// on to get a 400.
		return request("/pages").POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).header(
				"Content-Type", "multipart/form-data; " + (withCharset ? "charset=utf-8; " : "") + "boundary=" + boundary);
	}

	private static JsonObject send(HttpRequest.Builder request, int expectedStatus) throws Exception {
		HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(),
				HttpResponse.BodyHandlers.ofString());
		// The body is shown on failure; it must also parse as a JSON object with a status code
		// equal to the HTTP one.
		assertEquals(expectedStatus, response.statusCode(), response.body());
		JsonElement body = JsonParser.parseString(response.body());
		assertEquals(expectedStatus, body.getAsJsonObject().getAsJsonObject("status").get("code").getAsInt());
		return body.getAsJsonObject();
	}

	private static String message(JsonObject body) {
		return body.getAsJsonObject("status").get("message").getAsString();
	}

	private static Resource resource(String path) {
		// Refresh so the shared resolver sees what the server's per-request resolvers saved.
		context.resourceResolver().refresh();
		return context.resourceResolver().getResource(path);
	}

	private static ValueMap properties(String path) {
		return resource(path).getValueMap();
	}
}
