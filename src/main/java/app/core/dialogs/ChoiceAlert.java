/*
 * Undecorated single-choice dialog over a list of strings, styled with dialogs.css and given the
 * app icon, with the first option preselected.
 */
package app.core.dialogs;

import java.util.ArrayList;

import javafx.scene.control.ChoiceDialog;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import app.util.ImageCache;

public class ChoiceAlert extends ChoiceDialog<String> {
	
	public ChoiceAlert(String title, String header, ArrayList<String> options) {
		// options must hold at least one entry, since get(0) on an empty list throws.
		super(options.get(0), options);
		getDialogPane().getStylesheets().add("dialogs.css");
		initStyle(StageStyle.UNDECORATED);
		
		setHeaderText(title);
		setContentText(header);
		
		Stage stage = (Stage) getDialogPane().getScene().getWindow();
		stage.getIcons().add(ImageCache.getInstance().getImage("androidicon.png"));
	}
	
}
