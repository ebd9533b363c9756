/*
 * Callback that receives a single boolean value each time it changes.
 */
package app.core.ui;

public interface ValueChangeListener2 {
	public void onValueChanged(boolean value);
}
