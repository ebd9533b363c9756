/*
 * Copies the system clipboard's content as text into a chosen Value, either a "$local{" entry of
 * the data context or a global state. execute hands the clipboard read to the JavaFX application
 * thread with Platform.runLater. It then polls contentReady until that task has filled
 * clipboardText. The destination is stored as StateDef JSON under "kV", written by the picker and
 * setTargetValue and parsed back by execute, the label pane, getNodes and getTargetValue.
 */
package app.actions3;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.core.state.StateSystem;
import app.core.theme.ThemeColors;
import app.core.ui.DropdownField;
import app.folders.menu.ValueManager;
import app.state.StateDef;
import app.customstate.ui.ValuePicker;
import app.frames.Messages;
import app.main.MainStage;
import app.util.Colors;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.input.Clipboard;
import javafx.scene.layout.Pane;

public class ClipboardToValueAction extends Action2 {
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Chip of the most recently built label pane; both the picker callback and the dialog
     * placement use it.
     */
    private DropdownField valueControl = null;

    /**
     * Handshake between execute and its runLater task: false while the read is pending, true once
     * clipboardText holds the result.
     */
    private AtomicBoolean contentReady = new AtomicBoolean(false);
    private String clipboardText = "";

    public ClipboardToValueAction() {
        setProperty("kActionType", "CLIPBOARD_TO_VALUE_ACTION");
        setProperty("kName", Messages.getMessage("TouchObjectFrame.MenuItem_value_from_to_clipboard"));
        setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_value_from_to_clipboard"));
        setProperty("kCI", 5002);
        setProperty("kColorIndex", 2);
        setProperty("kIsEvent", false);
        setProperty("kIsEdit", false);
        setProperty("kIsOnHoldReady", false);
        setProperty("link_ref", "clipboard_to_value");
        // Parts
        setValue("kV", "");
    }

    /**
     * Always returns the same fixed text, whatever the width or the selected Value.
     */
    @Override
    public String getNameText(int buttonWidth) {
        return "Clipboard to Value";
    }

    @Override
    public void execute(StringMap dataContext) {
        StateDef destinationState = null;
        // Get the target value
        try {
            destinationState = StateDef.fromJson((String) getValue2("kV"));
        } catch (Exception e) {
            Logger.getInstance().logError("State System", "Cannot write clipboard content to an not existing Value (01)");
            return;
        }
        if (destinationState == null) {
            Logger.getInstance().logError("State System", "Cannot write clipboard content to an not existing Value (02)");
            return;
        }

        // Reset before posting the task, so the wait loop cannot return early on a true left by a
        // previous run.
        contentReady.set(false);
        Platform.runLater(() -> {
            // Get content
            Clipboard clipboard = Clipboard.getSystemClipboard();
            // The first non-null format wins, in the order plain string, RTF, HTML, URL. If all
            // four are null, clipboardText stays null and the error branch below runs.
            clipboardText = clipboard.getString();
            if (clipboardText == null) clipboardText = clipboard.getRtf();
            if (clipboardText == null) clipboardText = clipboard.getHtml();
            if (clipboardText == null) clipboardText = clipboard.getUrl();
            contentReady.set(true);
        });

        // JavaFX allows clipboard access only on its application thread, so this thread waits,
        // calling ThreadUtils.sleep(10) between checks of the flag.
        while (contentReady.get() == false) {
            app.util.ThreadUtils.sleep(10);
        }

        if (clipboardText != null) {
            // Ids containing "$local{" go to the data context, which is a fresh map when none was
            // passed. All other ids are written through setState without first checking that the
            // state exists.
            if (destinationState.getStateId().contains("$local{")) {
                if (dataContext == null) {
                    dataContext = new StringMap();
                }
                dataContext.store(destinationState.getStateId(), clipboardText);
            } else {
                StateSystem.getInstance().setState(destinationState.getStateId(), clipboardText);
            }
        } else {
            Logger.getInstance().logError("Actions", "Clipboard is empty, cannot store anything in the assigned Value.");
        }
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        StateDef value = null;
        try {
            value = StateDef.fromJson((String) getValue2("kV"));
        } catch (Exception e) {}
        // A new FormRow is built on every call, and valueControl is repointed to the newest chip.
        FormRow form = new FormRow(this);
        form.addLabel(1, Messages.getMessage("ClipboardToValueAction.prefix"));
        String label = "";
        if (value != null) {
            label = value.getPrettyName();
        }
        valueControl = form.addChipField(3, label, change -> { openValuePicker(); });
        return form;
    }

    /**
     * Blank or null "kV" gives false and a case-insensitive state id match gives true. Any
     * exception while parsing or comparing also gives true.
     */
    public boolean getNodes(StateDef value) {
        StateDef v = null;
        try {
            String v_id = (String) getValue2("kV");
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

    private void openValuePicker() {
        // Setup the dialog
        String color = Colors.fromFxColor(ThemeColors.getPrimary((int) getProperty("kColorIndex")));
        String lightColor = Colors.fromFxColor(ThemeColors.getSecondary((int) getProperty("kColorIndex")));
        ValuePicker dialog = new ValuePicker(400, 400, color, lightColor,true, it -> {
            // Store value
            putValue("kV", it.getStateDef().toJson().toString());
            // Display the name string in the UI
            String displayName = it.getStateDef().getPrettyName();
            valueControl.setDisplayText(displayName);
            // Mark for saving
            updateLink(link);
        });
        // Places the picker at the chip's left edge in screen coordinates, 28 pixels below the
        // chip's top.
        Bounds controlBounds = valueControl.getBoundsInLocal();
        Bounds controlBoundsToScreen = valueControl.localToScreen(controlBounds);
        dialog.setX(controlBoundsToScreen.getMinX());
        dialog.setY(controlBoundsToScreen.getMinY()+28);
        dialog.initOwner(MainStage.instance);
        dialog.show();
    }

    public StateDef getTargetValue() {
        try {
            return StateDef.fromJson((String) getValue2("kV"));
        } catch (Exception e) {
            return null;
        }
    }

    public void setTargetValue(StateDef stateDef) {
        putValue("kV", stateDef.toJson().toString());
    }

    /**
     * Copies name, type and default from ValueManager onto the parsed target and rewrites "kV".
     * Nothing changes when parsing fails or ValueManager does not know the id.
     */
    public void refreshValue() {
        StateDef selectedValue = getTargetValue();
        if (selectedValue != null) {
            StateDef newValue = ValueManager.getInstance().getValueById(selectedValue.getStateId());
            if (newValue != null) {
                selectedValue.setPrettyName(newValue.getPrettyName());
                selectedValue.setType(newValue.getType());
                selectedValue.setDefaultValue(newValue.getDefaultValue());
                setTargetValue(selectedValue);
            }
        }
    }

}
