/*
 * Models an "if file" condition made of a file path, a mode number and an expected text, and
 * evaluates it in isMatch. Mode 1 compares the whole file content, mode 2 looks for the text
 * inside it, and mode 3 only tests that the file exists. toJson and loadJson persist the three
 * fields plus the enabled flag. createRow builds the editing row once and wires its controls back
 * into the same fields. The package helpers ActionListCell, FileSelectionListener and
 * PathPickerListener reach into pathPicker, fileSelector and the setters to do this.
 */
package app.action.writetofile;

import app.core.actions.ActionToolbar;
import app.core.model4.StringMap;
import app.core.theme.ThemeColors;
import app.core.ui.OptionsField;
import app.core.ui.PickerField;
import app.core.ui.TagBar;
import app.core.ui.TemplateEditor;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.util.Colors;
import app.util.FileUtil;
import app.util.StateManager;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;

import org.json.JSONObject;

public class IfFileAction extends app.core.actions.Action2 {

	public static final HashSet<Integer> IS_ALLOWED_IN;

	static {
		IS_ALLOWED_IN = new HashSet<Integer>();
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	/**
	 * Localized mode labels are loaded once per class; labelForMode maps mode numbers onto them,
	 * and the combo box lists them in mode order 1, 2, 3.
	 */
	private static final String contentsEqualLabel = Messages
			.getMessage("IfFileAction.action_file_contents_equal");
	private static final String containsLabel = Messages.getMessage("IfFileAction.action_file_contains");
	static final String existsLabel = Messages.getMessage("IfFileAction.action_file_exists");

	private String filePath = "";
	/**
	 * 1 means "contents equal", so a new or unloaded action compares full file contents.
	 */
	private int fileAction = 1;
	private String textValue = "";
	/**
	 * Only one of pathPicker and pathField is created per row, and likewise only one of
	 * fileSelector and textField; which one depends on the ShowCodesAsTags preference read in
	 * createRow.
	 */
	TagBar pathPicker;
	private OptionsField pathField;
	ComboBox<String> actionCombo;
	TemplateEditor fileSelector;
	private PickerField textField;
	/**
	 * Set to true for the length of dispose and reset afterwards.
	 */
	AtomicBoolean updating = new AtomicBoolean(false);

	public IfFileAction() {
		setProperty("link_ref", "if_file");
	}

	@Override
	public void dispose() {
		// The combo box is emptied and loses its cell factory before super.dispose runs, and the
		// field is nulled so later code sees no combo.
		updating.set(true);
		if (actionCombo != null) {
			actionCombo.getItems().clear();
			actionCombo.setCellFactory(null);
			actionCombo = null;
		}
		super.dispose();
		updating.set(false);
	}

	@Override
	public boolean isEdit() {
		return false;
	}

	/**
	 * Does nothing; the condition is evaluated through isMatch instead.
	 */
	@Override
	public void execute(StringMap replacements) {
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		// The short keys written here must match the ones loadJson reads back.
		JSONObject json = new JSONObject();
		json.put("KEY_TYPE", "IF_FILE_ACTION");

		json.put("kIEn", isEnabled());
		json.put("KEY_FP", filePath);
		json.put("KEY_FA", fileAction);
		json.put("KEY_TV", textValue);
		return json;
	}

	@Override
	public void loadJson(String jsonString) {
		// Each field is overwritten only when its key is present, so a partial JSON keeps the
		// current values for the missing keys.
		JSONObject json = new JSONObject(jsonString);
		if (json.has("KEY_FP")) {
			this.filePath = json.getString("KEY_FP");
		}
		if (json.has("KEY_FA")) {
			this.fileAction = json.getInt("KEY_FA");
		}
		if (json.has("KEY_TV")) {
			this.textValue = json.getString("KEY_TV");
		}

		if (json.has("kIEn")) {
			// When kIEn is present but not a boolean, the action is enabled.
			setEnabled(json.optBoolean("kIEn", true));
		}
	}

	@Override
	public String getLegacyName() {
		StringBuilder builder = new StringBuilder();
		// Produces text such as "[If file statement] /tmp/a.txt <contains label> abc", with the
		// path resolved and the mode shown as its localized label.
		builder.append("[").append(getTitle()).append("] ").append(getResolvedFilePath()).append(" ")
				.append(labelForMode(fileAction)).append(" ").append(textValue);
		return builder.toString();
	}

	@Override
	public String getTitle() {
		return "If file statement";
	}

	@Override
	public String getName2() {
		return getResolvedFilePath();
	}

	public String getResolvedFilePath() {
		// Placeholders are resolved with no replacement map, unlike resolveTextValue, which takes
		// one from the caller.
		return StateManager.resolvePlaceholders(filePath, null);
	}

	public void setFilePath(String text) {
		this.filePath = text;
	}

	public int getFileAction() {
		return fileAction;
	}

	public void setFileAction(int value) {
		this.fileAction = value;
	}

	public String getTextValue() {
		return textValue;
	}

	public String resolveTextValue(StringMap replacements) {
		return StateManager.resolvePlaceholders(textValue, replacements);
	}

	public void setTextValue(String value) {
		this.textValue = value;
	}

	@Override
	public Color getColor() {
		return ThemeColors.colorAt(6);
	}

	@Override
	public Color getAltColor() {
		return ThemeColors.altColorAt(6);
	}

	public HBox createRow(int w, int marginTop, int marginBottom, int r, int extra) {
		final String rowColorHex = Colors.fromFxColor(getColor());
		final String rowAltColorHex = Colors.fromFxColor(getAltColor());

		// The row is built on the first call and returned as is on later calls, so changes to the
		// colors or margins after that have no effect.
		if (row != null) {
			return row;
		}

		row = new HBox(0);
		final int labelPadding = 20;
		final int actionPadding = 10;

		// if_label
		Label ifLabel = new Label(Messages.getMessage("IfFileAction.prefix_if_file"));
		final int labelHeight = 36;
		final int labelTextSize = 13;
		ifLabel.setStyle("-fx-background-color: " + rowColorHex + ";"
				+ "-fx-background-radius: 10 0 0 0;" + "-fx-pref-height: " + labelHeight + "px;"
				+ "-fx-padding: 0 " + actionPadding + " 0 " + labelPadding + ";"
				+ "-fx-text-fill: #ffffff;");
		row.getChildren().add(ifLabel);
		// path picker
		StackPane filePathStackPane = new StackPane();
		filePathStackPane.setStyle("-fx-background-color: " + rowColorHex + ";"
				+ "\t-fx-pref-height: " + labelHeight + "px;"
				+ "-fx-padding: 0 " + actionPadding + " 0 " + actionPadding + ";"
				+ "-fx-background-radius: 0 0 0 0;"
				+ "-fx-text-fill: #ffffff;");

		// With tags enabled the path is edited through a TagBar whose events go to
		// PathPickerListener; otherwise an OptionsField with its own chooser lambda is used.
		if (Pref.getInstance().getShowCodesAsTags()) {
			pathPicker = new TagBar(new PathPickerListener(this), "...");
			pathPicker.setColors(rowAltColorHex, rowColorHex);
			pathPicker.setText(filePath);
			filePathStackPane.getChildren().add(pathPicker);
		} else {
			// The chooser starts in the last used folder only when that folder still exists, and a
			// picked file updates the field, the stored path and the remembered folder.
			pathField = new OptionsField((e) -> {
				// open dialog
				String lastUsedLocation = Pref.getInstance().getLastUsedFileIoLocation();
				FileChooser chooser = new FileChooser();
				chooser.setTitle(Messages.getMessage("IfFileAction.open_file"));
				chooser.getExtensionFilters()
						.addAll(new FileChooser.ExtensionFilter("All files", "*.*"));
				File lastUsedFolder = new File(lastUsedLocation);
				if (lastUsedFolder.exists()) {
					chooser.setInitialDirectory(lastUsedFolder);
				}
				File selectedFile = chooser.showOpenDialog(null);
				if (selectedFile != null) {
					pathField.setText(selectedFile.getAbsolutePath());
					setFilePath(selectedFile.getAbsolutePath());
					Pref.getInstance().setLastUsedFileIoLocation(selectedFile.getParent());
				}
				// Runs even when the dialog is cancelled.
				updateLink(link);
			}, "...");
			pathField.setColors(rowAltColorHex, rowColorHex);
			pathField.setText(filePath);
			pathField.getTextField().textProperty().addListener((ov, oldVal, newVal) -> {
				// Equal old and new text is skipped, so resizing and link updates happen only on
				// real edits.
				if (!oldVal.equals(newVal)) {
					setFilePath(newVal);
					pathField.resizeField();
					updateLink(link);
				}
			});
			// Queued on the FX thread so the initial resize runs after createRow has finished
			// building the row.
			Platform.runLater(() -> {
				pathField.resizeField();
			});
			filePathStackPane.getChildren().add(pathField);
		}
		row.getChildren().add(filePathStackPane);

		// action combo box
		StackPane comboBoxPane = new StackPane();
		comboBoxPane.setStyle("-fx-background-color: " + rowColorHex + ";"
				+ "\t-fx-pref-height: " + labelHeight + "px;"
				+ "-fx-padding: 0 " + actionPadding + " 0 " + actionPadding + ";"
				+ "-fx-text-fill: #ffffff;");

		actionCombo = new ComboBox<>();
		// Choosing an entry only refreshes the link.
		actionCombo.setOnAction(e -> {
			updateLink(link);
		});

		actionCombo.getItems().add(contentsEqualLabel);
		actionCombo.getItems().add(containsLabel);
		actionCombo.getItems().add(existsLabel);
		actionCombo.setStyle("-fx-background-color: " + rowAltColorHex + ";"
				+ "-fx-background-radius: 10 10 10 10;"
				+ "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;"
				+ "-fx-font-size: " + labelTextSize + "px;");
		// Each drop-down cell is painted in the row's alternate color.
		actionCombo.setCellFactory(param -> new ActionListCell(this, rowAltColorHex));
		// The stored mode picks the shown label; any value outside 1 to 3 shows the "contents
		// equal" label.
		actionCombo.setValue(labelForMode(fileAction));
		comboBoxPane.getChildren().add(actionCombo);
		row.getChildren().add(comboBoxPane);

		// value
		StackPane textValuePane = new StackPane();
		textValuePane.setStyle("-fx-background-color: " + rowColorHex + ";"
				+ "\t-fx-pref-height: " + labelHeight + "px;"
				+ "-fx-padding: 0 " + actionPadding + " 0 " + actionPadding + ";"
				+ "-fx-background-radius: 0 10 10 0;"
				+ "-fx-text-fill: #ffffff;");
		if (Pref.getInstance().getShowCodesAsTags()) {
			// Editor changes reach textValue through FileSelectionListener.
			fileSelector = new TemplateEditor(new FileSelectionListener(this));
			fileSelector.setColors(rowAltColorHex, rowColorHex);
			fileSelector.setValue(getTextValue());
			// no text value is needed when checking whether the file exists
			fileSelector.setVisible(getFileAction() != 3);
			textValuePane.getChildren().add(fileSelector);
		} else {
			textField = new PickerField();
			textField.setColors(rowAltColorHex, rowColorHex);
			textField.setText(getTextValue());
			// Typed text is copied into textValue on each real change and the field is resized to
			// fit.
			textField.getTextField().textProperty().addListener((ov, oldVal, newVal) -> {
				if (!oldVal.equals(newVal)) {
					setTextValue(newVal);
					textField.resizeField();
				}
			});
			Platform.runLater(() -> {
				textField.resizeField();
			});
			textValuePane.getChildren().add(textField);
		}
		row.getChildren().add(textValuePane);

		// Every one of the four segments gets the same vertical margins so they line up in the
		// HBox.
		HBox.setMargin(ifLabel, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(comboBoxPane, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(filePathStackPane, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(textValuePane, new Insets(marginTop, 0, marginBottom, 0));

		return row;
	}

	private String labelForMode(int value) {
		// Starts from the "contents equal" label so unknown modes, for example 0 or 7, still get a
		// label.
		String label = contentsEqualLabel;
		switch (value) {
		case 1:
			label = contentsEqualLabel;
			break;
		case 2:
			label = containsLabel;
			break;
		case 3:
			label = existsLabel;
			break;
		}

		return label;
	}

	@SuppressWarnings("unused")
	private int modeForLabel(String label) {
		int mode = 1;
		if (label.equalsIgnoreCase(containsLabel)) {// contains
			mode = 2;
		} else if (label.equalsIgnoreCase(existsLabel)) {// exists
			mode = 3;
		}
		return mode;
	}

	/**
	 * Re-reads the file on every call, so the result follows the current file contents.
	 */
	public boolean isMatch(StringMap replacements) {
		File file = new File(getResolvedFilePath());
		String fileContents = "";
		boolean val = false;

		switch (fileAction) {
		// Handles mode 1 and any unlisted mode value: the whole file, read as UTF-8, must equal
		// the resolved text ignoring case. A read failure leaves the contents as the empty string
		// for the comparison.
		default:
			try {
				fileContents = FileUtil.readFileText(getResolvedFilePath(), Charset.forName("UTF-8"));
			} catch (IOException e) {
			}
			val = fileContents.equalsIgnoreCase(resolveTextValue(replacements));
			break;
		case 2:
			try {
				fileContents = FileUtil.readFileText(getResolvedFilePath(), Charset.forName("UTF-8"));
			} catch (IOException e) {
			}
			// Case-sensitive substring test on the UTF-8 contents; as above, a read failure leaves
			// the contents empty.
			val = fileContents.contains(resolveTextValue(replacements));
			break;

		case 3:
			// Only existence is checked here; the text value is not used.
			val = file.exists();
			break;
		}

		return val;
	}

	@Override
	public Node getToolbarNode() {
		return new ActionToolbar(this).addEnableToggle().addDocsButton().getContainer();
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		return createRow(w, marginTop, marginBottom, r, extra);
	}
}
