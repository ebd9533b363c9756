package app.hue.action;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Handles a bridge choice: stores the picked value as the bridge id, then reloads the light list
 * so it only shows that bridge's items.
 */
class ConnectorBridgeChangeHandler implements EventHandler<ActionEvent>
{
	final HueSetBrightnessAction outer;

	ConnectorBridgeChangeHandler(HueSetBrightnessAction action) {
		this.outer = action;
	}

	@Override
	public void handle(ActionEvent event) {
		outer.setBridgeId(outer.bridgeCombo.getValue());
		outer.refreshLightItems();
	}
}
