/*
 * Cuts a piece out of a text between a start and an end index and writes it into a chosen
 * destination value. Four inputs are kept as values: the destination as StateDef JSON under "kSd",
 * the text under "kT", and the start and end under "kSt" and "kE". On each run, execute parses the
 * destination, resolves the three strings against the run's local cache, parses both indexes with
 * fallbacks, clamps them to the text and calls storeResult. createLabelPane builds the editor row
 * once, and its chip opens showValuePicker, whose callback rewrites "kSd" and the chip's label.
 * The remaining public methods let other code match, read, replace or re-sync the destination.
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

public class SubstringAction extends Action2 {
    public static String actionType = "VALUES_MANIPULATION_SUBSTRING_ACTION";
    /**
     * Fixed set of four integer codes, filled once by the static block below and not changed
     * anywhere else in this class.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    /**
     * Chip showing the destination's pretty name; null until createLabelPane runs, then updated by
     * the picker callback.
     */
    private DropdownField valueField = null;
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }
    public SubstringAction(){
        this.setProperty("kActionType", actionType);
        this.setProperty("kName", "Get Substring Value");
        this.setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_value_get_substring"));
        this.setProperty("kCI", 17003);
        this.setProperty("kColorIndex", 1);
        this.setProperty("kIsEvent", false);
        this.setProperty("kIsEdit", false);
        this.setProperty("kIsOnHoldReady", false);
        this.setProperty("link_ref", "values-text-get-sub-text");
        this.setValue("kSd", ""); // destination value
        this.setValue("kT" , "");
        this.setValue("kSt", "");
        // Start and end begin empty; execute falls back to 0 and to the text's length when they do
        // not parse, so a new action copies the whole text, with two errors logged.
        this.setValue("kE", "");
    }


    @Override
    public void execute(StringMap localCache) {
        StateDef sd = null;
        try{
            // A throw and a null result are logged with codes (01) and (02); in both cases the run
            // ends without storing anything.
            sd = StateDef.fromJson((String) getValue2("kSd"));
        } catch (Exception ignored){
            Logger.getInstance().logError("State System", "Cannot store substring, destination Value cannot be referenced (01)");
            return;
        }

        if(sd == null){
            Logger.getInstance().logError("State System", "Cannot store substring, destination Value cannot be referenced (02)");
            return;
        }

        // All three inputs are resolved against localCache on every run, so the indexes may come
        // from other values.
        String text = StateManager.resolvePlaceholders((String) getValue2("kT"), localCache);
        String start = StateManager.resolvePlaceholders((String) getValue2("kSt"), localCache);
        String end = StateManager.resolvePlaceholders((String) getValue2("kE"), localCache);

        int startIndex = 0;
        try{
            // An unparsable start keeps 0, so the piece begins at the first character.
            startIndex = Integer.parseInt(start);
        } catch (Exception ignored){
            Logger.getInstance().logError("State System", "Cannot parse start index for substring, using 0 as the start...");
        }

        // endIndex is set to the full length before parsing, so an unparsable end keeps everything
        // from the start to the end of the text.
        int endIndex = text.length();
        try{
            endIndex = Integer.parseInt(end);
        } catch (Exception ignored){
            Logger.getInstance().logError("State System", "Cannot parse end index for substring, using max length as the end...");
        }

        try{
            // Start is raised to 0 and end is lowered to the length, so "abcdef" with start -3 and
            // end 10 gives "abcdef" and start 2, end 4 gives "cd"; a start past the clamped end,
            // such as 5 with end 3, still throws and is caught below.
            String result = text.substring(Math.max(0, startIndex), Math.min(endIndex, text.length()));
            storeResult(sd.getStateId(), result, localCache);
        } catch (Exception ignored){
            // When substring fails, only the error is logged; storeResult is skipped, so the
            // destination is not written by this run.
            Logger.getInstance().logError("State System", "Failed to get substring. Error: " + ignored.getMessage());
        }
    }

    /**
     * The id alone picks the store: containing "$local{" means the local cache, anything else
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
            // An empty or unreadable destination leaves sd null, so the chip starts with an empty
            // name instead of the build failing.
            sd = StateDef.fromJson((String) getValue2("kSd"));
        } catch (Exception ignored){}

        owner = new FormRow(this);

        // Value getting in
        owner.addLabel(1, Messages.getMessage("StringManipulationSubstringAction.label_value_prefix"));
        String prettyName = "";
        if(sd != null){
            prettyName = sd.getPrettyName();
        }
        // The chip is kept in valueField so the picker callback can change its text after a
        // choice.
        this.valueField = owner.addChipField(2, prettyName, e -> showValuePicker());

        // Prefix text
        owner.addLabel(2, Messages.getMessage("StringManipulationSubstringAction.label_prefix_textfield"));
        owner.addTextInput(2, (String) getValue2("kT"), v -> this.putValue("kT", (String) v));

        // Start text
        owner.addLabel(2, Messages.getMessage("StringManipulationSubstringAction.label_prefix_start"));
        // Start and end are stored as raw text and parsed only in execute, after placeholder
        // resolution.
        owner.addTextInput(2, (String) getValue2("kSt"), v -> this.putValue("kSt", (String) v));

        // End text
        owner.addLabel(2, Messages.getMessage("StringManipulationSubstringAction.label_prefix_end"));
        owner.addTextInput(3, (String) getValue2("kE"), v -> this.putValue("kE", (String) v));

        return owner;
    }

    /**
     * Returns false when no destination is stored or its id differs from source's id, ignoring
     * case, so "Name" and "name" count as one value.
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

        // The picked StateDef is saved whole as JSON so its pretty name can be shown on the next
        // build; "kSd" is written before the chip text changes and before updateLink is called.
        ValuePicker picker = new ValuePicker(400, 400, bg, border, true, (ac) -> {

            var kv = ac.getStateDef().toJson();
            this.putValue("kSd", kv.toString());
            String name = ac.getStateDef().getPrettyName();
            this.valueField.setDisplayText(name);
            this.updateLink(this.link);

        });
        // The 400 by 400 picker is positioned against the chip and given the main stage as owner
        // before it is shown.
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
     * sd must not be null, because toJson is called on it directly.
     */
    public void setTargetValue(StateDef sd){
        this.putValue("kSd", sd.toJson().toString());
    }

    /**
     * Leaves "kSd" as it is when no destination parses or ValueManager returns null for its id.
     */
    public void refreshTargetValue(){
        StateDef sd = this.getTargetValue();
        if(sd != null){
            // Only the display fields are copied from the current definition; the updated object
            // is then saved back to "kSd".
            StateDef freshSD = ValueManager.getInstance().getValueById(sd.getStateId());
            if(freshSD != null) {
                sd.setPrettyName(freshSD.getPrettyName());
                sd.setType(freshSD.getType());
                sd.setDefaultValue(freshSD.getDefaultValue());
                this.setTargetValue(sd);
            }
        }
    }
}
