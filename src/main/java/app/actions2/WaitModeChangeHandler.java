/*
 * Turns a pick in the owner's wait-mode combo into the open and wait flags, then asks the owner to
 * refresh its link.
 */
package app.actions2;

import app.frames.Messages;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class WaitModeChangeHandler implements EventHandler<ActionEvent> {
	final StartApplicationAction owner;

	WaitModeChangeHandler(StartApplicationAction owner) {
		this.owner = owner;
	}

	public void handleAction(ActionEvent event) {

		// The first branch runs only if the pick equals the "and open" text ignoring case.
		// Otherwise openAfterRun is cleared and waitForExit is set for any label other than the
		// plain script one.
		if (owner.modeCombo.getValue().equalsIgnoreCase(Messages.getMessage("StartApplicationAction.prefix_script_and_open"))) {
			owner.openAfterRun = true;
		} else {
			owner.openAfterRun = false;
			if (owner.modeCombo.getValue().equalsIgnoreCase(Messages.getMessage("StartApplicationAction.prefix_script"))) {
				owner.setWaitForExit(false);
			} else {
				owner.setWaitForExit(true);
			}
		}

		owner.updateLink(owner.link);
	};

	@Override
	public void handle(ActionEvent e) {
		handleAction(e);
	}
}
