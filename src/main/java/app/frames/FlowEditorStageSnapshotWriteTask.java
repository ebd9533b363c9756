package app.frames;

import app.core.dialogs.Dialogs;

import java.io.File;
import java.io.IOException;

import javafx.embed.swing.SwingFXUtils;

import javax.imageio.ImageIO;

/**
 * Writes the editor snapshot as PNG to the chosen file. Write errors are printed and shown to the user.
 */
class FlowEditorStageSnapshotWriteTask implements Runnable {
	final FlowEditorStageSnapshotToFileHandler handler;
	private final File file;

	FlowEditorStageSnapshotWriteTask(FlowEditorStageSnapshotToFileHandler handler, File targetFile) {
		this.handler = handler;
		this.file = targetFile;
	}

	public void run() {
		try {
			ImageIO.write(SwingFXUtils.fromFXImage(this.handler.editor.takeSnapshot(), null), "png", this.file);
		} catch (IOException e) {
			e.printStackTrace();
			Dialogs.showError("Could not save SnapShot: " + e.getMessage());
		}
	}
}
