/*
 * Asks the StreamlabsController singleton to run the studio mode transition each time the action
 * executes; the action has no settings to choose from. The only state saved is the enabled flag
 * under kIEn, next to a fixed KEY_TYPE that getType also returns. createLabelPane shows one
 * rounded label with a fixed localized description.
 */
package app.resource.tree.action;

import app.resource.tree.StreamlabsController;
import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes.ThemeColors;
import app.frames.Messages;
import app.util.Colors;

import java.awt.Color;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class StudioModeTransitionAction extends Action2 {

    /**
     * The static block below fills this set with four values when the class loads.
     */
    public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Unlike the other Streamlabs actions, this constructor sets no link_ref property.
     */
    public  StudioModeTransitionAction() {
    }

    @Override
    public void execute(StringMap stringMap) {
        // Runs every time with no state check and no mode to choose.
        StreamlabsController.getInstance().triggerStudioModeTransition();
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        // This is the same string that getType returns, so the saved type and the reported type
        // agree.
        jo.put("KEY_TYPE", "SLOBS_EXECUTE_STUDIO_MODE_TRANSITION");
        jo.put("kIEn", this.isEnabled());

        return jo;
    }

    @Override
    public void loadJson(String s) {
        JSONObject jo = new JSONObject(s);
        if (jo.has("kIEn")) {
            // optBoolean falls back to true when kIEn is present but is not a boolean, or is a
            // string other than true or false.
            setEnabled(jo.optBoolean("kIEn", true));
        }
    }

    @Override
    public String getLegacyName() {
        // Shows only the title, because there is no action code to add.
        return "[" + getTitle() + "]";
    }

    @Override
    public String getTitle() {
        return "Execute Streamlabs Desktop Studio mode transition";
    }

    @Override
    public String getName2() {
        return "Execute Streamlabs Desktop Studio mode transition";
    }

    @Override
    public Color getColor() {
        return ThemeColors.getPrimaryColor(19);
    }

    @Override
    public Color getAltColor() {
        return ThemeColors.getSecondaryColor(19);
    }

    @Override
    public boolean isEdit() {
        return false;
    }

    /**
     * The w, r and extra parameters are unused. Only marginTop and marginBottom set the label's top and
     * bottom margins.
     */
    public HBox createBox(int w, int marginTop, int marginBottom, int r, int extra) {

        String mainColor = Colors.fromFxColor(getColor());
        String secondaryColor = Colors.fromFxColor(getAltColor());

        HBox vbox = new HBox(0d);
        Label postfix = new Label(Messages.getMessage("SlobsExecuteStudioModeTransition.action_description"));
        // The label is the row's only child, so it is rounded on all four corners and padded 20
        // pixels on each side.
        postfix.setStyle("-fx-background-color: " + mainColor + ";"
                + "-fx-background-radius: 10 10 10 10; -fx-pref-height: 36px;"
                + "-fx-padding: 0 20 0 20;"
                + "-fx-text-fill: #ffffff;"
                + "-fx-font-size: 13px;"
        );

        vbox.getChildren().add(postfix);
        HBox.setMargin(postfix, new Insets(marginTop, 0, marginBottom, 0));

        return vbox;
    }

    @Override
    public String getType() {
        return "SLOBS_EXECUTE_STUDIO_MODE_TRANSITION";
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        // The label pane is the createBox row, with every argument passed through.
        return createBox(w, marginTop, marginBottom, r, extra);
    }
}
