/*
 * Shows one streaming mode label in the dropdown on the background color given at construction.
 */
package app.resource.tree.action;

import javafx.scene.control.ListCell;

class StreamingModeCell extends ListCell<String> {
	private final String color;
	final StartStreamingAction owner;

	StreamingModeCell(StartStreamingAction owner, String color) {
		super();
		this.owner = owner;
		this.color = color;
	}

	@Override
	protected void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);
		// Reused cells must clear text and style for empty slots so no stale label remains.
		if (empty || item == null) {
			setText(null);
			setStyle(null);
		} else {
			setText(item);
			setStyle("-fx-background-color: " + color + ";");
		}
	}
}
