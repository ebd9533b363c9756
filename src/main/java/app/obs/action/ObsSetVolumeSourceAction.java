package app.obs.action;

import app.core.actions.Action2;
import app.core.dialogs.Dialogs;
import app.core.model4.StringMap;
import app.core.theme.ThemeColors;
import app.core.ui.DropdownField;
import app.core.ui.DropdownListener;
import app.frames.Messages;
import app.frames.SelectorStage;
import app.main.MainStage;
import app.obs2.ObsManager;
import app.obs2.SceneBase;
import app.obs.items.Scene2;
import app.obs.items.SceneItem;
import app.util.Colors;
import app.util.ThreadUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class ObsSetVolumeSourceAction extends Action2 {
    public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    private float volumePercent = 0;
    private String sceneName = "";
    private String sourceName = "";

    private ComboBox<String> sceneCombo,
            sourceCombo = new ComboBox<>();

    private TextField volumeField = new TextField();
    private DropdownField sceneDropdown;
    private DropdownField sourceDropdown;


    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public ObsSetVolumeSourceAction() {
        setProperty("link_ref", "obs-set-volume-scene-source");
    }

    @Override
    public void dispose() {
        // The listener is removed before the field is dropped so the text property no longer
        // refers back to this action.
        if (volumeField != null) {
            volumeField.textProperty().removeListener(volumeListener);
            volumeField = null;
        }

        if (sceneCombo != null) {
            sceneCombo.getItems().clear();
            sceneCombo.setCellFactory(null);
            sceneCombo = null;
        }

        if (sourceCombo != null) {
            sourceCombo.getItems().clear();
            sourceCombo.setCellFactory(null);
            sourceCombo = null;
        }
        super.dispose();
    }

    @Override
    public void execute(StringMap var1) {
        // Looks the target up by source name only; the chosen scene name plays no part here.
        ObsManager.getInstance().findSourceOrScene(sourceName).setVolumePercent(volumePercent);
    }

    /**
     * volumePercent is stored as a fraction in 0..1 but written under KEY_VOLUME_PERCENTAGE, so a
     * saved 0.5 means 50 percent and must not be scaled again on load.
     */
    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {

        JSONObject jo = new JSONObject();
        jo.put("KEY_TYPE", "OBS_SET_SOURCE_VOLUME_ACTION");
        jo.put("kIEn", isEnabled());
        jo.put("KEY_VOLUME_PERCENTAGE", volumePercent);
        jo.put("KEY_SCENE", sceneName);
        jo.put("KEY_SOURCE", sourceName);

        return jo;
    }

    @Override
    public void loadJson(String jsonString) {
        JSONObject jo = new JSONObject(jsonString);

        if (jo.has("KEY_VOLUME_PERCENTAGE")) {
            volumePercent = jo.getFloat("KEY_VOLUME_PERCENTAGE");
        }
        if (jo.has("KEY_SCENE")) {
            sceneName = jo.getString("KEY_SCENE");
        }
        if (jo.has("KEY_SOURCE")) {
            sourceName = jo.getString("KEY_SOURCE");
        }
        // The key's presence is checked first, so a saved object without kIEn keeps the current
        // enabled state.
        if (jo.has("kIEn")) {
            setEnabled(jo.optBoolean("kIEn", true));
        }

    }

    @Override
    public String getLegacyName() {
        return "[" + getTitle() + "] " + getName2();
    }

    @Override
    public String getTitle() {
        return "OBS";
    }

    @Override
    public String getName2() {
        // Shows the raw fraction times 100 without rounding, so 0.456 appears as 45.6%.
        String name = "Set Volume "+sourceName+" to " + volumePercent*100.0f+"%";
        return name;
    }

    @Override
    public Color getColor() {
        return ThemeColors.colorAt(9);
    }

    @Override
    public Color getAltColor() {
        return ThemeColors.altColorAt(9);
    }

    private String getVolumePercentText() {
        // Converts the stored fraction back to a whole percentage for display: 0.456 shows as 46.
        String name = "" + Math.round(volumePercent*100.0f);
        return name;
    }

    public String getSceneName() {
        return sceneName;
    }

    public void setSceneName(String sn) {
        sceneName = sn;
    }

    public void setSourceName(String sn) {
        sourceName = sn;
    }

    @Override
    public boolean isEdit() {
        return false;
    }

    /**
     * The label and the final % piece take rounded outer corners from the inset arguments; the
     * inner pieces are square so the row reads as one bar.
     */
    public HBox createRow(int insetsLeft, int insetsRight, int yInsetsPreferred, int yInsetsPreferred2, int yInsetsPreferred3) {
        String hexColor = Colors.fromFxColor(getColor());
        String altColor = Colors.fromFxColor(getAltColor());
        // The row is built once and reused; later calls return it unchanged even if the names or
        // volume have changed since.
        if (row != null) {
            return row;
        }

        row = new HBox(0);

        Label label = new Label(Messages.getMessage("ObsSetVolumeSourceAction.scene_prefix"));
        label.setStyle(
                "-fx-background-color: " + hexColor + ";" +
                        "-fx-background-radius: " + yInsetsPreferred2 + " 0 0 " + yInsetsPreferred3 + "; " +
                        "-fx-pref-height: 36px;" +
                        "-fx-padding: 0 0 0 20;" +
                        "-fx-text-fill: #ffffff;");
        row.getChildren().add(label);

        StackPane comboBoxPane = new StackPane();
        comboBoxPane.setStyle(
                "-fx-background-color: " + hexColor + ";" +
                        "\t-fx-pref-height: 36px;" +
                        "-fx-padding: 0 10 0 10;" +
                        "-fx-background-radius: 0 0 0 0;" +
                        "-fx-text-fill: #ffffff;");

            sceneDropdown = new DropdownField(new DropdownListener() {
                @Override
                public void onClick(DropdownField dropdownField) {
                    openSceneSelector();
                }
            });
            sceneDropdown.setColors(altColor, hexColor);
            sceneDropdown.setDisplayText(sceneName);

            comboBoxPane.getChildren().add(sceneDropdown);

        row.getChildren().add(comboBoxPane);

        Label label2 = new Label(Messages.getMessage("ObsSourceToggleAction.label_source"));
        label2.setStyle(
                "-fx-background-color: " + hexColor + ";" +
                        "-fx-background-radius: 0 0 0 0; " +
                        "-fx-pref-height: 36px;" +
                        "-fx-padding: 0 10 0 10;" +
                        "-fx-text-fill: #ffffff;");


        row.getChildren().add(label2);

        StackPane comboBoxPane2 = new StackPane();




        comboBoxPane2.setStyle(
                "-fx-background-color: " + hexColor + ";" +
                        "\t-fx-pref-height: 36px;" +
                        "-fx-padding: 0 10 0 10;" +
                        "-fx-text-fill: #ffffff;");

        sourceDropdown = new DropdownField(new DropdownListener() {
            @Override
            public void onClick(DropdownField dropdownField) {
                openSourceSelector();
            }
        });
        sourceDropdown.setColors(altColor, hexColor);
        sourceDropdown.setDisplayText(sourceName);

        comboBoxPane2.getChildren().add(sourceDropdown);

        row.getChildren().add(comboBoxPane2);

        Label label3 = new Label(Messages.getMessage("OBSActions.set_volume"));
        label3.setStyle(
                "-fx-background-color: " + hexColor + ";" +
                        "-fx-background-radius: 0 0 0 0; " +
                        "-fx-pref-height: 36px;" +
                        "-fx-padding: 0 10 0 10;" +
                        "-fx-text-fill: #ffffff;");


        row.getChildren().add(label3);

        StackPane volumePane = new StackPane();

        volumePane.setStyle(
                "-fx-background-color: " + hexColor + ";" +
                        "\t-fx-pref-height: 36px;" +
                        "-fx-padding: 0 10 0 10;" +
                        "-fx-text-fill: #ffffff;");

        volumeField = new TextField();

        // Consuming the request suppresses the field's context menu.
        volumeField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, (ContextMenuEvent event) -> {
            event.consume();
        });


        volumeField.setStyle(
                "-fx-background-color: " + altColor + ";" +
                        "-fx-background-radius: 10 10 10 10;" +
                        "-fx-border-width: 0px;" +
                        "-fx-pref-width: 50px;" +
                        "-fx-text-fill: #ffffff;" +
                        "-fx-font-size: 13px;");

        volumeField.textProperty().addListener(volumeListener);
        // The listener is attached before the text is set so that the initial value passes through
        // the same parse-and-clamp path.
        volumeField.setText("" + getVolumePercentText());

        volumePane.getChildren().add(volumeField);

        row.getChildren().add(volumePane);

        Label label4 = new Label("%");
        label4.setStyle(
                "-fx-background-color: " + hexColor + ";" +
                        "-fx-background-radius: 0 10 10 0;" +
                        "-fx-pref-height: 36px;" +
                        "-fx-padding: 0 20 0 0;" +
                        "-fx-text-fill: #ffffff;");

        row.getChildren().add(label4);

        // Every part of the row gets the same top and bottom margin so the pieces line up as one
        // strip.
        HBox.setMargin(label, new Insets(insetsRight, 0, yInsetsPreferred, 0));

        HBox.setMargin(label2, new Insets(insetsRight, 0, yInsetsPreferred, 0));

        HBox.setMargin(comboBoxPane, new Insets(insetsRight, 0, yInsetsPreferred, 0));

        HBox.setMargin(comboBoxPane2, new Insets(insetsRight, 0, yInsetsPreferred, 0));

        HBox.setMargin(volumePane, new Insets(insetsRight, 0, yInsetsPreferred, 0));

        HBox.setMargin(label3, new Insets(insetsRight, 0, yInsetsPreferred, 0));

        HBox.setMargin(label4, new Insets(insetsRight, 0, yInsetsPreferred, 0));

        return row;

    }

    final void openSceneSelector() {
        if (ObsManager.getInstance().getSceneNames().size() < 1) {
            Dialogs.showInfo(Messages.getMessage("Obs.error_option_dropdown_listboxes_not_connected"));
        } else {

            String hexColor = Colors.fromFxColor(ThemeColors.colorAt(9));
            String altColor = Colors.fromFxColor(ThemeColors.altColorAt(9));

            SelectorStage frame = new SelectorStage(400, 200, hexColor, altColor, ObsManager.getInstance().getSceneNames(), selectedValue -> {
                setSceneName(selectedValue);
                sceneDropdown.setDisplayText(selectedValue);

                // A new scene invalidates the chosen source, so the source name and its dropdown
                // are cleared together to keep them matching.
                setSourceName("");
                if (sceneCombo != null) {
                    sceneCombo.setValue("");
                }
                if (sourceDropdown != null) {
                    sourceDropdown.setDisplayText("");
                }
            });

            ThreadUtils.showCentered(frame, 400, 400, sceneDropdown);
            frame.initOwner(MainStage.instance);
            frame.show();
        }
    }

    protected void openSourceSelector() {
        // The guard checks scene names, not the scene's sources, so a connected scene with no
        // items still opens an empty selector.
        if (ObsManager.getInstance().getSceneNames().size() < 1) {
            Dialogs.showInfo(Messages.getMessage("Obs.error_option_dropdown_listboxes_not_connected"));
        } else {
            ArrayList<String> items = new ArrayList<>();

            // Only scenes whose name matches the chosen scene ignoring case contribute sources; if
            // no scene matches, the selector opens with an empty list.
            for (SceneBase sb : ObsManager.getInstance().getScenes()) {
                if (sb.getName().equalsIgnoreCase(sceneName)) {
                    // While connected, sources come from the live scene items and scenes that are
                    // not Scene2 contribute nothing; offline, the scene's stored item names are
                    // used.
                    if (ObsManager.getInstance().isConnected()) {
                        if (sb instanceof Scene2) {
                            Scene2 scene = (Scene2) sb;
                            for (SceneItem sii : scene.getSceneItems()) {
                                items.add(sii.getSourceName());
                            }
                        }
                    } else {
                        for (String sourceName : sb.getSourceNames()) {
                            items.add(sourceName);
                        }
                    }
                }
            }

            String hexColor = Colors.fromFxColor(ThemeColors.colorAt(9));
            String altColor = Colors.fromFxColor(ThemeColors.altColorAt(9));

            SelectorStage frame = new SelectorStage(400, 200, hexColor, altColor, items, selectedValue -> {
                setSourceName(selectedValue);
                sourceDropdown.setDisplayText(selectedValue);
            });

            ThreadUtils.showCentered(frame, 400, 400, sourceDropdown);
            frame.initOwner(MainStage.instance);
            frame.show();
        }
    }

    public void syncSceneDropdown() {
        if (sceneDropdown != null) {
            sceneDropdown.setDisplayText(getSceneName());
        }
    }

    /**
     * Volume listener: parses the entered percentage and clamps it to 0..1
     */
    private ChangeListener<String> volumeListener = (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
        // Also fires for the setText at the end of createRow; a changed text that fails to parse
        // sets the volume to 0 rather than keeping the previous value.
        if (!oldValue.equalsIgnoreCase(newValue)) {
            float vfloat = 0;
            try {
                // Reads the field rather than newValue; both hold the same text while this
                // listener runs.
                vfloat = Float.parseFloat(volumeField.getText());
                // The field holds a percentage and the stored value is a fraction: typing 150
                // gives 1.5, clamped to 1; typing -20 gives 0.
                vfloat = vfloat * 0.01f;
                vfloat = Math.max(0, vfloat);
                vfloat = Math.min(1, vfloat);
            } catch (NumberFormatException ex) {

            }

            volumePercent = vfloat;
        }
    };

    @Override
    public Pane createLabelPane(int width, int height, int xOffset, int yOffset, int radius) {
        return createRow(width, height, xOffset, yOffset, radius);
    }
}
