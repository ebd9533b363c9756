/*
 * Defines a trigger that fires when the scene collection changes to, or away from, one chosen
 * collection. runAction compares the extra value of a StateChangeEvent with the stored
 * collection's name under the negation flag. toJson and loadJson persist those two fields, and
 * getName2 and getLegacyName turn them into display text. buildEditor builds the editing row,
 * whose two pickers write back into the fields at once through setScene and setNegated, so an edit
 * is saved the next time toJson runs.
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
import app.resource.tree.ResourceRef;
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

public class SceneCollectionTrigger extends Action2 {
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(3);
    }

    /**
     * Both pickers are recreated on each buildEditor call, so these fields refer to the most
     * recently built editor.
     */
    ComboBox<ResourceRef> collectionCombo;

    ComboBox<String> comparisonCombo;

    /**
     * The chosen collection; null until setScene, loadJson or the collection picker sets it.
     */
    private ResourceRef scene = null;
    /**
     * When true, the trigger matches every collection except the chosen one.
     */
    private boolean negated = false;

    public SceneCollectionTrigger() {
        super();
        setProperty("link_ref", "sldesktop-event-scene-collection");
    }

    /**
     * Left empty: this trigger acts only by answering runAction.
     */
    @Override
    public void execute(StringMap c) {

    }

    /**
     * Returns 1 when the event matches and 2 in every other case: a config that is not a
     * StateChangeEvent, another state name, a null extra value or no collection set. The state
     * name is compared ignoring case, the collection name exactly. Example: with collection Main
     * and negated true, an extra value of Gaming gives 1 and Main gives 2; with negated false the
     * results swap.
     */
    @Override
    public int runAction(Config config, Page page, int tb, int lr, StringMap states, ClientConnection con) {

        if (config instanceof StateChangeEvent) {
            StateChangeEvent stateChange = (StateChangeEvent) config;
            String fsName = stateChange.getCombined();
            String fsValue = stateChange.getExtra();

            if (stateChange != null && fsName.equalsIgnoreCase("STATE_ID_ON_SLOBS_SCENE_COLLECTION_CHANGED") && fsValue != null && getScene() != null) {
                // Negated and plain branches both call getScene().getName(); a trigger with no
                // collection chosen is skipped by the test above.
                if (isNegated()) {
                    //if not scene
                    if (!fsValue.equals(getScene().getName())) {
                        return 1;
                    }
                } else {
                    //standard on scene
                    if (fsValue.equals(getScene().getName())) {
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

        // KEY_TYPE tags the JSON with this trigger kind; loadJson does not read it back.
        obj.put("KEY_TYPE", "ON_SLOBS_SCENE_COLLECTION_CHANGE");
        // The collection reference is stored as a nested JSON string, not an object, and loadJson
        // parses it back the same way; the key is left out while no scene is set.
        if (scene != null) obj.put("KEY_SCENE_NAME", scene.toJson().toString());
        obj.put("KEY_IS_NOT_EQUAL", negated);

        return obj;
    }

    /**
     * Reads only the keys present, so a missing key leaves that field at its current value (null
     * and false on a new object). KEY_SCENE_NAME must hold a string containing JSON text, the form
     * toJson writes, or org.json throws JSONException.
     */
    @Override
    public void loadJson(String jsonString) {
        JSONObject obj = new JSONObject(jsonString);

        if (obj.has("KEY_SCENE_NAME")) {
            scene = ResourceRef.fromJson(new JSONObject(obj.getString("KEY_SCENE_NAME")));
        }
        if (obj.has("KEY_IS_NOT_EQUAL")) {
            negated = obj.getBoolean("KEY_IS_NOT_EQUAL");
        }
    }

    /**
     * Example: negated with collection Main gives "[On SLOBS Scene Collection change to] IS NOT
     * Main".
     */
    @Override
    public String getLegacyName() {
        return "[" + getTitle() + "] " + getName2();
    }

    @Override
    public String getTitle() {
        return "On SLOBS Scene Collection change to";
    }

    /**
     * Falls back to a placeholder when no collection is set, then adds the IS NOT prefix when
     * negated; no collection with negated true gives "IS NOT -Unknown-Scene-Collection-".
     */
    @Override
    public String getName2() {
        String name = "-Unknown-Scene-Collection-";
        if (scene != null) name = scene.getName();
        if (negated) name = "IS NOT " + name;

        return name;
    }

    @Override
    public String getType() {
        return "ON_STATE_CHANGE";
    }

    /**
     * Both colours are read from slot 0 of the active theme scheme on every call, so an editor
     * built after a scheme change uses the new colours.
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

    public ResourceRef getScene() {
        return scene;
    }

    public void setScene(ResourceRef scene) {
        this.scene = scene;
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
     * Builds a row of prefix label, is/is-not picker, fixed label and collection picker; only
     * marginTop and marginBottom are used, as top and bottom margins.
     */
    public HBox buildEditor(int w, int marginTop, int marginBottom, int r, int extra) {
        // Theme colours as strings for the inline CSS below: hexFg fills the row's segments, hexBg
        // the pickers and their list cells.
        String hexFg = Colors.fromFxColor(getColor());
        String hexBg = Colors.fromFxColor(getAltColor());


        HBox content = new HBox(0.0);

        Label action = new Label(Messages.getMessage("OnSlobsSceneCollectionSelected.on_scene_collection_changed_prefix"));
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
        // Empty or null cells clear both text and style, because the list view reuses cells and
        // would otherwise keep an earlier item's text and background.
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
        // Updates the trigger at once: "is not", ignoring case, sets negated to true and any other
        // choice sets it to false.
        comparisonCombo.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                setNegated(comparisonCombo.getValue().equalsIgnoreCase("is not"));
            }
        });
        // Set after the handler is registered, so the action fired by this value change writes the
        // same flag back; the items are filled in afterwards.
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

        collectionCombo = new ComboBox<ResourceRef>();
        collectionCombo.setStyle("-fx-background-color: " + hexBg + ";" +
                                 "-fx-background-radius: 10 10 10 10;" +
                                 "-fx-border-width: 0px;" +
                                 "-fx-text-fill: #ffffff;" +
                                 "-fx-font-size: 13px;");
        collectionCombo.setCellFactory((ListView<ResourceRef> param) -> new ListCell<ResourceRef>() {
            @Override
            protected void updateItem(ResourceRef item, boolean empty) {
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
        collectionCombo.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                // Stores the picked reference itself, and runAction then compares against its
                // getName.
                setScene(collectionCombo.getValue());
            }
        });
        // With no collection set, the picker starts empty and scene stays null until the user
        // picks one.
        if (scene != null) collectionCombo.setValue(scene);
        collectionCombo.getItems().clear();
        // The choices are copied from the shared StreamlabsController's collections when the
        // editor is built.
        collectionCombo.getItems().addAll(StreamlabsController.getInstance().getCollections());

        scenePane.getChildren().add(collectionCombo);
        content.getChildren().add(scenePane);

        // Only the four outer segments get the vertical margins; the pickers inside the StackPanes
        // keep their padding.
        HBox.setMargin(action, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(scenePane, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(comparisonPane, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(label, new Insets(marginTop, 0, marginBottom, 0));

        return content;
    }
}
