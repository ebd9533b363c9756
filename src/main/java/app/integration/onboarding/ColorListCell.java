/*
 * Combo box cell that shows its string on the current theme palette's background color. Empty or
 * null items clear both text and style, so a reused cell keeps nothing stale.
 */
package app.integration.onboarding;

import app.core.theme.ThemeManager;

import javafx.scene.control.ListCell;

class ColorListCell extends ListCell<String> {

	@Override
	protected void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);
        if (!empty && item != null) {
            setText(item);
            setStyle("-fx-background-color: " + ThemeManager.getInstance().getPalette().getBackgroundColor() + ";");
        }else{
            setText(null);
            setStyle(null);
        }
	}
	
}
