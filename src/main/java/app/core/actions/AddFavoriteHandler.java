package app.core.actions;

import app.core.utilities.Pref;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class AddFavoriteHandler implements EventHandler<ActionEvent> {

	final ActionPanel panel;
	final Action item;

	AddFavoriteHandler(ActionPanel p, Action item) {
		this.panel = p;
		this.item = item;
	}

	/**
	 * Adds the action's name to the favorites and rebuilds the tree with the current search.
	 */
	public void onAction(ActionEvent event) {
		Pref.getInstance().addFavorite(item.getName());
		panel.setMode(panel.mode);
	}

	@Override
	public void handle(ActionEvent event) {
		onAction(event);

	}

}
