package app.hue.action;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Stores the chosen light, room or zone name and resolves it to its id.
 */
class HueColorTempAction2$7 implements EventHandler<ActionEvent>
{
	final HueColorTempAction2 outer;

	HueColorTempAction2$7(HueColorTempAction2 action) {
		this.outer = action;
	}

	@Override
	public void handle(ActionEvent event) {
		outer.lightName = (String) outer.lightCombo.getValue();
		outer.selectLight(outer.lightName);
	}
}
