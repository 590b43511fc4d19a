/*
 * Base for rule factories, with static helpers for reading configuration elements.
 */
package cz.cymebex.rewriter;

import nu.xom.Attribute;
import nu.xom.Element;
import nu.xom.Elements;

public abstract class RuleFactoryAdapter implements RuleFactory {
	/**
	 * The public no-argument constructor lets ConfigReader instantiate subclasses reflectively.
	 */
	public RuleFactoryAdapter() {
	}

	public static String getTagValue(Element el, String name) {
		// Returns the full text of the first child with that name, or null when there is none.
		Elements els = el.getChildElements(name);
		if (els.size() == 0) {
			return null;
		} else {
			// za predpokladu ze je tam len jeden
			return els.get(0).getValue();
		}
	}

	public static int getRedirectType(Element el) {
		int type = RedirectType.NONE;

		Attribute typeA = el.getAttribute("type");
		if (typeA != null)
			if (typeA.getValue().length() > 0) {
				String typeName = typeA.getValue();
				// Matching ignores case, e.g. Permanent-Redirect gives PERMANENT_REDIRECT; a
				// missing, empty or unknown type stays NONE.
				if ("redirect".equalsIgnoreCase(typeName))
					type = RedirectType.REDIRECT;
				if ("permanent-redirect".equalsIgnoreCase(typeName))
					type = RedirectType.PERMANENT_REDIRECT;
				if ("temporary-redirect".equalsIgnoreCase(typeName))
					type = RedirectType.TEMPORARY_REDIRECT;
			}

		return type;
	}
}
