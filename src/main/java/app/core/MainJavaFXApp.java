/*
 * Parses the command line, hands control to JavaFX, and then either starts this application or
 * defers to a copy that is already running. main reads the startup flags (minimized start, plugin
 * logging, no logging), queues any other argument as a file to import, and calls launch, which
 * ends up in start. start sets up logging and tests whether another instance owns the configured
 * port. If none does, it resolves and publishes the install path, starts the platform services and
 * shows the splash stage; otherwise it exits. startServers is public and not called by start; it
 * brings up the network and USB listeners.
 */
package app.core;

import app.core.actions2.PortalServer;
import app.core.actions2.UsbDeviceMonitor;
import app.core.connection.UsbConnectionListener;
import app.core.connection.WifiConnectionListener;
import app.core.association.FileImportManager;
import app.core.log.LogLevel;
import app.core.log.Logger;
import app.core.updater2.Version;
import app.core.utilities.Pref;
import app.frames.SplashStage;
import app.apple.MacServicesBridge;
import app.firewall.WindowsServices;
import app.util.OsUtils;
import app.util.Settings;
import app.util.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.UnknownHostException;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class MainJavaFXApp extends Application {

	public static String version = "4.3.2.0.0";

	/**
	 * Parsed once when the class is initialised, so assigning a new value to version later does
	 * not change appVersion.
	 */
	public static Version appVersion = Version.parse(version);

	public static int buildNumber = 403002;

	public static int revision = 83;

	public static int subBuild = 52;

	/**
	 * Set by main only when the first argument is "-m"; showMainWindow passes it to the splash
	 * stage.
	 */
	public static boolean startMinimized = false;

	/**
	 * When true, start logs the custom-build notice and code, and the jar path is logged even for
	 * build type 0.
	 */
	public static boolean customBuild = false;

	public static String customBuildCode = "TTTpSe005";

	private int port;
	private PortalServer socketServer;
	private WifiConnectionListener connectionServer;
	private UsbConnectionListener usbManager;
	private UsbDeviceMonitor multiConnectionServer;
	private SplashStage mainWindow;
	public static long startTime = 0;
	public static long shutdownTime = 0;
	public static long lastCheckTime = 0;
	/**
	 * Filled by start from resolveBasePath and always ends with a separator; jarPath is this value
	 * plus "app" and a separator.
	 */
	public static String basePath = "";
	public static String jarPath = "";

	public static boolean logEnabled = true;

	public static void main(String[] args) {
		if (args.length > 0) {
			// "-m" counts only in the first position; the loop below still visits it and passes it
			// to the file-import check.
			if (args[0].equals("-m")) {
				MainJavaFXApp.startMinimized = true;
				Logger.getInstance().logInfo("Initializing TP", "Startup Parameters: Start up minimized");
			}
			for (int i = 0; i < args.length; i++) {
				Logger.getInstance().logInfo("Initializing TP", "Startup Parameters: " + args[i]);
				// Flags are matched case-insensitively; anything else is offered to
				// FileImportManager, and a false return means it is logged as unknown.
				if (args[i].equalsIgnoreCase("-logPlugin")) {
					Logger.getInstance().setPluginInstanceLogging(true);
					Logger.getInstance().logInfo("Initializing TP", "Startup Parameters: Turning on plugin logging");
				} else if (args[i].equalsIgnoreCase("-noLog")) {
					// The confirmation on the next line is logged after the level has already been
					// lowered.
					Logger.getInstance().setLevel(LogLevel.LOG_LEVEL_NONE);
					Logger.getInstance().logInfo("Initializing TP", "Startup Parameters: Turning off logging");
				} else if (FileImportManager.getInstance().registerFile(args[i])) {
					Logger.getInstance().logInfo("Initializing TP", "Startup Parameters: File to import: " + args[i]);
				} else {
					Logger.getInstance().logInfo("Initializing TP", "Startup Parameters: Unknown parameter: " + args[i]);
				}
			}
		} else {
			Logger.getInstance().logInfo("Initializing TP", "Startup Parameters: None found");
		}
		// Starts the JavaFX execution
		launch(args);
	}

	// Method run when starting application
	public void start(Stage stage) {
		startTime = System.currentTimeMillis();

		// start runs after main, so on macOS this level replaces any level set by a "-noLog"
		// argument.
		if (OsUtils.isMac()) {
			Logger.getInstance().setTagEnabled("Plugin System", true);
			Logger.getInstance().setTagEnabled("Plugin Importer", true);
			Logger.getInstance().setTagEnabled("Plugin Instance", true);
			Logger.getInstance().setLevel(LogLevel.LOG_LEVEL_ALL);
		}
		Logger.getInstance().logStartup();
		Logger.getInstance().logInfo("Initializing TP", "Logging initialized...");
		if (customBuild) {
			// Log that this is a custom build
			Logger.getInstance().logInfo("Initializing TP",
					"You are running a custom build. Custom builds are build for testing purposed only and should not be used for normal usage.");
			Logger.getInstance().logInfo("Initializing TP", "Custom Build code: " + customBuildCode);
		}
		// First check if a Instance of Touch Portal is already running. If that the
		// case, restore current instance!
		if (!isAlreadyRunning()) {
			// Copied only when non-blank, so an empty setting leaves any existing Pref value
			// untouched.
			String overrideDataFolder = Settings.getInstance().getString("overrideDataFolder", "");
			if (overrideDataFolder != null && !overrideDataFolder.isBlank()) {
				Pref.getInstance().setString("overrideDataFolder", overrideDataFolder);
			}
			if (OsUtils.isWindows()) {
				// Stops a running touchportalservices.exe before WindowsServices is started
				// further down.
				killServices();
			}
			basePath = resolveBasePath();
			jarPath = basePath + "app" + File.separator;

			Logger.getInstance().logInfo("Initializing TP", "Base: " + basePath);
			if (appVersion.getBuildType() == 0 && !MainJavaFXApp.customBuild) {
				Logger.getInstance().logInfo("Initializing TP", "Extended Error info: OFF");
			} else {
				Logger.getInstance().logInfo("Initializing TP", "Path jar: " + jarPath);
				Logger.getInstance().logInfo("Initializing TP", "Extended Error info: ON");
			}

			if (OsUtils.isWindows()) {
				new WindowsServices().start();
			} else if (OsUtils.isMac()) {
				new MacServicesBridge().start();
			}

			// Called only so the import singleton exists, holding the files registered in main,
			// before the window appears.
			FileImportManager.getInstance();
			showMainWindow();
		} else {
			Logger.getInstance().logInfo("Initializing TP", "Already running, closing...");
			// System.exit follows so the JVM also ends if non-daemon threads are still alive.
			Platform.exit();
			System.exit(0);
		}
	}

	/**
	 * Tries sources in order until one gives a non-blank path: the stored remote dir (returned
	 * without re-saving), the Windows working directory, the parent of java.home, the code-source
	 * location, and finally a fixed default. On platforms other than macOS, paths containing
	 * "system32" are rejected. For example, on Windows with working directory C:\Windows\System32
	 * and java.home C:\TP\jre, the result is "C:\TP\". Results from the middle steps are stored
	 * through setRemoteDir; the fixed default is not stored.
	 */
	private String resolveBasePath() {
		// Starts empty, so the first check always reads the stored remote dir.
		String file = "";
		if (file.isBlank()) {
			file = Pref.getInstance().getRemoteDir();
			if (!file.isBlank()) {
				return file;
			}
		}
		if (file.isBlank() && OsUtils.isWindows()) {
			// An empty relative File resolves to the current working directory.
			String value = new File("").getAbsolutePath();
			if (!value.toLowerCase().contains("system32")) {
				file = value + File.separator;
			}
		}
		if (file.isBlank()) {
			String javaHome = System.getProperty("java.home");
			String javaHomeParent = new File(javaHome).getParent();
			if (OsUtils.isMac()) {
				// Example: with java.home /Applications/X.app/Contents/runtime/Contents/Home, the
				// search climbs from the parent up to X.app and yields
				// "/Applications/X.app/Contents/".
				file = findAppBundle(new File(javaHomeParent));
				if (!file.isBlank()) {
					file += "Contents" + File.separator;
				}

			} else if (!javaHomeParent.toLowerCase().contains("system32")) {
				file = javaHomeParent + File.separator;
			}
		}
		if (file.isBlank()) {
			try {
				// Any exception here, including a missing code source, is swallowed, and
				// resolution continues with the fixed default.
				URL location = MainJavaFXApp.class.getProtectionDomain().getCodeSource().getLocation();
				String value = new File(location.getPath()).getCanonicalPath() + File.separator;
				if (OsUtils.isMac()) {
					file = findAppBundle(new File(value));
					if (!file.isBlank()) {
						file += "Contents" + File.separator;
					}
				} else if (!value.toLowerCase().contains("system32")) {
					file = value;
				}
			} catch (Exception e) {
			} // ignore
		}
		if (file.isBlank()) {
			if (OsUtils.isMac()) {
				return "/Applications/TouchPortal.app/Contents/";
			} else {
				return "C:\\Program Files (x86)\\Touch Portal\\";
			}
		}
		Pref.getInstance().setRemoteDir(file);
		return file;
	}

	/**
	 * Checks the given file first and then each parent. It returns the first directory whose name
	 * ends in ".app", with a trailing separator, or "" once the root has been passed.
	 */
	private String findAppBundle(File file) {
		File cur = file;
		while (cur != null) {
			if (cur.getName().endsWith(".app")) {
				return cur.getAbsolutePath() + File.separator;
			}
			cur = cur.getParentFile();
		}
		return "";
	}

	/**
	 * Binding a server socket to the Pref port on the local IP is the test. Success closes the
	 * socket at once, freeing the port, and returns false. An unknown host or an I/O error other
	 * than "Permission denied" asks the running instance to restore itself. Every failure,
	 * including permission errors and unexpected exceptions, returns true, so start exits.
	 */
	private boolean isAlreadyRunning() {
		try {
			int serverPort = Pref.getInstance().getPortTwo();
			Logger.getInstance().logInfo("Initializing TP", "Using port " + serverPort);
			String ip = ThreadUtils.getNetworkInfo().getIpAddress();
			Logger.getInstance().logInfo("Initializing TP", "Server Ip Address " + ip);
			ServerSocket socket = new ServerSocket(serverPort, 50, InetAddress.getByName(ip));
			socket.setSoTimeout(0);
			socket.close();
			return false;
		} catch (final UnknownHostException e) {
			Logger.getInstance().logError("System",
					"Touch Portal Instance - Possible TP already running? :  | " + e.getLocalizedMessage());
			ThreadUtils.restoreRunningInstance();
		} catch (final IOException e) {
			// A permission error means this process could not bind, not that another copy holds
			// the port, so no restore is attempted.
			if (e.getMessage().contains("Permission denied")) {
				Logger.getInstance().logError("System",
						"Touch Portal Could not start. You are probably using a wrong port or you computer is blocking access to retrieving local ip address.");
			} else {
				Logger.getInstance().logError("System",
						"Touch Portal Already running, restoring current running Touch Portal instance... "
								+ e.getMessage());
				Logger.getInstance().logError("System", "Return Value: " + e.getMessage());
				ThreadUtils.restoreRunningInstance();
			}
		} catch (final Exception e) {
			Logger.getInstance().logError("System", "Touch Portal Instance - start failed : " + e.getMessage());
		}
		return true;
	}

	private void showMainWindow() {
		// Starts the main window!
		mainWindow = new SplashStage(this, startMinimized);
		// Passes this application so the splash stage can call back into it.
		mainWindow.initModality(Modality.APPLICATION_MODAL);
		mainWindow.show();
	}

	/**
	 * PortalServer is started first. An IOException from it is treated as another instance holding
	 * the port: the running instance is restored and no other listener is started.
	 */
	public void startServers() {
		// Create a new socket

		try {
			socketServer = new PortalServer();
			socketServer.start();
		} catch (final UnknownHostException e) {
			Logger.getInstance().logError("Connection", "Server - creating socket error (Unknown host): " + port + " | "
					+ e.getLocalizedMessage());
		} catch (final IOException e) {
			Logger.getInstance().logError("System", "Touch Portal Already running, restoring current running Touch Portal instance... ");
			ThreadUtils.restoreRunningInstance();
			return; // Exit method
		}

		// A failure here is only logged; the USB listeners below are still attempted.
		try {
			connectionServer = new WifiConnectionListener();
			connectionServer.start();
		} catch (final Exception e) {
			Logger.getInstance().logError("MultipleConnection",
					"Could not set up server for accepting multiple connecting devices. " + e.getMessage());
		}

		// The USB monitor and listener start only on Windows, each in its own try so that one
		// failing does not stop the other.
		if (OsUtils.isWindows()) {
			try {
				multiConnectionServer = new UsbDeviceMonitor();
				multiConnectionServer.start();
			} catch (final Exception e) {
				Logger.getInstance().logError("MultipleConnection",
						"Could not set up server for accepting multiple connecting devices. " + e.getMessage());
			}
			try {
				usbManager = new UsbConnectionListener();
				usbManager.start();
			} catch (final Exception e) {
				Logger.getInstance().logError("MultipleConnection",
						"Could not set up usb device manager services. " + e.getMessage());
			}
		}
	} // end startServers

	private void killServices() {
		Process process = null;
		// Force-kills every process with that image name. The exit code is not checked, so a
		// process that is not running causes no log entry.
		ProcessBuilder pb = new ProcessBuilder("taskkill", "/F", "/IM", "touchportalservices.exe");
		try {
			process = pb.start();
			process.waitFor();
		} catch (IOException e) {
			Logger.getInstance().logError("Services", "Could not force the services to stop: " + e.getMessage());
		} catch (InterruptedException e) {
			Logger.getInstance().logError("Services", "Could not wait for services closing: " + e.getMessage());
		} catch (Exception e) {
			Logger.getInstance().logError("Services", "Closing services failed: " + e.getMessage());
		}
	}

}
