/*
 * Splits a text by a regular-expression divider and writes one of the resulting items into a
 * chosen destination value. Four inputs are kept as values: the destination as StateDef JSON under
 * "kSd", the text under "kT", the divider under "kD" and the item index under "kI". On each run,
 * execute parses the destination, resolves the three strings against the run's local cache, parses
 * the index and clamps it into the array's range before calling storeResult. createLabelPane
 * builds the editor row once, and its chip opens showValuePicker, whose callback rewrites "kSd"
 * and the chip's label. The remaining public methods let other code match, read, replace or
 * re-sync that destination.
 */
package app.actions.state.calculus;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.model4.StringMap;
import app.core.log.Logger;
import app.core.state.StateSystem;
import app.core.theme.ThemeSchemes;
import app.core.ui.DropdownField;
import app.customstate.ui.ValuePicker;
import app.folders.menu.ValueManager;
import app.frames.Messages;
import app.main.MainStage;
import app.state.StateDef;
import app.util.Colors;
import app.util.StateManager;
import app.util.ThreadUtils;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class SplitAndGetAction extends Action2 {
    public static String actionType = "VALUES_MANIPULATION_SPLIT_AND_GET_ACTION";
    /**
     * Fixed set of four integer codes, filled once by the static block below and not changed
     * anywhere else in this class.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    /**
     * Chip with the destination's pretty name; null until createLabelPane runs, then updated by
     * the picker callback.
     */
    private DropdownField valueField = null;
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }
    public SplitAndGetAction(){
        this.setProperty("kActionType", actionType);
        this.setProperty("kName", "Split Value and Get");
        this.setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_value_split_and_get"));
        this.setProperty("kCI", 17003);
        this.setProperty("kColorIndex", 1);
        this.setProperty("kIsEvent", false);
        this.setProperty("kIsEdit", false);
        this.setProperty("kIsOnHoldReady", false);
        this.setProperty("link_ref", "values-text-split");
        this.setValue("kSd", ""); // destination value
        this.setValue("kT" , "");
        this.setValue("kD", "");
        // The index starts as "0", which selects the first item, while the text and divider start
        // empty.
        this.setValue("kI", "0");
    }


    @Override
    public void execute(StringMap localCache) {
        StateDef sd = null;
        try{
            // A throw and a null result are logged with codes (01) and (02); in both cases the run
            // stops before anything is split or stored.
            sd = StateDef.fromJson((String) getValue2("kSd"));
        } catch (Exception ignored){
            Logger.getInstance().logError("State System", "Cannot store length of Value, destination Value cannot be referenced (01)");
            return;
        }

        if(sd == null){
            Logger.getInstance().logError("State System", "Cannot store length of Value, destination Value cannot be referenced (02)");
            return;
        }

        // Text, divider and index are all resolved against localCache on every run, so each may
        // come from another value.
        String text = StateManager.resolvePlaceholders((String) getValue2("kT"), localCache);
        String divider = StateManager.resolvePlaceholders((String) getValue2("kD"), localCache);
        String i = StateManager.resolvePlaceholders((String) getValue2("kI"), localCache);

        // index stays 0 when "kI" does not parse, so an empty or non-numeric index picks the first
        // item after the error is logged.
        int index = 0;
        try{
            index = Integer.parseInt(i);
        } catch (Exception ignored){
            Logger.getInstance().logError("Actions", "Cannot parse start index for substring, using 0 as the start...");
        }

        try{

            String result = "";

            // split treats the divider as a regular expression, so "." or "|" must be escaped, and
            // it drops trailing empty items: "a,b,," split on "," gives [a, b].
            String[] array = text.split(divider);
            if(array != null){
                // Out-of-range indexes are clamped instead of rejected: with "a,b,c" split on ",",
                // index 7 gives "c" and index -2 gives "a".
                if(array.length <= index){
                    // If the split leaves no items, e.g. ",," split on ",", this reads index -1,
                    // and the resulting ArrayIndexOutOfBoundsException is caught below.
                    result = array[array.length - 1]; // Return the last item
                } else if(index < 0){
                    result = array[0]; // Return the first item
                } else {
                    result = array[index];
                }
            }

            // storeResult is reached only when an item was picked, so any failure above leaves the
            // destination untouched by this run.
            storeResult(sd.getStateId(), result, localCache);
        } catch (ArrayIndexOutOfBoundsException ignored){
            Logger.getInstance().logError("Actions", "Could not get the n-th item. Are you sure the text contains as many items in collection after splitting? Are you escaping regex characters properly?");
        } catch (Exception ignored){
            Logger.getInstance().logError("Actions", "Could not get the n-th item. Error: " + ignored.getMessage());
        }
    }

    /**
     * The id alone decides the store: containing "$local{" means the local cache, anything else
     * means StateSystem.
     */
    private void storeResult(String stateId, String result, StringMap localCache){
        // local values live in the per-run cache, all others in the global state system
        if(stateId.contains("$local{")){
            if(localCache == null) localCache = new StringMap();
            localCache.store(stateId, result);
        } else {
            StateSystem.getInstance().setState(stateId, result);
        }
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        // The row is built once; later calls return the cached pane unchanged.
        if (owner != null) return owner;
        StateDef sd = null;
        try{
            // An empty or unreadable destination leaves sd null, and the chip then starts with an
            // empty name.
            sd = StateDef.fromJson((String) getValue2("kSd"));
        } catch (Exception ignored){}

        owner = new FormRow(this);

        // Value getting in
        owner.addLabel(1, Messages.getMessage("StringManipulationSubstringAction.label_value_prefix"));
        String prettyName = "";
        if(sd != null){
            prettyName = sd.getPrettyName();
        }
        // The chip is kept in valueField because the picker callback rewrites its text after a
        // choice.
        this.valueField = owner.addChipField(2, prettyName, e -> showValuePicker());

        // Index
        owner.addLabel(2, Messages.getMessage("StringManipulationSplitAndGetAction.label_prefix_index"));
        // The index is stored as raw text, not as a number; it is parsed only in execute, after
        // placeholder resolution.
        owner.addTextInput(2, (String) getValue2("kI"), v -> this.putValue("kI", (String) v));

        // Text
        owner.addLabel(2, Messages.getMessage("StringManipulationSplitAndGetAction.label_prefix_text"));
        owner.addTextInput(2, (String) getValue2("kT"), v -> this.putValue("kT", (String) v));

        // Delimiter
        owner.addLabel(2, Messages.getMessage("StringManipulationSplitAndGetAction.label_prefix_delimiter"));
        // The divider is stored exactly as typed, so any regular-expression escaping must be part
        // of the entered text.
        owner.addTextInput(3, (String) getValue2("kD"), v -> this.putValue("kD", (String) v));


        return owner;
    }

    /**
     * Returns false when no destination is stored or its id differs from source's id, ignoring
     * case, so "Item" and "item" are treated as the same value.
     */
    public boolean getNodes(StateDef source) {
        String v = null;
        try{
            v = (String) getValue2("kSd");
            if(v == null || v.isBlank()) return false;
            StateDef sd = StateDef.fromJson(v);
            if(!sd.getStateId().equalsIgnoreCase(source.getStateId())) return false;
        } catch(Exception ignored){}
        return true;
    }

    // ---------------------- Helpers ----------------------

    private void showValuePicker() {
        String bg = Colors.fromFxColor(ThemeSchemes.ThemeColors.getColor((int)getProperty("kColorIndex")));
        String border = Colors.fromFxColor(ThemeSchemes.ThemeColors.getBorderColor((int)getProperty("kColorIndex")));

        // The picked StateDef is stored whole as JSON so its pretty name can be shown later; "kSd"
        // is written before the chip text changes and before updateLink is called.
        ValuePicker picker = new ValuePicker(400, 400, bg, border, true, (ac) -> {

            var kv = ac.getStateDef().toJson();
            this.putValue("kSd", kv.toString());
            String name = ac.getStateDef().getPrettyName();
            this.valueField.setDisplayText(name);
            this.updateLink(this.link);

        });
        // The 400 by 400 picker is placed against the chip and owned by the main stage before it
        // is shown.
        ThreadUtils.showCentered(picker, 400, 400, valueField);
        picker.initOwner(MainStage.instance);
        picker.show();
    }

    /**
     * Returns null when "kSd" cannot be parsed, so callers must check for null, as
     * refreshTargetValue does.
     */
    public StateDef getTargetValue(){
        try{
            return StateDef.fromJson((String)this.getValue2("kSd"));
        }catch (Exception ignored){
            return null;
        }
    }

    /**
     * sd must not be null, since toJson is called on it directly.
     */
    public void setTargetValue(StateDef sd){
        this.putValue("kSd", sd.toJson().toString());
    }

    /**
     * Nothing changes when no destination parses or ValueManager returns null for its id; the old
     * "kSd" stays.
     */
    public void refreshTargetValue(){
        StateDef sd = this.getTargetValue();
        if(sd != null){
            // Only the display fields are copied from the current definition, then written back.
            StateDef freshSD = ValueManager.getInstance().getValueById(sd.getStateId());
            if(freshSD != null) {
                sd.setPrettyName(freshSD.getPrettyName());
                sd.setType(freshSD.getType());
                sd.setDefaultValue(freshSD.getDefaultValue());
                setTargetValue(sd);
            }
        }
    }
}
