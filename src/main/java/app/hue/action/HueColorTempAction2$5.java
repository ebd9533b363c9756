package app.hue.action;

import app.hue.HueResource;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * When the type changes, converts the shown label to a type code and lists resources of that type.
 */
class HueColorTempAction2$5 implements EventHandler<ActionEvent>
{
	final HueColorTempAction2 outer;

	HueColorTempAction2$5(HueColorTempAction2 action) {
		this.outer = action;
	}

	@Override
	public void handle(ActionEvent event) {
		// lightType changes here before any light is chosen, so lightId may still point to an item
		// of the old type.
		outer.lightType = HueResource.typeCode((String) outer.typeCombo.getValue());
		outer.populateLights();
	}
}
