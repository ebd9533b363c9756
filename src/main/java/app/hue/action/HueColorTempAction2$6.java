package app.hue.action;

import javafx.scene.control.ListCell;

/**
 * Light drop-down row painted with the background colour given at construction; empty rows are
 * reset.
 */
class HueColorTempAction2$6 extends ListCell<String>
{

	final HueColorTempAction2 outer;

	private final String color;

	HueColorTempAction2$6(HueColorTempAction2 action, String color) {
		super();
		this.outer = action;
		this.color = color;
	}

	@Override
	protected void updateItem(String s, boolean b)
	{
		super.updateItem(s, b);
		// Empty or null rows lose their text and colour so recycled cells show nothing stale.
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
