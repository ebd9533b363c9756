/*
 * Wraps one JSON message received over the OBS websocket connection in the older protocol and
 * answers questions about it. The text is parsed once by the JSONObject constructor; each is...
 * predicate then reads top-level keys, mostly comparing "update-type" without regard to case, so a
 * dispatcher can test an incoming message against each event kind in turn. Replies are paired with
 * outgoing ObsRequest objects through "message-id", "status" separates ok and error replies, and
 * the auth helpers turn a challenge reply into an Authenticate request. The get... methods turn
 * list-bearing replies into the app's scene, source, profile, scene collection, transition, filter
 * and audio source objects.
 */
package app.obs2;

import app.core.utilities.Pref;
import app.obs.actions.ObsSceneItemAction;
import app.obs.actions.ObsSetProfileAction;
import app.obs.actions.ObsSetSceneCollectionAction;
import app.obs.actions.ObsSourceAction;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObsLegacyMessage extends JSONObject
{
    /**
     * Throws org.json's JSONException when the text is not a valid JSON object, so no half-built
     * message reaches a caller.
     */
    public ObsLegacyMessage(String jsonString) {
        super(jsonString);
    }

    /**
     * Replies to requests carry a message-id and events do not, so this is the check to run before
     * matchesRequest.
     */
    public boolean hasMessageId() {
        return this.has("message-id");
    }

    public boolean matchesRequest(ObsRequest req) {
        // getString throws a JSONException when message-id is absent, hence the hasMessageId check
        // first. Case is ignored, so a reply id "TP123" matches a request id "tp123".
        return this.getString("message-id").equalsIgnoreCase(req.getMessageId());
    }

    public boolean isExiting() {
        // Each event predicate below follows this pattern: has() guards getString, which would
        // otherwise throw on a message without the key, and the comparison ignores case, so
        // "exiting" also counts.
        if(this.has("update-type") && this.getString("update-type").equalsIgnoreCase("Exiting")) {
            return true;
        }
        return false;
    }

    public boolean isProtocolV5OrLater() {
        // The version is looked up inside the nested object "d", not at the top level; a message
        // lacking "d" or the key inside it is treated as below version 5.
        if(!this.has("d") || !this.getJSONObject("d").has("obsWebSocketVersion")) {
            return false;
        }

        String v = this.getJSONObject("d").getString("obsWebSocketVersion");

        // Only the part before the first dot counts: "5.0.1" gives major 5 and returns true, while
        // "4.9.1" gives 4 and returns false.
        String[] versionSplit = v.split("\\.");
        if(versionSplit.length > 0) {
            try {
                // A non-numeric major part, as in "x.1" or an empty version string, makes parseInt
                // throw; the empty catch lets that fall through to false.
                int majorVersion = Integer.parseInt(versionSplit[0]);
                if(majorVersion > 4) {
                    return true;
                }
            } catch(Exception e) {}
        }

        return false;
    }

    public boolean isHeartbeat() {
        if(this.has("update-type") && this.getString("update-type").equalsIgnoreCase("Heartbeat")) {
            return true;
        }
        return false;
    }

    public boolean isSwitchScenes() {
        if(this.has("update-type") && this.getString("update-type").equalsIgnoreCase("SwitchScenes")) {
            return true;
        }
        return false;
    }

    public boolean isScenesChanged() {
        if (this.has("update-type") && this.getString("update-type").equalsIgnoreCase("ScenesChanged")) {
            return true;
        }
        return false;
    }

    public boolean isSourceVolumeChanged() {
        if (this.has("update-type") && this.getString("update-type").equalsIgnoreCase("SourceVolumeChanged")) {
            return true;
        }
        return false;
    }

    public boolean isSourceCreated() {
        if (this.has("update-type") && this.getString("update-type").equalsIgnoreCase("SourceCreated")) {
            return true;
        }
        return false;
    }

    public boolean isSourceDestroyed() {
        if (this.has("update-type") && this.getString("update-type").equalsIgnoreCase("SourceDestroyed")) {
            return true;
        }
        return false;
    }

    public boolean isSceneItemRemoved() {
        if (this.has("update-type") && this.getString("update-type").equalsIgnoreCase("SceneItemRemoved")) {
            return true;
        }
        return false;
    }

    public boolean isSceneItemAdded() {
        if (this.has("update-type") && this.getString("update-type").equalsIgnoreCase("SceneItemAdded")) {
            return true;
        }
        return false;
    }

    public boolean isSourceFilterAdded() {
        if (this.has("update-type") && this.getString("update-type").equalsIgnoreCase("SourceFilterAdded")) {
            return true;
        }
        return false;
    }

    public boolean isSourceFilterRemoved() {
        if (this.has("update-type") && this.getString("update-type").equalsIgnoreCase("SourceFilterRemoved")) {
            return true;
        }
        return false;
    }

    public boolean isRecordingStateChange() {
        // Folds the six recording lifecycle events into one test, so a caller that only refreshes
        // recording state can handle them in one branch.
        if (this.has("update-type") && (this.getString("update-type").equalsIgnoreCase("RecordingStarting")
                                        || this.getString("update-type").equalsIgnoreCase("RecordingStarted")
                                        || this.getString("update-type").equalsIgnoreCase("RecordingStopping")
                                        || this.getString("update-type").equalsIgnoreCase("RecordingStopped")
                                        || this.getString("update-type").equalsIgnoreCase("RecordingPaused")
                                        || this.getString("update-type").equalsIgnoreCase("RecordingResumed")
        )) {
            return true;
        }
        return false;
    }

    public boolean isStreamStateChange() {
        // Covers the four stream lifecycle events with a single test.
        if (this.has("update-type") && (this.getString("update-type").equalsIgnoreCase("StreamStarted")
                                        || this.getString("update-type").equalsIgnoreCase("StreamStarting")
                                        || this.getString("update-type").equalsIgnoreCase("StreamStopping")
                                        || this.getString("update-type").equalsIgnoreCase("StreamStopped")
        )) {
            return true;
        }
        return false;
    }

    public boolean isReplayStateChange() {
        // Covers the four replay lifecycle events with a single test.
        if (this.has("update-type") && (this.getString("update-type").equalsIgnoreCase("ReplayStarted")
                                        || this.getString("update-type").equalsIgnoreCase("ReplayStarting")
                                        || this.getString("update-type").equalsIgnoreCase("ReplayStopping")
                                        || this.getString("update-type").equalsIgnoreCase("ReplayStopped")
        )) {
            return true;
        }
        return false;
    }

    public boolean isSceneRenamed() {
        // Only a SourceRenamed event whose sourceType is "scene" and which carries both newName
        // and previousName qualifies; renames of any other source type return false.
        if (this.has("update-type")
                && this.getString("update-type").equalsIgnoreCase("SourceRenamed")
                && this.has("newName")
                && this.has("previousName")
                && this.has("sourceType")
                && this.getString("sourceType").equalsIgnoreCase("scene")
        ) {
            return true;
        }
        return false;
    }

    public boolean isPreviewSceneChanged() {
        if (this.has("update-type") && this.getString("update-type").equalsIgnoreCase("PreviewSceneChanged")) {
            return true;
        }
        return false;
    }

    public boolean isProfileListChanged() {
        if (this.has("update-type") && this.getString("update-type").equalsIgnoreCase("ProfileListChanged")) {
            return true;
        }
        return false;
    }

    public boolean isProfileChanged() {
        if (this.has("update-type") && this.getString("update-type").equalsIgnoreCase("ProfileChanged")) {
            return true;
        }
        return false;
    }

    public boolean isSceneCollectionChanged() {
        if (this.has("update-type") && this.getString("update-type").equalsIgnoreCase("SceneCollectionChanged")) {
            return true;
        }
        return false;
    }

    public boolean isSwitchTransition() {
        if (this.has("update-type") && this.getString("update-type").equalsIgnoreCase("SwitchTransition")) {
            return true;
        }
        return false;
    }

    public boolean isSourceFilterVisibilityChanged() {
        // Besides the event type the message must carry filterEnabled, sourceName and filterName,
        // so a handler can read them without further checks.
        if (this.has("update-type")
                && this.getString("update-type").equalsIgnoreCase("SourceFilterVisibilityChanged")
                && this.has("filterEnabled")
                && this.has("sourceName")
                && this.has("filterName")
        ) {
            return true;
        }
        return false;
    }

    public boolean isSceneItemVisibilityChanged() {
        if (this.has("update-type") && this.getString("update-type").equalsIgnoreCase("SceneItemVisibilityChanged")) {
            return true;
        }
        return false;
    }

    public boolean isSourceMuteStateChanged() {
        if (this.has("update-type") && this.getString("update-type").equalsIgnoreCase("SourceMuteStateChanged")) {
            return true;
        }
        return false;
    }

    public boolean isStreamStatus() {
        if (this.has("update-type") && this.getString("update-type").equalsIgnoreCase("StreamStatus")) {
            return true;
        }
        return false;
    }

    public boolean isRecordingStatus() {
        if (this.has("update-type") && this.getString("update-type").equalsIgnoreCase("RecordingStatus")) {
            return true;
        }
        return false;
    }

    public boolean isStudioModeSwitched() {
        if (this.has("update-type") && this.getString("update-type").equalsIgnoreCase("StudioModeSwitched")) {
            return true;
        }
        return false;
    }

    public boolean isError() {
        // isError and isOk both read the reply's "status"; a message with no status, such as an
        // event, is neither.
        if(this.has("status") && this.getString("status").equalsIgnoreCase("error")) {
            return true;
        }
        return false;
    }

    public boolean isOk() {
        if(this.has("status") && this.getString("status").equalsIgnoreCase("ok")) {
            return true;
        }
        return false;
    }

    /**
     * Returns the description of the occurred error as received from OBS.
     *
     * @return String. If the message does not include an error, this function will return an empty string.
     */
    public String getErrorMessage() {
        // When status is error but no error text came with it, a fixed fallback text is returned
        // so the caller still has something to show.
        if(this.has("status") && this.getString("status").equalsIgnoreCase("error")) {
            if(this.has("error")) {
                return this.getString("error");
            } else {
                return "General unknown error";
            }
        }
        return "";
    }

    public boolean isAuthRequired() {
        // Only tests that the key exists; its value, which may be false, is examined by
        // getAuthFailureCode.
        return this.has("authRequired");
    }

    /**
     * Maps the auth fields to a code: 90101 when challenge is missing, 90102 when salt is missing
     * (challenge is checked first), 90100 when both are present, and 90099 when authRequired is
     * false. getBoolean throws if authRequired is absent, so isAuthRequired should be checked
     * first.
     */
    public int getAuthFailureCode() {
        // auth required: check that challenge and salt are present
        if(this.getBoolean("authRequired")) {
            if (!this.has("challenge")) {
                return 90101;
            }

            if (!this.has("salt")) {
                return 90102;
            }

            return 90100;
        }

        return 90099;
    }

    public ObsRequest createAuthRequest() {
        // The secret is built in two rounds through ObsManager.sha256Base64: first the configured
        // password joined with the salt, then that result joined with the challenge. optString
        // hashes a missing salt or challenge as an empty string instead of throwing.
        String secret = ObsManager.sha256Base64(ObsManager.sha256Base64(Pref.getInstance().getObsWebsocketPassword() + this.optString("salt")) + this.optString("challenge"));

        ObsRequest req = new ObsRequest("Authenticate");
        // The secret goes out as the "auth" parameter; the request is returned for the caller to
        // send.
        req.put("auth", secret);

        return req;
    }

    /**
     * Returns an empty list when the reply has no "scenes" array. Each scene entry must have
     * "name" and "sources", otherwise getString or getJSONArray throws.
     */
    public ArrayList<SceneBase> getScenes() {
        ArrayList<SceneBase> scenes = new ArrayList<>();

        if(has("scenes")) {
            JSONArray json = getJSONArray("scenes");

            for (int i = 0; i < json.length(); i++) {
                // Entries are cast to JSONObject, so a non-object entry throws ClassCastException.
                JSONObject object = (JSONObject) json.get(i);

                JSONArray sources = object.getJSONArray("sources");

                ArrayList<String> sourceNames = new ArrayList<>();
                // collectSourceNames flattens sources nested in groups into this list, so group
                // members appear as if they sat directly in the scene.
                sourceNames.addAll(collectSourceNames(sources));

                // Each scene becomes an ObsSceneItemAction, the concrete SceneBase type used for
                // this list.
                SceneBase newScene = new ObsSceneItemAction();
                newScene.setName(object.getString("name"));
                newScene.setSourceNames(sourceNames);
                scenes.add(newScene);
            }
        }

        return scenes;
    }

    public String getCurrentScene() {
        // Returns "" instead of throwing when current-scene is absent.
        return this.optString("current-scene");
    }

    /**
     * Depth-first: a source's name is added before those of its group children, so a group G
     * holding A and B followed by C yields [G, A, B, C]. Recursion stops at sources that are not
     * of type "group" or have no groupChildren.
     */
    private ArrayList<String> collectSourceNames(JSONArray json) {
        ArrayList<String> sources = new ArrayList<>();

        for (int i = 0; i < json.length(); i++) {
            JSONObject source = json.getJSONObject(i);
            sources.add(source.getString("name"));

            if(source.has("type")) {
                // group set
                if(source.getString("type").equalsIgnoreCase("group")) {
                    if(source.has("groupChildren")) {
                        JSONArray groupChildren = source.getJSONArray("groupChildren");
                        sources.addAll(collectSourceNames(groupChildren));
                    }
                }
            }
        }

        return sources;
    }

    public ArrayList<ObsSource> getSources() {
        ArrayList<ObsSource> sources = new ArrayList<>();

        if(has("sources")) {
            JSONArray json = getJSONArray("sources");

            for (int i = 0; i < json.length(); i++) {
                JSONObject object = (JSONObject) json.get(i);

                // optString lets a source with a missing name, type or typeId still be listed,
                // with "" for that field.
                String name = object.optString("name");
                String type = object.optString("type");
                String typeId = object.optString("typeId");

                sources.add(new ObsSourceAction(name, type, typeId));
            }
        }

        return sources;
    }

    /**
     * The caller chooses through key which field of each profile entry holds the name; getString
     * throws if an entry lacks it. Unlike getScenes, a reply without "profiles" throws instead of
     * giving an empty list.
     */
    public ArrayList<ObsSourceItem> getProfiles(String key) {
        ArrayList<ObsSourceItem> profiles = new ArrayList<>();

        JSONArray json = getJSONArray("profiles");
        for (int i = 0; i < json.length(); i++) {
            JSONObject object = (JSONObject) json.get(i);

            profiles.add(new ObsSetProfileAction(object.getString(key)));
        }

        return profiles;
    }

    public ArrayList<ObsSceneCollectionBase> getSceneCollections() {
        ArrayList<ObsSceneCollectionBase> sceneCollections = new ArrayList<>();
        // Throws a JSONException when "scene-collections" is missing; each entry's name is read
        // from "sc-name".
        JSONArray json = getJSONArray("scene-collections");

        for (int i = 0; i < json.length(); i++) {
            sceneCollections.add(new ObsSetSceneCollectionAction(json.getJSONObject(i).getString("sc-name")));
        }

        return sceneCollections;
    }

    public ArrayList<String> getTransitionNames() {
        ArrayList<String> transitions = new ArrayList<>();
        // Throws when "transitions" is missing; each entry must have a "name".
        JSONArray json = getJSONArray("transitions");

        for (int i = 0; i < json.length(); i++) {
            JSONObject object = (JSONObject) json.get(i);
            String name = object.getString("name");

            transitions.add(name);
        }

        return transitions;
    }

    /**
     * Each filter is bound to the sourceName passed in, because entries in "filters" name only the
     * filter itself.
     */
    public ArrayList<SourceFilter> getFilters(String sourceName) {
        ArrayList<SourceFilter> filters = new ArrayList<>();
        JSONArray json = getJSONArray("filters");

        for (int i = 0; i < json.length(); i++) {
            JSONObject object = (JSONObject) json.get(i);
            String name = object.getString("name");
            boolean enabled = object.getBoolean("enabled");

            filters.add(new SourceFilter(name, sourceName));
        }

        return filters;
    }

    public ArrayList<String> getAudioSourceNames() {
        // Collects the names of up to six audio slots in fixed order, desktop-1, desktop-2, then
        // mic-1 to mic-4, skipping slots the message leaves out; a message with none gives an
        // empty list.
        ArrayList<String> audioSources = new ArrayList<>();

        // desktop 1
        if(has("desktop-1")) {
            audioSources.add(getString("desktop-1"));
        }

        // desktop 2
        if(has("desktop-2")) {
            audioSources.add(getString("desktop-2"));
        }

        // mic 1
        if(has("mic-1")) {
            audioSources.add(getString("mic-1"));
        }

        // mic 2
        if(has("mic-2")) {
            audioSources.add(getString("mic-2"));
        }

        // mic 3
        if(has("mic-3")) {
            audioSources.add(getString("mic-3"));
        }

        // mic 4
        if(has("mic-4")) {
            audioSources.add(getString("mic-4"));
        }

        return audioSources;
    }
}
