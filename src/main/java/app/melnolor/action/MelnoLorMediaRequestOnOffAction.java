/*
 * Sends the stored kO id to the AlvoBexController instance as a media-request on/off command
 * whenever this action runs. The constructor sets the fixed properties and starts kO at 1. The
 * editor pane offers turn-on and turn-off entries and writes the picked id under kO. optionFor
 * rebuilds the labelled item from that id for the pane and for getNameText.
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

public class MelnoLorMediaRequestOnOffAction extends Action2 {
    public static String actionType = "STREAM_ELEMENTS_MEDIA_REQUEST_ACTION";
    /**
     * This set only answers membership questions, so the order of the adds below carries no
     * meaning.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public MelnoLorMediaRequestOnOffAction () {

        // required fields
        setProperty("kActionType", actionType);
        setProperty("kName", "MelnoLor - Media Request ON OFF Action");
        setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_melnolor_media_request"));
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
        // For example, a kO of 1 gives the General.turn_on message followed by " Media Request".
        return optionFor((int)getValue2("kO")).getLabel() + " Media Request";
    }

    @Override
    public void execute(StringMap parametersAvailableDuringRun) {
        // kO is read at execution time and forwarded as is, with no check that it is 1 or 2.
        final int option = (int)getValue2("kO");
        AlvoBexController.getInstance().sendMediaRequestCommand(option);
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        ArrayList<ChoiceItem> dropdownEntries = new ArrayList<>();
        dropdownEntries.add(new ChoiceItem(1, Messages.getMessage(("General.turn_on"))));
        dropdownEntries.add(new ChoiceItem(2, Messages.getMessage(("General.turn_off"))));
        FormRow row = new FormRow(this);
        // The current kO picks the preselected item. Each dropdown entry is a ChoiceItem, so the
        // cast in the listener holds, and only ids 1 or 2 can be written.
        row.addComboBox(1, ChoiceItem.class, optionFor((int)getValue2("kO")),
                dropdownEntries, newValue -> putValue("kO", ((ChoiceItem)newValue).getId()));
        row.addLabel(3, Messages.getMessage("MelnoLorMediaRequestOnOffAction.postfix"));
        return row;
    }

    /**
     * Only 1 maps to turn on. Every other value, including 0 or 3, is shown as turn off with id 2.
     */
    private ChoiceItem optionFor(int value) {
        switch(value) {
            case 1: return new ChoiceItem(1, Messages.getMessage("General.turn_on"));
            default: return new ChoiceItem(2, Messages.getMessage("General.turn_off"));
        }
    }
}
