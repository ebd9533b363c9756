/*
 * Switches to a scene collection named by the sceneCollection field, which ObsManager resolves
 * when execute runs. The field is saved and restored as JSON and edited through a row built once
 * by buildView, where a ComboBox's action handler copies the chosen name into the action and
 * passes the caller's hyperlink to updateLink. The collection names reach the box through a
 * Runnable queued on the JavaFX thread after buildView has returned. dispose empties and drops the
 * box. Unlike the profile action in this package, isShown is not overridden, so a blank name is
 * not hidden at this level.
 */
package app.obs.action;

import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes;
import app.frames.Messages;
import app.obs2.ObsManager;
import app.util.Colors;
import app.util.ThreadUtils;

import java.awt.Color;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

/**
 * Action that switches the OBS scene collection.
 */
public class ObsSetSceneCollectionAction extends Action2 {

    /**
     * Four integer codes added once in the static initializer; nothing in this class reads the
     * set.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN;
    /**
     * Name of the scene collection to activate; it starts empty and changes only through
     * setSceneCollection, the ComboBox handler or loadJson, with no check that the name exists.
     */
    String sceneCollection;
    /**
     * Null until the first buildView call and again after dispose; SceneCollectionChoiceHandler
     * and SceneCollectionListFiller require it to be set when they run.
     */
    ComboBox<String> sceneBox;

    static {
        IS_ALLOWED_IN = new HashSet<Integer>();
        ObsSetSceneCollectionAction.IS_ALLOWED_IN.add(0);
        ObsSetSceneCollectionAction.IS_ALLOWED_IN.add(1);
        ObsSetSceneCollectionAction.IS_ALLOWED_IN.add(5);
        ObsSetSceneCollectionAction.IS_ALLOWED_IN.add(4);
    }

    public ObsSetSceneCollectionAction() {
        this.sceneCollection = "";
        this.setProperty("link_ref", "obs-set-scene-collection");
    }

    @Override
    public void dispose() {
        // Guarded because dispose can run before any view was built; clearing items and the cell
        // factory releases the names and the cells that refer back to this action before the
        // reference is dropped.
        if (this.sceneBox != null) {
            this.sceneBox.getItems().clear();
            this.sceneBox.setCellFactory(null);
            this.sceneBox = null;
        }
        super.dispose();
    }

    @Override
    public void execute(final StringMap sharedDataObject) {
        // The collection is resolved from its stored name on every run rather than being held from
        // when it was picked.
        ObsManager.getInstance().findSceneCollection(this.sceneCollection).activate();
    }

    @Override
    public String toJsonString() {
        return this.toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        final JSONObject obj = new JSONObject();
        // Only the name and enabled flag are read back by loadJson; KEY_TYPE is written but never
        // consumed here.
        obj.put("KEY_TYPE", "OBS_SET_SCENE_SELECTION_ACTION");
        obj.put("kIEn", this.isEnabled());
        obj.put("KEY_SCENE_COL", this.sceneCollection);
        return obj;
    }

    @Override
    public void loadJson(final String jsonString) {
        final JSONObject object = new JSONObject(jsonString);
        // A missing key keeps whatever name the action already holds, so loading a partial object
        // does not blank it.
        if (object.has("KEY_SCENE_COL")) {
            this.sceneCollection = object.getString("KEY_SCENE_COL");
        }
        if (object.has("kIEn")) {
            // A kIEn value that cannot be read as a boolean falls back to true; an absent key
            // leaves the enabled state unchanged.
            this.setEnabled(object.optBoolean("kIEn", true));
        }
    }

    @Override
    public String getLegacyName() {
        // With sceneCollection "Main" this yields "[OBS Set Scene Collection] Main"; an empty name
        // leaves a trailing space after the bracket.
        return "[" + this.getTitle() + "] " + this.getName2();
    }

    public void setSceneCollection(final String sceneCollection) {
        this.sceneCollection = sceneCollection;
    }

    @Override
    public String getTitle() {
        return "OBS Set Scene Collection";
    }

    @Override
    public String getName2() {
        return this.sceneCollection;
    }

    @Override
    public Color getColor() {
        return ThemeSchemes.ThemeColors.getColor(9);
    }

    @Override
    public Color getAltColor() {
        return ThemeSchemes.ThemeColors.getAltColor(9);
    }

    @Override
    public boolean isEdit() {
        return false;
    }

    public HBox buildView(final int inset, final int paneInset, final int insetBottom, final int radiusTop, final int radiusBottom, final Hyperlink link, final int level) {
        this.setLevel(level);
        final String color = Colors.fromFxColor(this.getColor());
        final String altColor = Colors.fromFxColor(this.getAltColor());
        // The level and colors are refreshed on every call, but an existing row is returned
        // unchanged, so insets, radii and the link from later calls are ignored.
        if (this.row != null) {
            return this.row;
        }
        this.row = new HBox(0.0);
        // The label text comes from the localized message, not from getTitle, so it can differ
        // from the title used in getLegacyName.
        final Label lbl = new Label(Messages.getMessage("ObsSetSceneCollectionAction.prefix_set_scene_collection"));
        // Only the left corners are rounded, using radiusTop at top-left and radiusBottom at
        // bottom-left. The pane rounds the right corners (0 10 10 0), so together they form one
        // pill.
        lbl.setStyle("-fx-background-color: " + color + ";-fx-background-radius: " + radiusTop + " 0 0 " + radiusBottom + "; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
        this.row.getChildren().add(lbl);
        final StackPane pane = new StackPane();
        pane.setStyle("-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");
        this.sceneBox = new ComboBox<String>();
        this.sceneBox.setStyle("-fx-background-color: " + altColor + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
        // Every popup cell is painted with the alt color, matching the box's own background.
        this.sceneBox.setCellFactory(param -> new SceneCollectionCell(this, altColor));
        this.sceneBox.setOnAction(new SceneCollectionChoiceHandler(this, link));
        // Because the handler is already attached and a ComboBox fires it when its value changes,
        // moving from the initial null to the stored name runs SceneCollectionChoiceHandler once,
        // rewriting the same name and calling updateLink.
        this.sceneBox.setValue(this.sceneCollection);
        // the scene collection list is filled later on the FX thread
        Platform.runLater(new SceneCollectionListFiller(this));
        // The box is placed in the pane right away, while its choices arrive only when the queued
        // filler runs.
        pane.getChildren().add(this.sceneBox);
        this.row.getChildren().add(pane);
        HBox.setMargin(lbl, new Insets(paneInset, 0.0, insetBottom, 0.0));
        HBox.setMargin(pane, new Insets(paneInset, 0.0, insetBottom, 0.0));
        return this.row;
    }

    @Override
    public Pane createPaneWithLink(final int inset, final int paneInset, final int insetBottom, final int radiusTop, final int radiusBottom, final Hyperlink link, final int level) {
        return this.buildView(inset, paneInset, insetBottom, radiusTop, radiusBottom, link, level);
    }

    static class SceneCollectionCell extends ListCell<String> {
        private final String color;
        final ObsSetSceneCollectionAction owner;

        SceneCollectionCell( final ObsSetSceneCollectionAction action, final String color) {
            this.owner = action;
            this.color = color;
        }

        /**
         * The base ListCell updateItem must run first; empty or null cells clear their text and
         * style because a reused cell would otherwise keep an earlier row's content.
         */
        protected void applyItem(final String item, final boolean empty) {
            super.updateItem(item, empty);
            if (!empty && item != null) {
                this.setText(item);
                this.setStyle("-fx-background-color: " + this.color + ";");
            } else {
                this.setText(null);
                this.setStyle(null);
            }
        }

        @Override
        protected void updateItem(String item, boolean bEmpty) {
            applyItem(item, bEmpty);
        }
    }

    static class SceneCollectionChoiceHandler implements EventHandler<ActionEvent> {
        private final Hyperlink link;
        final ObsSetSceneCollectionAction owner;

        SceneCollectionChoiceHandler( final ObsSetSceneCollectionAction action, final Hyperlink link) {
            this.owner = action;
            this.link = link;
        }

        /**
         * The name is stored before updateLink is called, so the link is refreshed with the new
         * choice.
         */
        public void onAction(final ActionEvent actionEvent) {
            this.owner.setSceneCollection(this.owner.sceneBox.getValue());
            this.owner.updateLink(this.link);
        }

        @Override
        public void handle( ActionEvent event) {
            onAction(event);

        }
    }

    static class SceneCollectionListFiller implements Runnable {
        final ObsSetSceneCollectionAction owner;

        SceneCollectionListFiller( final ObsSetSceneCollectionAction action) {
            this.owner = action;
        }

        @Override
        public void run() {
            // Executes on the FX thread after buildView returns; names are appended without
            // clearing, which works because the box is built only once.
            this.owner.sceneBox.getItems().addAll(ObsManager.getInstance().getSceneCollectionNames());
            // The placeholder appears only when ObsManager returned no names and no collection was
            // stored; a stored name stays shown even if the list is empty.
            if (this.owner.sceneBox.getItems().size() < 1 && ThreadUtils.isEmpty(this.owner.sceneCollection)) {
                this.owner.sceneBox.setValue(Messages.getMessage("Obs.error_option_dropdown_listboxes_not_connected"));
            }
        }
    }
}
