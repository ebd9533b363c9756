/*
 * Reads a Twitch channel's info and stores one chosen field of it as a value. kS holds the target
 * value definition as JSON, kU holds a login-name template, and kG picks the field: 0 title, 1
 * game name, 2 game id, 3 tags. execute parses kS, resolves kU, maps the login name to an id and
 * then to channel info. It takes the first data entry and writes the chosen field into the scoped
 * map for ids containing "$local{", or into StateSystem otherwise. createLabelPane builds the form
 * once, and its chip field opens a ValuePicker that rewrites kS. The remaining public methods let
 * other code test, read, replace or refresh that target.
 */
package app.twitch.action;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.log.Logger;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.core.state.StateSystem;
import app.core.theme.ThemeSchemes;
import app.core.ui.DropdownField;
import app.customstate.ui.ValuePicker;
import app.folders.menu.ValueManager;
import app.frames.Messages;
import app.main.MainStage;
import app.state.StateDef;
import app.twitch.TwitchApi;
import app.util.Colors;
import app.util.StateManager;
import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitchStreamInfoToValueAction extends Action2 {

    public static String actionType = "TWITCH_STREAMER_STREAM_INFO_TO_VALUE_ACTION";
    /**
     * Integer codes held in a HashSet, so the order in which they are added has no effect.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public TwitchStreamInfoToValueAction() {
        setProperty("kActionType", actionType);
        setProperty("kName", "Stream Info to Value");
        setProperty("kMN", Messages.getMessage("TwitchStreamInfoToValueAction.MenuItem_twitch_channel_info_to_value"));
        setProperty("kCI", 11);
        setProperty("kColorIndex", 10);
        setProperty("kIsEvent", false);
        setProperty("kIsEdit", false);
        setProperty("kIsOnHoldReady",false);
        setProperty("orderNr", 12);
        setProperty("link_ref", "twitch-streamer-channel-info-to-value");

        // Defaults: no target value, an empty login name, and the title field selected.
        setValue("kS","");
        setValue("kU", "");
        setValue("kG", 0);
    }

    @Override
    public void execute(StringMap scopedMap) {
        StateDef stateDef = null;
        try {
            // A parse exception and a null result are logged with different codes, (01) and (02),
            // so the two cases can be told apart.
            stateDef = StateDef.fromJson((String) getValue2("kS"));
        } catch (Exception ex) {
            Logger.getInstance().logError("State System", "Cannot write Streamers Stream Info to an not existing Value (01)");
            return;
        }
        if (stateDef == null) {
            Logger.getInstance().logError("State System", "Cannot write Streamers Stream Info to an not existing Value (02)");
            return;
        }
        // Values outside 0 to 3 match no case in either switch below, so nothing is written.
        int selectedChannelInfo = (int) getValue2("kG");

        String streamerLoginName = (String) getValue2("kU");
        streamerLoginName = StateManager.resolvePlaceholders(streamerLoginName, scopedMap);

        // Placeholder resolution can leave the name empty. The check runs on the resolved text,
        // not on the stored template.
        if (streamerLoginName == null || streamerLoginName.isBlank()) {
            Logger.getInstance().logError("State System", "Cannot get Streamers Stream Info because user login name is empty (04)");
            return;
        }

        // The name is lowercased before the lookup, and the returned id goes straight to the
        // channel info request.
        String streamerId = TwitchApi.getUserIdFromLogin(streamerLoginName.toLowerCase());

        String streamInfoStr = TwitchApi.getChannelInfo(streamerId);


        try {
            JSONObject streamInfo = new JSONObject(streamInfoStr);
            if (streamInfo.has("data")) {
                JSONArray streamInfos = streamInfo.getJSONArray("data");
                if (streamInfos.length() > 0) {
                    // Only the first data entry is used. For example, data [{"title":"X"}] with kG
                    // 0 stores "X".
                    streamInfo = streamInfos.getJSONObject(0);
                    String title = streamInfo.optString("title");
                    String gameName = streamInfo.optString("game_name");
                    String gameId = streamInfo.optString("game_id");
                    // Tags become "" when absent, or the array's JSON text when present, e.g.
                    // ["a","b"] becomes ["a","b"] as a string.
                    String tags = "";
                    JSONArray _tags = streamInfo.optJSONArray("tags");
                    if (_tags != null) {
                        tags = _tags.toString();
                    }

                    // Local values go into the scoped map, all others into the state system
                    if (stateDef.getStateId().contains("$local{")) {
                        if (scopedMap == null) {
                            scopedMap = new StringMap();
                        }
                        switch (selectedChannelInfo) {
                            case 0:
                                scopedMap.store(stateDef.getStateId(), title);
                                break;
                            case 1:
                                scopedMap.store(stateDef.getStateId(), gameName);
                                break;
                            case 2:
                                scopedMap.store(stateDef.getStateId(), gameId);
                                break;
                            case 3:
                                scopedMap.store(stateDef.getStateId(), tags);
                                break;
                        }

                    } else {
                        switch (selectedChannelInfo) {
                            case 0:
                                StateSystem.getInstance().setState(stateDef.getStateId(), title);
                                break;
                            case 1:
                                StateSystem.getInstance().setState(stateDef.getStateId(), gameName);
                                break;
                            case 2:
                                StateSystem.getInstance().setState(stateDef.getStateId(), gameId);
                                break;
                            case 3:
                                StateSystem.getInstance().setState(stateDef.getStateId(), tags);
                                break;
                        }
                    }

                } else {
                    Logger.getInstance().logError("Twitch", "Could not retrieve Streamers channel info. Data: " + streamInfoStr);
                }
            } else {
                Logger.getInstance().logError("Twitch", "Could not retrieve Streamers channel info. No data found: " + streamInfoStr);
            }
        } catch (JSONException ignored) {
            Logger.getInstance().logError("Twitch", "Cannot write Streamers Channel Info because retrieved data is incorrect (03): " + streamInfoStr);
            if (stateDef.getStateId().contains("$local{")) {
                if (scopedMap == null) {
                    scopedMap = new StringMap();
                }
                scopedMap.store(stateDef.getStateId(), "");
            } else {
                StateSystem.getInstance().setState(stateDef.getStateId(), "");
            }
        }

    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {

        // The row is built only once. Later calls return the same pane and keep the same
        // valueSelector.
        if (owner != null) {
            return owner;
        }

        // These ids must match the kG cases in execute.
        ArrayList<ChoiceItem> _fields = new ArrayList<>();
        _fields.add(new ChoiceItem(0, Messages.getMessage("ChannelInfo.label_title")));
        _fields.add(new ChoiceItem(1, Messages.getMessage("ChannelInfo.label_game")));
        _fields.add(new ChoiceItem(2, Messages.getMessage("ChannelInfo.label_game_id")));
        _fields.add(new ChoiceItem(3, Messages.getMessage("ChannelInfo.label_tags")));


        StateDef stateDef = null;
        try {
            // A missing or broken kS leaves stateDef null, so the chip below starts with empty
            // text.
            stateDef = StateDef.fromJson((String) getValue2("kS"));
        } catch (Exception ex) {}


        owner = new FormRow(this);
        owner.addLabel(1, Messages.getMessage("TwitchStreamInfoToValueAction.prefix_info_type"));
        owner.addComboBox(
                2,
                ChoiceItem.class,
                ChoiceItem.findById((int) (getValue2("kG")), _fields),
                _fields,
                v -> putValue("kG", ((ChoiceItem) v).getId())
        );

        owner.addLabel(2, Messages.getMessage("TwitchStreamInfoToValueAction.userid_prefix"));
        owner.addTextInput(2,
                (String) getValue2("kU"),
                        newValue -> {
                            this.putValue("kU", newValue);
                        });

        owner.addLabel(2, Messages.getMessage("TwitchStreamInfoToValueAction.value_selector_prefix"));

        String currentValue = "";
        if (stateDef != null) {
            currentValue = stateDef.getPrettyName();
        }

        // Kept in a field so that openValuePicker can position the picker next to the chip and
        // update its display text.
        this.valueSelector = owner.addChipField(
                3,
                currentValue,
                  changedNode -> {
                      openValuePicker();
                  }
        );



        return owner;
    }

    /**
     * Returns false only when kS is blank or names a different id, compared ignoring case. Any
     * exception while parsing or comparing returns true. For example, a stored "Score" checked
     * against "score" gives true.
     */
    public boolean getNodes(StateDef stateDef) {
        StateDef lookup = null;
        try {
            String jsonString = (String) getValue2("kS");
            if (jsonString == null || jsonString.isBlank()) {
                return false;
            }
            lookup = StateDef.fromJson(jsonString);
            if (!lookup.getStateId().equalsIgnoreCase(stateDef.getStateId())) {
                return false;
            }

        } catch (Exception e) {
            return true;
        }

        return true;
    }

    /**
     * Assigned only in createLabelPane. openValuePicker reads it, so the pane must be built before
     * the picker opens.
     */
    private DropdownField valueSelector = null;
    private void openValuePicker() {
        // Both colours come from the kColorIndex property, which the constructor sets to 10.
        String bg_color = Colors.fromFxColor(ThemeSchemes.getColor((int) getProperty("kColorIndex")));
        String selected_color = Colors.fromFxColor(ThemeSchemes.getAltColor((int) getProperty("kColorIndex")));

        ValuePicker dlg = new ValuePicker(400,400, bg_color, selected_color, true, valuePickerCallback -> {
            // On a pick, kS is replaced with the chosen definition, the chip shows its pretty
            // name, and updateLink is called with link.
            putValue("kS", valuePickerCallback.getStateDef().toJson().toString());
            String selected_text = valuePickerCallback.getStateDef().getPrettyName();
            valueSelector.setDisplayText(selected_text);
            updateLink(link);
        });
        // The dialog is placed relative to the chip and owned by the main stage.
        ThreadUtils.positionWindow(dlg, 400, 400, valueSelector);
        dlg.initOwner(MainStage.instance);
        dlg.show();
    }



    /**
     * Returns null when kS is missing or cannot be parsed.
     */
    public StateDef getStateValue() {
        try {
            return StateDef.fromJson((String) getValue2("kS"));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * stateDef must not be null, since its toJson is called directly.
     */
    public void setStateValue(StateDef stateDef) {
        putValue("kS",  stateDef.toJson().toString());
    }

    /**
     * Copies name, type and default from the value manager's current definition onto a freshly
     * parsed copy and writes it back to kS.
     */
    public void syncStateValue() {
        // The state id is kept. Nothing is written when kS cannot be read or ValueManager has no
        // value with that id.
        StateDef stateDef = getStateValue();
        if (stateDef != null) {
            StateDef s2 = ValueManager.getInstance().getValueById(stateDef.getStateId());
            if (s2 != null) {
                stateDef.setPrettyName(s2.getPrettyName());
                stateDef.setType(s2.getType());
                stateDef.setDefaultValue(s2.getDefaultValue());
                setStateValue(stateDef);
            }
        }
    }


}
