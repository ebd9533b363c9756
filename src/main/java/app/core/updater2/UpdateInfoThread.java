/*
 * Asks the update server, on its own thread, which components have updates. run builds a JSON
 * request carrying the OS, a seed from UpdateManager.createSeed and the installed versions of the
 * main app, services, premade controls and plugins, posts it, and passes each block of the JSON
 * reply to its own handler. A handler acts only when its block's "update" field is "yes" in any
 * case, and then adds a pinned notification, the main one through UpdateManager. The reply also
 * sets the premade controls' required versions. Failures are logged, not thrown.
 */
package app.core.updater2;

import app.core.MainJavaFXApp;
import app.core.controls.AppPaths;
import app.core.install.ServicePaths;
import app.core.log.Logger;
import app.core.notification.Notification;
import app.core.notification.NotificationBuilder;
import app.core.notification.NotificationManager;
import app.core.premade.PremadeControls;
import app.frames.Messages;
import app.lightroom.LightroomConnector;
import app.util.OsUtils;
import app.util.HttpRequests;

import java.util.Date;

import org.json.JSONObject;

public class UpdateInfoThread extends Thread {

	@Override
	public void run() {

		String strUrl = "https://www.control-deck.example/updates/v2/request_available_updates.php";
		JSONObject objRequest = new JSONObject();
		objRequest.put("type", "requestAvailableUpdates");
		objRequest.put("os", OsUtils.getOsName());
		objRequest.put("seed", UpdateManager.createSeed());

		JSONObject objPayload = new JSONObject();

		JSONObject objMainApplication = new JSONObject();
		objMainApplication.put("version", MainJavaFXApp.version);
		objPayload.put("mainApplication", objMainApplication);

		JSONObject objServices = new JSONObject();
		// The services version keeps its own numbers but takes the main app's build type, so it is
		// reported on the same channel as the app.
		Version servicesRequestVersion = Version.parse(ServicePaths.version.toString());
		servicesRequestVersion.setBuildType(MainJavaFXApp.appVersion.getBuildType());
		objServices.put("version", servicesRequestVersion.toString());
		objPayload.put("services", objServices);

		JSONObject objPremadeControls = new JSONObject();
		objPremadeControls.put("versionButtons", PremadeControls.getInstance().getButtonsVersion());
		objPremadeControls.put("versionSliders", PremadeControls.getInstance().getSlidersVersion());
		objPayload.put("premadeControls", objPremadeControls);

		JSONObject objPlugins = new JSONObject();
		objPlugins.put("versionLightroom", LightroomConnector.getInstance().getPluginVersion().toString());
		objPlugins.put("versionXSplit", "1.0.0.9.0");
		objPayload.put("plugins", objPlugins);

		objRequest.put("payload", objPayload);


		String strResponse = HttpRequests.httpPostSimple(strUrl, objRequest.toString());
		// Replies that are blank, read "error" in any case, or are "<head>" count as a failed
		// request and are only logged.
		if (!strResponse.isBlank() && !strResponse.equalsIgnoreCase("error") && !strResponse.equalsIgnoreCase("<head>")) {
			try {
				JSONObject objResponse = new JSONObject(strResponse);
				// getJSONObject throws when a key is missing or not an object, so a reply without
				// mainUpdate skips the later handlers and the premade versions, and the catch
				// below logs a parse error.
				handleMainUpdate(objResponse.getJSONObject("mainUpdate"));
				handleServicesUpdate(objResponse.getJSONObject("servicesUpdate"));
				handleLightroomUpdate(objResponse.getJSONObject("pluginsUpdate"));

				// Missing version fields fall back to 1.
				PremadeControls.getInstance().setRequiredVersions(
						objResponse.optInt("versionButtons", 1),
						objResponse.optInt("versionSliders", 1)
				);
			} catch (Exception ex) {
				Logger.getInstance().logError("Control Deck Updater", "Could not parse the update information. Please go to https://www.control-deck.example to check if a new update is available.");
			}
		}else{
			Logger.getInstance().logError("Control Deck Updater", "Could not retrieve update information. Please go to https://www.control-deck.example to check if a new update is available.");
		}
	}

	/**
	 * Reads the nested "lightroom" block of pluginsUpdate; without it no notification is made.
	 */
	private void handleLightroomUpdate(JSONObject objLightroomUpdate){
		if(objLightroomUpdate == null){
			return;
		}
		if(objLightroomUpdate.has("lightroom")){
			JSONObject objLightroomData = objLightroomUpdate.getJSONObject("lightroom");
			String strRefersh = objLightroomData.optString("update", "");
			if (strRefersh != null && !strRefersh.isBlank() && strRefersh.equalsIgnoreCase("yes")) {
				// optString gives an empty string for a missing key, so the version text and link
				// are never null.
				Version toVersion = Version.parse(objLightroomData.optString("newVersion"));
				String downloadLink = objLightroomData.optString("endpoint");

				showPluginUpdateNotification(toVersion, "lightroom", Messages.getMessage("Settings.option.lightroom"), downloadLink);
			}
		}
	}

	/**
	 * Services updates are offered only on macOS; elsewhere the block is ignored. A non-blank
	 * message replaces the default notification body.
	 */
	private void handleServicesUpdate(JSONObject objServicesUpdate) {
		if (OsUtils.isMac()) {
			String strRefersh = objServicesUpdate.optString("update", "");
			if (strRefersh != null && !strRefersh.isBlank() && strRefersh.equalsIgnoreCase("yes")) {
				Version toVersion = Version.parse(objServicesUpdate.optString("newVersion"));
				String downloadLink = objServicesUpdate.optString("endpoint");

				String changeLogLink = objServicesUpdate.optString("changelog");
				String message = objServicesUpdate.optString("message");
				if(!message.isBlank()){
					toVersion.setMessage(message);
				}
				showServicesUpdateNotification(toVersion, changeLogLink, downloadLink);
			}
		}
	}

	private void handleMainUpdate(JSONObject objMainUpdate) {
		if(objMainUpdate == null){
			return;
		}
		String strRefersh = objMainUpdate.optString("update", "");
		if (strRefersh != null && !strRefersh.isBlank() && strRefersh.equalsIgnoreCase("yes")) {
			Version toVersion = Version.parse(objMainUpdate.optString("newVersion"));

			String changeLogLink = objMainUpdate.optString("changelog");
			String message = objMainUpdate.optString("message");
			if(!message.isBlank()){
				toVersion.setMessage(message);
			}
			// A changelog value that is blank or lacks "http" is replaced by a blog URL built from
			// the version's URL form, so the notification always gets a changelog action.
			if (changeLogLink == null || changeLogLink.isBlank() || !changeLogLink.contains("http")) {
				changeLogLink = "https://www.control-deck.example/blog/post/version-change-log/change-log-version-" + toVersion.getUrlVersion() + ".php";
			}

			// Only macOS, Windows and Linux get a notification; on any other OS the update is
			// dropped.
			if (OsUtils.isMac() || OsUtils.isWindows()) {
				UpdateManager.getInstance().showMainUpdateNotification(toVersion, changeLogLink);
			} else if (OsUtils.isLinux()) {
				UpdateManager.getInstance().showMainUpdateNotification(toVersion, changeLogLink);
			}
		}
	}

	/**
	 * Builds a pinned, unread notification whose id ends with the version string, so each new
	 * version gets its own id.
	 */
	public void showServicesUpdateNotification(Version newVersion, String changeLogURL, String downloadURL) {

		Date dateNow = new Date();
		Notification notification = new Notification();
		notification.setId("NEW_SERVICES_UPDATE_AVAILABLE_" + newVersion.getVersionString());
		notification.setTitle(Messages.getMessage("Updater.msg_title_update_available") + " (" + newVersion.getVersionString() + ")");
		if(newVersion.hasMessage()) {
			notification.setMessage(newVersion.getMessage());
		}else {
			notification.setMessage(Messages.getMessageWithArgs("Updater.msg_body_update_available_for", "Control Deck Services"));
		}
		notification.setDateCreated(dateNow);
		notification.setDateLastUpdated(dateNow);
		notification.setLevel(0);
		notification.setRead(false);
		notification.setPinnedToTop(true);
		notification.setSource("TP");

		notification.addAction(new NotificationBuilder().withId("1").withName(Messages.getMessage("General.update")).withType(53).withUrl(downloadURL.trim().replace("%20", "")).withData(new String[]{"Control Deck Services"}).withData(new String[]{newVersion.toString()}).withData(new String[]{ServicePaths.getServicePath()}).build());

		// Added only for a non-blank link, with shouldMarkAsRead set to false.
		if (!changeLogURL.isBlank()) {
			notification.addAction(new NotificationBuilder().withId("2").withName(Messages.getMessage("Updater.change_log")).withType(52).withUrl(changeLogURL.trim().replace("%20", "")).withShouldMarkAsRead(false).build());
		}

		NotificationManager.getInstance().addNotification(notification);
	}

	/**
	 * The id joins the prefix, the display name and the version string with no separator between
	 * them.
	 */
	private void showPluginUpdateNotification(Version newVersion, String pluginID, String pluginName, String downloadURL) {

		Date dateNow = new Date();
		Notification notification = new Notification();
		notification.setId("NEW_PLUGIN_UPDATE_AVAILABLE_"+pluginName+newVersion.getVersionString());
		// The title uses the full version rather than the version string used in the id.
		notification.setTitle(pluginName+" Plugin"+ System.lineSeparator() +Messages.getMessage("Updater.msg_title_update_available")+" (" + newVersion.toString() + ")");

		notification.setMessage(Messages.getMessageWithArgs("Updater.msg_body_update_available_for", pluginName+" Plugin"));

		notification.setDateCreated(dateNow);
		notification.setDateLastUpdated(dateNow);
		notification.setLevel(0);
		notification.setRead(false);
		notification.setPinnedToTop(true);
		notification.setSource("TP");

		// Unlike the services action, the path comes from AppPaths.getMiscPath with the plugin id,
		// while the name sent is the display name.
		notification.addAction(new NotificationBuilder().withId("1").withName(Messages.getMessage("General.update")).withType(53).withUrl(downloadURL.trim().replace("%20", "")).withData(new String[]{pluginName}).withData(new String[]{newVersion.toString()}).withData(new String[]{AppPaths.getMiscPath(pluginID)}).build());

		NotificationManager.getInstance().addNotification(notification);
	}

}
