/*
 * Shows one ResourceNode in the scene dropdown as its name on the background color given at
 * construction.
 */
package app.resource.tree.action;

import app.resource.tree.ResourceNode;

import javafx.scene.control.ListCell;

class SceneSelectionCell extends ListCell<ResourceNode> {
	private final String color;
	final SceneSelectionAction owner;

	SceneSelectionCell(SceneSelectionAction owner, String color) {
		super();
		this.owner = owner;
		this.color = color;
	}

	@Override
	protected void updateItem(ResourceNode item, boolean empty) {
		super.updateItem(item, empty);
		// Reused cells must drop both text and style for empty or null items, or they keep a
		// previous scene's appearance.
		if (empty || item == null) {
			setText(null);
			setStyle(null);
		} else {
			setText(item.getName());
			setStyle("-fx-background-color: " + color + ";");
		}
	}
}
