/*
 * Defines a trigger that fires when the active scene changes to, or away from, one named scene.
 * runAction compares the extra value of a StateChangeEvent with the stored scene name under the
 * negation flag. toJson and loadJson persist the name and flag, and getName2 and getLegacyName
 * build display text from them. buildEditor builds the editing row, whose two pickers write back
 * into the fields at once through setSceneName and setNegated. Unlike the collection trigger, it
 * keeps only a plain name string.
 */
package app.scene.model.trigger;

import app.core.actions.Action2;
import app.core.config.Config;
import app.core.connection.ClientConnection;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.core.state.event.StateChangeEvent;
import app.core.theme.ThemeSchemes;
import app.frames.Messages;
import app.resource.tree.ResourceNode;
import app.resource.tree.StreamlabsController;
import app.util.Colors;

import java.awt.Color;
import java.util.HashSet;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class SceneTrigger extends Action2 {
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(3);
    }

    /**
     * Recreated by each buildEditor call, so these fields refer to the latest editor.
     */
    ComboBox<ResourceNode> sceneCombo;

    ComboBox<String> comparisonCombo;

    /**
     * Starts as an empty string rather than null, so getName2, toJson and runAction can use it
     * without a null check.
     */
    private String sceneName = "";
    private boolean negated = false;

    public SceneTrigger() {
        super();
        setProperty("link_ref", "sldesktop-event-when-scene-changes");
    }

    @Override
    public void execute(StringMap c) {

    }

    /**
     * Returns 1 on a match and 2 otherwise. Only the state STATE_ID_ON_SLOBS_SCENE_CHANGED (case
     * ignored) with a non-null extra value can match, and the value is compared to sceneName
     * exactly. Example: with sceneName Main and negated false, an extra value of Main gives 1 and
     * main gives 2 because case counts; with negated true the results swap.
     */
    @Override
    public int runAction(Config config, Page page, int tb, int lr, StringMap states, ClientConnection con) {
        if (config instanceof StateChangeEvent) {
            StateChangeEvent stateChange = (StateChangeEvent) config;
            String fsName = stateChange.getCombined();
            String fsValue = stateChange.getExtra();

            if (fsName.equalsIgnoreCase("STATE_ID_ON_SLOBS_SCENE_CHANGED") && fsValue != null) {
                if (isNegated()) {
                    //if not scene
                    if (!fsValue.equals(getSceneName())) {
                        return 1;
                    }
                } else {
                    //standard on scene
                    if (fsValue.equals(getSceneName())) {
                        return 1;
                    }
                }
            }
        }

        return 2;
    }

    @Override
    public String toJsonString() {
        JSONObject obj = toJson();

        return obj.toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();

        obj.put("KEY_TYPE", "ON_SLOBS_SCENE_CHANGE");
        // Written on every call, unlike the collection trigger's reference, and as a plain string
        // rather than nested JSON text.
        obj.put("KEY_SCENE_NAME", sceneName);
        obj.put("KEY_IS_NOT_EQUAL", negated);

        return obj;
    }

    /**
     * A missing key leaves the current field value; a KEY_SCENE_NAME that is not a string makes
     * org.json throw JSONException.
     */
    @Override
    public void loadJson(String jsonString) {
        JSONObject obj = new JSONObject(jsonString);

        if (obj.has("KEY_SCENE_NAME")) {
            sceneName = obj.getString("KEY_SCENE_NAME");
        }
        if (obj.has("KEY_IS_NOT_EQUAL")) {
            negated = obj.getBoolean("KEY_IS_NOT_EQUAL");
        }
    }

    /**
     * Example: negated with scene Main gives "[On SLOBS Scene change to] IS NOT Main".
     */
    @Override
    public String getLegacyName() {
        return "[" + getTitle() + "] " + getName2();
    }

    @Override
    public String getTitle() {
        return "On SLOBS Scene change to";
    }

    /**
     * Adds the IS NOT prefix when negated, so Intro becomes "IS NOT Intro"; there is no
     * placeholder for an unset name.
     */
    @Override
    public String getName2() {
        String name = sceneName;
        if (negated) name = "IS NOT " + name;

        return name;
    }

    @Override
    public String getType() {
        return "ON_STATE_CHANGE";
    }

    /**
     * Uses the same theme slot 0 as the collection trigger, so the two triggers share colours.
     */
    @Override
    public Color getColor() {
        return ThemeSchemes.activeScheme.getColor(0);
    }

    @Override
    public Color getAltColor() {
        return ThemeSchemes.activeScheme.getAltColor(0);
    }

    @Override
    public boolean isEdit() {
        return false;
    }

    @Override
    public boolean isEvent() {
        return true;
    }

    public String getSceneName() {
        return sceneName;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public boolean isNegated() {
        return negated;
    }

    public void setNegated(boolean negated) {
        this.negated = negated;
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        return buildEditor(w, marginTop, marginBottom, r, extra);
    }

    /**
     * Same four-part layout as the collection editor; only marginTop and marginBottom affect
     * layout, as vertical margins.
     */
    public HBox buildEditor(int w, int marginTop, int marginBottom, int r, int extra) {
        // Theme colours as CSS strings: hexFg for the row's segments, hexBg for the pickers and
        // their cells.
        String hexFg = Colors.fromFxColor(getColor());
        String hexBg = Colors.fromFxColor(getAltColor());


        HBox content = new HBox(0.0);

        Label action = new Label(Messages.getMessage("OnSlobsSceneSelected.on_scene_changed_prefix"));
        action.setStyle("-fx-background-color: " + hexFg + ";" +
                        "-fx-background-radius: 10 0 0 0; -fx-pref-height: 36px;" +
                        "-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
        content.getChildren().add(action);

        StackPane comparisonPane = new StackPane();
        comparisonPane.setStyle("-fx-background-color: " + hexFg + ";" +
                                "\t-fx-pref-height: 36px;" +
                                "-fx-padding: 0 10 0 10;" +
                                "-fx-background-radius: 0 0 0 0;" +
                                "-fx-text-fill: #ffffff;");
        comparisonCombo = new ComboBox<String>();
        comparisonCombo.setStyle("-fx-background-color: " + hexBg + ";" +
                                 "-fx-background-radius: 10 10 10 10;" +
                                 "-fx-border-width: 0px;" +
                                 "-fx-text-fill: #ffffff;" +
                                 "-fx-font-size: 13px;");
        // Empty cells drop their text and style because list cells are reused and would otherwise
        // keep a previous item's look.
        comparisonCombo.setCellFactory((ListView<String> param) -> new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (item == null || empty) {
                    setText(null);
                    setStyle(null);
                } else {
                    setText(item);
                    setStyle("-fx-background-color: " + hexBg + ";");
                }
            }
        });
        // Updates negated at once: "is not", ignoring case, becomes true and "is" becomes false.
        comparisonCombo.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                setNegated(comparisonCombo.getValue().equalsIgnoreCase("is not"));
            }
        });
        // The handler registered above fires on this value change and writes the same flag back;
        // the items are added only afterwards.
        comparisonCombo.setValue(negated ? "is not" : "is");
        comparisonCombo.getItems().clear();
        comparisonCombo.getItems().add("is");
        comparisonCombo.getItems().add("is not");

        comparisonPane.getChildren().add(comparisonCombo);
        content.getChildren().add(comparisonPane);

        Label label = new Label(Messages.getMessage("OnSlobsSceneSelected.changed_to"));
        label.setStyle("-fx-background-color: " + hexFg + ";" +
                       "-fx-background-radius: 0 0 0 0;" +
                       " -fx-pref-height: 36px;" +
                       "-fx-padding: 0 0 0 0;" +
                       "-fx-text-fill: #ffffff;");
        content.getChildren().add(label);

        StackPane scenePane = new StackPane();
        scenePane.setStyle("-fx-background-color: " + hexFg + ";" +
                           "\t-fx-pref-height: 36px;" +
                           "-fx-padding: 0 10 0 10;" +
                           "-fx-background-radius: 0 10 0 0;" +
                           "-fx-text-fill: #ffffff;");

        sceneCombo = new ComboBox<ResourceNode>();
        sceneCombo.setStyle("-fx-background-color: " + hexBg + ";" +
                            "-fx-background-radius: 10 10 10 10;" +
                            "-fx-border-width: 0px;" +
                            "-fx-text-fill: #ffffff;" +
                            "-fx-font-size: 13px;");
        // Cells show each node through its toString text and clear their style when empty, as in
        // the comparison picker.
        sceneCombo.setCellFactory((ListView<ResourceNode> param) -> new ListCell<ResourceNode>() {
            @Override
            protected void updateItem(ResourceNode item, boolean empty) {
                super.updateItem(item, empty);
                if (item == null || empty) {
                    setText(null);
                    setStyle(null);
                } else {
                    setText(item.toString());
                    setStyle("-fx-background-color: " + hexBg + ";");
                }
            }
        });
        // Keeps only the picked node's name, so the saved trigger holds just that text.
        sceneCombo.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                setSceneName(sceneCombo.getValue().getName());
            }
        });
        // Shows the stored name by wrapping it in a new ResourceNode instead of finding it among
        // the listed scenes; the action fired by this value change writes the same name back.
        ResourceNode node = new ResourceNode();
        node.setName(getSceneName());
        sceneCombo.setValue(node);
        sceneCombo.getItems().clear();
        // The choices are copied from the shared StreamlabsController's scene list when the editor
        // is built.
        sceneCombo.getItems().addAll(StreamlabsController.getInstance().getScenes());

        scenePane.getChildren().add(sceneCombo);
        content.getChildren().add(scenePane);

        // Only the four outer segments get the vertical margins from marginTop and marginBottom.
        HBox.setMargin(action, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(scenePane, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(comparisonPane, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(label, new Insets(marginTop, 0, marginBottom, 0));

        return content;
    }
}
