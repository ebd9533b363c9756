/*
 * Represents an END IF marker in an action flow: execute does nothing, and only the enabled flag
 * is saved, under kIEn with the type tag LOGIC_IF_END_ACTION. The view is a single END IF label
 * built once and kept in the inherited row field. getToolbarNode returns null rather than an
 * ActionToolbar like the other marker's.
 */
package app.actions;

import app.core.actions.Action2;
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

public class LogicIfEndAction extends Action2 {

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Unlike the ELSE marker, no link_ref property is set here.
     */
    public LogicIfEndAction() {
    }

    @Override
    public void execute(StringMap templateMap) {
        // marker action; does nothing when executed
    }

    @Override
    public String toJsonString() {
        JSONObject obj = toJson();
        return obj.toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        jo.put("KEY_TYPE", "LOGIC_IF_END_ACTION");
        jo.put("kIEn", isEnabled());
        return jo;
    }

    @Override
    public void loadJson(String json) {
        JSONObject jsonAction = new JSONObject(json);

        // Without kIEn the current enabled state stays; a value that cannot be read as a boolean
        // yields enabled.
        if (jsonAction.has("kIEn")) {
            setEnabled(jsonAction.optBoolean("kIEn", true));
        }
    }

    @Override
    public String getLegacyName() {
        // getName2 is empty, so this gives "[END IF] " with a trailing space.
        return "[" + getTitle() + "] " + getName2();
    }

    @Override
    public String getTitle() {
        return "END IF";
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

    public HBox buildView(int w, int marginTop, int marginBottom, int r, int extra) {
        String color = Colors.fromFxColor(getColor());
        Colors.fromFxColor(getAltColor());

        // row comes from the superclass; once set, the same node is returned and new margins are
        // ignored.
        if (row != null) return row; // return existing node on rebuild

        row = new HBox(0);

        Label label = new Label(getTitle());
        // Radius 0 only at the top-left corner and 10 at the other three.
        label.setStyle("-fx-background-color: " + color + ";-fx-background-radius: 0 10 10 10; -fx-pref-height: 36px;-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;");
        row.getChildren().add(label);

        HBox.setMargin(label, new Insets(marginTop, 0, marginBottom, 0));

        return row;
    }

    @Override
    public Node getToolbarNode() {
        return null;
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        return buildView(w, marginTop, marginBottom, r, extra);
    }

}
