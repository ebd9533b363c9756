/*
 * Defines an event-style action that matches when a watched file at a configured path changes,
 * plus the row of controls used to edit that path. runAction compares the incoming
 * FileChangeEvent's file with the path after placeholder substitution. toJson and loadJson persist
 * the path and the enabled flag. buildRow creates the path field and a FilePickerHandler, which
 * writes a picked path back through filePathField and setFilePath.
 */
package app.action.filechange;

import app.watch.FileChangeEvent;
import app.core.ui.StyledField;
import app.core.actions.Action2;
import app.core.connection.ClientConnection;
import app.core.config.Config;
import app.core.model4.Page;
import app.core.theme.ThemeSchemes;
import app.frames.Messages;
import app.util.StateManager;

import java.awt.Color;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

import app.core.model4.StringMap;
import app.util.Colors;

public class OnFileChangesEvent extends Action2 {

    /**
     * Filled once by the static block below with the codes 0, 1 and 3.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    /**
     * Raw path as typed or picked, possibly with placeholders; it is resolved only at match time
     * in runAction.
     */
    private String filePath = "";

    /**
     * Null until buildRow runs; package-private so FilePickerHandler can set its value.
     */
    StyledField filePathField;

    static{
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(3);
    }

    public OnFileChangesEvent(){
        super();
        setProperty("link_ref", "when_file_changes");
    }

    @Override
    public void execute(StringMap data){
        // Do nothing
    }

    @Override
    public boolean isEdit(){
        return false;
    }

    @Override
    public int runAction(Config data, Page page, int actionPos, int linkPos, StringMap stringMap, ClientConnection clientConnection){
        // Returns 1 only for a FileChangeEvent whose absolute path equals the resolved path
        // ignoring case. For example, a stored /tmp/Out.TXT matches a change to /tmp/out.txt.
        // Every other config, including non-event data, yields 2.
        if (data instanceof FileChangeEvent){
            final FileChangeEvent fileChangeEvent = (FileChangeEvent) data;
            final String resolvedFilePath = StateManager.resolvePlaceholders(getFilePath(), stringMap);
            if (fileChangeEvent != null && resolvedFilePath.equalsIgnoreCase(fileChangeEvent.getFile().getAbsolutePath())) {
                return 1;
            }
        }
        return 2;
    }

    @Override
    public boolean isEvent(){
        return true;
    }

    @Override
    public String toJsonString(){
        return this.toJson().toString();
    }

    @Override
    public JSONObject toJson(){
        JSONObject obj = new JSONObject();
        obj.put("KEY_TYPE", "ON_FILE_CHANGE");
        obj.put("kIEn", isEnabled());
        obj.put("KEY_FP", filePath);
        return obj;
    }

    @Override
    public void loadJson(String jsonData){
        // Missing keys keep the current values, so partial JSON leaves earlier settings in place.
        // An enabled value that cannot be read as a boolean falls back to true.
        JSONObject data = new JSONObject(jsonData);
        if (data.has("KEY_FP")) {
            this.filePath = data.getString("KEY_FP");
        }
        if (data.has("kIEn")) {
            this.setEnabled(data.optBoolean("kIEn", true));
        }
    }

    @Override
    public String getLegacyName(){
        // getName2 is empty, so this yields "[When file changes] " with a trailing space.
        return "[" + getTitle() + "] " + getName2();
    }

    @Override
    public String getTitle(){
        return "When file changes";
    }

    @Override
    public String getName2(){
        return "";
    }

    @Override
    public Color getColor(){
        return ThemeSchemes.active.colorAt(0);
    }

    @Override
    public Color getAltColor(){
        return ThemeSchemes.active.altColorAt(0);
    }

    @Override
    public String getType(){
        return "ON_FILE_CHANGE";
    }


    public String getFilePath(){
        return filePath;
    }

    public void setFilePath(String filePath){
        this.filePath = filePath;
    }


    public HBox buildRow(int w, int marginTop, int marginBottom, int r, int extra){

        String hex = Colors.fromFxColor(getColor());
        String altHex = Colors.fromFxColor(getAltColor());

        HBox row = new HBox(0);

        Label prefixLabel = new Label(Messages.getMessage("OnFileChangesEvent.prefix_file"));
        // This label's 10px top-left radius and the postfix label's top-right radius round the two
        // outer top corners of the row.
        prefixLabel.setStyle("-fx-background-color: " + hex + ";"
                + "-fx-background-radius: 10 0 0 0;-fx-pref-height: 36px;-fx-padding: 0 0 0 20;"
                + "-fx-text-fill: #ffffff;");
        row.getChildren().add(prefixLabel);

        StackPane container = new StackPane();
        container.setStyle("-fx-background-color: " + hex + ";"
                + "\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;"
                + "-fx-background-radius: 0 0 0 0;"
                + "-fx-text-fill: #ffffff;");

        filePathField = new StyledField(new FilePickerHandler(this), "...");

        // Every edit writes straight into filePath and refits the field, so the stored path
        // follows the text without a separate save step.
        filePathField.getTextField().textProperty().addListener((observable, oldValue, newValue) -> {
            if (!oldValue.equals(newValue)) {
                setFilePath(newValue);
                filePathField.fitWidth();
            }
        });
        filePathField.setColors(altHex, hex);
        filePathField.setValue(getFilePath());
        // The field is fitted here as well, since the listener only refits when the text actually
        // changes.
        filePathField.fitWidth();
        container.getChildren().add(filePathField);

        row.getChildren().add(container);

        Label postfixLabel = new Label(Messages.getMessage("OnFileChangesEvent.postfix"));
        postfixLabel.setStyle("-fx-background-color: " + hex + ";"
                + "-fx-background-radius: 0 10 0 0; -fx-pref-height: 36px;-fx-padding: 0 10 0 0;"
                + "-fx-text-fill: #ffffff;");
        row.getChildren().add(postfixLabel);

        // All three parts share the same vertical margins so they line up in the row.
        HBox.setMargin(prefixLabel, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(postfixLabel, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(container, new Insets(marginTop, 0, marginBottom, 0));

        return row;
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra){
        return buildRow(w, marginTop, marginBottom, r, extra);
    }
}
