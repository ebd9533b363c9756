package app.hue;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

class PhilipsHueConnectingStage$2 implements EventHandler<MouseEvent> {
	final PhilipsHueConnectingStage owner;
	
	/**
	 * Records where inside the window the title bar was grabbed, for use while dragging.
	 */
	public void onMousePressed(MouseEvent event) {
		owner.dragOffsetX = event.getSceneX();
		owner.dragOffsetY = event.getSceneY();
	}

	@Override
	public void handle(MouseEvent event) {
		onMousePressed(event);
	}

	PhilipsHueConnectingStage$2(PhilipsHueConnectingStage philipshueconnectingstage) {
		owner = philipshueconnectingstage;
	}
}
