/*
 * Shows one studio mode label in the dropdown on the background color given at construction.
 */
package app.resource.tree.action;

import javafx.scene.control.ListCell;

class StudioModeCell extends ListCell<String> {
	private final String color;
	final StudioModeAction owner;

	StudioModeCell(StudioModeAction owner, String color) {
		super();
		this.owner = owner;
		this.color = color;
	}

	@Override
	protected void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);
		// Empty or null slots reset text and style so reused cells show nothing stale.
		if (empty || item == null) {
			setText(null);
			setStyle(null);
		} else {
			setText(item);
			setStyle("-fx-background-color: " + color + ";");
		}
	}
}
