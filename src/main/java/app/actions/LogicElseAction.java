/*
 * Represents an ELSE marker in an action flow: execute does nothing, and only the enabled flag is
 * saved, under kIEn with the type tag LOGIC_ELSE_ACTION. Its view is a single rounded ELSE label
 * that buildView creates once and caches in rootBox until dispose clears it, and isShown can hide
 * it through nestingDepth.
 */
package app.actions;

import app.core.actions.Action2;
import app.core.actions.ActionToolbar;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes;
import app.util.Colors;

import java.awt.Color;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class LogicElseAction extends Action2 {

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    /**
     * When above zero, isShown hides this action whatever the superclass would return; it starts
     * at 0.
     */
    private int nestingDepth = 0;
    private HBox rootBox;

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public LogicElseAction() {
        setProperty("link_ref", "logic_else");
    }

    /**
     * Releases the JavaFX nodes held by this action.
     */
    @Override
    public void dispose() {
        // Empties the cached box and drops the reference, so the next buildView creates a fresh
        // one.
        if (rootBox != null) {
            rootBox.getChildren().clear();
            rootBox = null;
        }
    }

    @Override
    public void execute(StringMap templateMap) {
        // marker action; does nothing when executed
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        jo.put("KEY_TYPE", "LOGIC_ELSE_ACTION");
        jo.put("kIEn", isEnabled());
        return jo;
    }

    @Override
    public void loadJson(String json) {
        JSONObject jsonAction = new JSONObject(json);

        // Without kIEn the current enabled state stays as it is; a value that cannot be read as a
        // boolean yields enabled.
        if (jsonAction.has("kIEn")) {
            setEnabled(jsonAction.optBoolean("kIEn", true));
        }
    }

    @Override
    public String getLegacyName() {
        // getName2 is empty, so this gives "[ELSE] " with a trailing space.
        return "[" + getTitle() + "] " + getName2();
    }

    @Override
    public String getTitle() {
        return "ELSE";
    }

    @Override
    public String getName2() {
        return "";
    }

    @Override
    public Color getColor() {
        return ThemeSchemes.primaryColor(0);
    }

    @Override
    public Color getAltColor() {
        return ThemeSchemes.accentColor(0);
    }

    @Override
    public boolean isEdit() {
        return false;
    }

    @Override
    public boolean isShown() {
        // Depth 0 defers to the superclass; any positive depth returns false.
        if(nestingDepth > 0) return false;
        return super.isShown();
    }

    public HBox buildView(int w, int marginTop, int marginBottom, int r, int extra) {
        String color = Colors.fromFxColor(getColor());
        Colors.fromFxColor(getAltColor());

        // Only the first call builds; later calls return the cached box and ignore the new
        // margins.
        if (rootBox != null) return rootBox; // return existing node on rebuild

        rootBox = new HBox(0);

        Label label = new Label(getTitle());
        // Only the right corners are rounded, with radius 10, the left edge stays square.
        label.setStyle("-fx-background-color: " + color + ";-fx-background-radius: 0 10 10 0; -fx-pref-height: 36px;-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;");
        rootBox.getChildren().add(label);

        HBox.setMargin(label, new Insets(marginTop, 0, marginBottom, 0));
        return rootBox;
    }

    @Override
    public Node getToolbarNode() {
        return new ActionToolbar(this)
                .addEnableToggle()
                .addDocsButton()
                .getContainer();
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        return buildView(w, marginTop, marginBottom, r, extra);
    }

}
