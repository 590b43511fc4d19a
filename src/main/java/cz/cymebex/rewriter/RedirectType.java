package cz.cymebex.rewriter;

/**
 * Int codes stored in Rewrited. RewriterFilter treats any other value like NONE.
 */
public class RedirectType {
	/**
	 * Do not redirect.
	 */
	public static final int NONE = 0;

	/**
	 * Classical redirect.
	 */
	public static final int REDIRECT = 1;

	/**
	 * HTTP code 302 temporary redirect.
	 */
	public static final int TEMPORARY_REDIRECT = 2;

	/**
	 * Standard 301 permanent redirect.
	 */
	public static final int PERMANENT_REDIRECT = 3;

	private RedirectType() {
	}
}
