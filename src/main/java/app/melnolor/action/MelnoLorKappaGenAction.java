/*
 * Sends the stored kO id to the AlvoBexController instance as the KappaGen size whenever this
 * action runs. The constructor sets the fixed properties and starts kO at 1. The editor pane
 * offers four sized options and writes the picked id under kO. optionFor maps a stored id back to
 * a labelled item for both the pane and getNameText.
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

public class MelnoLorKappaGenAction extends Action2 {
    public static String actionType = "STREAM_ELEMENTS_KAPPA_GEN_ACTION";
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

    public MelnoLorKappaGenAction() {

        // required fields
        setProperty("kActionType", actionType);
        setProperty("kName", "MelnoLor - KappaGen Action");
        setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_melnolor_kappagen"));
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
        // For example, a kO of 2 gives "KappaGen " plus the option_medium message.
        return "KappaGen " + optionFor((int)getValue2("kO")).getLabel();
    }

    @Override
    public void execute(StringMap parametersAvailableDuringRun) {
        // kO is read fresh on each run and goes out as the size argument unchanged.
        final int size = (int)getValue2("kO");
        AlvoBexController.getInstance().sendKappagenCommand(size);
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        ArrayList<ChoiceItem> dropdownEntries = new ArrayList<>();
        dropdownEntries.add(new ChoiceItem(1, Messages.getMessage(("MelnoLorKappaGenAction.option_small"))));
        dropdownEntries.add(new ChoiceItem(2, Messages.getMessage(("MelnoLorKappaGenAction.option_medium"))));
        dropdownEntries.add(new ChoiceItem(3, Messages.getMessage(("MelnoLorKappaGenAction.option_large"))));
        dropdownEntries.add(new ChoiceItem(4, Messages.getMessage(("MelnoLorKappaGenAction.option_huge"))));
        FormRow row = new FormRow(this);
        row.addLabel(1, Messages.getMessage("MelnoLorKappaGenAction.prefix"));
        // Preselection comes from optionFor on kO. The listener stores the chosen entry's id,
        // which is always 1 to 4 because those are the only ids listed.
        row.addComboBox(3, ChoiceItem.class, optionFor((int)getValue2("kO")),
                dropdownEntries, newValue -> putValue("kO", ((ChoiceItem)newValue).getId()));
        return row;
    }

    /**
     * Ids 1 to 3 get their own labels. Anything else, such as 0 or 7, falls through to the huge
     * option with id 4.
     */
    private ChoiceItem optionFor(int value) {
        switch(value) {
            case 1: return new ChoiceItem(1, Messages.getMessage("MelnoLorKappaGenAction.option_small"));
            case 2: return new ChoiceItem(2, Messages.getMessage("MelnoLorKappaGenAction.option_medium"));
            case 3: return new ChoiceItem(3, Messages.getMessage("MelnoLorKappaGenAction.option_large"));
            default: return new ChoiceItem(4, Messages.getMessage("MelnoLorKappaGenAction.option_huge"));
        }
    }
}
