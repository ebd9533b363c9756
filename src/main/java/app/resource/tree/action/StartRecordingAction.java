/*
 * Starts, stops or toggles recording through the StreamlabsController singleton, as chosen by the
 * integer action code (1 start, 2 stop, 3 toggle). Start and stop check isRecording first and call
 * toggleRecording only when that moves to the wanted state; otherwise they log and skip. Toggle
 * calls it without any check. toJson and loadJson carry the code as kV and the enabled flag as
 * kIEn, and createBox builds a row whose combo box writes the chosen code back through
 * parseAction.
 */
package app.resource.tree.action;

import app.resource.tree.StreamlabsController;
import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes.ThemeColors;
import app.frames.Messages;
import app.util.Colors;

import java.awt.Color;
import java.util.HashSet;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class StartRecordingAction extends Action2 {

    /**
     * The static block below fills this set with four values when the class loads.
     */
    public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    /**
     * Only createBox assigns this field, and every call replaces it, so the action handler reads
     * the most recently built combo box.
     */
    ComboBox<String> actionCombo;
    // 1 = start, 2 = stop, 3 = toggle
    private int action = 1;

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public  StartRecordingAction() {
        // Stores a fixed link_ref property on the base action when the action is constructed.
        setProperty("link_ref", "sldesktop-set-recording");
    }

    @Override
    public void execute(StringMap stringMap) {
        // A code other than 1, 2 or 3 matches no case, so the action does nothing.
        switch (action) {
            case 1: //Start Recording
                // Starting goes through toggleRecording, so this check stops a running recording
                // from being switched off; in that case the action only logs.
                if (StreamlabsController.getInstance().isRecording()) {
                    Logger.getInstance().logInfo("Streamlabs Desktop", "Trying to start an already recording state. Action is skipped.");
                } else {
                    // Start Recording
                    StreamlabsController.getInstance().toggleRecording();
                }
                break;

            case 2: //Stop Recording
                // This mirrors the start case: toggling while idle would start a recording, so the
                // action logs and skips instead.
                if (!StreamlabsController.getInstance().isRecording()) {
                    Logger.getInstance().logInfo("Streamlabs Desktop", "Not recording. Cannot stop that which is not active. Action is skipped.");
                } else {
                    StreamlabsController.getInstance().toggleRecording();
                }
                break;

            case 3: //Toggle Recording
                // There is no state check here, so each run flips the recording state, and two
                // runs in a row return it to where it began.
                StreamlabsController.getInstance().toggleRecording();
        }
    }





    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        // KEY_TYPE names this kind of action in the saved JSON; toJson writes it, but loadJson
        // does not read it.
        jo.put("KEY_TYPE", "SLOBS_START_RECORDING_ACTION");
        jo.put("kIEn", this.isEnabled());
        jo.put("kV", action);

        return jo;
    }

    @Override
    public void loadJson(String s) {
        JSONObject jo = new JSONObject(s);
        if (jo.has("kV")) {
            // If kV is absent, the current code is kept; getInt throws if kV is present but cannot
            // be read as an int.
            action = jo.getInt("kV");
        }
        if (jo.has("kIEn")) {
            // optBoolean falls back to true when kIEn is present but is not a boolean, or is a
            // string other than true or false.
            setEnabled(jo.optBoolean("kIEn", true));
        }
    }

    @Override
    public String getLegacyName() {
        return "[" + getTitle() + "] " + getName2();
    }

    @Override
    public String getTitle() {
        return "Streamlabs Desktop Recording";
    }

    @Override
    public String getName2() {
        // The name is the same for every action code, so getLegacyName does not show whether the
        // action starts, stops or toggles.
        return "Start Recording";
    }

    @Override
    public Color getColor() {
        return ThemeColors.getPrimaryColor(19);
    }

    @Override
    public Color getAltColor() {
        return ThemeColors.getSecondaryColor(19);
    }

    @Override
    public boolean isEdit() {
        return false;
    }

    public void setAction(int a) {
        this.action = a;
    }

    /**
     * Builds a box rounded on the left that holds the combo box, followed by a postfix label
     * rounded on the right, both with the given top and bottom margins; w, r and extra are not
     * used.
     */
    public HBox createBox(int w, int marginTop, int marginBottom, int r, int extra) {

        String mainColor = Colors.fromFxColor(getColor());
        String secondaryColor = Colors.fromFxColor(getAltColor());


        HBox vbox = new HBox(0d);

        StackPane box = new StackPane();
        box.setStyle("-fx-background-color: " + mainColor + ";"
                + "\t-fx-pref-height: 36px;"
                + "-fx-padding: 0 10 0 10;"
                + "-fx-background-radius: 10 0 0 10;"
                + "-fx-text-fill: #ffffff;"
        );
        actionCombo = new ComboBox<>();
        actionCombo.setStyle("-fx-background-color: "+secondaryColor+";"
                + "-fx-background-radius: 10 10 10 10;"
                + "-fx-border-width: 0px;"
                + "-fx-text-fill: #ffffff;"
                + "-fx-font-size: 13px;"
        );
        // Filled cells get the secondary background color. Empty cells clear both text and style,
        // because cells are reused as the list scrolls.
        actionCombo.setCellFactory(view -> new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle(null);
                } else {
                    setText(item);
                    setStyle("-fx-background-color: " + secondaryColor + ";");
                }
            }
        });
        // Picking an entry maps its label back to a code through parseAction, so the action
        // changes as soon as the user chooses.
        actionCombo.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                setAction(parseAction(actionCombo.getValue()));
            }
        });
        // The items are added in code order 1, 2, 3, which matches getActionLabel and parseAction.
        actionCombo.getItems().add(Messages.getMessage("General_start"));
        actionCombo.getItems().add(Messages.getMessage("General_stop"));
        actionCombo.getItems().add(Messages.getMessage("General_toggle"));
        // For codes 1 to 3, the combo box opens on the matching label; any other code gives null,
        // so nothing is selected.
        actionCombo.setValue(getActionLabel(action));
        box.getChildren().add(actionCombo);
        vbox.getChildren().add(box);
        Label postfix = new Label(Messages.getMessage("SlobsRecordingAction.postfix"));
        postfix.setStyle("-fx-background-color: " + mainColor + ";"
                + "-fx-background-radius: 0 10 10 0; -fx-pref-height: 36px;"
                + "-fx-padding: 0 20 0 0;"
                + "-fx-text-fill: #ffffff;"
        );


        vbox.getChildren().add(postfix);


        // Both children get the same insets, so the box and the label line up vertically.
        HBox.setMargin(postfix, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(box, new Insets(marginTop, 0, marginBottom, 0));
        return vbox;
    }

    /**
     * String value for UI label.
     * @param actionType action type
     * @return  UI action value
     */
    private String getActionLabel(int actionType) {
        switch (actionType){
            case 1:
                return Messages.getMessage("General_start");
            case 2:
                return Messages.getMessage("General_stop");
            case 3:
                return Messages.getMessage("General_toggle");
        }
        return null;
    }

    /**
     * Action type for a UI label; unknown labels map to stop.
     * @param startStop action label.
     * @return  Action type
     */
    public int parseAction(String startStop) {
        // Each localized label is compared with case ignored; a null label matches none of them
        // and gets 2.
        if ( Messages.getMessage("General_start").equalsIgnoreCase(startStop)) {
            return 1;
        }
        if ( Messages.getMessage("General_stop").equalsIgnoreCase(startStop)) {
            return 2;
        }
        if ( Messages.getMessage("General_toggle").equalsIgnoreCase(startStop)) {
            return 3;
        }
        return 2;
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        // The label pane is the createBox row, with every argument passed through.
        return createBox(w, marginTop, marginBottom, r, extra);
    }
}
