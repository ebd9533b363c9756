/*
 * Downloads the text at a URL and overwrites an existing file with it, taking the file path (kF)
 * and the URL (kU) from the value map. execute checks the path, resolves its placeholders and
 * requires the file to exist. It then checks and resolves the URL and fetches it with
 * HttpRequests.httpGetPlain. Escaped line breaks in the response become real ones before the text
 * is written as UTF-8. createLabelPane gives a form with a URL text input and a file button
 * writing the same two values.
 */
package app.action.writetofile;

import app.core.controls.FormRow;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.util.HttpRequests;
import app.util.StateManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import javafx.scene.layout.Pane;

/**
 * URL to file action
 *
 */
public class UrlToFileAction extends app.core.actions.Action2 {

	public static String actionKey = "FILEIO_URL_TO_FILE_ACTION";
	public static String defaultValue = "";

	public static final HashSet<Integer> IS_ALLOWED_IN;

	static {
		IS_ALLOWED_IN = new HashSet<Integer>();
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	{
		setProperty("kActionType", UrlToFileAction.actionKey);
		setProperty("kName", "Url to file");
		setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_url_to_file"));
		setProperty("kCI", 16);
		setProperty("kColorIndex", 6);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
		setProperty("link_ref", "url_to_file");

		setProperty("orderNr", 9);
		// values
		setValue("kF", "");
		// string fetch
		setValue("kU", "");
	}

	/**
	 *******************************************************************************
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
	@Override
	public void execute(StringMap values) {
		String filePath = (String) getValue2("kF");

		if (filePath == null || filePath.isEmpty()) {
			Logger.getInstance().logError("File Input/Output",
					"Cannot write url content to a file when no file has been set, skipping action");
			return;
		}

		filePath = StateManager.resolvePlaceholders(filePath, values);
		File file = new File(filePath);
		// The target file has to exist already; this action does not create it.
		if (!file.exists()) {
			Logger.getInstance().logError("File Input/Output",
					"Cannot write url content to a file that does not exist, skipping action");
			return;
		}

		String urlPath = (String) getValue2("kU");
		// As with the path, emptiness is checked before placeholders are resolved.
		if (urlPath == null || urlPath.isEmpty()) {
			Logger.getInstance().logError("File Input/Output",
					"Cannot write url content to a file when no url has been set, skipping action");
			return;
		}

		urlPath = StateManager.resolvePlaceholders(urlPath, values);
		// The placeholder map from the caller also applies to the URL, so one action can fetch
		// different addresses.
		String result = HttpRequests.httpGetPlain(urlPath);
		// turn escaped line breaks into real ones
		result = result.replaceAll("\\\\r\\\\n", "\r\n");
		result = result.replaceAll("\\\\n", "\n");

		try {
			// The file's previous content is replaced, not appended to.
			org.apache.commons.io.FileUtils.writeStringToFile(file, result, StandardCharsets.UTF_8);
		} catch (IOException e) {
			Logger.getInstance().logError("Actions", "File (" + filePath + ") writing error. Cannot write to file. (Error code " + 2 + ")");
			return;
		}

		

	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {

		// A new form is built on every call, and each control writes its edit straight into the
		// value map.
		FormRow owner = new FormRow(this);
				
		owner.addLabel(1, Messages.getMessage("UrlToFileAction.download_content"));
		owner.addTextInput(2, (String) getValue2("kU"),
				(value) -> {
					putValue("kU", (String) value);

				});

		owner.addLabel(2, Messages.getMessage("UrlToFileAction.prefex_to_file"));
		owner.addButton(3, (String) getValue2("kF"), (path) -> {
					putValue("kF", (String) path);
				});

		return owner;
	}

}
