package cz.cymebex.rewriter;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nu.xom.Element;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs RewriterFilter in embedded Jetty, in front of a servlet that echoes what it receives.
 */
public class RewriterFilterTest {
	/**
	 * A class rule, so the folder exists before start() runs; it holds the WEB-INF of the /dev and
	 * /nodev contexts.
	 */
	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();

	private static Server server;

	/**
	 * No port is set on the connector, so start() reads the bound port back after the server
	 * starts.
	 */
	private static int port;

	/**
	 * Shared by /dev and /nodev; developmentModeRereadsChangedConfig rewrites it, and the last
	 * version it writes is invalid.
	 */
	private static File devConfig;

	/**
	 * Lower-cases URLs under /lower/ and lets the next rule see the result.
	 */
	public static class LowerFactory implements RuleFactory {
		public Rule read(Element el) {
			return new RuleAdapter() {
				public Rewrited match(String url, HttpServletRequest request,
						HttpServletResponse response) {
					// Any other URL gets null, and the filter goes on to the next rule.
					if (!url.startsWith("/lower/"))
						return null;
					// For example, /lower/ABC becomes /lower/abc, which the ownRuleFactory test
					// expects a later rule to forward to /echo/lowered.
					return new Rewrited(url.toLowerCase(), RedirectType.NONE, false);
				}
			};
		}
	}

	/**
	 * Answers with the request URI, the query string and the parameters.
	 */
	public static class EchoServlet extends HttpServlet {
		/**
		 * TreeMap sorts the names, so the echoed map is in a stable order. A name is echoed only
		 * if getParameter, getParameterMap and getParameterValues all give the same first value,
		 * so a request wrapper that answers them differently drops the name.
		 */
		protected void doGet(HttpServletRequest req, HttpServletResponse resp)
				throws IOException {
			Map params = new TreeMap();
			for (Iterator it = Collections.list(req.getParameterNames()).iterator(); it.hasNext();) {
				String name = (String) it.next();
				String value = req.getParameter(name);
				// the map and getParameterValues hold String arrays with the same value
				if (value.equals(((String[]) req.getParameterMap().get(name))[0])
						&& value.equals(req.getParameterValues(name)[0]))
					params.put(name, value);
			}
			// getQueryString prints as "null" when the forward carries no query, as in
			// "/ctx/echo/fixed null {}".
			resp.getWriter().print(req.getRequestURI() + " " + req.getQueryString() + " " + params);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ContextHandlerCollection contexts = new ContextHandlerCollection();
		String webapp = RewriterFilterTest.class.getResource("/webapp").toString();
		addContext(contexts, "/ctx", webapp, null, null);
		// The next three contexts point at broken config files, and configErrorsFailTheRequest
		// expects them to answer 500.
		addContext(contexts, "/unknown", webapp, "/WEB-INF/unknown-tag.xml", null);
		addContext(contexts, "/empty", webapp, "/WEB-INF/empty-class.xml", null);
		addContext(contexts, "/root", webapp, "/WEB-INF/wrong-root.xml", null);
		devConfig = new File(temp.newFolder("WEB-INF"), "rewriter-config.xml");
		// Written before server.start(), so the first read in both dev contexts sees the
		// /echo/first rule.
		writeDevConfig("<fixed><from>/x</from><to>/echo/first</to></fixed>", 0);
		String dev = temp.getRoot().toURI().toString();
		addContext(contexts, "/dev", dev, null, null);
		// /dev leaves DEVELOPMENT_MODE unset, and the tests expect it to reread the file; /nodev
		// sets it to "false".
		addContext(contexts, "/nodev", dev, null, "false");
		server.setHandler(contexts);
		server.start();
		port = connector.getLocalPort();
	}

	private static void addContext(ContextHandlerCollection contexts, String path,
			String base, String configFile, String development) {
		ServletContextHandler context = new ServletContextHandler(contexts, path);
		context.setResourceBase(base);
		// REQUEST only, so a forward to /echo/... reaches EchoServlet without passing through the
		// filter again.
		FilterHolder filter = context.addFilter(RewriterFilter.class, "/*",
				EnumSet.of(DispatcherType.REQUEST));
		if (configFile != null)
			filter.setInitParameter("CONFIG_FILE", configFile);
		if (development != null)
			filter.setInitParameter("DEVELOPMENT_MODE", development);
		// Mapped to "/", so every path in the context that the filter does not redirect ends at
		// the echo.
		context.addServlet(EchoServlet.class, "/");
	}

	private static void writeDevConfig(String rule, long ahead) throws IOException {
		Files.write(devConfig.toPath(), ("<rewriter-config>" + rule + "</rewriter-config>")
				.getBytes(StandardCharsets.UTF_8));
		// Moves the timestamp ahead by the given number of milliseconds; the tests use 0, 60000
		// and 120000, so each rewrite is newer than the last even when writes fall in the same
		// clock tick.
		devConfig.setLastModified(System.currentTimeMillis() + ahead);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static HttpURLConnection get(String path) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:"
				+ port + path).openConnection();
		// Redirects are not followed, so tests can read the 301 or 302 and its Location header.
		con.setInstanceFollowRedirects(false);
		return con;
	}

	private static String body(String path) throws IOException {
		HttpURLConnection con = get(path);
		assertEquals(path, 200, con.getResponseCode());
		InputStream in = con.getInputStream();
		try {
			// With the "\A" delimiter, next() returns the whole body as one token.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} finally {
			in.close();
		}
	}

	private static void assertRedirect(String path, int status, String location)
			throws IOException {
		HttpURLConnection con = get(path);
		assertEquals(path, status, con.getResponseCode());
		assertEquals(path, location, con.getHeaderField("Location"));
	}

	@Test
	public void fixedRuleForwards() throws IOException {
		assertEquals("/ctx/echo/fixed null {}", body("/ctx/fixed"));
	}

	@Test
	public void regexRuleForwardsWithGroupsAndMergedParameters() throws IOException {
		// The rule turns /users/7/info into /echo/user?id=7&tab=info; the query string shows only
		// the new pairs, while the parameters also keep the original x=9.
		assertEquals("/ctx/echo/user id=7&tab=info {id=7, tab=info, x=9}",
				body("/ctx/users/7/info?x=9"));
	}

	@Test
	public void forwardedQueryKeepsNamedPairsAndDropsFragment() throws IOException {
		// The pairs "b" and "=2" stay in the query but have no parameter, and %20, + and %26
		// decode to a space, a space and "&".
		assertEquals("/ctx/echo/params a=1&b&=2&c%20d=e+f%26 {a=1, c d=e f&}", body("/ctx/params"));
	}

	@Test
	public void redirects() throws IOException {
		// The first redirect gives an absolute URL with the server port; the other two give the
		// path as it stands.
		assertRedirect("/ctx/old", 302, "http://127.0.0.1:" + port + "/new");
		assertRedirect("/ctx/moved", 301, "/new");
		assertRedirect("/ctx/away", 302, "/new");
	}

	@Test
	public void facelets() throws IOException {
		assertRedirect("/ctx/a.xhtml", 301, "/a.jsf");
		assertEquals("/ctx/dir/index.jsf null {}", body("/ctx/dir/"));
	}

	@Test
	public void unmatchedRequestReachesItsTarget() throws IOException {
		assertEquals("/ctx/plain q=1 {q=1}", body("/ctx/plain?q=1"));
	}

	@Test
	public void ownRuleFactoryPassesItsUrlToTheNextRule() throws IOException {
		assertEquals("/ctx/echo/lowered null {}", body("/ctx/lower/ABC"));
		// no later rule matches: the lowered URL is still used
		assertEquals("/ctx/lower/xyz null {}", body("/ctx/lower/XYZ"));
	}

	@Test
	public void configErrorsFailTheRequest() throws IOException {
		assertEquals(500, get("/unknown/a").getResponseCode());
		// a failed read is not kept: the next request reads again and fails too
		assertEquals(500, get("/unknown/a").getResponseCode());
		assertEquals(500, get("/empty/a").getResponseCode());
		assertEquals(500, get("/root/a").getResponseCode());
	}

	@Test
	public void developmentModeRereadsChangedConfig() throws IOException {
		assertEquals("/dev/echo/first null {}", body("/dev/x"));
		assertEquals("/nodev/echo/first null {}", body("/nodev/x"));
		writeDevConfig("<fixed><from>/x</from><to>/echo/second</to></fixed>", 60000);
		assertEquals("/dev/echo/second null {}", body("/dev/x"));
		// /nodev still forwards to /echo/first, because with DEVELOPMENT_MODE "false" the changed
		// file is not reread.
		assertEquals("/nodev/echo/first null {}", body("/nodev/x"));
		writeDevConfig("<nosuch/>", 120000);
		assertEquals(500, get("/dev/x").getResponseCode());
	}
}
