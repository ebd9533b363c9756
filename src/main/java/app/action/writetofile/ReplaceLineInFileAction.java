/*
 * Inserts a line into a file or replaces one, using the mode (kO), file path (kF), 1-based line
 * number (kLN) and text (kC) from the value map. execute resolves placeholders against the
 * caller's map, validates the path and line number, reads all lines, changes the list in memory
 * and writes the whole list back. Each failed check logs an error and returns before writing.
 * createLabelPane builds a form whose controls store their edits in the same values.
 */
package app.action.writetofile;

import app.core.controls.FormRow;
import app.core.log.Logger;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.util.StateManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javafx.scene.layout.Pane;

/**
 * Action for replacing/inserting line in a file
 * 
 */
public class ReplaceLineInFileAction extends app.core.actions.Action2 {

	public static String actionKey = "FILEIO_INSERT_REPLACE_LINE_IN_FILE_ACTION";

	public static final HashSet<Integer> IS_ALLOWED_IN;

	static {
		IS_ALLOWED_IN = new HashSet<>();
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	/**
	 * Choice ids 1 (insert) and 2 (replace) are the mode numbers execute switches on.
	 */
	private static ArrayList<ChoiceItem> insertReplaceOptions;

	/*****************************************************************************
	 * Initializes the insert/replace options
	 *****************************************************************************/
	static {
		insertReplaceOptions = new ArrayList<>();
		insertReplaceOptions.add(new ChoiceItem(1, Messages.getMessage("Generic.insert")));
		insertReplaceOptions.add(new ChoiceItem(2, Messages.getMessage("Generic.replace")));
	}

	{
		setProperty("kActionType", ReplaceLineInFileAction.actionKey);
		setProperty("kName", "Replace/Insert Line in File");
		setProperty("kMN",
				Messages.getMessage("TouchObjectFrame.MenuItem_replace_insert_line_in_file"));
		setProperty("kCI", 16);
		setProperty("kColorIndex", 6);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
		setProperty("link_ref", "insert_replace_line_in_file");

		setProperty("orderNr", 9);
		// values
		setValue("kO", 1);
		setValue("kF", "");
		setValue("kLN", "");
		setValue("kC", "");
		setValue("kV", "");
	}

	/*******************************************************************************
	 * get file path
	 *
	 * @return
	 *******************************************************************************/
	public String getFilePath() {
		return (String) getValue2("kF");
	}

	/**
	 *******************************************************************************
	 * set file path
	 * 
	 * @param path
	 *******************************************************************************/
	public void setFilePath(String path) {
		putValue("kF", path);
	}

	/**
	 * execute action
	 * 
	 * @param values will provide values for keys used in textual formatting
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void execute(StringMap values) {
		int mode = (int) getValue2("kO");
		String filePath = (String) getValue2("kF");

		if (filePath == null || filePath.isEmpty()) {
			Logger.getInstance().logError("File Input/Output",
					"Cannot replace/insert content to a file when no file has been set, skipping action");
			return;
		}

		filePath = StateManager.resolvePlaceholders(filePath, values);
		File file = new File(filePath);
		if (!file.exists()) {
			Logger.getInstance().logError("File Input/Output",
					"Cannot replace/insert content to a file that does not exist, skipping action");
			return;
		}

		String lineNoStr = (String) getValue2("kLN");
		lineNoStr = StateManager.resolvePlaceholders(lineNoStr, values);

		// A value that fails to parse leaves -1 and is rejected below. No trimming is done, so "
		// 3" is rejected too, while 0 passes this check and is caught by the range check.
		int lineNumber = -1;
		try {
			lineNumber = Integer.parseInt(lineNoStr);
		} catch (Exception e) {
		}
		if (lineNumber < 0) {
			Logger.getInstance().logError("File Input/Output",
					"Cannot replace/insert content to a file when the line number is not valid, skipping action");
			return;
		}

		// get content to paste
		String contentToPaste = (String) getValue2("kC");
		contentToPaste = StateManager.resolvePlaceholders(contentToPaste, values);

		try {
			List<String> allLines = Files.readAllLines(Paths.get(filePath));
			// line numbers are 1-based
			int lineNumberIndex = lineNumber - 1;
			if (lineNumberIndex < 0 || lineNumberIndex > allLines.size()) {
				Logger.getInstance().logError("File Input/Output",
						"Cannot replace/insert content to a file because the line number is not present in file, skipping action");
				return;
			}

			switch (mode) {
			case 1:
				// The new line goes before the current line at that index, shifting it down.
				allLines.add(lineNumberIndex, contentToPaste);
				break;
			case 2:
				// Replace needs an existing line, so the append position allowed above is refused
				// here.
				if (lineNumberIndex == allLines.size()) {
					Logger.getInstance().logError("File Input/Output",
							"Cannot replace/insert content to a file because the line number is not present in file, skipping action");
					return;
				}
				allLines.set(lineNumberIndex, contentToPaste);
				break;
			// An unknown mode is logged but not returned from, so execution reaches the write
			// below with the lines unchanged.
			default:
				Logger.getInstance().logError("File Input/Output",
						"Cannot replace/insert content, no replace or insert chosen, skipping action");
				break;
			}

			// The whole file is rewritten from the list, each line followed by the platform line
			// separator, in UTF-8 like the read above.
			Files.write(Paths.get(filePath), allLines);

		} catch (IOException e1) {
			Logger.getInstance().logError("File Input/Output",
					"Cannot replace/insert content to a file. Failed to get file contents, skipping action");
			return;
		}

	}

	@SuppressWarnings("unchecked")
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		// A new form is built on every call.
		FormRow owner = new FormRow(this);

		// The combo preselects the option whose id matches the stored mode and stores the chosen
		// id on change.
		owner.addComboBox(1, ChoiceItem.class,
				ChoiceItem.findById((int) getValue2("kO"), insertReplaceOptions),
				insertReplaceOptions, (item) -> {
					putValue("kO", ((ChoiceItem) item).getId());
				});

		owner.addLabel(2,
				Messages.getMessage("InsertOrReplaceLineInFileAction.label_in_file"));
		ArrayList<String> extensions = new ArrayList<>();
		extensions.add("*.*"); // all files
		owner.addSelector(2, (String) getValue2("kF"),
				extensions, (path) -> {
					putValue("kF", (String) path);
				}, 1);

		owner.addLabel(2,
				Messages.getMessage("InsertOrReplaceLineInFileAction.label_line_number"));
		owner.addTextInput(2, (String) getValue2("kLN"),
				(value) -> {
					putValue("kLN", (String) value);
				});

		owner.addLabel(2,
				Messages.getMessage("InsertOrReplaceLineInFileAction.label_the_text"));
		owner.addExpandableField(3,
				(String) getValue2("kC"), (value) -> {
					putValue("kC", (String) value);
				}, (height1) -> {

				}, true);

		return owner;
	}
}
