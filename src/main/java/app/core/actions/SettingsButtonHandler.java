/*
 * Opens the category visibility dialog for the panel's current mode when the settings button
 * fires.
 */
package app.core.actions;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class SettingsButtonHandler implements EventHandler<ActionEvent> {

	final ActionPanel panel;

	SettingsButtonHandler(ActionPanel p) {
		this.panel = p;
	}

	public void onAction(ActionEvent event) {
		panel.showVisibilityDialog(panel.mode);

	}

	@Override
	public void handle(ActionEvent event) {
		onAction(event);

	}

}
