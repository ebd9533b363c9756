/*
 * Handles a button press for the start-application action by opening a native file dialog whose
 * title and filters depend on the platform and the action's runType. A chosen file's absolute path
 * goes into the action's fileChooserField and path, and its parent folder is saved as the next
 * starting folder. The dialog logic matches StartAppFileChooser, except that this handler fills
 * fileChooserField rather than fileChooserFieldPref. Once the dialog closes, execute runs with the
 * owner's variables.
 */
package app.actions2;

import app.core.utilities.Pref;
import app.frames.Messages;
import app.util.DesktopUtils;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

class StartAppFileChooserHandler implements EventHandler<ActionEvent> {
	/**
	 * The action supplying runType and variables, and receiving the chosen path.
	 */
	final StartApplicationAction owner;
	
	StartAppFileChooserHandler(final StartApplicationAction owner){
		this.owner=owner;
	}

	@Override
	public void handle(ActionEvent event) {
		String initialDirectory = Pref.getInstance().getLastPathStartApp();
		// An empty remembered folder is replaced by the shared Start Menu programs folder on
		// Windows, built from the ProgramData variable, or by a fixed path elsewhere.
		if (initialDirectory.isEmpty()) {
			if (DesktopUtils.isWindows())
				initialDirectory = System.getenv("ProgramData") + "\\Microsoft\\Windows\\Start Menu\\Programs\\";
			else
				initialDirectory = "\\applications";
		}

		FileChooser chooser = new FileChooser();

		// On macOS, runType 12 narrows the dialog to .sh files; on Linux, runType 23 does the
		// same, and any other runType there accepts every file.
		if (DesktopUtils.isMac()) {
			if (owner.runType == 12) {
				chooser.setTitle(Messages.getMessage("AddStartAppActionFrame.open_file_bashscripts_title"));
				chooser.getExtensionFilters().addAll(new ExtensionFilter(
						Messages.getMessage("AddStartAppActionFrame.open_file_bashscripts_mac_title"), "*.sh"));
			} else {
				chooser.setTitle(
						Messages.getMessage("AddStartAppActionFrame.open_file_applications_bashscripts_links_mac_title"));
				chooser.getExtensionFilters().addAll(new ExtensionFilter(
						Messages.getMessage("AddStartAppActionFrame.open_file_applications_bashscripts_links_mac_title"),
						"*.exe", "*.lnk", "*.app"));
			}
		} else if (DesktopUtils.isLinux()) {
			if (owner.runType == 23) {
				chooser.setTitle(Messages.getMessage("AddStartAppActionFrame.open_file_bashscripts_title"));
				chooser.getExtensionFilters().addAll(new ExtensionFilter(
						Messages.getMessage("AddStartAppActionFrame.open_file_bashscripts_mac_title"), "*.sh"));
			} else {
				chooser.setTitle(Messages.getMessage("Linux.StartApplication.open_file_description"));
				chooser.getExtensionFilters().addAll(new ExtensionFilter(
						Messages.getMessage("Linux.StartApplication.open_file_description"), "*"));
			}
		}

		else {
			chooser.setTitle(
					Messages.getMessage("AddStartAppActionFrame.open_file_applications_bashscripts_links_win_title"));
			// On Windows, runType 1 shows executables and links, 3 links only, 2 batch and command
			// files, and any other value all four.
			if (owner.runType == 1) {
				chooser.getExtensionFilters().addAll(new ExtensionFilter(
						Messages.getMessage("TouchObjectFrame.MenuItem_start_application"), "*.exe", "*.lnk"));
			} else if (owner.runType == 3) {
				chooser.getExtensionFilters().addAll(new ExtensionFilter(
						Messages.getMessage("TouchObjectFrame.file_selector_lnk"), "*.lnk"));
			} else if (owner.runType == 2) {
				chooser.getExtensionFilters().addAll(new ExtensionFilter(
						Messages.getMessage("TouchObjectFrame.MenuItem_start_batch"), "*.bat", "*.cmd"));
			} else {
				chooser.getExtensionFilters().addAll(
						new ExtensionFilter(
								Messages.getMessage(
										"AddStartAppActionFrame.open_file_applications_bashscripts_links_win_title"),
								"*.exe", "*.bat", "*.lnk", "*.cmd"));
			}

		}

		final File initialDir = new File(initialDirectory);
		// A folder that does not exist is skipped, so the dialog opens at its own default.
		if (initialDir.exists()) {
			chooser.setInitialDirectory(initialDir);
		}

		// Blocks until the dialog closes; a null selection leaves the field, path and saved folder
		// unchanged.
		File selection = chooser.showOpenDialog(null);
		if (selection != null) {
			owner.fileChooserField.setText(selection.getAbsolutePath());
			owner.setPath(selection.getAbsolutePath());
			Pref.getInstance().setLastPathStartApp(selection.getParent());
		}
		// Runs whether the dialog was confirmed or cancelled.
		owner.execute(owner.variables);
	}
}
