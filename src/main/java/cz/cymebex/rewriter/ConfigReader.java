/*
 * Loads rewrite rules from XML configuration: every META-INF/rewriter-config.xml visible to the
 * class loader, plus one optional file, parsed in that order. In each file, <rule-definition>
 * entries map a tag name, under that file's <namespace> text, to a RuleFactory class, and the
 * other child elements are rule uses. Definitions from all files are gathered before any use is
 * resolved, so a rule may be defined in one file and used in another. The newest last-modified
 * time seen while reading is kept, so that needReread can later tell whether any file has changed.
 */
package cz.cymebex.rewriter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;

class ConfigReader {
	Logger log = Logger.getLogger(ConfigReader.class.getName());

	/**
	 * Largest last-modified time over the files read, as URLConnection reports it; it stays 0 if
	 * no file reports one.
	 */
	private long youngest = 0;

	/**
	 * URLs of the files read, in reading order; needReread opens them again.
	 */
	private Collection files = new Vector();

	/**
	 * Rules built by read, ordered by file and then by element within each file; the filter
	 * applies them in this order.
	 */
	private Collection rules = new Vector();

	/**
	 * Returns the first definition whose namespace and name both equal the arguments, so among
	 * duplicate definitions the earliest read wins; returns null if none matches.
	 */
	private RuleDefinition findRule(String namespace, String name,
			Collection defs) {
		for (Iterator defsIt = defs.iterator(); defsIt.hasNext();) {
			RuleDefinition def = (RuleDefinition) defsIt.next();
			if (namespace.equals(def.getNamespace())
					&& name.equals(def.getName())) {
				return def;
			}
		}
		return null;
	}

	/**
	 * Opens each read file again and tells whether one was modified after the read.
	 */
	public boolean needReread() throws IOException {
		for (Iterator filesIt = files.iterator(); filesIt.hasNext();) {
			URLConnection con = ((URL) filesIt.next()).openConnection();
			long modified = con.getLastModified();
			// getLastModified may open the file; the stream is closed here.
			con.getInputStream().close();
			// A file whose time is unknown reports 0 and so never triggers a reread.
			if (modified > youngest) {
				return true;
			}
		}
		return false;
	}

	public Collection getRules() {
		return rules;
	}

	/**
	 * Holds one rule-use element until all definitions are known.
	 */
	public static class RuleNode {
		private Element element;

		public RuleNode(Element e) {
			element = e;
		}

		public Element getElement() {
			return element;
		}
	}

	public void read(String name) throws IOException, ParsingException {
		// Resolves the name as a class-loader resource; when it is absent the URL is null and only
		// the META-INF files are read.
		URL file = this.getClass().getClassLoader().getResource(name);
		read(file);
	}

	public void read(URL file) throws IOException, ParsingException {
		Enumeration res;
		res = getClass().getClassLoader().getResources(
				"META-INF/rewriter-config.xml");
		while (res.hasMoreElements()) {
			files.add(res.nextElement());
		}
		if (file != null)
			files.add(file);

		Collection ruleDefs = new ArrayList();
		Collection ruleNodes = new ArrayList();

		// read them from all the files
		read(ruleDefs, ruleNodes, files);

		// iterate over the nodes
		for (Iterator ruleNodesIt = ruleNodes.iterator(); ruleNodesIt.hasNext();) {
			RuleNode node = (RuleNode) ruleNodesIt.next();
			String namespace = node.getElement().getNamespaceURI();

			// An element matches when its namespace URI equals the <namespace> text of the
			// definition's file and its local name equals the rule-name, e.g. <x:seo> bound to URI
			// N matches a definition named seo from a file whose namespace is N.
			RuleDefinition def = findRule(namespace, node.getElement()
					.getLocalName(), ruleDefs);
			if (def == null) {
				throw new RuntimeException("Unknown tag <"
						+ node.getElement().getLocalName()
						+ "/> in namespace " + namespace);
			} else {
				Rule rule = def.createRule(node.getElement());
				rules.add(rule);
			}
		}
	}

	/**
	 * Maps a tag name within a namespace to the name of a RuleFactory class.
	 */
	private static class RuleDefinition {
		private String namespace;

		private String clazz;

		private String name;

		public RuleDefinition(String namespace, String clazz, String name) {
			this.namespace = namespace;
			this.clazz = clazz;
			this.name = name;
		}

		public String getClazz() {
			return clazz;
		}

		public String getName() {
			return name;
		}

		public String getNamespace() {
			return namespace;
		}

		/**
		 * Loads the class by name and creates a new factory for each element, so the class needs
		 * an accessible no-argument constructor; reflective failures become unchecked exceptions,
		 * and a class that is not a RuleFactory fails the cast.
		 */
		public Rule createRule(Element el) {
			try {
				Class ruleClass = Class.forName(getClazz());
				RuleFactory factory = (RuleFactory) ruleClass.newInstance();

				return factory.read(el);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private void readFile(Collection ruleDefs, Collection ruleNodes,
			InputStream in, String filename) throws IOException,
			ParsingException {
		Builder builder = new Builder();
		Document doc = null;

		doc = builder.build(in);

		Element root = doc.getRootElement();
		// Only the root's local name is checked, not its namespace.
		if (!root.getLocalName().equals("rewriter-config")) {
			throw new RuntimeException("XML config file " + filename
					+ " doesn't contain <rewriter-config/>");
		}

		String namespaceName = "";
		// find namespace first
		Elements els = root.getChildElements("namespace");
		// With several <namespace> elements, the loop leaves the trimmed text of the last one.
		for (int i = 0; i < els.size(); i++) {
			Element node = els.get(i);
			namespaceName = node.getValue().trim();
		}

		if (log.isLoggable(Level.FINE))
			log.fine("Namespace is " + namespaceName);

		// iterate over nodes and find rule definitions and rules
		Elements children = root.getChildElements();
		// Children are sorted by local name only: rule-definition, namespace (skipped here), and
		// everything else as a rule use.
		for (int i = 0; i < children.size(); i++) {
			Element node = children.get(i);
			if (node.getLocalName().equals("rule-definition")) {
				String ruleName = "";
				String ruleClass = "";

				ruleName = RuleFactoryAdapter.getTagValue(node, "rule-name");
				ruleClass = RuleFactoryAdapter.getTagValue(node, "rule-class");

				if (ruleName == null || ruleName.length() == 0) {
					throw new RuntimeException("XML config file " + filename
							+ " doesn't contain <rule-name/> for <rule-definition/>");
				}

				if (ruleClass == null || ruleClass.length() == 0) {
					throw new RuntimeException("XML config file " + filename
							+ " doesn't contain <rule-class/> for <rule-definition/>");
				}

				if (log.isLoggable(Level.FINE))
					log.fine("Found rule definition name: " + ruleName
							+ " class: " + ruleClass);

				// Each definition takes the namespace of the file it comes from.
				ruleDefs.add(new RuleDefinition(namespaceName, ruleClass
						.trim(), ruleName.trim()));
			} else if (!node.getLocalName().equals("namespace")) {
				if (log.isLoggable(Level.FINE))
					log.fine("Found rule name: " + node.getLocalName());
				ruleNodes.add(new RuleNode(node));
			}
		}
	}

	private void read(Collection ruleDefs, Collection ruleNodes,
			Collection files) throws IOException, ParsingException {
		for (Iterator filesIt = files.iterator(); filesIt.hasNext();) {
			URL url = (URL) filesIt.next();
			URLConnection con = url.openConnection();
			con.connect();
			// The last-modified time, 0 when unknown.
			long modified = con.getLastModified();
			// youngest is raised before parsing, so a file that then fails to parse still counts.
			if (modified > youngest) {
				youngest = modified;
			}
			InputStream in = con.getInputStream();

			try {
				readFile(ruleDefs, ruleNodes, in, url.toString());
			} finally {
				// The stream is closed even when parsing throws.
				if (in != null) {
					in.close();
				}
			}
		}
	}
}
