/*
 * Builds one Rule from its configuration element; ConfigReader instantiates implementations
 * reflectively.
 */
package cz.cymebex.rewriter;

import nu.xom.Element;

public interface RuleFactory {
	Rule read(Element el);
}
