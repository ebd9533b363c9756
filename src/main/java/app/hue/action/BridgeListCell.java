/*
 * Draws each dropdown entry of the connector pane's bridge combo as a bridge IP with the bridge
 * icon, on the background color passed in as a CSS color string.
 */
package app.hue.action;

import app.hue.BridgeManager;

import javafx.scene.control.ListCell;
import javafx.scene.image.ImageView;

class BridgeListCell extends ListCell<String> {
    private final String color;

    BridgeListCell(HueSetBrightnessAction main, String colorParam) {
        this.outer = main;
        this.color = colorParam;
    }

    final HueSetBrightnessAction outer;

    protected void updateCell(String str, boolean bln) {
        super.updateItem(str, bln);
        // A reused cell that turns empty or null drops its text and background style, so it shows
        // nothing from an earlier item.
        if (bln || str == null) {
            setText(null);
            setStyle(null);
        } else {
            this.setText(str);
            this.setGraphic(new ImageView(BridgeManager.bridgeImage));
            this.setStyle("-fx-background-color: " + color + ";");
        }
    }

    @Override
    protected void updateItem(String obj, boolean bln) {
        updateCell(obj, bln);
    }
}
