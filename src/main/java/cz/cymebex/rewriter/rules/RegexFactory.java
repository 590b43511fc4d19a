/*
 * Builds a RegexRule from a configuration element's from, to and redirect type.
 */
package cz.cymebex.rewriter.rules;

import cz.cymebex.rewriter.Rule;
import cz.cymebex.rewriter.RuleFactoryAdapter;

import nu.xom.Element;

/**
 * Factory for {@link RegexRule}
 */
public class RegexFactory extends RuleFactoryAdapter {

	public Rule read(Element el) {
		String from = getTagValue(el, "from");
		String to = getTagValue(el, "to");
		int type = getRedirectType(el);

		// The rule compiles from here, so a malformed regex throws PatternSyntaxException.
		return new RegexRule(from, to, type);
	}

}
