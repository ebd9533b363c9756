/*
 * Receives callbacks from the OBS connection layer and mirrors them into the owning ObsManager's
 * cached lists (scenes, sources, profiles, scene collections, transitions, hotkeys, filters), into
 * string states in StateManager or StateSystem, and onto the shared event bus. Several handlers
 * branch on the owner's connection or protocol mode: one branch works with Scene2, InputSource and
 * SceneItem objects, and the other works with ObsSceneItemAction and ObsSourceAction objects and
 * legacy numbered requests. Some loads trigger follow-up requests. For example, scene items that
 * are groups get a tagged group-list request, and onGroupItemsLoaded matches the reply back to its
 * scene by that tag.
 */
package app.obs2;

import app.core.log.Logger;
import app.core.model4.StringMap;
import app.core.state.AppStates;
import app.core.state.StateSystem;
import app.obs.ObsVideoUpdaterThread;
import app.obs.actions.ObsBatchRequest;
import app.obs.actions.ObsSceneItemAction;
import app.obs.actions.ObsSourceAction;
import app.obs.events.ObsSceneEvent;
import app.obs.events.ObsSourceEvent;
import app.obs.events.ObsSourceOutputImageEvent;
import app.obs.events.ObsVisibilityEvent;
import app.obs.items.InputSource;
import app.obs.items.ObsMessage;
import app.obs.items.RequestBatch;
import app.obs.items.Scene2;
import app.obs.items.SceneItem;
import app.util.EventBusHolder;
import app.util.StateManager;
import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Keeps no state of its own apart from owner. Every handler reads or rewrites the owner's fields,
 * so calls arriving out of order act on whatever those fields hold at that moment.
 */
class ObsManagerListener implements ObsListener {
    final ObsManager owner;
    ObsManagerListener(ObsManager owner) {
        this.owner = owner;
    }
    @Override
    public void onError(int err) {
    }

    @Override
    public void onScenesLoaded(ArrayList<SceneBase> scenes) {
        owner.markAuthPrompted();
        // In the legacy-protocol branch, the scenes are stored and then one batch asks for the
        // properties of every source in every scene. For example, two scenes holding 3 and 2
        // sources produce 5 GetSceneItemProperties requests, all with id 115, in a single batch.
        if(!owner.worker.isProtocolV5()) {
            ObsBatchRequest batch = new ObsBatchRequest();
            owner.scenes = scenes;
            // refreshSceneNames runs only after owner.scenes has been replaced, so it is called
            // with the new list already in place.
            owner.refreshSceneNames();
            for (SceneBase scene : owner.scenes) {
                for (String sourceName : scene.getSourceNames()) {
                    ObsRequest thisRequest = new ObsRequest("GetSceneItemProperties", 115);
                    thisRequest.put("scene-name", scene.getName());
                    thisRequest.put("item", sourceName);
                    batch.addRequest(thisRequest);
                }
            }
            // Throughout this class, a batch is finalized only after its last addRequest and just
            // before it is sent.
            batch.finalize();
            ObsManager.getInstance().sendLegacyRequest(batch);
        } else {
            owner.scenes = scenes;
            owner.refreshSceneNames();
        }
    }

    @Override
    public void onSourcesLoaded(ArrayList<ObsSource> sources) {
        // When connected, only the source list and its sorted names are replaced. The other branch
        // also sends the mute, volume and visibility queries below.
        if(owner.isConnected()) {
            owner.sources = sources;
            owner.sourceNames.clear();
            for(ObsSource source : owner.sources) {
                owner.sourceNames.add(source.getName());
            }
            Collections.sort(owner.sourceNames, String.CASE_INSENSITIVE_ORDER);
        } else {
            owner.sources = sources;
            owner.sourceNames.clear();
            ObsBatchRequest muteRequests = new ObsBatchRequest();
            ObsBatchRequest volumeRequests = new ObsBatchRequest();
            ObsBatchRequest visiblityRequests = new ObsBatchRequest();
            for (ObsSource source : owner.sources) {
                owner.sourceNames.add(source.getName());
                // only these source kinds get their mute and volume queried
                switch (source.getLabel()) {
                    case "wasapi_input_capture":
                    case "audio_line":
                    case "dshow_input":
                    case "ffmpeg_source":
                    case "wasapi_output_capture":
                    case "browser_source": {
                        // Each matching source adds one request to each of the mute and volume
                        // batches, using ids 116 and 117. The source kinds outside this case add
                        // none.
                        ObsRequest thisRequest = new ObsRequest("GetMute", 116);
                        thisRequest.put("source", source.getName());
                        muteRequests.addRequest(thisRequest);
                        ObsRequest thisRequest2 = new ObsRequest("GetVolume", 117);
                        thisRequest2.put("source", source.getName());
                        volumeRequests.addRequest(thisRequest2);
                    }
                    break;
                }
                // The visibility request comes from the source itself, and a null result means
                // that source is left out of the batch.
                ObsRequest thisRequest3 = source.createRequest();
                if(thisRequest3 != null) {
                    visiblityRequests.addRequest(thisRequest3);
                }
            }
            // Names are appended in the order of the list and sorted once at the end,
            // case-insensitively, so "alpha" sorts before "Beta".
            Collections.sort(owner.sourceNames, String.CASE_INSENSITIVE_ORDER);
            muteRequests.finalize();
            // The three batches go out as separate sends, in the order mute, volume, visibility.
            ObsManager.getInstance().sendLegacyRequest(muteRequests);
            volumeRequests.finalize();
            ObsManager.getInstance().sendLegacyRequest(volumeRequests);
            visiblityRequests.finalize();
            ObsManager.getInstance().sendLegacyRequest(visiblityRequests);
        }

    }

    @Override
    public void onProfilesLoaded(ArrayList<ObsSourceItem> profiles) {
        // The incoming list replaces owner.profiles, and profileNames is rebuilt from it rather than
        // merged.
        owner.profiles = profiles;
        owner.profileNames.clear();
        for (ObsSourceItem source : owner.profiles) {
            owner.profileNames.add(source.getName());
        }
        Collections.sort(owner.profileNames, String.CASE_INSENSITIVE_ORDER);
    }

    @Override
    public void onSceneCollectionsLoaded(ArrayList<ObsSceneCollectionBase> sceneCollections) {
        // The list is stored in owner.sceneCollections, while its names go to sceneCollectionNames,
        // sorted case-insensitively.
        owner.sceneCollections = sceneCollections;
        owner.sceneCollectionNames.clear();
        for (ObsSceneCollectionBase source : owner.sceneCollections) {
            owner.sceneCollectionNames.add(source.getName());
        }
        Collections.sort(owner.sceneCollectionNames, String.CASE_INSENSITIVE_ORDER);
    }

    @Override
    public void onTransitionsLoaded(ArrayList<String> transitionNames) {
        // The list is stored by reference, so later changes to it by the caller are visible
        // through owner.transitionNames.
        owner.transitionNames = transitionNames;
    }

    @Override
    public void onSourceMutedVolume(String sourceName, boolean muted, double vol) {
        // Each setter looks up the same source or scene again by name. Unlike onSourceVolume, this
        // method catches no exception.
        owner.findSourceOrScene(sourceName).setVolumeDb(vol);
        owner.findSourceOrScene(sourceName).setEnabled(muted);
    }

    @Override
    public void onProgramSceneChanged(String name) {
        // Null or empty names are ignored. The current scene is read before it is overwritten, so
        // that it can become the previous scene. For example, going from "Intro" to "Live" sets
        // the previous-scene state to "Intro" and the current-scene state to "Live".
        if(!ThreadUtils.isEmpty(name)) {
            String currentScene = StateManager.getInstance().getState("STATE_ID_ON_OBS_SCENE_CHANGED");
            StateManager.getInstance().setState("STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED", currentScene);
            StateManager.getInstance().setState("STATE_ID_ON_OBS_SCENE_CHANGED", name);
        }
    }

    @Override
    public void onSourceVolume(String sourceName, double amp) {
        // Any exception from the lookup or the setter is logged and swallowed, so a volume update
        // for an unknown name does not reach the caller.
        try {
            owner.findSourceOrScene(sourceName).setVolumeAmplitude(amp);
        } catch(Exception e) {
            Logger.getInstance().logError("OBS", "Error occured: "+e.getMessage());
        }
    }

    @Override
    public void onRecordingStateChanged(String signalName) {
        // Signal names outside these six leave the recording state unchanged. The stored values
        // are lowercase words such as "started".
        switch(signalName) {
            case "RecordingStarting": {
                StateManager.getInstance().setState("STATE_ID_ON_OBS_RECORDING_STATE", "starting");
                break;
            }
            case "RecordingStopping": {
                StateManager.getInstance().setState("STATE_ID_ON_OBS_RECORDING_STATE", "stopping");
                break;
            }
            case "RecordingStarted": {
                StateManager.getInstance().setState("STATE_ID_ON_OBS_RECORDING_STATE", "started");
                break;
            }
            case "RecordingStopped": {
                StateManager.getInstance().setState("STATE_ID_ON_OBS_RECORDING_STATE", "stopped");
                break;
            }
            case "RecordingPaused": {
                StateManager.getInstance().setState("STATE_ID_ON_OBS_RECORDING_STATE", "paused");
                break;
            }
            case "RecordingResumed": {
                StateManager.getInstance().setState("STATE_ID_ON_OBS_RECORDING_STATE", "resumed");
                break;
            }
        }
    }

    @Override
    public void onReplayBufferStateChanged(String message) {
        // Unlike the recording and stream states, these values go into StateSystem under an
        // AppStates id and are capitalized, such as "Started". Unknown messages are ignored.
        switch(message) {
            case "ReplayStarting": {
                StateSystem.getInstance().setState(AppStates.obsReplayBufferState.id, "Starting");
                break;
            }
            case "ReplayStarted": {
                StateSystem.getInstance().setState(AppStates.obsReplayBufferState.id, "Started");
                break;
            }
            case "ReplayStopping": {
                StateSystem.getInstance().setState(AppStates.obsReplayBufferState.id, "Stopping");
                break;
            }
            case "ReplayStopped": {
                StateSystem.getInstance().setState(AppStates.obsReplayBufferState.id, "Stopped");
                break;
            }
        }
    }

    @Override
    public void onSceneNameChanged(String oldName, String newName) {
        // The scene object found under the old name is renamed in place, and then the name list is
        // rebuilt from the scenes.
        owner.findScene(oldName).setName(newName);
        owner.refreshSceneNames();
    }

    @Override
    public void onPreviewSceneChanged(String message) {
        // The preview scene name is stored as state and is also posted as an ObsSceneEvent whose
        // info map carries it under "$obs_preview_scene".
        StateManager.getInstance().setState("STATE_ID_ON_OBS_PREVIEW_SCENE_CHANGED", message);
        StringMap map = new StringMap();
        map.put("$obs_preview_scene", message);
        ObsSceneEvent evt = new ObsSceneEvent(message);
        evt.setInfo(map);
        EventBusHolder.getBus().post(evt);
    }

    @Override
    public void onProfileChanged(String name) {
        // As with the preview scene, the name is stored as state and then posted as an event with
        // a one-entry info map.
        StateManager.getInstance().setState("STATE_ID_ON_OBS_PROFILE_CHANGED", name);
        StringMap map = new StringMap();
        map.put("$local{ObsProfileChangedName}", name);
        ObsSourceEvent evt = new ObsSourceEvent(name);
        evt.setInfo(map);
        EventBusHolder.getBus().post(evt);
    }

    @Override
    public void onTransitionChanged(String name) {
        owner.currentTransition = name;
    }

    @Override
    public void onFilterListLoaded(ArrayList<SourceFilter> filters, String sourceName) {
        // The loaded filters are added to whatever source or scene has this name.
        owner.findSourceOrScene(sourceName).addFilters(filters);
    }

    @Override
    public void onFilterChanged(String sourceName, String filterName, boolean enabled) {
        // A scene lookup that yields an object without a name means the name is not a scene. Then,
        // when connected, the filter is set on a scene item (if one exists), and otherwise on the
        // source or scene found by name.
        SceneBase scene = owner.findScene(sourceName);
        if(!scene.hasName()) {
            if(owner.isConnected()) {
                SceneItem item = owner.findSceneItem(sourceName);
                if(item != null) {
                    item.getFilter(filterName).setEnabled(enabled);
                }
            } else {
                SourceFilter filter = owner.findSourceOrScene(sourceName).findFilter(filterName);
                filter.setEnabled(enabled);
            }
        } else {
            scene.getFilter(filterName).setEnabled(enabled);
        }
        // The state key joins the id, the source name and the filter name with no separator. For
        // example, source "Cam" and filter "Blur" give the key id + "CamBlur", set to "Visible" or
        // "Hidden".
        StateSystem.getInstance().setState(AppStates.obsFilterSourceVisibility.id+sourceName+filterName, enabled ?  "Visible" : "Hidden");
    }

    @Override
    public void onFilterCreated(String sourceName, String filterName) {
        // Runs only when connected; otherwise the new filter is not recorded. A scene item with
        // this name takes priority over a scene.
        if(owner.isConnected()) {
            SceneItem item = owner.findSceneItem(sourceName);
            if (item != null) {
                item.addFilter(filterName);
            } else {
                // Casting null succeeds, so the null check that follows still covers a scene that
                // is not found. A found scene of another type would make the cast throw.
                Scene2 scene = ((Scene2) owner.findScene(sourceName));
                if (scene != null) {
                    scene.addFilter(filterName);
                }
            }
        }
    }

    @Override
    public void onFilterRemoved(String sourceName, String filterName) {
        // Mirrors onFilterCreated: the scene item is tried first, then the scene, and nothing
        // happens when not connected.
        if(owner.isConnected()) {
            SceneItem item = owner.findSceneItem(sourceName);
            if (item != null) {
                item.removeFilter(filterName);
            } else {
                Scene2 scene = ((Scene2) owner.findScene(sourceName));
                if (scene != null) {
                    scene.removeFilter(filterName);
                }
            }
        }
    }

    @Override
    public void onFiltersLoaded(ArrayList<SourceFilter> filters, String sourceName) {
        // When connected, the name is resolved in order: named scene, then scene item, then
        // source. A scene item has its filters replaced by setFilters, while a scene or source has
        // them added. A name matching none of these is only logged.
        if(ObsManager.getInstance().isConnected()) {
            Scene2 scene = (Scene2) owner.findScene(sourceName);
            if(scene.hasName()) {
                scene.addFilters(filters);
            } else {
                SceneItem item = owner.findSceneItem(sourceName);
                if(item != null) {
                    item.setFilters(filters);
                } else {
                    ObsSource source = owner.findSourceByName(sourceName);
                    if(source != null) {
                        source.addFilters(filters);
                    } else {
                        Logger.getInstance().logError("OBS", "Invalid source name for received filters. "+sourceName);
                    }
                }
            }
        } else {
            owner.findScene(sourceName).addFilters(filters);
        }
    }

    @Override
    public void onStreamStateChanged(String streamState) {
        // The stream state uses the same lowercase values as the recording state. Unknown names
        // are ignored.
        switch(streamState) {
            case "StreamStarting": {
                StateManager.getInstance().setState("STATE_ID_ON_OBS_STREAMING_STATE", "starting");
                break;
            }
            case "StreamStopping": {
                StateManager.getInstance().setState("STATE_ID_ON_OBS_STREAMING_STATE", "stopping");
                break;
            }
            case "StreamStopped": {
                StateManager.getInstance().setState("STATE_ID_ON_OBS_STREAMING_STATE", "stopped");
                break;
            }
            case "StreamStarted": {
                StateManager.getInstance().setState("STATE_ID_ON_OBS_STREAMING_STATE", "started");
                break;
            }
        }
    }

    @Override
    public void onSourceVisible(String name, boolean visible) {
        // The key is the prefix followed directly by the source name. For example, "Cam" becomes
        // "STATE_ID_OBS_PREFIXCam", with the value "visible" or "invisible".
        StateManager.getInstance().setState("STATE_ID_OBS_PREFIX"+name, visible ? "visible" : "invisible");
    }

    @Override
    public void onSourceEnabled(String sceneName, int id, boolean enabled) {
        // Acts only when connected. The item is looked up by id, first in the named scene and, if
        // that lookup yields no named scene, in the scene found by findSceneWithItems. The state
        // is written under the item's source name with the same key as onSourceVisible.
        if(ObsManager.getInstance().isConnected()) {
            Scene2 scene = (Scene2) owner.findScene(sceneName);
            if (scene.hasName()) {
                SceneItem item = scene.getSceneItemById(id);
                if(item != null) {
                    StateManager.getInstance().setState("STATE_ID_OBS_PREFIX" + item.getSourceName(), enabled ? "visible" : "invisible");
                }
            } else {
                scene = owner.findSceneWithItems(sceneName);
                if (scene != null && scene.hasName()) {
                    SceneItem item = scene.getSceneItemById(id);
                    if(item != null) {
                        StateManager.getInstance().setState("STATE_ID_OBS_PREFIX" + item.getSourceName(), enabled ? "visible" : "invisible");
                    }
                }
            }
        }
    }

    @Override
    public void onSourceMuted(String sourceName, boolean muted) {
        // The key is the muted-state id followed by the source name, and the value is one of the
        // two AppStates labels.
        StateSystem.getInstance().setState(AppStates.obsSourceMuted.id + sourceName, muted ? AppStates.mutedLabel : AppStates.unmutedLabel);
    }

    @Override
    public void onSourceImage(String sourceName, String image) {
        // Only the text after the first comma is posted. For example, "data:image/png;base64,QUJD"
        // becomes "QUJD". With no comma, indexOf returns -1 and substring(0) keeps the whole
        // string.
        int i = image.indexOf(",");
        ObsSourceOutputImageEvent evt = new ObsSourceOutputImageEvent(sourceName, image.substring(i+1));
        EventBusHolder.getBus().post(evt);
    }

    @Override
    public void onStatsUpdated(long streamTime, long kbitsPerSec, long strain) {
        // All three numbers are stored as their decimal strings.
        StateManager.getInstance().setState("STATE_OBS_TOTAL_STREAM_TIME", ""+streamTime);
        StateManager.getInstance().setState("STATE_OBS_KILOBITS_PER_SEC", ""+kbitsPerSec);
        StateManager.getInstance().setState("STATE_OBS_STRAIN", ""+strain);
    }

    @Override
    public void onRecordingTimeUpdated(long recordingTime) {
        StateManager.getInstance().setState("STATE_OBS_TOTAL_RECORDING_TIME", ""+recordingTime);
    }

    @Override
    public void onStudioModeChanged(boolean studioEnabled) {
        // The mode is stored as "On" or "Off" and also posted as an ObsVisibilityEvent carrying
        // the same flag.
        StateSystem.getInstance().setState(AppStates.obsStudioMode.id, studioEnabled ? "On" : "Off");
        ObsVisibilityEvent event = new ObsVisibilityEvent(studioEnabled);
        EventBusHolder.getBus().post(event);
    }

    @Override
    public void onAudioSourcesLoaded(ArrayList<String> audioSourceNames) {
        // When connected, each audio name is added to sourceNames unless it is already present (an
        // exact-case match), and the list is then resorted. Any name without a source object gets
        // a new InputSource of kind "globalAudio", and one filter-list request per audio name goes
        // into a single batch.
        if(ObsManager.getInstance().isConnected()) {
            owner.audioSourceNames = audioSourceNames;
            for(String item : owner.audioSourceNames) {
                if(!owner.sourceNames.contains(item)) {
                    owner.sourceNames.add(item);
                }
            }
            Collections.sort(owner.sourceNames, String.CASE_INSENSITIVE_ORDER);
            RequestBatch batch = new RequestBatch();
            for(String item : owner.audioSourceNames) {
                if(owner.findSourceByName(item) == null) {
                    InputSource source = new InputSource(item, "globalAudio", "globalAudio");
                    owner.sources.add(source);
                }
                JSONObject data = new JSONObject();
                data.put("sourceName", item);
                // The source name is also the message's third argument, so each reply can be told
                // apart by source.
                batch.addRequest(new ObsMessage("GetSourceFilterList", data, item));
            }
            batch.finalize();
            ObsManager.getInstance().sendBatchRequest(batch);
        } else {
            owner.audioSourceNames = audioSourceNames;
        }
    }

    @Override
    public void onClose() {
        // Only the connection state is switched to "Off". The cached scene and source lists are
        // left as they are.
        StateSystem.getInstance().setState(AppStates.obsConnectionState.id, "Off");
    }

    @Override
    public void onSourceDestroyed(String kind, String sourceName) {
        // Only the first source whose name matches, ignoring case, is removed. sourceNames.remove
        // then removes the first entry that is equal with exact case.
        Iterator<ObsSource> iterator = owner.sources.iterator();
        while(iterator.hasNext()) {
            ObsSource source = iterator.next();
            if(source.getName().equalsIgnoreCase(sourceName)) {
                iterator.remove();
                break;
            }
        }
        owner.sourceNames.remove(sourceName);
    }

    @Override
    public void onSceneRemoved(String sceneName) {
        // Same removal rule as onSourceDestroyed: the first case-insensitive match in scenes, then
        // exact-case removal from both sceneNames and sceneChoices.
        Iterator<SceneBase> iterator = owner.scenes.iterator();
        while(iterator.hasNext()) {
            SceneBase scene = iterator.next();
            if(scene.getName().equalsIgnoreCase(sceneName)) {
                iterator.remove();
                break;
            }
        }
        owner.sceneNames.remove(sceneName);
        owner.sceneChoices.remove(sceneName);
    }

    @Override
    public void onSourceCreated(String kind, String sourceName) {
        // The source type depends on the mode, and both get "-1" as the third argument. The name
        // is appended at the end, so sourceNames is not resorted here.
        if(owner.isConnected()) {
            owner.sources.add(new InputSource(sourceName, kind, "-1"));
            owner.sourceNames.add(sourceName);
        } else {
            owner.sources.add(new ObsSourceAction(sourceName, kind, "-1"));
            owner.sourceNames.add(sourceName);
        }
    }

    @Override
    public void onSceneCreated(String sceneName) {
        // When connected, the name list is rebuilt through refreshSceneNames. In the other mode,
        // the name is only appended to sceneNames.
        if(owner.isConnected()) {
            SceneBase newScene = new Scene2();
            newScene.setName(sceneName);
            owner.scenes.add(newScene);
            owner.refreshSceneNames();
        } else {
            SceneBase newScene = new ObsSceneItemAction();
            newScene.setName(sceneName);
            owner.scenes.add(newScene);
            owner.sceneNames.add(sceneName);
        }
    }

    @Override
    public void onSceneItemRemoved(String sceneName, String sourceName, int itemId) {
        if(owner.isConnected()) {
            // The scene's concrete type must match the connection mode, or the cast throws.
            // itemId is not used.
            Scene2 scene = ((Scene2) owner.findScene(sceneName));
            // The removal is done by source name, and the cast type depends on the mode.
            scene.removeSceneItem(sourceName);
        } else {
            ObsSceneItemAction scene = ((ObsSceneItemAction) owner.findScene(sceneName));
            scene.removeSource(sourceName);
        }
    }

    @Override
    public void onSceneItemAdded(String sceneName, String sourceName, int itemId) {
        // Only the non-connected mode records the added source here, by name. The cast requires
        // the found scene to be an ObsSceneItemAction.
        if(!owner.isConnected()) {
            ObsSceneItemAction scene = ((ObsSceneItemAction) owner.findScene(sceneName));
            scene.addSourceName(sourceName);
        }
    }

    @Override
    public void onLegacyFilterRemoved(String sourceName, String filterName) {
        // A source with this name takes priority, and only if none is found is the filter removed
        // from the scene with that name.
        ObsSource source = owner.findSourceByName(sourceName);
        if(source != null) {
            source.onFilterRemoved(filterName);
        } else {
            SceneBase scene = owner.findScene(sourceName);
            scene.removeFilter(filterName);
        }
    }

    @Override
    public void onLegacyFilterAdded(String sourceName, String filterName) {
        // Same resolution order as onLegacyFilterRemoved: the source first, then the scene.
        ObsSource source = owner.findSourceByName(sourceName);
        if(source != null) {
            source.onFilterAdded(filterName);
        } else {
            SceneBase scene = owner.findScene(sourceName);
            scene.addFilter(filterName);
        }
    }

    @Override
    public void onSceneItemsLoaded(String sceneName, ArrayList<SceneItem> sources) {
        // Only a Scene2 receives the items, and the filter-list batch is still finalized and sent
        // even when it stays empty. Each item is kept or dropped by the result of addSceneItem,
        // and only a kept item triggers its follow-up requests.
        RequestBatch batch = new RequestBatch();
        final SceneBase scene = owner.findScene(sceneName);
        if (scene != null && scene instanceof Scene2) {
            for (SceneItem source : sources) {
                boolean keepItem = ((Scene2) scene).addSceneItem(source);
                if (keepItem) {
                    ObsMessage request = source.buildFilterListRequest();
                    if (request != null) {
                        batch.addRequest(request);
                    }
                    // sceneItemSourceNames gains each source name once, however many scenes or
                    // items use it.
                    if(!owner.sceneItemSourceNames.contains(source.getSourceName())) {
                        owner.sceneItemSourceNames.add(source.getSourceName());
                    }
                    if(source.isGroup()) {
                        JSONObject data = new JSONObject();
                        data.put("sceneName", source.getSourceName());
                        // The request id is prefixed "grouplist-" plus the group name.
                        // onGroupItemsLoaded relies on that prefix to route the reply, and the scene
                        // records the id so that only its own scene matches.
                        ObsMessage groupRequest = new ObsMessage("GetGroupSceneItemList", data,"grouplist-"+source.getSourceName());
                        scene.addTag(groupRequest.getRequestId());
                        ObsManager.getInstance().sendRequestLater(groupRequest);
                        // The group is also registered as a scene under its source name, using the
                        // name that the group-list id ends with.
                        owner.addScene(source.getSourceName());
                    }
                    // Visibility requests are queued one by one through sendRequestLater rather
                    // than placed in the filter batch.
                    ObsManager.getInstance().sendRequestLater(source.buildVisibilityRequest());
                }
            }
        }
        batch.finalize();
        ObsManager.getInstance().sendBatchRequest(batch);
    }

    @Override
    public void onVolumeChanged(String sourceName, double volumeDb) {
        // The value is stored in dB on the source or scene with this name. The scene-item lookup
        // result is not used.
        owner.findSourceOrScene(sourceName).setVolumeDb(volumeDb);
        owner.findSceneItem(sourceName);
    }

    @Override
    public void onGroupItemsLoaded(String reqId, ArrayList<SceneItem> sources) {
        if (reqId.startsWith("grouplist-")) {
            // Removing the prefix gives the group name. For example, "grouplist-Overlay" gives
            // "Overlay".
            String sourceName = reqId.replace("grouplist-", "").substring(0);

            for (SceneBase scene : ObsManager.getInstance().getScenes()) {
                // Only a scene tagged with this id takes the items. The tag is removed right away,
                // so a second reply with the same id finds no scene unless it has been tagged
                // again.
                if (scene.hasTag(reqId)) {
                    ((Scene2) scene).addGroupItems(sourceName, sources);
                    ((Scene2) scene).removeTag(reqId);

                    // Each matching scene sends its own batch of filter-list requests for the
                    // group's items, and their source names go into sceneItemSourceNames without
                    // duplicates.
                    RequestBatch batch = new RequestBatch();
                    for (SceneItem item : sources) {
                        if(!owner.sceneItemSourceNames.contains(item.getSourceName())) {
                            owner.sceneItemSourceNames.add(item.getSourceName());
                        }
                        ObsMessage request = item.buildFilterListRequest();
                        if (request != null) {
                            batch.addRequest(request);
                        }
                    }
                    batch.finalize();
                    ObsManager.getInstance().sendBatchRequest(batch);
                }
            }
        } else {
            // A request id without the group prefix is only logged, and the items are dropped.
            Logger.getInstance().logError("OBS", "Trying to retrieve scene item states from groups incorrectly: " + reqId);
        }
    }

    @Override
    public void onVirtualCamChanged(boolean isEnabled) {
        StateSystem.getInstance().setState(AppStates.obsVirtualCamState.id, isEnabled  ? "On" : "Off");
    }

    @Override
    public void onSceneItemCreated(String sceneName, int id, int sceneItemId, String sourceName) {
        // The new item gets an empty second argument and both ids. The cast requires the named
        // scene to be a Scene2.
        SceneItem item = new SceneItem(sourceName, "", id, sceneItemId, sceneName);
        ((Scene2) owner.findScene(sceneName)).addSceneItem(item);
    }

    @Override
    public void onReady() {
        // The video updater is created lazily, only when absent, and started only when it is not
        // already running, so repeated ready calls reuse a single thread. The connection state is
        // set to "On" after that.
        owner.studioModeFlag.set(true);
        if(owner.videoUpdater == null) {
            owner.videoUpdater = new ObsVideoUpdaterThread();
        }
        if(!owner.videoUpdater.isRunning()) {
            owner.videoUpdater.start();
        }

        StateSystem.getInstance().setState(AppStates.obsConnectionState.id, "On");
    }

    @Override
    public void onInputCreated(InputSource source) {
        // Acts only when connected. Duplicates are found with contains, which uses the source's
        // equals, and after adding a source the full name list is rebuilt and sorted.
        if(owner.isConnected()) {
            if (!owner.sources.contains(source)) {
                owner.sources.add(source);
                owner.sourceNames.clear();
                for (ObsSource name : owner.sources) {
                    owner.sourceNames.add(name.getName());
                }
                Collections.sort(owner.sourceNames, String.CASE_INSENSITIVE_ORDER);
            }
        }
    }

    @Override
    public void onInputRemoved(String inputName) {
        if(owner.isConnected()) {
            // The lookup may match a scene as well as a source. After removal, sourceNames is
            // rebuilt from the remaining sources and sorted.
            ObsSource foundSource = owner.findSourceOrScene(inputName);
            if (foundSource != null) {
                owner.sources.remove(foundSource);
                owner.sourceNames.clear();
                for (ObsSource name : owner.sources) {
                    owner.sourceNames.add(name.getName());
                }
                Collections.sort(owner.sourceNames, String.CASE_INSENSITIVE_ORDER);
            }
        }
    }

    @Override
    public void onFilterRenamed(String sourceName, String oldFilterName, String newFilterName) {
        // The filter is renamed on the source with this name if there is one, and otherwise on the
        // scene.
        ObsSource source = owner.findSourceByName(sourceName);
        if(source != null) {
            source.renameFilter(oldFilterName, newFilterName);
        } else {
            SceneBase scene = owner.findScene(sourceName);
            scene.renameFilter(oldFilterName, newFilterName);
        }
    }

    @Override
    public void onInputRenamed(String oldName, String newName) {
        // The source object is renamed first. Then, only when connected, every Scene2 renames its
        // matching items, with the connection checked once per scene. Last, the source name list
        // is rebuilt.
        ObsSource source = owner.findSourceByName(oldName);
        if(source != null) {
            source.renameSource(oldName, newName);
        }
        for(SceneBase scene : owner.getScenes()) {
            if(ObsManager.getInstance().isConnected()) {
                if (scene instanceof Scene2) {
                    ((Scene2) scene).renameSource(oldName, newName);
                }
            }
        }
        owner.refreshSourceNames();
    }

    @Override
    public void onHotkeysLoaded(ArrayList<String> hotkeyNames) {
        // hotkeyNames is cleared and refilled rather than replaced, so other holders of the
        // list see the new contents.
        owner.hotkeyNames.clear();
        // The new names are added in the order of the incoming list.
        owner.hotkeyNames.addAll(hotkeyNames);
    }
}
