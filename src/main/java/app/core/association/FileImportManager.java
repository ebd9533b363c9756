/*
 * Collects file paths given to registerFile, sorts each into a FileType, and later imports them
 * one at a time. All paths go into one shared list, which toJson serialises and
 * importFirstAssociation takes from the front after asking the user to confirm. importFile routes
 * by type: plugin files pass an upgrade check first, page files open an import stage, event files
 * go to the event manager, and other types show a not-implemented notice. registerWindowsFileType
 * separately writes per-user Windows registry entries so an extension opens with the program's
 * executable.
 */
package app.core.association;

import app.border.upgrade.ProUpgrade;
import app.core.MainJavaFXApp;
import app.core.dialogs.ConfirmWindow;
import app.core.dialogs.NotificationWindow;
import app.core.log.Logger;
import app.event.EventManager;
import app.frames.Messages;
import app.main.MainStage;
import app.options.dialog.PluginImportDialog;
import app.pageexport.ui.PageImportStage;
import app.upgrades.UpgradeDialogs;
import app.util.EventBusHolder;
import app.util.ProcessOutputReader;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileImportManager {
	
	private AtomicBoolean initialized = new AtomicBoolean(false); // thread-safe
	private static FileImportManager instance;

	/**
	 * Pending imports in registration order, with duplicates kept; getAssociations hands out this
	 * same list, so outside changes affect what importFirstAssociation sees.
	 */
	private ArrayList<FileAssociation> associations = new ArrayList<>();
	
	private FileImportManager() {
		EventBusHolder.getBus().register(this);
	}
    
    /**
     * Checks for null again inside the class lock so a thread that waited for the lock does not
     * build a second instance.
     */
    public static FileImportManager getInstance() {
        if (instance == null) {
            synchronized (FileImportManager.class) {
                if (instance == null) {
                    instance = new FileImportManager();
                }
            }
            
            if(instance != null) {
                instance.markInitialized();
            }
        }
        return instance;
    }
    
    public void markInitialized() {
        initialized.compareAndSet(false, true);
    }

	/**
	 * Tries the types in a fixed order and stores the path under the first one whose matches
	 * accepts it. A path that no type accepts is not stored and gives false, as does any exception
	 * from matching. The same path registered twice is stored twice.
	 */
	public boolean registerFile(String fileString) {
		try {
			if(FileType.TPP.matches(fileString)) {
				associations.add(new FileAssociation(fileString, FileType.TPP));
				return true;
			} else if(FileType.TPB.matches(fileString)) {
				associations.add(new FileAssociation(fileString, FileType.TPB));
				return true;
			} else if(FileType.TPE.matches(fileString)) {
				associations.add(new FileAssociation(fileString, FileType.TPE));
				return true;
			} else if(FileType.TPF.matches(fileString)) {
				associations.add(new FileAssociation(fileString, FileType.TPF));
				return true;
			} else if(FileType.TPI.matches(fileString)) {
				associations.add(new FileAssociation(fileString, FileType.TPI));
				return true;
			} else if(FileType.TPZ.matches(fileString)) {
				associations.add(new FileAssociation(fileString, FileType.TPZ));
				return true;
			} else if(FileType.TPZ2.matches(fileString)) {
				associations.add(new FileAssociation(fileString, FileType.TPZ2));
				return true;
			}
			return false;
		} catch (Exception e) {
			System.err.println("Error file association: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Each entry becomes an object with the path under "file" and the type's key under "key"; with
	 * no entries the result is an empty array, not null.
	 */
	public JSONArray toJson() {
		JSONArray data = new JSONArray();
		if(associations.size() > 0) {
			for (FileAssociation fileAssociation : associations) {
				JSONObject entry = new JSONObject();
				entry.put("file", fileAssociation.getPath());
				entry.put("key", fileAssociation.getType().getKey());
				data.put(entry);
			}
			return data;
		} else {
			return data; // empty array
		}
	}

	public ArrayList<FileAssociation> getAssociations() { return this.associations; }

	/**
	 * Handles only the entry at index 0, so call again for each further entry; a missing file is
	 * dropped at once, otherwise removal waits for the confirm or cancel callback.
	 */
	public void importFirstAssociation() {
		if(associations.size() > 0) {
			FileAssociation association = associations.get(0);
			if(association != null) {
				File file = new File(association.getPath());
				if(file.exists()) {
					// show import confirmation
					new ConfirmWindow(
						MainStage.instance,
						Messages.getMessage("General_msg_question_title"),
						Messages.getMessageWithArgs("Import.general_msg_do_you_want_to_import_asset", association.getType().getLabel(), file.getName()),
						() -> {
							// The file is imported and only then removed; on cancel it is removed
							// without importing, so a declined file is not offered again.
							importFile(association);
							associations.remove(association); // remove entry after
						},
						() -> {
							Logger.getInstance().logInfo("System", "Tried to import associated file but failed: User canceled operation.");
							associations.remove(association); // remove anyway
						}
					).show();
				} else {
					Logger.getInstance().logError("System", "Tried to import associated file but file does not exist: " + file.getAbsolutePath());
					associations.remove(association); // remove entry after
				}
			} else {
				Logger.getInstance().logError("System", "Tried to import associated file but failed: object is null.");
			}
		}
	}

	/**
	 * TPP, TPZ, TPZ2 and TPE have handlers; TPB, TPF, TPI and any other type reach default, which
	 * tells the user and logs an error.
	 */
	private void importFile(FileAssociation association) {
		switch (association.getType()) {
			case TPP : 
				// check for PRO before importing the plugin
				int rpp = UpgradeDialogs.handleUpgrade(
					2, 
					ProUpgrade.defaultPromoPage().withMessage(
						Messages.getMessage("ProUpgrade.msg_use_plugin_needs_pro")
					), true, true
				);
				// The plugin dialog opens only on RESULT_SHOW; any other result ends the import
				// without a dialog.
				if(rpp == UpgradeDialogs.RESULT_SHOW) {
					PluginImportDialog pid = new PluginImportDialog(
						MainStage.instance,
						new File(association.getPath())
					);
					pid.show();
				}
				break;
	
			case TPZ : 
			case TPZ2 :
				// import page file
				PageImportStage pi = new PageImportStage(
					new File(association.getPath()), 
					null
				);
				// The page import stage is placed 330 right and 138 down from the main window's
				// top-left corner and owned by it.
				pi.setX(MainStage.instance.getX() + 330);
				pi.setY(MainStage.instance.getY() + 138);
				pi.initOwner(MainStage.instance);
				pi.show();
				break;
	
			case TPE : 
				// import .tpe event file
				File f = new File(association.getPath());
				// Event files are imported with no step beyond the earlier confirmation, passing
				// an empty string as the second argument.
				EventManager.getInstance().importEvents(f, "");
				break;
	
			default:
				NotificationWindow.showInfo(
					MainStage.instance,
					"The extension " + association.getType().getExtension().toUpperCase() + " is not yet implemented for import through file association."
				);
				Logger.getInstance().logError("System", "Tried to import associated file but failed: File Type is not yet implemented for File Association Importing.");
				break;
		}
	}
	
	/**
	 * Runs four separate reg add commands under the current user: the default value and Progid of
	 * the extension's UserChoice key, the open command pointing at the executable in basePath, and
	 * a DefaultIcon from page.ico in jarPath. Each command has its own try, so one that fails to
	 * launch is logged and the rest still run. The processes are not waited on; reader threads
	 * drain and log their output.
	 */
	public void registerWindowsFileType(String extension) {
		String path = MainJavaFXApp.basePath + File.separator + "TouchPortal.exe";
		String ico = MainJavaFXApp.jarPath + File.separator + "page.ico";
		try {
			// /ve targets the key's default value, and /f makes reg overwrite without prompting.
			String command = "cmd /c reg add \"HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\FileExts\\." + extension + "\\UserChoice\" /ve /t REG_SZ /d \"TouchPortal\" /f";
			Process process = Runtime.getRuntime().exec(command);
			new ProcessOutputReader(process.getInputStream(), "LOG  ", "System").start();
			new ProcessOutputReader(process.getErrorStream(), "ERROR", "System").start();
		} catch (Exception e) {
			Logger.getInstance().logError("System", "Failed to add file asssociation core: " + e.getMessage());
		}
		try {
			String command = "cmd /c reg add \"HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\FileExts\\." + extension + "\\UserChoice\" /v \"Progid\" /t REG_SZ /d \"TouchPortal\" /f";
			Process process = Runtime.getRuntime().exec(command);
			new ProcessOutputReader(process.getInputStream(), "LOG  ", "System").start();
			new ProcessOutputReader(process.getErrorStream(), "ERROR", "System").start();
		} catch (Exception e) {
			Logger.getInstance().logError("System", "Failed to add file asssociation prog id: " + e.getMessage());
		}
		try {
			// The data is the quoted executable path followed by a quoted %1, which Windows
			// replaces with the path of the file being opened.
			String command = "cmd /c reg add \"HKEY_CURRENT_USER\\Software\\Classes\\TouchPortal\\shell\\open\\command\" /ve /t REG_SZ /d \"\\\"" + path + "\\\" \\\"%1\\\"\" /f";
			Process process = Runtime.getRuntime().exec(command);
			new ProcessOutputReader(process.getInputStream(), "LOG  ", "System").start();
			new ProcessOutputReader(process.getErrorStream(), "ERROR", "System").start();
		} catch (Exception e) {
			Logger.getInstance().logError("System", "Failed to add file asssociation path: " + e.getMessage());
		}
		try {
			String command = "cmd /c reg add \"HKEY_CURRENT_USER\\Software\\Classes\\." + extension + "\" /v \"DefaultIcon\" /t REG_SZ /d \"\\\"" + ico + "\\\",0\" /f";
			Process process = Runtime.getRuntime().exec(command);
			new ProcessOutputReader(process.getInputStream(), "LOG  ", "System").start();
			new ProcessOutputReader(process.getErrorStream(), "ERROR", "System").start();
		} catch (Exception e) {
			Logger.getInstance().logError("System", "Failed to add file asssociation ico: " + e.getMessage());
		}
	}
}
