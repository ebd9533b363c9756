/*
 * Draws each entry of the type drop-down (light, room, zone) as text on the colour passed in.
 * Empty or null rows clear their text and style, since cells are recycled.
 */
package app.hue.action;

import javafx.scene.control.ListCell;

class TypeCell extends ListCell<String> {
    final HueLightOnOffAction outer;

    private final String color;

	TypeCell(HueLightOnOffAction outer, String mainColor) {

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

		setStyle("-fx-background-color: " + color + ";");
	}
}
