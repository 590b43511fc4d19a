package cz.cymebex.rewriter.rules;

import cz.cymebex.rewriter.RedirectType;
import cz.cymebex.rewriter.Rewrited;
import cz.cymebex.rewriter.Rule;
import cz.cymebex.rewriter.RuleAdapter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * Rule used to convert facelets pages to their jsf counterparts
 * </p>
 * <p>
 * .xhtml => .jsf <br>
 * /page/ => /page/index.jsf
 * </p>
 */
public class FaceletsRule extends RuleAdapter {

	/**
	 * Tried in order and the first match wins. Both match case-insensitively; the first only
	 * fires for a URL ending in .xhtml, the second for one ending in a slash, each optionally
	 * followed by a query.
	 */
	Rule[] rules = { 
			new RegexRule("^([^\\?]*)\\.xhtml(\\?.*)?$", "$1.jsf$2", RedirectType.PERMANENT_REDIRECT), 
			new RegexRule("^([^\\?]*)/(\\?.*)?$", "$1/index.jsf$2", RedirectType.NONE), 
			};

	@Override
	public Rewrited match(String url, HttpServletRequest request, HttpServletResponse response) {

		Rewrited r = null;

		for (int i = 0; i < rules.length; i++) {
			Rule rule = rules[i];
			r = rule.match(url, request, response);
			if (r != null)
				return r;
		}

		return null;
	}
}
