/*
 * Runs a PowerShell script chosen by the user, with optional extra arguments, as a child process,
 * and offers a form row to edit both settings. The script path and argument string are stored
 * under KEY_PATH and KEY_COMMANDLINE. buildPane writes them as the user edits, and getFile,
 * getNameText and execute read them back, resolving placeholders through StateManager. execute
 * builds the command powershell.exe -File <path> <args>, starts it in the script's folder and
 * hands the output and error streams to two reader threads.
 */
package app.actions2;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.log.Logger;
import app.core.model4.CommandLine;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.util.ProcessOutputReader;
import app.util.StateManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class PowerShellScriptAction extends Action2{
	/**
	 * Filled once when the class loads; being a HashSet, the order in which these ids are added
	 * carries no meaning.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public PowerShellScriptAction() {
		setProperty("kActionType", "RUN_POWERSHELL_SCRIPT_ACTION");
		setProperty("kName", Messages.getMessage("TouchObjectFrame.MenuItem_run_powershell_script"));
		setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_run_powershell_script"));
		setProperty("kCI", 1);
		setProperty("kColorIndex", 5);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
		setProperty("link_ref", "run_powershell_script");
		setValue("KEY_PATH", "");
		setValue("KEY_COMMANDLINE", "");
	}

	/**
	 * Returns a File only when the resolved path is non-blank and exists on disk, and null
	 * otherwise, so callers must handle null.
	 */
	public File getFile() {
		String path = StateManager.resolvePlaceholders((String) getValue2("KEY_PATH"), null);
		if (path != null && !path.isBlank()) {
			File file = new File(path);
			if (file == null || !file.exists()) {
				return null;
			} else {
				return file;
			}
		}
		return null;
	}

	public void setPath(String path) {
		putValue("KEY_PATH", path);
	}

	@Override
	public String getNameText(int olvl) {
		// Only the path has its placeholders resolved here; the argument text is shown as stored,
		// giving for example "(name) C:\s\a.ps1 -x 1".
		String path = StateManager.resolvePlaceholders((String) getValue2("KEY_PATH"), null);
		String commandLine = (String) getValue2("KEY_COMMANDLINE");
		return "("+getProperty("kName")+") " + path + " " + commandLine;
	}

	@Override
	public void execute(StringMap map) {
		try {
			String path = (String) getValue2("KEY_PATH");
			String commandLine = (String) getValue2("KEY_COMMANDLINE");
			// A missing stored value or any other failure raises an exception that the catch below
			// logs, so callers never see an exception from this method.
			path = StateManager.resolvePlaceholders(path, map).trim();
			// For a bare file name with no folder this is null, and exec then uses the current
			// working directory.
			File directory = new File(path).getParentFile();
			CommandLine cmdLine = new CommandLine();
			// A blank argument string skips parsing, so only the three leading arguments are
			// passed.
			if(!commandLine.isBlank()) {
				cmdLine.parse(StateManager.resolvePlaceholders(commandLine, map));
			}
			Runtime rt = Runtime.getRuntime();
			// -File runs the script at the given path and passes the remaining arguments to it as plain strings
			cmdLine.addLeadingArgs("powershell.exe", "-File", path);
			Process proc = rt.exec(cmdLine.toArray(), null, directory);
			// Both streams are drained on their own threads, because a child that fills an unread
			// pipe can block. The method returns without waiting for the process to end.
			new ProcessOutputReader(proc.getInputStream(), "LOG  ", "PowerShell").start();
			new ProcessOutputReader(proc.getErrorStream(), "ERROR", "PowerShell").start();
		} catch (Exception e) {
			Logger.getInstance().logError("PowerShell","Something went wrong: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * The four int parameters are not used. The selector offers only *.ps1 files, and both
	 * callbacks store the raw text, so placeholders are kept and resolved only when read.
	 */
	public HBox buildPane(int r0, int r1, int c0, int c1, int pcl) {
		FormRow row = new FormRow(this);	
		row.addLabel(1, Messages.getMessage("RunPowershellScriptAction.prefix_path"));

		ArrayList<String> extFilters = new ArrayList<>();
		extFilters.add("*.ps1");
		
		row.addSelector(2, (String) getValue2("KEY_PATH"), extFilters, file->{
			putValue("KEY_PATH", (String)file);
		},1);
		
		row.addLabel(2, Messages.getMessage("RunPowershellScriptAction.prefix_commandline_options"));
		row.addTextInput(3, (String) getValue2("KEY_COMMANDLINE"), text->{
			putValue("KEY_COMMANDLINE", (String)text);
		});
		
		return row;
	}
	
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r,int extra) {
		return buildPane(w, marginTop, marginBottom, r, extra);
	}
}
