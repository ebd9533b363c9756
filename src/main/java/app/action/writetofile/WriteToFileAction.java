/*
 * Defines an action that overwrites an existing file with text, where both the path and the text
 * may hold placeholders resolved against the StringMap given to execute. The path and text are
 * persisted as JSON and edited in a row built by buildRow. That row uses tag-style controls or
 * plain text controls according to the getShowCodesAsTags preference. In tag mode,
 * FilePickerCallback and PathValueCallback push edits into setFilePath and setTextValue. In plain
 * mode, listeners on the field and text area do the same, and alignLabels keeps the labels as tall
 * as the text area.
 */
package app.action.writetofile;

import app.core.ui.InlineTextArea;
import app.core.ui.OptionsField;
import app.core.ui.TagBar;
import app.core.ui.TagTextEditor;
import app.core.model4.StringMap;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.util.StageControls;
import app.util.StateManager;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import app.core.actions.Action2;
import app.util.Colors;
import app.core.theme.ThemeSchemes;
import app.core.log.Logger;

public class WriteToFileAction extends Action2 {

    /**
     * Filled once by the static block below with the codes 0, 1, 4 and 5.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    /**
     * Both fields hold raw, unresolved text; placeholders are substituted only when execute or
     * resolvePath runs.
     */
    private String filePath = "";
    private String textValue = "";

    /**
     * Set only when buildRow runs in tag mode; package-private so FilePickerCallback can put a
     * picked path into it.
     */
    TagBar filePathPicker;

    private TagTextEditor valueField;

    /**
     * The plain-mode controls, set only when buildRow runs with tags turned off; alignLabels
     * depends on valueTextField being set.
     */
    private OptionsField filePathField;
    private InlineTextArea valueTextField;

    private Label filePrefixLabel;
    private Label valuePrefixLabel;

    private StackPane filePane;
    private StackPane valuePane;

    static{
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public WriteToFileAction(){
        super();
        setProperty("link_ref", "write_to_file");
    }

    @Override
    public boolean isEdit(){
        return false;
    }

    @Override
    public void execute(StringMap data){
        // The path is resolved with the same data as the text, so one StringMap supplies
        // placeholders for both.
        File ioFile = new File(resolvePath(data));
        // Only an existing file is written; a missing one is logged and no file is created.
        if (ioFile.exists()) {
            String toWrite = StateManager.resolvePlaceholders(textValue, data);
            try {
                // Replaces the whole file content with the resolved text encoded as UTF-8. An
                // IOException is logged rather than rethrown, so a failed write does not stop the
                // caller.
                FileUtils.writeStringToFile(ioFile, toWrite, "UTF-8");
            } catch (IOException ex) {
                Logger.getInstance().logError("Actions", "File (" + resolvePath(data) + ") does not exist. Cannot write to file. (Error code 2)");
            }
        } else {
            Logger.getInstance().logError("Actions", "File (" + resolvePath(data) + ") does not exist. Cannot write to file.");
        }
    }

    @Override
    public String toJsonString(){
        return this.toJson().toString();
    }

    @Override
    public JSONObject toJson(){
        JSONObject obj = new JSONObject();
        obj.put("KEY_TYPE", "WRITE_TO_FILE");
        obj.put("kIEn", isEnabled());
        obj.put("KEY_FP", filePath);
        obj.put("KEY_TV", textValue);
        return obj;
    }

    @Override
    public void loadJson(String jsonData){
        // Absent keys keep the current values; an enabled flag that cannot be read as a boolean
        // becomes true.
        JSONObject data = new JSONObject(jsonData);
        if (data.has("KEY_FP")) {
            this.filePath = data.getString("KEY_FP");
        }
        if (data.has("KEY_TV")) {
            this.textValue = data.getString("KEY_TV");
        }
        if (data.has("kIEn")) {
            this.setEnabled(data.optBoolean("kIEn", true));
        }
    }

    @Override
    public String getLegacyName(){
        // Uses the raw path and text; for example, path out.txt and text hi give "[Write to file]
        // out.txt => hi".
        return "[" + getTitle() + "] " + filePath + " => " + textValue;
    }

    @Override
    public String getTitle(){
        return "Write to file";
    }

    @Override
    public String getName2(){
        return resolvePath(null);
    }

    public String resolvePath(StringMap data){
        return StateManager.resolvePlaceholders(filePath, data);
    }

    public void setFilePath(String path){
        this.filePath = path;
    }

    public String getTextValue(){
        return textValue;
    }

    public void setTextValue(String text){
        this.textValue = text;
    }


    @Override
    public Color getColor(){
        return ThemeSchemes.active.colorAt(6);
    }

    @Override
    public Color getAltColor(){
        return ThemeSchemes.active.altColorAt(6);
    }

    /**
     * Builds the row left to right as file label, file pane, text label and text pane, each filled
     * with the action's current path and text.
     */
    public HBox buildRow(int w, int marginTop, int marginBottom, int r, int extra){

        String hex = Colors.fromFxColor(getColor());
        String altHex = Colors.fromFxColor(getAltColor());

        HBox row = new HBox(0);

        filePrefixLabel = new Label(Messages.getMessage("WriteToFileAction.prefix_file"));
        // The left corner radii come from r and extra, so this label forms the rounded
        // start of the row.
        filePrefixLabel.setStyle("-fx-background-color: " + hex + ";"
                + "-fx-background-radius: " + r + " 0 0 " + extra + ";"
                + "-fx-pref-height: 36px;-fx-max-height: 36px;-fx-padding: 11 0 0 20;"
                + "-fx-text-fill: #ffffff;");
        row.getChildren().add(filePrefixLabel);

        filePane = new StackPane();
        filePane.setStyle("-fx-background-color: " + hex + ";"
                + "\t-fx-pref-height: 36px;"
                + "-fx-padding: 6 10 0 10;"
                + "-fx-background-radius: 0 0 0 0;"
                + "-fx-text-fill: #ffffff;");
        // The preference is read on each build, so changing it alters the controls only when the
        // row is built again.
        if (Pref.getInstance().getShowCodesAsTags()) {
            filePathPicker = new TagBar(new FilePickerCallback(this), "...");
            filePathPicker.setColors(altHex, hex);
            filePathPicker.setText(filePath);
            StackPane.setAlignment(filePathPicker, Pos.TOP_CENTER);
            StackPane.setMargin(filePathPicker, new Insets(6, 0, 6, 0));

            filePane.getChildren().add(filePathPicker);
        } else {
            // Same chooser flow as FilePickerCallback, but the picked path goes into the plain
            // OptionsField.
            filePathField = new OptionsField(event -> {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Open file");
                fileChooser.getExtensionFilters().addAll(
                        new FileChooser.ExtensionFilter("All files", "*.*")
                );
                //Set initial directory to last used location
                String lastLocation = Pref.getInstance().getLastUsedFileIoLocation();
                if (!lastLocation.isEmpty() && new File(lastLocation).exists()) {
                    fileChooser.setInitialDirectory(new File(lastLocation));
                }

                File selectedFile = fileChooser.showOpenDialog(null);

                if (selectedFile != null) {
                    filePathField.setText(selectedFile.getAbsolutePath());
                    setFilePath(selectedFile.getAbsolutePath());

                    if (selectedFile.getParent() != null) {
                        Pref.getInstance().setLastUsedFileIoLocation(selectedFile.getParent());
                    }
                }
            }, "...");
            // The stored path is loaded before the listener is attached, so loading it does not go
            // through setFilePath.
            filePathField.setText(filePath);

            // The comparison is case-sensitive, so an edit that only changes letter case still
            // updates the path and resizes the field.
            filePathField.getTextField().textProperty().addListener((observable, oldValue, newValue) -> {
                if (!oldValue.equals(newValue)) {
                    setFilePath(newValue);
                    filePathField.resizeField();
                }
            });
            filePathField.setColors(altHex, hex);
            StackPane.setAlignment(filePathField, Pos.TOP_CENTER);
            StackPane.setMargin(filePathField, new Insets(6, 0, 6, 0));

            // Sizing is deferred with runLater, so it runs on the FX thread after buildRow has
            // returned.
            Platform.runLater(() -> {
                filePathField.resizeField();
            });

            filePane.getChildren().add(filePathField);
        }

        row.getChildren().add(filePane);

        valuePrefixLabel = new Label(Messages.getMessage("WriteToFileAction.prefix_text_value"));
        valuePrefixLabel.setStyle("-fx-background-color: " + hex + ";"
                + "-fx-background-radius: 0 0 0 0;"
                + " -fx-pref-height: 36px;-fx-max-height: 36px;-fx-padding: 11 0 0 0;"
                + "-fx-text-fill: #ffffff;");

        row.getChildren().add(valuePrefixLabel);

        valuePane = new StackPane();
        // The 10px top-right and bottom-right radii make this pane the rounded end of the row.
        valuePane.setStyle("-fx-background-color: " + hex + ";"
                + "-fx-padding: 4 10 4 10;"
                + "-fx-background-radius: 0 10 10 0;"
                + "-fx-text-fill: #ffffff;");

        // The same preference is checked again here and decides the text editor type separately
        // from the file pane.
        if (Pref.getInstance().getShowCodesAsTags()) {
            valueField = new TagTextEditor(new PathValueCallback(this));
            valueField.setColors(altHex, hex);
            valueField.setText(getTextValue());
            valueField.setVisible(true);
            StackPane.setMargin(valueField, new Insets(6, 0, 6, 0));

            valuePane.getChildren().add(valueField);
        } else {
            valueTextField = new InlineTextArea();
            valueTextField.setColors(altHex, hex);
            valueTextField.getTextArea().textProperty().addListener((observable, oldValue, newValue) -> {
                // A change in letter case alone is stored here as well, so the stored text takes
                // its new case.
                if (!oldValue.equals(newValue)) {
                    setTextValue(newValue);
                    alignLabels();
                    // Text edits also call updateLink with the current link, while path edits in
                    // this mode only store the path and resize the field.
                    updateLink(link);
                }
            });
            // Unlike the path field, the content is set after the listener is attached. Loading
            // the text therefore also runs setTextValue, alignLabels and updateLink when the
            // content changes.
            valueTextField.setContent(getTextValue());

            // Scroll bars are hidden and heights aligned after buildRow returns, on the FX thread.
            Platform.runLater(() -> {
                valueTextField.hideScrollBars();
                alignLabels();
            });

            valuePane.getChildren().add(valueTextField);
            StackPane.setMargin(valueTextField, new Insets(6, 0, 6, 0));
        }
        row.getChildren().add(valuePane);

        HBox.setMargin(filePrefixLabel, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(valuePrefixLabel, new Insets(marginTop, 0, marginBottom, 0));

        // The value pane uses a fixed vertical margin of 3, while the other parts use marginTop
        // and marginBottom.
        HBox.setMargin(valuePane, new Insets(3, 0, 3, 0));
        HBox.setMargin(filePane, new Insets(marginTop, 0, marginBottom, 0));

        return row;
    }

    // Matches the labels and the file pane to the height of the value text area
    private void alignLabels() {
        // updateSize runs first so that getTextHeight reflects the current text.
        valueTextField.updateSize();
        // Adds 13 to the text height; for example, a text height of 40 gives 53 for both labels
        // and the file pane. The value pane is not resized here and follows its own content.
        int desiredHeight = valueTextField.getTextHeight() + 13;
        StageControls.setControlHeight(filePrefixLabel, desiredHeight);
        StageControls.setControlHeight(valuePrefixLabel, desiredHeight);
        StageControls.setPaneHeight(filePane, desiredHeight);
    }


    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra){
        return buildRow(w, marginTop, marginBottom, r, extra);
    }
}
