/*
 * Draws each source label in the visibility action's source list on the given background color;
 * rows that are empty or hold null lose their text and style so a reused cell keeps nothing stale.
 */
package app.resource.tree.action;

import javafx.scene.control.ListCell;

class SourceCell extends ListCell<String>{
	private final String color;
	final SourceVisibilityAction owner;
	SourceCell(SourceVisibilityAction owner, String color) {
		super();
		this.owner =  owner;
		this.color = color;
	}

	protected void applyItem(String item, boolean empty) {
		super.updateItem(item, empty);
        if(empty || item == null)
         {
        	setText(null);
            setStyle(null);
         }
         else
         {
        	setText(item);
        	setStyle("-fx-background-color: "+color+";");
         }
	}

	@Override
	protected void updateItem(String item, boolean empty) {
		applyItem(item, empty);
	}
}
