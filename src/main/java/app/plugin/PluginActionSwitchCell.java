/*
 * A combo-box list cell for plugin switch options that paints each filled row with the configured
 * background color.
 */
package app.plugin;

import javafx.scene.control.ListCell;

class PluginActionSwitchCell extends ListCell<String> {
    final PluginAction action;
    private final String color;

    PluginActionSwitchCell(PluginAction action, String color) {
        super();
        this.action = action;
        this.color = color;
    }

    /**
     * Calls the base updateItem to keep ListCell state right. Reused cells that become empty lose
     * their text and style, so a stale colored row never shows.
     */
    protected void applyItem(String item, boolean empty) {
        super.updateItem(item,empty);
        if (empty || item == null) {
            setText(null);
            setStyle(null);
        } else {
            setText(item);
            setStyle("-fx-background-color: " + color + ";");
        }
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        this.applyItem(item, empty);
    }
}
