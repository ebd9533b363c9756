/*
 * Opens a file chooser limited to .mp3 and .wav files, starting in the given folder when it
 * exists, and writes the picked file's absolute path into the dialog's path field.
 */
package app.playaudio.ui;

import app.core.utilities.Pref;
import app.frames.Messages;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.FileChooser;

class FileChooserHandler implements EventHandler<ActionEvent> {
	final AddPlayAudioActionFrame frame;
	private final String path;

	FileChooserHandler(AddPlayAudioActionFrame frame, String path) {
		this.frame = frame;
		this.path = path;
	}

	public void chooseFile(ActionEvent e) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Messages.getMessage("AddPlayAudioActionFrame.open_file_audio_files"));
		fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter(Messages.getMessage("AddPlayAudioActionFrame.open_file_audio_files"), "*.mp3", "*.wav"));
		File f = new File(path);

		// A start folder that does not exist is skipped, so the chooser uses its own default.
		if (f.exists()) {
			fileChooser.setInitialDirectory(f);
		}
		// Owned by the dialog; it returns null on cancel, which leaves both the field and the
		// preference unchanged.
		File selectedFile = fileChooser.showOpenDialog(frame.frame);

		if (selectedFile != null) {
			frame.audioPathField.setText(selectedFile.getAbsolutePath());
			// Saving the parent folder makes the next dialog's chooser start there.
			Pref.getInstance().setLastPathAudio(selectedFile.getParent());

		}
	}

	@Override
	public void handle(ActionEvent e) {
		chooseFile(e);
	}
}
