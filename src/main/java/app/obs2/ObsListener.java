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
    void onError(int obsAuthFailed);

    void onSceneNames(ArrayList<String> names);

    void onSourceAdded(String sceneName, String sourceName);

    void onSourceSettingsChanged(String sourceName, String sceneName, String settings);

    void onCurrentProfile(String currentProfile);

    void onSceneCollectionLoaded(InputSource inMyActiveMainSceneCollection);

    void onStudioModeChanged(boolean b);

    void onSceneItemCreated(String sceneName, int itemId, int itemIndex, String sourceName);

    void onSourceRenamed(String previousName, String finalName);

    void onSourceVisibility(String sourceName, String isVisible);

    void onSourceList(String type, ArrayList<SceneItem> list);

    void onVolumeChanged(String finalName, double volume);

    void onSourcesLoaded(String oldProfile, ArrayList<SceneItem> list);

    void onTransitionChanged(String sourcePrevious, String filterName);

    void onTransitionSet(String finalName, String sourcePrevious);

    void onSceneItemMoved(String item1, String item2, int item3);

    void onSceneItemSelected(String item1, String item2, int item3);

    void onInputCreated(String item1, String item2);

    void onStreamStatus(String sourcePrevious);

    void onSceneItemRemoved(String item1, String item2);

    void onInputRemoved(String sourcePrevious);

    void onProfileList(ArrayList<String> profiles);

    void onHeartbeat(boolean aBoolean);

    /**
     * ObsConnection passes total-stream-time, kbits-per-sec and strain, in that order, whatever
     * the parameter names say.
     */
    void onStatsUpdated(long fps, long cpu, long mem);

    void onStreamTimeUpdated(long fps);

    void onSourceImage(String name, String image);

    void onSourceMuted(String sourcePrevious, boolean isMuted);

    void onSourceVisible(String sourcePrevious, boolean isVisible);

    void onSceneChanged(String sourcePrevious);

    void onHotkeysLoaded(ArrayList<SourceFilter> list, String item);

    void onFilterChanged(String finalName, String sourcePrevious, boolean isEnabled);

    void onFilterListLoaded(ArrayList<SourceFilter> list, String item);

    void onProfileChanged(String sourcePrevious);

    void onTransitionDone(String item);

    void onSceneRenamed(String item);

    void onSceneNameChanged(String sourcePrevious, String finalName);

    void onSceneCollectionChanged(String sourcePrevious);

    void onInputListChanged(String sourcePrevious);

    void onSourceVolume(String finalName, double finalVolume);

    void onStatus(String sourcePrevious);

    void onSourceMutedVolume(String real, boolean finalBool, double finalVolume);

    void onSceneCollections(ArrayList<String> collections);

    void onInputs(ArrayList<ObsSceneCollectionBase> formatedCollections);

    void onSourceListLoaded(ArrayList<ObsSourceItem> sources);

    void onTransitionsLoaded(ArrayList<ObsSource> transitions);

    /**
     * Called twice per legacy scene-list response: once with the scenes and once with the batch
     * scenes.
     */
    void onScenesLoaded(ArrayList<SceneBase> scenes);

    void onClose();

    void onReady();

    void onSourceEnabled(String finalName, int finalLoc, boolean AVCEnabled);
}
