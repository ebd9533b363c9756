package app.hue;

import app.settings.events2.RefreshEvent;
import app.util.EventBusHolder;

class PhilipsHueConnectingStage$7 implements Runnable {
	final PhilipsHueConnectingStage owner;
	
	// run on the FX thread by closeStage()
	@Override
	public void run() {
		// Every closeStage call posts RefreshEvent(false) before hiding; the title bar close hides
		// without posting it.
		if (owner.statusLabel != null) {
			// close the stage..
			EventBusHolder.getBus().post(new RefreshEvent(false));
			owner.stage.hide();
		}
	}

	PhilipsHueConnectingStage$7(PhilipsHueConnectingStage philipshueconnectingstage) {
		owner = philipshueconnectingstage;
	}
}
