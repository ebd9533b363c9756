/*
 * Sends the stored kV number to the AlvoBexController instance as a volume command whenever this
 * action runs. The constructor sets the fixed properties and starts kV at 0. The editor pane binds
 * a slider to kV, and getNameText echoes the same number.
 */
package app.melnolor.action;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.alvobex.AlvoBexController;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class MelnoLorChangeVolumeAction  extends Action2 {
    public static String actionType = "STREAM_ELEMENTS_CHANGE_VOLUME_ACTION";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public MelnoLorChangeVolumeAction() {

        // required fields
        setProperty("kActionType", actionType);
        setProperty("kName", "MelnoLor - Change Volume Action");
        setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_melnolor_change_volume"));
        setProperty("kCI", 18);
        setProperty("kColorIndex", 14);
        setProperty("kIsEvent", false);
        setProperty("kIsEdit", false);
        setProperty("kIsOnHoldReady", false);

        // custom settings
        setValue("kV", 0);
    }

    @Override
    public String getNameText(int arrayIndex) {
        // A kV of -10, for example, yields "Change SE.Live Volume with -10%".
        return "Change SE.Live Volume with " + (int)getValue2("kV") + "%";
    }

    @Override
    public void execute(StringMap parametersAvailableDuringRun) {
        // The number is read at execution time and sent as stored, with no range check here.
        final int value = (int)getValue2("kV");
        AlvoBexController.getInstance().sendMediaRequestVolumeCommand(value);
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        FormRow row = new FormRow(this);
        row.addLabel(1, Messages.getMessage("MelnoLorChangeVolume.prefix"));
        // The slider moves in whole steps from -30 to 30 and starts at the current kV. Each change
        // is written straight under kV.
        row.addSlider(3, (int)getValue2("kV"), -30, 30, 1, newValue -> putValue("kV", newValue));
        return row;
    }

}
