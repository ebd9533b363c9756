/*
 * Thread that reads x, y and value from a JSON message and runs the change actions of the slider
 * button at that position on the current page. Any missing key makes the org.json getters throw,
 * which ends the thread.
 */
package app.core.slider.editor;

import app.core.actions.Action2;
import app.core.connection.ClientConnection;
import app.core.connection.ConnectionManager;
import app.core.model4.ButtonConfig;
import app.core.model4.Page;
import app.core.pages.PageManager;

import org.json.JSONObject;

public class ValueUpdater extends Thread {

	private JSONObject params;
	private ClientConnection owner;

	public ValueUpdater(JSONObject params, ClientConnection owner) {
		this.params = params;
		this.owner = owner;
	}

	@Override
	public void run() {
		int x = params.getInt("x");
		int y = params.getInt("y");
		double value = params.getDouble("value");
		// The active device name is used only when there is no owning connection; otherwise the
		// connection's current page name selects the page.
		String deviceName = ConnectionManager.getInstance().getActiveDeviceName();
		if (owner != null) {
			deviceName = owner.getCurrentPage();
		} 
		Page page = PageManager.getInstance().getPage(deviceName);
		if (page != null) {
			ButtonConfig button = page.getButton(x, y);
			// type 2 marks a slider button
			if (button != null && button.getType() == 2) {
				for (Action2 action : button.getChangeActions()) {
					// Negative values are clamped to zero, so -0.3 becomes 0 while 0.7 passes
					// through unchanged.
					action.onScale(Math.max(value,0));
				}
			}
		}
	}
}
