/*
 * Brings a window forward by posting a TextValue token on the shared event bus, leaving the
 * activation itself to whatever handles that event. The token comes from "kTC" after its
 * placeholders are resolved against the run's data context. The settings row edits "kTC" and
 * doubles as the label pane, and the toolbar adds a button that opens a process list beside the
 * editor.
 */
package app.actions3;

import app.model.text.TextValue;
import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.actions.ActionToolbar;
import app.core.model4.StringMap;
import app.velnetia.processes.ProcessListWindow;
import app.frames.ButtonEditorFrame;
import app.frames.Messages;
import app.util.EventBusHolder;
import app.util.StateManager;
import app.util.ThreadUtils;
import app.core.log.Logger;

import java.awt.Point;
import java.util.HashSet;

import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.Window;

public class ActivateWindowAction extends Action2 {
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public ActivateWindowAction() {
        setProperty("kActionType", "WIN_ACTIVATE_WINDOW");
        setProperty("kName", "Activate Process");
        setProperty("kMN", Messages.getMessage("Action.windows_activate_process"));
        setProperty("kCI", 5003);
        setProperty("kColorIndex", 2);
        setProperty("kIsEvent", false);
        setProperty("kIsEdit", false);
        setProperty("kISC", false);
        setProperty("link_ref", "activate_application");
        setValue("kTC", "");
    }

    @Override
    public void execute(StringMap dataContext) {
        String windowToken = (String) getValue2("kTC");
        // Placeholders are resolved before the blank check. A token whose placeholders resolve to
        // nothing or to whitespace is therefore rejected just like an empty one.
        String activateToken = StateManager.resolvePlaceholders(windowToken, dataContext);
        if (activateToken.isBlank()) {
            Logger.getInstance().logError("Utilities", "Cannot activate a Window with an empty token.");
        } else {
            EventBusHolder.getBus().post(new TextValue(activateToken));
        }
    }

    /**
     * Builds one row: a flagged label and a text input that writes every edit straight into "kTC".
     */
    public HBox createSettings(int w, int marginTop, int marginBottom, int r, int extra) {
        FormRow form = new FormRow(this);
        form.addLabelWithFlag(1, Messages.getMessage("ActivateWindowAction.prefix"), true);
        form.addTextInput(3, (String) getValue2("kTC"), value -> { putValue("kTC", value); });
        return form;
    }

    @Override
    public Node getToolbarNode() {
        // Adds an enable toggle, a docs button and a run button. It also adds a button that opens
        // the process list only when the clicked button sits in a ButtonEditorFrame and
        // ProcessListWindow.open is false. The new list window is owned by that frame and placed
        // at the point ThreadUtils.computePoint derives from 700 by 400 and the frame's position
        // and size.
        return new ActionToolbar(this)
                .addEnableToggle()
                .addDocsButton()
                .addRunButton()
                .addButton("Show Current Processes", "icon_toolbox_show_processes.png", (b, event) -> {
                    System.out.println("PROCESS - Triggering show processes");
                    Window window = b.getScene().getWindow();
                    if (window instanceof ButtonEditorFrame) {
                        System.out.println("PROCESS - Parent is TouchButtonStage");
                        ButtonEditorFrame buttonEditorFrame = (ButtonEditorFrame) window;

                        if (ProcessListWindow.open.get()) {
                            System.out.println("PROCESS - Already showing");
                        }
                        else
                        {
                            System.out.println("PROCESS - Showing stage");


                            ProcessListWindow processListWindow = new ProcessListWindow();
                            processListWindow.initOwner(buttonEditorFrame);
                            Point point = ThreadUtils.computePoint(700, 400, buttonEditorFrame.getX(), buttonEditorFrame.getY(),
                                    buttonEditorFrame.getWidth(), buttonEditorFrame.getHeight());
                            processListWindow.setX(point.x);
                            processListWindow.setY(point.y);
                            processListWindow.show();

                            System.out.println("PROCESS - Showed stage");
                        }
                    }
                    System.out.println("PROCESS - Done");
                }).getContainer();
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        // The label pane is the same editable settings row, so the action is edited inline.
        return createSettings(w, marginTop, marginBottom, r, extra);
    }

}
