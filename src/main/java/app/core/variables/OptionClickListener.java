/*
 * Receives the DynamicVariable whose menu entry the user clicked.
 */
package app.core.variables;

public interface OptionClickListener {
	public void onClickedOption(DynamicVariable item);

}
