/*
 * Draws each On or Off entry of the state drop-down as text on the background colour given at
 * construction. Empty or null rows clear their text and style, since cells are reused.
 */
package app.hue.action;

import javafx.scene.control.ListCell;

class StateCell extends ListCell<String> {
    final HueLightOnOffAction outer;

    private final String color;

	StateCell(HueLightOnOffAction outer, String mainColor) {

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

	    setStyle( "-fx-background-color: " + color + ";" );
	}
}
