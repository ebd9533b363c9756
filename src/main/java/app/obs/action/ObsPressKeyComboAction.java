/*
 * Stores a key id and four modifier flags as the action's values, edits them through a form row
 * with a key combo box and four checkboxes, and on execute builds a TriggerHotkeyByKeySequence
 * request from them that it passes to sendRequestLater on the ObsManager singleton. The
 * constructor seeds every value (an empty key and all flags 0), so execute and createLabelPane can
 * cast and compare them without null checks. The form callbacks write back through putValue, and
 * execute reads those same values at run time.
 */
package app.obs.action;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.obs.ObsKeys;
import app.obs2.ObsManager;
import app.obs.items.ObsMessage;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class ObsPressKeyComboAction extends Action2 {
    /**
     * The static block below fills this public, mutable set once with the integers 0, 1, 5 and 4.
     */
    public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public ObsPressKeyComboAction() {
        setProperty("kActionType", "OBS_PRESS_KEY_COMBO_ACTION");
        setProperty("kName", Messages.getMessage("ObsAction.title_trigger_hotkey"));
        setProperty("kMN", Messages.getMessage("ObsAction.title_trigger_hotkey"));
        setProperty("kCI", Integer.valueOf(6));
        setProperty("kColorIndex", Integer.valueOf(9));
        setProperty("kIsEvent", Boolean.valueOf(false));
        setProperty("kIsEdit", Boolean.valueOf(false));
        setProperty("kIsOnHoldReady", Boolean.valueOf(false));
        setProperty("link_ref", "obs-trigger-hotkey");
        // Each value starts out set so that the Integer casts and == 1 tests in execute and
        // createLabelPane never meet null; a flag of 1 means held and any other number means not
        // held.
        setValue("kSK", "");
        setValue("kiS", Integer.valueOf(0));
        setValue("kiA", Integer.valueOf(0));
        setValue("kiCT", Integer.valueOf(0));
        setValue("kiCM", Integer.valueOf(0));
    }

    @Override
    public void execute(StringMap variables) {
        String keyId = (String) getValue2("kSK");

        // A flag counts as held only when it equals exactly 1; auto-unboxing the Integer means the
        // stored value must not be null.
        boolean modShift = (Integer) getValue2("kiS") == 1;
        boolean modAlt = (Integer) getValue2("kiA") == 1;
        boolean modControl = (Integer) getValue2("kiCT") == 1;
        boolean modCommand = (Integer) getValue2("kiCM") == 1;

        JSONObject payload = new JSONObject();
        payload.put("keyId", keyId);

        // With no flag held, the payload carries only keyId and no keyModifiers object at all.
        // Example: kiS=1 and kiCT=1 give {"keyId": ..., "keyModifiers": {"shift": true, "control":
        // true}}.
        if (modShift || modAlt || modControl || modCommand) {
            // Only the held modifiers are sent
            JSONObject modifiers = new JSONObject();
            if (modShift) {
                modifiers.put("shift", true);
            }
            if (modAlt) {
                modifiers.put("alt", true);
            }
            if (modControl) {
                modifiers.put("control", true);
            }
            if (modCommand) {
                modifiers.put("command", true);
            }
            payload.put("keyModifiers", modifiers);
        }
        ObsMessage req = new ObsMessage("TriggerHotkeyByKeySequence", payload);
        ObsManager.getInstance().sendRequestLater(req);
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        // The row is built once and cached in owner, and later calls return that same pane, so
        // values changed elsewhere after the first call are not shown in its controls.
        if (owner != null) {
            return owner;
        }

        // Choice ids 0 to 3 match the digits written into selectedChoices and tested in the
        // checkbox callback below.
        ArrayList<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(0,"Shift"));
        items.add(new ChoiceItem(1,"Alt"));
        items.add(new ChoiceItem(2,"Control"));
        items.add(new ChoiceItem(3,"Command (Mac Only)"));

        owner = new FormRow(this);

        owner.addLabel(1, Messages.getMessage("ObsSimulateKeyPressAction.prefix"));
        owner.addStackedComboBox(2, String.class, (String)getValue2("kSK"),
                ObsKeys.HOTKEY,  value -> {
            putValue("kSK", (String) value);
        });
        owner.addLabel(2, Messages.getMessage("ObsSimulateKeyPressAction.label_with_modifiers"));


        boolean modShift = (Integer) getValue2("kiS")==1;
        boolean modAlt = (Integer) getValue2("kiA")==1;
        boolean modControl = (Integer) getValue2("kiCT")==1;
        boolean modCommand = (Integer) getValue2("kiCM")==1;

        // Builds a comma-separated list of checked ids. For example, Shift and Control held gives
        // ",0,2", and replaceFirst strips the leading comma to leave "0,2"; with nothing held the
        // string stays empty.
        String selectedChoices = "";

        if(modShift){selectedChoices+=",0";}
        if(modAlt){selectedChoices+=",1";}
        if(modControl){selectedChoices+=",2";}
        if(modCommand){selectedChoices+=",3";}
        selectedChoices = selectedChoices.replaceFirst(",","");

        // The callback rewrites all four flags from the checked-ids string on every change,
        // setting a flag to 1 when its digit appears and to 0 otherwise. Because the ids are the
        // single digits 0 to 3, a contains test is enough. Example: "1,3" sets kiA and kiCM to 1
        // and kiS and kiCT to 0.
        owner.addCheckBoxes(3, items, selectedChoices, value -> {
            String checkedChoices = (String) value;
            if(checkedChoices.contains("0")){
                putValue("kiS", Integer.valueOf(1));
            }else{
                putValue("kiS", Integer.valueOf(0));
            }
            if(checkedChoices.contains("1")){
                putValue("kiA", Integer.valueOf(1));
            }else{
                putValue("kiA", Integer.valueOf(0));
            }
            if(checkedChoices.contains("2")){
                putValue("kiCT", Integer.valueOf(1));
            }else{
                putValue("kiCT", Integer.valueOf(0));
            }
            if(checkedChoices.contains("3")){
                putValue("kiCM", Integer.valueOf(1));
            }else{
                putValue("kiCM", Integer.valueOf(0));
            }
        });

        return owner;
    }
}
