/*
 * Draws each target name in a combo box dropdown on the background color it was given.
 */
package app.hue.action;

import javafx.scene.control.ListCell;

class LightListCell extends ListCell<String> {
    final HueColorAction owner;
    private final String color;

    LightListCell(HueColorAction owner, String color) {
        super();
        this.owner = owner;
        this.color = color;
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        updateCell(item, empty);
    }

    protected void updateCell(String item, boolean empty) {
        super.updateItem(item, empty);
        // Empty or null items clear text and style, since cells are reused and would otherwise
        // keep an old name and color.
        if (empty || item == null) {
            setText(null);
            setStyle(null);
        } else {
            setText(item);
            setStyle("-fx-background-color: " + color + ";");
        }
    }
}
