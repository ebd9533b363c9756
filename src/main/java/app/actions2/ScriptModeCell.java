/*
 * Shows each entry of the script-mode drop-down as a list cell filled with the colour string given
 * at construction; empty or null entries clear both text and style so a reused cell keeps no stale
 * label.
 */
package app.actions2;

import javafx.scene.control.ListCell;

class ScriptModeCell extends ListCell<String> {
	
	final StartApplicationAction owner;
	private final String color;

	ScriptModeCell(StartApplicationAction owner, String color) {
		super();
		this.owner = owner;
		this.color = color;
	}

	protected void updateItemText(String item, boolean empty) {
		super.updateItem(item, empty);
		if (!empty && item != null) {
			setText(item);
			setStyle("-fx-background-color: " + color + ";");
		} else {
			setText(null);
			setStyle(null);
		}
	}

	@Override
	protected void updateItem(String item, boolean empty) {
		updateItemText(item, empty);
	}
}
