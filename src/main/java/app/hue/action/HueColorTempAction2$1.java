package app.hue.action;

import app.hue.BridgeManager;

import javafx.scene.control.ListCell;
import javafx.scene.image.ImageView;

/**
 * Bridge drop-down row: shows the address with the bridge icon on the given background colour.
 */
class HueColorTempAction2$1 extends ListCell<String>
{
	final HueColorTempAction2 outer;

	private final String color;

	HueColorTempAction2$1(HueColorTempAction2 action, String color) {
		super();
		this.outer = action;
		this.color = color;
	}

	@Override
	protected void updateItem(String s, boolean b)
	{
		super.updateItem(s, b);
		// Only text and style are cleared on empty rows, so a reused cell can keep its previous
		// bridge icon.
		if ((b) || (s == null))
		{
			setText(null);
			setStyle(null);
			return;
		}
		setText(s);
		// A new ImageView is made for each update because a node can have only one parent in the
		// scene graph.
		setGraphic(new ImageView(BridgeManager.bridgeImage));
		setStyle("-fx-background-color: " + this.color + ";");
	}
}
