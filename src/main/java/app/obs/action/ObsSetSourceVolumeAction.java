/*
 * Defines an action that sets an OBS source's volume, with the source name in "kS" and the level
 * in "kV". execute applies "kV" as a linear volume, and onScale applies the caller's scaled value
 * instead. onShow loops on the calling thread, calling adjustVolume with "kV" every 50 ms until
 * onHide clears the shared running flag. The three pane builders share one owner field, so
 * whichever runs first builds the form row, and every later call returns that same row.
 */
package app.obs.action;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.obs2.ObsManager;
import app.obs2.ObsSource;
import app.util.ThreadUtils;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class ObsSetSourceVolumeAction extends Action2 {

    /**
     * Six context codes in which this action may be used; the static block fills the set once, and
     * all instances share it.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(2);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
        IS_ALLOWED_IN.add(6);
    }

    /**
     * Shared by onShow's loop and onHide. As an AtomicBoolean, it lets a clear made on another
     * thread be seen by the looping thread.
     */
    private AtomicBoolean running= new AtomicBoolean(false);

    /**
     * Default constructor for ObsSetSourceVolumeAction.
     * Initializes the action's properties and default values.
     */
    public ObsSetSourceVolumeAction() {
        this.setProperty("kActionType", "OBS_SET_SOURCE_VOLUME_V2_ACTION");
        this.setProperty("kName", "OBS Set Source Volume");
        this.setProperty("kMN", Messages.getMessage("Action.obs_set_source_volume"));

        this.setProperty("kCI",6);
        this.setProperty("kColorIndex",9);
        this.setProperty("kIsEvent", false);
        this.setProperty("kIsEdit", false);
        this.setProperty("kIsOnHoldReady", true);
        this.setProperty("kISC",true);

        this.setProperty("orderNr",28);
        this.setProperty("link_ref", "obs-set-volume-source");

        setValue("kS", "");         //source name
        // The default level of 100 is stored as an Integer; execute, onShow and both sliders read
        // it back with an (int) cast.
        setValue("kV",100);         // set volume

        // Range used when the action is driven by a scaled value
        putValue("kRangeScale",1.0);
        putValue("kRangeStart",0.0);
        putValue("kRangeEnd",100.0);
    }

    @Override
    public void execute(StringMap varMap) {
        String sourceName = (String) getValue2("kS");
        // The stored Integer is unboxed and widened for setVolumeLinear, so 100 becomes 100.0.
        double val=(int) getValue2("kV");
        ObsSource source = ObsManager.getInstance().findSourceOrScene(sourceName);
        source.setVolumeLinear(val);
    }

    @Override
    public void onScale(double scaledValue) {
        String sourceName = (String) getValue2("kS");
        ObsSource source = ObsManager.getInstance().findSourceOrScene(sourceName);
        // The scaled value goes to the source unchanged, with no clamping here.
        source.setVolumeLinear(scaledValue);
    }

    /**
     * Returns the hint key for the selected source.
     */
    @Override
    public String getHint() {
        // Prefix plus source name; for a source named "Mic" this gives "obs_source_volume_Mic".
        return "obs_source_volume_"+(String) getValue2("kS");
    }

    @Override
    public void onHide(){
        // Clearing the flag ends onShow's loop at its next check, within about one 50 ms sleep.
        running.set(false);
        super.onHide();
    }

    @Override
    public void onShow(){
        String sourceName = (String) getValue2("kS");
        // Name and level are read once, so edits made while the loop runs take effect only on the
        // next onShow.
        int sourceValue= (int) getValue2("kV");
        running.set(true);

        // Blocks the caller until onHide clears the flag; each pass looks the source up again and
        // calls adjustVolume with the same value, so super.onShow runs only after the loop ends.
        while(running.get()){
            ObsManager.getInstance().findSourceOrScene(sourceName).adjustVolume(sourceValue);
            ThreadUtils.sleep(50);
        }
        super.onShow();
    }

     public HBox buildVolumeControls(int width, int marginTop, int marginBottom, int radiusTop, int radiusBottom) {
        // The size and radius parameters are never read; if any pane builder has already made
        // owner, that row is returned as it is.
        if (owner != null) {
            return owner;
        }

        owner = new FormRow(this);
        owner.addLabelWithFlag(1, Messages.getMessage("OBSActions.label_set_volume_of_source"), true);
        owner.addListEditor(2, (String) getValue2("kS"), ObsManager.getInstance().getSourceNames(),
                newVal -> {
                    // A null selection leaves the stored source name unchanged.
                    if (newVal != null) {
                        putValue("kS", (String) newVal);
                    }
                });

        owner.addLabelWithFlag(2, Messages.getMessage("OBSActions.set_volume"), true);
        // Absolute level from 0 to 100 in steps of 1, written back to "kV".
        owner.addSlider(2, (int) getValue2("kV"), 0, 100, 1,
                newVal -> putValue("kV", (Integer) newVal));

        owner.addLabelWithFlag(3, "%", true);

        return owner;
    }

    /**
     * Builds the connector-part of the component group.
     * <p>
     * This method is used to select the source whose volume is controlled.
     *
     * @return The connector-part of the component group.
     */
    @Override
    public Pane createConnectorPane() {
        // Shares owner with the other builders, so once any row exists, this method returns that
        // row instead of the source picker.
        if (owner != null) {
            return owner;
        }

        owner = new FormRow(this);
        owner.addLabel(1, Messages.getMessage("OBSActions.label_control_volume_of_source"));

        // The stored name is looked up to preselect the combo box; a pick stores the source's
        // name, not the object.
        ObsSource previous = ObsManager.getInstance().findSourceOrScene((String) getValue2("kS"));
        owner.addComboBox(
                3,
                ObsSource.class,
                previous,
                ObsManager.getInstance().getSources(),
                newVal -> {
                    if (newVal != null) {
                        putValue("kS", ((ObsSource) newVal).getName());
                    }
                }
        );

        return owner;
    }

    /**
     * Builds the extra part of the component group for an action.
     * <p>
     * This method is used to select the source and the volume step.
     *
     * @return The extra part of the component group.
     */
    @Override
    public Pane createExtraPane() {
        // Same owner check as the other builders; this row is built only when no other pane was
        // made first.
        if (owner != null) {
            return owner;
        }

        owner = new FormRow(this);

        // Label: Target of volume
        owner.addLabelWithFlag(1, Messages.getMessage("OBSActions.label_set_volume_of_source"),false);
        // Preselects the stored source. The slider below edits the same "kV" value, here on a -20
        // to 20 range in steps of 1, labelled as an increase.
        ObsSource previous = ObsManager.getInstance().findSourceOrScene((String) getValue2("kS"));

        // Source selection dropdown
        owner.addComboBox(
                2,
                ObsSource.class,
                previous,
                ObsManager.getInstance().getSources(),
                newVal -> {
                    if (newVal != null) {
                        putValue("kS", ((ObsSource) newVal).getName());
                    }
                }
        );

        // Label: Increase volume
        owner.addLabelWithFlag(2, Messages.getMessage("TouchObjectFrame.MenuItem_obs_increase_volume"), true);

        // Volume slider
        owner.addSlider(2, (int) getValue2("kV"), -20, 20, 1,
                newVal -> putValue("kV", (Integer) newVal)
        );

        // Percent label
        owner.addLabelWithFlag(3, "%", true);

        return owner;
    }


    @Override
    public Pane createLabelPane(int width, int marginTop, int marginBottom, int radiusTop, int radiusBottom) {
        // Delegates to buildVolumeControls, which owns the shared-row check.
        return buildVolumeControls(width, marginTop, marginBottom, radiusTop, radiusBottom);
    }
}
