/*
 * Deletes one file, named by a path whose placeholders are resolved against runtime states, and
 * builds the one-field editor row in which the user sets that path. The path lives in a single
 * string field, written by JSON loading, setFilePath and the UI listeners. A preference decides
 * whether the path is edited in a tag bar or in a plain text field with a file-chooser button. The
 * row is built once and cached, and createLabelPane returns it.
 */
package app.action.writetofile;

import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.log.Logger;
import app.core.theme.ThemeSchemes;
import app.core.ui.TagBar;
import app.core.ui.TagBarListener;
import app.core.ui.OptionsField;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.util.Colors;
import app.util.StateManager;

import java.awt.Color;
import java.io.File;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;

import org.json.JSONObject;

/**
 * Deletes a file.
 */
public class DeleteFileAction extends Action2 {


	/**
	 * The same four fixed integer codes as the other action classes in this package, added once.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);

	}

	/**
	 * Raw path with placeholders unresolved; it is the only value persisted besides the enabled
	 * flag.
	 */
	private String filePath = "";
	TagBar pathField;
	private OptionsField fileChooserButton;

	/**
	 * Listener that stores the typed path.
	 */
	private ChangeListener<String> pathListener = new ChangeListener<String>() {

		@Override
		public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
			if (!oldValue.equals(newValue)) {
				setFilePath(newValue);
			}
		}

	};

	/**
	 * Creates a new empty delete file action
	 */
	public DeleteFileAction() {
		super();
		// help link reference
		setProperty("link_ref", "delete_file");

	}

	@Override
	public boolean isEdit() {
		return false;
	}

	@Override
	public String getType() {
		return "DELETE_FILE";
	}

	@Override
	public void execute(StringMap states) {

		// The path is resolved again for the error message, giving the same text for the same
		// states.
		File what = new File(resolveFilePath(states));
		// A missing file is only logged; the result of delete is not checked.
		if (what.exists())
			what.delete();
		else
			Logger.getInstance().logError("Actions", "File (" + resolveFilePath(states) + ") does not exist. Cannot delete file.");

	}

	/**
	 * Returns the json representation of the action.
	 * 
	 * @return <code>String</code> The json representation of the action.
	 */
	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {

		JSONObject obj = new JSONObject();
		obj.put("KEY_TYPE", "DELETE_FILE");
		obj.put("kIEn", isEnabled());
		obj.put("KEY_FP", filePath);
		return obj;
	}

	/**
	 * Loads an action from json string.
	 * 
	 * @param theJson <code>String</code> A json string representing the action.
	 */
	@Override
	public void loadJson(String theJson) {
		JSONObject obj = new JSONObject(theJson);
		// A key missing from the JSON keeps the current value; a missing kIEn leaves the enabled
		// flag unchanged.
		if (obj.has("KEY_FP"))
			filePath = obj.getString("KEY_FP");

		if (obj.has("kIEn")) {
			setEnabled(obj.optBoolean("kIEn", true));
		}

	}

	@Override
	public String getLegacyName() {

		return "[" + getTitle() + "] " + getName2();
	}

	@Override
	public String getTitle() {
		return "Delete file";
	}

	@Override
	public String getName2() {
		// Resolved with null states, so the display name shows placeholders filled only from what
		// the resolver can supply without states.
		return resolveFilePath(null);
	}

	public String resolveFilePath(StringMap states) {

		return StateManager.resolvePlaceholders(filePath, states);
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	@Override
	public Color getColor() {

		return ThemeSchemes.colorAt(6);
	}

	@Override
	public Color getAltColor() {

		return ThemeSchemes.altColorAt(6);
	}

	public HBox buildRow(int w, int marginTop, int marginBottom, int r, int extra) {

		String color = Colors.fromFxColor(getColor());
		String altColor = Colors.fromFxColor(getAltColor());

		// A cached row is returned as is, so later arguments are ignored.
		if (row != null) {
			return row;
		}

		row = new HBox();

		Label preFileLabel = new Label(Messages.getMessage("DeleteFileAction.prefix_file"));
		preFileLabel.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: " + r
				+ " 0 0 " + extra
				+ ";-fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
		row.getChildren().add(preFileLabel);

		StackPane filePane = new StackPane();
		// The file pane is the last element of the row, so it rounds the right corners and the
		// label rounds the left ones.
		filePane.setStyle("-fx-background-color: " + color + ";"
				+ "\t-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");

		// Exactly one of pathField and fileChooserButton is created; the other stays null.
		if (Pref.getInstance().getShowCodesAsTags()) {

			pathField = new TagBar(new TagBarListener() {

				@Override
				public void onTextChanged(String value) {
					setFilePath(value);
				}

				@Override
				public void onTagSelected(TagBar tagBar) {

					FileChooser fileChooser = new FileChooser();

					fileChooser.setTitle("Open file");
					fileChooser.getExtensionFilters()
							.addAll(new FileChooser.ExtensionFilter("All files", "*.*"));

					// The dialog opens in the last used folder when it still exists.
					String lastLocation = Pref.getInstance().getLastUsedFileIoLocation();

					if (!lastLocation.isEmpty()) {
						File lastLocationFile = new File(lastLocation);
						if (lastLocationFile.exists()) {
							fileChooser.setInitialDirectory(lastLocationFile);
						}
					}
					File file = fileChooser.showOpenDialog(null);

					if (file != null) {
						pathField.setText(file.getAbsolutePath());
						setFilePath(file.getAbsolutePath());

						// Stores the chosen file's folder for the next file dialog.
						if (file.getParent() != null)
							Pref.getInstance().setLastUsedFileIoLocation(file.getParent());
					}
				}
			} , "...");
			pathField.setColors(altColor, color);
			pathField.setText(filePath);

			StackPane.setAlignment(pathField, Pos.TOP_CENTER);
			StackPane.setMargin(pathField, new Insets(6, 0, 6, 0));

			filePane.getChildren().add(pathField);

		} else {

			fileChooserButton = new OptionsField(new EventHandler<javafx.event.ActionEvent>() {

				@Override
				public void handle(javafx.event.ActionEvent evt) {
					FileChooser fileChooser = new FileChooser();

					fileChooser.setTitle("Open file");
					fileChooser.getExtensionFilters()
							.addAll(new FileChooser.ExtensionFilter("All files", "*.*"));

					String lastLocation = Pref.getInstance().getLastUsedFileIoLocation();

					if (!lastLocation.isEmpty()) {
						File lastLocationFile = new File(lastLocation);
						if (lastLocationFile.exists()) {
							fileChooser.setInitialDirectory(lastLocationFile);
						}
					}
					File file = fileChooser.showOpenDialog(null);

					if (file != null) {
						fileChooserButton.setText(file.getAbsolutePath());
						setFilePath(file.getAbsolutePath());

						if (file.getParent() != null)
							Pref.getInstance().setLastUsedFileIoLocation(file.getParent());
					}

				}

			} , "...");

			// The stored path is set before the listener is attached, so it is not written back.
			fileChooserButton.setText(filePath);
			fileChooserButton.getTextField().textProperty().addListener(new ChangeListener<String>() {

				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue,
						String newValue) {
					// Every text change, including a case-only change, is stored and causes a resize.
					if (!oldValue.equals(newValue)) {
						setFilePath(newValue);
						fileChooserButton.resizeField();
					}
				}

			});
			fileChooserButton.setColors(altColor, color);

			StackPane.setAlignment(fileChooserButton, Pos.TOP_CENTER);
			StackPane.setMargin(fileChooserButton, new Insets(6, 0, 6, 0));

			// Resizing waits until after layout, when the field's width can be measured.
			Platform.runLater(() -> {
				fileChooserButton.resizeField();
			});

			filePane.getChildren().add(fileChooserButton);

		}

		row.getChildren().add(filePane);

		HBox.setMargin(preFileLabel, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(filePane, new Insets(marginTop, 0, marginBottom, 0));

		return row;
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {

		return buildRow(w, marginTop, marginBottom, r, extra);
	}

}
