package app.action.handlers;

import javafx.scene.control.ListCell;

/**
 * Combo list cell that shows a plain string on the row color.
 */
class StringCell extends ListCell<String> {
	
	final TouchObjectRow owner;

	private final String color;

	StringCell(TouchObjectRow w, String color) {
		super();
		this.owner = w;
		this.color = color;

	}
	

	@Override
	protected void updateItem(String t, boolean bln) {
		updateCell(t, bln);
	}

	protected void updateCell(String t, boolean bln) {
		super.updateItem(t, bln);
		// Reused cells must drop old text and style when empty.
		if (bln || t == null) {
			setText(null);
			setStyle(null);
		} else {
			setText(t);
			setStyle("-fx-background-color: " + color + ";");
		}

	}
}
