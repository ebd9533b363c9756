package app.resource.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.actions.Action2;
import app.core.controls.ActionFlowRunner;
import app.core.controls.AppPaths;
import app.core.model4.StringMap;
import app.core.state.AppStates;
import app.core.state.StateSystem;
import app.core.state.event.StateChangeEvent;
import app.core.utilities.Pref;
import app.resource.tree.action.ReplayBufferAction;
import app.resource.tree.action.SceneSelectionAction;
import app.resource.tree.action.SourceMuteAction;
import app.resource.tree.action.SourceVisibilityAction;
import app.resource.tree.action.StartRecordingAction;
import app.resource.tree.action.StartStreamingAction;
import app.resource.tree.action.StudioModeAction;
import app.scene.model.trigger.SceneCollectionTrigger;
import app.util.StateManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Streamlabs Desktop as the app reaches it: JSON-RPC lines on this machine's port 28194, here
 * answered by the test in place of Streamlabs.
 */
class StreamlabsConnectionTest {

    @TempDir
    static Path dataDir;

    private boolean savedEnabled;

    @BeforeEach
    void keepEnabledFlag() {
        AppPaths.dataFolder = dataDir.toString();
        savedEnabled = Pref.getInstance().isSlobsEnabled();
    }

    /** Connecting marks Streamlabs as set up in the user's preferences; that stays with this test. */
    @AfterEach
    void restoreEnabledFlag() {
        Pref.getInstance().setSlobsEnabled(savedEnabled);
    }

    private static JSONObject readUntil(BufferedReader in, String method) throws Exception {
        String line;
        while ((line = in.readLine()) != null) {
            JSONObject request = new JSONObject(line);
            if (method.equals(request.optString("method"))) {
                return request;
            }
        }
        throw new AssertionError("connection closed before " + method);
    }

    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(50);
        }
    }

    private static Object stateValue(String id) {
        return StateSystem.getInstance().getState(id) == null ? null : StateSystem.getInstance().getState(id).getValue();
    }

    private static void run(Action2 action) {
        new ActionFlowRunner(new ArrayList<>(List.<Action2>of(action)), "test", null, false, "test", new StringMap(), null, "test").run();
    }

    private static void assertRequest(BufferedReader in, String method, String resource, Object arg) throws Exception {
        JSONObject request = new JSONObject(in.readLine());
        assertEquals(method, request.getString("method"));
        JSONObject params = request.getJSONObject("params");
        assertEquals(resource, params.getString("resource"));
        if (arg != null) {
            assertEquals(arg, params.getJSONArray("args").get(0));
        }
    }

    @Test
    void loadsScenesSwitchesTheSceneAndFollowsItsEvents() throws Exception {
        AppPaths.dataFolder = dataDir.toString();
        try (ServerSocket server = new ServerSocket(28194, 5, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(20000);
            StreamlabsController controller = StreamlabsController.getInstance();
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(20000);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);

                JSONObject getScenes = readUntil(in, "getScenes");
                assertEquals("ScenesService", getScenes.getJSONObject("params").getString("resource"));
                out.println(new JSONObject().put("jsonrpc", "2.0").put("id", getScenes.getInt("id")).put("result", new JSONArray()
                        .put(new JSONObject().put("id", "scene_a").put("name", "Intro").put("_type", "SUBITEM").put("nodes", new JSONArray()))
                        .put(new JSONObject().put("id", "scene_b").put("name", "Live").put("_type", "SUBITEM").put("nodes", new JSONArray()))));
                await(() -> controller.getSceneNames().contains("Live"));

                SceneSelectionAction action = new SceneSelectionAction();
                action.loadJson(new JSONObject().put("KEY_TYPE", "SLOBS_SCENE_SELECTION_ACTION")
                        .put("KEY_SCENE_VALUE", controller.getSceneByName("Live").toJson()).toString());
                new ActionFlowRunner(new ArrayList<>(List.<Action2>of(action)), "test", null, false, "test", new StringMap(), null, "test").run();

                JSONObject switchRequest = readUntil(in, "makeSceneActive");
                assertEquals("ScenesService", switchRequest.getJSONObject("params").getString("resource"));
                assertEquals("scene_b", switchRequest.getJSONObject("params").getJSONArray("args").getString(0));

                out.println(new JSONObject().put("jsonrpc", "2.0").put("result", new JSONObject().put("_type", "EVENT")
                        .put("resourceId", "ScenesService.sceneSwitched").put("data", new JSONObject().put("id", "scene_b").put("name", "Live"))));
                await(() -> "Live".equals(StateManager.getInstance().getState("STATE_ID_ON_SLOBS_SCENE_CHANGED")));

                out.println(new JSONObject().put("jsonrpc", "2.0").put("result", new JSONObject().put("_type", "EVENT")
                        .put("resourceId", "StreamingService.streamingStatusChange").put("data", "reconnecting")));
                await(() -> StateSystem.getInstance().getState(AppStates.slobsStreamingState.id) != null);
                assertTrue(controller.isStreaming());
            }
        }
    }

    /** The source, audio, recording, streaming, replay and studio actions each send their own request. */
    @Test
    void sendsTheRequestsOfTheOtherActions() throws Exception {
        // the actions' editor fields are JavaFX controls
        try {
            javafx.application.Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
        }
        try (ServerSocket server = new ServerSocket(28194, 5, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(20000);
            StreamlabsController controller = StreamlabsController.getInstance();
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(20000);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);

                int modelId = readUntil(in, "getModel").getInt("id");
                readUntil(in, "collections");
                out.println(new JSONObject().put("jsonrpc", "2.0").put("id", StreamlabsController.SCENES_REQUEST_ID).put("result", new JSONArray()
                        .put(new JSONObject().put("id", "scene_c").put("name", "Cams").put("nodes", new JSONArray()
                                .put(new JSONObject().put("id", "item_1").put("sceneItemId", "item_1").put("name", "Cam")
                                        .put("resourceId", "SceneItem[\"scene_c\",\"item_1\"]").put("visible", true).put("locked", false))))));
                out.println(new JSONObject().put("jsonrpc", "2.0").put("id", StreamlabsController.AUDIO_SOURCES_REQUEST_ID).put("result", new JSONArray()
                        .put(new JSONObject().put("id", "mic").put("name", "Mic").put("resourceId", "AudioSource[\"mic\"]"))));
                out.println(new JSONObject().put("jsonrpc", "2.0").put("id", modelId).put("result", new JSONObject()
                        .put("streamingStatus", "live").put("recordingStatus", "offline").put("replayBufferStatus", "offline")));
                await(() -> controller.getSceneByName("Cams") != null && !controller.getAudioSources().isEmpty()
                        && "offline".equals(stateValue(AppStates.slobsRecordingState.id)));
                assertEquals("Shown", stateValue(AppStates.slobsSourceVisibility.id + "item_1"));

                // toggle hides the visible item
                SourceVisibilityAction visibility = new SourceVisibilityAction();
                visibility.loadJson(new JSONObject().put("KEY_SCENE_VALUE", "Cams").put("KEY_SOURCE_VALUE", "Cam")
                        .put("KEY_ITEM_ID_VALUE", "item_1").put("AT", 3).toString());
                run(visibility);
                assertRequest(in, "setVisibility", "SceneItem[\"scene_c\",\"item_1\"]", false);

                SourceMuteAction mute = new SourceMuteAction();
                mute.loadJson(new JSONObject().put("KEY_SOURCE", controller.getAudioSources().get(0).toJson()).put("KEY_STATE", 1).toString());
                run(mute);
                assertRequest(in, "setMuted", "AudioSource[\"mic\"]", true);

                // starting is only sent while not yet recording / streaming
                StartRecordingAction recording = new StartRecordingAction();
                recording.setAction(1);
                run(recording);
                StartStreamingAction streaming = new StartStreamingAction();
                streaming.setAction(1);
                run(streaming);
                ReplayBufferAction replay = new ReplayBufferAction();
                replay.setAction(3);
                run(replay);
                StudioModeAction studio = new StudioModeAction();
                studio.setMode(1);
                run(studio);
                assertRequest(in, "toggleRecording", "StreamingService", null);
                assertRequest(in, "saveReplay", "StreamingService", null);
                assertRequest(in, "enableStudioMode", "TransitionsService", null);

                out.println(new JSONObject().put("jsonrpc", "2.0").put("result", new JSONObject().put("_type", "EVENT")
                        .put("resourceId", "ScenesService.itemUpdated").put("data", new JSONObject().put("id", "item_1").put("visible", false))));
                await(() -> "Hidden".equals(stateValue(AppStates.slobsSourceVisibility.id + "item_1")));
            }
        }
    }

    /** A scene collection trigger just added, with no collection chosen yet. */
    @Test
    void triggerWithNoCollectionIgnoresChangesAndSaves() {
        SceneCollectionTrigger trigger = new SceneCollectionTrigger();

        assertEquals(2, trigger.runAction(new StateChangeEvent("STATE_ID_ON_SLOBS_SCENE_COLLECTION_CHANGED", "Main"), null, 0, 0, null, null));
        assertFalse(trigger.toJson().has("KEY_SCENE_NAME"));
    }
}
