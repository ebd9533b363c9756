/*
 * Stores a speaker volume under "kV", starting at 100, and sends it to the XSplit controller's
 * speaker volume setting when run. onShow sets the holding flag and polls it every 50 ms,
 * returning only after onHide clears the flag from another thread, and then calls the parent
 * onShow. Three builders share the cached owner row: buildNode offers a 0 to 100 slider,
 * createExtraPane a -20 to 20 slider, and createConnectorPane a label only. Whichever builder runs
 * first decides the row.
 */
package app.xsplit.action;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.util.ThreadUtils;
import app.xsplit.XSplitController;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class SpeakerVolumeAction
        extends Action2 {
    public static final HashSet<Integer> IS_ALLOWED_IN;
    static {
        IS_ALLOWED_IN = new HashSet<>();
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Atomic so that the clear made in onHide is seen by the loop in onShow running on another
     * thread.
     */
    private AtomicBoolean holding = new AtomicBoolean(false);

    public SpeakerVolumeAction() {
        this.setProperty("kActionType", "XSPLIT_SET_VOLUME_ACTION");
        this.setProperty("kName", "XSplit Speaker Volume");
        this.setProperty("kMN", Messages.getMessage("Action.xsplit_set_volume_default_speaker"));
        this.setProperty("kCI", Integer.valueOf(8));
        this.setProperty("kColorIndex", Integer.valueOf(18));
        this.setProperty("kIsEvent", Boolean.valueOf(false));
        this.setProperty("kIsEdit", Boolean.valueOf(false));
        this.setProperty("kIsOnHoldReady", Boolean.valueOf(false));
        this.setProperty("kISC", Boolean.valueOf(false));
        this.setProperty("link_ref", "xsplit-set-volume-main-speaker");
        this.setValue("kV", Integer.valueOf(100));

    }

    @Override
    public void execute(StringMap stringMap) {
        int value = (int)getValue2("kV");
        // The stored integer is sent unchanged, so a value set through the -20 to 20 slider is
        // posted as that number, for example -5.
        XSplitController.getInstance().postSpeakerVolume(value);
    }

    @Override
    public String getHint() {
        return "xsplit_speaker_volume_";
    }

    @Override
    public void onHide() {
        holding.set(false);
        super.onHide();
    }

    @Override
    public void onShow() {
        int grade = (int)getValue2("kV");
        holding.set(true);
        // blocks until onHide releases the hold
        while (holding.get()) {
            ThreadUtils.sleep(50L);
        }
        super.onShow();
    }

    public HBox buildNode(int w, int marginTop, int marginBottom, int r, int extra) {
       // If createExtraPane or createConnectorPane ran first, their row is returned and no 0 to
       // 100 slider is added.
       if (owner != null) return owner;
        owner = new FormRow(this);
        owner.addLabelWithFlag(1,Messages.getMessage("XSplit.label_set_volume_of_default_speaker"),true);
        owner.addSlider(2,(int)getValue2("kV"),0,100,1,(val) -> {
            // Slider values are cast to int, which drops any fraction, so 42.7 becomes 42.
            putValue("kV",(int)val);

        });
        owner.addLabelWithFlag(3,"%",true);
        return owner;
    }

    @Override
    public Pane createConnectorPane() {
        if (owner != null) return owner;
        owner = new FormRow(this);
        owner.addLabelWithFlag(4,Messages.getMessage("XSplit.label_control_volume_of_default_speaker"),true);
        return owner;
    }

    @Override
    public Pane createExtraPane() {
        if (owner != null) return owner;
        owner = new FormRow(this);
        owner.addLabelWithFlag(1,Messages.getMessage("XSplit.label_increase_volume_of_default_speaker"),true);
        owner.addSlider(2,(int)getValue2("kV"),-20,20,1,(val) -> {
            putValue("kV",(int)val);

        });
        owner.addLabelWithFlag(3,"%",true);
        return owner;
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        return buildNode(w, marginTop, marginBottom, r, extra);
    }
}
