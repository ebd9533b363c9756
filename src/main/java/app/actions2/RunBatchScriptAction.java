/*
 * Defines an action that runs a .bat file through cmd.exe with optional arguments, in one of three
 * run modes stored under kRT. The path (kP) and the argument text (kC) are edited in a form row
 * and resolved for placeholders at run time. execute starts the script from its own folder.
 * Depending on the mode, it either lets the script run while two reader threads drain its output,
 * waits for it to finish, or opens it in a console that stays open.
 */
package app.actions2;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.controls.ValueChangeListener;
import app.core.log.Logger;
import app.core.model4.ChoiceItem;
import app.core.model4.CommandLine;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.util.ProcessOutputReader;
import app.util.StateManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class RunBatchScriptAction extends Action2 {

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();


    /**
     * Run modes by id: 1 runs, 2 runs and waits, 3 runs in an open console; kRT stores the id.
     */
    private static ArrayList<ChoiceItem> runModes = new ArrayList<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);

        runModes.add(new ChoiceItem(1, Messages.getMessage("StartApplicationAction.prefix_script")));
        runModes.add(new ChoiceItem(2, Messages.getMessage("StartApplicationAction.prefix_script_and_wait")));
        runModes.add(new ChoiceItem(3, Messages.getMessage("StartApplicationAction.prefix_script_and_open")));
    }

    public RunBatchScriptAction(){
        super();
        setProperty("kActionType", "START_BATCH_SCRIPT_ACTION");

        setProperty("kName", "Run Batch Script");
        setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_start_batch"));
        setProperty("kCI", 1);

        setProperty("kColorIndex", 5);

        setProperty("kIsEvent", false);
        setProperty("kIsEdit", false);

        setProperty("kIsOnHoldReady", false);

        setProperty("link_ref", "run_batch_script_action");

        setValue("kP", "");
        setValue("kC", "");
        setValue("kRT", 1);
    }

    @Override
    public String getNameText(int size) {

        String path = (String) getValue2("kP");
        String cmd = (String) getValue2("kC");

        ChoiceItem lookup = ChoiceItem.findById((Integer) getValue2("kRT"), runModes);

        // The mode label is followed directly by the path, giving the label followed by "run.bat
        // with args -x".
        return lookup.getLabel() + path + " with args " + cmd;
    }

    public File getBatchFile() {
        String path = (String) getValue2("kP");

        // Returns null for a null, blank or nonexistent path, so callers must check the result;
        // placeholders are not resolved here.
        if(path == null || path.isBlank()){
            return null;
        }

        File batchFile = new File(path);

        if (batchFile == null || !batchFile.exists()) {
            return null;
        }

        return batchFile;
    }

    public void setBatchPath(String batchPath) {
        this.putValue("kP", batchPath);
    }


    @Override
    public void execute(StringMap values) {
        String path = (String) getValue2("kP");
        String cmd = (String) getValue2("kC");
        int runType = (Integer) getValue2("kRT");


        // Trimmed after resolution so spaces around stored or substituted text don't become part
        // of the file name.
        path = StateManager.resolvePlaceholders(path, values).trim();

        File file = new File(path);

        // The script's folder becomes the working directory; if there is no parent, exec uses the
        // current process directory.
        File dir = file.getParentFile();

        CommandLine cmdLine = new CommandLine();

        // Blank argument text adds no arguments; otherwise CommandLine parses the resolved text.
        if (!cmd.isBlank()) {
            cmdLine.parse(StateManager.resolvePlaceholders(cmd, values));
        }

        Runtime runtime = Runtime.getRuntime();



        // Only the part after the last backslash is passed to cmd.exe, relying on the working
        // directory set above: C:\tools\run.bat gives run.bat, run inside C:\tools. A path with no
        // backslash is used whole.
        String shortPath = path.substring(path.lastIndexOf("\\") + 1);

        if (runType == 3) {
            // start opens a second console and /k keeps it open after the script ends; no output
            // readers are attached in this mode.
            cmdLine.addLeadingArgs("cmd.exe", "/k", "start", "cmd.exe", "/k", shortPath);

            try {
                runtime.exec(cmdLine.toArray(), null, dir);
            } catch (Exception e) {
                Logger.getInstance().logError("Batch Script", "Could not execute & open batch file: " + e.getMessage());
            }
        } else {
            cmdLine.addLeadingArgs("cmd.exe", "/c", shortPath);

            try {
                Process p = runtime.exec(cmdLine.toArray(), null, dir);
                // Both streams are drained on their own threads so the child process can't stall
                // on a full pipe.
                new ProcessOutputReader(p.getInputStream(), "LOG  ", "Batch Script").start();
                new ProcessOutputReader(p.getErrorStream(), "ERROR", "Batch Script").start();

                if ( runType == 2 ) {
                    try {
                        // Mode 2 blocks the calling thread until the script exits; mode 1 returns
                        // right after starting it.
                        p.waitFor();
                    } catch (InterruptedException e) {
                        Logger.getInstance().logError("Batch Script", "Could not wait for batch process. Please ensure the batch file is properly set up.");
                    }
                }
            } catch (Exception e1) {
                Logger.getInstance().logError("Batch Script", "Could not execute batch file: " + e1.getMessage());
            }
        }

    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        FormRow row = new FormRow(this);

        row.addComboBox(
                2,
                ChoiceItem.class,
                ChoiceItem.findById((Integer) this.getValue2("kRT"), runModes),
                runModes,
                value -> {
                    this.putValue("kRT", ((ChoiceItem)value).getId());
                }
        );

        ArrayList<String> extensions = new ArrayList<>();
        extensions.add("*.bat");

        row.addSelector(
                2,
                (String) this.getValue2("kP"),
                extensions,
                value -> {
                    this.putValue("kP", (String) value);
                },
                1
        );

        row.addLabel(2, Messages.getMessage("StartApplicationAction.with_arguments"));

        row.addTextInput(
                3,
                (String) this.getValue2("kC"),
                (ValueChangeListener) value -> {
                    this.putValue("kC", (String) value);
                });
        return row;
    }

}
