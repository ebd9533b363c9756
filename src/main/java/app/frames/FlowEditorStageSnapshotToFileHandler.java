/*
 * Asks for a PNG file in a save dialog and passes it to the write task through
 * ThreadUtils.runWithScene; cancelling the dialog does nothing.
 */
package app.frames;

import app.core.controls.AppPaths;
import app.util.ThreadUtils;

import java.io.File;
import java.util.Date;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.FileChooser;

class FlowEditorStageSnapshotToFileHandler implements EventHandler<ActionEvent> {
	final FlowEditorStage editor;

	FlowEditorStageSnapshotToFileHandler(FlowEditorStage flowEditorStage) {
		this.editor = flowEditorStage;
	}

	public void handle(ActionEvent event) {
		FileChooser chooser = new FileChooser();
		chooser.setTitle(Messages.getMessage("Snapshot.title_dialog_file_chooser"));
		chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter[]{
				new FileChooser.ExtensionFilter(Messages.getMessage("Snapshot.file_snapshot_title"), new String[]{"*.png"})});

		// The default name is the current epoch-millisecond time with .png appended.
		chooser.setInitialFileName(new Date().getTime() + ".png");
		File folder = new File(AppPaths.getButtonsFolder());
		// The buttons folder becomes the starting directory only when it exists; otherwise the
		// chooser keeps its default.
		if (folder.exists()) {
			chooser.setInitialDirectory(folder);
		}
		final File selectedFile = chooser.showSaveDialog(this.editor);
		// Null means the dialog was cancelled.
		if (selectedFile == null) {
			return;
		}

		ThreadUtils.runWithScene(this.editor.getScene(), new FlowEditorStageSnapshotWriteTask(this, selectedFile));
	}
}
