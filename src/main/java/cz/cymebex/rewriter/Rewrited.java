/*
 * Result of a matching rule: the new URL, a RedirectType code telling the filter how to act, and
 * whether later rules are skipped.
 */
package cz.cymebex.rewriter;

public class Rewrited {
	private int redirect;

	private String newUrl;

	/**
	 * True unless the three-argument constructor sets it.
	 */
	private boolean stopProcessing = true;

	public Rewrited(String newUrl, int redirect) {
		this.redirect = redirect;
		this.newUrl = newUrl;
	}

	public Rewrited(String newUrl, int redirect, boolean stopProcessing) {
		this.redirect = redirect;
		this.newUrl = newUrl;
		this.stopProcessing = stopProcessing;
	}

	public Rewrited(String newUrl) {
		this.redirect = RedirectType.NONE;
		this.newUrl = newUrl;
	}

	public String getNewUrl() {
		return newUrl;
	}

	public int getRedirect() {
		return redirect;
	}

	public boolean getStopProcessing() {
		return stopProcessing;
	}
}
