/*
 * Yields a FaceletsRule for any configuration element; its patterns are fixed, so the element is
 * unread.
 */
package cz.cymebex.rewriter.rules;

import cz.cymebex.rewriter.Rule;
import cz.cymebex.rewriter.RuleFactory;

import nu.xom.Element;

/**
 * Factory for {@link FaceletsRule}
 */
public class FaceletsFactory implements RuleFactory {

	public Rule read(Element el) {
		return new FaceletsRule();
	}
	
}
