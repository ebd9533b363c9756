/*
 * Single shared controller that owns the connection thread and keeps the last known collections,
 * scenes and audio sources reported by the desktop app. Its request methods send JSON-RPC calls
 * through the connection; replies come back through the connection's handleMessage, which calls
 * the setters here, matching array replies by the fixed request ids. When the bus reports a new
 * connection it subscribes to events and asks for initial data, and the first scene list marks
 * setup complete. registerStates publishes the streaming, recording, scene and collection states
 * as variables for the rest of the app.
 */
package app.resource.tree;

import app.core.variables.DynamicVariableBuilder;
import app.core.variables.Group;
import app.core.variables.StateRegistry;
import app.core.variables.ValueLookup;
import app.core.state.AppStates;
import app.core.state.StateSystem;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.resource.tree.events.StreamlabsConnectionEstablishedMsg;
import app.util.EventBusHolder;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class StreamlabsController {
	/**
	 * Status strings as the app reports them; isStreaming and isRecording compare against them
	 * ignoring case, and registerStates offers them as options.
	 */
	public static String STREAMING_ENDING_STATE = "ending";
	public static String STREAMING_LIVE_STATE = "live";
	public static String STREAMING_OFFLINE_STATE = "offline";
	public static String STREAMING_RECONNECTING_STATE = "reconnecting";
	public static String STREAMING_STARTING_STATE = "starting";
	
	public static String RECORDING_OFFLINE_STATE = "offline";
	public static String RECORDING_STATE = "recording";
	public static String RECORDING_STARTING_STATE = "starting";
	public static String RECORDING_STOPPING_STATE = "stopping";	
	
	private StreamlabsConnection connection;
	private static StreamlabsController instance; 
	private ArrayList<ResourceRef> collections = new ArrayList<ResourceRef>();
	private ArrayList<String> collectionNames = new ArrayList<String>();
	private ArrayList<ResourceNode> scenes = new ArrayList<ResourceNode>();
	private ArrayList<String> sceneNames = new ArrayList<String>();
	private ArrayList<AudioSource> audioSources = new ArrayList<AudioSource>();
	/**
	 * Field initializers run before the constructor body, so this reads the saved setting before
	 * the connection thread starts; completeInitialSetup turns it true after the first scene list.
	 */
	public AtomicBoolean initialized = new AtomicBoolean(this.isAutoSetupEnabled());
	
	/**
	 * Ids attached to the requests whose results are arrays; handleMessage routes array replies
	 * only by these values, so each must stay distinct.
	 */
	public static int SCENES_REQUEST_ID = 2;
	public static int AUDIO_SOURCES_REQUEST_ID = 5;
	public static int COLLECTIONS_REQUEST_ID = 7;
	
	/**
	 * Double-checked creation: the first call builds the instance, which also registers it on the
	 * bus and starts the connection thread.
	 */
	public static StreamlabsController getInstance() {
    	if (instance == null) {
	        synchronized (StreamlabsController.class) {
	            if (instance == null) {
	            	instance = new StreamlabsController();
	            }
	        }
	    }
	    return instance;
    }
	
	private StreamlabsController() {
		// Starting the network here means the first getInstance call has side effects.
		this.startConnection();
	}
	
	private void startConnection() {
		// Registered before the thread starts, so the connected message the thread posts cannot
		// arrive before this handler exists.
		EventBusHolder.getBus().register(this);
		
		connection = new StreamlabsConnection();
		connection.start();				
	}
	
	/**
	 * Asks for scenes, the streaming model, the active scene, audio sources and collections, in
	 * that order; only the three sent with ids are matched by id, the others are told apart in
	 * handleMessage by their result, such as the status keys of the getModel reply.
	 */
	public void requestInitialData() {
		connection.sendRequest(new JsonRpcRequest(StreamlabsController.SCENES_REQUEST_ID, "getScenes", "ScenesService"));
		connection.sendRequest(new JsonRpcRequest("getModel", "StreamingService", new String[] {}));
		connection.sendRequest(new JsonRpcRequest("activeScene", "ScenesService", new String[] {}));
		connection.sendRequest(new JsonRpcRequest(StreamlabsController.AUDIO_SOURCES_REQUEST_ID, "getSources", "AudioService"));
		connection.sendRequest(new JsonRpcRequest(StreamlabsController.COLLECTIONS_REQUEST_ID, "collections", "SceneCollectionsService"));	
	}
	
	public void requestCollections() {
		connection.sendRequest(new JsonRpcRequest(StreamlabsController.COLLECTIONS_REQUEST_ID, "collections", "SceneCollectionsService"));
	}

	public void requestScenes() {
		connection.sendRequest(new JsonRpcRequest(StreamlabsController.SCENES_REQUEST_ID, "getScenes", "ScenesService"));
	}
	
	/**
	 * Sends one subscription request per event name; handleMessage only logs acknowledgements
	 * typed SUBSCRIPTION.
	 */
	private void subscribeEvents() {
		connection.sendRequest(new JsonRpcRequest("sceneSwitched", "ScenesService", new String[] {}));
		connection.sendRequest(new JsonRpcRequest("sceneAdded", "ScenesService", new String[] {}));
		connection.sendRequest(new JsonRpcRequest("sceneRemoved", "ScenesService", new String[] {}));		
		connection.sendRequest(new JsonRpcRequest("itemAdded", "ScenesService", new String[] {}));
		connection.sendRequest(new JsonRpcRequest("itemRemoved", "ScenesService", new String[] {}));
		connection.sendRequest(new JsonRpcRequest("itemUpdated", "ScenesService", new String[] {}));
		connection.sendRequest(new JsonRpcRequest("streamingStatusChange", "StreamingService", new String[] {}));
		connection.sendRequest(new JsonRpcRequest("itemUpdated", "ScenesService", new String[] {}));		
		connection.sendRequest(new JsonRpcRequest("recordingStatusChange", "StreamingService", new String[] {}));
		connection.sendRequest(new JsonRpcRequest("collectionSwitched", "SceneCollectionsService", new String[] {}));
		connection.sendRequest(new JsonRpcRequest("collectionUpdated", "SceneCollectionsService", new String[] {}));
		connection.sendRequest(new JsonRpcRequest("collectionAdded", "SceneCollectionsService", new String[] {}));
		connection.sendRequest(new JsonRpcRequest("collectionRemoved", "SceneCollectionsService", new String[] {}));
	}
		
	public ArrayList<ResourceRef> getCollections() {
		return this.collections;
	}
	
	/**
	 * Refills the held list in place, so a list returned earlier by getCollections sees the new
	 * content, and rebuilds the names list in the same order.
	 */
	public void setCollections(ArrayList<ResourceRef> collections) {
		this.collections.clear();
		this.collections.addAll(collections);
		
		this.collectionNames.clear();
		for(ResourceRef collection:this.collections) {
			this.collectionNames.add(collection.getName());
		}
	}
	
	public ArrayList<String> getCollectionNames() {
		return this.collectionNames;
	}
	
	public ArrayList<ResourceNode> getScenes() {
		return this.scenes;
	}
	
	public ArrayList<String> getSceneNames() {		
		return this.sceneNames;
	}
	
	/**
	 * First scene whose name matches ignoring case, or null when none does or no scenes have
	 * arrived yet.
	 */
	public ResourceNode getSceneByName(String name) {
		for(ResourceNode sceneNode:this.scenes) {
			if(sceneNode.getName().equalsIgnoreCase(name)) {
				return sceneNode;
			}
		}
		
		return null;		
	}
	
	public ArrayList<AudioSource> getAudioSources() {
		return this.audioSources;
	}
	
	/**
	 * Searches every scene in order and returns the first item whose id and name both match
	 * ignoring case; null when nothing matches.
	 */
	public SceneItem getSceneItem(String id, String name) {
		for(ResourceNode sceneNode:this.scenes) {
			for(SceneItem sceneItem:sceneNode.getNodes()) {
				if(sceneItem.getId().equalsIgnoreCase(id) && sceneItem.getName().equalsIgnoreCase(name)) {
					return sceneItem;
				}
			}
		}
		
		return null;
	}
	
	public SceneItem getSceneItemBySourceId(String sourceId) {
		for(ResourceNode sceneNode:this.scenes) {
			for(SceneItem sceneItem:sceneNode.getNodes()) {
				if(sceneItem.getId().equalsIgnoreCase(sourceId)) {
					return sceneItem;
				}
			}
		}
		
		return null;
	}
	
	public boolean isStreaming() {
		// Reads the value written by handleMessage; the cast assumes the state holds a string.
		String result = (String) StateSystem.getInstance().getState(AppStates.slobsStreamingState.id).getValue();
		
		// Live, starting and reconnecting count as streaming; ending, offline and any other value
		// do not, so a stored Reconnecting returns true.
		if(result.equalsIgnoreCase(StreamlabsController.STREAMING_LIVE_STATE) || result.equalsIgnoreCase(StreamlabsController.STREAMING_STARTING_STATE) || result.equalsIgnoreCase(StreamlabsController.STREAMING_RECONNECTING_STATE)) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isRecording() {
		String result = (String) StateSystem.getInstance().getState(AppStates.slobsRecordingState.id).getValue();
		
		// Recording and starting count as recording; stopping, offline and any other value do not.
		if(result.equalsIgnoreCase(StreamlabsController.RECORDING_STATE) || result.equalsIgnoreCase(StreamlabsController.RECORDING_STARTING_STATE)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Besides storing the scenes and their names, publishes Shown or Hidden for every item under
	 * the visibility state id plus the item id, so these states exist before any item-updated
	 * event.
	 */
	public void setScenes(ArrayList<ResourceNode> scenes) {
		this.scenes.clear();
		this.scenes.addAll(scenes);
		this.sceneNames.clear();
		
		for(ResourceNode node:scenes) {
			this.sceneNames.add(node.getName());
			
			for(SceneItem item:node.getNodes()) {								
				String visible = item.isVisible() ? "Shown" : "Hidden";
				
				StateSystem.getInstance().setState(AppStates.slobsSourceVisibility.id + item.getId(), visible);
			}
		}		
	}
	
	/**
	 * Updates every item in every scene whose scene item id matches ignoring case, not just the
	 * first; items with no scene item id are skipped.
	 */
	public void setSceneItemVisibility(String itemId, boolean visible) {
		for(ResourceNode node:this.scenes) {
			for(SceneItem item:node.getNodes()) {								
				if(item.getSceneItemId() != null && item.getSceneItemId().equalsIgnoreCase(itemId)) {
					item.setVisible(visible);
				}
			}
		}
	}
	
	public void setAudioSources(ArrayList<AudioSource> sources) {
		this.audioSources.clear();
		this.audioSources.addAll(sources);
	}
	
	public void makeSceneActive(ResourceNode node) {
		connection.sendRequest(new JsonRpcRequest("makeSceneActive", "ScenesService", new String[] {node.getId()}));
	}
	
	public void toggleStreaming() {
		connection.sendRequest(new JsonRpcRequest("toggleStreaming", "StreamingService"));
	}
	
	public void toggleRecording() {
		connection.sendRequest(new JsonRpcRequest("toggleRecording", "StreamingService"));
	}
	
	public void startReplayBuffer() {
		connection.sendRequest(new JsonRpcRequest("startReplayBuffer", "StreamingService"));
	}
	
	public void stopReplayBuffer() {
		connection.sendRequest(new JsonRpcRequest("stopReplayBuffer", "StreamingService"));
	}
	
	public void saveReplay() {
		connection.sendRequest(new JsonRpcRequest("saveReplay", "StreamingService"));
    }
	
	public void enableStudioMode() {
		connection.sendRequest(new JsonRpcRequest("enableStudioMode", "TransitionsService"));
	}
	
	public void disableStudioMode() {
		connection.sendRequest(new JsonRpcRequest("disableStudioMode", "TransitionsService"));
	}
	
	public void triggerStudioModeTransition() {
		connection.sendRequest(new JsonRpcRequest("executeStudioModeTransition", "TransitionsService"));
	}	
	
	/**
	 * Here the resource id itself is the target of the call, with the flag as its one parameter.
	 */
	public void setSourceMuted(String resourceId, boolean muted) {
		connection.sendRequest(new JsonRpcRequest("setMuted", resourceId, new Boolean[] {muted}));
	}
	
	public void setSourceVisibility(String resourceId, boolean visible) {
		connection.sendRequest(new JsonRpcRequest("setVisibility", resourceId, new Boolean[] {visible}));
	}
	
	public void loadCollection(ResourceRef collection) {
		connection.sendRequest(new JsonRpcRequest("load", "SceneCollectionsService", new String[] {collection.getId()}));
	}
	
	/**
	 * Subscriptions go out before the data requests, and this runs on every reconnect, so both the
	 * subscriptions and the held lists are renewed each time.
	 */
	@Subscribe
	public void onStreamlabsConnectionEstablishedMsg(StreamlabsConnectionEstablishedMsg msg) {		
		this.subscribeEvents();
		this.requestInitialData();
	}

	public boolean isAutoSetupEnabled() {
		return Pref.getInstance().isSlobsEnabled();
	}

	/**
	 * Only the first call while the flag is false changes anything: it sets the flag and saves the
	 * setting as enabled, and later scene lists leave both alone.
	 */
	public void completeInitialSetup() {
		if(!this.initialized.get()) {
			this.initialized.set(true);
			Pref.getInstance().setSlobsEnabled(true);
		}
	}

	/**
	 * handleMessage writes scene and collection changes under the same two literal ids used here,
	 * so the two places must stay in step; the streaming and recording options come from the
	 * status constants above.
	 */
	public static void registerStates() {
		Group slobsGroup = new Group(Messages.getMessage("ActionCat.slobs"));
		slobsGroup.addItem(new DynamicVariableBuilder()
				.withId("STATE_ID_ON_SLOBS_SCENE_COLLECTION_CHANGED")
				.withLabel(Messages.getMessage("SlobsStates.if_statement_option_scene_collection_changed"))
				.withToken("$obs_cur_scene_collection")
				.withFormatter(new ValueLookup("$obs_cur_scene_collection", "STATE_ID_ON_SLOBS_SCENE_COLLECTION_CHANGED"))
				.build());
		slobsGroup.addItem(new DynamicVariableBuilder()
				.withId("STATE_ID_ON_SLOBS_SCENE_CHANGED")
				.withLabel(Messages.getMessage("SlobsStates.if_statement_option_scene_changed"))
				.withToken("$obs_current_scene")
				.withFormatter(new ValueLookup("$obs_current_scene", "STATE_ID_ON_SLOBS_SCENE_CHANGED"))
				.build());
		slobsGroup.addItem(new DynamicVariableBuilder()
				.withPosition(2)
				.withId(AppStates.slobsStreamingState.id)
				.withLabel(AppStates.slobsStreamingState.name)
				.withValueType(String.class)
				.withOptions(Arrays.asList(new Object[] {STREAMING_STARTING_STATE, STREAMING_LIVE_STATE, STREAMING_ENDING_STATE, STREAMING_OFFLINE_STATE, STREAMING_RECONNECTING_STATE}))
				.withoutLevel1()
				.withoutLevel3()
				.build());
		slobsGroup.addItem(new DynamicVariableBuilder()
				.withPosition(2)
				.withId(AppStates.slobsRecordingState.id)
				.withLabel(AppStates.slobsRecordingState.name)
				.withValueType(String.class)
				.withOptions(Arrays.asList(new Object[] {RECORDING_STARTING_STATE, RECORDING_STATE, RECORDING_STOPPING_STATE, RECORDING_OFFLINE_STATE}))
				.withoutLevel1()
				.withoutLevel3()
				.build());
		StateRegistry.getInstance().registerRootGroup(slobsGroup);
	}
}
