package app.hue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.core.controls.AppPaths;
import app.core.model4.StringMap;
import app.core.utilities.Pref;
import app.hue.action.HueLightOnOffAction;
import app.hue.action.HueSetSceneAction;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import javafx.application.Platform;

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
        AppPaths.dataFolder = dataDir.toString();
        // the values registry loads images, which needs the JavaFX toolkit the app always runs
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/tester/lights", exchange -> {
            if (exchange.getRequestMethod().equals("PUT")) {
                puts.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reply(exchange, "[{\"success\":{}}]");
            } else {
                reply(exchange, "{\"1\":{\"name\":\"Desk\",\"type\":\"Extended color light\"}}");
            }
        });
        server.createContext("/api/tester/groups", exchange -> {
            if (exchange.getRequestMethod().equals("PUT")) {
                puts.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reply(exchange, "[{\"success\":{}}]");
            } else {
                reply(exchange, "{\"4\":{\"name\":\"Office\",\"type\":\"Room\",\"lights\":[\"1\"]}}");
            }
        });
        server.createContext("/api/tester/scenes", exchange ->
                reply(exchange, "{\"abc\":{\"name\":\"Focus\",\"group\":\"4\"}}"));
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
}
