/*
 * Tests two static helpers directly, with no server: RegexRule.replaceString and
 * RuleFactoryAdapter.getRedirectType.
 */
package cz.cymebex.rewriter;

import static org.junit.Assert.assertEquals;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nu.xom.Attribute;
import nu.xom.Element;

import org.junit.Test;

import cz.cymebex.rewriter.rules.RegexRule;

public class RulesTest {
	@Test
	public void replaceStringEmptiesUnmatchedGroupAndCopiesDollarLiterally() {
		// Group 1 does not match, so "$1" in the template becomes empty; group 2 is "x$1", and its
		// "$1" is copied as text, not expanded.
		Matcher m = Pattern.compile("^/a(/b)?/(.*)$").matcher("/a/x$1");
		m.matches();
		assertEquals("/n/x$1", RegexRule.replaceString(m, "/n$1/$2"));
	}

	private static int redirectType(String type) {
		Element el = new Element("fixed");
		if (type != null)
			el.addAttribute(new Attribute("type", type));
		// Builds a "fixed" element with an optional type attribute; null leaves the attribute off.
		return RuleFactoryAdapter.getRedirectType(el);
	}

	@Test
	public void redirectTypeNamesIgnoreCaseAndUnknownIsNone() {
		assertEquals(RedirectType.REDIRECT, redirectType("Redirect"));
		assertEquals(RedirectType.PERMANENT_REDIRECT, redirectType("PERMANENT-redirect"));
		assertEquals(RedirectType.TEMPORARY_REDIRECT, redirectType("Temporary-Redirect"));
		assertEquals(RedirectType.NONE, redirectType("moved"));
		assertEquals(RedirectType.NONE, redirectType(null));
	}
}
