/*
 * Shows one ResourceRef in the scene collection dropdown as its name on the background color given
 * at construction.
 */
package app.resource.tree.action;

import app.resource.tree.ResourceRef;

import javafx.scene.control.ListCell;

class SceneCollectionCell extends ListCell<ResourceRef> {
	private final String color;
	final SceneCollectionAction owner;

	SceneCollectionCell(SceneCollectionAction owner, String color) {
		super();
		this.owner = owner;
		this.color = color;
	}

	@Override
	protected void updateItem(ResourceRef item, boolean empty) {
		super.updateItem(item, empty);
		// Cells are reused as the list scrolls, so an empty or null item must clear both text and
		// style or it keeps an earlier entry's look.
		if (empty || item == null) {
			setText(null);
			setStyle(null);
		} else {
			setText(item.getName());
			setStyle("-fx-background-color: " + color + ";");
		}
	}
}
