/*
 * Counts how often a token occurs in a text and writes the count, as decimal text, into a chosen
 * destination value. Three inputs are kept as values: the destination as StateDef JSON under
 * "kSd", the token under "kIO" and the text under "kT". On each run, execute parses the
 * destination, resolves both strings against the run's local cache, lets
 * TextUtils.countOccurrences do the counting and passes the number to storeResult. createLabelPane
 * builds the editor row once, and its chip opens showValuePicker, whose callback rewrites "kSd"
 * and the chip's label. The remaining public methods let other code match, read, replace or
 * re-sync the destination.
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
import app.util.TextUtils;
import app.util.ThreadUtils;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class GetOccurrencesAction extends Action2 {
    public static String actionType = "VALUES_MANIPULATION_GETOCCURENCESOF_ACTION";
    /**
     * Fixed set of four integer codes, filled once in the static block below and not changed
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
    public GetOccurrencesAction(){
        this.setProperty("kActionType", actionType);
        this.setProperty("kName", "Get Occurence of Token");
        this.setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_value_get_occurences"));
        this.setProperty("kCI", 17003);
        this.setProperty("kColorIndex", 1);
        this.setProperty("kIsEvent", false);
        this.setProperty("kIsEdit", false);
        this.setProperty("kIsOnHoldReady", false);
        this.setProperty("link_ref", "values-text-get-occurence-of");
        this.setValue("kSd", "");// destination value
        this.setValue("kIO", ""); // token to count
        // All three inputs start empty, so a fresh action has no destination, no token and no text
        // until the editor fills them in.
        this.setValue("kT" , "");
    }

    @Override
    public void execute(StringMap localCache) {
        StateDef sd = null;
        try{
            // A throw and a null result are logged with codes (01) and (02) so the log tells the
            // two cases apart; either way the run ends without storing anything.
            sd = StateDef.fromJson((String) getValue2("kSd"));
        } catch (Exception ignored){
            Logger.getInstance().logError("State System", "Cannot store occurences of text, destination Value cannot be referenced (01)");
            return;
        }

        if(sd == null){
            Logger.getInstance().logError("State System", "Cannot store occurences of text, destination Value cannot be referenced (02)");
            return;
        }

        // Token and text are both resolved against localCache on every run, so either may be built
        // from other values at run time.
        String target = StateManager.resolvePlaceholders((String) getValue2("kIO"), localCache);
        String value = StateManager.resolvePlaceholders((String) getValue2("kT"), localCache);

        // countOccurrences takes the text first and the token second; its result is cast to int
        // before being stored, so a count of 3 is written as "3".
        int count = (int) TextUtils.countOccurrences(value, target);

        storeResult(sd.getStateId(), count + "", localCache);
    }

    /**
     * Only the presence of "$local{" in the id decides the store; every other id is written to
     * StateSystem.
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
            // An empty or unreadable destination leaves sd null, so the chip simply starts with an
            // empty name.
            sd = StateDef.fromJson((String) getValue2("kSd"));
        } catch (Exception ignored){}

        owner = new FormRow(this);

        owner.addLabel(1, Messages.getMessage("StringManipulationGetIndexOfAction.label_value_prefix"));
        String prettyName = "";
        if(sd != null){
            prettyName = sd.getPrettyName();
        }
        // The chip is kept in valueField so the picker callback can rewrite its text after a
        // choice.
        this.valueField = owner.addChipField(2, prettyName, e -> showValuePicker());

        // token to count
        owner.addLabel(2, Messages.getMessage("StringManipulationGetOccurencesAction.label_prefix_to_occurences_of"));
        // Edits write the raw token to "kIO" at once; placeholders are resolved only in execute.
        owner.addTextInput(2, (String) getValue2("kIO"), v -> this.putValue("kIO", (String) v));

        // text to search in
        owner.addLabel(2, Messages.getMessage("StringManipulationGetIndexOfAction.label_prefix_textfield"));
        // The text to search in is stored raw under "kT", in the same way as the token above.
        owner.addTextInput(3, (String) getValue2("kT"), v -> this.putValue("kT", (String) v));



        return owner;
    }

    /**
     * Returns false when no destination is stored or its id differs from source's id, ignoring
     * case, so "Total" and "total" count as the same value.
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

        // The callback stores the picked StateDef as JSON, so its pretty name is available to the
        // next createLabelPane, then updates the chip and calls updateLink after "kSd" already
        // holds the new choice.
        ValuePicker picker = new ValuePicker(400, 400, bg, border, true, (ac) -> {

            var kv = ac.getStateDef().toJson();
            this.putValue("kSd", kv.toString());
            String name = ac.getStateDef().getPrettyName();
            this.valueField.setDisplayText(name);
            this.updateLink(this.link);

        });
        // The 400 by 400 picker is positioned against the chip and owned by the main stage before
        // it is shown.
        ThreadUtils.showCentered(picker, 400, 400, valueField);
        picker.initOwner(MainStage.instance);
        picker.show();
    }

    /**
     * Returns null when "kSd" cannot be parsed, so every caller has to check for null.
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
     * Does nothing when no destination parses or ValueManager has no value for its id, so a stale
     * "kSd" is kept rather than cleared.
     */
    public void refreshTargetValue(){
        StateDef sd = this.getTargetValue();
        if(sd != null){
            // Only the display fields are copied from the current definition; the updated
            // definition is then saved back to "kSd".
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
