/*
 * Turns text containing a variable's token into text with that token replaced.
 */
package app.core.variables;

public interface Formatter {
	public String format(DynamicVariable variable, String rawValue);
}
