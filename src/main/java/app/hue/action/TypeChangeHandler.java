package app.hue.action;

import app.hue.HueResource;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class TypeChangeHandler implements EventHandler<ActionEvent> {
    final HueSetBrightnessAction outer;

    TypeChangeHandler(HueSetBrightnessAction main) {
        this.outer = main;
    }

    public void onAction(ActionEvent paramActionEvent) {
        // Reads the new label back to a type code, then rebuilds the name list so it matches the
        // new type.
        outer.setSourceType(HueResource.typeCode((String) outer.typeCombo.getValue()));
        outer.refreshLightItems();
    }

    @Override
    public void handle(ActionEvent ev) {
        onAction(ev);
    }
}
