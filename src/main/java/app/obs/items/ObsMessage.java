package app.obs.items;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import app.obs2.ObsSceneCollectionBase;
import app.obs2.ObsSource;
import app.obs2.ObsSourceItem;
import app.obs2.SceneBase;

/**
 * Wraps one OBS websocket protocol message: "op" holds the opcode and "d" holds the payload; every
 * accessor below reads from "d".
 */
public class ObsMessage extends JSONObject {
	private int opCode = -1;
	protected String messageId;
	
	public ObsMessage() {
		super();
	}
	
	/**
	 * Parses an incoming message; any JSON syntax error is thrown to the caller before the fields
	 * are set.
	 */
	public ObsMessage(String text) {
		super(text); // initialize the JSONObject part with the text
		if(this.has("op")) {
			this.opCode = this.getInt("op");
		}
		// Many messages have a message id to track them, when not there, make a random one
		if(this.getRequestId().isBlank())
			this.messageId = "tp" + new Random().nextLong();
		else
			this.messageId = this.getRequestId();
	}
	
	/**
	 * Main constructor to send a message to OBS
	 * @param opCode Operation code which describes what kind of message this is. Specific messages use specific codes.
	 */
	public ObsMessage(int opCode) {
		super();
		this.opCode = opCode;
		this.put("op", opCode);
		this.put("d", new JSONObject()); // object holding all message data
		this.putData("rpcVersion", 1); // put rpcVersion in the "d" object
	}
	
	/**
	 * Creates a request message for OBS with request data
	 * @param requestType The request type sent to OBS
	 * @param requestData The request data JSONObject
	 */
	public ObsMessage(String requestType, JSONObject requestData) {
		super();
		this.opCode = 6;
		this.put("op", 6);
		this.put("d", new JSONObject()); // object holding all message data
		this.putData("requestType", requestType);
		this.messageId = "tp" + new Random().nextLong();
		this.putData("requestId", this.messageId);
		this.putData("requestData", requestData);
	}
	
	/**
	 * Creates a request message for OBS with request data and specific message id
	 * @param requestType The request type sent to OBS
	 * @param requestData The request data JSONObject
	 * @param messageId You can specify a message id yourself
	 */
	public ObsMessage(String requestType, JSONObject requestData, String messageId) {
		super();
		this.opCode = 6;
		this.put("op", 6);
		this.put("d", new JSONObject()); // object holding all message data
		this.putData("requestType", requestType);
		this.messageId = messageId;
		this.putData("requestId", messageId);
		this.putData("requestData", requestData);
	}
	
	public int getOpCode() {
		return this.opCode;
	}
	
	public String getMessageId() {
		return this.messageId;
	}
	
	/**
	 * Put a string in the request data object
	 * @param name the fieldname in the json object
	 * @param data a string which should be attached there
	 */
	public void putData(String name, String data) {
		if(this.has("d"))
			this.getJSONObject("d").put(name, data);
	}
	
	/**
	 * Put an int in the request data object
	 * @param name the field name in the json object
	 * @param data an int which should be attached there
	 */
	public void putData(String name, int data) {
		if(this.has("d"))
			this.getJSONObject("d").put(name, data);
	}
	
	/**
	 * Put a JSONObject in the request data object
	 * @param name the fieldname in the json object
	 * @param data a JSONObject which should be attached there
	 */
	private void putData(String name, JSONObject data) {
		if(this.has("d"))
			this.getJSONObject("d").put(name, data);		
	}
	
	/**
	 * A JSONArray inserted in the request data object
	 * @param name the fieldname in the json object
	 * @param data a JSONArray which should be attached there
	 */
	public void putData(String name, JSONArray data) {
		if(this.has("d"))
			this.getJSONObject("d").put(name, data);
	}
	
	/**
	 * Check if the message has authentication requested
	 */
	public boolean hasAuthentication() {
		JSONObject d = this.optJSONObject("d");
		if(d != null)
			return d.has("authentication");
		return false;
	}

	/**
	 * Returns the authentication salt as String if existing in the message, otherwise an empty string
	 */
	public String getAuthSalt() {
		JSONObject d = this.optJSONObject("d");
		if(d != null && d.has("authentication"))
			return d.getJSONObject("authentication").optString("salt");
		return "";
	}

	/**
	 * Returns the authentication challenge as String if existing in the message, otherwise an empty string
	 */
	public String getAuthChallenge() {
		JSONObject d = this.optJSONObject("d");
		if(d != null && d.has("authentication"))
			return d.getJSONObject("authentication").optString("challenge");
		return "";
	}
	
	/**
	 * Check if the returned message is a successful request message
	 */
	public boolean isRequestSuccessful() {
		// Opcode 7 is a request response; success means requestStatus.code equals 100, and any
		// other code or a missing field counts as failure.
		if(this.getOpCode() == 7 && this.has("d") &&
				this.getJSONObject("d").has("requestStatus") &&
				this.getJSONObject("d").getJSONObject("requestStatus").optInt("code") == 100)
			return true;
		return false;
	}
	
	/**
	 * Get the request type string from a successful request response
	 * for example: GetSceneList
	 * @return Empty string if not successful, otherwise the request type
	 */
	public String getSuccessfulRequestType() {
		if(this.isRequestSuccessful())
			return this.getJSONObject("d").optString("requestType");
		return "";
	}
	
	/**
	 * Check if the message is an event
	 * @return true if the message is an event, otherwise false
	 */
	public boolean isEvent() {
		// Opcode 5 is an event and counts only when "d" carries an eventType; the type match in
		// isEventType ignores case.
		if(this.getOpCode() == 5 && this.has("d") &&
				this.getJSONObject("d").has("eventType"))
			return true;
		return false;
	}
	
	/**
	 * Check if the message contains a specific event type
	 * @param eventType
	 * @return true if the message is the given event type, otherwise false
	 */
	public boolean isEventType(String eventType) {
		if(this.isEvent())
			return this.getJSONObject("d").optString("eventType").equalsIgnoreCase(eventType);
		return false;
	}
	
	/**
	 * getJSONObject throws when "d" is missing rather than returning null, so the empty-string
	 * fallback is only a guard.
	 */
	public String getRequestId() {
		JSONObject d = this.getJSONObject("d");
		if(d != null)
			return d.optString("requestId");
		return "";
	}
	
	public String getRequestType() {
		JSONObject d = this.getJSONObject("d");
		if(d != null)
			return d.optString("requestType");
		return "";
	}
	
	public JSONObject getResponseData() {
		JSONObject d = this.getJSONObject("d");
		if(d != null)
			return d.optJSONObject("responseData");
		return null;
	}
	
	public JSONObject getRequestStatus() {
		JSONObject d = this.getJSONObject("d");
		if(d != null)
			return d.optJSONObject("requestStatus");
		return null;
	}
	
	/**
	 * Gets the list of scenes in OBS
	 */
	public ArrayList<SceneBase> getScenes() {
		ArrayList<SceneBase> items = new ArrayList<>();
		JSONArray scenes = this.getJSONObject("d").getJSONObject("responseData").getJSONArray("scenes");
		for(int i = 0; i < scenes.length(); i++) {
			JSONObject scene = (JSONObject)scenes.get(i);
			Scene2 item = new Scene2();
			item.setName(scene.getString("sceneName"));
			items.add(item);
		}
		return items;
	}
	
	/**
	 * Gets the list of sources in OBS
	 */
	public ArrayList<ObsSource> getInputs() {
		ArrayList<ObsSource> items = new ArrayList<>();
		JSONArray inputs = this.getJSONObject("d").getJSONObject("responseData").getJSONArray("inputs");
		for(int i = 0; i < inputs.length(); i++) {
			JSONObject input = (JSONObject)inputs.get(i);
			String inputName = input.optString("inputName");
			String inputKind = input.optString("inputKind");
			String unversionedInputKind = input.optString("unversionedInputKind");
			items.add(new InputSource(inputName, inputKind, unversionedInputKind));
		}
		return items;
	}
	
	/**
	 * Gets the list of scene collections in OBS
	 */
	public ArrayList<ObsSceneCollectionBase> getSceneCollections() {
		ArrayList<ObsSceneCollectionBase> items = new ArrayList<>();
		JSONArray collections = this.getJSONObject("d").getJSONObject("responseData").getJSONArray("sceneCollections");
		for(int i = 0; i < collections.length(); i++) {
			String scenecoll = collections.getString(i);
			if(scenecoll != null)
				items.add(new SwitchSceneCollectionItem(scenecoll));
		}
		return items;
	}
	
	/**
	 * Gets the list of profiles in OBS
	 */
	public ArrayList<ObsSourceItem> getProfiles() {
		ArrayList<ObsSourceItem> items = new ArrayList<>();
		JSONArray profiles = this.getJSONObject("d").getJSONObject("responseData").getJSONArray("profiles");
		for(int i = 0; i < profiles.length(); i++) {
			String profname = profiles.getString(i);
			if(profname != null)
				items.add(new SwitchProfileItem(profname));
		}
		return items;
	}
	
	public ArrayList<String> getTransitions() {
		ArrayList<String> items = new ArrayList<>();
		JSONObject responseData = this.getResponseData();
		if(responseData != null && responseData.has("transitions")) {
			JSONArray transitions = responseData.getJSONArray("transitions");
			if(transitions != null) {
				for(int i = 0; i < transitions.length(); i++) {
					items.add(transitions.getJSONObject(i).optString("transitionName"));
				}
				return items;
			}
		}
		return items; // return empty list when nothing set
	}
	
	/**
	 * Returns current status on the stream from get Stream Status blob
	 */
	public boolean isOutputActive() {
		JSONObject d = this.getJSONObject("d");	
		if(d != null) {
			JSONObject responseData = d.getJSONObject("responseData");
			if(responseData != null) {
				return responseData.optBoolean("outputActive", false);
			}
		}
		return false;
	}
	
	public String getCurrentProgramSceneName() {
		JSONObject responseData = this.getResponseData();
		if(responseData != null && responseData.has("currentProgramSceneName")) {
			// has() is checked first so an absent key yields null; optString alone would still
			// return null here, as that is the default passed.
			return responseData.optString("currentProgramSceneName", null);
		}
		return null;
	}
	
	public String getCurrentPreviewSceneName() {
		JSONObject responseData = this.getResponseData();
		if(responseData != null && responseData.has("currentPreviewSceneName")) {
			return responseData.optString("currentPreviewSceneName", null);
		}
		return null;
	}
	
	public boolean isStudioModeEnabled() {
		JSONObject responseData = this.getResponseData();
		if(responseData != null && responseData.has("studioModeEnabled")) {
			return responseData.optBoolean("studioModeEnabled", false);
		}
		return false;
	}
	
	/**
	 * Gets the scene items list for a given scene
	 */
	public ArrayList<SceneItem> getSceneItems(String sceneName) {
		ArrayList<SceneItem> items = new ArrayList<>();
		JSONObject responseData = this.getResponseData();
		if(responseData != null) {
			JSONArray sceneItems = responseData.getJSONArray("sceneItems");
			for(int i = 0; i < sceneItems.length(); i++) {
				JSONObject item = (JSONObject)sceneItems.get(i);
				String sourceName = item.optString("sourceName", "-");
				String inputKind = item.optString("inputKind", "-"); // are there items without inputKind?
				int sceneItemId = item.optInt("sceneItemId");
				int sceneItemIndex = item.optInt("sceneItemIndex");
				SceneItem sceneItem = new SceneItem(sourceName, inputKind, sceneItemId, sceneItemIndex, sceneName);
				// An isGroup value that is null or missing is treated as not a group.
				if(item.has("isGroup") && !item.isNull("isGroup") && item.optBoolean("isGroup", false))
					sceneItem.setGroup(true);
				else
					sceneItem.setGroup(false);
				items.add(sceneItem);
			}
		}
		return items;
	}
	
	public double getInputVolumeDb() {
		JSONObject responseData = this.getResponseData();
		if(responseData != null && responseData.has("inputVolumeDb"))
			return responseData.optDouble("inputVolumeDb", 0);
		return 0;
	}
	
	public boolean isInputMuted() {
		JSONObject responseData = this.getResponseData();
		if(responseData != null && responseData.has("inputMuted")) {
			return responseData.optBoolean("inputMuted", false); // false is not muted
		}
		return false;
	}
	
	public String getImageData() {
		JSONObject responseData = this.getResponseData();
		if(responseData != null && responseData.has("imageData"))
			return responseData.optString("imageData", "");
		return "";
	}
	
	public boolean isSceneItemEnabled() {
		JSONObject responseData = this.getResponseData();
		if(responseData != null)
			return responseData.optBoolean("sceneItemEnabled", false);
		return false;
	}
	
	private JSONObject getEventData() {
		JSONObject d = this.getJSONObject("d");
		if(d != null)
			return d.optJSONObject("eventData");
		return null;
	}
	
	public String getSceneName() {
		JSONObject eventData = this.getEventData();
		if(eventData != null)
			return eventData.optString("sceneName");
		return "";
	}
	
	public String getProfileName() {
		JSONObject eventData = this.getEventData();
		if(eventData != null)
			return eventData.optString("profileName");
		return "";
	}
	
	public String getEventString(String field) {
		JSONObject eventData = this.getEventData();
		if(eventData != null)
			return eventData.optString(field);
		return "";		
	}
	
	public boolean getEventBoolean(String field) {
		JSONObject eventData = this.getEventData();
		if(eventData != null)
			return eventData.optBoolean(field);
		return false;
	}
	
	public double getEventDouble(String field) {
		JSONObject eventData = this.getEventData();
		if(eventData != null)
			return eventData.optDouble(field, 0);
		return 0;
	}
	
	public int getEventInt(String field) {
		JSONObject eventData = this.getEventData();
		if(eventData != null)
			return eventData.optInt(field, 0);
		return 0;
	}
	
	/**
	 * Walks nested objects by key, for example ("d","requestStatus","comment"); only the last key
	 * is read as a string, and a missing middle key throws.
	 */
	public String getNestedString(String... fields) {
		JSONObject tmp = this;
		int i = 0;
		// iterate over the first fields and find objects
		for(; i < fields.length - 1; i++) {
			if(tmp == null)
				return ""; // cannot continue
			tmp = tmp.getJSONObject(fields[i]);
		}
		// get the last field
		if(tmp != null)
			return tmp.optString(fields[i], "");
		// default no text
		return "";
	}
	
	/**
	 * Opcode 9 is a batch response; each entry in "results" becomes its own ObsResponse, and a
	 * non-batch message gives an empty list.
	 */
	public ArrayList<ObsResponse> getBatchResults() {
		ArrayList<ObsResponse> responses = new ArrayList<>();
		if(this.getInt("op") == 9) {
			JSONObject d = this.getJSONObject("d");
			if(d != null && d.has("results")) {
				JSONArray items = d.getJSONArray("results");
				for(int i = 0; i < items.length(); i++) {
					responses.add(new ObsResponse(items.getJSONObject(i)));
				}
				return responses;
			}
		}
		return responses; // return empty list when nothing set
	}
	
	public String describeError() {
		// d is dereferenced before its null check, so a type-7 message without "d" throws here
		// instead of reaching the fallback text.
		if(this.getOpCode() == 7) {
			JSONObject d = this.optJSONObject("d");
			String requestType = d.optString("requestType");
			if(d != null) {
				JSONObject requestStatus = d.optJSONObject("requestStatus");
				if(requestStatus != null) {
					String comment = requestStatus.optString("comment");
					int code = requestStatus.optInt("code");
					return "Code: " + code + ", Type: " + requestType + ": " + comment;
				}
			}
		}
		return "Unknown error, could not parse message: " + this.toString();
	}
	
	public ArrayList<String> getHotkeys() {
		ArrayList<String> items = new ArrayList<>();
		JSONObject responseData = this.getResponseData();
		if(responseData != null) {
			JSONArray hotkeys = responseData.getJSONArray("hotkeys");
			for(int i = 0; i < hotkeys.length(); i++) {
				// Each entry is cast to String, so a non-string hotkey entry throws
				// ClassCastException.
				String hotkey = (String)hotkeys.get(i);
				if(hotkey != null)
					items.add(hotkey);
			}
		}
		return items;
	}
}
