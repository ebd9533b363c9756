/*
 * Copies one field of the streamer's own channel info into a chosen value, either a local variable
 * or a global state. The chosen value is kept as StateDef JSON under "kS" and the field choice as
 * an index 0 to 3 under "kG"; both are set through the form row built by createLabelPane and its
 * value picker. On execute, the info string from TwitchApi is parsed, the first "data" entry
 * supplies title, game name, game id and tags, and the selected one is written. matchesStateDef,
 * getStoredValue and refreshStoredValue let other code look up and resync the stored value by its
 * state id.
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
import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javafx.scene.layout.Pane;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action to write Twitch channel information to a value,
 * such as the current stream title, game name, game ID, or tags.
 *
 * The action retrieves information using the Twitch API and writes it to a specified value.
 * The specific information to retrieve is selected from a list of predefined options.
 */
public class TwitchChannelInfoToValueAction extends Action2 {

    /**
     * Also written into the "kActionType" property by the constructor.
     */
    public static String actionType = "TWITCH_GAME_INFO_TO_VALUE_ACTION";

    /**
     * Fixed set of four integer codes filled once by the static block below; the other Twitch
     * actions here use the same four.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Chip field showing the chosen value's name; null until createLabelPane runs, and
     * openValuePicker updates its text after a pick.
     */
    private DropdownField valueSelector = null;

    public TwitchChannelInfoToValueAction() {
        super();
        setProperty("kActionType", actionType);
        setProperty("kName", "Channel Info to Value");
        setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_twitch_channel_info_to_value"));
        setProperty("kCI", 11);
        setProperty("kColorIndex", 10);   // the theme color index
        setProperty("kIsEvent", false);
        setProperty("kIsEdit", false);
        setProperty("kIsOnHoldReady", false);
        setProperty("orderNr", 12);
        setProperty("link_ref", "twitch-channel-info-to-value");

        // Starts with no value chosen; execute treats a "kS" that fails to parse or parses to null
        // as a missing target and only logs.
        setValue("kS", "");

        // Which channel info to fetch
        setValue("kG", 0);
    }

    @Override
    public void execute(StringMap localVariables) {
        // The target is resolved first, so nothing is fetched from Twitch when there is nowhere to
        // write.
        StateDef sd;
        try {
            sd = StateDef.fromJson((String) getValue2("kS"));
        } catch( Exception ex ) {
            Logger.getInstance().logError("State System", "Cannot write Stream Info to an not existing Value (01)");
            return;
        }

        if( sd == null ) {
            Logger.getInstance().logError("State System", "Cannot write Stream Info to an not existing Value (02)");
            return;
        }
        // kG picks the field: 0 title, 1 game name, 2 game id, 3 tags; any other number writes
        // nothing in either switch below.
        int whatToFetch = (Integer)getValue2("kG");
        String info = TwitchApi.getOwnChannelInfo();
        String title;
        String game;
        String gameId;
        String tags;

        try {
            JSONObject obj = new JSONObject(info);
            if( obj.has("data") ) {
                JSONArray data = obj.getJSONArray("data");
                // Only the first entry of "data" is used; an empty array means no channel came
                // back and nothing is written.
                if (data.length() > 0) {
                    JSONObject channel = data.getJSONObject(0);
                    // optString gives an empty string for a missing key, so absent fields are
                    // written as "" instead of failing.
                    title = channel.optString("title");
                    game = channel.optString("game_name");
                    gameId = channel.optString("game_id");
                    tags = "";
                    JSONArray tagsArray = channel.optJSONArray("tags");
                    if( tagsArray != null ) {
                        // Tags are written as the array's JSON text, e.g. ["a","b"] when kG is 3;
                        // with no tags array the value is "".
                        tags = tagsArray.toString();
                    }
                } else {
                    Logger.getInstance().logError("Twitch", "Could not retrieve channel info. Data: " + info);
                    return;
                }
            } else {
                Logger.getInstance().logError("Twitch", "Could not retrieve channel info. No data found: " + info);
                return;
            }

            // write the value
            if( sd.getStateId().contains("$local{") ) {
                if( localVariables == null ) {
                    localVariables = new StringMap();
                }
                switch (whatToFetch) {
                    case 0 -> localVariables.store(sd.getStateId(), title);
                    case 1 -> localVariables.store(sd.getStateId(), game);
                    case 2 -> localVariables.store(sd.getStateId(), gameId);
                    case 3 -> localVariables.store(sd.getStateId(), tags);
                }
            } else {
                switch (whatToFetch) {
                    case 0 -> StateSystem.getInstance().setState(sd.getStateId(), title);
                    case 1 -> StateSystem.getInstance().setState(sd.getStateId(), game);
                    case 2 -> StateSystem.getInstance().setState(sd.getStateId(), gameId);
                    case 3 -> StateSystem.getInstance().setState(sd.getStateId(), tags);
                }
            }
        } catch( JSONException ex ) {
            Logger.getInstance().logError("Twitch", "Cannot write Channel Info because retrieved data is incorrect (03): " + info);
            if( sd.getStateId().contains("$local{") ) {
                if( localVariables == null ) {
                    localVariables = new StringMap();
                }
                localVariables.store(sd.getStateId(), "");
            } else {
                StateSystem.getInstance().setState(sd.getStateId(), "");
            }
        }
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        // The row is built once and cached in owner; later calls return it unchanged, ignoring the
        // size arguments.
        if (owner != null) {
            return owner;
        }

        // Choice ids 0 to 3 must stay in step with the kG switches in execute.
        ArrayList<ChoiceItem> choicesList = new ArrayList<>();
        choicesList.add(new ChoiceItem(0, Messages.getMessage("ChannelInfo.label_title")));
        choicesList.add(new ChoiceItem(1, Messages.getMessage("ChannelInfo.label_game")));
        choicesList.add(new ChoiceItem(2, Messages.getMessage("ChannelInfo.label_game_id")));
        choicesList.add(new ChoiceItem(3, Messages.getMessage("ChannelInfo.label_tags")));

        StateDef sd;
        // An unreadable "kS" just shows an empty chip instead of failing the form.
        try {
            sd = StateDef.fromJson((String) getValue2("kS"));
        } catch( Exception ex ) {
            sd = null;
        }

        owner = new FormRow(this);
        owner.addLabel(1, Messages.getMessage("TwitchChannelInfoToValueAction.channel_info_selector_prefix"));
        // Preselects the stored kG choice; picking another item stores its id back into kG at
        // once.
        owner.addComboBox(2, ChoiceItem.class, ChoiceItem.findById((Integer)getValue2("kG"), choicesList), choicesList, x -> {
            ChoiceItem item = (ChoiceItem)x;
            putValue("kG", item.getId());
        });
        // get the prefix from the language resources.
        owner.addLabel(2, Messages.getMessage("TwitchChannelInfoToValueAction.value_selector_prefix"));
        String valueName = "";
        if( sd != null ) {
            valueName = sd.getPrettyName();
        }

        // Clicking the chip opens the value picker, which writes the new choice into kS.
        valueSelector = owner.addChipField(3, valueName, x -> openValuePicker());

        return owner;
    }

    /**
     * Reports whether this action targets the given value, comparing state ids without case; a
     * blank "kS" never matches. Any exception in the try, including from a null sd or a null parse
     * result, gives true.
     */
    public boolean matchesStateDef(StateDef sd) {
        StateDef sd2;
        try {
            String val = (String) getValue2("kS");
            if( val == null || val.isBlank() ) {
                // no state defined  -- invalid action
                return false;
            }
            sd2 = StateDef.fromJson(val);
            if( !sd2.getStateId().equalsIgnoreCase(sd.getStateId()) ) {
                // not our value, so not to be changed
                return false;
            }
        } catch( Exception ex ) {
            // parsing errors count as a match
            return true;
        }
        return true;
    }

    private void openValuePicker() {
        // Picker colors come from the "kColorIndex" property, set to 10 in the constructor.
        String scColor = Colors.fromFxColor(ThemeSchemes.ThemeColors.getThemeColor((int)getProperty("kColorIndex")));
        String scAlt   = Colors.fromFxColor(ThemeSchemes.ThemeColors.getThemeAltColor((int)getProperty("kColorIndex")));

        // On pick, the new StateDef is saved to kS, shown on the chip and passed on through
        // updateLink; this only runs from the chip built in createLabelPane, so valueSelector is
        // set.
        var valuePicker = new ValuePicker(400, 400, scColor, scAlt, true, r -> {
            putValue("kS", r.getStateDef().toJson().toString());
            String valueName = r.getStateDef().getPrettyName();
            valueSelector.setDisplayText(valueName);
            updateLink(link);
        });
        // Positioned next to the chip; the owner must be set before show, since JavaFX rejects
        // initOwner on a stage already shown.
        ThreadUtils.positionDialog(valuePicker, 400, 400, valueSelector);
        valuePicker.initOwner(MainStage.instance);
        valuePicker.show();
    }

    /**
     * Returns the StateDef if a value is selected
     * @return StateDef or null if no value is currently selected
     */
    public StateDef getStoredValue() {
        // Any parse exception also yields null, the same as having no selection.
        try {
            return StateDef.fromJson((String) getValue2("kS"));
        } catch( Exception ex ) {
            return null;
        }
    }

    /**
     * Refreshes the pretty name, type and default value of the stored StateDef from the value manager
     */
    public void refreshStoredValue() {
        // Nothing changes when no value is stored or the value manager returns nothing for the id.
        StateDef sd = getStoredValue();
        if (sd != null) {
            // make sure the pretty name is updated in the StateDef. (if user renamed the value, we want that reflected here)
            StateDef sdNew = ValueManager.getInstance().getValueById(sd.getStateId());
            if( sdNew != null ) {
                sd.setPrettyName(sdNew.getPrettyName());
                sd.setType(sdNew.getType());
                sd.setDefaultValue(sdNew.getDefaultValue());
                // sd is a fresh copy parsed from kS, so the updates only persist once written back
                // here.
                setStoredValue(sd);
            }
        }
    }

    /**
     * Stores the StateDef of the selected value
     * @param sd STateDef
     */
    public void setStoredValue(StateDef sd) {
        // Overwrites the previous selection; execute and matchesStateDef read it back by parsing
        // kS again.
        putValue("kS", sd.toJson().toString());
    }
}
