/*
 * Ends a running program by its image name through the Windows taskkill command, either as a
 * normal close or forced with /F. The name in "kTC" has its placeholders resolved from the data
 * context, and "kO" selects the mode. 0 means soft close, 1 means forced, and any other value is
 * refused with a logged error. The settings row edits both keys and also serves as the label pane,
 * and the toolbar adds a button that opens a process list next to the editor.
 */
package app.actions3;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.actions.ActionToolbar;
import app.core.log.Logger;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.velnetia.processes.ProcessListWindow;
import app.frames.ButtonEditorFrame;
import app.frames.Messages;
import app.util.ProcessOutputReader;
import app.util.StateManager;
import app.util.ThreadUtils;

import java.awt.Point;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.Window;

public class CloseApplicationAction extends Action2 {
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public CloseApplicationAction() {
        setProperty("kActionType", "WIN_CLOSE_APPLICATION");
        setProperty("kName", "Close Application");
        setProperty("kMN", Messages.getMessage("Action.windows_close_application"));
        setProperty("kCI", 5003);
        setProperty("kColorIndex", 2);
        setProperty("kIsEvent", false);
        setProperty("kIsEdit", false);
        setProperty("kISC", false);
        setProperty("link_ref", "kill_application");
        setValue("kTC", "");
        // Soft close is the starting mode.
        setValue("kO", 0);
    }

    @Override
    public void execute(StringMap dataContext) {
        String processName = (String) getValue2("kTC");
        processName = StateManager.resolvePlaceholders(processName, dataContext);
        int closeOption = (int) getValue2("kO");
        if (closeOption == 0 || closeOption == 1) {

            ProcessBuilder processBuilder = null;

            // Soft close
            if (closeOption == 0) {
                // For example, "notepad.exe" yields taskkill /IM notepad.exe. Option 1 inserts /F
                // before /IM to force termination.
                processBuilder = new ProcessBuilder("taskkill", "/IM", processName);
            }
            else {
                // Forceful termination.
                processBuilder = new ProcessBuilder("taskkill", "/F", "/IM", processName);
            }

            // start can throw IOException, for example when taskkill cannot be launched, and
            // waitFor can throw InterruptedException. The last catch covers anything else.
            try {
                // Both output streams go to their own ProcessOutputReader threads before waitFor.
                // This keeps the child from stalling on a full pipe, and its output is passed
                // along under "Utilities".
                Process process = processBuilder.start();
                // To get the process output.
                new ProcessOutputReader(process.getInputStream(),"()", "Utilities").start();
                new ProcessOutputReader(process.getErrorStream(),"(Error)", "Utilities").start();
                // Blocks the calling thread until taskkill exits. The exit code is not read, so
                // whatever taskkill reports shows only in its streams.
                process.waitFor();
            } catch (IOException e) {
                Logger.getInstance().logError("Utilities", "Could not close the application (1): " + e.getMessage());
            } catch (InterruptedException e) {
                Logger.getInstance().logError("Utilities", "Could not close the application (2): " + e.getMessage());
            } catch (Exception e) {
                Logger.getInstance().logError("Utilities", "Closing application failed: " + e.getMessage());
            }

        } else {
            Logger.getInstance().logError("Utilities", "Closing application failed because the action does not have a valid close option.");
        }
    }

    public HBox createSettings(int w, int marginTop, int marginBottom, int r, int extra) {
        // The combo lists the two modes, and picking one stores its ChoiceItem id, 0 or 1, into
        // "kO".
        ArrayList<ChoiceItem> closeOptions = new ArrayList<>();
        closeOptions.add(new ChoiceItem(0, Messages.getMessage("CloseApplication.option.soft_close")));
        closeOptions.add(new ChoiceItem(1, Messages.getMessage("CloseApplication.option.force_close")));
        FormRow form = new FormRow(this);
        form.addComboBox(
                1,
                ChoiceItem.class,
                toOption((int) getValue2("kO")),
                closeOptions,
                value -> { putValue("kO", ((ChoiceItem) value).getId()); }
        );
        form.addLabelWithFlag(2, Messages.getMessage("KillApplicationAction.label_the_application_with_filename"), true);
        form.addTextInput(2, (String) getValue2("kTC"), value -> { putValue("kTC", value); });
        form.addLabelWithFlag(3, Messages.getMessage("KillApplicationAction.label_use_asterix_as_wildcard"), true);
        return form;
    }

    /**
     * Maps the stored mode to a combo entry: 1 becomes the force entry, and every other value
     * shows as soft close.
     */
    private ChoiceItem toOption(int optionIndex) {
        if (optionIndex == 1) {
            return new ChoiceItem(1, Messages.getMessage("CloseApplication.option.force_close"));
        } else {
            return new ChoiceItem(0, Messages.getMessage("CloseApplication.option.soft_close"));
        }
    }

    @Override
    public Node getToolbarNode() {
        // Same toolbar as the activate action: the extra button opens the process list only from a
        // ButtonEditorFrame and only while ProcessListWindow.open is false. The list is placed by
        // ThreadUtils.computePoint from 700 by 400 and the frame's bounds.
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
        // Returns the editable settings row as the label pane.
        return createSettings(w, marginTop, marginBottom, r, extra);
    }

}
