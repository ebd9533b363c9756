package app.hue.action;

import app.hue.BridgeManager;

import javafx.scene.control.ListCell;
import javafx.scene.image.ImageView;

/**
 * Button cell for the bridge combo: the selected address with the bridge icon and no extra
 * background.
 */
class HueColorTempAction2$2 extends ListCell<String>
{
	final HueColorTempAction2 outer;

	HueColorTempAction2$2(HueColorTempAction2 action) {
		this.outer = action;
	}

	@Override
	protected void updateItem(String s, boolean b)
	{
		super.updateItem(s, b);
		// The graphic is not cleared here, so an empty button can still show the last icon.
		if ((b) || (s == null))
		{
			setText(null);
			setStyle(null);
			return;
		}
		setText(s);
		setGraphic(new ImageView(BridgeManager.bridgeImage));
	}
}
