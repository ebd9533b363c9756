/*
 * Runs a Hue action that reads a light-state JSON object from a chosen value, either a global
 * state or a local placeholder passed in at run time, and applies it to one light, room or zone on
 * a bridge. The settings pane and execute share the stored values kB (bridge IP), kST (source
 * type), kSOi (source id), kS1 (value definition as JSON) and kTT (transition time in
 * milliseconds). Editing the bridge or type repopulates the source combo box through
 * refreshSourceOptions. The value chip opens a picker that writes kS1.
 */
package app.hue.action;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.controls.ValueChangeListener;
import app.core.log.Logger;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.core.state.StateHolder;
import app.core.state.StateSystem;
import app.core.theme.ThemeSchemes;
import app.core.ui.DropdownField;
import app.core.ui.DropdownListener;
import app.customstate.ui.ValuePicker;
import app.folders.menu.ValueManager;
import app.frames.Messages;
import app.hue.Bridge;
import app.hue.BridgeManager;
import app.hue.HueResource;
import app.main.MainStage;
import app.state.StateDef;
import app.util.Colors;
import app.util.HttpRequests;
import app.util.StateManager;
import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class HueRestoreStateFromValueAction extends Action2 {

    /**
     * Fixed set of four integer codes, filled once by the static block below; the set is public
     * and can be changed by any caller.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet();

    private ArrayList<HueResource> lightSources = new ArrayList<>();

    private ComboBox<HueResource> sourceComboBox = null;
    private DropdownField valueSelector = null;

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Defaults: kST 1 selects a single light, and kTT "400" is milliseconds, matching the 400 ms
     * fallback that execute uses.
     */
    public HueRestoreStateFromValueAction() {
        setProperty("kActionType", "HUE_RESTORE_STATE_WITH_VALUE_ACTION");
        setProperty("kName", Messages.getMessage("Hue.menu_item.restore_state_from_value"));
        setProperty("kMN", Messages.getMessage("Hue.menu_item.restore_state_from_value"));
        setProperty("kCI", 15);
        setProperty("kColorIndex", 12);
        setProperty("kIsEvent", false);
        setProperty("kIsEdit", false);
        setProperty("kISC", false);

        setValue("kS1", "");
        setValue("kB", "");
        setValue("kSOn", "");
        setValue("kST", 1);
        setValue("kSOi", "");
        setValue("kTT", "400");

        setProperty("link_ref", "hue-restore-light-state");
    }

    @Override
    public void execute(StringMap data) {
        StateDef state;
        StateHolder holder;
        try {
            // kS1 holds the JSON of the chosen value; if parsing fails, the action stops before it
            // contacts any bridge.
            state = StateDef.fromJson((String) getValue2("kS1"));
        } catch (Exception ex) {
            Logger.getInstance().logError("Actions", "Could not run the Restore Hue Light State action, Value is undefined");
            return;
        }

        // kB stores the bridge IP, as listed in the settings pane; an unknown or blank IP falls
        // back to the first known bridge.
        Bridge bridge = BridgeManager.findBridge((String) getValue2("kB"));
        if (bridge == null) {
            bridge = BridgeManager.firstBridge();
        }

        //Make sure we have a Bridge
        if (bridge == null) {
            Logger.getInstance().logError("Philips Hue", "Cannot restore state from Value. Could not retrieve bridge for given IP, please connect a Philip Hue Bridge to Touch Portal or recreate the action and try again");
            return;
        }

        String sourceId = (String) getValue2("kSOi");
        if (sourceId == null || sourceId.isBlank()) {
            Logger.getInstance().logError("Philips Hue", "Cannot restore state from Value. No source was selected.");
            return;
        }

        // The Hue transitiontime unit is 100 ms, so 4 is the 400 ms fallback. Parsing "250" gives
        // 2.5, which rounds to 3.
        int transitionTime = 4;
        String time = (String) getValue2("kTT");
        time = StateManager.resolvePlaceholders(time, data);
        try {
            transitionTime = Math.round(Integer.valueOf(Integer.parseInt(time)) / 100f);
        } catch (Exception ex) {
            Logger.getInstance().logWarn("Philips Hue", "The given transition time is not a valid number. 400 ms will be used.");
        }

        String value = "";

        // Ids containing "$local{" are read from the data map passed to execute; other ids come
        // from the global state system. A missing holder leaves the value empty, and the check
        // below rejects it.
        if (state.getStateId().contains("$local{")) {
            value = data.get(state.getStateId());
        } else {
            holder = StateSystem.getInstance().getState(state.getStateId());
            if (holder != null) {
                value = (String) holder.getValue();
            }
        }

        if (value == null || value.isBlank()) {
            Logger.getInstance().logError("Actions", "Could not run the Restore Hue Light State action (1), Value is not a proper formatted Hue Light Source State JSON object.");
            return;
        }

        JSONObject json = null;
        try {
            json = new JSONObject(value);
        } catch (Exception ex) {
            Logger.getInstance().logError("Actions", "Could not run the Restore Hue Light State action (2), Value is not a proper formatted Hue Light Source State JSON object.");
            return;
        }

        // Codes 1, 2 and 3 select light, room and zone; any other code does nothing.
        int type = (int) getValue2("kST");
        if (type == 1) { //LIGHT
            // Only on, bri, hue and sat are copied from the stored JSON, and any other keys are
            // dropped. transitiontime is always added.
            JSONObject payload = new JSONObject();
            if (json.has("on")) {
                payload.put("on", json.get("on"));
            }
            if (json.has("bri")) {
                payload.put("bri", json.get("bri"));
            }
            if (json.has("hue")) {
                payload.put("hue", json.get("hue"));
            }
            if (json.has("sat")) {
                payload.put("sat", json.get("sat"));
            }

            payload.put("transitiontime", transitionTime);

            String url = BridgeManager.lightsUrl(bridge) + "/" + sourceId + "/state";
            HttpRequests.httpPutSimple(url, payload.toString());
        } else if (type == 2) { //ROOM
            BridgeManager.restoreGroupState(bridge, sourceId, value, transitionTime);
        } else if (type == 3) { //ZONE
            BridgeManager.restoreGroupState(bridge, sourceId, value, transitionTime);
        }
    }

    /**
     * Builds rows for the bridge, source type, source, value chip and transition time; each
     * control writes its choice straight into the action's values.
     */
    public HBox buildSettingsPane(int w, final int marginTop, final int marginBottom, final int r, final int extra) {
        FormRow frm = new FormRow(this);

        String label = Messages.getMessage("HueRestoreStateFromValueAction.prefix");
        frm.addLabelWithFlag(1, label, true);

        ArrayList<String> bridgeNames = new ArrayList<>();
        for (Bridge bridge : BridgeManager.bridges) {
            bridgeNames.add(bridge.getIp());
        }

        String value0 = (String) getValue2("kB");
        if ((value0 == null || value0.isBlank()) && bridgeNames.size() > 0) {
            value0 = bridgeNames.get(0);
        }
        frm.addComboBox(2, String.class, value0, bridgeNames, (value) -> {
            putValue("kB", (String) value);
            refreshSourceOptions();
        });

        //Source
        int idx = (int) getValue2("kST");
        // The old kST is compared before the new one is stored, so switching type clears kSOi and
        // no light id stays selected for a room or zone.
        frm.addComboBox(2, ChoiceItem.class, ChoiceItem.findById(idx, BridgeManager.typeOptions), BridgeManager.typeOptions, (value) -> {
            if (((ChoiceItem) value).getId() != (int) getValue2("kST")) putValue("kSOi", "");
            putValue("kST", ((ChoiceItem) value).getId());
            refreshSourceOptions();
        });

        //Source opt
        HueResource source = BridgeManager.findResource((String) getValue2("kSOi"));
        // The source list starts empty; refreshSourceOptions fills it from the bridge for the
        // stored type.
        sourceComboBox = frm.addComboBox(2, HueResource.class, source, this.lightSources, (value) -> {
            HueResource selected = (HueResource) value;
            // A null selection, as happens while the list is cleared, leaves the stored source
            // name and id unchanged.
            if (selected != null) {
                putValue("kSOn", selected.name);
                putValue("kSOi", selected.id);
            }
        });

        //Prefix
        frm.addLabelWithFlag(2, Messages.getMessage("HueRestoreStateFromValueAction.prefex_to_state"), true);
        // A missing or unparsable kS1 leaves the chip text empty.
        StateDef currentState = null;
        try {
            currentState = StateDef.fromJson((String) getValue2("kS1"));
        } catch (Exception ex) {
        }
        String currentDisplay = "";
        if (currentState != null) {
            currentDisplay = currentState.getPrettyName();
        }
        valueSelector = frm.addChipField(2, currentDisplay, (DropdownListener) (listener) -> {
            openValuePicker();
        });

        //Transition time
        frm.addLabel(2, Messages.getMessage("Hue.action_label.transition_time"));
        frm.addTextInput(3, (String) getValue2("kTT"), (ValueChangeListener) (value) -> {
            putValue("kTT", value);
        });

        // Deferred to a later FX pulse so sourceComboBox is assigned and the pane is built before
        // the list is filled.
        Platform.runLater(() -> refreshSourceOptions());

        return frm;
    }

    /**
     * Uses the same bridge fallback as execute. With no bridge at all it returns before clearing,
     * so the current items stay; a type outside 1 to 3 leaves the list empty.
     */
    private void refreshSourceOptions() {
        Bridge bridge = BridgeManager.findBridge((String) getValue2("kB"));
        if (bridge == null) {
            bridge = BridgeManager.firstBridge();
        }

        if (bridge == null) {
            return;
        }

        sourceComboBox.getItems().clear();

        switch ((int) getValue2("kST")) {
            case 1: {
                for (HueResource lightSource : bridge.getLights()) {
                    sourceComboBox.getItems().add(lightSource);
                }
                break;
            }
            case 2: {
                for (HueResource lightSource : bridge.getRooms()) {
                    sourceComboBox.getItems().add(lightSource);
                }
                break;
            }
            case 3: {
                for (HueResource lightSource : bridge.getZones()) {
                    sourceComboBox.getItems().add(lightSource);
                }
                break;
            }
        }
    }

    /**
     * Reports whether the stored value refers to the given state: false when kS1 is blank or its
     * id differs, ignoring case, and true when the ids match.
     */
    public boolean getNodes(StateDef state) {
        try {
            String value = (String) getValue2("kS1");
            if (value == null || value.isBlank()) {
                return false;
            }

            StateDef stateFromJson = StateDef.fromJson(value);
            if (!stateFromJson.getStateId().equalsIgnoreCase(state.getStateId())) {
                return false;
            }

            return true;
        } catch (Exception ex) {
            return true;
        }
    }

    /**
     * The picker takes its dark and light colours from the theme slot in kColorIndex. It is a 400
     * by 400 dialog placed relative to the value chip and owned by the main stage.
     */
    private void openValuePicker() {
        String darkHex = Colors.fromFxColor(ThemeSchemes.activeScheme.getDarkColor((int) getProperty("kColorIndex")));
        String lightHex = Colors.fromFxColor(ThemeSchemes.activeScheme.getLightColor((int) getProperty("kColorIndex")));

        int width = 400;
        int height = 400;
        ValuePicker dialog = new ValuePicker(width, height, darkHex, lightHex, true, (state) -> {
            // On a pick, the chosen definition is stored as JSON, the chip shows its pretty name,
            // and then updateLink is called.
            putValue("kS1", state.getStateDef().toJson().toString());
            String label = state.getStateDef().getPrettyName();
            valueSelector.setDisplayText(label);
            updateLink(link);
        });

        ThreadUtils.positionDialog(dialog, width, height, valueSelector);

        dialog.initOwner(MainStage.instance);
        dialog.show();
    }

    /**
     * Parses kS1 on every call, so each caller gets its own object; any parse exception yields
     * null.
     */
    public StateDef getState() {
        try {
            return StateDef.fromJson((String) getValue2("kS1"));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Serialises the definition into kS1, calling toJson on it, so state must be non-null.
     */
    public void setState(StateDef state) {
        putValue("kS1", state.toJson().toString());
    }

    /**
     * Copies the pretty name, type and default value of the stored state from the value manager
     */
    public void syncState() {
        StateDef state = getState();
        if (state != null) {
            StateDef freshState = ValueManager.getInstance().getValueById(state.getStateId());
            if (freshState != null) {
                state.setPrettyName(freshState.getPrettyName());
                state.setType(freshState.getType());
                state.setDefaultValue(freshState.getDefaultValue());
                // getState returns a freshly parsed object, so the copied fields are kept only
                // once they are written back here.
                setState(state);
            }
        }
    }

    /**
     * The label pane is the full settings pane, built with the same size and margin arguments.
     */
    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        return buildSettingsPane(w, marginTop, marginBottom, r, extra);
    }
}
