/*
 * Asks TwitchApi to create a clip when run, without reading or logging any result. Only the
 * enabled flag "kIEn" is persisted. Its row is a FormRow holding a two-part label with the
 * platform name and the localized action name.
 */
package app.twitch.action;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.controls.LabelRow;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes;
import app.frames.Messages;
import app.twitch.TwitchApi;

import java.awt.Color;
import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class TwitchCreateClipAction extends Action2 {

    /**
     * Same four integer codes as the other Twitch actions, filled once by the static block.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public TwitchCreateClipAction() {
        super();
        setProperty("kColorIndex", 10);   // the theme color index
        setProperty("link_ref", "twitch-create-clip");
    }

    @Override
    public void execute(StringMap localVariables) {
        // Any result of createClip is ignored here, so nothing is logged on failure.
        TwitchApi.createClip();
    }

    @Override
    public String toJsonString() {
        return this.toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("KEY_TYPE", "KEY_TWITCH_CREATE_CLIP");
        json.put("kIEn", isEnabled());
        return json;
    }

    @Override
    public void loadJson(String json) {
        JSONObject json2 = new JSONObject(json);
        if( json2.has("kIEn") ) {
            setEnabled(json2.optBoolean("kIEn", true));
        }
    }

    @Override
    public String getLegacyName() {
        return "[" + getTitle() + "] " + getName2();
    }

    @Override
    public String getTitle() {
        return "Twitch";
    }

    @Override
    public int getThemeColorIndex() {
        // Returns 11, while the "kColorIndex" property and getColor use 10; the two values are
        // kept apart.
        return 11;
    }

    @Override
    public String getName2() {
        // Localized, unlike the fixed English names the chat actions return.
        return Messages.getMessage("TouchObjectFrame.MenuItem_twitch_create_clip");
    }

    @Override
    public Color getColor() {
        return ThemeSchemes.ThemeColors.getThemeColor(10);
    }

    @Override
    public Color getAltColor() {
        return ThemeSchemes.ThemeColors.getThemeAltColor(10);
    }

    @Override
    public boolean isEdit() {
        return false;
    }

    public HBox createRow(int w, int marginTop, int marginBottom, int r, int extra) {
        // The FormRow is returned as the HBox, so FormRow must be an HBox subtype; the size
        // arguments are unused.
        FormRow cell = new FormRow(this);
        LabelRow lp = new LabelRow();
        lp.addText("Twitch");
        lp.addText(Messages.getMessage("TouchObjectFrame.MenuItem_twitch_create_clip"));
        cell.getChildren().add(lp.getNode());

        return cell;
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        // No caching: every call builds a new FormRow.
        return createRow(w, marginTop, marginBottom, r, extra);
    }
}
