/*
 * Keeps an off/on choice under "kV" (0 off, any other value on) and sends it to the XSplit
 * controller's noise suppression switch. execute and onShow post the stored choice, while onHide
 * posts its reverse, so a show followed by a hide applies the choice and then undoes it. buildNode
 * and createExtraPane each build a form row with an off/on combo box that writes the picked item's
 * id into "kV". The two rows differ only in the trailing label, and both use the cached owner row.
 */
package app.xsplit.action;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.xsplit.XSplitController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

/**
 * Action that turns XSplit noise suppression on or off
 */
public class NoiseSuppressionAction
        extends Action2 {

    /**
     * Integer codes filled once in the static block; a HashSet keeps no order, so the order of the
     * add calls has no effect.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN;
    static {
        IS_ALLOWED_IN = new HashSet<>();
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(2);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public NoiseSuppressionAction() {
        this.setProperty("kActionType", "XSPLIT_SET_NOISE_SUPPRESSION_ACTION");
        this.setProperty("kName", "XSplit Noise Suppression");
        this.setProperty("kMN", Messages.getMessage("Action.xsplit_set_noise_suppression"));
        this.setProperty("kCI", Integer.valueOf(8));
        this.setProperty("kColorIndex", Integer.valueOf(18));
        this.setProperty("kIsEvent", Boolean.valueOf(false));
        this.setProperty("kIsEdit", Boolean.valueOf(false));
        this.setProperty("kIsOnHoldReady", Boolean.valueOf(true));
        this.setProperty("kISC", Boolean.valueOf(false));
        this.setProperty("link_ref", "xsplit-set-noise-suppression");
        // Starts at 0, so a new action means off until the user picks on.
        this.setValue("kV", Integer.valueOf(0));
    }

    @Override
    public void execute(StringMap stringMap) {
        int value = (int)getValue2("kV");
        XSplitController.getInstance().postNoiseSuppression(value != 0);
    }

    @Override
    public void onHide() {
        int value = (int)getValue2("kV");
        // With "kV" at 1 this sends false, and with 0 it sends true.
        XSplitController.getInstance().postNoiseSuppression(value == 0);
        super.onHide();
    }

    @Override
    public void onShow() {
        int value = (int)getValue2("kV");
        XSplitController.getInstance().postNoiseSuppression(value != 0);
        super.onShow();
    }

    public HBox buildNode(int w, int marginTop, int marginBottom, int r, int extra) {
        // Returns whatever row owner already holds, including one built by createExtraPane, so the
        // second builder called adds nothing and its label never shows.
        if (owner != null) return owner;
        ArrayList<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(0, Messages.getMessage("General.turn_off")));
        items.add(new ChoiceItem(1, Messages.getMessage("General.turn_on")));

        owner = new FormRow(this);
        owner.addComboBox(1, ChoiceItem.class, toOption((int)getValue2("kV")), items, (o) -> {
            putValue("kV", ((ChoiceItem)o).getId());
        });
        owner.addLabelWithFlag(3,Messages.getMessage("XSplit.label_switch_noise_suppression_enabled_postfix"),true);
        return owner;
    }

    @Override
    public Pane createExtraPane() {
        if (owner != null) return owner;
        ArrayList<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(0, Messages.getMessage("General.turn_off")));
        items.add(new ChoiceItem(1, Messages.getMessage("General.turn_on")));

        owner = new FormRow(this);
        owner.addComboBox(1, ChoiceItem.class, toOption((int)getValue2("kV")), items, (o) -> {
            putValue("kV", ((ChoiceItem)o).getId());
        });
        owner.addLabelWithFlag(3,Messages.getMessage("XSplit.label_switch_on_hold_noise_suppression_enabled_postfix"),true);
        return owner;
    }


    /**
     * Gives the preselected item for a stored value: 1 gives an item with id 1, while 0 and every
     * other value give one with id 2.
     */
    private ChoiceItem toOption(int mode) {
        switch (mode) {

            case 1:
                return new ChoiceItem(1,Messages.getMessage("General.turn_on"));
            case 0:
                return new ChoiceItem(2,Messages.getMessage("General.turn_off"));
        }
        return new ChoiceItem(2,Messages.getMessage("General.turn_off"));
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        return buildNode(w, marginTop, marginBottom, r, extra);
    }

}
