/*
 * Puts one file, named by a path with resolved placeholders, onto the system clipboard as a file
 * list through the AWT toolkit, so it pastes as a file rather than as text. The label pane offers
 * a file selector that writes the chosen path to "KEY_IP".
 */
package app.actions3;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.FileTransferable;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.util.StateManager;

import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javafx.scene.layout.Pane;

public class CopyFileToClipboardAction extends Action2 {
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public CopyFileToClipboardAction() {
        setProperty("kActionType", "COPY_FILE_CLIPBOARD");
        setProperty("kName", "Copy file to clipboard");
        setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_file_to_clipboard"));
        setProperty("kCI", 5002);
        setProperty("kColorIndex", 2);
        setProperty("kIsEvent", false);
        setProperty("kIsEdit", false);
        setProperty("kISC", false);
        setProperty("link_ref", "file_to_clipboard");
        setValue("KEY_IP", "");
    }

    @Override
    public void execute(StringMap dataContext) {
        String filePath = (String) getValue2("KEY_IP");
        filePath = StateManager.resolvePlaceholders(filePath, dataContext);
        File file = new File(filePath);
        // Nothing reaches the clipboard unless the path exists. A directory passes this check too,
        // since only exists is tested.
        if (file.exists()) {
            // The list holds exactly one entry, which FileTransferable wraps as the clipboard
            // content.
            List<File> files = new ArrayList<File>();
            files.add(new File(filePath));
            FileTransferable clipboardFile = new FileTransferable(files);
            // A null owner means no callback when another program later replaces the clipboard
            // content.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(clipboardFile, null);
            Logger.getInstance().logInfo("Action Flow", "Copied file " + filePath + " to clipboard");
        } else {
            Logger.getInstance().logError("Actions", "File does not exist. Cannot copy image to the clipboard.");
        }
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        ArrayList<String> extensions = new ArrayList<>();
        // The "*.*" filter lets the selector accept any file type.
        extensions.add("*.*");
        FormRow form = new FormRow(this);
        form.addLabel(1, Messages.getMessage("CopyFileToClipboardAction.prefix_copy_file"));
        form.addSelector(3, (String) getValue2("KEY_IP"), extensions, value -> { putValue("KEY_IP", (String) value); }, 1);
        return form;
    }

}
