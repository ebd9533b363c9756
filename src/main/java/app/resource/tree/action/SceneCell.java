/*
 * Renders each scene node in the visibility action's scene list by its toString text on the given
 * background color; an empty or null row is reset to no text and no style because cells are reused
 * while scrolling.
 */
package app.resource.tree.action;

import app.resource.tree.ResourceNode;

import javafx.scene.control.ListCell;

class SceneCell extends ListCell<ResourceNode>
{
	private final String color;
	final SourceVisibilityAction owner;
	SceneCell(SourceVisibilityAction owner, String color) {
		super();
		this.owner = owner;
		this.color = color;
	}

	protected void applyItem(ResourceNode item, boolean empty) {
		super.updateItem(item, empty);
        if(empty || item == null)
         {
        	setText(null);
            setStyle(null);
         }
         else
         {
        	setText(item.toString());
        	 setStyle("-fx-background-color: "+color+";");
         }
	}

	@Override
	protected void updateItem(ResourceNode item, boolean empty) {
		applyItem(item, empty);
	}
}
