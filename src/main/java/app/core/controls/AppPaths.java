/*
 * Works out where the application keeps its data and builds the paths of its subfolders, all
 * derived from getDataFolder, which resolves the base folder once and caches it in the static
 * dataFolder. The other getters append a fixed subfolder name to that base, and only some of them
 * create the folder. The class also makes random ids and copies the bundled icon pack archives
 * from the classpath into the icon packs folder while a pack's folder is still nearly empty.
 */
package app.core.controls;

import app.core.utilities.Pref;
import app.frames.Messages;
import app.main.MainStage;
import app.core.dialogs.NotificationWindow;
import app.util.OsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.scene.input.DataFormat;

import javax.swing.filechooser.FileSystemView;

public class AppPaths {

	/**
	 * JavaFX DataFormat throws IllegalArgumentException when a format with the same identifier
	 * already exists, so this is kept as a single static instance.
	 */
	public static final DataFormat serializedFormat = new DataFormat("application/x-java-serialized-object");
	/**
	 * Cache for getDataFolder; null or empty makes the next call resolve the folder again, and
	 * because it is public, setting it directly changes every path derived from it.
	 */
	public static String dataFolder = null;

	/**
	 * Resolution order is the overrideDataFolder preference, if it names an existing folder or one
	 * that can be created, and otherwise a per-OS default under the user's default directory. Only
	 * the override path is created here; the default paths are returned whether or not they exist.
	 */
	public static final String getDataFolder() {
		if (dataFolder == null || dataFolder.isEmpty()) {
			String override = Pref.getInstance().getString("overrideDataFolder", "");
			if (!override.isBlank()) { // Check if override is set, use it instead
				File overriddenFolder = new File(override);
				if (overriddenFolder.exists()) {
					dataFolder = overriddenFolder.getAbsolutePath();
					return dataFolder;
				} else {
					// The mkdirs result is not used; the exists() check that follows decides
					// whether the override counts as usable.
					overriddenFolder.mkdirs();
					if (overriddenFolder.exists()) {
						dataFolder = overriddenFolder.getAbsolutePath();
						return dataFolder;
					} else {
						// A failed override is only reported on stderr and the code falls through
						// to the defaults, so the folder still resolves.
						System.err.println(
								"Override - Could not create path. Overridden data folder failed, continuing using default locations.");
					}
				}
			}

			// FileSystemView's default directory is the base of every default location, including
			// the Linux one under .config.
			String defaultDocumentsFolder = FileSystemView.getFileSystemView().getDefaultDirectory().getPath();

			String folder;
			if (OsUtils.isLinux()) {
				// Linux should use the .config directory in the home folder
				folder = defaultDocumentsFolder + File.separator + ".config" + File.separator + "TouchPortal";
			} else {
				// A path containing "ocument", as in Documents, is taken to be the documents
				// folder already; otherwise Documents is appended, e.g. C:\Users\name becomes
				// C:\Users\name\Documents plus the app folder.
				if (defaultDocumentsFolder.contains("ocument")) {
					// This is MacOS or WindowsEN
					folder = defaultDocumentsFolder + File.separator + "TouchPortal";
				} else {
					// Windows international version
					folder = defaultDocumentsFolder + File.separator + "Documents" + File.separator + "TouchPortal";
				}
			}
			
			File df = new File(folder);
			// Only on Windows does a missing documents location switch to the folder under the
			// APPDATA environment variable; macOS and Linux keep the computed path even when it is
			// missing.
			if (!df.exists() && !OsUtils.isMac() && !OsUtils.isLinux()) {
				// On Windows, fall back to the APPDATA location if the documents folder doesn't exist
				dataFolder = System.getenv("APPDATA") + File.separator + "TouchPortal";
			} else {
				dataFolder = df.getAbsolutePath();
			}
		}
		return dataFolder;
	}
	
	public static final String getExportFolder() {
		return getDataFolder() + File.separator + "export";
	}
	
	public static final String getCacheFolder() {
		return getDataFolder() + File.separator + "cache";
	}
	
	public static final String getPnpCacheFolder() {
		return getDataFolder() + File.separator + "cache" + File.separator + "PnP";
	}
	
	/**
	 * Not cached, so the preference is read on every call. A custom location is returned as given
	 * and is not created, while the default folder is created if missing; unlike getDataFolder
	 * there is no separate Linux branch.
	 */
	public static final String getBackupFolder() {
		
		// Get custom backup folder if it is set
		String custom = Pref.getInstance().getBackupFolderLocation();
		if (custom != null && !custom.isBlank()) {
			return custom;
		}
		
		// Fallback to default folder
		String defaultFolder = FileSystemView.getFileSystemView().getDefaultDirectory().getPath();

		
		String folder;
		if (defaultFolder.contains("ocument")) {
			// This is MacOS or WindowsEN
			folder = defaultFolder + File.separator + "Touch Portal Backups";
		} else {
			folder = defaultFolder + File.separator + "Documents" + File.separator + "Touch Portal Backups";
		}
		

		File backupFolder = new File(folder);
		if (!backupFolder.exists()) {
			backupFolder.mkdirs(); // Make sure folder exists
		}
		return backupFolder.getAbsolutePath();
	}

	/**
	 * Starts with the separator so it can be appended straight to a folder path that has no
	 * trailing separator.
	 */
	public static final String mainFileName = File.separator + "(main).tml";

	public static final String getPagesFolder() {
		return getDataFolder() + File.separator + "pages";
	}

	public static final String getIconsFolder() {
		return getDataFolder() + File.separator + "icons";
	}
	public static final String getIconPacksFolder() {
		return getDataFolder() + File.separator + "iconpacks";
	}

	public static final String getButtonsFolder() {
		return getDataFolder() + File.separator + "buttons";
	}

	public static final String getPluginsFolder() {
		return getDataFolder() + File.separator + "plugins";
	}

	public static final String getMiscFolder() {
		return getDataFolder() + File.separator + "misc";
	}

	/**
	 * Unlike the other folder getters, this one creates the folder on every call and returns its
	 * absolute path.
	 */
	public static final String getExecFolder() {
		File ef = new File(getDataFolder() + File.separator + "exec");
		ef.mkdirs();
		return ef.getAbsolutePath();
	}

	public static final String getBaseFolder() {
		return getDataFolder();
	}

	/**
	 * True when the preference has no allowed connection for this name and default; it is just the
	 * negation of hasAllowedConnection.
	 */
	public static boolean isPrefUnset(String name, String defaultValue) {
		return !Pref.getInstance().hasAllowedConnection(name, defaultValue);
	}

	/**
	 * Builds a 13-character id: "u", three digits, three lowercase letters, three digits, three
	 * lowercase letters. nextInt(899)+100 gives 100 to 998, so each digit group always has three
	 * digits, e.g. u472kqz105abm.
	 */
	public static String randomId() {
		Random r = new Random();
		String ret = "u" + (r.nextInt(899) + 100);
		ret += (char) (r.nextInt(26) + 'a');
		ret += (char) (r.nextInt(26) + 'a');
		ret += (char) (r.nextInt(26) + 'a');
		ret += (r.nextInt(899) + 100);
		ret += (char) (r.nextInt(26) + 'a');
		ret += (char) (r.nextInt(26) + 'a');
		ret += (char) (r.nextInt(26) + 'a');
		return ret;
	}
	
	/**
	 * Each archive is extracted into its own folder under the icon packs folder, named by the
	 * second argument.
	 */
	public static void importBundledPacks() {
		extractIconPack("/resources/tpe_classics.tpi", "Touch Portal Essentials Classics");
		extractIconPack("/resources/tpe_photoedit.tpi", "Touch Portal Essentials Photo Editing");
		extractIconPack("/resources/iconpacks/tpe_videoedit.tpi", "Touch Portal Essentials Video Editing");
		extractIconPack("/resources/iconpacks/tpe_gaming.tpi", "Touch Portal Essentials Gaming");
		extractIconPack("/resources/iconpacks/tpe_homeautomation.tpi", "Touch Portal Essentials Home Automation");
		extractIconPack("/resources/iconpacks/tpe_streaming.tpi", "Touch Portal Essentials Streaming");
	}
	
	/**
	 * The classpath stream is tried first, then the resource URL opened as a plain file; a
	 * resource found by neither route is skipped without any message.
	 */
	private static void extractIconPack(String zipFile, String packname) {
		InputStream res = (MainStage.class.getResourceAsStream(zipFile));
		if (res == null) {
			java.net.URL resUrl = MainStage.class.getResource(zipFile);
			File resF = resUrl == null ? null : new File(resUrl.getFile());
			if (resF == null || !resF.exists()) {
				return ;
			} else {
				try {
					res = new FileInputStream(resF);
				} catch (FileNotFoundException e1) {
					
				}
			}
		}
		if (res != null) {
			File outputFolder = new File(getIconPacksFolder() + File.separator + packname);
			// The folder is created first so that the isDirectory test can pass on the first run;
			// fewer than 4 entries counts as not yet extracted, so an extracted pack is not
			// overwritten later.
			outputFolder.mkdirs();
			// Only extract when the pack folder is (nearly) empty
			if(outputFolder.isDirectory() && outputFolder.list().length < 4) {
				// Each entry is copied in chunks of up to 1024 bytes until read returns no more
				// data.
				byte[] buffer = new byte[1024];
			     
		        try{
		        	ZipInputStream zis = new ZipInputStream(res);
		        	ZipEntry ze = zis.getNextEntry();
		     
		        	while(ze!=null){
		     
		        	   String fileName = ze.getName();
		        	   // Entries are written as files directly under the pack folder; no
		        	   // subfolders are created for them.
		        	   File newFile = new File(outputFolder + File.separator + fileName);
		        	   
		                FileOutputStream fos = new FileOutputStream(newFile);             
		     
		                int len;
		                while ((len = zis.read(buffer)) > 0) {
		                	fos.write(buffer, 0, len);
		                }
		     
		                fos.close();   
		                zis.closeEntry();
		                ze = zis.getNextEntry();
		        	}
		     
		            zis.closeEntry();
		            zis.close();
		            res.close();
		     
		        } catch(IOException ex){
		        	// An I/O error stops the remaining entries of this pack and shows a localized
		        	// error ending with the exception message.
		        	NotificationWindow.showError(MainStage.instance, Messages.getMessage("MainFrame.Message_importing_icon_packs_error_prefix")+ex.getMessage());
		           ex.printStackTrace(); 
		        }
		        
			}
		}
		try {
			res.close();
		} catch (IOException e) {
		}
	}

	public static String getIconPath(String iconName) {
		return getIconsFolder() + File.separator + iconName;
	}

	/**
	 * Only builds the path inside the pmc folder; nothing is created or checked.
	 */
	public static File getPmcFile(String pmcFilename) {
		return new File(getPmcFolder() + File.separator + pmcFilename);
	}

	public static String getPmcFolder() {
		return getDataFolder() + File.separator + "pmc";
	}

	public static String getMiscPath(String subFolder) {
		return getMiscFolder() + File.separator + subFolder;
	}

}
