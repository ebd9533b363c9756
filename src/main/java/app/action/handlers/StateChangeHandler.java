package app.action.handlers;

import app.plugin.PluginManager;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Turns the chosen state name into the plug-in action id and stores both on the action.
 */
class StateChangeHandler implements EventHandler<ActionEvent> {
	final PluginVisualsChangeAction action;

	/**
	 * Wraps the UI callback that resolves the selected state to its backing action ID.
	 *
	 * @param action plugin action that emits the update
	 */
	StateChangeHandler(PluginVisualsChangeAction action) {
		this.action = action;
	}

	protected void onStateChanged(ActionEvent event) {

		// Events can fire with no selection; the null check leaves the stored state untouched in
		// that case.
		if (action.stateComboBox.getValue() != null) {
			String actionLabel = (String) action.stateComboBox.getValue();
			String actionId = PluginManager.getInstance().getActionId(actionLabel);
			action.setStateId(actionId);
			action.setStateSelection(actionLabel);
			action.setButtonPosition(action.buttonPosition);
		}

	}
	@Override
	public void handle(ActionEvent event) {
		onStateChanged(event);
	}
}
