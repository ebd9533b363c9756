/*
 * Paints each entry of the filter combo list built by createExtraPane with the fixed background
 * colour given at construction.
 */
package app.obs.action;

import javafx.scene.control.ListCell;

class FilterNameCell extends ListCell<String> {
	final ObsSourceFilterAction owner;

	FilterNameCell(ObsSourceFilterAction owner, String color) { this.color=color; this.owner=owner;
	}

	private final String color;

	@Override
	protected void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);
		// Empty or null cells drop both text and style, so a reused cell shows no stale name or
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
