package cz.cymebex.rewriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One instance is shared by all requests and match runs outside any lock, so it may be called on
 * several threads at once.
 */
public interface Rule {
	/**
	 * Zkusi zjistit, zda se URL shoduje s tim, co by pro ne mel delat tento
	 * filtr.
	 * 
	 * @param url
	 *            URL bez jmena aplikace a hostu, napr. "/client1/users/123".
	 * @return <code>null</code> pokud se URL netyka tohoto filtru, jinak
	 *         vraci zmenene URL ve stejnem formatu.
	 */
	Rewrited match(String url, HttpServletRequest request,
			HttpServletResponse response);
}
