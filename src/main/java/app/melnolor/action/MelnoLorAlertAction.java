/*
 * Sends a chosen alert setting to the AlvoBexController instance whenever this action runs. The
 * constructor fills the fixed properties and starts kO at 1. The editor pane offers five ids and
 * writes the picked one under kO. optionFor turns a stored id back into a labelled ChoiceItem for
 * both the pane and getNameText.
 */
package app.melnolor.action;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.alvobex.AlvoBexController;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class MelnoLorAlertAction extends Action2 {
    public static String actionType = "STREAM_ELEMENTS_ALERT_ACTION";
    /**
     * This set only answers membership questions, so the order of the adds below means nothing.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public MelnoLorAlertAction() {

        // required fields
        setProperty("kActionType", actionType);
        setProperty("kName", "MelnoLor - Alert Action");
        setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_melnolor_alert"));
        setProperty("kCI", 18);
        setProperty("kColorIndex", 14);
        setProperty("kIsEvent", false);
        setProperty("kIsEdit", false);
        setProperty("kIsOnHoldReady", false);

        // custom settings
        setValue("kO", 1);
    }

    @Override
    public String getNameText(int arrayIndex) {
        // For example, a kO of 3 gives "Set Alerts to " followed by the General_pause message.
        return "Set Alerts to " + optionFor((int)getValue2("kO")).getLabel();
    }

    @Override
    public void execute(StringMap parametersAvailableDuringRun) {
        // kO is read at execution time rather than in the constructor, and the id is passed on
        // without a range check.
        final int option = (int)getValue2("kO");
        AlvoBexController.getInstance().sendAlertCommand(option);
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        ArrayList<ChoiceItem> dropdownEntries = new ArrayList<>();
        dropdownEntries.add(new ChoiceItem(1, Messages.getMessage(("General.mute"))));
        dropdownEntries.add(new ChoiceItem(2, Messages.getMessage(("General.unmute"))));
        dropdownEntries.add(new ChoiceItem(3, Messages.getMessage(("General_pause"))));
        dropdownEntries.add(new ChoiceItem(4, Messages.getMessage(("General_play"))));
        dropdownEntries.add(new ChoiceItem(5, Messages.getMessage(("General_skip"))));
        FormRow row = new FormRow(this);
        // The preselected item comes from optionFor on the current kO. Every entry is a
        // ChoiceItem, so the cast in the listener always holds.
        row.addComboBox(1, ChoiceItem.class, optionFor((int)getValue2("kO")),
                dropdownEntries, newValue -> putValue("kO", ((ChoiceItem)newValue).getId()));
        row.addLabel(3, Messages.getMessage("MelnoLorAlertAction.alert_postfix"));
        return row;
    }

    /**
     * Ids 1 to 4 get their own labels. Any other value, such as 0 or 9, falls to the default and
     * shows as id 5, while execute still sends the raw value.
     */
    private ChoiceItem optionFor(int value) {
        switch(value) {
            case 1: return new ChoiceItem(1, Messages.getMessage("General.mute"));
            case 2: return new ChoiceItem(2, Messages.getMessage("General.unmute"));
            case 3: return new ChoiceItem(3, Messages.getMessage("General_pause"));
            case 4: return new ChoiceItem(4, Messages.getMessage("General_play"));
            default: return new ChoiceItem(5, Messages.getMessage("General_skip"));
        }
    }


}
