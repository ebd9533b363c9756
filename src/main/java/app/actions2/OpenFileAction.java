/*
 * Defines an action that opens a stored file path with the system's default handler, and the
 * editor row used to set that path. The path lives in one field. execute resolves placeholders in
 * it, toJson and loadJson persist it, getName2 and getLegacyName display it, and isShown tests it.
 * buildRow chooses one of two pickers from a preference. Both write back through setFilePath when
 * the user types or picks a file in a chooser, so the field follows the visible text.
 */
package app.actions2;

import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.log.Logger;
import app.core.theme.ThemeColors;
import app.core.ui.TagBar;
import app.core.ui.TagBarListener;
import app.core.ui.OptionsField;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.util.Colors;
import app.util.StateManager;

import java.awt.Color;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;

import org.json.JSONObject;

public class OpenFileAction extends Action2 {

    /**
     * Integer codes read by other code; the same four values as the other actions in this package.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }
    /**
     * Raw path as typed or chosen, possibly with placeholders; it starts empty, which keeps the
     * action hidden until it is set.
     */
    private String filePath = "";

    /**
     * Created only when tags are shown; otherwise buildRow creates fallbackPicker, so exactly one
     * of the two is built per call.
     */
    TagBar pathPicker;

    private OptionsField fallbackPicker;

    public OpenFileAction(){
        setProperty("link_ref", "open_file");
    }


    @Override
    public boolean isEdit(){
        return false;
    }

    @Override
    public void execute(StringMap values){
        // Placeholders are resolved into a local copy, so the stored template in the field stays
        // unchanged for later runs.
        String filePath = StateManager.resolvePlaceholders(this.filePath, values);

        File fileToOpen = new File(filePath);
        if(fileToOpen.exists()){
            // When the desktop API is unsupported, nothing is opened and nothing is logged; only a
            // missing file or an IOException from open is reported.
            if (Desktop.isDesktopSupported()) {
                try {
                    Desktop.getDesktop().open(fileToOpen);
                } catch (IOException e) {
                    Logger.getInstance().logError("Actions", "File ("+filePath+") could not be opened.");
                }
            }
        }else{
            Logger.getInstance().logError("Actions", "File ("+filePath+") does not exist. Cannot open the file.");
        }


    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();

        obj.put("KEY_TYPE", "OPEN_FILE_ACTION");

        obj.put("kIEn", this.isEnabled());

        obj.put("KEY_FP", this.filePath);

        return obj;
    }


    @Override
    public void loadJson(String jsonString) {
        JSONObject obj = new JSONObject(jsonString);

        // Missing keys leave the current values in place, so an object without KEY_FP keeps the
        // empty initial path.
        if (obj.has("KEY_FP")) {
            this.filePath = obj.getString("KEY_FP");
        }
        if (obj.has("kIEn")) {
            // optBoolean falls back to true when the value can't be read as a boolean.
            this.setEnabled(obj.optBoolean("kIEn", true));
        }


    }

    @Override
    public String getLegacyName(){
        // For a path /tmp/a.txt this yields "[Open file] /tmp/a.txt".
        return "[" + this.getTitle() + "] " + this.getName2();
    }


    @Override
    public String getTitle() {
        return "Open file";
    }

    @Override
    public String getName2() {
        return this.filePath;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public void setFilePath(String path) {
        this.filePath = path;
    }

    @Override
    public Color getColor() {
        return ThemeColors.getColor(5);
    }

    @Override
    public Color getAltColor() {
        return ThemeColors.getAltColor(5);
    }


    public HBox buildRow(int w, int marginTop, int marginBottom, int r, int extra) {

        // Both colors come from theme slot 5 and are turned into strings because they are spliced
        // into the inline CSS below.
        String color = Colors.fromFxColor(getColor());
        String altColor = Colors.fromFxColor(getAltColor());

        HBox box = new HBox(0);

        Label prefix = new Label(Messages.getMessage("OpenFileAction.prefix_file"));

        // Radii follow the CSS order top-left, top-right, bottom-right, bottom-left, so the label
        // rounds its left corners by r and extra. The input box below rounds its right corners by
        // 10, so together they round all four corners.
        prefix.setStyle("-fx-background-color: " + color + ";-fx-background-radius: " + r + " 0 0 " + extra + ";-fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");

        box.getChildren().add(prefix);

        StackPane codeInputBox = new StackPane();

        codeInputBox.setStyle("-fx-background-color: " + color + ";" +
                "\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;" );


        if (Pref.getInstance().getShowCodesAsTags()) {
            // Typing updates the path on every change; selecting the tag opens a file chooser
            // instead.
            pathPicker = new TagBar(new TagBarListener() {
                @Override
                public void onTextChanged(String s) {
                    setFilePath(s);
                }

                @Override
                public void onTagSelected(TagBar tagBar) {
                    FileChooser fileChooser = new FileChooser();
                    fileChooser.setTitle("Open file");
                    fileChooser.getExtensionFilters().addAll(
                            new FileChooser.ExtensionFilter("All files", "*.*")
                    );

                    // A null owner leaves the dialog unparented; a cancelled dialog returns null
                    // and changes nothing.
                    File file = fileChooser.showOpenDialog(null);
                    if (file != null) {
                        pathPicker.setText(file.getAbsolutePath());
                        setFilePath(file.getAbsolutePath());
                        updateLink(link);
                    }
                }
            }, "...");

            pathPicker.setColors(altColor, color);
            pathPicker.setText(this.getFilePath());


            codeInputBox.getChildren().add(pathPicker);
            HBox.setMargin(codeInputBox, new Insets(marginTop,0,marginBottom,0));
        }else{
            // The action button of this picker opens the same all-files chooser as the tag branch.
            fallbackPicker = new OptionsField(
                    event -> {
                        FileChooser fileChooser = new FileChooser();
                        fileChooser.setTitle("Open file");
                        fileChooser.getExtensionFilters().addAll(
                                new FileChooser.ExtensionFilter("All files", "*.*")
                        );

                        File file = fileChooser.showOpenDialog(null);
                        if (file != null) {
                            fallbackPicker.setText(file.getAbsolutePath());
                            fallbackPicker.resizeField();

                            setFilePath(file.getAbsolutePath());
                            updateLink(link);
                        }
                    },
                    "..."
            );
            fallbackPicker.setText(this.getFilePath());

            fallbackPicker.getTextField()
                    .textProperty()
                    .addListener((observable, oldValue, newValue) -> {
                        // Setting the text from the chooser also fires this listener, so the path
                        // is written twice with the same value; the check skips events where the
                        // text did not change.
                        if (!oldValue.equals(newValue)) {
                            setFilePath(newValue);
                            fallbackPicker.resizeField();
                        }
                    });

            fallbackPicker.setColors(altColor, color);

            // Runs later on the FX thread, after buildRow has added the field to its box and
            // returned.
            Platform.runLater(() -> {
                fallbackPicker.resizeField();
            });


            codeInputBox.getChildren().add(fallbackPicker);
        }
        box.getChildren().add(codeInputBox);
        HBox.setMargin(codeInputBox, new Insets(marginTop,0,marginBottom,0));


        HBox.setMargin(prefix, new Insets(marginTop,0,marginBottom,0));

        return box;
    }

    @Override
    public boolean isShown() {
        // Null, empty or whitespace-only paths hide the action, whatever the inherited visibility
        // rule says.
        if(this.filePath == null || this.filePath.trim().isEmpty()){
            return false;
        }
        return super.isShown();
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        return this.buildRow(w, marginTop, marginBottom, r, extra);
    }
}
