/*
 * Reads the current state of a Hue light, room or zone from a bridge and stores it as a JSON
 * string in a chosen value. It also builds the editor row that configures this. The saved settings
 * link the editor callbacks and execute: kB holds the bridge IP, kST the source type, kSOi and
 * kSOn the source id and name, and kS1 the target value as StateDef JSON. createOptions must run
 * before refreshSourceItems, because it assigns the combo box that the refresh fills.
 */
package app.hue.action;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.core.state.StateSystem;
import app.core.theme.ThemeSchemes;
import app.core.ui.DropdownField;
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
import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

/**
 * Store the current state of a light in a value
 */
public class HueStoreCurrentStateAction extends Action2 {

    /**
     * Filled once by the static block below with four fixed entries; this class itself never reads
     * it.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN;

    static {
        IS_ALLOWED_IN = new HashSet();
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Seeds empty target, bridge and source settings and source type 1, which execute and
     * refreshSourceItems treat as a single light.
     */
    public HueStoreCurrentStateAction() {
        setProperty("kActionType", "HUE_STORE_CURRENT_STATE_ACTION");
        setProperty("kName", Messages.getMessage("Hue.menu_item.store_current_state"));
        setProperty("kMN", Messages.getMessage("Hue.menu_item.store_current_state"));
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
        setProperty("link_ref", "hue-store-current-light-state");
    }

    @Override
    public void execute(StringMap values) {
        // The target must parse before anything else; a parse failure aborts with an error before
        // any bridge lookup or HTTP call.
        StateDef def;
        try {
            String s1 = (String) getValue2("kS1");
            def = StateDef.fromJson(s1);
        } catch (Exception e) {
            Logger.getInstance().logError("Actions", "Could not run the Store Hue Light Source state action, Value is undefined");
            return;
        }

        // A null map is replaced so that a $local target can still be stored, but the caller never
        // sees the new map.
        if (values == null) {
            values = new StringMap();
        }

        // When the saved IP matches no known bridge, or is empty, the first bridge is used
        // instead, matching what the editor shows by default.
        Bridge bridge = BridgeManager.findBridge((String) getValue2("kB"));
        if (bridge == null) {
            bridge = BridgeManager.firstBridge();
        }

        if (bridge == null) {
            Logger.getInstance().logError("Philips Hue", "Cannot get source information to store in Value. Could not retrieve bridge for given IP, please connect a Philip Hue Bridge to Touch Portal or recreate the action and try again");
            return;
        }

        String sourceId = (String) getValue2("kSOi");

        if (sourceId == null || sourceId.isBlank()) {
            Logger.getInstance().logError("Philips Hue", "Cannot get source information to store in Value. No source was selected.");
            return;
        }

        String result = "";

        // Type 1 fetches lights/{id} and keeps only its "state" object, for example
        // {"on":true,"bri":254}. An unparseable reply becomes an empty object, so the result stays
        // empty. Types 2 and 3 both use groupLightsState, and any other type leaves the result
        // empty.
        int sourceType = (int) getValue2("kST");
        if (sourceType == 1) {
            String url = BridgeManager.lightsUrl(bridge) + "/" + sourceId;
            String source = HttpRequests.httpGetSimple(url);
            JSONObject obj;
            try {
                obj = new JSONObject(source);
            } catch (Exception e) {
                obj = new JSONObject();
            }

            if (obj.has("state")) {
                result = obj.getJSONObject("state").toString();
            } else {
                result = "";
            }

        } else if (sourceType == 2) {
            result = BridgeManager.groupLightsState(bridge, sourceId);
        } else if (sourceType == 3) {
            result = BridgeManager.groupLightsState(bridge, sourceId);
        }

        // An empty result stops here, so the target keeps its previous content.
        if (result == null || result.isBlank()) {
            Logger.getInstance().logError("Philips Hue", "Cannot get source information to store in Value. Failed to retrieve the state from Hue.");
            return;
        }

        Logger.getInstance().logInfo("Actions", "Result: " + result);

        // Ids containing "$local{" go into the per-run map; all other ids are set globally through
        // StateSystem.
        if (def.getStateId().contains("$local{")) {
            values.store(def.getStateId(), result);
        } else {
            StateSystem.getInstance().setState(def.getStateId(), result);
        }
    }

    /**
     * sources is the initial item list handed to the source combo box. sourceBox and valueButton
     * are assigned only by createOptions, so they are null until it has run.
     */
    private ArrayList<HueResource> sources = new ArrayList<>();
    private ComboBox<HueResource> sourceBox = null;
    private DropdownField valueButton = null;

    public HBox createOptions(int w, int marginTop, int marginBottom, int r, int extra) {

        FormRow row = new FormRow(this);

        row.addLabelWithFlag(1, Messages.getMessage("HueStoreCurrentStateAction.prefix"), true);

        ArrayList<String> dropItems = new ArrayList();

        for (Bridge b : BridgeManager.bridges) {
            dropItems.add(b.getIp());
        }

        // An empty saved bridge shows the first bridge IP without storing it. execute applies the
        // same fallback, so the display and the behaviour agree.
        String shownBridge = (String) getValue2("kB");
        if ((shownBridge == null || shownBridge.isBlank()) && dropItems.size() > 0) {
            shownBridge = dropItems.get(0);
        }

        row.addComboBox(2, String.class, shownBridge, dropItems, (val) -> {
            putValue("kB", (String) val);
            refreshSourceItems();
        });

        int st = (int) getValue2("kST");
        row.addComboBox(2, ChoiceItem.class, ChoiceItem.findById(st, BridgeManager.typeOptions), BridgeManager.typeOptions, (val) -> {
            ChoiceItem item = (ChoiceItem) val;
            // Switching to a different type clears the saved source id, because an id from the
            // lights list does not apply to rooms or zones. Re-selecting the same type keeps it.
            if (item.getId() != (int) getValue2("kST")) putValue("kSOi", "");
            putValue("kST", item.getId());
            refreshSourceItems();
        });

        HueResource toSelect = BridgeManager.findResource((String) getValue2("kSOi"));

        // Only non-null selections are saved, so clearing the box keeps the previously stored
        // source.
        sourceBox = row.addComboBox(2, HueResource.class, toSelect, sources, (val) -> {
            HueResource rs = (HueResource) val;
            if (rs != null) {
                putValue("kSOn", rs.name);
                putValue("kSOi", rs.id);
            }
        });

        row.addLabelWithFlag(2, Messages.getMessage("LogicUrlToStateAction.prefex_to_state"), true);

        // If the target is empty or does not parse, the chip is left blank rather than failing the
        // row.
        StateDef def = null;
        try {
            String s1 = (String) getValue2("kS1");
            def = StateDef.fromJson(s1);
        } catch (Exception e) {
        }

        String text = "";
        if (def != null) {
            text = def.getPrettyName();
        }

        valueButton = row.addChipField(1, text, (e) -> {
            openValuePicker();
        });

        // The refresh is queued on the FX thread so that it runs after the row is built and
        // sourceBox is assigned.
        Platform.runLater(() -> {
            refreshSourceItems();
        });

        return row;
    }

    /**
     * Rebuilds sourceBox from the bridge list for the current type: 1 lights, 2 rooms, 3 zones.
     * Without any bridge it returns early and leaves the old items in place.
     */
    private void refreshSourceItems() {

        Bridge bridge = BridgeManager.findBridge((String) getValue2("kB"));
        if (bridge == null) {
            bridge = BridgeManager.firstBridge();
        }

        if (bridge == null) {
            return;
        }

        sourceBox.getItems().clear();
        int st = (int) getValue2("kST");
        if (st == 1) {
            for (HueResource rs : bridge.getLights()) {
                sourceBox.getItems().add(rs);
            }

        } else if (st == 2) {
            for (HueResource rs : bridge.getRooms()) {
                sourceBox.getItems().add(rs);
            }
        } else if (st == 3) {
            for (HueResource rs : bridge.getZones()) {
                sourceBox.getItems().add(rs);
            }
        }
    }

    /**
     * A blank target returns false. Otherwise the ids are compared ignoring case. If parsing
     * fails, def2 stays null, the outer catch takes the exception and the method returns true.
     */
    public boolean usesState(StateDef def) {
        try {
            StateDef def2 = null;
            try {
                String s1 = (String) getValue2("kS1");
                if (s1 == null || s1.isBlank()) {
                    return false;
                }
                def2 = StateDef.fromJson(s1);
            } catch (Exception e) {
            }

            if (!def2.getStateId().equalsIgnoreCase(def.getStateId())) {
                return false;
            }
            return true;
        } catch (Exception e) {
        }
        return true;
    }

    private void openValuePicker() {
        // Both dialog colours come from kColorIndex, which the constructor sets to 12.
        String accentColor = Colors.fromFxColor(ThemeSchemes.colorAt((int) getProperty("kColorIndex")));
        String categoryColor = Colors.fromFxColor(ThemeSchemes.altColorAt((int) getProperty("kColorIndex")));
        // On selection, the new target is saved as JSON, the chip text is updated and the link is
        // refreshed.
        ValuePicker picker = new ValuePicker(400, 400, accentColor, categoryColor, true, (t) -> {
            putValue("kS1", t.getStateDef().toJson().toString());
            String text = t.getStateDef().getPrettyName();
            valueButton.setDisplayText(text);
            updateLink(link);
        });
        ThreadUtils.positionDialog(picker, 400, 400, valueButton);
        picker.initOwner(MainStage.instance);
        picker.show();
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        return createOptions(w, marginTop, marginBottom, r, extra);
    }

    /**
     * Returns null instead of throwing when kS1 is missing or does not parse.
     */
    public StateDef getState() {
        try {
            String s1 = (String) getValue2("kS1");
            return StateDef.fromJson(s1);
        } catch (Exception e) {
        }
        return null;
    }

    public void setState(StateDef def) {
        putValue("kS1", def.toJson().toString());

    }

    /**
     * Sync local instance of state data
     */
    public void syncState() {

        // Copies the name, type and default from the ValueManager entry with the same id and saves
        // the result. An unknown id leaves the stored target unchanged.
        StateDef listenTo = getState();
        if (listenTo != null) {
            StateDef def = ValueManager.getInstance().getValueById(listenTo.getStateId());
            if (def != null) {
                listenTo.setPrettyName(def.getPrettyName());
                listenTo.setType(def.getType());
                listenTo.setDefaultValue(def.getDefaultValue());
                setState(listenTo);
            }
        }
    }

}
