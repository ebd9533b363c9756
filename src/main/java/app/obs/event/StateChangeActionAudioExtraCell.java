/*
 * A list cell for a StateChangeAction dropdown that shows each string item on the given background
 * colour. It resets text and style when the cell is empty or holds null.
 */
package app.obs.event;

import javafx.scene.control.ListCell;

class StateChangeActionAudioExtraCell extends ListCell<String> {
	
	final StateChangeAction action;
	private final String colorHex;
	
	StateChangeActionAudioExtraCell(StateChangeAction action, String colorHex) {
		this.action = action;
		this.colorHex = colorHex;
	}
	
	@Override
	protected void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);
		if (empty || item == null) {
			setText(null);
			setStyle(null);
		} else {
			setText(item);
			setStyle("-fx-background-color: " + colorHex + ";"); 
		}
	}
}
