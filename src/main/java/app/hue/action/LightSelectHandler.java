package app.hue.action;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Stores the chosen light, room or zone name and resolves it to its id.
 */
class LightSelectHandler implements EventHandler<ActionEvent> {

    final HueLightOnOffAction outer;

    LightSelectHandler(HueLightOnOffAction outer) {
        this.outer = outer;
    }

    @Override
    public void handle(ActionEvent event) {
        outer.lightName = outer.lightBox.getValue();
        outer.selectLight(outer.lightBox.getValue());
    }
}
