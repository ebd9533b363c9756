/*
 * Renders each visibility-mode label in the mode combo's list on the given background color, and
 * clears text and style on empty or null rows so a reused cell shows nothing stale.
 */
package app.resource.tree.action;

import javafx.scene.control.ListCell;

class ActionModeCell extends ListCell<String>
{
	private final String color;
	final SourceVisibilityAction owner;
	ActionModeCell(SourceVisibilityAction owner, String color) {
		super();
		this.owner = owner;
		this.color = color;
	}
	
	protected void applyItem(String item, boolean empty) {
		super.updateItem(item, empty);
        if(empty || item == null) {
        	setText(null);
            setStyle(null);
         } else {
        	setText(item);
        	setStyle("-fx-background-color: "+color+";");
         }
	}

	@Override
	protected void updateItem(String item, boolean empty) {
		applyItem(item, empty);
	}
}
