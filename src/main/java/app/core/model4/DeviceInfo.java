/*
 * Builds a device description from a JSON string by passing each short key's value through its
 * setter, so parse is the usual entry point. Page data may carry a pageReset count, and a pUI
 * object maps numeric string keys to booleans kept in uiStates. A JSONException stops parsing at
 * the failing key, leaving earlier fields set and later ones at their defaults.
 */
package app.core.model4;

import java.util.HashMap;
import java.util.Iterator;

import app.core.log.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

	private boolean pluginUpdate = false;
	private boolean connected = false;
	private String authCode;

	private JSONObject pageData = null;

	private String type = "EMPTY";
	private String authType;
	private int version = 1;
	private String os;
	private int resolutionX;
	private int resolutionY;
	private int screenOrientation;
	private boolean ready = false;
	private int pageReset = 0;
	private String deviceName = "Deck Panel Device";
	private HashMap<Integer, Boolean> uiStates = new HashMap<>();

	public static DeviceInfo parse(String infoString) {
		DeviceInfo info = new DeviceInfo();
		try {
			// A malformed string throws here, and parse then returns an info with every field at
			// its default, such as type EMPTY.
			JSONObject received = new JSONObject(infoString);
			
			// Every key read with a get method is required; a missing one throws JSONException and
			// skips all later keys.
			info.setType(received.getString("pT"));
			info.setPageData(received.getJSONObject("pD"));
			
			info.setAuthType(received.getString("pAT"));
			info.setAuthCode(received.getString("pAC"));
			
			info.setPluginUpdate(received.getBoolean("pUP"));
			info.setVersion(received.getInt("v"));
			info.setOs(received.getString("pOS"));
			info.setResolutionX(received.getInt("pRX"));
			info.setResolutionY(received.getInt("pRY"));
			info.setScreenOrientation(received.getInt("pSO"));
			// Only the device name is optional; optString falls back to the default label when pDN
			// is absent.
			info.setDeviceName(received.optString("pDN", "Deck Panel Device"));
			
			if (info.getPageData() != null) {
				if (info.getPageData().has("pageReset")) {
					info.setPageReset(info.getPageData().getInt("pageReset"));
				}
			}

			if (received.has("pUI")) {
				// store UI states by their numeric id
				JSONObject jsonObject = received.getJSONObject("pUI");
				Iterator<String> keys = jsonObject.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					boolean value = jsonObject.getBoolean(key);
					try {
						// A key that is not a number, e.g. "a1", is logged and skipped while the
						// loop continues; a non-boolean value throws before this try and ends the
						// whole loop.
						Integer id = Integer.parseInt(key);
						info.getUiStates().put(id, value);
					} catch (Exception e) {
						Logger.getInstance().logError("Connection", "Error code: 885p1004");
					}
				}
			}
		} catch (JSONException e) {
		}
		return info;
	}

	/**
	 * Returns the live map, so changes made by callers are seen by this object.
	 */
	public HashMap<Integer, Boolean> getUiStates() {
		return uiStates;
	}

	public void setPluginUpdate(boolean pluginUpdate) {
		this.pluginUpdate = pluginUpdate;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public JSONObject getPageData() {
		return pageData;
	}

	public void setPageData(JSONObject pageData) {
		this.pageData = pageData;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public void setResolutionX(int resolutionX) {
		this.resolutionX = resolutionX;
	}

	public void setResolutionY(int resolutionY) {
		this.resolutionY = resolutionY;
	}

	public void setScreenOrientation(int screenOrientation) {
		this.screenOrientation = screenOrientation;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setPageReset(int pageReset) {
		this.pageReset = pageReset;
	}
	
}
