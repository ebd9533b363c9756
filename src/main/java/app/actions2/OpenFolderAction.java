/*
 * Defines an action that opens a folder with the system's default handler, storing the path under
 * KEY_PATH next to fixed properties set in the constructor. The editor row writes the picker's
 * value straight back into that key, and both the display text and execution resolve placeholders
 * on the stored text.
 */
package app.actions2;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.util.StateManager;

import java.awt.Desktop;
import java.io.File;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class OpenFolderAction extends Action2 {

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public OpenFolderAction(){
        super();
        setProperty("kActionType", "OPEN_FOLDER_ACTION");

        setProperty("kName", "Open Folder");
        setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_open_folder"));
        setProperty("kCI", 1);

        setProperty("kColorIndex", 5);

        setProperty("kIsEvent", false);
        setProperty("kIsEdit", false);

        setProperty("kIsOnHoldReady", false);

        setProperty("link_ref", "open_folder");


        setValue("KEY_PATH", "");
    }

    @Override
    public String getNameText(int size) {
        String path = (String) getValue2("KEY_PATH");

        // Resolved without runtime values; for a plain stored path docs, the label is "(Open
        // Folder) docs".
        String path_resolved = StateManager.resolvePlaceholders(path, null);

        return "(" + getProperty("kName") + ") " + path_resolved;
    }

    @Override
    public void execute(StringMap values) {
        // Any failure, such as a path that doesn't exist or a desktop API that isn't supported, is
        // caught and only logged.
        try {
            String path = (String) getValue2("KEY_PATH");

            path = StateManager.resolvePlaceholders(path, values);

            Desktop.getDesktop().open(new File(path));
        } catch (Exception e) {
            Logger.getInstance().logError("Actions", "Could not open folder. Error: " + e.getMessage());
        }
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        FormRow row = new FormRow(this);

        row.addLabel(1, Messages.getMessage("TouchObjectFrame.MenuItem_open_folder"));

        // Each picker change overwrites KEY_PATH directly.
        row.addPicker(3, (String) this.getValue2("KEY_PATH"), value -> {
            this.putValue("KEY_PATH", (String) value);
        });

        return row;
    }


}
