/*
 * Called with the comma-separated names of the categories left unchecked.
 */
package app.frames;

public interface SelectionListener2 {
	public void onSelectionChanged(String hiddenCategories);
}
