/*
 * Copies the color chosen in a ColorPicker into the owning action each time the picker fires its
 * action event.
 */
package app.hue.action;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ColorPicker;

class ColorPickHandler implements EventHandler<ActionEvent> {
    final HueColorAction owner;
    private final ColorPicker picker;

    ColorPickHandler(HueColorAction owner, ColorPicker picker) {
        this.owner = owner;
        this.picker = picker;
    }

    @Override
    public void handle(ActionEvent event) {
        onAction(event);
    }

    public void onAction(ActionEvent actionEvent) {
        // The FX color is converted to java.awt.Color and stored as a packed ARGB int, the form
        // that execute and toJson read.
        java.awt.Color c = app.util.Colors.fromFxColor(this.picker.getValue());
        owner.colorValue = c.getRGB();
    }
}
