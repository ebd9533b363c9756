/*
 * Creates an empty file when the action runs, at a path stored under the value key "kF". The
 * constructor sets the base-class properties that describe the action, and execute resolves
 * placeholders in the stored path against runtime states. The form row is built once and cached in
 * owner, and its selector writes back to "kF".
 */
package app.action.writetofile;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.util.StateManager;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class CreateFileAction extends Action2 {

	public static String actionType = "CREATE_FILE_ACTION";
	/**
	 * Public and mutable; nothing in this class reads it.
	 */
	public static String defaultPath = "";

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);

	}

	public CreateFileAction() {
		super();
		setProperty("kActionType", actionType);
		setProperty("kName", "Create file");
		setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_create_file"));
		setProperty("kCI", 16);
		setProperty("kColorIndex", 6);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
		setProperty("link_ref", "create_file");
		setProperty("orderNr", 1);

		setValue("kF", "");

	}

	public String getFilePath() {
		return (String) this.getValue2("kF");

	}

	public void setFilePath(String path) {
		this.putValue("kF", path);
	}

	@Override
	public String getDefaultName() {

		// Placeholders are resolved with null states here, unlike in execute.
		return "[Create File] " + StateManager.resolvePlaceholders((String)this.getValue2("kF"), null);
	}

	@Override
	public void execute(StringMap states) {

		String path = StateManager.resolvePlaceholders((String) this.getValue2("kF"), states);

		// An empty or null path is logged and the run stops.
		if (path == null || path.isEmpty()) {
			Logger.getInstance().logError("File Input/Output","Cannot create a file when no file name/path has been set, skipping action");
			return;
		}

		File f = new File(path);

		// An existing file is left untouched, so this action never truncates a file.
		if (f.exists()) {
			Logger.getInstance().logError("File Input/Output","Cannot create a file that already exists, skipping action");
			return;
		}

		try {
			// createNewFile creates no missing parent folders; if the parent is absent it throws
			// IOException, which is logged.
			f.createNewFile();
		} catch (IOException e) {
			Logger.getInstance().logError("Actions", "File (" + path + ") writing error. Cannot write to file. (Error code 2)");

		}

	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		
		if(owner != null) {
			return owner;
		}
		
		owner = new FormRow(this);

		owner.addLabel(1, Messages.getMessage("CreateFileAction.prefix"));

		// The callback stores the selected value under "kF" as soon as it changes.
		owner.addSelector(3, (String) this.getValue2("kF"), null, (Object object) -> {
				putValue("kF", (String) object);
		},  2);

		return owner;
	}

}
