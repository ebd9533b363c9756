package app.core.actions;

import app.core.utilities.Pref;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class RemoveFavoriteHandler implements EventHandler<ActionEvent> {

	final ActionPanel panel;
	final Action item;

	RemoveFavoriteHandler(ActionPanel p, Action item) {
		this.panel = p;
		this.item = item;
	}

	/**
	 * Removes the action's name from the favorites and rebuilds the tree with the current search.
	 */
	public void onAction(ActionEvent event) {
		Pref.getInstance().removeFavorite(item.getName());
		panel.setMode(panel.mode);
	}

	@Override
	public void handle(ActionEvent event) {
		onAction(event);

	}

}
