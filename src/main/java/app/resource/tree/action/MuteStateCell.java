/*
 * Shows each mute or unmute label in the mute combo's list on the given background color; empty or
 * null rows lose their text and style so reused cells show nothing stale.
 */
package app.resource.tree.action;

import javafx.scene.control.ListCell;

class MuteStateCell extends ListCell<String>
{
	private final String color;
	final SourceMuteAction owner;
	MuteStateCell(SourceMuteAction owner, String color) {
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
