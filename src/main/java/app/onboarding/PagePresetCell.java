/*
 * Draws one PagePreset in the preset combo box as a 48 by 48 icon beside its name and a one-line
 * description. Like LanguageCell, it rebuilds the graphic on every update and clears it for empty
 * or null items, because JavaFX reuses cells.
 */
package app.onboarding;

import app.util.ImageCache;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class PagePresetCell extends ListCell<PagePreset> {

	@Override
	protected void updateItem(PagePreset item, boolean empty) {
		renderItem(item, empty);		
	}
	protected void renderItem(PagePreset item, boolean empty) {
		// super.updateItem runs first so the item and empty flags are current before drawing.
		super.updateItem(item, empty);
		// The style is reset too, so a recycled empty cell does not keep the dark background set
		// below.
		if (empty || item == null) {
			setText("");
			setGraphic(null);
			setStyle(null);
		} else {
			setStyle("-fx-background-color: #313131;-fx-text-fill: white;");
			HBox box = new HBox(10);
			Image iconImage = ImageCache.getInstance().getSizedImage(item.getIconFile(), 48, 48);
			ImageView iconImageView = new ImageView(iconImage );
			HBox.setMargin(iconImageView, new Insets(10,0,10,0));
			box.getChildren().add(iconImageView);
			
			VBox vbox = new VBox();
			vbox.setPadding(new Insets(10, 0, 0, 0));
			Label labelName = new Label(item.getName());
			labelName.setStyle("-fx-text-fill: white;-fx-font-size: 16px;");
			vbox.getChildren().add(labelName);
			
			Label labelDescription = new Label(item.getDescription());
			labelDescription.setStyle("-fx-text-fill: white;");
			vbox.getChildren().add(labelDescription);
			
			box.getChildren().add(vbox);
			setGraphic(box);
			setText("");
		}		
	}
	
}
