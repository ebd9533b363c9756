/*
 * Callback contract through which ObsConnection reports OBS state to the rest of the app: lists
 * loaded during setup, live changes to scenes, sources, filters, transitions and outputs, errors,
 * and close. ObsConnection calls these methods from its socket callbacks and from connect(), not
 * from the caller's thread.
 */
package app.obs2;

import app.obs.items.InputSource;
import app.obs.items.SceneItem;

import java.util.ArrayList;

public interface ObsListener {

    /**
     * connect() passes 10001 when a remote host is configured but ConnectionManager is not ready,
     * and then connects to localhost anyway.
     */
    void onError(int errorCode);

    void onHotkeysLoaded(ArrayList<String> hotkeyNames);

    void onInputRenamed(String oldName, String newName);

    void onFilterRenamed(String sourceName, String oldFilterName, String newFilterName);

    void onInputRemoved(String inputName);

    void onInputCreated(InputSource source);

    void onVirtualCamChanged(boolean enabled);

    void onSceneItemCreated(String sceneName, int itemId, int itemIndex, String sourceName);

    void onFilterRemoved(String sourceName, String filterName);

    void onFilterCreated(String sourceName, String filterName);

    void onGroupItemsLoaded(String requestId, ArrayList<SceneItem> items);

    void onVolumeChanged(String sourceName, double volumeDb);

    void onSceneItemsLoaded(String sceneName, ArrayList<SceneItem> items);

    void onLegacyFilterRemoved(String sourceName, String filterName);

    void onLegacyFilterAdded(String sourceName, String filterName);

    void onSceneItemRemoved(String sceneName, String sourceName, int itemId);

    void onSceneItemAdded(String sceneName, String sourceName, int itemId);

    void onSourceDestroyed(String kind, String sourceName);

    void onSceneRemoved(String sceneName);

    void onSourceCreated(String kind, String sourceName);

    void onSceneCreated(String sceneName);

    void onAudioSourcesLoaded(ArrayList<String> audioSourceNames);

    void onStudioModeChanged(boolean studioEnabled);

    /**
     * ObsConnection passes total-stream-time, kbits-per-sec and strain, in that order.
     */
    void onStatsUpdated(long streamTime, long kbitsPerSec, long strain);

    /**
     * The legacy recording status event supplies its "total-stream-time" field here.
     */
    void onRecordingTimeUpdated(long recordingTime);

    void onSourceImage(String sourceName, String image);

    void onSourceMuted(String sourceName, boolean muted);

    void onSourceVisible(String itemName, boolean visible);

    void onStreamStateChanged(String streamState);

    void onFiltersLoaded(ArrayList<SourceFilter> filters, String sourceName);

    void onFilterChanged(String sourceName, String filterName, boolean enabled);

    void onFilterListLoaded(ArrayList<SourceFilter> filters, String sourceName);

    void onTransitionChanged(String transitionName);

    void onProfileChanged(String profileName);

    void onPreviewSceneChanged(String sceneName);

    void onSceneNameChanged(String oldName, String newName);

    void onReplayBufferStateChanged(String replayState);

    void onRecordingStateChanged(String recordingState);

    /**
     * Receives the "volume" field from legacy volume events and from the reply with id 117.
     */
    void onSourceVolume(String sourceName, double amplitude);

    void onProgramSceneChanged(String sceneName);

    /**
     * Called for the reply with id 1020, carrying both mute state and volume.
     */
    void onSourceMutedVolume(String sourceName, boolean muted, double volume);

    void onTransitionsLoaded(ArrayList<String> transitionNames);

    void onSceneCollectionsLoaded(ArrayList<ObsSceneCollectionBase> sceneCollections);

    void onProfilesLoaded(ArrayList<ObsSourceItem> profiles);

    void onSourcesLoaded(ArrayList<ObsSource> sources);

    /**
     * Called for scene-list changes, and twice for each GetSceneList reply.
     */
    void onScenesLoaded(ArrayList<SceneBase> scenes);

    /**
     * Called when OBS announces it is exiting, before the legacy socket is dropped and
     * reconnecting begins.
     */
    void onClose();

    void onReady();

    void onSourceEnabled(String sceneName, int itemId, boolean enabled);
}
