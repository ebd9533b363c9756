/*
 * Renders one LanguageOption in a list or combo box as a flag image beside the language name and
 * its coverage figures. JavaFX reuses cells, so each render either clears the cell for an empty
 * slot or rebuilds the whole graphic from the item.
 */
package app.onboarding;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class LanguageCell extends ListCell<LanguageOption> {
	@Override
	protected void updateItem(LanguageOption item, boolean empty) {
		renderItem(item, empty);
	}

	protected void renderItem(LanguageOption item, boolean empty) {
		// super.updateItem runs first so the cell's item and empty state are current before
		// drawing.
		super.updateItem(item, empty);
		// Style and graphic are cleared as well as text, so a reused cell does not keep the
		// previous language's look.
		if (empty || item == null) {
			setText("");
			setGraphic(null);
			setStyle(null);
		} else {
			setStyle("-fx-background-color: #313131;-fx-text-fill: white;");
			HBox box = new HBox(10);
			// The flag path is built from the trimmed code, e.g. code "NL" loads
			// /resources/flags/high/NL.png, so each code needs a matching bundled file.
			Image flagImage = new Image(getClass().getResourceAsStream("/resources/flags/high/"+ item.getCode().trim() + ".png"));
			ImageView flagImageView = new ImageView(flagImage);
			box.getChildren().add(flagImageView);

			VBox vbox = new VBox();
			vbox.setPadding(new Insets(10, 0, 0, 0));
			Label labelName = new Label(item.getName());			
			labelName.setStyle("-fx-text-fill: white;-fx-font-size: 16px;");
			vbox.getChildren().add(labelName);
			
			HBox hbox = new HBox();
			Label humanPercentLabel = new Label("Human translated: "+item.getHumanPercentText());
			humanPercentLabel.setStyle("-fx-text-fill: white;");
			humanPercentLabel.setPrefWidth(180);
			hbox.getChildren().add(humanPercentLabel);
			// aiPercent holds -1 when there is no figure, so any value above -0.5, such as 0 or
			// 100, shows the AI label and -1 hides it.
			if (item.getAiPercent() > -0.5d) {
				Label aiPercentLabel = new Label("AI translated: "+item.getAiPercentText());
				aiPercentLabel.setStyle("-fx-text-fill: white;");
				hbox.getChildren().add(aiPercentLabel);
			}
			vbox.getChildren().add(hbox);

			box.getChildren().add(vbox);
			setGraphic(box);
			setText("");
		}
	}
}
