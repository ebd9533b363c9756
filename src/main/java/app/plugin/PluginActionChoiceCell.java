/*
 * A combo-box list cell for plugin choice lists that shows each item over a fixed background
 * color.
 */
package app.plugin;

import javafx.scene.control.ListCell;

class PluginActionChoiceCell extends ListCell<String> {
    final PluginAction action;
    private final String color;

    PluginActionChoiceCell(PluginAction action, String color) {
        super();
        this.action = action;
        this.color = color;
    }

    /**
     * super.updateItem runs first to keep the ListCell state in step. Cells are reused, so empty
     * ones must clear both text and style. With a color of "#336699", a filled cell gets
     * "-fx-background-color: #336699;".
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
