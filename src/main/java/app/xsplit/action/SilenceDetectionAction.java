/*
 * Keeps an off/on choice under "kV" (0 off, any other value on) and forwards it to the XSplit
 * controller's silence detection switch. execute and onShow post the stored choice, and onHide
 * posts its opposite, so showing and then hiding the action sets the switch and reverts it.
 * buildNode and createExtraPane build the same off/on combo box row, differing only in the
 * trailing label, and both reuse the cached owner row.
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
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class SilenceDetectionAction
        extends Action2 {
    /**
     * Filled once in the static block; as a HashSet it ignores the order of the add calls.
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

    private AtomicBoolean holding = new AtomicBoolean(false);


    public SilenceDetectionAction() {
        this.setProperty("kActionType", "XSPLIT_SET_SILENCE_DETECTION_ACTION");
        this.setProperty("kName", "XSplit Silence Detection");
        this.setProperty("kMN", Messages.getMessage("Action.xsplit_set_silence_detection"));
        this.setProperty("kCI", Integer.valueOf(8));
        this.setProperty("kColorIndex", Integer.valueOf(18));
        this.setProperty("kIsEvent", Boolean.valueOf(false));
        this.setProperty("kIsEdit", Boolean.valueOf(false));
        this.setProperty("kIsOnHoldReady", Boolean.valueOf(true));
        this.setProperty("kISC", Boolean.valueOf(false));
        this.setProperty("link_ref", "xsplit-set-silence-detection");
        // Defaults to 0, so the action reads as off until changed.
        this.setValue("kV", Integer.valueOf(0));

    }

    @Override
    public void execute(StringMap stringMap) {
        int value = (int)getValue2("kV");
        XSplitController.getInstance().postSilenceDetection(value != 0);
    }

    @Override
    public void onHide() {
        int value = (int)getValue2("kV");
        // Sends the inverse of the stored choice: 0 posts true and 1 posts false.
        XSplitController.getInstance().postSilenceDetection(value == 0);
        super.onHide();
    }

    @Override
    public void onShow() {
        int value = (int)getValue2("kV");
        XSplitController.getInstance().postSilenceDetection(value != 0);
        super.onShow();
    }

    public HBox buildNode(int w, int marginTop, int marginBottom, int r, int extra) {
        // A row already in owner is returned as is, even if createExtraPane built it, so this
        // label is added only when buildNode runs first.
        if (owner != null) return owner;
        ArrayList<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(0, Messages.getMessage("General.turn_off")));
        items.add(new ChoiceItem(1, Messages.getMessage("General.turn_on")));

        owner = new FormRow(this);
        // Picking an item stores its id, 0 or 1, replacing "kV"; toOption supplies the preselected
        // item.
        owner.addComboBox(1, ChoiceItem.class, toOption((int)getValue2("kV")), items, (o) -> {
            putValue("kV", ((ChoiceItem)o).getId());
        });
        owner.addLabelWithFlag(3,Messages.getMessage("XSplit.label_switch_silence_detection_enabled_postfix"),true);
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
        owner.addLabelWithFlag(3,Messages.getMessage("XSplit.label_switch_on_hold_silence_detection_enabled_postfix"),true);
        return owner;
    }


    /**
     * Returns an item with id 1 for 1; for 0 or any other value it returns an item with id 2,
     * labelled off.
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
