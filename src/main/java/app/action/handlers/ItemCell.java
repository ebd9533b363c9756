/*
 * Renders each ChoiceItem in a combo box list as its label on the background color given at
 * construction. Empty or null slots get no text and no style.
 */
package app.action.handlers;

import app.core.model4.ChoiceItem;

import javafx.scene.control.ListCell;

class ItemCell extends ListCell<ChoiceItem> {
	
	final TouchObjectRow owner;

	private final String color;

	ItemCell(TouchObjectRow owner, String color) {
		super();
		this.owner = owner;
		this.color = color;

	}
	

	@Override
	protected void updateItem(ChoiceItem item, boolean empty) {
		updateCell(item, empty);
	}

	protected void updateCell(ChoiceItem item, boolean empty) {
		super.updateItem(item, empty);
		if (empty || item == null) {
			setText(null);
			setStyle(null);
		} else {
			setText(item.getLabel());
			setStyle("-fx-background-color: " + color + ";");
		}

	}
}
