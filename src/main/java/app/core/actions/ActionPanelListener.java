/*
 * Callbacks for a chosen action, a finished resize width and changes to the search text.
 */
package app.core.actions;

public interface ActionPanelListener {
	public void onItemChosen(Action action);

	public void onWidthChanged(int width);

	public void onSearchChanged(String query);
}
