package app.action.handlers;

import javafx.scene.control.ListCell;

/**
 * Cell for the state combo box, colored the same way as ColorStateCell.
 */
class StateCell extends ListCell<String> {
	private final String backgroundColor;
	final PluginVisualsChangeAction action;

	/**
	 * Creates a combo box list cell that paints according to the requested background color.
	 *
	 * @param action          plugin action that owns the combo box
	 * @param backgroundColor CSS background declaration used for rendered cells
	 */
	StateCell(PluginVisualsChangeAction action, String backgroundColor) {
		super();
		this.action = action;
		this.backgroundColor = backgroundColor;
	}

	/**
	 * @see javafx.scene.control.Cell#updateItem(java.lang.Object, boolean)
	 */
	protected void updateCellItem(String item, boolean empty) {
		super.updateItem(item, empty);
		// Reused cells must drop old text and style when they become empty.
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
