package app.resource.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.actions.Action2;
import app.core.controls.ActionFlowRunner;
import app.core.controls.AppPaths;
import app.core.model4.StringMap;
import app.core.state.AppStates;
import app.core.state.StateSystem;
import app.core.utilities.Pref;
import app.resource.tree.action.SceneSelectionAction;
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
}
