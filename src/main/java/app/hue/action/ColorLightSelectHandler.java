package app.hue.action;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Stores the chosen light, room or zone name and resolves it to its id.
 */
class ColorLightSelectHandler implements EventHandler<ActionEvent> {

    final HueColorAction owner;

    ColorLightSelectHandler(HueColorAction owner) {
        this.owner = owner;
    }

    @Override
    public void handle(ActionEvent event) {
        owner.lightName = owner.lightCombo.getValue();
        owner.selectLight(owner.lightCombo.getValue());
    }
}
