package app.hue;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class PhilipsHueConnectingStage$1 implements EventHandler<ActionEvent> {
	final PhilipsHueConnectingStage owner;
	
	@Override
	public void handle(ActionEvent event) {
		onCancelClicked(event);
	}

	/**
	 * Stops whichever worker threads were started; connectThread stays null until a bridge ip is
	 * chosen or forced.
	 */
	public void onCancelClicked(ActionEvent event) {
		// close and cancel - stop any threads..
		if(owner.searchThread != null) {
			owner.searchThread.stop();
		}
		if(owner.connectThread != null) {
			owner.connectThread.stop();
		}
		owner.stage.hide();
	}
	PhilipsHueConnectingStage$1(PhilipsHueConnectingStage philipshueconnectingstage) {
		owner = philipshueconnectingstage;
	}
}
