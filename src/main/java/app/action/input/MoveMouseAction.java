/*
 * Defines an action that moves the mouse pointer to a position given by two text values, either to
 * that exact point or by that offset. The constructor sets the action's properties and default
 * values; execute reads kX, kY and kM, resolves placeholders against the passed variables, parses
 * integers and schedules the move on the JavaFX thread. createLabelPane builds an edit row whose
 * inputs write back into those same three values, so the next execute sees the edits.
 */
package app.action.input;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.util.MouseUtils;
import app.util.StateManager;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.scene.layout.Pane;

public class MoveMouseAction extends Action2 {

    public static String ACTION_TYPE = "MOVE_MOUSE_ACTION";
    /**
     * Filled once by the static block below with 0, 1, 5 and 4; the reference is final but the
     * set's contents can still change.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static{
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public MoveMouseAction(){
        super();

        setProperty("kActionType", ACTION_TYPE);
        setProperty("kName", "Move Mouse");
        setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_move_mouse"));
        setProperty("kCI", 3002);
        setProperty("kColorIndex", 4);
        setProperty("kIsEvent", false);
        setProperty("kIsEdit", false);
        setProperty("kIsOnHoldReady", false);
        setProperty("link_ref", "move_mouse");
        // Coordinates are stored as strings rather than numbers so they can hold placeholders that
        // are resolved when the action runs; kM 0 selects the absolute method.
        setValue("kX", "0");
        setValue("kY", "0");
        setValue("kM", 0);
    }

    @Override
    public void execute(StringMap variables) {

        // x is checked before y, so when both are missing only the x error is logged.
        String xs = (String)getValue2("kX");
        if(xs != null && xs.isEmpty() == false){
            String ys = (String)getValue2("kY");
            if(ys != null && ys.isEmpty() == false){
                // check locations are legal;
                xs = StateManager.resolvePlaceholders(xs, variables);
                ys = StateManager.resolvePlaceholders(ys, variables);
                int x = -1;
                int y = -1;
                try {

                    // Both values must parse: "12.5", or a good x with a bad y, throws, the error
                    // is logged and no move is scheduled.
                    x = Integer.parseInt(xs);
                    y = Integer.parseInt(ys);

                } catch (Exception ex) {
                    Logger.getInstance().logError("Actions", "Cannot move mouse to a non-number existing location (x,y). ");
                    return;
                }
                // The lambdas below need effectively final copies of the parsed values.
                final int px = x;
                final int py = y;
                // kM 0 moves to (px, py) on screen; any other value, such as 1, moves by that
                // offset. runLater queues the move, so execute returns before the pointer moves.
                if(((Integer)getValue2("kM")) == 0){
                    Platform.runLater(() -> {
                        MouseUtils.moveMouse(px, py);
                    });
                }else{
                    Platform.runLater(() -> {
                        MouseUtils.moveMouseRelative(px, py);
                    });
                }
            }else{
                Logger.getInstance().logError("Actions", "Cannot move mouse to a none existing location (y). ");
            }
        }else{
            Logger.getInstance().logError("Actions", "Cannot move mouse to a none existing location (x). ");
        }
    }

    /**
     * Create the label pane.
     */
    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {

        FormRow pane = new FormRow(this);

        pane.addLabel(1, Messages.getMessage("MoveMouseAction.label_location_prefix"));
        // Each edit is written straight into kX or kY as a string, with no number check; bad input
        // only shows up as a logged error at execution.
        pane.addTextInput(2, (String)getValue2("kX"), (v)->{
            putValue("kX", (String)v);
        });
        pane.addTextInput(2, (String)getValue2("kY"), (v)->{
            putValue("kY", (String)v);
        });

        pane.addLabel(2, Messages.getMessage("MouseClickAction.label_using_method"));
        // Preselects the option whose id equals kM. METHOD_OPTIONS is declared below, but static
        // initialisers run when the class loads, so the list is filled before any instance builds
        // a pane.
        pane.addComboBox(3, ChoiceItem.class, ChoiceItem.findById((Integer)getValue2("kM"), METHOD_OPTIONS), METHOD_OPTIONS, (v)->{
            putValue("kM", ((ChoiceItem)v).getId());
        });

        return pane;
    }

    /**
     * Ids 0 and 1 are the kM values that execute tells apart.
     */
    private static ArrayList<ChoiceItem> METHOD_OPTIONS = new ArrayList<>();
    static{
        METHOD_OPTIONS.add(new ChoiceItem(0, Messages.getMessage("General.method_absolute")));
        METHOD_OPTIONS.add(new ChoiceItem(1, Messages.getMessage("General.method_relative")));
    }
}
