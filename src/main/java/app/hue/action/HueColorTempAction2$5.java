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
		// A new type clears lightId, so an id of the old type is not sent until a new light is chosen.
		int type = HueResource.typeCode((String) outer.typeCombo.getValue());
		if (type != outer.lightType) outer.lightId = "";
		outer.lightType = type;
		outer.populateLights();
	}
}
