package app.hue.action;

import app.hue.HueResource;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class ColorTypeSelectHandler implements EventHandler<ActionEvent> {
    final HueColorAction owner;

    ColorTypeSelectHandler(HueColorAction owner) {
        this.owner = owner;
    }

    @Override
    public void handle(ActionEvent event) {
        onAction(event);
    }

    public void onAction(ActionEvent actionEvent) {
        // Maps the shown label back to 1, 2 or 3. The target list is then reloaded for that type.
        int type = HueResource.typeCode(owner.typeCombo.getValue());
        if (type != owner.sourceType) owner.lightId = "";
        owner.sourceType = type;
        owner.refreshLights();
    }
}
