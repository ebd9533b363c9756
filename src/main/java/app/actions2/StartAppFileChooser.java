/*
 * Connects a tag bar to the start-application action. Typing in the bar updates the action's path,
 * and selecting the tag opens a native file dialog whose title and filters depend on the platform
 * and the action's runType. A chosen file is written to the action's fileChooserFieldPref field
 * and path, and its folder is remembered as the next starting folder. After the dialog closes, the
 * owner's execute is called with its variables.
 */
package app.actions2;

import app.core.ui.TagBar;
import app.core.ui.TagBarListener;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.util.DesktopUtils;

import java.io.File;

import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

class StartAppFileChooser implements TagBarListener {
	/**
	 * The action whose runType, path, field and variables this listener reads and writes.
	 */
	final StartApplicationAction owner;
	
	StartAppFileChooser(final StartApplicationAction owner){
		this.owner=owner;
	}
	
	@Override
	public void onTextChanged(String text) {
		owner.setPath(text);
	}

	@Override
	public void onTagSelected(TagBar tag) {
		String initialDirectory = Pref.getInstance().getLastPathStartApp();
		// With no remembered folder, Windows starts in the shared Start Menu programs folder built
		// from the ProgramData variable, and other systems get a fixed fallback path.
		if (initialDirectory.isEmpty()) {
			if (DesktopUtils.isWindows())
				initialDirectory = System.getenv("ProgramData") + "\\Microsoft\\Windows\\Start Menu\\Programs\\";
			else
				initialDirectory = "\\applications";
		}

		FileChooser chooser = new FileChooser();

		// Only runType 12 on macOS and 23 on Linux limit the dialog to .sh files. On Windows,
		// runType 1, 2 and 3 each choose a narrower filter, and any other value allows all four
		// extensions.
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
		// The starting folder is applied only if it exists, so a stale or unset path falls back to
		// the dialog's own default.
		if (initialDir.exists()) {
			chooser.setInitialDirectory(initialDir);
		}

		// Blocks until the dialog closes; null means it was cancelled, which leaves the field,
		// path and remembered folder as they were.
		File selection = chooser.showOpenDialog(null);
		if (selection != null) {
			owner.fileChooserFieldPref.setText(selection.getAbsolutePath());
			owner.setPath(selection.getAbsolutePath());
			Pref.getInstance().setLastPathStartApp(selection.getParent());
		}
		// Called whether or not a file was chosen.
		owner.execute(owner.variables);
	}
}
