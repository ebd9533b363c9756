package app.hue.action;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Stores the chosen light, room or zone name and resolves it to its id.
 */
class RowLightChangeHandler implements EventHandler<ActionEvent> {
    final HueSetBrightnessAction outer;

    RowLightChangeHandler(HueSetBrightnessAction main) {
        this.outer = main;
    }

    @Override
    public void handle(ActionEvent ev) {
        outer.putValue("KEY_LIGHT_NAME_VALUE", outer.lightCombo.getValue());
        outer.selectLight(outer.lightCombo.getValue());
    }
}
