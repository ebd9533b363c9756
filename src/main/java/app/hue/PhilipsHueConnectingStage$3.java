package app.hue;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

class PhilipsHueConnectingStage$3 implements EventHandler<MouseEvent> {
	final PhilipsHueConnectingStage owner;
	
	/**
	 * Screen position minus the grab offset keeps the same grab point; a grab at 50 with the
	 * cursor at 650 puts the window at 600.
	 */
	public void onMouseDragged(MouseEvent event) {
		owner.stage.setX(event.getScreenX() - owner.dragOffsetX);
		owner.stage.setY(event.getScreenY() - owner.dragOffsetY);
	}

	@Override
	public void handle(MouseEvent event) {
		onMouseDragged(event);
	}

	PhilipsHueConnectingStage$3(PhilipsHueConnectingStage philipshueconnectingstage) {
		owner = philipshueconnectingstage;
	}
}
