/*
 * Coordinates update checks through a lazily created singleton: checkForUpdates starts an
 * UpdateInfoThread, while the static buildUpdateUrl and createSeed build the query URL and client
 * fingerprint the update threads send. showMainUpdateNotification turns a found main-app version
 * into a pinned notification, choosing an in-place update action or a website or download link by
 * OS and channel. The updateEnabled flag is only stored and returned here.
 */
package app.core.updater2;

import app.core.MainJavaFXApp;
import app.core.connection.ConnectionManager;
import app.core.notification.Notification;
import app.core.notification.NotificationBuilder;
import app.core.notification.NotificationManager;
import app.core.pages.PageManager;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.photoshop.ActionSender;
import app.hue.BridgeManager;
import app.lightroom.LightroomConnector;
import app.obs2.ObsManager;
import app.alvobex.AlvoBexController;
import app.resource.tree.StreamlabsController;
import app.twitch.TwitchApi;
import app.xsplit.XSplitController;
import app.plugin.PluginManager;
import app.util.OsUtils;
import app.util.EncodingUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.BitSet;
import java.util.Date;
import java.util.Random;

public class UpdateManager {
	private static UpdateManager instance;
	private boolean updateEnabled = false;

	private UpdateManager(){

	}

	public static UpdateManager getInstance() {
		// The second null check inside the class lock stops two racing threads from each creating
		// an instance.
		if (instance == null) {
			synchronized (UpdateManager.class) {
				if (instance == null) {
					instance = new UpdateManager();
				}
			}
		}

		return instance;
	}

	/**
	 * Returns at once; results arrive later as notifications or log entries.
	 */
	public void checkForUpdates() {

		UpdateInfoThread thread = new UpdateInfoThread();
		thread.start();
	}

	public boolean getUpdateEnabled() {
		return updateEnabled;
	}

	public void setUpdateEnabled(boolean enabled) {
		this.updateEnabled = enabled;
	}


	/**
	 * Build type 1 maps to beta, 2 to alpha, 3 to open and anything else to release; only macOS
	 * and Linux add an os parameter, so a Windows URL has none. Returns null if the string is not
	 * a valid URL.
	 */
	public static URL buildUpdateUrl(int nBuildType) {

		URL url = null;
		String strURL = "https://www.control-deck.example/request_update_info.php?";

		strURL += "seed=" + createSeed();
		strURL += "&currentversion=" + MainJavaFXApp.buildNumber;

		switch (nBuildType) {
			case 1:
				strURL += "&build=beta";
				break;
			case 2:
				strURL += "&build=alpha";
				break;
			case 3:
				strURL += "&build=open";
				break;
			default:
				strURL += "&build=release";
				break;
		}

		if (OsUtils.isMac()) {
			strURL += "&os=mac";
		} else if (OsUtils.isLinux()) {
			strURL += "&os=linux";
		}



		try {
			url = new URL(strURL);
		} catch (MalformedURLException e) {
			url = null;
		}

		return url;
	}

	// Builds the client fingerprint that is sent along with update requests
	public static String createSeed() {
		String strChars = "azbycwdveuftgshriqjpkolnmn956038271z4";

		String strSeed;
		Random rand = new Random();

		String strUid = Pref.getInstance().getUid();
		// A stored uid shorter than 20 characters after trimming is padded with random characters
		// until its length reaches 20 and saved through Pref.
		if(strUid.trim().length() < 20){

			while(strUid.length() < 20) {
				strUid += strChars.charAt(rand.nextInt(strChars.length()));
			}

			Pref.getInstance().setUid(strUid);
		}


		// Begins with "f1", a random character, the uid, another random character, then a for
		// Windows, b for macOS or c otherwise.
		strSeed = "f1";
		strSeed += strChars.charAt(rand.nextInt(strChars.length()));
		strSeed += strUid;
		strSeed += strChars.charAt(rand.nextInt(strChars.length()));
		strSeed += OsUtils.isWindows() ? "a" : OsUtils.isMac() ? "b" : "c";

		String strPages = "" + PageManager.getInstance().getPageCount();
		// Left-pads the page count with 'a' to at least four characters: 7 becomes "aaa7", 12345
		// stays as is.
		while (strPages.length() < 4) {
			strPages = "a" + strPages;
		}
		strSeed += strPages;

		strSeed += strChars.charAt(rand.nextInt(strChars.length()));
		// '7' or '6' records whether instance 1 is registered.
		strSeed += Pref.getInstance().isInstanceRegistered(1) ? "7" : "6";

		BitSet deviceInstances = new BitSet();

		// Bits 0 to 4 record registration of instances 101, 201, 501, 601 and 701 in that order;
		// the set is turned into a number and encoded with tag F and width 3.
		deviceInstances.set(0, Pref.getInstance().isInstanceRegistered(101));
		deviceInstances.set(1, Pref.getInstance().isInstanceRegistered(201));
		deviceInstances.set(2, Pref.getInstance().isInstanceRegistered(501));
		deviceInstances.set(3, Pref.getInstance().isInstanceRegistered(601));
		deviceInstances.set(4, Pref.getInstance().isInstanceRegistered(701));

		strSeed += EncodingUtils.encodeField(String.valueOf(EncodingUtils.toLong(deviceInstances)), "F", 3);
		// The ternary yields an int, so the digit 2 is appended after a last USB connection and 1
		// otherwise.
		strSeed += Pref.getInstance().getLastUsedConnectionType().equalsIgnoreCase("USB") ? 2 : 1;
		strSeed += Pref.getInstance().getMobileOs();
		strSeed += EncodingUtils.encodeField(String.valueOf(PluginManager.getInstance().getPlugins().size()), "P", 3);

		// Each bit from 0 to 7 holds one integration's enabled state read from its controller; bit
		// 4 is always clear and bit 6 is read only on Windows.
		BitSet activeServices = new BitSet();
		activeServices.set(0, ObsManager.getInstance().isEnabled());
		activeServices.set(1, StreamlabsController.getInstance().isAutoSetupEnabled());
		activeServices.set(2, TwitchApi.hasAccessToken());
		activeServices.set(3, ActionSender.getInstance().isEnabled());
		activeServices.set(4, false);
		activeServices.set(5, BridgeManager.isConfigured());
		if(OsUtils.isWindows()){
			activeServices.set(6, AlvoBexController.getInstance().isWelcomeShown());
		}else{
			activeServices.set(6, false);
		}
		activeServices.set(7, XSplitController.isEnabled());

		strSeed += EncodingUtils.encodeField(String.valueOf(EncodingUtils.toLong(activeServices)), "R", 3);

		BitSet activePlugins = new BitSet();
		activePlugins.set(0, LightroomConnector.getInstance().readEnabledPref());
		strSeed += EncodingUtils.encodeField(String.valueOf(EncodingUtils.toLong(activePlugins)), "N", 3);

		int nAllowedInstances = ConnectionManager.getInstance().getConnectionLimit();

		// A limit above 100 is sent as 99, so 250 becomes 99; limits up to 100 pass unchanged.
		if(nAllowedInstances > 100) {
			nAllowedInstances = 99;
		}


		strSeed += EncodingUtils.encodeField(String.valueOf(nAllowedInstances), "C", 2);

		return strSeed;

	}

	/**
	 * A server message, when present, replaces the generic body.
	 */
	public void showMainUpdateNotification(Version newVersion, String strChangelog) {

		Date dateNow = new Date();
		Notification notification = new Notification();
		notification.setId("NEW_UPDATE_AVAILABLE_" + newVersion.getVersionString());
		notification.setTitle(Messages.getMessage("Updater.msg_title_update_available") + " (" + newVersion.getVersionString() + ")");
		if(newVersion.hasMessage()) {
			notification.setMessage(newVersion.getMessage());
		}else {
			notification.setMessage(Messages.getMessage("Updater.msg_body_update_available_generic"));
		}
		notification.setDateCreated(dateNow);
		notification.setDateLastUpdated(dateNow);
		notification.setLevel(0);
		notification.setRead(false);
		notification.setPinnedToTop(true);
		notification.setSource("TP");

		String options = "";

		// Windows and macOS update in place, other systems get a download link
		if (OsUtils.isWindows() || OsUtils.isMac()) {
			// The in-place action carries only the version as data and no URL.
			notification.addAction(new NotificationBuilder().withId("1").withName(Messages.getMessage("General.update")).withType(51).withData(new String[]{newVersion.toString()}).build());
		} else {
			if (OsUtils.isMac()) {
				if (newVersion.isRelease()) {
					options = "https://www.control-deck.example/index.php#downloadstitle";
				} else {
					if (newVersion.isOpenBeta()) {
						options = "https://www.control-deck.example/downloads/ControlDeckMacUpdateOpenBeta.dmg";

					} else if (newVersion.isBeta()) {
						options = "https://www.control-deck.example/downloads/ControlDeckMacUpdateBeta.dmg";
					} else {
						options = "https://www.control-deck.example/downloads/ControlDeckMacUpdateAlpha.dmg";
					}
				}
			} else {
				// Here an open beta that is neither release nor beta gets the open-beta anchor;
				// release, beta and other builds share the main downloads anchor.
				if (newVersion.isRelease()) {
					options = "https://www.control-deck.example/index.php#downloadstitle";
				} else if (newVersion.isBeta()) {
					options = "https://www.control-deck.example/index.php#downloadstitle";
				} else if (newVersion.isOpenBeta()) {
					options = "https://www.control-deck.example/index.php#downloadsOpenBeta";
				} else {
					options = "https://www.control-deck.example/index.php#downloadstitle";
				}
			}
			// Release builds label the link as going to the website, other channels as a download.
			if (newVersion.isRelease()) {
				notification.addAction(new NotificationBuilder().withId("1").withName(Messages.getMessage("UpdateStage.goto_website")).withType(0).withUrl(options).withData(new String[]{newVersion.toString()}).build());
			}else{
				notification.addAction(new NotificationBuilder().withId("1").withName(Messages.getMessage("General.download")).withType(0).withUrl(options).withData(new String[]{newVersion.toString()}).build());
			}
		}

		// Added only for a non-blank link, trimmed and stripped of "%20".
		if (!strChangelog.isBlank()) {
			notification.addAction(new NotificationBuilder().withId("2").withName(Messages.getMessage("Updater.change_log")).withType(52).withUrl(strChangelog.trim().replace("%20", "")).withShouldMarkAsRead(false).build());
		}

		NotificationManager.getInstance().addNotification(notification);
	}
}
