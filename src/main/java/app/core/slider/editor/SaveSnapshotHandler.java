/*
 * Handles an action event by letting the user choose where to save a PNG snapshot. It then queues
 * a SaveDoneRunnable to run once the editor stage's scene is ready. If the dialog is cancelled,
 * the call ends with nothing queued.
 */
package app.core.slider.editor;

import app.core.controls.AppPaths;
import app.frames.Messages;
import app.util.ThreadUtils;

import java.io.File;
import java.util.Date;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.FileChooser;

class SaveSnapshotHandler implements EventHandler<ActionEvent> {
	
	final SliderEditor controller; 
	
	SaveSnapshotHandler(SliderEditor controller) {
		this.controller = controller;
	}
	
	public void saveSnapshot(ActionEvent ev) {
		FileChooser fileChooser = new FileChooser();

		// show save file dialog
		fileChooser.setTitle(Messages.getMessage("Snapshot.title_dialog_file_chooser"));
		fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter(Messages.getMessage("Snapshot.file_snapshot_title"), "*.png"));
		// The suggested name is the current time in epoch milliseconds plus .png, so each dialog
		// offers a fresh name.
		fileChooser.setInitialFileName(new Date().getTime() + ".png");
		File dir = new File(AppPaths.getButtonsFolder());
		// The buttons folder is preselected only when it exists; otherwise the chooser keeps its
		// own default directory.
		if (dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		}
		File result = fileChooser.showSaveDialog(controller.stage);
		// A null result means the user cancelled the dialog.
		if (result == null) {
			return;
		}
		ThreadUtils.runWhenSceneReady(controller.stage.getScene(), new SaveDoneRunnable(this));
	}
	
	@Override
	public void handle(ActionEvent event) {
		saveSnapshot(event);		
	}
}
