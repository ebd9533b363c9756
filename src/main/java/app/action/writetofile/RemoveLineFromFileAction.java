/*
 * Removes a range of lines from a file, with the file path and both line numbers held in the value
 * map under kF, kL1 and kL2. execute resolves placeholders in these values against the caller's
 * map, checks each one in turn, and hands the parsed range to FileUtil.removeLines. The first
 * failing check logs an error and ends the call without touching the file. createLabelPane builds
 * a form once whose inputs write straight back into the same three values.
 */
package app.action.writetofile;

import app.core.controls.FormRow;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.util.FileUtil;
import app.util.StateManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

/**
 * Action for removing line from a file
 * 
 */
public class RemoveLineFromFileAction extends app.core.actions.Action2 {

	public static String actionKey = "FILEIO_FILE_REMOVE_LINE";

	public static final HashSet<Integer> IS_ALLOWED_IN;

	private FormRow formRow;

	static {
		IS_ALLOWED_IN = new HashSet<>();
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	{
		// Properties describe the action to the host; the values seed the form, with both line
		// numbers set to "1" so a new action targets only the first line.
		setProperty("kActionType", RemoveLineFromFileAction.actionKey);
		setProperty("kName", "Remove Line from File");
		setProperty("kMN",
				Messages.getMessage("TouchObjectFrame.MenuItem_remove_file_from_line"));
		setProperty("kCI", 16);
		setProperty("kColorIndex", 6);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
		setProperty("orderNr", 8);
		setProperty("link_ref", "remove-lines-from-file");

		setValue("kF", "");
		setValue("kL1", "1");
		setValue("kL2", "1");
	}

	/**
	 * execute action
	 * 
	 * @param values will provide values for keys used in textual formatting
	 */
	@Override
	public void execute(StringMap values) {
		String filePath = (String) getValue2("kF");

		// The emptiness check runs on the raw path, before placeholders are resolved.
		if (filePath == null || filePath.isEmpty()) {
			Logger.getInstance().logError("File Input/Output",
					"Cannot remove a line from file if it is not set, skipping action");
			return;
		}

		filePath = StateManager.resolvePlaceholders(filePath, values);
		File file = new File(filePath);
		if (!file.exists()) {
			Logger.getInstance().logError("File Input/Output",
					"Cannot remove line from file if the file does not exist, skipping action");
			return;
		}
		// get line number
		String lineStartStr = (String) getValue2("kL1");
		lineStartStr = StateManager.resolvePlaceholders(lineStartStr, values);

		int lineStart = 0;

		// The line number is checked after placeholder resolution, so a placeholder that resolves
		// to blank is rejected here with error (01).
		if (lineStartStr == null ||lineStartStr.isBlank()) {
			Logger.getInstance().logError("File Input/Output",
					"Cannot remove line from file if the line number is not a number (01)");
			return;
		}

		// Trimming lets padded input parse, for example " 3 " becomes 3; text such as "abc" fails
		// with error (02).
		lineStartStr = lineStartStr.trim();
		try {
			lineStart = Integer.parseInt(lineStartStr);
		} catch (Exception e) {
			Logger.getInstance().logError("File Input/Output",
					"Cannot remove line from file if the line number is not a number (02)");
			return;
		}
		

		// get line number to
		String lineToStr = (String) getValue2("kL2");
		// The end line follows the same resolve, blank check, trim and parse steps, with errors
		// (03) and (04).
		lineToStr = StateManager.resolvePlaceholders(lineToStr, values);
		int lineTo = 0;
		
		if (lineToStr == null ||lineToStr.isBlank()) {
			Logger.getInstance().logError("File Input/Output",
					"Cannot remove line from file if the line number is not a number (03)");
			return;
		}
		lineToStr = lineToStr.trim();
		try {
			lineTo = Integer.parseInt(lineToStr);
		} catch (Exception e) {
			Logger.getInstance().logError("File Input/Output",
					"Cannot remove line from file if the line number is not a number (04)");
			return;
		}		
		
		// The two numbers go through as parsed; their order and sign are not checked here.
		FileUtil.removeLines(filePath, lineStart, lineTo);

	}
	
	@Override
	public String getDefaultName() {
		// Line numbers are resolved with no replacement map for display, while the file path is
		// shown raw, placeholders included.
		String file = (String) getValue2("kF");
		String lineStart = (String) getValue2("kL1");
		lineStart = StateManager.resolvePlaceholders(lineStart, null);
		String lineTo = (String) getValue2("kL2");
		lineTo = StateManager.resolvePlaceholders(lineTo, null);
		
		return "Remove lines from <" + lineStart + "> to (including) <" + lineTo + ">  from file '" + file + "'";
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {

		// The form is built once and reused on later calls.
		if (formRow != null)
			return formRow;

		formRow = new FormRow(this);

		formRow.addLabel(1,
				Messages.getMessage("RemoveLineFromFileAction.label_remove_line"));
		// Each input writes its text into the value map as it changes, so execute reads the latest
		// edit.
		formRow.addMultilineInput(2,
				(String) getValue2("kL1"), (value) -> {
					putValue("kL1", (String) value);
				});

		formRow.addLabel(2,
				Messages.getMessage("RemoveLineFromFileAction.label_to_including"));
		formRow.addMultilineInput(2,
				(String) getValue2("kL2"), (value) -> {
					putValue("kL2", (String) value);
				});

		
		formRow.addLabel(2, Messages.getMessage("FileGetLineToValueAction.label_from_File"));
		ArrayList<String> extensions = new ArrayList<>();
		extensions.add("*.*"); // all files

		formRow.addSelector(3, (String) getValue2("kF"),
				extensions, (path) -> {
					putValue("kF", (String) path);
				}, 1);


		return formRow;
	}
}
