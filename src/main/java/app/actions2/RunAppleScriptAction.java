/*
 * Defines an action that runs AppleScript text stored under kS, and an editor row whose text area
 * grows with its content. execute resolves placeholders, refuses an empty script and passes the
 * text to AppleScriptRunner. The row keeps references to its label and text area so the height
 * callback can resize both.
 */
package app.actions2;

import app.apple.AppleScriptRunner;
import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.controls.HeightListener;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.core.ui.InlineTextArea;
import app.frames.Messages;
import app.util.StageControls;
import app.util.StateManager;
import app.util.ThreadUtils;

import java.util.HashSet;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import javax.swing.JOptionPane;

public class RunAppleScriptAction extends Action2 {
    /**
     * Type string that the constructor stores under kActionType.
     */
    public static String actionType = "RUN_APPLE_SCRIPT_ACTION";

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    private Label prefixLabel;
    private InlineTextArea scriptField;

    public RunAppleScriptAction() {
        super();
        setProperty("kActionType", actionType);

        setProperty("kName", "Run Apple Script");
        setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_run_apple_script"));
        setProperty("kCI", 1);

        setProperty("kColorIndex", 2);

        setProperty("kIsEvent", false);
        setProperty("kIsEdit", false);

        setProperty("kIsOnHoldReady", false);

        setProperty("link_ref", "run_apple_script");

        setValue("kS", "");
    }

    @Override
    public void execute(StringMap values) {
        String script = (String) getValue2("kS");


        script = StateManager.resolvePlaceholders(script, values);

        // The empty check runs after placeholder resolution, so a script that is empty only once
        // resolved is rejected too.
        if (ThreadUtils.isEmpty(script)) {
            Logger.getInstance().logError("Actions", "Cannot run an empty Apple script.");
            return;
        }

        // Platform line separators become plain newlines before the run; a false result from the
        // runner shows a confirmation dialog rather than a log entry.
        if (!AppleScriptRunner.run(script.replace(System.lineSeparator(), "\n"))) {
            JOptionPane.showConfirmDialog(null, "AppleScript can not be run, is Applescript installed on your mac? Please install AppleScript.");
        }
    }


    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        FormRow row = new FormRow(this);

        prefixLabel = row.addLabel(1, Messages.getMessage("RunAppleScriptAction.run_script_prefix"));

        HBox col2 = row.addExpandableField(
                3,
                (String) this.getValue2("kS"),
                value -> {
                    this.putValue("kS", value);
                },
                (HeightListener) scale -> {
                    applyScale(scale);
                },
                true
        );


        // scriptField stays unset unless the returned field is an InlineTextArea, and applyScale
        // skips any reference that is null.
        if (col2 instanceof InlineTextArea) {
            this.scriptField = (InlineTextArea) col2;
        }

        return row;
    }


    private void applyScale(int scale) {
        if (prefixLabel != null) {
            // The label is kept 13 units taller than the text area: a scale of 40 gives the label
            // 53 and the area 40.
            StageControls.setNodeHeight(prefixLabel, scale + 13);
        }
        if (scriptField != null) {
            StageControls.setNodeHeight(scriptField, scale);
        }
    }


}
