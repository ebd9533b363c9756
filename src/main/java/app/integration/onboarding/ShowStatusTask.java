/*
 * Timer task for the password field: it makes the given waiting box visible, then asks
 * ActionSender to refresh its status.
 */
package app.integration.onboarding;

import app.photoshop.ActionSender;

import java.util.TimerTask;

import javafx.scene.layout.VBox;

class ShowStatusTask extends TimerTask {
	
	private final VBox box;
    
	ShowStatusTask(VBox vboxWaiting) {
		box = vboxWaiting;
	}

	@Override
    public void run() {
        box.setVisible(true);
        ActionSender.getInstance().refreshStatus();
    }
}
