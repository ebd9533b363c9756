package app.hue;

import app.main.MainStage;
import app.core.dialogs.ChoiceAlert;
import app.core.log.Logger;
import app.frames.Messages;
import app.util.ThreadUtils;
import app.util.HttpRequests;
import app.util.Settings;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Optional;

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search task: a hueBridgeOverride ip takes priority; otherwise the discovery results are offered
 * to the user to pick from.
 */
class PhilipsHueConnectingStage$5 extends Task<Void> {
	final PhilipsHueConnectingStage owner;

	protected Void searchForBridges() {
		
		owner.setStatus(Messages.getMessage("PhilipsHue.searching_for_bridges"));
		Logger.getInstance().logInfo("Philips Hue", "Searching for philip hue bridges...");
		// Discovery is queried and logged even when an override is set; the result is only parsed
		// in the else branch.
		String s = HttpRequests.httpGet("https://discovery.meethue.com", "", "", "", null);
		Logger.getInstance().logInfo("Philips Hue", "Search results: " + s);

		String bridgeOverrideIp = Settings.getInstance().getString("hueBridgeOverride", "");
		// A blank value counts as unset, so whitespace alone falls through to discovery.
		if(!bridgeOverrideIp.isBlank()) {
			// a bridge ip was set to override so use that one..
			owner.bridgeIp = bridgeOverrideIp;
			Logger.getInstance().logInfo("Philips Hue", "Forcing connection to bridge on ip " + bridgeOverrideIp);
			
			// Forcing and starting a connection attempt with the bridge ip set.
			owner.startBridgeConnection();
		} else {
			// No bridge ip to override set, check with the public Discover Service...
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {}
			
			// Now process the Disovery Service responses
			owner.setStatus(Messages.getMessage("PhilipsHue.parse_bridges_information"));
			JSONArray jresponses;
			// The response must be a JSON array, or the constructor throws a JSONException, which
			// ends the task.
			jresponses = new JSONArray(s);
			
			// Check if any results where returned, this is an array.
			if (jresponses.length() > 0) {
				ArrayList<String> bridgeIpList = new ArrayList<String>();
				
				// Process each results
				for (int i = 0; i < jresponses.length(); i++) {
					// parse the json response
					JSONObject jresponse = jresponses.getJSONObject(i);
					if(jresponse != null) {
						// retrieve the information needed to save it in a list...
						String bridgeIp1 = jresponse.getString("internalipaddress");
						
						// add to a list for json content
						bridgeIpList.add(bridgeIp1);
					} 
				}
				
				// Check if any bridges were found that where valid to add to the choice list
				if(bridgeIpList.size() == 0) {
					// no bridges detected/found, notify
					owner.reportNoBridgesFound();
					// Placeholder so the choice dialog never opens with an empty list.
					bridgeIpList.add("No Philips Hue Bridges found...");
				}
				
				// Present the user with a choice to pick from, the bridge in question to connect to.
				Platform.runLater(() -> {
					// Create the choice dialog
					ChoiceAlert dialog = new ChoiceAlert("Select a Hue Bridge:", "Ip of Hue Bridge:", bridgeIpList);
					
					// Position the dialog within the window / application
					Point p = ThreadUtils.getCenteredPosition(MainStage.instance, 428, 150);
					// Centered on a 428 x 150 area, the size of this stage's scene.
					dialog.setY(p.getY());
					dialog.setX(p.getX());

					// open the dialog
					Optional<String> result = dialog.showAndWait();
					
					// process the result of the dialog value
					if (result.isPresent()) {
						// This runs on the FX thread; startBridgeConnection only starts a thread,
						// so the dialog callback returns at once.
						owner.bridgeIp = result.get();
						
						// forcing and starting a connection attempt with the bridge chosen by the user/operator
						owner.startBridgeConnection();
					} else {
						// operator canceled process.
						Logger.getInstance().logInfo("Philips Hue", "Not selected a Bridge. Connection process canceled.");
						// Cancelling the dialog closes the stage without any connect attempt.
						owner.closeStage();
					}
				});
			} else {
				// no bridges detected/found, notify
				owner.reportNoBridgesFound();
				
				// Alert the user about the case of zero bridges detected
				owner.setStatus(Messages.getMessage("PhilipsHue.msg_no_bridges_found"));
				
				// Keep the message visible for a moment before closing
				ThreadUtils.sleep(2000);
				// Closes after the no-bridges message has been shown for 2 seconds.
				owner.closeStage();
			}
		}
		
		// This can return before the user has picked a bridge; the choice is handled later on the
		// FX thread.
		return null;
	}

	@Override
	protected Void call() {
		return searchForBridges();
	}
	
	PhilipsHueConnectingStage$5(PhilipsHueConnectingStage philipshueconnectingstage) {
		owner = philipshueconnectingstage;
	}
}
