package app.action.handlers;

import javafx.scene.control.ListCell;

/**
 * Combo box cell that paints filled rows with the given color and clears text and style for empty
 * rows.
 */
class ColorStateCell extends ListCell<String> {
	private final String backgroundColor;
	final PluginVisualsChangeAction action;

	/**
	 * Creates a combo box list cell that will paint according to the requested background color.
	 *
	 * @param action          plugin action that owns the combo box
	 * @param backgroundColor CSS background declaration used for rendered cells
	 */
	ColorStateCell(PluginVisualsChangeAction action, String backgroundColor) {
		super();
		this.action = action;
		this.backgroundColor = backgroundColor;
	}

	/**
	 * @see javafx.scene.control.Cell#updateItem(java.lang.Object, boolean)
	 */
	protected void updateCellItem(String item, boolean empty) {
		super.updateItem(item, empty);
		// Cells are reused, so an empty row must reset both text and style, or it would keep a
		// previous item's look.
		if (empty || item == null) {
			setText(null);
			setStyle(null);
		} else {
			setText(item);
			setStyle("-fx-background-color: " + backgroundColor + ";");
		}
	}
	@Override
	protected void updateItem(String item,boolean empty) {
		updateCellItem(item,empty);
	}
}
