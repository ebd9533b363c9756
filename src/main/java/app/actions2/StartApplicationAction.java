/*
 * Launches a configured file as an application, shortcut or script, choosing the launch method
 * from a stored run-type code and, for the generic types, from the host operating system. Path,
 * argument string, run type, shell and the wait and open flags live in fields. Those fields are
 * saved and restored as JSON and edited through the row from buildRow, whose listeners and mode
 * handlers write straight back into them. execute resolves placeholders from the local state,
 * builds a CommandLine, starts the process in the file's parent folder and, in most branches,
 * drains its output and error streams into the log. With waiting on, the bash branch also stores
 * the script's output and exit code in the local state.
 */
package app.actions2;

import app.core.actions.Action2;
import app.core.actions.ActionToolbar;
import app.core.log.Logger;
import app.core.model4.CommandLine;
import app.core.model4.StringMap;
import app.core.state.LocalStates;
import app.core.theme.ThemeSchemes;
import app.core.ui.OptionsField;
import app.core.ui.PickerField;
import app.core.ui.TagBar;
import app.core.ui.TemplateEditor;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.util.Colors;
import app.util.OsUtils;
import app.util.ProcessOutputReader;
import app.util.StateManager;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class StartApplicationAction extends Action2 {

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Only one of this pair is created per row, chosen by the show-codes-as-tags preference; the
     * other keeps whatever it held before.
     */
    OptionsField fileChooserField;
    TagBar fileChooserFieldPref;
    /**
     * The argument editor is split the same way: this picker field in plain mode, the template
     * editor below in tag mode.
     */
    private PickerField argumentsField;

    private TemplateEditor argumentsFieldPref;
    /**
     * Replaced by a new field each time a bash-type row is built.
     */
    private PickerField shellField = new PickerField();
    /**
     * The mode handlers read this field through their owner reference. buildRow assigns a new
     * combo here for script-type rows, so handlers see the combo of the row built last.
     */
    ComboBox<String> modeCombo = new ComboBox<String>();

    private String path = "";
    private String commandLine = "";
    /**
     * Only the batch, bash and Linux bash branches of execute consult this flag.
     */
    private Boolean waitForExit = false;
    /**
     * When set, the batch and Linux bash branches open the script in a visible console or terminal
     * and read no output. Everywhere both flags matter, this one is tested first, except in
     * getTitle.
     */
    boolean openAfterRun = false;

    /**
     * Selects the branch in execute, the layout in buildRow and the link_ref property. Codes
     * without a branch of their own, such as RUN_TYPE_MAC and RUN_TYPE_APPLICATION, fall through
     * to the host-OS checks.
     */
    int runType = RUN_TYPE_APPLICATION;

    /**
     * These numbers are saved under kRT, so changing one makes saved actions load as a different
     * type.
     */
    private static final int RUN_TYPE_APPLICATION = 1;
    private static final int RUN_TYPE_BATCH = 2;
    private static final int RUN_TYPE_LINK = 3;

    private static final int RUN_TYPE_BASH = 12;
    private static final int RUN_TYPE_LINUX_APP = 21;
    private static final int RUN_TYPE_LINUX_DESKTOP = 22;

    private static final int RUN_TYPE_LINUX_BASH = 23;

    private static final int RUN_TYPE_MAC = 11;


    /**
     * Program the bash run type starts the script with; placeholders in it are resolved on each
     * run.
     */
    private String shell = "/bin/bash";

    /**
     * Local values the file choosers run the action with; none are set, so placeholders in the
     * path resolve against the global values only.
     */
    StringMap variables;

    public StartApplicationAction() {

        setProperty("orderNr", 2);

        // Sets link_ref for the default application type; loadJson sets it again once the stored
        // type is known.
        applyLinkRef();

    }

    @Override
    public void execute(StringMap localstate) {

        try {

            // Placeholders are resolved before trimming, so spaces coming from a substituted value
            // are dropped as well.
            String resolvedPath = StateManager.resolvePlaceholders(this.path,
                    localstate).trim();

            File actionDir = new File(resolvedPath).getParentFile(); // may be null — fine

            CommandLine cmdLine = new CommandLine();

            // With a blank argument setting the command line starts empty, and each branch adds
            // its program in front of whatever was parsed.
            if (!commandLine.isBlank()) {
                cmdLine.parse(StateManager.resolvePlaceholders(commandLine, localstate));
            }

            Runtime currentRuntime = Runtime.getRuntime();
            Process p;

            // The run type is checked first; only types with no branch of their own reach the
            // operating-system checks at the end.
            if (runType == RUN_TYPE_BATCH) {

                // Only the file name after the last backslash is passed, and the process runs in
                // the file's folder where that name resolves. C:\tools\run.bat gives run.bat; a
                // path without a backslash stays whole, because lastIndexOf returns -1 and
                // substring starts at 0.
                String relativePath = resolvedPath
                        .substring(resolvedPath.lastIndexOf("\\") + 1);

                if (openAfterRun) {

                    // start opens a second, visible console whose /k keeps it open after the
                    // script ends; no stream is read and nothing waits.
                    cmdLine.addLeadingArgs("cmd.exe", "/k", "start", "cmd.exe", "/k", relativePath);
                    currentRuntime.exec(cmdLine.toArray(), null, actionDir);

                } else {

                    cmdLine.addLeadingArgs("cmd.exe", "/c", relativePath);

                    p = currentRuntime.exec(cmdLine.toArray(), null, actionDir);

                    // Both streams are drained on their own threads so the child cannot stall on a
                    // full pipe, even when nothing waits for it.
                    ProcessOutputReader pro = new ProcessOutputReader(p.getInputStream(), "LOG  ", "Batch Script");
                    pro.start();

                    ProcessOutputReader pro2 = new ProcessOutputReader(p.getErrorStream(), "ERROR", "Batch Script");
                    pro2.start();

                    // With waiting on, the caller of execute blocks until the script exits; an
                    // interrupt only logs an error.
                    if (waitForExit) {
                        try {
                            p.waitFor();
                        } catch (InterruptedException ex) {
                            Logger.getInstance().logError("Batch Script", "Could not wait for batch process. Please ensure the batch file is properly set up.");
                        }
                    }
                }

            } else if (runType == RUN_TYPE_LINK) {

                // The shortcut is opened through cmd.exe /c; this branch never waits for it.
                cmdLine.addLeadingArgs("cmd.exe", "/c", resolvedPath);

                p = currentRuntime.exec(cmdLine.toArray(), null, actionDir);

                ProcessOutputReader pro = new ProcessOutputReader(p.getInputStream(), "LOG  ", "Run Shortcut");
                pro.start();

                ProcessOutputReader pro2 = new ProcessOutputReader(p.getErrorStream(), "ERROR", "Run Shortcut");
                pro2.start();

            } else if (runType == RUN_TYPE_BASH) {

                // The resolved shell and the trimmed script path are added as the leading pair,
                // for example /bin/bash and /home/u/run.sh.
                cmdLine.addLeadingArgs(StateManager.resolvePlaceholders(this.shell, localstate),
                        resolvedPath.trim());

                p = Runtime.getRuntime().exec(cmdLine.toArray(), null, actionDir);

                // The error stream is drained in every case; standard output goes to
                // ScriptOutputReader or to the log depending on waitForExit.
                ProcessOutputReader pro2 = new ProcessOutputReader(p.getErrorStream(), "ERROR", "Batch Script");
                pro2.start();

                if (waitForExit) {

                    // Each piece of output reaches the callback, which stores it in the local
                    // state under the script-result data key for later actions to read.
                    ScriptOutputReader pro = new ScriptOutputReader(p.getInputStream(), data -> {
                        localstate.store(LocalStates.scriptResultData.key, data);
                    });
                    pro.start();

                    try {

                        // join after waitFor lets the reader finish output still buffered when the
                        // process ended, so the stored data is complete before the code is
                        // written.
                        int result = p.waitFor();
                        pro.join();

                        // The exit code is stored as a decimal string, for example "0". It is
                        // written only when waitFor completes, after all output is stored.
                        localstate.put(LocalStates.scriptResultCode.key, result + "");

                    } catch (InterruptedException ex) {
                        Logger.getInstance().logError("Run Bash Script", "Could not wait for mac script process. Please ensure the script file is properly set up.");
                    }

                } else {
                    ProcessOutputReader pro = new ProcessOutputReader(p.getInputStream(), "LOG  ", "Batch Script");
                    pro.start();
                }

            } else if (runType == RUN_TYPE_LINUX_APP) {

                // Here the resolved path is checked and passed on, so placeholders are expanded
                // in this branch as well.
                if (resolvedPath.endsWith(".desktop")) {

                    // A .desktop entry is parsed for its Exec line instead of being run itself.
                    runDesktopEntry(resolvedPath, cmdLine, actionDir, currentRuntime);

                } else {

                    runLinuxCommand(resolvedPath, cmdLine, actionDir, currentRuntime);
                }

            } else if (runType == RUN_TYPE_LINUX_DESKTOP) {
                // Parsed as a desktop entry whatever the file's extension.
                runDesktopEntry(resolvedPath, cmdLine, actionDir, currentRuntime);

            } else if (runType == RUN_TYPE_LINUX_BASH) {

                // no arguments configured: pass none instead of a single empty one; values in them are resolved
                String[] commands = commandLine.isBlank() ? new String[0] : StateManager.resolvePlaceholders(commandLine, localstate).trim().split(" ");
                // The CommandLine built above is not used in this branch; the array is built by
                // hand with the split arguments copied after the leading slots.
                String[] cmdsAll;
                if (openAfterRun) {

                    // Three leading slots: terminal, the -- separator and the script. Arguments
                    // "-a -b" give gnome-terminal -- /home/u/run.sh -a -b; no stream is read and
                    // nothing waits.
                    cmdsAll = new String[commands.length + 3];
                    cmdsAll[0] = "gnome-terminal";
                    cmdsAll[1] = "--";
                    cmdsAll[2] = resolvedPath;

                    for (int cI = 3; cI < cmdsAll.length; cI++) {
                        cmdsAll[cI] = commands[cI - 3];
                    }

                    currentRuntime.exec(cmdsAll, null, actionDir);

                } else {

                    cmdsAll = new String[commands.length + 2];
                    cmdsAll[0] = "/bin/bash";
                    cmdsAll[1] = resolvedPath;

                    for (int cI = 2; cI < cmdsAll.length; cI++) {
                        cmdsAll[cI] = commands[cI - 2];
                    }

                    Process pp = Runtime.getRuntime().exec(cmdsAll, null, actionDir);

                    ProcessOutputReader ppro = new ProcessOutputReader(pp.getInputStream(), "LOG  ", "Batch Script");
                    ppro.start();

                    ProcessOutputReader ppro2 = new ProcessOutputReader(pp.getErrorStream(), "ERROR", "Batch Script");
                    ppro2.start();

                    if (waitForExit) {
                        try {
                            pp.waitFor();
                        } catch (InterruptedException ex) {
                            Logger.getInstance().logError("Run Linux Script", "Could not wait for bash process. Please ensure the bash file is properly set up.");
                        }
                    }
                }
            } else if (OsUtils.isMac()) {

                cmdLine.addLeadingArgs("/usr/bin/open", resolvedPath);

                Runtime.getRuntime().exec(cmdLine.toArray(), null, actionDir);

            } else if (OsUtils.isLinux()) {

                // On Linux the resolved path itself is run as the program.
                runLinuxCommand(resolvedPath, cmdLine, actionDir, currentRuntime);

            } else {
                // windows or unknown system:

                if (resolvedPath.endsWith(".lnk")) {
                    // A .lnk shortcut goes through cmd.exe /c; any other path is started directly
                    // as the program.
                    cmdLine.addLeadingArgs("cmd.exe", "/c", resolvedPath);
                } else {
                    cmdLine.addLeadingArgs(resolvedPath);
                }

                p = currentRuntime.exec(cmdLine.toArray(), null, actionDir);

                ProcessOutputReader pro = new ProcessOutputReader(p.getInputStream(), "LOG  ", "Run Shortcut");
                pro.start();

                ProcessOutputReader pro2 = new ProcessOutputReader(p.getErrorStream(), "ERROR", "Run Shortcut");
                pro2.start();

            }

        } catch (IOException e) {
            // An IOException from a branch that does not catch its own ends here and is printed;
            // execute then returns normally.
            e.printStackTrace();
        }
    }

    /**
     * The file at the path parameter is read. Only the first line that starts with Exec is used,
     * and everything after its first "=" is taken as the command and its arguments.
     */
    private void runDesktopEntry(String path, CommandLine cmdLine, File dir, Runtime currentRuntime) {
        try {

            // A read failure, such as a missing file or text that is not valid UTF-8, lands in the
            // catch and logs the format message.
            List<String> lines = Files.readAllLines(Paths.get(path));

            for (String line : lines) {
                if (line.startsWith("Exec")) {
                    // The Exec value is split on whitespace after desktop-entry field codes are
                    // removed; the first part is the program, the rest are its arguments.
                    String[] exec = line.substring(line.indexOf("=") + 1).replaceAll("%[a-zA-Z]", "").trim().split("\\s+");
                    // The extra arguments are added first and the program second, inside
                    // runLinuxCommand, both as leading arguments.
                    cmdLine.addLeadingArgs(Arrays.copyOfRange(exec, 1, exec.length));
                    runLinuxCommand(exec[0], cmdLine, dir, currentRuntime);
                    // Only the first Exec line is run; if the file has none, nothing starts and
                    // nothing is logged.
                    break;
                }
            }

        } catch (IOException ex) {
            Logger.getInstance().logInfo("Run Shortcut", "Could not run shortcut. Shortcut file has unexpected format.");
        }
    }

    /**
     * Adds the trimmed program to the given CommandLine and starts it in dir without reading its
     * streams or waiting; a start failure is logged, not thrown.
     */
    private void runLinuxCommand(String command, CommandLine cmdLine, File dir, Runtime currentRuntime) {
        cmdLine.addLeadingArgs(command.trim());

        try {
            Runtime.getRuntime().exec(cmdLine.toArray(), null, dir);
        } catch (IOException ex) {
            Logger.getInstance().logInfo("Run Shortcut", "Could not run Linux Application. Did you use an existing application? Error: " + ex.getMessage());
        }
    }

    public int getRunType() {
        return runType;
    }

    /**
     * link_ref is not updated here; applyLinkRef runs only in the constructor and in loadJson.
     */
    public void setRunType(int runType) {
        this.runType = runType;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setCommandLine(String cmdLine) {
        this.commandLine = cmdLine;
    }

    public String getCommandLine() {
        return commandLine;
    }

    public Boolean getWaitForExit() {
        return waitForExit;
    }

    /**
     * Also called by the mode handlers when a combo pick changes.
     */
    public void setWaitForExit(Boolean waitForExit) {
        this.waitForExit = waitForExit;
    }

    public String getShell() {
        return shell;
    }

    public void setShell(String shell) {
        this.shell = shell;
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {

        // Every field is written on each call, and loadJson reads the same keys back; kIEn holds
        // the enabled state.
        JSONObject obj = new JSONObject();
        obj.put("KEY_TYPE", "START_APPLICATION_ACTION");

        obj.put("kIEn", isEnabled());
        obj.put("KEY_PATH", path);
        obj.put("KEY_COMMANDLINE", commandLine);
        obj.put("kWFE", waitForExit);
        obj.put("kRT", runType);
        obj.put("kOB", openAfterRun);
        obj.put("kBT", shell);//* Support of Bash Files

        return obj;
    }

    @Override
    public void loadJson(String jsonString) {
        // Absent keys leave the current field values alone, so a fresh action keeps its defaults
        // for them.
        JSONObject obj = new JSONObject(jsonString);

        if (obj.has("kBT")) {
            shell = obj.getString("kBT");
        }

        if (obj.has("KEY_PATH")) {
            path = obj.getString("KEY_PATH");
        }

        if (obj.has("KEY_COMMANDLINE")) {
            commandLine = obj.getString("KEY_COMMANDLINE");
        }

        if (obj.has("kWFE")) {
            waitForExit = obj.getBoolean("kWFE");
        }

        if (obj.has("kOB")) {
            openAfterRun = obj.getBoolean("kOB");
        }

        // Without a stored type, the type is guessed from substrings of the path and the first
        // match wins. /opt/run.sh gives RUN_TYPE_LINUX_BASH on Linux and RUN_TYPE_BASH elsewhere,
        // while tool.bat.sh gives RUN_TYPE_BATCH because .bat is tested first.
        if (obj.has("kRT")) {
            runType = obj.getInt("kRT");
        } else {
            // guess from path:
            if (path.contains(".bat")) {
                runType = RUN_TYPE_BATCH;
            } else if (path.contains(".lnk")) {
                runType = RUN_TYPE_LINK;
            } else if (path.contains(".sh")) {
                if (OsUtils.isLinux()) {
                    runType = RUN_TYPE_LINUX_BASH;
                } else {
                    runType = RUN_TYPE_BASH;
                }
            } else if (path.contains(".desktop")) {
                runType = RUN_TYPE_LINUX_DESKTOP;
            } else if (OsUtils.isMac()) {
                runType = RUN_TYPE_MAC;
            } else if (OsUtils.isLinux()) {
                runType = RUN_TYPE_LINUX_APP;
            } else {
                runType = RUN_TYPE_APPLICATION;
            }
        }

        if (obj.has("kIEn")) {
            // optBoolean falls back to true if the stored value cannot be read as a boolean.
            setEnabled(obj.optBoolean("kIEn", true));
        }

        // Runs after runType is settled so link_ref matches the loaded or guessed type.
        applyLinkRef();
    }

    private void applyLinkRef() {

        // Only the batch and Linux bash types count as scripts here; RUN_TYPE_BASH gets
        // run_application.
        if (runType == RUN_TYPE_BATCH || runType == RUN_TYPE_LINUX_BASH) {
            setProperty("link_ref", "execute_script");
        } else {
            setProperty("link_ref", "run_application");
        }
    }

    @Override
    public String getLegacyName() {
        // Joins the title and the resolved command, for example "[Start script] /opt/run.sh -v".
        return "[" + getTitle() + "] " + this.getName2();
    }

    @Override
    public String getTitle() {

        // Decided from the path text, not from runType, and waitForExit wins over openAfterRun:
        // run.sh with both flags set reads "Start script and wait".
        String name = this.getPath();

        if (name.contains(".bat") || name.contains(".sh")) {

            if (this.waitForExit) {
                return "Start script and wait";
            } else if (this.openAfterRun) {
                return "Start script and open";
            } else {
                return "Start script";
            }
        } else {
            return "Start Application";
        }
    }

    @Override
    public String getName2() {
        // Path and arguments are resolved with a null local map, trimmed and joined by one space,
        // so an empty argument string leaves a trailing space, as in "C:\app.exe ".
        return StateManager.resolvePlaceholders(this.getPath(), (StringMap) null).trim() + " " + StateManager.resolvePlaceholders(this.getCommandLine(), (StringMap) null).trim();

    }

    @Override
    public boolean isEdit() {
        return false;
    }

    @Override
    public Color getColor() {
        return ThemeSchemes.activeScheme.getColor(5);
    }

    @Override
    public Color getAltColor() {
        return ThemeSchemes.activeScheme.getAltColor(5);
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        // marginTop and marginBottom become the top and bottom insets of every part of the row; r
        // and extra become the left radii of the type label when one is shown.
        return buildRow(w, marginTop, marginBottom, r, extra);
    }

    @Override
    public Node getToolbarNode() {
        return new ActionToolbar(this)
                .addEnableToggle()
                .addDocsButton()
                .addRunButton()
                .getContainer();
    }

    // Builds the editor row: mode selector or type prefix, path field and arguments field.
    public HBox buildRow(int idx, int top,
            int bot, int tl, int tr) {

        // The base colour fills the plates and the darker alternate colour fills the editable
        // controls inside them, both as CSS colour strings.
        String baseHex = app.util.Colors.fromFxColor(getColor());
        String darkHex = app.util.Colors.fromFxColor(getAltColor());

        HBox row = new HBox(0);

        Label iconLabel = null;
        StackPane modeWrapper = null;

        // Script types get a mode combo instead of a type label; its three labels map to the
        // plain, wait and open flag settings.
        if (runType == RUN_TYPE_BATCH || runType == RUN_TYPE_LINUX_BASH) {
            modeWrapper = new StackPane();
            modeWrapper.setStyle("-fx-background-color: "
                    + baseHex + ";"
                    + "\t-fx-pref-height: 36px;"
                    + "-fx-padding: 0 10 0 10;"
                    + "-fx-background-radius: 10 0 0 10;"
                    + "-fx-text-fill: #ffffff;");

            // Assigned to the field rather than a local because the handlers read owner.modeCombo
            // when a pick fires.
            modeCombo = new ComboBox<String>();
            modeCombo.setStyle("-fx-background-color: " + darkHex + ";"
                    + "-fx-background-radius: 10 10 10 10;"
                    + "-fx-border-width: 0px;"
                    + "-fx-text-fill: #ffffff;");

            modeCombo.setCellFactory((t) -> new ScriptModeCell(StartApplicationAction.this, darkHex));
            // The handler is registered before the value is set, so the setValue below already
            // fires it, writing the same flags back and calling updateLink.
            modeCombo.setOnAction(new ScriptModeChangeHandler(StartApplicationAction.this));

            modeCombo.getItems().add(Messages.getMessage("StartApplicationAction.prefix_script"));
            modeCombo.getItems().add(Messages.getMessage("StartApplicationAction.prefix_script_and_wait"));
            modeCombo.getItems().add(Messages.getMessage("StartApplicationAction.prefix_script_and_open"));

            // The initial pick follows the flags: open first, then wait, otherwise plain.
            if (openAfterRun) {
                modeCombo.setValue(Messages.getMessage("StartApplicationAction.prefix_script_and_open"));
            } else {
                if (getWaitForExit()) {
                    modeCombo.setValue(Messages.getMessage("StartApplicationAction.prefix_script_and_wait"));
                } else {
                    modeCombo.setValue(Messages.getMessage("StartApplicationAction.prefix_script"));
                }
            }

            modeWrapper.getChildren().add(modeCombo);

            row.getChildren().add(modeWrapper);
        } else if (runType == RUN_TYPE_BASH) {
            modeWrapper = new StackPane();
            modeWrapper.setStyle("-fx-background-color: "
                    + baseHex + ";"
                    + "\t-fx-pref-height: 36px;"
                    + "-fx-padding: 0 10 0 10;"
                    + "-fx-background-radius: 10 0 0 10;"
                    + "-fx-text-fill: #ffffff;");

            modeCombo = new ComboBox<String>();
            modeCombo.setStyle("-fx-background-color: " + darkHex + ";"
                    + "-fx-background-radius: 10 10 10 10;"
                    + "-fx-border-width: 0px;"
                    + "-fx-text-fill: #ffffff;");

            modeCombo.setCellFactory((t) -> new WaitModeCell(StartApplicationAction.this, darkHex));
            modeCombo.setOnAction(new WaitModeChangeHandler(StartApplicationAction.this));

            modeCombo.getItems().add(Messages.getMessage("StartApplicationAction.prefix_script"));
            modeCombo.getItems().add(Messages.getMessage("StartApplicationAction.prefix_script_and_wait"));

            if (getWaitForExit()) {
                modeCombo.setValue(Messages.getMessage("StartApplicationAction.prefix_script_and_wait"));
            } else {
                modeCombo.setValue(Messages.getMessage("StartApplicationAction.prefix_script"));
            }

            modeWrapper.getChildren().add(modeCombo);

            row.getChildren().add(modeWrapper);

            Label intervalTitle;

            intervalTitle = new Label(Messages.getMessage("TimerAction.label_using_timer_system"));

            intervalTitle.setStyle("-fx-background-color: " + baseHex + ";"
                    + "-fx-background-radius: 0 0 0 0;"
                    + "-fx-pref-height: 36px;"
                    + "-fx-padding: 0 0 0 0;"
                    + "-fx-text-fill: #ffffff;");

            row.getChildren().add(intervalTitle);

            HBox.setMargin(intervalTitle, new Insets(top, 0, bot, 0));

            StackPane shellWrapper = new StackPane();
            shellWrapper.setStyle("-fx-background-color: "
                    + baseHex + ";"
                    + "\t-fx-pref-height: 36px;"
                    + "-fx-padding: 0 10 0 10;"
                    + "-fx-background-radius: 0 0 0 0;"
                    + "-fx-text-fill: #ffffff;");

            shellField = new PickerField();
            shellField.setColors(darkHex, baseHex);
            // Each edit goes to shell at once, so the next execute uses it with no separate save
            // step.
            shellField.getTextField().textProperty().addListener((v, o, n) -> {
                if (!o.equals(n)) {
                    setShell(n);
                    shellField.resizeField();
                }
            });

            shellField.setText(getShell());
            // runLater defers the resize until buildRow has returned and the field sits in the
            // row; the other deferred resizes below work the same way.
            Platform.runLater(() -> {
                shellField.resizeField();
            });

            shellWrapper.getChildren().add(shellField);

            row.getChildren().add(shellWrapper);

            HBox.setMargin(shellWrapper, new Insets(top, 0, bot, 0));

        } else {

            // Other types show a fixed type label from getTypePrefix. Its background-radius lists
            // top-left, top-right, bottom-right and bottom-left, so tl=10 and tr=10 give "10 0 0
            // 10": only the left corners are rounded.
            iconLabel = new Label(getTypePrefix());

            // colour plate on the left
            iconLabel.setStyle("-fx-background-color: "
                    + baseHex + ";"
                    + "-fx-background-radius: " + tl + " 0 0 " + tr + ";"
                    + "-fx-pref-height: 36px;"
                    + "-fx-padding: 0 10 0 20;"
                    + "-fx-text-fill: #ffffff;");

            row.getChildren().add(iconLabel);
        }

        // ── Path ─────────────────────────────────────────────────────
        StackPane fieldWrapper = new StackPane();
        fieldWrapper.setStyle("-fx-background-color: "
                + baseHex + ";"
                + "\t-fx-pref-height: 36px;"
                + "-fx-padding: 0 10 0 10;"
                + "-fx-background-radius: 0 0 0 0;"
                + "-fx-text-fill: #ffffff;");

        // Tag mode shows a TagBar with its own chooser; plain mode shows an OptionsField whose
        // listener writes each edit to path and refreshes the link.
        if (Pref.getInstance().getShowCodesAsTags()) {
	
			fileChooserFieldPref = new TagBar(new StartAppFileChooser(StartApplicationAction.this), "...");
            fileChooserFieldPref.setColors(darkHex, baseHex);
            fileChooserFieldPref.setText(getPath());
			
			fieldWrapper.getChildren().add(fileChooserFieldPref);
			
		}else{

			fileChooserField = new OptionsField(new StartAppFileChooserHandler(StartApplicationAction.this), "...");

			fileChooserField.setText(getPath());
			fileChooserField.getTextField().textProperty().addListener((v, o, n) -> {
				if (!o.equals(n)) {
					setPath(n);
					fileChooserField.resizeField();
					updateLink(link);
				}
			});

			fileChooserField.setColors(darkHex, baseHex);

			Platform.runLater(() -> {
				fileChooserField.resizeField();
			});

			fieldWrapper.getChildren().add(fileChooserField);
		}
        row.getChildren().add(fieldWrapper);

        Label withArgumentsLabel;

        withArgumentsLabel = new Label(Messages.getMessage("StartApplicationAction.with_arguments"));

        withArgumentsLabel.setStyle("-fx-background-color: " + baseHex + ";"
                + "-fx-background-radius: 0 0 0 0;"
                + "-fx-pref-height: 36px;"
                + "-fx-padding: 0 0 0 0;"
                + "-fx-text-fill: #ffffff;");

        row.getChildren().add(withArgumentsLabel);

        // ── Arguments ──────────────────────────────────────────────────────
        StackPane argumentField = new StackPane();

        // Only the right corners are rounded, closing the row that the left plate opens.
        argumentField.setStyle("-fx-background-color: "
                + baseHex + ";"
                + "\t-fx-pref-height: 36px;"
                + "-fx-padding: 0 10 0 10;"
                + "-fx-background-radius: 0 10 10 0;"
                + "-fx-text-fill: #ffffff;");

		if (Pref.getInstance().getShowCodesAsTags()) {
			// The template editor reports each change through this callback, which stores it as
			// the argument string.
			argumentsFieldPref = new TemplateEditor((s) -> setCommandLine(s));
			argumentsFieldPref.setColors(darkHex, baseHex);
			argumentsFieldPref.setValue(getCommandLine());

			argumentField.getChildren().add(argumentsFieldPref);
		} else {

			argumentsField = new PickerField();
			argumentsField.setColors(darkHex, baseHex);

			argumentsField.setText(getCommandLine());
			argumentsField.getTextField().textProperty().addListener((v, o, n) -> {
				if (!o.equals(n)) {
					setCommandLine(n);
					argumentsField.resizeField();
				}
			});

			Platform.runLater(() -> {
				argumentsField.resizeField();
			});

			argumentField.getChildren().add(argumentsField);
		}

        row.getChildren().add(argumentField);

        // Exactly one of iconLabel and modeWrapper is set by the branches above; every outer part
        // of the row gets the same top and bottom margin.
        if (iconLabel != null) {
            HBox.setMargin(iconLabel, new Insets(top, 0, bot, 0));
        }

        if (modeWrapper != null) {
            HBox.setMargin(modeWrapper, new Insets(top, 0, bot, 0));
        }

        HBox.setMargin(withArgumentsLabel, new Insets(top, 0, bot, 0));

        HBox.setMargin(fieldWrapper, new Insets(top, 0, bot, 0));

        HBox.setMargin(argumentField, new Insets(top, 0, bot, 0));
        HBox.setMargin(argumentField, new Insets(top, 0, bot, 0));

        return row;
    }

    /**
     * Called only from the non-script branch of buildRow, where just the link, mac and default
     * cases are reached; the Linux app, Linux desktop and application types all get the generic
     * label.
     */
    private String getTypePrefix() {

        switch (getRunType()) {

            case RUN_TYPE_BATCH:
                return Messages.getMessage("StartApplicationAction.prefix_script");

            case RUN_TYPE_LINK:
                return Messages.getMessage("StartApplicationAction.prefix_link");

            case RUN_TYPE_LINUX_BASH:
                return Messages.getMessage("StartApplicationAction.prefix_bash_script");

            case RUN_TYPE_BASH:
                return Messages.getMessage("StartApplicationAction.prefix_bash_script");

            case RUN_TYPE_MAC:
                return Messages.getMessage("StartApplicationAction.prefix_mac_application");

            default:
                return Messages.getMessage("StartApplicationAction.prefix_application");

        }
    }
}
