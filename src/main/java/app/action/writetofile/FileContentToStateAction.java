/*
 * Reads a whole file as UTF-8 text and stores it in a chosen value when the action runs, and
 * builds the editor row used to pick the file and the target value. Settings are three strings:
 * the raw file path, whose placeholders are resolved against the run's map at each use; the state
 * id that receives the text; and a display name used only for labels. toJson and loadJson
 * round-trip those strings plus the enabled flag under short keys. createRow builds its row once
 * and caches it in the inherited row field. Both pickers write straight into the fields, so edits
 * apply on the next execute with no separate save step.
 */
package app.action.writetofile;

import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.core.state.StateSystem;
import app.core.theme.ThemeSchemes;
import app.core.ui.DropdownField;
import app.core.ui.OptionsField;
import app.core.ui.TagBar;
import app.core.ui.TagBarListener;
import app.core.utilities.Pref;
import app.folders.menu.ValueManager;
import app.state.StateDef;
import app.customstate.ui.ValuePicker;
import app.frames.Messages;
import app.main.MainStage;
import app.util.Colors;
import app.util.FileUtil;
import app.util.StateManager;
import app.util.ThreadUtils;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;

import org.json.JSONObject;

public class FileContentToStateAction extends Action2 {

    /**
     * Filled once at class load with four codes. Being public, static and mutable, it is one set
     * shared by every instance and any caller can change it.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }
    /**
     * State id the file text is written to. An id containing "$local{" sends the write to the
     * run's map instead of the global state system.
     */
    private String stateName = "";
    /**
     * Display name of the chosen value, used by the row and getLegacyName. execute never reads it,
     * so a stale name does not change where the text goes.
     */
    private String valueName = "";
    /**
     * Raw path as typed or picked. Placeholders stay unresolved here and are resolved on each use
     * by resolveFilePath.
     */
    private String filePath = "";
    /**
     * Only one of filePicker and filePickerButton is created, chosen by the tag-display preference
     * when createRow first runs. The other stays null.
     */
    TagBar filePicker;
    private OptionsField filePickerButton;
    private ComboBox<String> valueCombo = new ComboBox<>();
    /**
     * Null until createRow runs. showValueSelector positions the picker next to it and writes the
     * chosen name into it, so the picker can only open from a built row.
     */
    private DropdownField valueSelector = null;

    public FileContentToStateAction() {
        setProperty("link_ref", "file_contents_to_value");
    }

    @Override
    public void dispose() {
        // dispose nulls the field after clearing it, so a second call skips this block.
        if (valueCombo != null) {
            valueCombo.getItems().clear();
            valueCombo.setCellFactory(null);
            valueCombo = null;
        }
        super.dispose();
    }

    @Override
    public boolean isEdit() {
        return false;
    }

    @Override
    public String getType() {

        return "FILE_CONTENT_TO_STATE";
    }

    @Override
    public void execute(StringMap stringMap) {
        // The path is resolved again for the existence check, the read and each log message. A
        // missing file is only logged and nothing is stored.
        if (new File(resolveFilePath(stringMap)).exists()) {
            try {

                // The text is stored exactly as returned. The charset is fixed to UTF-8 whatever
                // the platform default is.
                String txt = FileUtil.readFileText(resolveFilePath(stringMap), Charset.forName("UTF-8"));
                // Local values are kept in the run's map, all others in the global state system
                if (stateName.contains("$local{")) {
                    // When no run map was passed, a new map is made so that store has a target.
                    // The variable is local to this call.
                    if (stringMap == null) stringMap = new StringMap();
                    stringMap.store(stateName,txt);
                } else {
                    StateSystem.getInstance().setState(stateName,txt);
                }
            } catch (IOException e) {
                // A read failure is only logged. No value changes and the exception is not
                // rethrown.
                Logger.getInstance().logError("Actions", "Something went wrong with reading the file: " + resolveFilePath(stringMap));
            }
        } else {
            Logger.getInstance().logError("Actions", "File ("+ resolveFilePath(stringMap) +") does not exist. Cannot get contents to set to state.");
        }


    }
    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        // These keys are the saved format that loadJson reads back, so renaming one stops saved
        // actions from loading that setting. KEY_TYPE is written but loadJson does not read it.
        final JSONObject actionItem = new JSONObject();
        actionItem.put("KEY_TYPE", "FILE_CONTENT_TO_STATE");
        actionItem.put("kIEn", isEnabled());
        actionItem.put("KEY_FP", filePath);
        actionItem.put("kSI", stateName);
        actionItem.put("kPN",valueName);

        return actionItem;
    }

    @Override
    public void loadJson(String s) {
        // Every key is optional. A missing key leaves the field's current value, which is the
        // empty string on a new instance.
        JSONObject item = new JSONObject(s);
        if (item.has("KEY_FP")) {
            filePath = item.getString("KEY_FP");
        }
        if (item.has("kSI")) {
            stateName = item.getString("kSI");
        }
        if (item.has("kPN")) {
            valueName = item.getString("kPN");
        }
        if (item.has("kIEn")) {
            // has has already confirmed the key, so the default true applies only when the stored
            // value cannot be read as a boolean.
            setEnabled(item.optBoolean("kIEn", true));
        }
    }

    @Override
    public String getLegacyName() {
        // The path is resolved with no run map. The display name is shown, not the state id.
        return "[Store File contents into a Value] " + resolveFilePath(null) + " -> " + valueName;
    }

    @Override
    public String getTitle() {
        return "File contents to state";
    }

    @Override
    public String getName2() {
        return resolveFilePath(null);
    }

    /**
     * Resolves placeholders in the stored path against the given map. Callers outside a run pass
     * null.
     */
    public String resolveFilePath(StringMap stringMap) {
        return StateManager.resolvePlaceholders(filePath, stringMap);
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getStateName() {
        return stateName;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    public String getValueName() {
        return valueName;
    }

    public void setValueName(String valueName) {
        this.valueName = valueName;
    }

    @Override
    public Color getColor() {
        return ThemeSchemes.getColor(6);
    }

    @Override
    public Color getAltColor() {
        return ThemeSchemes.getAltColor(6);
    }

    /**
     * Builds the row once: a label, the file picker, a second label and the value picker, in that
     * order. Later calls return the cached row and ignore their arguments, so the margins and
     * radii of the first call stay in effect.
     */
    public HBox createRow(final int imageSize, int topMargin, int bottomMargin, int radiusTopLeft, int radiusBottomLeft) {
        String color = Colors.fromFxColor(getColor());
        String altColor = Colors.fromFxColor(getAltColor());
        if (row != null) return row;
        row = new HBox(0);

        Label typeLabel = new Label(Messages.getMessage("FileContentsToStateAction.prefix_file"));
        // Only the left corners are rounded here, from radiusTopLeft and radiusBottomLeft, and
        // only the right corners on valueBox. The four segments therefore draw as one rounded bar.
        typeLabel.setStyle("-fx-background-color: " + color + ";" +
                "-fx-background-radius: "+radiusTopLeft+" 0 0 "+radiusBottomLeft+";" +
                "-fx-pref-height: 36px;" +
                "-fx-padding: 0 0 0 20;" +
                "-fx-text-fill: #ffffff;");
        row.getChildren().add(typeLabel);

        StackPane fileName = new StackPane();
        fileName.setStyle("-fx-background-color: " + color + ";" +
                "\t-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-background-radius: 0 0 0 0;" +
                "-fx-text-fill: #ffffff;");
        // The preference is read only when the row is first built. Changing it later does not
        // affect this cached row.
        if (Pref.getInstance().getShowCodesAsTags()) {
            filePicker = new TagBar(new TagBarListener() {

                @Override
                public void onTextChanged(String s) {
                    // Typed text becomes the raw path directly, placeholders included.
                    setFilePath(s);
                }

                @Override
                public void onTagSelected(TagBar tagBar) {
                    // The chooser starts in the last used folder only if that folder is set and
                    // still exists. Cancelling returns null and leaves the text and the path
                    // unchanged.
                    FileChooser fileChooser = new FileChooser();
                    fileChooser.setTitle("Open file");
                    fileChooser.getExtensionFilters().addAll(
                            new FileChooser.ExtensionFilter("All files", "*.*")
                   );
                    String lastDir = Pref.getInstance().getLastUsedFileIoLocation();
                    if (!lastDir.isEmpty() && new File(lastDir).exists()) {
                        fileChooser.setInitialDirectory(new File(lastDir));
                    }
                    File file = fileChooser.showOpenDialog(null);
                    if (file != null) {
                        // The shown text and the stored path both become the absolute path, and
                        // its parent folder becomes the next start folder.
                        filePicker.setText(file.getAbsolutePath());
                        setFilePath(file.getAbsolutePath());
                        if (file.getParent() != null) {
                            // Skipped when the file has no parent, as for a root path.
                            Pref.getInstance().setLastUsedFileIoLocation(file.getParent());
                        }
                    }
                }
            }, "...");
            filePicker.setColors(altColor, color);
            filePicker.setText(filePath);
            StackPane.setAlignment(filePicker, Pos.TOP_CENTER);
            StackPane.setMargin(filePicker, new Insets(6, 0, 6, 0));
            fileName.getChildren().add(filePicker);
        } else {
            // Same chooser flow as the tag variant. Here the text listener below also stores the
            // path when setText changes the text, so the path ends up with the same value either
            // way.
            filePickerButton = new OptionsField(actionEvent -> {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Open file");
                fileChooser.getExtensionFilters().addAll(
                        new FileChooser.ExtensionFilter("All files", "*.*")
                );
                String lastDir = Pref.getInstance().getLastUsedFileIoLocation();
                if (!lastDir.isEmpty() && new File(lastDir).exists()) {
                    fileChooser.setInitialDirectory(new File(lastDir));
                }
                File file = fileChooser.showOpenDialog(null);
                if (file != null) {
                    filePickerButton.setText(file.getAbsolutePath());
                    setFilePath(file.getAbsolutePath());
                    if (file.getParent() != null) {
                        Pref.getInstance().setLastUsedFileIoLocation(file.getParent());
                    }
                }
            }, "...");

            filePickerButton.setText(filePath);
            filePickerButton.getTextField().textProperty().addListener((observable, oldValue, newValue) -> {
                // Notifications where the old and new text are equal are ignored. Otherwise the
                // path is updated and the field resized to fit the new text.
                if (!oldValue.equals(newValue)) {
                    setFilePath(newValue);
                    filePickerButton.resizeField();
                }
            });
            filePickerButton.setColors(altColor, color);
            StackPane.setAlignment(filePickerButton, Pos.TOP_CENTER);
            StackPane.setMargin(filePickerButton, new Insets(6, 0, 6, 0));
            // runLater runs after this method returns, so the resize happens once the field is
            // already in the row.
            Platform.runLater(() -> filePickerButton.resizeField());
            fileName.getChildren().add(filePickerButton);
        }
        row.getChildren().add(fileName);

        Label idLabel = new Label(Messages.getMessage("FileContentsToStateAction.prefix_id"));
        idLabel.setStyle("-fx-background-color: " + color + ";" +
                "-fx-background-radius: 0 0 0 0; " +
                "-fx-pref-height: 36px;" +
                "-fx-padding: 0 0 0 0;" +
                "-fx-text-fill: #ffffff;");
        row.getChildren().add(idLabel);

        StackPane valueBox = new StackPane();
        valueBox.setStyle("-fx-background-color: " + color + ";" +
                "-fx-background-radius: 0 10 10 0;" +
                "\t-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-text-fill: #ffffff;");

        // Clicking the field opens the value picker. The event argument is ignored.
        valueSelector = new DropdownField(value -> showValueSelector());
        valueSelector.setColors(altColor, color);
        valueSelector.setDisplayText(getValueName());
        // Deferred like the file field so that fitWidth runs after the selector has been added to
        // the row.
        Platform.runLater(() -> valueSelector.fitWidth());
        valueBox.getChildren().add(valueSelector);
        row.getChildren().add(valueBox);


        // All four segments get the same top and bottom margins so they line up in the HBox.
        HBox.setMargin(typeLabel, new Insets(topMargin, 0, bottomMargin, 0 ));
        HBox.setMargin(idLabel, new Insets(topMargin, 0, bottomMargin, 0 ));
        HBox.setMargin(valueBox, new Insets(topMargin, 0, bottomMargin, 0 ));
        HBox.setMargin(fileName, new Insets(topMargin, 0, bottomMargin, 0 ));

        return row;
    }


    /**
     * Colors come from the same theme slot as getColor. On selection the state id becomes the
     * write target and the pretty name becomes both the display name and the field text.
     * updateLink(link) is then called.
     */
    private void showValueSelector() {
        String color = Colors.fromFxColor(ThemeSchemes.getColor(6));
        String altColor = Colors.fromFxColor(ThemeSchemes.getAltColor(6));
        ValuePicker selector = new ValuePicker(400, 400,
                color, altColor, true, (value) -> {
            String val = value.getStateDef().getPrettyName();
            setStateName(value.getStateDef().getStateId());
            setValueName(val);
            FileContentToStateAction.this.valueSelector.setDisplayText(val);
            updateLink(link);
        });
        ThreadUtils.positionNear(selector, 400, 400, valueSelector);
        selector.initOwner(MainStage.instance);
        selector.show();

    }

    /**
     * Refreshes only the display name, looked up by state id. The stored id never changes, and an
     * id the registry does not know keeps the old name.
     */
    public void syncValueName() {
        StateDef valueDef = ValueManager.getInstance().getValueById(getStateName());
        if (valueDef != null) {
            setValueName(valueDef.getPrettyName());
        }
    }

    @Override
    public Pane createLabelPane(final int imageSize, int topMargin, int bottomMargin, int radiusTopLeft, int radiusBottomLeft) {
        // Delegates to createRow, so repeat calls return the same cached row.
        return createRow(imageSize, topMargin, bottomMargin, radiusTopLeft, radiusBottomLeft);
    }
}
