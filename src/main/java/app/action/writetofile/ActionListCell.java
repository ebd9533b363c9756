package app.action.writetofile;

import javafx.scene.control.ListCell;

/**
 * Drop-down cell drawn in the row's alternate color.
 */
class ActionListCell extends ListCell<String> {

	/**
	 *
	 * @param owner is the owner instance
	 * @param colorHex background color of the cell
	 */
	ActionListCell(IfFileAction owner, String colorHex) {
		super();
		this.owner = owner;
		this.color = colorHex;
	}

	final IfFileAction owner;

	private final String color;

	@Override
	protected void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);
		// Cells are reused, so empty ones must have their text and style cleared.
		if (empty || (item == null)) {
			setText(null);
			setStyle(null);
		} else {
			setText(item);

			setStyle("-fx-background-color: " + color + ";");
		}
	}
}
