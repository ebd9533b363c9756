/*
 * List cell that shows a choice item's label on a dark background; the update callback delegates
 * to renderItem.
 */
package app.settings;

import app.core.model4.ChoiceItem;

import javafx.scene.control.ListCell;

class ChoiceItemCell extends ListCell<ChoiceItem> {

	final ButtonTheme buttonTheme;

	ChoiceItemCell(ButtonTheme buttonTheme) {
		super();
		this.buttonTheme = buttonTheme;
	}

	protected void renderItem(ChoiceItem item, boolean empty) {
		super.updateItem(item, empty);

		if (!empty && item != null) {
			setText(item.getLabel());
			setStyle("-fx-background-color: #333333;");
		} else {
			// Clearing both text and style stops a reused empty cell from showing the previous
			// item.
			setText(null);
			setStyle(null);
		}
	}

	@Override
	protected void updateItem(ChoiceItem item, boolean empty) {
		renderItem(item, empty);
	}
}
