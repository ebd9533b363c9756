package app.action.handlers;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Copies the type combo box selection into changeType each time the user picks an entry.
 */
class TypeChangeHandler implements EventHandler<ActionEvent> {
	final PluginVisualsChangeAction action;

	/**
	 * Wraps the UI callback that mirrors the combo box selection into the data model.
	 *
	 * @param action plugin action that emits the update
	 */
	TypeChangeHandler(PluginVisualsChangeAction action) {
		this.action = action;
	}

	protected void onTypeChanged(ActionEvent event) {
		// A null value here would fail in typeFromLabel, so this relies on a selection existing
		// when the event fires.
		action.setChangeType(action.typeFromLabel((String)action.typeComboBox.getValue()));
	}
	@Override
	public void handle(ActionEvent event) {
		onTypeChanged(event);
	}
}
