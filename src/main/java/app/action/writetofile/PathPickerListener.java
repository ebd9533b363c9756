/*
 * Handles the tag-bar path picker of an IfFileAction: typed text goes straight to the owner's file
 * path, and selecting the tag opens a file chooser whose pick updates both the bar and the stored
 * path. The chooser starts in the last used folder when it exists, and the picked file's parent
 * becomes the new last used folder.
 */
package app.action.writetofile;

import app.core.ui.TagBar;
import app.core.ui.TagBarListener;
import app.core.utilities.Pref;
import app.frames.Messages;

import java.io.File;

import javafx.stage.FileChooser;

class PathPickerListener implements TagBarListener {
	/**
	 *
	 * @param owner is the owner instance
	 */
	PathPickerListener(IfFileAction owner) {
		this.owner = owner;
	}

	final IfFileAction owner;

	@Override
	public void onTextChanged(String text) {
		owner.setFilePath(text);
	}

	@Override
	public void onTagSelected(TagBar source) {
		// open dialog
		String lastUsedLocation = Pref.getInstance().getLastUsedFileIoLocation();
		FileChooser chooser = new FileChooser();
		chooser.setTitle(Messages.getMessage("IfFileAction.open_file"));
		chooser.getExtensionFilters()
				.addAll(new FileChooser.ExtensionFilter("All files", "*.*"));
		File lastUsedFolder = new File(lastUsedLocation);
		if (lastUsedFolder.exists())
			chooser.setInitialDirectory(lastUsedFolder);
		File selectedFile = chooser.showOpenDialog(null);
		if (selectedFile != null) {
			owner.pathPicker.setText(selectedFile.getAbsolutePath());
			owner.setFilePath(selectedFile.getAbsolutePath());
			Pref.getInstance().setLastUsedFileIoLocation(selectedFile.getParent());
		}
		// Runs even when the dialog is cancelled.
		owner.updateLink(owner.link);
	}

}
