/*
 * Paints each entry of the On/Off combo list built by buildRow with the fixed background colour
 * given at construction.
 */
package app.obs.action;

import javafx.scene.control.ListCell;

class OnOffColorCell extends ListCell<String> {
	final ObsSourceFilterAction owner;

	OnOffColorCell(ObsSourceFilterAction owner, String color) { this.color=color; this.owner=owner;
	}

	private final String color;

	@Override
	protected void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);
		// Empty or null cells drop both text and style, so a reused cell shows no stale label or
		// colour.
		if (empty || item == null) {
			setText(null);
			setStyle(null);
		} else {
			setText(item);
			setStyle("-fx-background-color: " + color + ";");
		}
	}
}
