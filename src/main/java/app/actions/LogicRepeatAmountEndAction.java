/*
 * A closing marker for a repeat block, with no settings beyond the enabled flag. It saves and
 * loads only its type and that flag, runs no code in execute, and shows a single label row.
 * buildRow creates that row once and returns the cached one on later calls.
 */
package app.actions;

import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes;
import app.frames.Messages;
import app.util.Colors;

import java.awt.Color;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class LogicRepeatAmountEndAction extends Action2 {
    public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static
    {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }
    @Override
    public void execute(StringMap variableMap) {

    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    /**
     * "LOGIC_REPEAT_AMOUNT_END_ACTION" is the type tag written with the enabled flag; no other
     * data is saved.
     */
    @Override
    public JSONObject toJson() {
        JSONObject j=new JSONObject();
        j.put("KEY_TYPE","LOGIC_REPEAT_AMOUNT_END_ACTION");
        j.put("kIEn",isEnabled());
        return j;
    }

    /**
     * A missing "kIEn" key leaves the enabled state as it is.
     */
    @Override
    public void loadJson(String jsonString) {
        JSONObject o=new JSONObject(jsonString);
        if(o.has("kIEn"))
        {
            setEnabled(o.optBoolean("kIEn",true));
        }
    }

    @Override
    public String getLegacyName() {
        return "["+getTitle()+"] "+getName2();
    }

    @Override
    public String getTitle() {
        return "END REPEAT";
    }

    @Override
    public String getName2() {
        // The empty name makes getLegacyName return "[END REPEAT] " with a trailing space.
        return "";
    }

    @Override
    public Color getColor() {
        return ThemeSchemes.getPrimaryColor(0);
    }

    @Override
    public Color getAltColor() {
        return ThemeSchemes.getSecondaryColor(0);
    }

    @Override
    public boolean isEdit() {
        return false;
    }

    /**
     * The row is built only on the first call; margins passed later are ignored because the cached
     * row is returned.
     */
    public HBox buildRow(int w,int marginTop, int marginBottom,int r,int extra)
    {
        String colorString= Colors.fromFxColor(getColor());

        String lightColor= Colors.fromFxColor(getAltColor());
        // Both colours are computed before this check, even when the cached row is returned.
        if(row!=null)return row;
        row=new HBox(0);
        Label text = new Label(Messages.getMessage("LogicRepeatAmountEndAction.end"));
        // The top-left corner stays square (radius 0) while the other three are rounded.
        text.setStyle("-fx-background-color: "+colorString+";-fx-background-radius: 0 10 10 10; -fx-pref-height: 36px;-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;");
        row.getChildren().add(text);
        HBox.setMargin(text, new Insets(marginTop, 0, marginBottom, 0));
        return row;
    }

    @Override
    public Node getToolbarNode() {
        // Returns null, so this action supplies no toolbar, not even an enable toggle.
        return null;
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom,int r,int extra)
    {
        return buildRow(w,marginTop,marginBottom,r,extra);
    }
}
