package app.util;

import app.core.MainJavaFXApp;
import app.core.log.Logger;
import app.core.model3.AppClosingEvent;
import app.core.model3.ExitAppEvent;
import app.core.model3.ShowAppEvent;
import app.core.dialogs.NotificationWindow;
import app.keymap.spare.ServicesQuitEvent;
import app.main.MainStage;
import app.plugin.PluginManager;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javafx.application.Platform;

/**
 * Utilities that relate to the OS
 */
public class OsUtils {

	/**
	 * Is running on macOS?
	 *
	 * @return True if on Mac
	 */
	public final static boolean isMac() {
		return (System.getProperty("os.name").contains("Mac"));
	}

	/**
	 * Is running on Windows?
	 *
	 * @return True if on Windows
	 */
	public final static boolean isWindows() {
		return (System.getProperty("os.name").contains("Win"));
	}

	/**
	 * Is running on Linux?
	 *
	 * @return True if on Linux
	 */
	public final static boolean isLinux() {
		// Any name holding "nix", "nux" or "aix" counts as Linux, so AIX and other Unix systems
		// also give "lin".
		return (System.getProperty("os.name").toLowerCase().contains("nix") || System.getProperty("os.name").toLowerCase().contains("nux") || System.getProperty("os.name").toLowerCase().contains("aix"));
	}

	/**
	 * Is running on a Unix desktop other than macOS? Same test as isLinux.
	 */
	public final static boolean isUnix() {
		return isLinux();
	}

	/**
	 * Get a code for the current OS
	 *
	 * @return The code for the current OS
	 */
	public static String getOsCode() {
		// Windows is checked first; a name matching more than one test takes the first match.
		if (isWindows()) {
			return "win";
		} else if (isMac()) {
			return "mac";
		} else if (isLinux()) {
			return "lin";
		} else {
			return "err";
		}
	}

	/**
	 * Get human readable OS name
	 *
	 * @return The current OS human readable name
	 */
	public static String getOsName() {
		if (isWindows()) {
			return "Windows";
		} else if (isMac()) {
			return "MacOS";
		} else if (isLinux()) {
			return "Linux";
		} else {
			return "OS";
		}
	}

	/**
	 * Call OS level functionality to determine the human readable Windows version
	 *
	 * @return A name of the Windows version running
	 */
	public static String getWindowsCaption() {
		try {
			// This runs only on Windows; elsewhere starting cmd.exe throws IOException and the
			// method returns "Windows".
			Process process = new ProcessBuilder("cmd.exe", "/c", "wmic os get caption").start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line).append("\n");
			}
			reader.close();

			// Extract the OS version from the command output
			String[] lines = builder.toString().split("\n");
			// Real output has a header line before the caption, so fewer than two lines means no
			// caption was given.
			if (lines.length >= 2) {
				for (String l : lines) {
					if (l.toLowerCase().contains("windows")) {
						return l.trim(); // Trim to remove leading and trailing spaces
					}
				}
				return "Windows";
			} else {
				System.out.println("Unable to determine Windows version.");
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.err.println("Error running 'wmic os get caption' command.");
		}
		return "Windows";
	}

	/**
	 * SetsUp the System Tray Icon used on both Mac and Windows
	 */
	public static void setupSystemTray() {
		// Check the SystemTray is supported
		if (!SystemTray.isSupported()) {
			System.out.println("SystemTray is not supported");
			return;
		}
		final PopupMenu popup = new PopupMenu();
		Image image = null;
		if (isMac()) {
			URL url = Thread.currentThread().getContextClassLoader().getResource("resources/placeholder_grey.png");
			image = Toolkit.getDefaultToolkit().getImage(url).getScaledInstance(128, 128, Image.SCALE_DEFAULT);
		} else {
			URL url = Thread.currentThread().getContextClassLoader().getResource("resources/androidicon_16.png");
			if (url == null) {
				Logger.getInstance().logError("System", "Loading System Tray icon: cannot load icon");
			} else {
				image = Toolkit.getDefaultToolkit().getImage(url);
			}
		}
		// On non-Mac systems the image stays null when the icon resource is missing, so this
		// constructor gets null.
		final TrayIcon trayIcon = new TrayIcon(image);

		// Create a system tray instance
		final SystemTray tray = SystemTray.getSystemTray();

		trayIcon.setToolTip("Touch Portal " + MainJavaFXApp.appVersion.getVersionString());

		// Create menu items
		MenuItem openItem = new MenuItem("Open");
		openItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				EventBusHolder.getBus().post(new ShowAppEvent());
			}
		});

		MenuItem restartItem = new MenuItem("Restart");
		restartItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// On Mac an extra event is posted before the closing signal, which keeps its place
				// ahead of AppClosingEvent.
				if (OsUtils.isMac()) {
					EventBusHolder.getBus().post(new ServicesQuitEvent());
				}
				EventBusHolder.getBus().post(new AppClosingEvent());

				String currentJar = "";
				Logger.getInstance().logInfo("System", "Restarting TP...");

				currentJar = RuntimeState.getInstance().getExecutablePath();
				Logger.getInstance().logInfo("System", "Exe Location: "+currentJar);

				// The restart target is the runtime executable path; if it is blank nothing is
				// stopped and the app stays open.
				if (RuntimeState.getInstance().getExecutablePath().isBlank()) {
					NotificationWindow.showError(MainStage.instance, "Error: could not restart, please close and start manually");
				} else {
					// Plugins and their server are stopped before the new process starts, so the
					// new instance finds nothing of the old one still running.
					PluginManager.getInstance().stopAllPlugins();
					PluginManager.getInstance().stopCommunicationServer();

					try {
						Logger.getInstance().logInfo("System", "Restarting : " + currentJar);
						ProcessBuilder builder;
						builder = new ProcessBuilder(ThreadUtils.buildCommand(currentJar, "", new String[] {}));
						// The new process is started but never waited on; the current one then
						// exits whether or not the start failed.
						builder.start();
					} catch (IOException ex) {
						Logger.getInstance().logInfo("System", "Restarting failed (IO): "+ex.getMessage());
					} catch (Exception ex) {
						Logger.getInstance().logInfo("System", "Restarting failed (General): "+ex.getMessage());
					}

					Logger.getInstance().logInfo("System", "Closing Framework.");

					// close JavaFX application
					Platform.exit();
					// close the current process
					Logger.getInstance().logInfo("System", "Exit own process");
					// System.exit follows Platform.exit because the tray and AWT threads would
					// otherwise keep the JVM alive.
					System.exit(0);
				}
			}
		});

		MenuItem exitItem = new MenuItem("Exit");
		exitItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// exiting the application
				Logger.getInstance().logInfo("System", "Signalling all internal processes Touch Portal is closing.");
				EventBusHolder.getBus().post(new AppClosingEvent());
				Logger.getInstance().logInfo("System", "Closing Touch Portal gracefully");
				EventBusHolder.getBus().post(new ExitAppEvent());
			}
		});

		// Add items to the popup menu
		popup.add(openItem);
		// the restart item is only offered on Windows
		if (isWindows()) {
			popup.add(restartItem);
		}
		popup.addSeparator();
		popup.add(exitItem);

		trayIcon.setPopupMenu(popup);
		trayIcon.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only a double click opens the app; a single click leaves the popup menu to the
				// platform.
				if (e.getClickCount() == 2) {
					EventBusHolder.getBus().post(new ShowAppEvent());
				}
			}
		});

		try {
			tray.add(trayIcon);
		} catch (AWTException e) {
			System.out.println("TrayIcon could not be added.");
		}
	}

	/**
	 * Force kills the running Services process
	 */
	public static void killServices() {
		if (isWindows()) {
			Process process = null;
			// Image name of the services process
			String command = "touchportalservices.exe";

			// Construct the command with the filter
			ProcessBuilder builder = new ProcessBuilder("taskkill", "/F", "/IM", command);

			// Waits for taskkill so the services are gone before the caller goes on; all failures
			// are only logged.
			try {
				// Start the process
				process = builder.start();

				// Wait for the process to complete
				process.waitFor();

				Logger.getInstance().logInfo("Services", "Force killed the services");
			} catch (IOException e) {
				Logger.getInstance().logError("Services", "Could not force the services to stop: " + e.getMessage());
			} catch (InterruptedException e) {
				Logger.getInstance().logError("Services", "Could not wait for services closing: " + e.getMessage());
			} catch (Exception e) {
				Logger.getInstance().logError("Services", "Closing services failed: " + e.getMessage());
			}
		}
	}
}
