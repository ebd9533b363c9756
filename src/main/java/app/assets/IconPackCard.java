/*
 * Builds a fixed-width card for one installed icon pack from its PluginInfo. The card shows the
 * title and author, a round badge with cfg.getIndex() over the word "icons", a preview strip of up
 * to four files from the pack's folder, and show and delete buttons. Both buttons report through
 * the IconPackListener given at construction, so the owner decides what selecting and deleting
 * lead to.
 */
package app.assets;

import app.core.dialogs.Dialogs;
import app.core.log.Logger;
import app.core.model4.PluginInfo;
import app.frames.Messages;
import app.util.StageControls;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.apache.commons.io.FileUtils;

public class IconPackCard extends StackPane {

	private final int cardWidth = 200;
	private final int cardHeight = 300;
	private final int thumbnailSize = 150;
	private final int spacing = 10;
	private final int padding = 10;
	
	private IconPackListener listener = null;

	public IconPackCard(PluginInfo cfg, IconPackListener listener) {
		this.listener = listener;
		// Sets this card's own margin, which takes effect when the card is placed in a VBox such
		// as the gallery's content box.
		VBox.setMargin(this, new Insets(10, 10, 10, 10));
		VBox cardContent = new VBox();
		cardContent.setStyle("-fx-background-color: #444444;"
				+ "-fx-padding: 10px 10px 10px 10px;");
		HBox namePan = new HBox();
		cardContent.getChildren().add(namePan);
		VBox nameContent = new VBox();
		Label nameLabel = new Label(cfg.name);
		nameLabel.setStyle("-fx-text-fill: white;"
				+ "-fx-font-size: 18px;");
		VBox.setMargin(nameLabel, new Insets(0, 0, 0, 10));
		// Only the "&amp;" entity is turned back into "&"; any other entity in the author text
		// stays as written.
		Label authorLabel = new Label("by " + cfg.author.replace("&amp;", "&"));
		authorLabel.setStyle("-fx-text-fill: white;"
				+ "-fx-font-size: 10px;");
		VBox.setMargin(authorLabel, new Insets(0, 0, 0, 10));
		nameContent.getChildren().addAll(nameLabel, authorLabel);
		namePan.getChildren().add(nameContent);
		HBox details = new HBox();
		cardContent.getChildren().add(details);
		StackPane indexPan = new StackPane();
		details.getChildren().add(indexPan);
		HBox.setMargin(indexPan, new Insets(10, 0, 0, 10));
		indexPan.setStyle("-fx-pref-width:100px; -fx-pref-height:100px;" + 
				"-fx-background-radius: 50px;" + 
				"-fx-background-color: #333333;");
		int index = cfg.getIndex();
		Label countLabel = new Label("" + index);
		countLabel.setStyle("-fx-text-fill: white;"
				+ "-fx-font-size: 32px;");
		countLabel.setPadding(new Insets(0, 0, 20, 0));
		Label iconsLabel = new Label("icons");
		iconsLabel.setStyle("-fx-text-fill: white;"
				+ "-fx-font-size: 12px;");
		iconsLabel.setPadding(new Insets(30, 0, 0, 0));
		indexPan.getChildren().addAll(countLabel, iconsLabel);
		HBox previewPan = new HBox();
		details.getChildren().add(previewPan);
		// The pack's backgroundColor is inserted into the CSS as it stands, so it has to be a CSS
		// color value for the background to apply.
		previewPan.setStyle("-fx-pref-width:400px; -fx-pref-height:100px;" + 
				"-fx-background-color: " + cfg.backgroundColor + ";" + 
				"-fx-background-radius: 10px;");
		HBox.setMargin(previewPan, new Insets(0, 0, 0, 20));
		// Any exception while the preview is built is swallowed. Icons already added stay, and the
		// rest of the card is still built.
		try {
			// Lists the folder that holds the pack's info file. Arrays.sort orders the files by
			// pathname, so the preview takes the first names in that order.
			File[] files = cfg.getFile().getParentFile().listFiles();
			Arrays.sort(files);
			if (files != null) {
				if (files.length > 0) {
					int maxfiles = 4;
					int curfiles = 0;
					for (File file : files) {
						// Any file whose path contains "info.txt" is skipped and not counted.
						if (file.getAbsolutePath().contains("info.txt"))
							continue;
						StackPane stackPan = new StackPane();
						// Requests a 64x64 decode with the ratio kept and smoothing on. It loads
						// in the background, so the card does not wait for it, and the view shows
						// it fitted into 80x80.
						Image iv = new Image(file.toURI().toString(), 
								64, 64, true, true, true);
						ImageView iconView = new ImageView();
						iconView.setImage(iv);
						iconView.setFitWidth(80);
						iconView.setFitHeight(80);
						stackPan.getChildren().add(iconView);
						previewPan.getChildren().add(stackPan);
					    HBox.setMargin(stackPan, new Insets(10, 10, 10, 10));
					    curfiles++;
					    // Stops once curfiles reaches 4: a folder with info.txt and six images
					    // shows the first four images by name.
					    if (curfiles > maxfiles -1)
					    	break;
					}
				}
			}
		} catch (Exception ex) {
		}
		VBox buttonPan = new VBox();
		HBox.setMargin(buttonPan, new Insets(0, 0, 0, 20));
		details.getChildren().add(buttonPan);
		Button showButton = new Button(Messages.getMessage("General.show"));
		showButton.setStyle("-fx-pref-height: 30px;" +
				"-fx-background-color: #4682b4;" + // Background color
                "-fx-background-radius: 10;" + // Background radius
                "-fx-cursor: hand;" + // Hand cursor
                "-fx-text-fill: #ffffff;" // Text color
				);
		showButton.setOnAction(e -> listener.onPackSelected(cfg));
		StageControls.setControlWidth(showButton, 120);
		buttonPan.getChildren().add(showButton);
		
		Button deleteButton = new Button(Messages.getMessage("ActionsMenu_delete_action"));
		VBox.setMargin(deleteButton, new Insets(10, 0, 0, 0));
		deleteButton.setStyle("-fx-pref-height: 30px;" +
				"-fx-background-color: #bb2222;" + // Background color
                "-fx-background-radius: 10;" + // Background radius
                "-fx-cursor: hand;" + // Hand cursor
                "-fx-text-fill: #ffffff;" // Text color
				);
		// After confirmation the whole pack folder is deleted. The listener gets onPackDeleted
		// only if the deletion succeeds; an IOException is only logged, and the card stays as it
		// was.
		deleteButton.setOnAction(e -> {
			if (Dialogs.confirm(Messages.getMessage("SelectIconFromIconPackStage.are_you_sure_to_delete_icon_pack"))) {
					try {
						FileUtils.deleteDirectory(cfg.getFile().getParentFile());
						if (listener != null)
							listener.onPackDeleted();
					} catch (IOException e1) {
						Logger.getInstance().logError("Icon Pack", "Cannot remove the icon pack from " + cfg.getFile().getParentFile().getAbsolutePath());
					}
			}
		});
		StageControls.setControlWidth(deleteButton, 120);
		buttonPan.getChildren().add(deleteButton);
		StageControls.setPaneWidth(cardContent, 690);
		getChildren().add(cardContent);
	}

}
