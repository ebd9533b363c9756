/*
 * A marker action whose execute does nothing; it holds only an enabled flag, with a documentation
 * key set in the constructor. It saves and loads that flag as JSON, shows a single rounded label
 * row built once and cached by buildRow, and offers a toolbar with an enable toggle and a docs
 * button.
 */
package app.actions;

import app.core.actions.Action2;
import app.core.actions.ActionToolbar;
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

public class LogicStopButtonAction extends Action2 {
    public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static
    {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public LogicStopButtonAction()
    {
        // This documentation key is set once per instance and is not written by toJson.
        setProperty("link_ref", "stop_executing_actions_in_current_flow");
    }
    @Override
    public void execute(StringMap variableMap) {

    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    /**
     * Saves only the type tag "LOGIC_STOP_BUTTON_EXECUTION" and the enabled flag.
     */
    @Override
    public JSONObject toJson() {
        JSONObject j=new JSONObject();
        j.put("KEY_TYPE","LOGIC_STOP_BUTTON_EXECUTION");
        j.put("kIEn",isEnabled());
        return j;
    }

    /**
     * A missing "kIEn" key leaves the enabled state unchanged; if the key is present, optBoolean
     * falls back to true when its value is not a boolean.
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
        // Always yields "[Stop] Ending executing this button", since both parts are constant.
        return "["+getTitle()+"] "+getName2();
    }

    @Override
    public String getTitle() {
        return "Stop";
    }

    @Override
    public String getName2() {
        return "Ending executing this button";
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
     * Returns the cached row after the first call, so later margin arguments have no effect.
     */
    public HBox buildRow(int w,int marginTop, int marginBottom,int r,int extra)
    {
        String colorString= Colors.fromFxColor(getColor());
        if(row!=null)return row;
        row=new HBox(0);
        Label text = new Label(Messages.getMessage("LogicStopButtonExecution.action_description"));
        // All four corners are rounded (radius 10), so the label reads as one standalone block.
        text.setStyle("-fx-background-color: "+colorString+";-fx-background-radius: 10 10 10 10; -fx-pref-height: 36px;-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;");
        row.getChildren().add(text);
        HBox.setMargin(text, new Insets(marginTop, 0, marginBottom, 0));
        return row;
    }

    @Override
    public Node getToolbarNode() {
        return new ActionToolbar(this).addEnableToggle().addDocsButton().getContainer();
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom,int r,int extra)
    {
        return buildRow(w,marginTop,marginBottom,r,extra);
    }
}
