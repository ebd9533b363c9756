/*
 * On each combo action, maps the selected label back to a number through actionFromLabel and
 * stores it with setActionType; an unmatched or null label stores 2.
 */
package app.xsplit.action;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class ActionSelectionHandler implements EventHandler<ActionEvent> {
    final StreamingAction outer;
    ActionSelectionHandler(StreamingAction source) {
        this.outer = source;
    }
    public void onAction(ActionEvent event) {
    	outer.setActionType(outer.actionFromLabel(outer.actionCombo.getValue()));
    }

	@Override
	public void handle(ActionEvent event) {
		this.onAction(event);
	}
}
