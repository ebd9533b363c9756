package app.action.handlers;

import app.core.model4.ChoiceItem;

import javafx.scene.control.ListCell;

/**
 * Combo list cell that shows a ChoiceItem label on the row color.
 */
class ItemCell extends ListCell<ChoiceItem> {
	
	final TouchObjectRow owner;

	private final String color;

	ItemCell(TouchObjectRow w, String color) {
		super();
		this.owner = w;
		this.color = color;

	}
	

	@Override
	protected void updateItem(ChoiceItem t, boolean bln) {
		updateCell(t, bln);
	}

	protected void updateCell(ChoiceItem t, boolean bln) {
		super.updateItem(t, bln);
		// Empty or null cells clear text and style, since cells are reused for other items.
		if (bln || t == null) {
			setText(null);
			setStyle(null);
		} else {
			setText(t.getLabel());
			setStyle("-fx-background-color: " + color + ";");
		}

	}
}
