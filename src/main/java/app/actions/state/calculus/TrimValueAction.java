/*
 * Trims leading and trailing whitespace from the text held in one chosen Value. That Value is
 * either a global state or a "$local{" entry of the run's data context. The destination is kept as
 * StateDef JSON under "kSd": the picker callback and setDestination write it, and execute,
 * getDestination, getNodes and the label pane parse it back with StateDef.fromJson. The label pane
 * is built once and cached in owner, so its chip field stays the one the picker callback updates.
 */
package app.actions.state.calculus;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.core.state.StateHolder;
import app.core.state.StateSystem;
import app.core.theme.ThemeColors;
import app.core.ui.DropdownField;
import app.folders.menu.ValueManager;
import app.state.StateDef;
import app.customstate.ui.ValuePicker;
import app.frames.Messages;
import app.main.MainStage;
import app.util.Colors;
import app.util.ThreadUtils;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class TrimValueAction extends Action2 {
    public static String actionType = "VALUES_MANIPULATION_TRIM_ACTION";
    /**
     * Fixed set of four integer codes, filled once when the class loads.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    // Controls

    private DropdownField valueControl = null;

    public TrimValueAction() {
        setProperty("kActionType", TrimValueAction.actionType);
        setProperty("kName", "Trim Value");
        setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_value_trim"));
        setProperty("kCI", 17003);
        setProperty("kColorIndex", 1);
        setProperty("kIsEvent", false);
        setProperty("kIsEdit", false);
        setProperty("kIsOnHoldReady", false);
        setProperty("link_ref", "values-text-trim");
        // Parts
        setValue("kSd", "");
    }

    @Override
    public void execute(StringMap dataContext) {
        StateDef destinationState = null;
        // Get the destination value
        try {
            // A parse failure and a null result are logged with different codes (01 and 02), so
            // the log shows which case stopped the run.
            destinationState = StateDef.fromJson((String) getValue2("kSd"));
        } catch (Exception e) {
            Logger.getInstance().logError("State System", "Cannot trim the Value, destination Value cannot be referenced (01)");
            return;
        }
        if (destinationState == null) {
            Logger.getInstance().logError("State System", "Cannot trim the Value, destination Value cannot be referenced (02)");
            return;
        }

        // A state registered in StateSystem is handled first. Its current value is read as a
        // String and trimmed, so "  hello " becomes "hello", then written back through setState.
        StateHolder holder = StateSystem.getInstance().getState(destinationState.getStateId());
        if (holder != null) {
            String startValue = (String) holder.getValue();
            StateSystem.getInstance().setState(destinationState.getStateId(), startValue.trim());
        } else if (destinationState.getStateId().contains("$local{")) {

            // Only ids unknown to StateSystem that contain "$local{" reach here and are read from
            // and stored into dataContext. A null context is replaced by a fresh map so get and
            // store have a target.
            if (dataContext == null) {
                dataContext = new StringMap();
            }

            String startValue = dataContext.get(destinationState.getStateId());
            dataContext.store(destinationState.getStateId(), startValue.trim());
        } else {
            Logger.getInstance().logError("Logic", "Could not trim Value as the id did not exist.");
        }
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        // The row is built once and reused, so later calls return the same pane and valueControl
        // keeps pointing to the chip on screen.
        if (owner != null) {
            return owner;
        }
        StateDef value = null;
        // An unparsable destination is ignored here, and the chip then shows an empty label.
        try {
            value = StateDef.fromJson((String) getValue2("kSd"));
        } catch (Exception e) {}
        owner = new FormRow(this);
        owner.addLabel(1, Messages.getMessage("StringManipulationTrimAction.label_value_prefix"));
        String label = "";
        if (value != null) {
            label = value.getPrettyName();
        }
        valueControl = owner.addChipField(2, label, change -> { openValuePicker(); });
        return owner;
    }

    /**
     * Tells whether this action's destination has the same state id as value, compared without
     * case. A null or blank "kSd" gives false, while any exception during parsing or comparison
     * gives true.
     */
    public boolean getNodes(StateDef value) {
        StateDef v = null;
        try {
            String v_id = (String) getValue2("kSd");
            if (v_id == null || v_id.isBlank()) {
                return false;
            }
            v = StateDef.fromJson(v_id);
            if (v.getStateId().equalsIgnoreCase(value.getStateId())) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Opens a ValuePicker themed from the primary and secondary colors of kColorIndex and placed
     * next to valueControl. Choosing a Value stores its JSON, shows its pretty name on the chip
     * and calls updateLink(link), so createLabelPane must have set valueControl first.
     */
    private void openValuePicker() {
        // Setup the dialog
        String color = Colors.fromFxColor(ThemeColors.getPrimary((int) getProperty("kColorIndex")));
        String lightColor = Colors.fromFxColor(ThemeColors.getSecondary((int) getProperty("kColorIndex")));
        ValuePicker dialog = new ValuePicker(400, 400, color, lightColor, true, it -> {
            // Store value
            putValue("kSd", it.getStateDef().toJson().toString());
            // Display the name string in the UI
            String displayName = it.getStateDef().getPrettyName();
            valueControl.setDisplayText(displayName);
            // Mark for saving
            updateLink(link);
        });
        ThreadUtils.positionWindow(dialog, 400, 400, valueControl);
        dialog.initOwner(MainStage.instance);
        dialog.show();
    }

    /**
     * Returns null instead of throwing when "kSd" cannot be parsed.
     */
    public StateDef getDestination() {
        try {
            return StateDef.fromJson((String) getValue2("kSd"));
        } catch (Exception e) {
            return null;
        }
    }

    public void setDestination(StateDef stateDef) {
        putValue("kSd", stateDef.toJson().toString());
    }

    /**
     * Copies the current name, type and default from ValueManager onto the parsed destination.
     * That object is then written back to "kSd", so the stored JSON follows the current Value.
     */
    public void refreshValue() {
        StateDef selectedValue = getDestination();
        // Nothing changes when the destination cannot be parsed or ValueManager no longer knows
        // its id; the old JSON then stays in place.
        if (selectedValue != null) {
            StateDef newValue = ValueManager.getInstance().getValueById(selectedValue.getStateId());
            if (newValue != null) {
                selectedValue.setPrettyName(newValue.getPrettyName());
                selectedValue.setType(newValue.getType());
                selectedValue.setDefaultValue(newValue.getDefaultValue());
                setDestination(selectedValue);
            }
        }
    }

}
