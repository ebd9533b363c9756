/*
 * Drives one OBS input: it builds GetInputVolume and GetInputMute queries keyed by the input name
 * and hands them to the shared ObsManager, either at once or queued. The request methods send
 * their messages themselves, while the build methods only return messages for the caller to send
 * or batch. Each sending path first checks hasName and, when the input has no name, logs an error
 * instead of sending anything.
 */
package app.obs.items;

import org.json.JSONObject;

import app.core.log.Logger;
import app.obs2.ObsManager;
import app.obs2.ObsRequest;
import app.obs2.ObsSource;
import app.util.ThreadUtils;

public class InputSource extends ObsSource {
	
	private String label2 = "";

	public InputSource(String name) {
		super(name);
	}
	
	public InputSource(String name, String kind, String presetKey) {
		super(name, kind, presetKey);
	}

	/**
	 * With immediately true the message goes through sendRequest, otherwise through
	 * sendRequestLater. The message id is handed to setText before either send.
	 */
	@Override
	protected void requestVolume(boolean immediately) {
		if (hasName()) {
			JSONObject data = new JSONObject();
			data.put("inputName", getName());
			ObsMessage request = new ObsMessage("GetInputVolume", data);
			setText(request.getMessageId());
			if (immediately) {
				ObsManager.getInstance().sendRequest(request);
			} else {
				ObsManager.getInstance().sendRequestLater(request);
			}
		} else {
			Logger.getInstance().logError("OBS", "Failed to set volume of source. Source is not known to Stream Panel");
		}
	}
	

	/**
	 * Same flow as requestVolume but asks for the mute state; without a name nothing is sent and
	 * only the error is logged.
	 */
	@Override
	protected void requestMuteState(boolean immediately) {
		if (hasName()) {
			JSONObject data = new JSONObject();
			data.put("inputName", getName());
			ObsMessage request = new ObsMessage("GetInputMute", data);
			setText(request.getMessageId());
			if (immediately) {
				ObsManager.getInstance().sendRequest(request);
			} else {
				ObsManager.getInstance().sendRequestLater(request);
			}
		} else {
			Logger.getInstance().logError("OBS", "Failed to request mute state for source. Source is not valid");
		}
	}

	@Override
	public void toggleVisibility(String sceneName) {
		if (!hasName() || ThreadUtils.isEmpty(sceneName)) {
			Logger.getInstance().logError("OBS", "Could not toggle visibility of this source. (Scene name: "+sceneName+") (Source name: "+getName()+")");
			return;
		}
	}
	
	/**
	 * Queues a SetSceneItemEnabled message with the given state. When the source has no name, or
	 * ThreadUtils.isEmpty reports the scene name empty, it logs an error and sends nothing.
	 */
	@Override
	public void setVisibility(String sceneName, boolean state) {
		if (!hasName() || ThreadUtils.isEmpty(sceneName)) {
			Logger.getInstance().logError("OBS", "Could not set visibility of this source. (Scene name: "+sceneName+") (Source name: "+getName()+") (State: "+state+")");
			return;
		}

		JSONObject data = new JSONObject();
		data.put("sceneName", sceneName);
		data.put("sceneItemId", getName());
		data.put("sceneItemEnabled", state);	
	
		ObsManager.getInstance().sendRequestLater(new ObsMessage("SetSceneItemEnabled", data));
	}
	
	
	@Override
	protected void onFilterAdded(String filterName) {
		Logger.getInstance().logError("OBS", "Not implemented for v5 plugin. (Add new filter)");
	}

	@Override
	protected void onFilterRemoved(String filterName) {
		Logger.getInstance().logError("OBS", "Not implemented for v5 plugin. (RRemove existing filter)");
	}
	
	@Override
	protected ObsRequest createRequest() {
		return null;
	}

	/**
	 * Unlike requestVolume, this passes the input name as the third ObsMessage argument and never
	 * sends. The caller owns sending, for example by adding the message to a RequestBatch.
	 */
	public ObsMessage buildVolumeRequest() {
		JSONObject data = new JSONObject();
		data.put("inputName", getName());
		ObsMessage request = new ObsMessage("GetInputVolume", data, getName());
		
		return request;
	}

	public ObsMessage buildMuteRequest() {
		JSONObject data = new JSONObject();
		data.put("inputName", getName());
		ObsMessage request = new ObsMessage("GetInputMute", data, getName());
		
		return request;
	}
}
