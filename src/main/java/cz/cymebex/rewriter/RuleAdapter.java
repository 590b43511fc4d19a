/*
 * Empty base for rules; subclasses still supply match.
 */
package cz.cymebex.rewriter;

public abstract class RuleAdapter implements Rule {
}
