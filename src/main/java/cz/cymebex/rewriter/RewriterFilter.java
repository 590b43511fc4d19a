/*
 * Servlet filter that runs each request path through the configured rules and then forwards,
 * redirects or passes the request on. The ConfigReader is built lazily on the first request and,
 * in development mode, rebuilt whenever a configuration file has changed; the lock guards only
 * that swap. Rules run in configuration order, and each sees the URL left by the previous match.
 */
package cz.cymebex.rewriter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nu.xom.ParsingException;

public class RewriterFilter implements Filter {
	Logger log = Logger.getLogger(RewriterFilter.class.getName());

	private ConfigReader reader = null;

	private static final String DEFAULT_CONFIG_FILE = "/WEB-INF/rewriter-config.xml";

	/**
	 * On by default; once DEVELOPMENT_MODE is given, only its trimmed value "true" keeps it on.
	 */
	private boolean developmentMode = true;

	private URL configFile = null;

	public void init(FilterConfig config) throws ServletException {
		String configFile = config.getInitParameter("CONFIG_FILE");
		if (configFile == null) {
			configFile = DEFAULT_CONFIG_FILE;
		}

		String development = config.getInitParameter("DEVELOPMENT_MODE");
		if (development != null) {
			developmentMode = development.trim().equals("true");
		}

		log.setLevel(Level.ALL);

		try {
			// A path not found in the context yields null, and ConfigReader then reads only the
			// META-INF files.
			this.configFile = config.getServletContext()
					.getResource(configFile);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		}
	}

	public void doFilter(ServletRequest srequest, ServletResponse sresponse,
			FilterChain chain) throws IOException, ServletException {
		ConfigReader myReader = null;
		synchronized (this) {
			if (reader != null && developmentMode && reader.needReread()) {
				reader = null;
			}
			if (reader == null) {
				// Stored only once read, so a failed read is tried again by the next request.
				ConfigReader newReader = new ConfigReader();
				try {
					newReader.read(configFile);
				} catch (ParsingException e) {
					throw new ServletException(e);
				}
				reader = newReader;
			}
			// The reader is copied to a local so that rules run outside the lock while another
			// request may replace the shared one.
			myReader = reader;
		}
		Collection rules = myReader.getRules();

		HttpServletRequest req = (HttpServletRequest) srequest;
		HttpServletResponse response = (HttpServletResponse) sresponse;

		if (log.isLoggable(Level.FINE)) {
			log.fine("URL: " + req.getRequestURL());
			log.fine("URI: " + req.getRequestURI());
		}

		// Strips the context path, e.g. context /app and URI /app/users/1 give /users/1, the form
		// that rules match against.
		String newUrl = req.getRequestURI().substring(
				req.getContextPath().length());

		Rewrited rewrited = null;

		// a matching rule either stops processing or passes its new URL on
		for (Iterator ruleIt = rules.iterator(); ruleIt.hasNext();) {
			Rule rule = (Rule) ruleIt.next();

			Rewrited result = rule.match(newUrl, req, response);

			if (result != null) {
				rewrited = result;
				if (rewrited.getStopProcessing())
					break;
				// A non-stopping match keeps its result, so if no later rule matches, its URL and
				// redirect kind still decide the outcome.
				newUrl = rewrited.getNewUrl();
			}
		}

		// Reached when no rule matched.
		if (rewrited == null) {
			if (log.isLoggable(Level.FINE))
				log.fine("Using original URL.");

			chain.doFilter(srequest, sresponse);
		} else if (rewrited.getRedirect() == RedirectType.REDIRECT) {
			if (log.isLoggable(Level.FINE))
				log.fine("Redirect: " + rewrited.getNewUrl());

			System.out.println("Redirect: " + rewrited.getNewUrl());

			response.sendRedirect(rewrited.getNewUrl());

		} else if (rewrited.getRedirect() == RedirectType.PERMANENT_REDIRECT
				|| rewrited.getRedirect() == RedirectType.TEMPORARY_REDIRECT) {

			// PERMANENT_REDIRECT sends 301 and TEMPORARY_REDIRECT sends 302, with Location set
			// directly and no body written.
			if (rewrited.getRedirect() == RedirectType.PERMANENT_REDIRECT)
				response
						.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
			else
				response.setStatus(HttpServletResponse.SC_FOUND);

			response.setHeader("Location", response
					.encodeRedirectURL(rewrited.getNewUrl()));

		} else {
			if (log.isLoggable(Level.FINE))
				log.fine("Rewrite: " + rewrited.getNewUrl());
			System.out.println("Rewrite: " + rewrited.getNewUrl());

			// NONE and any other code forward internally; the wrapper splits the new URL, so the
			// dispatcher gets the path without the query and the query's parameters are added to
			// the request.
			RequestWrapper request = new RequestWrapper(req, rewrited
					.getNewUrl());
			request.getRequestDispatcher(request.getServletPath()).forward(
					request, response);
		}
	}

	public void destroy() {
	}
}
