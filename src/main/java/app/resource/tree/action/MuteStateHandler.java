/*
 * Maps the mute combo's label to the owner's mute state: the localized unmute label, compared
 * ignoring case, gives 2, and any other label gives 1.
 */
package app.resource.tree.action;

import app.frames.Messages;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class MuteStateHandler implements EventHandler<ActionEvent>
{
	final SourceMuteAction owner;
	MuteStateHandler(SourceMuteAction owner) {
		this.owner = owner;
	}
	
	public void onAction(ActionEvent event) {
		String s = owner.muteCombo.getValue();
		int i = 1;
		
		if (s.equalsIgnoreCase(Messages.getMessage("General.unmute")) ) {
			i = 2;
		}
		
		owner.setMuteState(i);
	}

	@Override
	public void handle(ActionEvent event){
		onAction(event);
	}
}
