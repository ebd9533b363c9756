/*
 * Renders the selected bridge IP in the closed bridge combo box, with the bridge image beside it.
 */
package app.hue.action;

import app.hue.BridgeManager;

import javafx.scene.control.ListCell;
import javafx.scene.image.ImageView;

class SourceButtonCell extends ListCell<String> {
    final HueColorAction owner;

    SourceButtonCell(HueColorAction owner) {
        super();
        this.owner = owner;
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        updateCell(item, empty);
    }

    protected void updateCell(String item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            setText(null);
            setStyle(null);
        } else {
            setText(item);
            // A new ImageView wrapping the shared bridgeImage is made on each update that has an
            // item.
            setGraphic(new ImageView(BridgeManager.bridgeImage));
        }
    }
}
