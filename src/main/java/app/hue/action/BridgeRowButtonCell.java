/*
 * Shows the selected bridge IP with the bridge icon in the row editor's bridge combo button.
 */
package app.hue.action;

import app.hue.BridgeManager;

import javafx.scene.control.ListCell;
import javafx.scene.image.ImageView;

class BridgeRowButtonCell extends ListCell<String> {
    final HueSetBrightnessAction outer;

    BridgeRowButtonCell(HueSetBrightnessAction main) {
        this.outer = main;
    }

    protected void updateCell(String str, boolean bln) {
        super.updateItem(str, bln);
        // Empty or null items clear text and style because JavaFX reuses cells; super.updateItem
        // runs first so the cell's empty and item state stay current.
        if (bln || str == null) {
            setText(null);
            setStyle(null);
        } else {
            this.setText(str);
            this.setGraphic(new ImageView(BridgeManager.bridgeImage));
        }
    }

    @Override
    protected void updateItem(String obj, boolean bln) {
        updateCell(obj, bln);
    }
}
