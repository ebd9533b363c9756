package app.core.variables;

/**
 * A Formatter that computes the text itself (e.g. a date) rather than reading a state.
 */
public interface StringFormatter extends Formatter {
}
