package app.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.core.controls.AppPaths;
import app.core.model4.StringMap;
import app.core.state.StateSystem;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import javafx.application.Platform;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A plug-in loaded from its entry.tp talks to a registration server over a local socket, as a
 * plug-in process would. The server gets a free port here, since the app's own port 12136 may be
 * taken on a shared machine.
 */
class PluginSystemTest {

    @TempDir
    static Path dataDir;

    static Plugin plugin;
    static RegistrationServer server;
    static int port;

    static final String ENTRY = new JSONObject()
            .put("sdk", 6).put("version", 3).put("name", "Demo").put("id", "demo.plugin")
            .put("categories", new org.json.JSONArray().put(new JSONObject()
                    .put("id", "demo.cat").put("name", "Demo")
                    .put("actions", new org.json.JSONArray().put(new JSONObject()
                            .put("id", "demo.act").put("name", "Say hello").put("prefix", "Demo")
                            .put("type", "communicate").put("format", "Say hello")))
                    .put("states", new org.json.JSONArray().put(new JSONObject()
                            .put("id", "demo.state").put("type", "text").put("desc", "Demo state").put("default", "start")))))
            .toString();

    @BeforeAll
    static void loadPlugin() throws Exception {
        AppPaths.dataFolder = dataDir.toString();
        // the values registry loads images, which needs the JavaFX toolkit the app always runs
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
        }
        Path folder = dataDir.resolve("plugins").resolve("demo");
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("entry.tp"), ENTRY);
        plugin = PluginManager.getInstance().loadPlugin(folder.toFile(), null, null);
        try (java.net.ServerSocket probe = new java.net.ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        server = new RegistrationServer(port);
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.shutdown();
    }

    private static Socket connect() throws Exception {
        long until = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                Socket s = new Socket("127.0.0.1", port);
                s.setSoTimeout(3000);
                return s;
            } catch (Exception ex) {
                if (System.currentTimeMillis() > until) throw ex;
                Thread.sleep(100);
            }
        }
    }

    private static void send(Socket s, JSONObject message) throws Exception {
        OutputStream out = s.getOutputStream();
        out.write((message.toString() + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static BufferedReader reader(Socket s) throws Exception {
        return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
    }

    private static Object waitForState(String id, Object expected) throws Exception {
        long until = System.currentTimeMillis() + 5000;
        Object value = StateSystem.getInstance().getState(id).getValue();
        while (!expected.equals(value) && System.currentTimeMillis() < until) {
            Thread.sleep(50);
            value = StateSystem.getInstance().getState(id).getValue();
        }
        return value;
    }

    @Test
    void pairedPluginGetsInfoAndUpdatesItsState() throws Exception {
        assertNotNull(plugin);
        try (Socket s = connect()) {
            BufferedReader in = reader(s);
            send(s, new JSONObject().put("type", "pair").put("id", "demo.plugin"));
            JSONObject info = new JSONObject(in.readLine());
            assertEquals("info", info.getString("type"));
            assertEquals("paired", info.getString("status"));
            assertEquals(3, info.getInt("pluginVersion"));

            send(s, new JSONObject().put("type", "stateUpdate").put("id", "demo.state").put("value", "hello"));
            assertEquals("hello", waitForState("demo.state", "hello"));
        }
    }

    @Test
    void unpairedConnectionCannotChangeStates() throws Exception {
        try (Socket s = connect()) {
            send(s, new JSONObject().put("type", "stateUpdate").put("id", "demo.state").put("value", "intruder"));
            Thread.sleep(500);
            assertNotEquals("intruder", StateSystem.getInstance().getState("demo.state").getValue());
        }
    }

    @Test
    void pluginActionsAndEventsNeedTheProUpgrade() throws Exception {
        PluginAction action = plugin.getCategories().get(0).getActions().get(0);
        try (Socket s = connect()) {
            BufferedReader in = reader(s);
            send(s, new JSONObject().put("type", "pair").put("id", "demo.plugin"));
            in.readLine();
            action.execute(new StringMap());
            assertThrows(SocketTimeoutException.class, in::readLine);
        }

        PluginEventAction event = new PluginEventAction();
        event.setId("demo.ev");
        assertEquals(2, event.runAction(new app.plugin.model.PluginEvent("demo.ev", new StringMap()), null, 0, 0, new StringMap(), null));
    }

    @Test
    void eventsWithAnUnknownTypeAreRejected() {
        JSONObject event = new JSONObject().put("id", "demo.ev").put("name", "Ev").put("format", "When $val")
                .put("type", "bogus").put("valueType", "text").put("valueStateId", "demo.state");
        assertNull(PluginEventAction.fromJson(event, plugin, plugin.getCategories().get(0)));
        event.put("type", "communicate");
        assertNotNull(PluginEventAction.fromJson(event, plugin, plugin.getCategories().get(0)));
    }
}
