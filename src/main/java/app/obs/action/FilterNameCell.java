package app.obs.action;

import javafx.scene.control.ListCell;

/**
 * Draws filter names in the extra pane combo with the alternate colour, clearing text and style on
 * empty cells.
 */
class FilterNameCell extends ListCell<String> {
	final ObsSourceFilterAction owner;

	FilterNameCell(ObsSourceFilterAction obs_source_filter_action, String color2) { this.color=color2; owner=obs_source_filter_action;
	}

	private final String color;

	@Override
	protected void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);
		// Reused cells must be reset when empty or they keep stale text and colour.
		if (empty || item == null) {
			setText(null);
			setStyle(null);
		} else {
			setText(item);
			setStyle("-fx-background-color: " + color + ";");
		}
	}
}
