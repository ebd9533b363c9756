/*
 * Receives TagBar's full string after each edit, and "..." button presses.
 */
package app.core.ui;

public interface TagBarListener {
	void onTextChanged(String text);
	
	void onTagSelected(TagBar tagBar);
}
