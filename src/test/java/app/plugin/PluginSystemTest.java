package app.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.action.ButtonPress;
import app.action.writetofile.WriteToFileAction;
import app.core.actions.Action;
import app.core.actions.ActionBuilder;
import app.core.connection.ClientConnection;
import app.core.connection.ConnectionManager;
import app.core.connection.ConnectionTransport;
import app.core.model4.StringMap;
import app.core.state.StateSystem;
import app.core.utilities.Pref;
import app.event.GlobalEvent;
import app.event.EventManager;
import app.frames.Messages;
import app.settings.pages.PluginSettingsPage;
import app.util.StateManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * A plug-in loaded from its entry.tp talks to a registration server over a local socket, as a
 * plug-in process would. The server gets a free port here, since the app's own port 12136 may be
 * taken on a shared machine. Plug-in actions and events are a Pro feature: the first test runs
 * without any device, the later ones with a device that reports Pro.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PluginSystemTest {

    @TempDir
    static Path dataDir;

    static Plugin plugin;
    static RegistrationServer server;
    static int port;

    static final String ENTRY = new JSONObject()
            .put("sdk", 6).put("version", 3).put("name", "Demo").put("id", "demo.plugin")
            .put("plugin_start_cmd_linux", "sh %TP_PLUGIN_FOLDER%demo/start.sh")
            .put("settings", new org.json.JSONArray().put(new JSONObject()
                    .put("name", "Token").put("type", "text").put("default", "none").put("readOnly", true)))
            .put("categories", new org.json.JSONArray().put(new JSONObject()
                    .put("id", "demo.cat").put("name", "Demo")
                    .put("actions", new org.json.JSONArray().put(new JSONObject()
                            .put("id", "demo.act").put("name", "Say hello").put("prefix", "Demo")
                            .put("type", "communicate").put("format", "Say hello"))
                            .put(new JSONObject()
                            .put("id", "demo.say").put("name", "Say").put("prefix", "Demo")
                            .put("type", "communicate").put("format", "Say {$demo.text$}")
                            .put("data", new org.json.JSONArray().put(new JSONObject()
                                    .put("id", "demo.text").put("type", "text").put("label", "Text").put("default", "hi"))))
                            .put(new JSONObject()
                            .put("id", "demo.pick").put("name", "Pick").put("prefix", "Demo")
                            .put("type", "communicate").put("format", "Pick {$demo.list$}")
                            .put("data", new org.json.JSONArray().put(new JSONObject()
                                    .put("id", "demo.list").put("type", "choice").put("label", "List").put("default", "a")
                                    .put("valueChoices", new org.json.JSONArray().put("a").put("b")))))
                            .put(new JSONObject()
                            .put("id", "demo.bare").put("name", "Bare").put("prefix", "Demo").put("type", "communicate")
                            .put("format", "Bare").put("description", "No data").put("tryInline", true)))
                    .put("states", new org.json.JSONArray().put(new JSONObject()
                            .put("id", "demo.state").put("type", "text").put("desc", "Demo state").put("default", "start")))))
            .toString();

    @BeforeAll
    static void loadPlugin() throws Exception {
        ButtonPress.startApp(dataDir);
        Pref.getInstance().clearPluginSettings("Demo");
        Path folder = dataDir.resolve("plugins").resolve("demo");
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("entry.tp"), ENTRY);
        // the plug-in process: a script that leaves a mark in its own folder, its working directory
        Files.writeString(folder.resolve("start.sh"), "echo started > started.txt\n");
        PluginManager.getInstance().loadPlugins();
        plugin = PluginManager.getInstance().getPluginById("demo.plugin");
        try (java.net.ServerSocket probe = new java.net.ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        server = new RegistrationServer(port);
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.shutdown();
        PluginManager.getInstance().stopCommunicationServer();
        Pref.getInstance().clearPluginSettings("Demo");
    }

    /** A connected device that reports the Pro upgrade (this test's own report). */
    static void connectProDevice() {
        if (ConnectionManager.getInstance().isAuthorized()) return;
        ClientConnection proDevice = new ClientConnection(null, ConnectionTransport.WIFI) {
            @Override
            public boolean isBasePaid() {
                return true;
            }
        };
        proDevice.setState(3);
        ConnectionManager.getInstance().getConnections().add(proDevice);
        ConnectionManager.getInstance().updateConnectionState();
    }

    private static JSONObject pair(Socket s, BufferedReader in) throws Exception {
        send(s, new JSONObject().put("type", "pair").put("id", "demo.plugin"));
        return new JSONObject(in.readLine());
    }

    private static <T> T onFx(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<>(job);
        Platform.runLater(task);
        return task.get(5, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    private static ComboBox<String> findCombo(Node node) {
        if (node instanceof ComboBox) return (ComboBox<String>) node;
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                ComboBox<String> found = findCombo(child);
                if (found != null) return found;
            }
        }
        return null;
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
    @Order(2)
    void pairedPluginGetsInfoAndUpdatesItsState() throws Exception {
        assertNotNull(plugin);
        try (Socket s = connect()) {
            BufferedReader in = reader(s);
            send(s, new JSONObject().put("type", "pair").put("id", "demo.plugin"));
            JSONObject info = new JSONObject(in.readLine());
            assertEquals("info", info.getString("type"));
            assertEquals("paired", info.getString("status"));
            assertEquals(3, info.getInt("pluginVersion"));
            assertEquals("none", info.getJSONArray("settings").getJSONObject(0).getString("Token"));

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
    void stateUpdateWithANumberLeavesTheState() throws Exception {
        try (Socket s = connect()) {
            BufferedReader in = reader(s);
            pair(s, in);
            send(s, new JSONObject().put("type", "stateUpdate").put("id", "demo.state").put("value", "kept"));
            assertEquals("kept", waitForState("demo.state", "kept"));
            send(s, new JSONObject().put("type", "stateUpdate").put("id", "demo.state").put("value", 5));
            Thread.sleep(500);
            assertEquals("kept", StateSystem.getInstance().getState("demo.state").getValue());
        }
    }

    @Test
    @Order(1)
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

    @Test
    void actionWithAnUnknownSubCategoryIsStillCreated() {
        JSONObject action = new JSONObject().put("id", "demo.sub").put("name", "Sub").put("prefix", "Demo")
                .put("type", "communicate").put("format", "Sub").put("subCategoryId", "demo.nosuch");
        assertNotNull(PluginAction.create(app.util.LocalizedJson.fromJsonObject(action), plugin, plugin.getCategories().get(0), null, null, false));
    }

    @Test
    void loadedFromTheDataFolderAndStartedWithItsCommand() throws Exception {
        assertNotNull(plugin);
        Path mark = dataDir.resolve("plugins").resolve("demo").resolve("started.txt");
        for (int i = 0; i < 100 && !Files.exists(mark); i++) {
            Thread.sleep(50);
        }
        assertEquals("started", Files.readString(mark).trim());
    }

    @Test
    void buttonPressSendsTheActionWithItsData() throws Exception {
        connectProDevice();
        PluginAction say = plugin.getCategories().get(0).getActions().get(1);
        try (Socket s = connect()) {
            BufferedReader in = reader(s);
            pair(s, in);
            ButtonPress.run(new StringMap(), say);
            JSONObject action = new JSONObject(in.readLine());
            assertEquals("action", action.getString("type"));
            assertEquals("demo.say", action.getString("actionId"));
            assertEquals("hi", action.getJSONArray("data").getJSONObject(0).getString("value"));
        }
    }

    @Test
    void createdStateIsReadByItsPlaceholder() throws Exception {
        try (Socket s = connect()) {
            BufferedReader in = reader(s);
            pair(s, in);
            send(s, new JSONObject().put("type", "createState").put("id", "demo.made").put("desc", "Made").put("defaultValue", "first"));
            for (int i = 0; i < 100 && StateSystem.getInstance().getState("demo.made") == null; i++) {
                Thread.sleep(50);
            }
            assertEquals("Made: first", StateManager.resolvePlaceholders("Made: ${value:demo.made}", new StringMap()));
        }
    }

    @Test
    void triggeredEventRunsItsFlow() throws Exception {
        connectProDevice();
        Path out = dataDir.resolve("event.txt");
        Files.writeString(out, "");
        PluginEventAction trigger = new PluginEventAction();
        trigger.setId("demo.ev");
        WriteToFileAction write = new WriteToFileAction();
        write.loadJson(new JSONObject().put("KEY_TYPE", "WRITE_TO_FILE").put("KEY_FP", out.toString()).put("KEY_TV", "fired").toString());
        EventManager.getInstance().addFolder("", "Plugins");
        EventManager.getInstance().insertEvent(new GlobalEvent(4712, "Demo event", trigger, new ArrayList<>(List.of(write)), new ArrayList<>()), "/Plugins");
        try (Socket s = connect()) {
            BufferedReader in = reader(s);
            pair(s, in);
            send(s, new JSONObject().put("type", "triggerEvent").put("eventId", "demo.ev"));
            for (int i = 0; i < 100 && !"fired".equals(Files.readString(out)); i++) {
                Thread.sleep(50);
            }
            assertEquals("fired", Files.readString(out));
        }
    }

    @Test
    void settingUpdateIsSavedAndSentBack() throws Exception {
        try (Socket s = connect()) {
            BufferedReader in = reader(s);
            pair(s, in);
            send(s, new JSONObject().put("type", "settingUpdate").put("name", "Token").put("value", "abc"));
            JSONObject settings = new JSONObject(in.readLine());
            assertEquals("settings", settings.getString("type"));
            assertEquals("abc", settings.getJSONArray("values").getJSONObject(0).getString("Token"));
            assertEquals("abc", Pref.getInstance().getPreference("Demo", "Token", null));
        }
    }

    @Test
    void choiceChangeReachesThePluginAndItsAnswerFillsThatActionOnly() throws Exception {
        PluginAction pick = plugin.getCategories().get(0).getActions().get(2);
        // the editor shows the action in a window; its choice box fires on a change once skinned
        ComboBox<String> box = onFx(() -> {
            Parent editor = pick.buildLayout(0, 0, 0, 0, 0);
            new Scene(editor).getRoot().applyCss();
            return findCombo(editor);
        });
        try (Socket s = connect()) {
            BufferedReader in = reader(s);
            pair(s, in);
            onFx(() -> { box.setValue("b"); return null; });
            JSONObject change = new JSONObject(in.readLine());
            assertEquals("listChange", change.getString("type"));
            assertEquals("demo.list", change.getString("listId"));
            assertEquals("b", change.getString("value"));

            JSONObject update = new JSONObject().put("type", "choiceUpdate").put("id", "demo.list")
                    .put("value", new org.json.JSONArray().put("x").put("y"));
            send(s, new JSONObject(update.toString()).put("instanceId", "another action"));
            Thread.sleep(300);
            assertEquals(List.of("a", "b"), onFx(() -> new ArrayList<>(box.getItems())));
            send(s, update.put("instanceId", change.getString("instanceId")));
            for (int i = 0; i < 100 && !onFx(() -> box.getItems().contains("x")); i++) {
                Thread.sleep(50);
            }
            assertEquals(List.of("x", "y"), onFx(() -> new ArrayList<>(box.getItems())));
        }
    }

    @Test
    void inlineActionWithoutDataIsBuiltFromItsDraggedCatalogueEntry() throws Exception {
        ArrayList<Action> catalogue = new ArrayList<>();
        PluginManager.getInstance().collectCommands(catalogue, true, "bare", false);

        // the catalogue drags an entry as its toJson, the action list builds the action from fromJson
        Action dragged = Action.fromJson(catalogue.get(0).toJson());
        PluginAction built = new PluginAction();
        ActionBuilder.populateAction(built, dragged.getArgs(), dragged.getParams());

        assertEquals("demo.bare", built.getActionId());
        assertEquals("No data", built.getDescription());
    }

    @Test
    void settingsPageWithoutAPluginShowsItsTitle() throws Exception {
        VBox page = onFx(() -> {
            VBox box = new VBox();
            new PluginSettingsPage().populate(box);
            return box;
        });
        Label title = (Label) ((HBox) page.getChildren().get(0)).getChildren().get(0);
        assertEquals(Messages.getMessage("Settings.option.lightroom"), title.getText());
    }
}
