/*
 * Renders each bridge IP in the open bridge dropdown with the bridge image and the background
 * color it was given.
 */
package app.hue.action;

import app.hue.BridgeManager;

import javafx.scene.control.ListCell;
import javafx.scene.image.ImageView;

class SourceListCell extends ListCell<String> {
    final HueColorAction owner;
    private final String color;

    SourceListCell(HueColorAction owner, String color) {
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
        // Empty or null items clear text and style, so a reused cell shows no stale IP or color.
        if (empty || item == null) {
            setText(null);
            setStyle(null);
        } else {
            setText(item);
            setGraphic(new ImageView(BridgeManager.bridgeImage));
            setStyle("-fx-background-color: " + color + ";");
        }
    }
}
