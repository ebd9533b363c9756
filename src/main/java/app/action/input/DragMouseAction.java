package app.action.input;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.util.MouseUtils;
import app.util.StateManager;

import java.util.HashSet;

import javafx.application.Platform;
import javafx.scene.layout.Pane;

/**
 * Drags the mouse with the primary button down from the current pointer position by (kX, kY)
 * pixels over kD milliseconds.
 */
public class DragMouseAction extends Action2 {

    public static String actionType = "DRAG_MOUSE_ACTION";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static{
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public DragMouseAction(){
        super();

        setProperty("kActionType", actionType);
        setProperty("kName", "Drag Mouse");
        setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_drag_mouse"));
        setProperty("kCI", 3002);
        setProperty("kColorIndex", 4);
        setProperty("kIsEvent", false);
        setProperty("kIsEdit", false);
        setProperty("kIsOnHoldReady", false);
        setProperty("link_ref", "drag_mouse");
        setValue("kX", "0");
        setValue("kY", "0");
        setValue("kD", "500");
    }

    @Override
    public void execute(StringMap variables) {
        int x, y, duration;
        try {
            x = Integer.parseInt(StateManager.resolvePlaceholders((String)getValue2("kX"), variables));
            y = Integer.parseInt(StateManager.resolvePlaceholders((String)getValue2("kY"), variables));
            duration = Integer.parseInt(StateManager.resolvePlaceholders((String)getValue2("kD"), variables));
        } catch (Exception ex) {
            Logger.getInstance().logError("Actions", "Cannot drag mouse by a non-number distance or duration. ");
            return;
        }
        Platform.runLater(() -> {
            MouseUtils.dragMouseSmoothly(x, y, duration);
        });
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {

        FormRow pane = new FormRow(this);

        pane.addLabel(1, Messages.getMessage("DragMouseAction.label_distance_prefix"));
        pane.addTextInput(2, (String)getValue2("kX"), (v)->{
            putValue("kX", (String)v);
        });
        pane.addTextInput(2, (String)getValue2("kY"), (v)->{
            putValue("kY", (String)v);
        });
        pane.addLabel(2, Messages.getMessage("DragMouseAction.label_duration_prefix"));
        pane.addTextInput(3, (String)getValue2("kD"), (v)->{
            putValue("kD", (String)v);
        });

        return pane;
    }
}
