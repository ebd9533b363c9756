package app.obs2;

import app.obs.items.InputSource;
import app.obs.items.SceneItem;

import java.util.ArrayList;

/**
 * Callbacks for OBS events and responses. ObsConnection calls them from the websocket callback
 * thread, so implementations must not block it.
 */
public interface ObsListener {

    /**
     * Receives numeric error codes. ObsConnection passes 10001 when a non-local host is set but
     * ConnectionManager is not ready.
     */
    void onError(int errorCode);

    void onSceneNames(ArrayList<String> hotkeyNames);

    void onSourceAdded(String oldName, String newName);

    void onSourceSettingsChanged(String sourceName, String oldFilterName, String newFilterName);

    void onCurrentProfile(String inputName);

    void onSceneCollectionLoaded(InputSource source);

    void onStudioModeChanged(boolean enabled);

    void onSceneItemCreated(String sceneName, int itemId, int itemIndex, String sourceName);

    void onSourceRenamed(String sourceName, String filterName);

    void onSourceVisibility(String sourceName, String filterName);

    void onSourceList(String requestId, ArrayList<SceneItem> items);

    void onVolumeChanged(String sourceName, double volumeDb);

    void onSourcesLoaded(String sceneName, ArrayList<SceneItem> items);

    void onTransitionChanged(String sourceName, String filterName);

    void onTransitionSet(String sourceName, String filterName);

    void onSceneItemMoved(String sceneName, String sourceName, int itemId);

    void onSceneItemSelected(String sceneName, String sourceName, int itemId);

    void onInputCreated(String kind, String sourceName);

    void onStreamStatus(String sceneName);

    void onSceneItemRemoved(String kind, String sourceName);

    void onInputRemoved(String sceneName);

    void onProfileList(ArrayList<String> audioSourceNames);

    void onHeartbeat(boolean studioEnabled);

    /**
     * ObsConnection passes total-stream-time, kbits-per-sec and strain, in that order.
     */
    void onStatsUpdated(long streamTime, long kbitsPerSec, long strain);

    void onStreamTimeUpdated(long recordingTime);

    void onSourceImage(String sourceName, String image);

    void onSourceMuted(String sourceName, boolean muted);

    void onSourceVisible(String itemName, boolean visible);

    void onSceneChanged(String streamState);

    void onHotkeysLoaded(ArrayList<SourceFilter> filters, String sourceName);

    void onFilterChanged(String sourceName, String filterName, boolean enabled);

    void onFilterListLoaded(ArrayList<SourceFilter> filters, String sourceName);

    void onProfileChanged(String transitionName);

    void onTransitionDone(String profileName);

    void onSceneRenamed(String sceneName);

    void onSceneNameChanged(String oldName, String newName);

    void onSceneCollectionChanged(String replayState);

    void onInputListChanged(String recordingState);

    void onSourceVolume(String sourceName, double amplitude);

    void onStatus(String sceneName);

    void onSourceMutedVolume(String sourceName, boolean muted, double volume);

    void onSceneCollections(ArrayList<String> transitionNames);

    void onInputs(ArrayList<ObsSceneCollectionBase> sceneCollections);

    void onSourceListLoaded(ArrayList<ObsSourceItem> profiles);

    void onTransitionsLoaded(ArrayList<ObsSource> sources);

    /**
     * Called twice per legacy scene-list response: once with the scenes and once with the batch
     * scenes.
     */
    void onScenesLoaded(ArrayList<SceneBase> scenes);

    void onClose();

    void onReady();

    void onSourceEnabled(String sceneName, int itemId, boolean enabled);
}
