/*
 * When the mode combo fires, reads its label, turns it into a mode number with the owner's
 * parseMode and stores that number on the owner.
 */
package app.resource.tree.action;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class ActionModeHandler implements EventHandler<ActionEvent>
{
	final SourceVisibilityAction owner;
	ActionModeHandler(SourceVisibilityAction owner) {
		this.owner = owner;
	}
	
	public void onAction(ActionEvent event) {
		owner.setVisibilityMode(owner.parseMode(owner.actionCombo.getValue()));
	}

	@Override
	public void handle(ActionEvent event){
		onAction(event);
	}
}
