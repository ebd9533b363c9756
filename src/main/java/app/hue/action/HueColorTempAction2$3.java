package app.hue.action;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * When a bridge is chosen, stores its address and reloads the light list from that bridge.
 */
class HueColorTempAction2$3 implements EventHandler<ActionEvent>
{
	final HueColorTempAction2 outer;

	HueColorTempAction2$3(HueColorTempAction2 action) {
		this.outer = action;
	}

	@Override
	public void handle(ActionEvent event) {
		// The address must be stored first, because populateLights reads bridgeIp.
		outer.setBridgeIp((String) outer.bridgeCombo.getValue());
		outer.populateLights();
	}
}
