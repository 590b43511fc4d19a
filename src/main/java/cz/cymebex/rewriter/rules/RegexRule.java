package cz.cymebex.rewriter.rules;

import cz.cymebex.rewriter.Rewrited;
import cz.cymebex.rewriter.RuleAdapter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Rule that rewrites url based on regex. The from is java 
 * pattern. The to can specify $groupid.
 */
public class RegexRule extends RuleAdapter {

	private static Pattern resultMatch = Pattern.compile("\\$([0-9]+)");
	private Pattern match;

	private String from;
	private String to;
	private int redirect;

	/**
	 * 
	 * @param from regex
	 * @param to result url using $\\d+ to refer pattern group
	 * @param redirect redirect type
	 */
	public RegexRule(String from, String to, int redirect) {
		this.from = from;
		this.to = to;
		this.redirect = redirect;

		// Compiled once, case-insensitive; an invalid regex throws PatternSyntaxException at
		// construction.
		match = Pattern.compile(this.from, Pattern.CASE_INSENSITIVE);
	}

	/**
	 * Replaces $\d references in string from match
	 * @param m match
	 * @param out string that contains $\d references
	 */
	public static String replaceString(Matcher m, String out) {
		StringBuffer result = new StringBuffer();

		Matcher mout = resultMatch.matcher(out);

		// Example: from ^/a/(.*)$, to /b/$1, URL /a/x gives /b/x.
		while (mout.find()) {

			String group = out.substring(mout.start(1), mout.end(1));
			// A group number above the pattern's group count throws IndexOutOfBoundsException; one
			// too large for an int throws NumberFormatException.
			String replace = m.group(Integer.valueOf(group).intValue());

			// A group that took no part in the match becomes empty.
			if (replace == null)
				replace = "";

			// Quoted so that $ or \ in the captured text is copied literally.
			mout.appendReplacement(result, Matcher.quoteReplacement(replace));
		}

		mout.appendTail(result);
		return result.toString();
	}

	public Rewrited match(String url, HttpServletRequest request,
			HttpServletResponse response) {
		Matcher m = match.matcher(url);

		// matches() requires the whole URL to match, not just a part of it.
		if (m.matches()) {
			String newUrl = replaceString(m, to);

			return new Rewrited(newUrl, redirect);
		}

		return null;
	}

}
