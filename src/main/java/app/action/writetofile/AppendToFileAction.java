/*
 * Appends text to an existing file when the action runs, and builds the editor row in which the
 * user sets the path and the text. Path and text live in two string fields, which JSON loading,
 * the UI listeners and the setters all write. execute resolves placeholders in both values, turns
 * literal "\n" sequences into line breaks and appends the result in UTF-8. buildRow builds the row
 * once and caches it. A preference chooses tag-style editors or plain fields, and only the plain
 * text area resizes the row through layoutFields.
 */
package app.action.writetofile;

import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.ui.InlineTextArea;
import app.core.ui.OptionsField;
import app.core.ui.TagBar;
import app.core.ui.TagBarListener;
import app.core.ui.TagTextEditor;
import app.core.ui.TextListener;
import app.core.utilities.Pref;
import app.core.log.Logger;
import app.core.theme.ThemeSchemes;
import app.frames.Messages;
import app.util.Colors;
import app.util.StageControls;
import app.util.StateManager;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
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

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class AppendToFileAction extends Action2 {

	/**
	 * Four fixed integer codes, added once in the static block; each action class in this package
	 * declares the same four.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);

	}

	/**
	 * Raw path as entered, placeholders unresolved; resolved only when read through getFilePath.
	 */
	private String filePath = "";
	/**
	 * Raw text with placeholders and literal "\n" sequences, expanded only in execute.
	 */
	private String textValue = "";
	TagBar pathField;
	private OptionsField fileChooserButton;
	private TagTextEditor valueField;
	private InlineTextArea textValueField;

	private Label prefixFileLabel;
	private Label prefixTextLabel;
	private StackPane filePane;
	private StackPane valuePane;

	public AppendToFileAction() {
		super();

		// help link reference
		setProperty("link_ref", "append_to_file");

	}

	@Override
	public boolean isEdit() {
		return false;
	}

	@Override
	public void execute(StringMap states) {

		// getFilePath resolves placeholders with null states, so the path cannot use runtime state
		// values, while the text below can.
		File what = new File(getFilePath());
		// A missing file is only logged; this action never creates the target file.
		if (!what.exists())
			Logger.getInstance().logError("Actions", "File (" + getFilePath() + ") does not exist. Cannot append to file.");
		else {

			// The two-character sequence backslash-n becomes the platform line separator, so a
			// stored value of a\nb is written as a, a line break, then b.
			String cmdText = StateManager.resolvePlaceholders(textValue, states).replace("\\n",
					System.lineSeparator());

			try {
				// The final true appends instead of overwriting.
				FileUtils.writeStringToFile(what, cmdText, "UTF-8", true);
			} catch (IOException e) {
				Logger.getInstance().logError("Actions", "File (" + getFilePath() + ") does not exist. Cannot append to file. (Error code 2)");
			}

		}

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
		// These keys must match the ones read back in loadJson.
		obj.put("KEY_TYPE", "APPEND_TO_FILE");
		obj.put("kIEn", isEnabled());
		obj.put("KEY_FP", filePath);
		obj.put("KEY_TV", textValue);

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
		// A key missing from the JSON leaves the current value in place; a missing kIEn leaves the
		// enabled flag unchanged.
		if (obj.has("KEY_FP"))
			filePath = obj.getString("KEY_FP");
		if (obj.has("KEY_TV"))
			textValue = obj.getString("KEY_TV");
		if (obj.has("kIEn")) {
			setEnabled(obj.optBoolean("kIEn", true));
		}

	}

	@Override
	public String getLegacyName() {

		return "[" + getTitle() + "] in file " + getFilePath() + " => " + textValue;
	}

	@Override
	public String getTitle() {
		return "Append to file";
	}

	@Override
	public String getName2() {
		// Returns the raw path, without resolving placeholders.
		return filePath;
	}

	public String getFilePath() {
		return StateManager.resolvePlaceholders(filePath, null);
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getTextValue() {
		return textValue;
	}

	public void setTextValue(String textValue) {
		this.textValue = textValue;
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

		// The cached row is returned as is, so the arguments and colours only take effect on the
		// first call.
		if (row != null)
			return row;

		row = new HBox();

		prefixFileLabel = new Label(Messages.getMessage("AppendToFileAction.prefix_file"));
		// The radius string rounds only the row's left corners, using r at the top and extra at
		// the bottom.
		prefixFileLabel.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: " + r + " 0 0 "
				+ extra + ";-fx-pref-height: 36px;-fx-max-height: 36px;-fx-padding: 11 0 0 20;-fx-text-fill: #ffffff;");

		row.getChildren().add(prefixFileLabel);

		filePane = new StackPane();
		filePane.setStyle("-fx-background-color: " + color + ";" + "\t-fx-pref-height: 36px;"
				+ "-fx-padding: 6 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");

		// Only one of pathField and fileChooserButton is created, depending on this preference;
		// the other stays null.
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

					// The dialog opens in the last folder used for file input or output, if that
					// folder still exists.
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

						// Stores the parent folder so that the next dialog opens there.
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

			// The text is set before the listener is added, so filling in the stored path does not
			// call it.
			fileChooserButton.setText(filePath);
			fileChooserButton.getTextField().textProperty().addListener(new ChangeListener<String>() {

				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue,
						String newValue) {
					if (!oldValue.equals(newValue)) {
						setFilePath(newValue);
						fileChooserButton.resizeField();
					}
				}

			});
			fileChooserButton.setColors(altColor, color);

			StackPane.setAlignment(fileChooserButton, Pos.TOP_CENTER);
			StackPane.setMargin(fileChooserButton, new Insets(6, 0, 6, 0));

			// Deferred until after layout, when the field's size is known.
			Platform.runLater(() -> {
				fileChooserButton.resizeField();
			});

			filePane.getChildren().add(fileChooserButton);

		}

		row.getChildren().add(filePane);

		prefixTextLabel = new Label(Messages.getMessage("AppendToFileAction.prefix_text_value"));
		prefixTextLabel.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 0 0 0 0; "
				+ "-fx-pref-height: 36px;-fx-max-height: 36px;-fx-padding: 11 0 0 0;-fx-text-fill: #ffffff;");
		row.getChildren().add(prefixTextLabel);

		valuePane = new StackPane();
		valuePane.setStyle("-fx-background-color: " + color + ";"
				+ "-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");

		// The same preference is read again; in tag mode textValueField stays null, and
		// layoutFields is only reached from the non-tag branch.
		if (Pref.getInstance().getShowCodesAsTags()) {

			valueField = new TagTextEditor(new TextListener() {

				@Override
				public void onValue(String value) {
					setTextValue(value);
				}
			});
			valueField.setColors(altColor, color);
			valueField.setText(getTextValue());
			valueField.setVisible(true);

			StackPane.setMargin(valueField, new Insets(6, 0, 6, 0));
			valuePane.getChildren().add(valueField);

		} else {
			textValueField = new InlineTextArea();
			textValueField.setColors(altColor, color);
			textValueField.getTextArea().textProperty().addListener(new ChangeListener<String>() {

				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue,
						String newValue) {
					// The text is stored, the row is resized and the link is refreshed.
					if (!oldValue.equals(newValue)) {
						setTextValue(newValue);
						layoutFields();
						updateLink(link);
					}
				}
			});

			textValueField.setContent(getTextValue());

			// Runs after the first layout pass, when the text area's height can be measured.
			Platform.runLater(() -> {
				textValueField.hideScrollBars();
				layoutFields();
			});

			valuePane.getChildren().add(textValueField);

			StackPane.setMargin(textValueField, new Insets(6, 0, 6, 0));

		}

		row.getChildren().add(valuePane);

		HBox.setMargin(prefixFileLabel, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(prefixTextLabel, new Insets(marginTop, 0, marginBottom, 0));
		// A fixed 3-pixel margin, unlike the caller-supplied margins used by the other elements.
		HBox.setMargin(valuePane, new Insets(3, 0, 3, 0));
		HBox.setMargin(filePane, new Insets(marginTop, 0, marginBottom, 0));

		return row;
	}

	// matches the row's height to the text area's content
	private void layoutFields() {

		textValueField.updateSize();

		// Adds 13 to the measured text height; a 23-pixel text height gives 36, the labels'
		// default height.
		int areaHeight = textValueField.getTextHeight() + 13;
		StageControls.setControlHeight(prefixFileLabel, areaHeight);
		StageControls.setControlHeight(prefixTextLabel, areaHeight);
		StageControls.setPaneHeight(filePane, areaHeight);
	}

	@Override
	public String getType() {
		return "APPEND_TO_FILE";
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {

		return buildRow(w, marginTop, marginBottom, r, extra);
	}

}
