package cz.cymebex.rewriter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Presents the rewritten URI as the request's path, query and parameters, so the forwarded target
 * sees the new URL.
 */
class RequestWrapper extends HttpServletRequestWrapper {
	private Hashtable params = new Hashtable();
	private String uri;
	private String queryString = null;
	private StringBuilder url;

	/**
	 * Constructs a request object wrapping the given request.
	 */
	public RequestWrapper(HttpServletRequest request, String newUri) {
		super(request);
		
		// Splits at the first '?'. A fragment is cut only from the query part, e.g. "/a/b?x=1#top"
		// gives uri "/a/b" and query "x=1".
		int queryIndex = newUri.indexOf('?');
		
		if (queryIndex == -1) {
			uri = newUri;
		} else {
			uri = newUri.substring(0, queryIndex);
			queryString = newUri.substring(queryIndex + 1);

			int fragmentIndex = queryString.indexOf('#');
			
			if (fragmentIndex != -1) {
				queryString = queryString.substring(0, fragmentIndex);
			}
		}
		url = new StringBuilder();
		url.append(request.getScheme()).append("://").append(request.getLocalAddr());
		int port = request.getLocalPort();
		if (port != 80 && port > 0)
			url.append(":" + port);
		url.append(request.getContextPath()).append(newUri);
		// Put params in hashtable
		params.putAll(request.getParameterMap());

		// parse parameters
		if (queryString != null) {
			String[] nameValues = queryString.split("&");
			
			for (int i = 0; i < nameValues.length; i++) {
				int separatorIndex = nameValues[i].indexOf('=');
				
				// Pairs without '=' or with an empty name are skipped. "a=1&b&=2" yields only a.
				// Names and values are decoded as UTF-8, each value held in a String array.
				if (separatorIndex > 0) {
					try {
						params.put(URLDecoder.decode(nameValues[i].substring(0, separatorIndex), "UTF-8"),
								new String[] { URLDecoder.decode(
										nameValues[i].substring(separatorIndex + 1), "UTF-8") });
					} catch (UnsupportedEncodingException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
	}

	/**
	 * Gets a parameter from the wrapped query.
	 */
	public String getParameter(String name) {
		Object value = params.get(name);
		// every parameter holds a String array
		if (value instanceof String[]) {
			String[] values = (String[]) value;
			return values.length > 0 ? values[0] : null;
		}
		return (String) value;
	}

	/**
	 * Gets the parameter map from the wrapped query.
	 */
	public Map getParameterMap() {
		return params;
	}

	/**
	 * Gets the parameter values from the wrapped query.
	 */
	public String[] getParameterValues(String name) {
		return (String[]) params.get(name);
	}

	/**
	 * Gets the parameter names from the wrapped query.
	 */
	public Enumeration getParameterNames() {
		return params.keys();
	}

	/**
	 * Gets the query string.
	 */
	public String getQueryString() {
		return queryString;
	}

	/**
	 * Gets the servlet path.
	 */
	public String getServletPath() {
		return uri;
	}

	/**
	 * Gets the request URI.
	 */
	public String getRequestURI() {
		return getContextPath() + uri;
	}

	public StringBuffer getRequestURL() {
		// A fresh buffer on each call, so changes by the caller don't touch url.
		return new StringBuffer(url);
	}

}
