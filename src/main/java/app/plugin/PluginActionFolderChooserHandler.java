/*
 * Opens a folder dialog starting at the given path and stores the chosen absolute path in both the
 * styled field and the value entry.
 */
package app.plugin;

import app.core.ui.StyledField;
import app.core.utilities.Pref;
import app.frames.Messages;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.DirectoryChooser;

class PluginActionFolderChooserHandler implements EventHandler<ActionEvent> {
    final PluginAction action;
    private final String folderPath;
    private final StyledField field;
    private final ValueEntry entry;

    PluginActionFolderChooserHandler(PluginAction action, String folderPath, StyledField field, ValueEntry entry) {
        this.action = action;
        this.folderPath = folderPath;
        this.field = field;
        this.entry = entry;
    }

    public void onAction(ActionEvent actionEvent) {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        File fpath = new File(folderPath);
        // A path that no longer exists is not used, because that would make the dialog fail to
        // open; the platform default folder is used instead.
        if (fpath.exists()) {
            directoryChooser.setInitialDirectory(fpath);
        }
        directoryChooser.setTitle(Messages.getMessage("AddOpenFolderAction.open_folder_directory_title"));
        File selectedFolder = directoryChooser.showDialog(null);
        if (selectedFolder != null) {
            field.setValue(selectedFolder.getAbsolutePath());
            // The folder's parent, not the folder itself, is remembered as the last folder path. A
            // root such as "/" has no parent and leaves the preference as it was.
            if (selectedFolder.getParent() != null) {
                Pref.getInstance().setLastFolderPath(selectedFolder.getParent());
            }
            // The action is not executed here; only the field, preference and entry change.
            entry.setValue(selectedFolder.getAbsolutePath());
        }
    }

    @Override
    public void handle(ActionEvent event) {
        this.onAction(event);
    }
}
