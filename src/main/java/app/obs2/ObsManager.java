/*
 * Holds one process-wide controller for the OBS websocket link: it owns the connection worker,
 * caches the scene, source, profile, collection and transition names the rest of the app lists,
 * and turns app actions into requests. Nearly every action method asks isConnected, which reports
 * whether the worker speaks protocol v5, and sends a JSON-payload ObsMessage if so or a legacy
 * ObsRequest otherwise. getInstance builds the singleton, whose constructor starts the worker at
 * once. reset empties the caches and disconnects, and restart builds a fresh worker. Static
 * helpers register the OBS dynamic variables and custom menus, post OBS notifications and check
 * plugin versions.
 */
package app.obs2;

import app.obs.actions.ObsSetProfileAction;
import app.obs.items.ObsMessage;
import app.obs.items.RequestBatch;
import app.obs.ObsVideoUpdaterThread;
import app.core.log.Logger;
import app.core.notification.Notification;
import app.core.notification.NotificationBuilder;
import app.core.notification.NotificationManager;
import app.core.state.AppStates;
import app.core.utilities.Pref;
import app.core.variables.DynamicVariableBuilder;
import app.core.variables.LocalGroup;
import app.core.variables.NumericFormatter;
import app.core.variables.StateRegistry;
import app.core.variables.ValueLookup;
import app.frames.Messages;
import app.util.StateManager;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class ObsManager {
	private static ObsManager instance;
	/**
	 * Nine ascending decibel values from -99.0 up to 0.0, kept in a public, static and mutable
	 * array.
	 */
	public static double[] dbLevels = {-99.0d, -64.0d, -41.5d, -25.8d, -15.4d, -7.0d, -4.2d, -1.4d, 0.0d};
	/**
	 * Built once when the class loads, from the localized previous-scene message wrapped in
	 * parentheses; refreshSceneNames puts it at the head of sceneChoices.
	 */
	public static final String previousSceneLabel = "("+Messages.getMessage("OnSourceOutputToIconEvent.previous_scene")+")";
	
	/**
	 * Replaced by each connect call; every request method writes through it, and only reset and
	 * isConnected check it for null.
	 */
	ObsConnection worker;
	/**
	 * These caches are package-private so other classes in this package can fill them, and the
	 * getters hand out the live lists themselves, so callers see later refreshes and clears.
	 */
	ArrayList<String> profileNames = new ArrayList<String>();
	ArrayList<ObsSourceItem> profiles = new ArrayList<ObsSourceItem>();
	ArrayList<ObsSceneCollectionBase> sceneCollections = new ArrayList<ObsSceneCollectionBase>();
	ArrayList<String> sceneCollectionNames = new ArrayList<String>();
	ArrayList<String> sceneNames = new ArrayList<String>();
	/**
	 * Holds the same names as sceneNames plus the previous-scene label at index 0, for pickers
	 * that offer "previous scene" as a target.
	 */
	ArrayList<String> sceneChoices = new ArrayList<String>();
	ArrayList<SceneBase> scenes = new ArrayList<SceneBase>();
	ArrayList<ObsSource> sources = new ArrayList<ObsSource>();
	ArrayList<String> sourceNames = new ArrayList<String>();
	ArrayList<String> audioSourceNames = new ArrayList<String>();
	ArrayList<String> transitionNames = new ArrayList<String>();
	ArrayList<String> hotkeyNames = new ArrayList<String>();
	/**
	 * Starts as "" and goes back to "" on reset; transitionToProgram treats null and ""
	 * differently on the legacy path.
	 */
	String currentTransition = "";
	
	/**
	 * Seeded from the saved preference while the singleton is being built, so when OBS is already
	 * enabled markAuthPrompted has nothing to do.
	 */
	public AtomicBoolean authPrompted = new AtomicBoolean(isEnabled());
	/**
	 * Read by isStudioMode; nothing in this class sets it.
	 */
	public AtomicBoolean studioModeFlag = new AtomicBoolean(false);	
	
	ArrayList<String> sceneItemSourceNames = new ArrayList<String>();
	ObsVideoUpdaterThread videoUpdater = new ObsVideoUpdaterThread();
		
	/**
	 * Creates the singleton lazily, checking a second time under the class lock so two racing
	 * first callers do not both construct it. Since the constructor calls connect, the first call
	 * also starts the worker.
	 */
	public static ObsManager getInstance() {
		if (instance == null) {			
			synchronized (ObsManager.class) {
				if(instance == null)
					instance = new ObsManager();
			}
		}
		return instance;
	}
	
	/**
	 * Private so getInstance is the only way in; building the manager starts a connection right
	 * away.
	 */
	private ObsManager() {
		connect();
	}
	
	/**
	 * Calls connect again, which swaps in a new worker and listener and sets the connection state
	 * back to "Off".
	 */
	public void restart() {
		connect();
	}
	
	/**
	 * The listener gets this manager so it can fill the caches as replies arrive. The connection
	 * state is set to "Off" after start, so it reads "Off" until other code reports a connection.
	 */
	private void connect() {
		worker = new ObsConnection(new ObsManagerListener(this));
		worker.start();
		
		app.core.state.StateSystem.getInstance().setState(AppStates.obsConnectionState.id, "Off");
	}


	/**
	 * Rebuilds the name list from the full sources list instead of patching it, then sorts
	 * ignoring case, so "alpha" comes before "Beta".
	 */
	protected void refreshSourceNames() {
		this.sourceNames.clear();
		for(ObsSource src: this.getSources()) {
			sourceNames.add(src.getName());
		}
		Collections.sort(this.sourceNames, String.CASE_INSENSITIVE_ORDER);
	}
	
	/**
	 * Both lists are rebuilt from scenes and sorted ignoring case. The label is inserted only
	 * after sorting so it stays first; for scenes "b" and "A" the choices become the label, "A",
	 * "b".
	 */
	protected void refreshSceneNames() {
		this.sceneNames.clear();
		this.sceneChoices.clear();
		for(SceneBase scn: this.getScenes()) {
			this.sceneNames.add(scn.getName());
			this.sceneChoices.add(scn.getName());		
		}
		Collections.sort(this.sceneNames, String.CASE_INSENSITIVE_ORDER);
		Collections.sort(this.sceneChoices, String.CASE_INSENSITIVE_ORDER);
		// Index 0 is reserved for the previous-scene label, so callers that index into
		// sceneChoices must allow for it.
		this.sceneChoices.add(0, previousSceneLabel);
	}
	
	/**
	 * Adds a named input source to both sources and sourceNames and enables it, then asks for its
	 * current volume and mute state so the cached input can be filled from the replies. The name
	 * list is sorted with the default case-sensitive order here.
	 */
	protected void addScene(String name) {
		sourceNames.add(name);
		Collections.sort(this.sourceNames);
		app.obs.items.InputSource input = new app.obs.items.InputSource(name);
		sources.add(input);
		
		input.setEnabled(true);
		
		// Request initial input volume
		sendRequest(input.buildVolumeRequest());
		// Asks for the mute state as well, after the volume request.
		sendRequest(input.buildMuteRequest());
	}

	public ArrayList<String> getSceneNames() {
		return sceneNames;
	}
	
	public ArrayList<String> getSceneChoices() {
		return sceneChoices;
	}
	
	/**
	 * Collects the source names of every scene whose name matches ignoring case; a name matched by
	 * two scenes gets both scenes' items in turn. Returns a new list, empty when nothing matches.
	 */
	public ArrayList<String> getSceneItemNames(String scene) {
		ArrayList<String> output = new ArrayList<String>();
		List<SceneBase> scenes = getInstance().getScenes();
		
		
		for (SceneBase s: scenes) {
			if (s.getName().equalsIgnoreCase(scene)) {
				// On v5 only Scene2 scenes give items, read from their SceneItem objects; on the
				// legacy path the scene's own source-name list is used.
				if (ObsManager.getInstance().isConnected()) {
					if (s instanceof app.obs.items.Scene2) {
						
						for (app.obs.items.SceneItem si : ((app.obs.items.Scene2)s).getSceneItems()) {
							output.add(si.getSourceName());
						}
					}
				} else {
					for (String si : s.getSourceNames()) {
						output.add(si);
					}
				}
				
			}
		}
		return output;
	}
	
	public ArrayList<String> getSourceNames() {
		return sourceNames;
	}
	
	public ArrayList<ObsSource> getSources() {
		return sources;
	}
	
	public ArrayList<String> getSceneItemSourceNames() {
		return sceneItemSourceNames;
	}
	
	public ArrayList<String> getProfileNames() {
		return this.profileNames;
	}

	public ArrayList<String> getSceneCollectionNames() {
		return this.sceneCollectionNames;
	}
	
	public ArrayList<String> getTransitionNames() {
		return this.transitionNames;
	}

	public ArrayList<String> getAudioSourceNames() {
		return audioSourceNames;
	}

	public ArrayList<SceneBase> getScenes() {
		return scenes;
	}
	
	/**
	 * Searches scenes in list order and returns the first item whose source name matches ignoring
	 * case, skipping scenes that are not Scene2; returns null when none matches.
	 */
	public app.obs.items.SceneItem findSceneItem(String name) {
		for(SceneBase s: scenes) {
			if (s instanceof app.obs.items.Scene2) {
				for (app.obs.items.SceneItem si : ((app.obs.items.Scene2)s).getSceneItems()) {
					if (si.getSourceName().equalsIgnoreCase(name))
						return si;
				}
			}
		}
		return null;
	}
	
	/**
	 * Sources are searched before scenes, so a source and a scene with the same name resolve to
	 * the source. A scene match gives a new ObsSourceAction of type "scene", and no match gives
	 * one with an empty name instead of null.
	 */
	public ObsSource findSourceOrScene(String name) {
		for (ObsSource item : sources) {
			if (item.getName().equalsIgnoreCase(name)) {
				return item;
			}
		}
		for (SceneBase item : scenes) {
			if (item.getName().equalsIgnoreCase(name)) {
				return new app.obs.actions.ObsSourceAction(name, "scene", "scene");
			}
		}
		
		return new app.obs.actions.ObsSourceAction("");
	}

	/**
	 * Same case-insensitive search over sources as findSourceOrScene, but returns null when
	 * nothing matches and never looks at scenes.
	 */
	public ObsSource findSourceByName(String name) {
		for (ObsSource item : sources) {
			if (item.getName().equalsIgnoreCase(name)) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Never returns null: with no match it gives an empty Scene2 on v5 or an ObsSceneItemAction on
	 * the legacy path, so callers can tell a miss only by the returned object.
	 */
	public SceneBase findScene(String name) {
			for (SceneBase item : scenes) {
				if (item.getName().equalsIgnoreCase(name)) {
					return item;
				}
			}
			if (this.isConnected())
				return new app.obs.items.Scene2();
			else
				return new app.obs.actions.ObsSceneItemAction();
	}
	
	/**
	 * Returns the first scene whose isGroup accepts groupName, casting each scene to Scene2, or
	 * null when none does.
	 */
	protected app.obs.items.Scene2 findSceneWithItems(String groupName) {
		for(SceneBase item: scenes) {
			if (((app.obs.items.Scene2)item).isGroup(groupName))
				return (app.obs.items.Scene2)item;
		}
		
		return null;
	}
	
	/**
	 * Case-insensitive linear search, so the first profile in list order wins when two names
	 * differ only by case.
	 */
	public ObsSourceItem findProfile(String name) {
		for (ObsSourceItem item : profiles) {
			if (item.getName().equalsIgnoreCase(name)) {
				return item;
			}
		}
		
		// Falls back to an empty-named object rather than null when no profile matches.
		return new ObsSetProfileAction("");
	}

	/**
	 * Case-insensitive linear search that stops at the first match in list order.
	 */
	public ObsSceneCollectionBase findSceneCollection(String name) {
		for (ObsSceneCollectionBase item : sceneCollections) {
			if (item.getName().equalsIgnoreCase(name)) {
				return item;
			}
		}
		// Falls back to an empty-named object rather than null when no scene collection matches.
		return new app.obs.actions.ObsSetSceneCollectionAction("");
	}

	/**
	 * sendRequest, sendBatchRequest and sendLegacyRequest hand their message to worker.enqueue,
	 * while the ...Later variants call worker.send; how the two paths differ is decided inside
	 * ObsConnection.
	 */
	public void sendRequest(app.obs.items.ObsMessage req) {
		worker.enqueue(req);
	}
	
	public void sendBatchRequest(RequestBatch requestBatch) {
		worker.enqueue(requestBatch);
	}
	
	public void sendRequestLater(app.obs.items.ObsMessage req) {
		worker.send(req);
	}
	
	public void sendLegacyRequest(ObsRequest req) {
		worker.enqueue(req);
	}
	
	public void sendLegacyRequestLater(ObsRequest req) {
		worker.send(req);
	}

	/**
	 * The pattern for the recording methods: on v5 a named ObsMessage with null data goes straight
	 * to worker.send; otherwise a legacy ObsRequest carrying a fixed number is passed to
	 * sendLegacyRequestLater, which also calls worker.send.
	 */
	public void startRecording() {
		if (isConnected()) {
			worker.send(new app.obs.items.ObsMessage("StartRecord", null));
		}
		else
			sendLegacyRequestLater(new ObsRequest("StartRecording", 119));
	}

	public void stopRecording() {
		if (isConnected()) {
			worker.send(new app.obs.items.ObsMessage("StopRecord", null));
		}
		else
			sendLegacyRequestLater(new ObsRequest("StopRecording", 120));
	}
	
	public void toggleRecording() {
		if (isConnected()) {
			worker.send(new app.obs.items.ObsMessage("ToggleRecord", null));
		}
		else
			sendLegacyRequestLater(new ObsRequest("StartStopRecording", 123));
	}
	
	public void pauseRecording() {
		if (isConnected()) {
			worker.send(new app.obs.items.ObsMessage("PauseRecord", null));
		}
		else
			sendLegacyRequestLater(new ObsRequest("PauseRecording", 121));
	}

	public void resumeRecording() {
		if (isConnected()) {
			worker.send(new app.obs.items.ObsMessage("ResumeRecord", null));
		}
		else
			sendLegacyRequestLater(new ObsRequest("ResumeRecording", 122));
	}

	/**
	 * Unlike the recording methods, the replay buffer, stream and virtual camera methods send an
	 * empty JSONObject as data on v5, and their legacy requests carry no number.
	 */
	public void startReplayBuffer() {
		if (isConnected()) {
			worker.send(new app.obs.items.ObsMessage("StartReplayBuffer", new JSONObject()));
		}
		else
			worker.send(new ObsRequest("StartReplayBuffer"));
	}

	public void stopReplayBuffer() {
		if (isConnected()) {
			worker.send(new app.obs.items.ObsMessage("StopReplayBuffer", new JSONObject()));
		}
		else
			worker.send(new ObsRequest("StopReplayBuffer"));
	}
	
	public void toggleReplayBuffer() {
		if (isConnected()) {
			worker.send(new app.obs.items.ObsMessage("ToggleReplayBuffer", new JSONObject()));
		}
		else
			worker.send(new ObsRequest("StartStopReplayBuffer"));
	}

	public void saveReplayBuffer() {
		if (isConnected()) {
			worker.send(new app.obs.items.ObsMessage("SaveReplayBuffer", new JSONObject()));
		}
		else
			worker.send(new ObsRequest("SaveReplayBuffer"));
	}

	/**
	 * On v5 this always triggers the studio transition and ignores currentTransition.
	 */
	public void transitionToProgram() {
		if (isConnected())
			worker.triggerStudioTransition();
		else {
			// Without v5, a null current transition triggers the studio transition, and any other
			// value, including "", is passed as the transition target.
			if (this.currentTransition == null) 
				worker.triggerStudioTransition();
			else
				worker.setTransition(this.currentTransition);
				
		}
	}
	
	/**
	 * Both transition setters pass straight to the worker on either protocol; nothing here updates
	 * currentTransition.
	 */
	public void setTransitionName(String transitionName) {
		worker.setTransitionName(transitionName);
	}

	public void setTransitionDuration(int duration) {
		worker.setTransitionDuration(duration);
	}
	
	public void startStream() {
		if (isConnected()) 
			worker.send(new app.obs.items.ObsMessage("StartStream", new JSONObject()));
		else
			worker.send(new ObsRequest("StartStreaming"));
	}
	
	public void stopStream() {
		if (isConnected()) 
			worker.send(new app.obs.items.ObsMessage("StopStream", new JSONObject()));
		else
			worker.send(new ObsRequest("StopStreaming"));
	}

	/**
	 * On v5 one request carries the wanted state as studioModeEnabled; the legacy path picks one
	 * of two parameterless requests by the flag.
	 */
	public void setStudioMode(boolean b) {
		if (isConnected()) {
			JSONObject data = new JSONObject();
			data.put("studioModeEnabled", b);
			worker.send(new app.obs.items.ObsMessage("SetStudioModeEnabled", data));
		}
		else {
			if (b) {
				worker.send(new ObsRequest("EnableStudioMode"));
			} else {
				worker.send(new ObsRequest("DisableStudioMode"));
			}
		}
	}
	
	/**
	 * On v5 the toggle reads the app's studio-mode state and asks for the opposite: a value of
	 * "On", in any case, gives false, and any other value gives true. The legacy path sends a
	 * toggle request and leaves the flipping to the server.
	 */
	public void toggleStudioMode() {
		if (isConnected()) {
			setStudioMode(!((String) app.core.state.StateSystem.getInstance().getState(AppStates.obsStudioMode.id).getValue()).equalsIgnoreCase("On"));
		}
		else
			worker.send(new ObsRequest("ToggleStudioMode"));
	}

	/**
	 * The virtual camera methods act only on v5; on the legacy path they log an error and send
	 * nothing.
	 */
	public void startVirtualCam() {
		if (isConnected()) {
			worker.send(new app.obs.items.ObsMessage("StartVirtualCam", new JSONObject()));
		} else {
			Logger.getInstance().logError("OBS", "The StartVirtualCam is not supported in v4.9.1 of the OBS Websocket. Upgrade to 5.0 to use this function");
		}
	}
	
	public void stopVirtualCam() {
		if (isConnected()) {
			worker.send(new app.obs.items.ObsMessage("StopVirtualCam", new JSONObject()));
		} else {
			Logger.getInstance().logError("OBS", "The StopVirtualCam is not supported in v4.9.1 of the OBS Websocket. Upgrade to 5.0 to use this function");
		}
	}
	
	public void toggleVirtualCam() {
		if (isConnected()) {
			worker.send(new app.obs.items.ObsMessage("ToggleVirtualCam", new JSONObject()));
		} else {
			Logger.getInstance().logError("OBS", "The ToggleVirtualCam is not supported in v4.9.1 of the OBS Websocket. Upgrade to 5.0 to use this function");
		}
	}

	/**
	 * First swaps a localized placeholder name for the real scene name held in StateManager:
	 * previous scene, then current, then preview. Matching ignores case, so a source named like a
	 * placeholder is also swapped.
	 */
	public void takeSourceScreenshot(String sourceName, String fileName, String format, int quality) {
		if (sourceName.equalsIgnoreCase(Messages.getMessage("OnSourceOutputToIconEvent.previous_scene")))
			sourceName = StateManager.getInstance().getState("STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED");
		
		if (sourceName.equalsIgnoreCase(Messages.getMessage("OnSourceOutputToIconEvent.current_scene")))
			sourceName = StateManager.getInstance().getState("STATE_ID_ON_OBS_SCENE_CHANGED");
		
		if (sourceName.equalsIgnoreCase(Messages.getMessage("OnSourceOutputToIconEvent.current_preview_scene")))
			sourceName = StateManager.getInstance().getState("STATE_ID_ON_OBS_PREVIEW_SCENE_CHANGED");

		// The v5 request always asks for PNG at quality 100 and writes to fileName; the source
		// name also goes in the message's third argument.
		if (ObsManager.getInstance().isConnected()) {
			JSONObject data = new JSONObject();
			data.put("sourceName", sourceName);
			data.put("imageFormat", "png");
			data.put("imageCompressionQuality", 100);
			data.put("imageFilePath", fileName);
			app.obs.items.ObsMessage msg = new app.obs.items.ObsMessage("SaveSourceScreenshot", data, sourceName);
			worker.send(msg);
		} else {
			// The legacy request passes the caller's quality as compressionQuality.
			ObsRequest message = new ObsRequest("TakeSourceScreenshot");
			message.put("sourceName", sourceName);
			message.put("saveToFilePath", fileName);
			
			message.put("compressionQuality", quality);
			worker.send(message);
		}
	}
	
	/**
	 * Asks for a screenshot at the given width and height without a file path, so the image comes
	 * back in the reply; both branches use sendPriority instead of send.
	 */
	public void getSourceScreenshot(String sourceName, int width, int height) {
		if (ObsManager.getInstance().isConnected()) {
			JSONObject data = new JSONObject();
			data.put("sourceName", sourceName);
			data.put("imageFormat", "png");
			data.put("imageCompressionQuality", 100);
			data.put("imageWidth", width);
			data.put("imageHeight", height);
			app.obs.items.ObsMessage msg = new app.obs.items.ObsMessage("GetSourceScreenshot", data, sourceName);
			worker.sendPriority(msg);
		} else {
			ObsRequest message = new ObsRequest("TakeSourceScreenshot", 111);
			message.put("sourceName", sourceName);
			message.put("embedPictureFormat", "png");
			message.put("compressionQuality", 100.0F);
			message.put("width", width);
			message.put("height", height);
			
			// Only the legacy branch guards the send, printing the exception message to standard
			// error rather than passing it on.
			try {
				worker.sendPriority(message);
			} catch (Exception e) {
				System.err.println(e.getMessage());
			}
		}
		
	}
	

	/**
	 * Builds the "OBS" root group of dynamic text variables and condition states and registers it,
	 * then adds the custom menus. The numeric entries pass a state key, a digit count and "-" as
	 * the text shown when the value is missing.
	 */
	public static void registerStateDefinitions() {
		LocalGroup obsGroup = new LocalGroup("OBS");
		
		obsGroup.addVariable(new DynamicVariableBuilder().withId("obs_cpu_nodigits").withLabel(Messages.getMessage("DynamicText.obs_cpu_nodecimals"))
				.withToken("$obs_cpu_nodigits").withFormatter(new NumericFormatter("STATE_OBS_CPU", 0, "-")).withoutLevel3().build());
		obsGroup.addVariable(new DynamicVariableBuilder().withId("obs_cpu").withLabel(Messages.getMessage("DynamicText.obs_cpu")).withToken("$obs_cpu")
				.withFormatter(new NumericFormatter("STATE_OBS_CPU", 2, "-")).withoutLevel3().build());
		obsGroup.addVariable(new DynamicVariableBuilder().withId("obs_fps").withLabel(Messages.getMessage("DynamicText.obs_fps")).withToken("$obs_fps")
				.withFormatter(new NumericFormatter("STATE_OBS_FPS", 2, "-")).withoutLevel3().build());
		// Reads the same STATE_OBS_FREE_DISC state as the megabyte variable below, with an extra
		// 0.001 argument and no decimals.
		obsGroup.addVariable(new DynamicVariableBuilder().withId("obs_free_disc_space_gb").withLabel(Messages.getMessage("DynamicText.obs_free_disc_space_gb"))
				.withToken("$obs_free_disc_space_gb").withFormatter(new NumericFormatter("STATE_OBS_FREE_DISC", 0, 0.001, "-")).withoutLevel3().build());
		obsGroup.addVariable(new DynamicVariableBuilder().withId("obs_free_disc_space_mb").withLabel(Messages.getMessage("DynamicText.obs_free_disc_space_mb"))
				.withToken("$obs_free_disc_space").withFormatter(new NumericFormatter("STATE_OBS_FREE_DISC", 0, "-")).withoutLevel3().build());
		obsGroup.addVariable(new DynamicVariableBuilder().withId("obs_mem_usage").withLabel(Messages.getMessage("DynamicText.obs_mem_usage")).withToken("$obs_memory_usage")
				.withFormatter(new NumericFormatter("STATE_OBS_MEMORY_USAGE", 0, "-")).withoutLevel3().build());
		
		// Parses the total seconds from state and always writes three two-digit fields: 3725.9
		// gives hrs 1, min 2 and sec 5, shown as "01:02:05". Fractions are cut off, not rounded. A
		// missing or non-numeric state throws, and the catch writes "-" instead.
		obsGroup.addVariable(new DynamicVariableBuilder().withId("obs_stream_time_full").withLabel(Messages.getMessage("DynamicText.obs_stream_time_full"))
				.withToken("$obs_stream_time_full").withFormatter((token, data) -> {
					try {
						double totalTime = Double.parseDouble(StateManager.getInstance().getState("STATE_OBS_TOTAL_STREAM_TIME"));
						int hrs = (int) (totalTime / 3600);
						int min = (int) ((totalTime - hrs*3600) / 60);
						int sec = (int) (totalTime - hrs*3600 - min*60);
						return data.replace(token.getToken(), String.format("%02d", hrs) + ":" + String.format("%02d", min) + ":" + String.format("%02d", sec));
					} catch (Exception ex) {
						return data.replace(token.getToken(), "-");
					}
				}).withoutLevel3().build());
		// Short form of the stream time, with no leading zeros on the biggest unit: 3725 gives
		// "1:02:05", 65 gives "1:05" and 7 gives "7".
		obsGroup.addVariable(new DynamicVariableBuilder().withId("obs_stream_time").withLabel(Messages.getMessage("DynamicText.obs_stream_time")).withToken("$obs_stream_time")
				.withFormatter((token, data) -> {
					try {
						double totalTime = Double.parseDouble(StateManager.getInstance().getState("STATE_OBS_TOTAL_STREAM_TIME"));
						int hrs = (int) (totalTime / 3600);
						int min = (int) ((totalTime - hrs*3600) / 60);
						int sec = (int) (totalTime - hrs*3600 - min*60);
						if (hrs > 0) 
							return data.replace(token.getToken(), hrs+":" + String.format("%02d", min)+":"+String.format("%02d", sec));
						else if (min > 0)
							return data.replace(token.getToken(), min+":"+String.format("%02d", sec));
						
						return data.replace(token.getToken(), ""+sec);
					} catch (Exception ex) {
						return data.replace(token.getToken(), "-");
					}
				}).withoutLevel3().build());
		
		obsGroup.addVariable(new DynamicVariableBuilder().withId("obs_kb_per_sec").withLabel(Messages.getMessage("DynamicText.obs_kb_per_sec")).withToken("$obs_kb_per_sec")
				.withFormatter(new NumericFormatter("STATE_OBS_KILOBITS_PER_SEC", 0, "-")).withoutLevel3().build());
		obsGroup.addVariable(new DynamicVariableBuilder().withId("obs_strain").withLabel(Messages.getMessage("DynamicText.obs_strain")).withToken("$obs_strain")
				.withFormatter(new NumericFormatter("STATE_OBS_STRAIN", 0, "-")).withoutLevel3().build());
		
		// Same arithmetic and output as the two stream-time formatters, read from
		// STATE_OBS_TOTAL_RECORDING_TIME instead.
		obsGroup.addVariable(new DynamicVariableBuilder().withId("obs_record_time_full").withLabel(Messages.getMessage("DynamicText.obs_recording_time_full"))
				.withToken("$obs_record_time_full").withFormatter((token, data) -> {
					try {
						double totalTime = Double.parseDouble(StateManager.getInstance().getState("STATE_OBS_TOTAL_RECORDING_TIME"));
						int hrs = (int) (totalTime / 3600);
						int min = (int) ((totalTime - hrs*3600) / 60);
						int sec = (int) (totalTime - hrs*3600 - min*60);
						return data.replace(token.getToken(), String.format("%02d", hrs) + ":" + String.format("%02d", min) + ":" + String.format("%02d", sec));
					} catch (Exception ex) {
						return data.replace(token.getToken(), "-");
					}
				}).withoutLevel3().build());
		obsGroup.addVariable(new DynamicVariableBuilder().withId("obs_recording_time").withLabel(Messages.getMessage("DynamicText.obs_record_time"))
				.withToken("$obs_recording_time").withFormatter((token, data) -> {
					try {
						double totalTime = Double.parseDouble(StateManager.getInstance().getState("STATE_OBS_TOTAL_RECORDING_TIME"));
						int hrs = (int) (totalTime / 3600);
						int min = (int) ((totalTime - hrs*3600) / 60);
						int sec = (int) (totalTime - hrs*3600 - min*60);
						if (hrs > 0) 
							return data.replace(token.getToken(), hrs+":" + String.format("%02d", min)+":"+String.format("%02d", sec));
						else if (min > 0)
							return data.replace(token.getToken(), min+":"+String.format("%02d", sec));
						
						return data.replace(token.getToken(), ""+sec);
					} catch (Exception ex) {
						return data.replace(token.getToken(), "-");
					}
				}).withoutLevel3().build());
		
		// These three scene variables use the state id as their variable id and look the value up
		// by that id through ValueLookup.
		obsGroup.addVariable(new DynamicVariableBuilder().withId("STATE_ID_ON_OBS_SCENE_CHANGED").withLabel(Messages.getMessage("DynamicText.obs_current_scene"))
				.withToken("$obs_current_scene").withFormatter(new ValueLookup("$obs_current_scene", "STATE_ID_ON_OBS_SCENE_CHANGED")).build());
		obsGroup.addVariable(new DynamicVariableBuilder().withId("STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED")
				.withLabel(Messages.getMessage("DynamicText.obs_previous_scene")).withToken("$obs_previous_scene")
				.withFormatter(new ValueLookup("$obs_previous_scene", "STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED")).build());
		obsGroup.addVariable(new DynamicVariableBuilder().withId("STATE_ID_ON_OBS_PREVIEW_SCENE_CHANGED")
				.withLabel(Messages.getMessage("DynamicText.obs_preview_scene")).withToken("$obs_preview_scene")
				.withFormatter(new ValueLookup("$obs_preview_scene", "STATE_ID_ON_OBS_PREVIEW_SCENE_CHANGED")).build());
		
		// Variables at position 2 with an options list act as fixed-choice condition states;
		// recording, for example, has six lowercase values from "starting" to "resumed".
		obsGroup.addVariable(new DynamicVariableBuilder().withPosition(2).withId("STATE_ID_ON_OBS_RECORDING_STATE")
				.withLabel(Messages.getMessage("ObsStates.if_statement_option_recording_state")).withValueType(String.class)
				.withOptions(Arrays.<Object>asList("starting", "started", "stopping", "stopped", "paused", "resumed")).withoutLevel1()
				.withoutLevel3().build());
		obsGroup.addVariable(new DynamicVariableBuilder().withPosition(2).withId("STATE_ID_ON_OBS_STREAMING_STATE")
				.withLabel(Messages.getMessage("ObsStates.if_statement_option_streaming_state")).withValueType(String.class)
				.withOptions(Arrays.<Object>asList("starting", "started", "stopping", "stopped")).withoutLevel1().withoutLevel3().build());
		obsGroup.addVariable(new DynamicVariableBuilder().withPosition(2).withId(AppStates.obsStudioMode.id).withLabel(Messages.getMessage("ObsStates.studio_mode")).withValueType(String.class)
				.withOptions(Arrays.<Object>asList("On", "Off")).withoutLevel1().withoutLevel3().build());
		obsGroup.addVariable(new DynamicVariableBuilder().withPosition(2).withId(AppStates.obsVirtualCamState.id).withLabel(AppStates.obsVirtualCamState.name).withValueType(String.class)
				.withOptions(Arrays.<Object>asList("On", "Off")).withoutLevel1().withoutLevel3().build());
		obsGroup.addVariable(new DynamicVariableBuilder().withPosition(2).withId(AppStates.obsConnectionState.id).withLabel(AppStates.obsConnectionState.name).withValueType(String.class)
				.withOptions(Arrays.<Object>asList("On", "Off")).withoutLevel1().withoutLevel3().build());
		// Replay buffer options are capitalized, unlike the lowercase recording and streaming
		// options, so the listed strings differ by case between these states.
		obsGroup.addVariable(new DynamicVariableBuilder().withPosition(2).withId(AppStates.obsReplayBufferState.id).withLabel(Messages.getMessage("ObsStates.replay_buffer_state")).withValueType(String.class)
				.withOptions(Arrays.<Object>asList("Starting", "Started", "Stopping", "Stopped")).withoutLevel1().withoutLevel3().build());
		
		// The root group is registered before the custom menus, which go into a separate local
		// group.
		StateRegistry.getInstance().registerRootGroup(obsGroup);
		registerCustomMenus();
	}
	
	/**
	 * Builds a local group under the localized OBS settings name with two subgroups: one for the
	 * custom request values and one for the changed-profile name.
	 */
	private static void registerCustomMenus() {
		LocalGroup obsGroup = new LocalGroup(Messages.getMessage("Settings.option.obs"));
		
		// "1" and "0" are the only choices offered for the custom request state.
		List<Object> onOffOptions = Arrays.asList("1", "0");
		
		LocalGroup grp = new LocalGroup(Messages.getMessage("TouchObjectFrame.MenuItem_on_obs_custom_request"));
		obsGroup.addSubgroup(grp);
		
		app.core.state.LocalStates.addAction(grp, app.obs.ObsLocalStates.LOCAL_OBS_CUSTOM_REQ_ID);
		app.core.state.LocalStates.addAction(grp, app.obs.ObsLocalStates.LOCAL_OBS_CUSTOM_REQ_TYPE);
		app.core.state.LocalStates.addActionWithArgs(grp, app.obs.ObsLocalStates.LOCAL_OBS_CUSTOM_REQ_STATE, onOffOptions);
		app.core.state.LocalStates.addAction(grp, app.obs.ObsLocalStates.LOCAL_OBS_CUSTOM_REQ_RAWDATA);
		
		grp = new LocalGroup(Messages.getMessage("OBS.MenuItem_when_profile_changed"));
		obsGroup.addSubgroup(grp);
		
		app.core.state.LocalStates.addAction(grp, app.obs.ObsLocalStates.LOCAL_OBS_PROFILE_CHANGED_NAME);
		
		StateRegistry.getInstance().registerLocalGroup(obsGroup);
	}
	
	/**
	 * Passes the same "OBS_AUTH_FAILED_" prefix that showAuthFailedNotice puts in front of its
	 * ids.
	 */
	public static void clearAuthFailure() {
		NotificationManager man = NotificationManager.getInstance();
		
		man.removeByText("OBS_AUTH_FAILED_");
	}
	
	/**
	 * Posts a level-2 unread notice with one action whose type is 20. Its id ends with
	 * Date.getDay(), the day of the week from 0 to 6, so notices from the same weekday share an
	 * id.
	 */
	public static void showAuthFailedNotice() {
		Date d = new Date();
        Notification n = new Notification();
        n.setId("OBS_AUTH_FAILED_"+(d.getDay()));
        n.setTitle(Messages.getMessage("Obs.authentication_failed_title"));
        n.setMessage(Messages.getMessage("Obs.authentication_failed_body"));
        n.setDateCreated(d);
        n.setDateLastUpdated(d);
        n.setLevel(2);
        n.setRead(false);
        n.setPinnedToTop(false);
        n.setSource("TP");

        NotificationBuilder act1 = new NotificationBuilder().withId("1").withName(Messages.getMessage("Twitch.notification_option_go_to_settings")).withType(20);

        n.addAction(act1.build());
        NotificationManager.getInstance().addNotification(n);
	}
	
	/**
	 * Hashes the string with SHA-256 and Base64-encodes the 32-byte digest, which always gives 44
	 * characters ending in one "=".
	 */
	public static String sha256Base64(String in) {
	    // Encodes as US-ASCII, so any non-ASCII character is replaced before hashing and two
	    // inputs that differ only there hash the same.
	    byte[] data = in.getBytes(StandardCharsets.US_ASCII);

	    byte[] hash = Hashing.sha256().hashBytes(data).asBytes();

	    return Base64.getEncoder().encodeToString(hash);
	}
	
	/**
	 * Same layout as the auth notice: level 2, a weekday-suffixed id, and one action of type 0
	 * that opens a URL and marks the notice read.
	 */
	public static void showUnsupportedVersionNotice() {
		Date d = new Date();
        Notification n = new Notification();
        n.setId("OBS_UNSUPPORTED_PLUGIN_VERSION_"+(d.getDay()));
        n.setTitle(Messages.getMessage("Obs.unsupported_plugin_version_title"));
        n.setMessage(Messages.getMessage("Obs.unsupported_plugin_version_body"));
        n.setDateCreated(d);
        n.setDateLastUpdated(d);
        n.setLevel(2);
        n.setRead(false);
        n.setPinnedToTop(false);
        n.setSource("TP");

        NotificationBuilder act1 = new NotificationBuilder().withId("1").withName(Messages.getMessage("Obs.unsupported_plugin_version_get_correct_version_link_title")).withType(0).withShouldMarkAsRead(true).withUrl("https://github.com/Palakis/obs-websocket/releases/tag/4.9.1");

        n.addAction(act1.build());
        NotificationManager.getInstance().addNotification(n);
	}
	
	/**
	 * Reads the saved preference each time, so it follows later calls to Pref.setObsEnabled.
	 */
	public boolean isEnabled() {
		return Pref.getInstance().isObsEnabled();
	}
	
	/**
	 * Only the first call while the flag is false sets it and saves OBS as enabled; later calls
	 * change nothing.
	 */
	public void markAuthPrompted() {
		if(!authPrompted.get()) {
			authPrompted.set(true);
			Pref.getInstance().setObsEnabled(true);
		}
	}
	
	/**
	 * Empties the cached lists and the current transition so stale names are not offered after a
	 * disconnect. The worker is marked ready before it is told to disconnect.
	 */
	public void reset() {
		this.profileNames.clear();
		this.profiles.clear();
		this.sceneCollections.clear();
		this.sceneCollectionNames.clear();
		this.sceneNames.clear();
		this.sceneChoices.clear();
		this.scenes.clear();
		this.sources.clear();
		this.sourceNames.clear();
		this.audioSourceNames.clear();
		this.transitionNames.clear();
		this.currentTransition = "";
		
		if (worker != null) {
			worker.markReady();
			worker.disconnect();
		}
	}
	
	/**
	 * True only when a worker exists and reports protocol v5, which is what every branch in this
	 * class uses to choose between ObsMessage and ObsRequest.
	 */
	public boolean isConnected() {
		if(worker != null) {		
			return worker.isProtocolV5();
		}
		return false;
	}
	
	/**
	 * A blank string is rejected before parsing, and a non-numeric major or minor part makes
	 * parseInt throw and gives false.
	 */
	public static boolean isSupportedVersion(String version) {
		if(version.isBlank())
			return false;
		
		// Splits on literal dots and reads only the first two parts, so "4.8" and "4.8.99" give
		// the same answer.
		String[] parts = version.split("\\.");
		try {
			int major = Integer.parseInt(parts[0]);
			int minor = Integer.parseInt(parts[1]);
			
			// A version counts as supported when the major part is at most 3, or the major part is
			// 4 and the minor part is at most 8. For example, "4.8.0" gives true, "4.9.1" gives
			// false and "3.0" gives true.
			if(major <= 3 || (major == 4 && minor <= 8))
				return true;
			return false;
		} catch(NumberFormatException e) {
			return false;
		}
	}
	
	/**
	 * Same notice layout as showUnsupportedVersionNotice, but at level 1 and with fixed English
	 * title and body instead of localized messages.
	 */
	public static void showOldPluginNotice() {
		Date d = new Date();
        Notification n = new Notification();
        n.setId("OBS_OLD_PLUGIN_VERSION_"+(d.getDay()));
        n.setTitle("Old Palakis Plugin");
        n.setMessage("You are currently using an old version of the Palakis plugin to control OBS. Stream Console requires version 4.9.1 of the plugin to run properly.");
        n.setDateCreated(d);
        n.setDateLastUpdated(d);
        n.setLevel(1);
        n.setRead(false);
        n.setPinnedToTop(false);
        n.setSource("TP");

        NotificationBuilder act1 = new NotificationBuilder().withId("1").withName(Messages.getMessage("Obs.unsupported_plugin_version_get_correct_version_link_title")).withType(0).withShouldMarkAsRead(true).withUrl("https://github.com/Palakis/obs-websocket/releases/tag/4.9.1");

        n.addAction(act1.build());
        NotificationManager.getInstance().addNotification(n);
	}
	
	/**
	 * Gives the same answer as isEnabled.
	 */
	public boolean isActive() {
		if (this.isEnabled()) {
			return true;
		}
		
		return false;
	}
		
	/**
	 * Builds a v5-style media request for the named input and sends it without checking
	 * isConnected, as do the input-settings methods below.
	 */
	public void triggerMediaAction(String action, String source) {
		JSONObject data = new JSONObject();
		data.put("inputName", source);
		data.put("mediaAction", action);
		ObsMessage msg = new ObsMessage("TriggerMediaInputAction", data);
		this.sendRequestLater(msg);
	}

	/**
	 * Sets read_from_file to false next to the new text, in the same inputSettings object.
	 */
	public void setTextInputSettings(String inputName, String text) {
		JSONObject data = new JSONObject();
		data.put("inputName", inputName);
		JSONObject inputSettings = new JSONObject();
		inputSettings.put("text", text);
		inputSettings.put("read_from_file", false);
		data.put("inputSettings", inputSettings);
		
		ObsMessage msg = new ObsMessage("SetInputSettings", data);
		this.sendRequestLater(msg);
	}

	/**
	 * Sends only the url key in inputSettings.
	 */
	public void setUrlInputSettings(String inputName, String url) {
		JSONObject data = new JSONObject();
		data.put("inputName", inputName);
		JSONObject inputSettings = new JSONObject();
		inputSettings.put("url", url);
		data.put("inputSettings", inputSettings);
		
		ObsMessage msg = new ObsMessage("SetInputSettings", data);
		this.sendRequestLater(msg);
	}

	public boolean isStudioMode() {
		return studioModeFlag.get();
	}

	/**
	 * Sends only the input name; the settings come back in the reply handled outside this method.
	 */
	public void requestInputSettings(String inputName) {
		JSONObject data = new JSONObject();
		data.put("inputName", inputName);
		
		ObsMessage msg = new ObsMessage("GetInputSettings", data);
		this.sendRequestLater(msg);
	}

	/**
	 * Same shape as the URL setter, with the path under the file key.
	 */
	public void setFileInputSettings(String inputName, String filePath) {
		JSONObject data = new JSONObject();
		data.put("inputName", inputName);
		JSONObject inputSettings = new JSONObject();
		inputSettings.put("file", filePath);
		data.put("inputSettings", inputSettings);
		
		ObsMessage msg = new ObsMessage("SetInputSettings", data);
		this.sendRequestLater(msg);		
	}
	
	/**
	 * Same as setFileInputSettings but under the local_file key.
	 */
	public void setLocalFileInputSettings(String inputName, String filePath) {
		JSONObject data = new JSONObject();
		data.put("inputName", inputName);
		JSONObject inputSettings = new JSONObject();
		inputSettings.put("local_file", filePath);
		data.put("inputSettings", inputSettings);
		
		ObsMessage msg = new ObsMessage("SetInputSettings", data);
		this.sendRequestLater(msg);		
	}

	/**
	 * Maps a kind word to input kind labels: "browser" to browser_source, "image" to image_source,
	 * "audio" to the three wasapi capture kinds, and "video" to ffmpeg_source. Any other kind
	 * gives an empty list, and names keep the order of sources.
	 */
	public ArrayList<String> getSourceNamesByKind(String kind) {
		ArrayList<String> sourceList = new ArrayList<String>();
		for(ObsSource source: this.getSources()) {
			switch(kind) {
			case "browser":
				if(source.getLabel().equals("browser_source")) {
					sourceList.add(source.getName());
				}
				break;
			case "image":
				if(source.getLabel().equals("image_source")) {
					sourceList.add(source.getName());
				}
				break;
			case "audio":
				if(source.getLabel().equals("wasapi_input_capture") ||
						source.getLabel().equals("wasapi_output_capture") ||
						source.getLabel().equals("wasapi_process_output_capture")) {
					sourceList.add(source.getName());
				}
				break;
			case "video":
				if(source.getLabel().equals("ffmpeg_source")) {
					sourceList.add(source.getName());
				}
				break;
			}
		}
		return sourceList;
	}

	/**
	 * Presses the input's refreshnocache properties button, sent without checking isConnected.
	 */
	public void pressRefreshButton(String sourceName) {
		JSONObject data = new JSONObject();
		data.put("inputName", sourceName);
		data.put("propertyName", "refreshnocache");
		
		ObsMessage msg = new ObsMessage("PressInputPropertiesButton", data);
		this.sendRequestLater(msg);	
	}
}
