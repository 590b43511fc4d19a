/*
 * Reads from, to and the redirect type from a configuration element into a FixedRule, which
 * rewrites only that exact URL.
 */
package cz.cymebex.rewriter.rules;

import cz.cymebex.rewriter.Rule;
import cz.cymebex.rewriter.RuleFactoryAdapter;

import nu.xom.Element;

/**
 * Factory for {@link FixedRule}
 */
public class FixedFactory extends RuleFactoryAdapter {

	public Rule read(Element el) {
		String from = getTagValue(el, "from");
		String to = getTagValue(el, "to");
		int type = getRedirectType(el);

		return new FixedRule(from, to, type);
	}

}
