package app.hue;

import app.main.MainStage;
import app.core.dialogs.NotificationWindow;
import app.core.log.Logger;
import app.frames.Messages;
import app.util.ThreadUtils;
import app.util.HttpRequests;

import javafx.concurrent.Task;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pairing task: posts a devicetype to the bridge API until it answers with a username, which it
 * does after its link button is pressed.
 */
class PhilipsHueConnectingStage$6 extends Task<Void> {
	final PhilipsHueConnectingStage owner;

	protected Void connectToBridge() {
		// Only try to connect when a bridge ip is set, then register a user on the bridge
		if(!owner.bridgeIp.isEmpty()) {
			Bridge bridge = new Bridge();
			bridge.setIp(owner.bridgeIp);
			
			owner.setStatus("Connecting to Bridge: " + owner.bridgeIp);
			ThreadUtils.sleep(2000);
			owner.setStatus(Messages.getMessage("PhilipsHue.press_the_hue_bridge_button") + " - Bridge ip address(" + owner.bridgeIp + ")");
			
			boolean finished = false;
			// Polls every 2 seconds with no attempt limit; only a success entry or stopping the
			// thread ends the loop.
			while (!finished) {
				JSONObject jmes = new JSONObject();
				jmes.put("devicetype", "Control_Deck");
				JSONObject jObject = null;
				try {
					String result = HttpRequests.httpPostSimple(BridgeManager.apiUrl(bridge), jmes.toString());

					// decode the result
					JSONArray jArray = new JSONArray(result);

					// only retrieve the first json payload in the array
					jObject = jArray.getJSONObject(0);
				} catch (Exception ignore) {
				}

				// check for the success field; an unreadable answer is retried
				if (jObject != null && jObject.has("success")) {
					// Any first element without "success" is treated as not yet paired and
					// retried.
					finished = true;
					
					// retrieve username from response
					String username = jObject.getJSONObject("success").getString("username");

					// Save the bridge to our internal state
					bridge.setUser(username);
					// The bridge is added and saved before the reload.
					BridgeManager.addBridge(bridge);
					BridgeManager.saveBridges();
					BridgeManager.reloadBridges();

					Logger.getInstance().logInfo("Philips Hue", "Succesfully connected bridge " + bridge.getUser() + " at ip " + owner.bridgeIp);
				} else {
					// not registered yet (link button not pressed), wait and try again
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			// connected
			owner.setStatus(Messages.getMessage("PhilipsHue.connected_to_bridge"));
			
			// Keep the message visible for a moment before closing
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			owner.closeStage();
		} else {
			Logger.getInstance().logError("Philips Hue", "No valid ip address found, could not connect.");
			NotificationWindow.showError(MainStage.instance, Messages.getMessage("PhilipsHue.could_not_connect"));
			owner.closeStage();
		}
		return null;
	}

	@Override
	protected Void call() {
		return connectToBridge();
	}
	
	PhilipsHueConnectingStage$6(PhilipsHueConnectingStage philipshueconnectingstage) {
		owner = philipshueconnectingstage;
	}

}
