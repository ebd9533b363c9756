/*
 * Listens to the tag-style path bar of WriteToFileAction. Typed text is stored as the action's
 * file path directly. Selecting the tag opens a file chooser; the picked absolute path goes to
 * both the bar and the action, and its parent directory is remembered as the next starting
 * location.
 */
package app.action.writetofile;

import app.core.ui.TagBar;
import app.core.ui.TagBarListener;
import app.core.utilities.Pref;

import java.io.File;

import javafx.stage.FileChooser;

class FilePickerCallback implements TagBarListener {

    final WriteToFileAction owner;

    FilePickerCallback(WriteToFileAction owner) {
        this.owner = owner;
    }

    @Override
    public void onTextChanged(String text) {
        this.owner.setFilePath(text);
    }

    @Override
    public void onTagSelected(TagBar tag) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open file");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("All files", "*.*")
        );
        //Set initial directory to last used location
        String lastLocation = Pref.getInstance().getLastUsedFileIoLocation();
        // An empty or no longer existing location leaves the chooser at its default directory.
        if (!lastLocation.isEmpty() && new File(lastLocation).exists()) {
            fileChooser.setInitialDirectory(new File(lastLocation));
        }

        File selectedFile = fileChooser.showOpenDialog(null);

        if (selectedFile != null) {
            this.owner.filePathPicker.setText(selectedFile.getAbsolutePath());
            this.owner.setFilePath(selectedFile.getAbsolutePath());

            if (selectedFile.getParent() != null) {
                Pref.getInstance().setLastUsedFileIoLocation(selectedFile.getParent());
            }
        }
    }
}
