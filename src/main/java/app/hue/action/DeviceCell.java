/*
 * Draws each entry of the bridge drop-down: the IP text, the shared bridge image and a background
 * in the colour given at construction. Empty or null rows reset their text and style, because list
 * cells are reused for other items.
 */
package app.hue.action;

import app.hue.BridgeManager;

import javafx.scene.control.ListCell;
import javafx.scene.image.ImageView;

class DeviceCell extends ListCell<String> {
    final HueLightOnOffAction outer;

    private final String color;

	DeviceCell(HueLightOnOffAction outer,String mainColor) {

		this.outer = outer;
		 this.color = mainColor;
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
		setStyle("-fx-background-color: " + color + ";");
	}
}
