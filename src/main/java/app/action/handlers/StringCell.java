/*
 * Renders each string in a combo box list as its own text on the background color given at
 * construction. Text and style are cleared for empty or null slots, so a reused cell does not keep
 * the old color.
 */
package app.action.handlers;

import javafx.scene.control.ListCell;

class StringCell extends ListCell<String> {
	
	final TouchObjectRow owner;

	private final String color;

	StringCell(TouchObjectRow owner, String color) {
		super();
		this.owner = owner;
		this.color = color;

	}
	

	@Override
	protected void updateItem(String item, boolean empty) {
		updateCell(item, empty);
	}

	protected void updateCell(String item, boolean empty) {
		super.updateItem(item, empty);
		if (empty || item == null) {
			setText(null);
			setStyle(null);
		} else {
			setText(item);
			setStyle("-fx-background-color: " + color + ";");
		}

	}
}
