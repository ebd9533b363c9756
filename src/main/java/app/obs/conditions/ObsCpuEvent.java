/*
 * Acts as an event condition that reacts to state-change events keyed "STATE_OBS_CPU" by sending
 * its stored text as the title of the button at column c, row r of the current page. The text is
 * the only persisted setting: toJson writes it under KEY_TEXT and loadJson reads it back. Until
 * one of them supplies a value, the text is "error". The title and the legacy name both combine a
 * localized statistics label with that text.
 */
package app.obs.conditions;

import app.core.actions.Action2;
import app.core.config.Config;
import app.core.connection.ClientConnection;
import app.core.model4.Coordinate;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.core.state.event.StateChangeEvent;
import app.core.theme.ThemeColors;
import app.frames.Messages;
import app.util.StateEvaluator;

import java.awt.Color;
import java.util.HashSet;

import org.json.JSONObject;

public class ObsCpuEvent extends Action2 {

    public ObsCpuEvent() {
    }

    public static final HashSet<Integer> IS_ALLOWED_IN;
    static {
        IS_ALLOWED_IN = new HashSet<>();
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(3);
    }

    @Override
    public void execute(StringMap key2V) {

    }

    public static final String statisticsLabel = Messages
            .getMessage("OBSActions.when_obs_statistics_change");

    @Override
    public int runAction(Config event, Page currentPage, int c, int r, StringMap elements, ClientConnection connection) {

        if (event instanceof StateChangeEvent sce) {
            String key = sce.getCombined();
            // The key is compared ignoring case, so "state_obs_cpu" also triggers the update.
            if (event != null && key.equalsIgnoreCase("STATE_OBS_CPU")) {
                StateEvaluator.sendButtonTitleUpdate(currentPage.getTitle(),
                        new Coordinate(c, r), getText());
            }
        }

        // Returns 2 on every path, including after the title update has been sent, so the result
        // never depends on the incoming event.
        return 2;
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    /**
     * Stays "error" until loadJson or setText replaces it.
     */
    private String text = "error";

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("KEY_TYPE", "ON_OBS_CPU_TO_TEXT");

        json.put("KEY_TEXT", text);
        return json;
    }

    @Override
    public void loadJson(String json) {

        JSONObject jObj = new JSONObject(json);
        // A missing KEY_TEXT leaves the current text as it is, so loading "{}" keeps "error".
        if (jObj.has("KEY_TEXT")) {
            text = jObj.getString("KEY_TEXT");
        }

    }

    @Override
    public String getLegacyName() {
        // With the text "42%", this gives "[" plus the localized label plus "] 42%".
        return "[" + getTitle() + "] " + getName2();
    }

    @Override
    public String getTitle() {
        return statisticsLabel;
    }

    @Override
    public String getName2() {
        return text;
    }

    @Override
    public Color getColor() {
        return ThemeColors.colorAt(0);
    }

    @Override
    public Color getAltColor() {
        return ThemeColors.altColorAt(0);
    }

    @Override
    public boolean isEdit() {
        return false;
    }

    @Override
    public boolean isEvent() {
        return true;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

}
