/*
 * Opens a file chooser when an action event fires and hands the picked absolute path to the owning
 * OnFileChangesEvent. It updates both the owner's text field and its stored path, remembers the
 * parent directory for the next dialog, and then refreshes the owner's link.
 */
package app.action.filechange;

import app.core.utilities.Pref;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.FileChooser;

class FilePickerHandler implements EventHandler<ActionEvent> {

    final OnFileChangesEvent owner;

    FilePickerHandler(OnFileChangesEvent owner) {
        this.owner = owner;
    }

    @Override
    public void handle(ActionEvent event) {
        openFileChooser(event);
    }

    public void openFileChooser(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open file");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("All files", "*.*")
        );
        //Set initial directory to last used location
        String lastLocation = Pref.getInstance().getLastUsedFileIoLocation();
        // getLastUsedFileIoLocation must return non-null here, because isEmpty would throw on
        // null. An empty or vanished location leaves the chooser at its default directory.
        if(!lastLocation.isEmpty()){
            final File lastLocationFile = new File(lastLocation);
            if(lastLocationFile.exists()){
                fileChooser.setInitialDirectory(lastLocationFile);
            }
        }

        File selectedFile = fileChooser.showOpenDialog(null);

        // A cancelled dialog returns null, so the owner and the preference stay unchanged.
        if (selectedFile != null) {
            // filePathField is set by buildRow, which is also the only place this handler is
            // created.
            this.owner.filePathField.setValue(selectedFile.getAbsolutePath());
            this.owner.setFilePath(selectedFile.getAbsolutePath());
            if (selectedFile.getParent() != null) {
                Pref.getInstance().setLastUsedFileIoLocation(selectedFile.getParent());
            }
            this.owner.updateLink(this.owner.link);
        }
    }
}
