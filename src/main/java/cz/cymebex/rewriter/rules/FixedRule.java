package cz.cymebex.rewriter.rules;

import cz.cymebex.rewriter.Rewrited;
import cz.cymebex.rewriter.RuleAdapter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Simple rule that matches only fixed URL
 */
public class FixedRule extends RuleAdapter {

	private String from;
	private String to;
	private int redirect;

	/**
	 * 
	 * @param from source url
	 * @param to target url
	 * @param redirect redirect type
	 */
	public FixedRule(String from, String to, int redirect) {
		this.from = from;
		this.to = to;
		this.redirect = redirect;
	}

	public Rewrited match(String url, HttpServletRequest request,
			HttpServletResponse response) {

		// Exact, case-sensitive comparison of the whole URL. The url must not be null; a null from
		// never matches.
		if (url.equals(from)) {
			return new Rewrited(to, redirect);
		}

		return null;
	}

}
