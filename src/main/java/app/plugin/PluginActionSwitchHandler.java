/*
 * Handles a change in a plugin's switch combo box by copying the selected value into the value
 * entry and then executing the action with its context. Unlike the choice handler, it posts no bus
 * event.
 */
package app.plugin;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ComboBox;

class PluginActionSwitchHandler implements EventHandler<ActionEvent> {
    final PluginAction action;
    private final ValueEntry entry;
    private final ComboBox box;

    PluginActionSwitchHandler(PluginAction action, ValueEntry entry, ComboBox box) {
        this.action = action;
        this.entry = entry;
        this.box = box;
    }

    public void onAction(ActionEvent actionEvent) {
        // The entry is set before execute runs, so the action reads the new value.
        entry.setValue(box.getValue());
        action.execute(action.context);
    }

    @Override
    public void handle(ActionEvent event) {
        this.onAction(event);
    }
}
