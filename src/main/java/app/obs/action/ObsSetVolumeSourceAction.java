/*
 * Holds a scene name, a source name and a volume fraction as plain fields, lets the user pick them
 * through a one-line row of dropdowns and a text field, and on execute looks up the named source
 * or scene in the ObsManager singleton and sets its volume. These fields are written and read
 * directly by toJson and loadJson rather than through a value map. The row is created once and
 * cached. The scene and source selectors read the scenes held by ObsManager, and picking a scene
 * clears the source, so a new scene needs a new source pick.
 */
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

    /**
     * Volume is stored as a fraction from 0 to 1, not as a percent; the text field and getName2
     * multiply by 100 for display.
     */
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
        // Detaches the volume listener before dropping the field reference, then empties both
        // combo boxes. Each step is guarded by a null check, so a second dispose call does not
        // throw.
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
    public void execute(StringMap variables) {
        // The target is looked up by source name only; sceneName plays no part in choosing it
        // here.
        ObsManager.getInstance().findSourceOrScene(sourceName).setVolumePercent(volumePercent);
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {

        // Writes the three fields under their own keys plus the enabled flag. The volume stays a
        // fraction, so 75% is stored as 0.75.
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
        // Each key is optional: a missing key leaves the field's current value, so a partial
        // object keeps defaults such as empty names and 0 volume. For kIEn, optBoolean falls back
        // to true when the stored value cannot be read as a boolean.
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
        if (jo.has("kIEn")) {
            setEnabled(jo.optBoolean("kIEn", true));
        }

    }

    @Override
    public String getLegacyName() {
        // Joins title and name, for example "[OBS] Set Volume Mic to 50.0%".
        return "[" + getTitle() + "] " + getName2();
    }

    @Override
    public String getTitle() {
        return "OBS";
    }

    @Override
    public String getName2() {
        // The fraction is scaled here but not rounded, so 0.5 shows as "50.0%";
        // getVolumePercentText rounds instead.
        return "Set Volume "+sourceName+" to " + volumePercent*100.0f+"%";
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
        // Rounds to a whole percent for the text field; for example, 0.456 gives "46".
        return "" + Math.round(volumePercent*100.0f);
    }

    public String getSceneName() {
        return sceneName;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    @Override
    public boolean isEdit() {
        return false;
    }

    /**
     * The label and the final % piece take rounded outer corners from the radius arguments; the
     * inner pieces are square so the row reads as one bar.
     */
    public HBox createRow(int width, int marginTop, int marginBottom, int radiusTop, int radiusBottom) {
        // Colors are read before the cache check, but a cached row keeps the colors and radii it
        // was first built with.
        String hexColor = Colors.fromFxColor(getColor());
        String altColor = Colors.fromFxColor(getAltColor());
        if (row != null) {
            return row;
        }

        // Seven children are added in this order: scene label, scene dropdown, source label,
        // source dropdown, volume label, volume field and % label.
        row = new HBox(0);

        Label sceneLabel = new Label(Messages.getMessage("ObsSetVolumeSourceAction.scene_prefix"));
        sceneLabel.setStyle(
                "-fx-background-color: " + hexColor + ";" +
                        "-fx-background-radius: " + radiusTop + " 0 0 " + radiusBottom + "; " +
                        "-fx-pref-height: 36px;" +
                        "-fx-padding: 0 0 0 20;" +
                        "-fx-text-fill: #ffffff;");
        row.getChildren().add(sceneLabel);

        StackPane scenePane = new StackPane();
        scenePane.setStyle(
                "-fx-background-color: " + hexColor + ";" +
                        "\t-fx-pref-height: 36px;" +
                        "-fx-padding: 0 10 0 10;" +
                        "-fx-background-radius: 0 0 0 0;" +
                        "-fx-text-fill: #ffffff;");

            // The dropdown only shows text; clicking it opens the scene selector, whose callback
            // stores the chosen value.
            sceneDropdown = new DropdownField(new DropdownListener() {
                @Override
                public void onClick(DropdownField dropdownField) {
                    openSceneSelector();
                }
            });
            sceneDropdown.setColors(altColor, hexColor);
            sceneDropdown.setDisplayText(sceneName);

            scenePane.getChildren().add(sceneDropdown);

        row.getChildren().add(scenePane);

        Label sourceLabel = new Label(Messages.getMessage("ObsSourceToggleAction.label_source"));
        sourceLabel.setStyle(
                "-fx-background-color: " + hexColor + ";" +
                        "-fx-background-radius: 0 0 0 0; " +
                        "-fx-pref-height: 36px;" +
                        "-fx-padding: 0 10 0 10;" +
                        "-fx-text-fill: #ffffff;");


        row.getChildren().add(sourceLabel);

        StackPane sourcePane = new StackPane();




        sourcePane.setStyle(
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

        sourcePane.getChildren().add(sourceDropdown);

        row.getChildren().add(sourcePane);

        Label volumeLabel = new Label(Messages.getMessage("OBSActions.set_volume"));
        volumeLabel.setStyle(
                "-fx-background-color: " + hexColor + ";" +
                        "-fx-background-radius: 0 0 0 0; " +
                        "-fx-pref-height: 36px;" +
                        "-fx-padding: 0 10 0 10;" +
                        "-fx-text-fill: #ffffff;");


        row.getChildren().add(volumeLabel);

        StackPane volumePane = new StackPane();

        volumePane.setStyle(
                "-fx-background-color: " + hexColor + ";" +
                        "\t-fx-pref-height: 36px;" +
                        "-fx-padding: 0 10 0 10;" +
                        "-fx-text-fill: #ffffff;");

        volumeField = new TextField();

        // Consuming the context-menu request keeps the text field's right-click menu from opening.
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

        // The listener is added before setText, so the initial text also runs through it. Because
        // the text changes from empty to the rounded percent, volumePercent is rewritten from that
        // rounded value; for example, 0.456 becomes 0.46.
        volumeField.textProperty().addListener(volumeListener);
        volumeField.setText("" + getVolumePercentText());

        volumePane.getChildren().add(volumeField);

        row.getChildren().add(volumePane);

        Label percentLabel = new Label("%");
        percentLabel.setStyle(
                "-fx-background-color: " + hexColor + ";" +
                        "-fx-background-radius: 0 10 10 0;" +
                        "-fx-pref-height: 36px;" +
                        "-fx-padding: 0 20 0 0;" +
                        "-fx-text-fill: #ffffff;");

        row.getChildren().add(percentLabel);

        // Every piece gets the same top and bottom margin, so all seven share one vertical offset.
        HBox.setMargin(sceneLabel, new Insets(marginTop, 0, marginBottom, 0));

        HBox.setMargin(sourceLabel, new Insets(marginTop, 0, marginBottom, 0));

        HBox.setMargin(scenePane, new Insets(marginTop, 0, marginBottom, 0));

        HBox.setMargin(sourcePane, new Insets(marginTop, 0, marginBottom, 0));

        HBox.setMargin(volumePane, new Insets(marginTop, 0, marginBottom, 0));

        HBox.setMargin(volumeLabel, new Insets(marginTop, 0, marginBottom, 0));

        HBox.setMargin(percentLabel, new Insets(marginTop, 0, marginBottom, 0));

        return row;

    }

    final void openSceneSelector() {
        // An empty scene list leaves nothing to choose from, so an info dialog is shown instead of
        // the selector.
        if (ObsManager.getInstance().getSceneNames().size() < 1) {
            Dialogs.showInfo(Messages.getMessage("Obs.error_option_dropdown_listboxes_not_connected"));
        } else {

            String hexColor = Colors.fromFxColor(ThemeColors.colorAt(9));
            String altColor = Colors.fromFxColor(ThemeColors.altColorAt(9));

            // On a pick, the scene name and its dropdown text change, and the source is cleared in
            // both the field and the source dropdown, since the old source may not belong to the
            // new scene.
            SelectorStage frame = new SelectorStage(400, 200, hexColor, altColor, ObsManager.getInstance().getSceneNames(), selectedValue -> {
                setSceneName(selectedValue);
                sceneDropdown.setDisplayText(selectedValue);

                setSourceName("");
                if (sceneCombo != null) {
                    sceneCombo.setValue("");
                }
                if (sourceDropdown != null) {
                    sourceDropdown.setDisplayText("");
                }
            });

            // The stage is positioned first; initOwner then has to come before show, because
            // JavaFX rejects it once the stage is visible.
            ThreadUtils.showCentered(frame, 400, 400, sceneDropdown);
            frame.initOwner(MainStage.instance);
            frame.show();
        }
    }

    protected void openSourceSelector() {
        // The test checks the scene list, so the source selector also needs at least one scene to
        // exist.
        if (ObsManager.getInstance().getSceneNames().size() < 1) {
            Dialogs.showInfo(Messages.getMessage("Obs.error_option_dropdown_listboxes_not_connected"));
        } else {
            ArrayList<String> items = new ArrayList<>();

            // Collects sources from each scene whose name matches sceneName, ignoring case. When
            // connected, it reads the items of Scene2 scenes and skips other SceneBase types;
            // otherwise it uses each scene's stored source names. An empty or unmatched sceneName
            // opens the selector with an empty list, and duplicates are kept.
            for (SceneBase sb : ObsManager.getInstance().getScenes()) {
                if (sb.getName().equalsIgnoreCase(sceneName)) {
                    if (ObsManager.getInstance().isConnected()) {
                        if (sb instanceof Scene2) {
                            Scene2 scene = (Scene2) sb;
                            for (SceneItem item : scene.getSceneItems()) {
                                items.add(item.getSourceName());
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

            // Picking a source updates only the source; the scene stays unchanged.
            SelectorStage frame = new SelectorStage(400, 200, hexColor, altColor, items, selectedValue -> {
                setSourceName(selectedValue);
                sourceDropdown.setDisplayText(selectedValue);
            });

            ThreadUtils.showCentered(frame, 400, 400, sourceDropdown);
            frame.initOwner(MainStage.instance);
            frame.show();
        }
    }

    /**
     * Refreshes the scene dropdown text from sceneName, for example after setSceneName is called
     * from outside the row; it does nothing before the row exists.
     */
    public void syncSceneDropdown() {
        if (sceneDropdown != null) {
            sceneDropdown.setDisplayText(getSceneName());
        }
    }

    /**
     * Volume listener: parses the entered percentage and clamps it to 0..1
     */
    private ChangeListener<String> volumeListener = (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
        // Changes that differ only in letter case are skipped. Text that does not parse leaves
        // volume at 0, so clearing the field sets the volume to 0. Examples: "150" gives 1.5 and
        // is cut to 1; "-20" is raised to 0.
        if (!oldValue.equalsIgnoreCase(newValue)) {
            float volume = 0;
            try {
                volume = Float.parseFloat(volumeField.getText());
                volume = volume * 0.01f;
                volume = Math.max(0, volume);
                volume = Math.min(1, volume);
            } catch (NumberFormatException ex) {

            }

            volumePercent = volume;
        }
    };

    @Override
    public Pane createLabelPane(int width, int marginTop, int marginBottom, int radiusTop, int radiusBottom) {
        // The label pane is the same cached row, so both entry points return one HBox.
        return createRow(width, marginTop, marginBottom, radiusTop, radiusBottom);
    }
}
