/*
 * Asks the user for a PNG file to save a button snapshot to. It then hands a
 * TouchButtonEditPaneSaveSnapshotOpener carrying that file to ThreadUtils.runOnSceneReady with the
 * owner stage's scene. Cancelling the chooser ends the flow before any snapshot dialog is created.
 */
package app.core.button.edit;

import app.core.controls.AppPaths;
import app.frames.Messages;
import app.util.ThreadUtils;

import java.io.File;
import java.util.Date;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

class TouchButtonEditPaneSaveSnapshotHandler implements EventHandler<ActionEvent> {
    final TouchButtonEditPane owner;

    TouchButtonEditPaneSaveSnapshotHandler(TouchButtonEditPane owner) {
        this.owner = owner;
    }

    public void onAction(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(Messages.getMessage("Snapshot.title_dialog_file_chooser"));
        fileChooser.getExtensionFilters().addAll(new ExtensionFilter[]{new ExtensionFilter(Messages.getMessage("Snapshot.file_snapshot_title"), new String[]{"*.png"})});
        // The suggested name is the current time in milliseconds followed by .png, so each opening
        // proposes a fresh name.
        fileChooser.setInitialFileName(new Date().getTime() + ".png");
        File buttonsFolder = new File(AppPaths.getButtonsFolder());
        // The buttons folder becomes the start directory only when it exists; otherwise the
        // chooser keeps its own default.
        if (buttonsFolder.exists()) {
            fileChooser.setInitialDirectory(buttonsFolder);
        }
        File saveFile = fileChooser.showSaveDialog(owner.stage);
        if (saveFile == null) {
            return;
        }
        ThreadUtils.runOnSceneReady(owner.stage.getScene(), new TouchButtonEditPaneSaveSnapshotOpener(this, saveFile));
    }

    @Override
    public void handle(ActionEvent event) {
        onAction(event);
    }
}
