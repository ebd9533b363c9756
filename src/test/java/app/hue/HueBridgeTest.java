package app.hue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.action.ButtonPress;
import app.core.model4.StringMap;
import app.core.utilities.Pref;
import app.hue.action.HueAlertAction;
import app.hue.action.HueChangeBrightnessAction;
import app.hue.action.HueColorAction;
import app.hue.action.HueColorTempAction;
import app.hue.action.HueColorTempAction2;
import app.hue.action.HueEffectAction;
import app.hue.action.HueLightOnOffAction;
import app.hue.action.HueRestoreStateFromValueAction;
import app.hue.action.HueSetBrightnessAction;
import app.hue.action.HueSetSceneAction;
import app.hue.action.HueStoreCurrentStateAction;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Hue actions against a bridge stand-in served on this machine; the bridge address comes from the
 * stored bridge preference.
 */
class HueBridgeTest {

    @TempDir
    static Path dataDir;

    static HttpServer server;
    static String bridgeIp;
    static String savedBridges;
    static boolean savedConfigured;
    static final List<String> puts = new CopyOnWriteArrayList<>();

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    @BeforeAll
    static void startBridge() throws Exception {
        ButtonPress.startApp(dataDir);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/tester/lights", exchange -> {
            if (exchange.getRequestMethod().equals("PUT")) {
                puts.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reply(exchange, "[{\"success\":{}}]");
            } else if (exchange.getRequestURI().getPath().endsWith("/lights/1")) {
                reply(exchange, "{\"name\":\"Desk\",\"state\":{\"on\":true,\"bri\":200,\"hue\":1000,\"sat\":150,\"ct\":300}}");
            } else if (exchange.getRequestURI().getPath().endsWith("/lights/2")) {
                // a plug: on/off only, no brightness
                reply(exchange, "{\"name\":\"Plug\",\"state\":{\"on\":false,\"reachable\":true}}");
            } else {
                reply(exchange, "{\"1\":{\"name\":\"Desk\",\"type\":\"Extended color light\"}}");
            }
        });
        server.createContext("/api/tester/groups", exchange -> {
            if (exchange.getRequestMethod().equals("PUT")) {
                puts.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reply(exchange, "[{\"success\":{}}]");
            } else if (exchange.getRequestURI().getPath().endsWith("/groups/4")) {
                reply(exchange, "{\"name\":\"Office\",\"type\":\"Room\",\"lights\":[\"1\"]}");
            } else if (exchange.getRequestURI().getPath().endsWith("/groups/6")) {
                reply(exchange, "{\"name\":\"Hall\",\"type\":\"Room\",\"lights\":[\"2\"]}");
            } else {
                reply(exchange, "{\"4\":{\"name\":\"Office\",\"type\":\"Room\",\"lights\":[\"1\"]}}");
            }
        });
        server.createContext("/api/tester/scenes", exchange ->
                reply(exchange, "{\"abc\":{\"name\":\"Focus\",\"group\":\"4\"}}"));
        // a bridge answers a user it does not know (e.g. one removed in its app) with a list of errors
        server.createContext("/api/stranger", exchange ->
                reply(exchange, "[{\"error\":{\"type\":1,\"address\":\"/\",\"description\":\"unauthorized user\"}}]"));
        server.start();
        bridgeIp = "127.0.0.1:" + server.getAddress().getPort();
        savedBridges = Pref.getInstance().getPhilipsHueConnectedBridges();
        savedConfigured = Pref.getInstance().isPhilipsHueConfigured();
        Pref.getInstance().setPhilipsHueConnectedBridges(bridgeIp + "*tester");
        BridgeManager.reloadBridges();
    }

    @AfterAll
    static void stopBridge() {
        Pref.getInstance().setPhilipsHueConnectedBridges(savedBridges);
        Pref.getInstance().setPhilipsHueConfigured(savedConfigured);
        server.stop(0);
    }

    @Test
    void bridgeResourcesAreLoadedFromTheBridge() {
        Bridge bridge = BridgeManager.findBridge(bridgeIp);
        assertEquals("Desk", bridge.getLights().get(0).name);
        assertEquals("Office", bridge.getRooms().get(0).name);
        assertEquals("Focus", bridge.getScenesInGroup("4").get(0).toString());
    }

    @Test
    void bridgeThatRefusesTheUserIsLoadedWithoutResources() {
        try {
            Pref.getInstance().setPhilipsHueConnectedBridges(bridgeIp + "*stranger");
            BridgeManager.reloadBridges();
            assertEquals(0, BridgeManager.findBridge(bridgeIp).getLights().size());
        } finally {
            Pref.getInstance().setPhilipsHueConnectedBridges(bridgeIp + "*tester");
            BridgeManager.reloadBridges();
        }
    }

    @Test
    void lightOnOffActionPutsTheLightState() {
        puts.clear();
        HueLightOnOffAction action = new HueLightOnOffAction();
        action.loadJson(new JSONObject().put("KEY_TYPE", "HUE_LIGHT_ON_OFF_ACTION").put("KEY_LIGHT_ID_VALUE", "1")
                .put("KEY_LIGHT_SOURCE_TYPE_VALUE", 1).put("KEY_LIGHT_STATE_VALUE", true).put("kB", bridgeIp).toString());
        action.execute(new StringMap());
        assertEquals(List.of("/api/tester/lights/1/state {\"on\":true}"), puts);
    }

    @Test
    void sceneActionRecallsTheSceneOnItsGroup() {
        puts.clear();
        HueSetSceneAction action = new HueSetSceneAction();
        action.loadJson(new JSONObject().put("KEY_TYPE", "HUE_LIGHT_SCENE_ACTION").put("KEY_LIGHT_ID_VALUE", "4")
                .put("KEY_LIGHT_SOURCE_TYPE_VALUE", 2).put("kB", bridgeIp)
                .put("kScene", new JSONObject().put("id", "abc").put("name", "Focus").put("groupId", "4")).toString());
        action.execute(new StringMap());
        assertEquals(List.of("/api/tester/groups/4/action {\"scene\":\"abc\"}"), puts);
    }

    @Test
    void lightStateActionsSendTheHueFields() {
        puts.clear();
        run(new HueColorAction(), new JSONObject().put("KEY_LIGHT_COLOR_VALUE", 0x00FF00).put("kTT", "400")
                .put("KEY_LIGHT_ID_VALUE", "4").put("KEY_LIGHT_SOURCE_TYPE_VALUE", 2));
        run(new HueColorTempAction2(), new JSONObject().put("KEY_BRIGHTNESS_CHANGE_VALUE", 4000)
                .put("KEY_LIGHT_ID_VALUE", "1").put("KEY_LIGHT_SOURCE_TYPE_VALUE", 1));
        run(new HueColorTempAction(), new JSONObject().put("KEY_BRIGHTNESS_CHANGE_VALUE", -500)
                .put("KEY_LIGHT_ID_VALUE", "1").put("KEY_LIGHT_SOURCE_TYPE_VALUE", 1));
        run(new HueSetBrightnessAction(), new JSONObject().put("KEY_BRIGHTNESS_CHANGE_VALUE", 50)
                .put("KEY_LIGHT_ID_VALUE", "5").put("KEY_LIGHT_SOURCE_TYPE_VALUE", 3));
        run(new HueChangeBrightnessAction(), new JSONObject().put("KEY_BRIGHTNESS_CHANGE_VALUE", 10)
                .put("KEY_LIGHT_ID_VALUE", "1").put("KEY_LIGHT_SOURCE_TYPE_VALUE", 1));
        run(new HueEffectAction(), new JSONObject().put("KEY_LIGHT_STATE_VALUE", "Colorloop")
                .put("KEY_LIGHT_ID_VALUE", "1").put("KEY_LIGHT_SOURCE_TYPE_VALUE", 1));
        run(new HueAlertAction(), new JSONObject().put("KEY_LIGHT_STATE_VALUE", "Active")
                .put("KEY_LIGHT_ID_VALUE", "1").put("KEY_LIGHT_SOURCE_TYPE_VALUE", 1));

        assertPut(0, "/api/tester/groups/4/action", Map.of("on", true, "hue", 21840, "sat", 254, "bri", 254, "transitiontime", 4));
        assertPut(1, "/api/tester/lights/1/state", Map.of("on", true, "ct", 250));
        assertPut(2, "/api/tester/lights/1/state", Map.of("ct_inc", -38));
        assertPut(3, "/api/tester/groups/5/action", Map.of("bri", 127));
        assertPut(4, "/api/tester/lights/1/state", Map.of("bri_inc", 25));
        assertPut(5, "/api/tester/lights/1/state", Map.of("effect", "colorloop"));
        assertPut(6, "/api/tester/lights/1/state", Map.of("alert", "select"));
    }

    @Test
    void colorTransitionTimeTakesAValueFromTheEditorField() {
        puts.clear();
        HueColorAction action = new HueColorAction();
        action.loadJson(new JSONObject().put("KEY_LIGHT_COLOR_VALUE", 0xFF0000).put("kTT", "$local{fade}")
                .put("KEY_LIGHT_ID_VALUE", "1").put("KEY_LIGHT_SOURCE_TYPE_VALUE", 1).put("kB", bridgeIp).toString());
        StringMap run = new StringMap();
        run.put("fade", "1000");
        action.execute(run);
        assertEquals(10, new JSONObject(puts.get(0).split(" ", 2)[1]).getInt("transitiontime"));
    }

    @Test
    void storedLightStateIsRestoredFromTheValue() {
        puts.clear();
        JSONObject value = new JSONObject().put("kS1", new JSONObject().put("STATE_ID", "$local{snapshot}")
                .put("STATE_PRETTY_NAME", "snapshot").put("STATE_DEFAULT_VALUE", "").toString())
                .put("kSOi", "1").put("kST", 1).put("kB", bridgeIp).put("kTT", "200");
        storeThenRestore(value);
        // ct is stored but only on, bri, hue and sat go back with the transition time
        assertPut(0, "/api/tester/lights/1/state", Map.of("on", true, "bri", 200, "hue", 1000, "sat", 150, "transitiontime", 2));

        // a room is stored light by light and restored to each of its lights
        value.put("kSOi", "4").put("kST", 2);
        storeThenRestore(value);
        assertPut(1, "/api/tester/lights/1/state", Map.of("on", true, "bri", 200, "hue", 1000, "sat", 150, "transitiontime", 2));
    }

    @Test
    void roomWithAPlugIsStoredAndRestoredWithoutBrightness() {
        puts.clear();
        JSONObject value = new JSONObject().put("kS1", new JSONObject().put("STATE_ID", "$local{hall}")
                .put("STATE_PRETTY_NAME", "hall").put("STATE_DEFAULT_VALUE", "").toString())
                .put("kSOi", "6").put("kST", 2).put("kB", bridgeIp).put("kTT", "200");
        storeThenRestore(value);
        assertPut(0, "/api/tester/lights/2/state", Map.of("on", false, "transitiontime", 2));
    }

    /** Stores the light or room state into the value, then restores it from there, in one run. */
    private static void storeThenRestore(JSONObject value) {
        StringMap run = new StringMap();
        HueStoreCurrentStateAction store = new HueStoreCurrentStateAction();
        store.loadJson(value.toString());
        store.execute(run);
        HueRestoreStateFromValueAction restore = new HueRestoreStateFromValueAction();
        restore.loadJson(value.toString());
        restore.execute(run);
    }

    @Test
    @SuppressWarnings("unchecked")
    void alertAndEffectKeepTheLightPickedInTheEditor() throws Exception {
        for (app.core.actions.Action2 action : List.of(new HueAlertAction(), new HueEffectAction())) {
            action.loadJson(new JSONObject().put("kB", bridgeIp).toString());
            CompletableFuture<Void> picked = new CompletableFuture<>();
            Platform.runLater(() -> {
                try {
                    // the row's fourth box lists the lights; a pick there fires its action
                    HBox row = (HBox) action.createLabelPane(0, 0, 0, 0, 0);
                    ComboBox<String> lights = (ComboBox<String>) ((StackPane) row.getChildren().get(3)).getChildren().get(0);
                    lights.setValue("Desk");
                    lights.getOnAction().handle(new ActionEvent());
                    picked.complete(null);
                } catch (Throwable t) {
                    picked.completeExceptionally(t);
                }
            });
            picked.get(10, TimeUnit.SECONDS);
            assertEquals("1", action.toJson().getString("KEY_LIGHT_ID_VALUE"));
            assertEquals("Desk", action.toJson().getString("KEY_LIGHT_NAME_VALUE"));
        }
    }

    private static void run(app.core.actions.Action2 action, JSONObject json) {
        action.loadJson(json.put("kB", bridgeIp).toString());
        action.execute(new StringMap());
    }

    private static void assertPut(int index, String path, Map<String, Object> body) {
        String[] put = puts.get(index).split(" ", 2);
        assertEquals(path, put[0]);
        assertEquals(body, new JSONObject(put[1]).toMap());
    }
}
