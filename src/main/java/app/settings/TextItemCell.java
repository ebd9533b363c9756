/*
 * List cell that shows a plain string on a dark background, with the update callback routed
 * through renderItem.
 */
package app.settings;

import javafx.scene.control.ListCell;

class TextItemCell extends ListCell<String> {

	final ButtonTheme buttonTheme;

	TextItemCell(ButtonTheme buttonTheme) {
		super();
		this.buttonTheme = buttonTheme;
	}

	protected void renderItem(String item, boolean empty) {
		super.updateItem(item, empty);

		if (!empty && item != null) {
			setText(item);
			setStyle("-fx-background-color: #333333;");
		} else {
			// Both text and style are reset so reused empty cells stay blank.
			setText(null);
			setStyle(null);
		}
	}

	@Override
	protected void updateItem(String item, boolean empty) {
		renderItem(item, empty);
	}
}
