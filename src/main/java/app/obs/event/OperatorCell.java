/*
 * Draws each entry of the operator drop-down list in the supplied color. Empty cells get their
 * text and style cleared, so a reused cell shows nothing left over.
 */
package app.obs.event;

import javafx.scene.control.ListCell;

class OperatorCell extends ListCell<String> {

	final OnStateChangeEvent owner;
	private final String color;

	OperatorCell(OnStateChangeEvent owner, String color) {
		this.owner = owner;
		this.color = color;
	}

	protected void updateCell(String item, boolean empty) {
		// Calling the superclass first keeps ListCell's item and empty flags current before text
		// and style are set.
		super.updateItem(item, empty);

		if (empty || item == null) {
			setText(null);
			setStyle(null);
		} else {
			setText(item);
			setStyle("-fx-background-color: " + color + ";");
		}
	}

	@Override
	protected void updateItem(String item, boolean empty) {
		updateCell(item, empty);
	}
}
