/*
 * Draws the closed face of the bridge combo box: the selected IP as text next to the shared bridge
 * image. An empty or null value clears the text and style.
 */
package app.hue.action;

import app.hue.BridgeManager;

import javafx.scene.control.ListCell;
import javafx.scene.image.ImageView;

class DeviceButtonCell extends ListCell<String> {
    final HueLightOnOffAction outer;



	DeviceButtonCell(HueLightOnOffAction outer) {
		this.outer = outer;
	}

	@Override
	protected void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);

		if (empty || item == null) {
			setText(null);
			setStyle(null);
			return;
		}

		setText(item);
		setGraphic( new ImageView( BridgeManager.bridgeImage ));
	}
}
