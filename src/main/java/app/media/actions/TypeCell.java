/*
 * Drop-down cell for the source type combo that paints each non-empty row with the colour it was
 * given.
 */
package app.media.actions;

import javafx.scene.control.ListCell;

class TypeCell extends ListCell<String> {
	final IncVolumeWindowsAudioSourceAction owner;
	private final String color;

	TypeCell(IncVolumeWindowsAudioSourceAction owner, String color) {
		super();
		this.owner = owner;
		this.color = color;
	}

	protected void applyItem(String item, boolean empty) {
		super.updateItem(item, empty);
		// Empty or null rows reset text and style so a recycled cell does not keep the previous
		// entry's look.
		if (empty || item == null) {
			setText(null);
			setStyle(null);
		} else {
			setText(item);
			setStyle("-fx-background-color: " + color + ";");
		}
	}

	@Override
	protected void updateItem(String item, boolean empty) {
		applyItem(item, empty);
	}
}
