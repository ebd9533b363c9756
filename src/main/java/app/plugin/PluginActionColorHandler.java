/*
 * Handles a color picker change by turning the JavaFX color into an AWT Color and storing it in
 * the value entry as a hex RGBA string. Unlike the choice and switch handlers, it does not execute
 * the action.
 */
package app.plugin;

import app.util.Colors;

import java.awt.Color;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ColorPicker;

class PluginActionColorHandler implements EventHandler<ActionEvent> {
    final PluginAction action;
    private final ColorPicker picker;
    private final ValueEntry entry;

    PluginActionColorHandler(PluginAction action, ColorPicker picker, ValueEntry entry) {
        this.action = action;
        this.picker = picker;
        this.entry = entry;
    }

    public void onAction(ActionEvent actionEvent) {
        Color replacementColor = Colors.fromFxColor( picker.getValue() );
        entry.setValue( Colors.toHexRgba(replacementColor) );
        // Writes the stored hex string to standard output on every change.
        System.out.println("SAVE COLOR: " + (String)entry.getValue() );
    }

    @Override
    public void handle(ActionEvent event) {
        this.onAction(event);
    }
}
