package app.hue.action;

import javafx.scene.control.ListCell;

/**
 * List cell for a combo drop-down that paints every non-empty row with the colour given at
 * construction.
 */
class ConnectorTypeListCell extends ListCell<String>
{

	final HueSetBrightnessAction outer;

	private final String color;

	ConnectorTypeListCell(HueSetBrightnessAction action, String color) {
		super();
		this.outer = action;
		this.color = color;
	}

	@Override
	protected void updateItem(String s, boolean b)
	{
		super.updateItem(s, b);
		// Reused cells must be reset when empty or null, or they would keep the last row's text
		// and background.
		if ((b) || (s == null))
		{
			setText(null);
			setStyle(null);
			return;
		}
		setText(s);
		setStyle("-fx-background-color: " + this.color + ";");
	}
}
