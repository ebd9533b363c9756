/*
 * Carries only its enabled flag and shows a single fully rounded label with a localised title. Its
 * JSON form holds just the type tag and kIEn.
 */
package app.actions.state.calculus;

import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.theme.ThemeColors;
import app.frames.Messages;
import app.util.Colors;

import java.awt.Color;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class ToggleButtonStateAction extends Action2 {
    
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    
    /**
     * Read from Messages once, when the class is first loaded, so every instance shares the text
     * found at that time.
     */
    public static final String actionLabel = Messages.getMessage("LogicToggleStateButtonAction.action_label");
    
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public ToggleButtonStateAction()
    {
        this.setProperty("link_ref", "toggle_button_state");
    }
    
    @Override
    public void execute(StringMap local) { }

    @Override
    public String toJsonString() {
        return this.toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        
        // No other settings exist, so the type tag and enabled flag are all that is saved or
        // restored.
        json.put("KEY_TYPE", "LOGIC_TOGGLE_BUTTON_STATE_ACTION");
        json.put("kIEn", this.isEnabled());
        
        return json;
    }

    @Override
    public void loadJson(String inJsonString) {
        JSONObject json = new JSONObject(inJsonString);
        
        if(json.has("kIEn")) {
            // optBoolean falls back to true when kIEn cannot be read as a boolean; without the key
            // the flag is left as is.
            this.setEnabled(json.optBoolean("kIEn", true));
        }
    }

    @Override
    public String getLegacyName() {
        // getName2 is empty, so this yields the title in brackets followed by one space.
        return "[" + this.getTitle() + "] " + this.getName2();
    }

    @Override
    public String getTitle() {
        return actionLabel;
    }

    @Override
    public Color getColor() {
        return ThemeColors.getColor(1);
    }

    @Override
    public Color getAltColor() {
        return ThemeColors.getAltColor(1);
    }

    @Override
    public boolean isEdit() {
        return false;
    }
    
    @Override
    public String getName2() {
        return "";
    }
    
    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        return buildView(w, marginTop, marginBottom, r, extra);
    }
    
    public HBox buildView(int w, int marginTop, int marginBottom, int r, int extra) {
        
        String bgRGB = Colors.fromFxColor(this.getColor());
        String altRGB = Colors.fromFxColor(this.getAltColor());
        
        // Built once and then returned as is, whatever arguments later calls pass.
        if(row != null) return row;
       
        row = new HBox();
        row.setSpacing(0);

        Label t = new Label(this.getTitle());
        t.setStyle("-fx-background-color: " + bgRGB + ";"
                + "-fx-background-radius: 10 10 10 10; "
                + "-fx-pref-height: 36px;"
                + "-fx-padding: 0 20 0 20;"
                + "-fx-text-fill: #ffffff;");
        row.getChildren().add(t);
        
        // Only top and bottom margins are applied, so the label sits flush with the row's sides.
        HBox.setMargin(t, new Insets(marginTop, 0, marginBottom, 0));
        
        return row;
    }
    
}
