package app.core.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.action.handlers.ChangeButtonVisualsAction;
import app.core.actions.ActionFactory;
import app.core.controls.AppPaths;
import app.core.model4.Page;
import app.core.model4.ButtonConfig;
import app.core.pages.PageManager;
import app.core.state.StateActionThread;
import app.core.state.StateHolder;
import app.core.state.StateSystem;
import app.core.updater.TrackerUpdater;
import app.core.utilities.Pref;
import app.plugin.BroadcastMessage;
import app.util.EventBusHolder;
import app.util.Throttle;

import com.google.common.eventbus.Subscribe;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.TextField;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A device stand-in connects to the real Wi-Fi listener over mutual TLS, runs the handshake, gets
 * its page and sends what a phone sends: presses, holds, slider moves, page switches, ping and
 * close. It reports every upgrade as not bought, except where a test says otherwise.
 */
class DeviceHandshakeTest {

    private static int port;
    private static int savedPort;
    private static Path pressedFile;
    private static Path eventFile;
    private static Path keyHoldFile;
    private static String pageOne;
    private static String pageTwo;

    @BeforeAll
    static void startListener() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // another test started the FX toolkit
        }
        Path home = Files.createTempDirectory("deck-test");
        System.setProperty("java.util.prefs.userRoot", home.resolve("prefs").toString());
        AppPaths.dataFolder = home.toString();
        pressedFile = home.resolve("pressed.txt");
        Files.writeString(pressedFile, "");
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        savedPort = Pref.getInstance().getPortTwo();
        Pref.getInstance().setPortTwo(port);
        Page main = PageManager.getInstance().createPage("(main)", new File(AppPaths.getPagesFolder() + AppPaths.mainFileName));
        main.getButton(3, 1).getPressActions().add(ActionFactory.createAction(new JSONObject().put("KEY_TYPE", "WRITE_TO_FILE")
                .put("KEY_FP", pressedFile.toString()).put("KEY_TV", "pressed").toString()));
        // (3,0) is a slider that sets a value; (2,1) shows pressed visuals and holds Shift while down
        // and types "b" when released.
        ButtonConfig slider = main.getButton(3, 0);
        slider.setType(2);
        slider.addChangeAction(ActionFactory.createAction(new JSONObject().put("KEY_TYPE", "SET_CUSTOM_STATE_ACTION")
                .put("kSI", "sliderValue").put("kSV", "").put("kPN", "sliderValue").toString()));
        ButtonConfig hold = main.getButton(2, 1);
        hold.setHoldValueAction(new ChangeButtonVisualsAction());
        hold.setHoldAction(ActionFactory.createAction(new JSONObject().put("KEY_TYPE", "KEY_PRESS_ACTION")
                .put("KEY_KEYCODES", new int[]{KeyEvent.VK_SHIFT}).put("KEY_DURATION", 0).toString()));
        hold.getPressActions().add(ActionFactory.createAction(new JSONObject().put("KEY_TYPE", "KEY_PRESS_ACTION")
                .put("KEY_KEYCODES", new int[]{KeyEvent.VK_B}).put("KEY_DURATION", 0).toString()));
        // (0,0) shows "Count ${value:counter}" through its text updater, (1,0) sets counter to 7,
        // (2,0) changes its own title, (0,1) writes a file when value "mode" changes to "on".
        main.getButton(0, 0).getEventActions().add(ActionFactory.createAction(new JSONObject().put("KEY_TYPE", "AUTO_UPDATE_EVENT")
                .put("kIEn", true).put("kTxt", "Count ${value:counter}").toString()));
        main.getButton(1, 0).clearPressActions(); // drop the default page's open-url actions
        main.getButton(2, 0).clearPressActions();
        main.getButton(1, 0).getPressActions().add(ActionFactory.createAction(new JSONObject().put("KEY_TYPE", "SET_CUSTOM_STATE_ACTION")
                .put("kSI", "counter").put("kSV", "7").put("kPN", "counter").toString()));
        main.getButton(2, 0).getPressActions().add(ActionFactory.createAction(new JSONObject().put("KEY_TYPE", "CHANGE_BUTTON_VISUALS_ACTION")
                .put("KEY_IS_CHANGE_TITLE", true).put("KEY_TITLE", "Changed").toString()));
        eventFile = home.resolve("event.txt");
        Files.writeString(eventFile, "");
        main.getButton(0, 1).getEventActions().add(ActionFactory.createAction(new JSONObject().put("KEY_TYPE", "ON_STATE_AWARENESS_CHANGE")
                .put("KEY_STATE_ID", "mode").put("KEY_STATE", "on").put("kICustom", true).put("kCSC", 0).toString()));
        main.getButton(0, 1).getEventActions().add(ActionFactory.createAction(new JSONObject().put("KEY_TYPE", "WRITE_TO_FILE")
                .put("KEY_FP", eventFile.toString()).put("KEY_TV", "mode on").toString()));
        // (1,1) holds F9 through the low-level key press while down and writes a file when pressed.
        keyHoldFile = home.resolve("keyhold.txt");
        Files.writeString(keyHoldFile, "");
        ButtonConfig keyHold = main.getButton(1, 1);
        keyHold.setHoldAction(ActionFactory.createAction(new JSONObject().put("KEY_TYPE", "KEY_PRESS_ACTION_V2")
                .put("KEY_KEYCODES", new org.json.JSONArray().put("120|0|0|F9")).put("KEY_DURATION", 100).toString()));
        keyHold.getPressActions().add(ActionFactory.createAction(new JSONObject().put("KEY_TYPE", "WRITE_TO_FILE")
                .put("KEY_FP", keyHoldFile.toString()).put("KEY_TV", "pressed").toString()));
        main.save();
        for (String name : new String[]{"one", "two"}) {
            PageManager.getInstance().createPage(name, new File(AppPaths.getPagesFolder() + File.separator + name + ".tml")).save();
        }
        PageManager.getInstance().reload();
        pageOne = PageManager.getInstance().getPage(File.separator + "one.tml").getPath();
        pageTwo = PageManager.getInstance().getPage(File.separator + "two.tml").getPath();
        // The text updater and the event runner are started as the splash screen starts them.
        TrackerUpdater updater = new TrackerUpdater();
        updater.setDaemon(true);
        updater.start();
        StateActionThread stateActions = new StateActionThread();
        stateActions.setDaemon(true);
        stateActions.start();
        WifiConnectionListener listener = new WifiConnectionListener();
        listener.setDaemon(true);
        listener.start();
        Thread.sleep(1000);
    }

    @AfterAll
    static void restorePort() {
        Pref.getInstance().setPortTwo(savedPort);
    }

    private static SSLSocket connect(boolean withDeviceCertificate) throws Exception {
        char[] password = Throttle.getKeystorePassword().toCharArray();
        KeyStore device = KeyStore.getInstance("JKS");
        try (InputStream in = DeviceHandshakeTest.class.getResourceAsStream("device.jks")) {
            device.load(in, password);
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(device);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(device, password);
        SSLContext ctx = SSLContext.getInstance("TLSv1.2");
        ctx.init(withDeviceCertificate ? kmf.getKeyManagers() : null, tmf.getTrustManagers(), null);
        SSLSocket socket = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", port);
        socket.setSoTimeout(10000);
        socket.startHandshake();
        return socket;
    }

    private static BufferedReader reader(SSLSocket socket) throws IOException {
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    }

    private static JSONObject handshake(String deviceName, int connectionType) {
        JSONObject upgrades = new JSONObject();
        for (String id : new String[]{"1", "101", "201", "501", "601", "701"}) {
            upgrades.put(id, false);
        }
        JSONObject hello = new JSONObject();
        hello.put("versionCode", 400);
        hello.put("platform", "Android");
        hello.put("deviceName", deviceName);
        hello.put("instanceName", deviceName + "-id");
        hello.put("deviceIp", "127.0.0.1");
        hello.put("connectionType", connectionType);
        hello.put("deviceWidth", 1280);
        hello.put("deviceHeight", 720);
        hello.put("upgrades", upgrades);
        hello.put("msgId", "m1");
        return hello;
    }

    /** Sends the handshake after the server asked for it and returns the server's answer. */
    private static JSONObject authenticate(BufferedReader in, SSLSocket socket, JSONObject hello) throws IOException {
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        assertEquals("requestAuth", new JSONObject(in.readLine()).getString("type"));
        out.write(hello.toString());
        out.newLine();
        out.flush();
        return new JSONObject(in.readLine());
    }

    private static void send(SSLSocket socket, JSONObject message) throws IOException {
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        out.write(message.toString());
        out.newLine();
        out.flush();
    }

    private static JSONObject packet(String type, JSONObject data) {
        return new JSONObject().put("pT", type).put("pD", data);
    }

    /** Skips the server's messages up to the next one of this type; null when the server closed. */
    private static JSONObject readUntil(BufferedReader in, String type) throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
            JSONObject message = new JSONObject(line);
            if (type.equals(message.optString("type"))) {
                return message;
            }
        }
        return null;
    }

    /** Skips the server's update packages up to the next one holding this text. */
    private static String readUpdateHolding(BufferedReader in, String text) throws IOException {
        JSONObject update;
        while ((update = readUntil(in, "updatePkg")) != null) {
            String msg = update.getJSONObject("data").getString("msg");
            if (msg.contains(text)) {
                return msg;
            }
        }
        return null;
    }

    private static String loadedPage(BufferedReader in) throws IOException {
        return readUntil(in, "loadPage").getJSONObject("pageJson").getString("pagePath");
    }

    /** The phone asks for this page and is sent it. */
    private static void showPage(SSLSocket socket, BufferedReader in, String path) throws IOException {
        send(socket, packet("PAGE", new JSONObject().put("pageId", path)));
        assertEquals(path, loadedPage(in));
    }

    private static ClientConnection findConnection(String deviceName) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            for (ClientConnection c : ConnectionManager.getInstance().getConnections()) {
                if (c.getDeviceName().equals(deviceName) && c.getState() == 3) {
                    return c;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    void deviceAuthenticatesGetsItsPageAndPressesAButton() throws Exception {
        try (SSLSocket socket = connect(true)) {
            BufferedReader in = reader(socket);
            JSONObject answer = authenticate(in, socket, handshake("Phone A", 1));
            assertEquals("authenticated", answer.getString("type"));

            ClientConnection connection = findConnection("Phone A");
            assertNotNull(connection);
            assertEquals("Phone A-id", connection.getDeviceId());
            assertEquals(ConnectionTransport.WIFI, connection.getProtocol());
            assertEquals(1280, connection.getMaxWidth());
            assertFalse(connection.isBasePaid());
            assertFalse(connection.getUpgrades().get(601).isAccepted());

            // Then the device is sent its start page, the main page.
            JSONObject page = new JSONObject(in.readLine());
            assertEquals("loadPage", page.getString("type"));
            assertTrue(connection.getCurrentPage().contains("(main)"));

            // A press of button (3,1) runs its write-to-file action.
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            out.write(new JSONObject().put("pT", "BTNU").put("pD", new JSONObject().put("x", 3).put("y", 1)).toString());
            out.newLine();
            out.flush();
            long deadline = System.currentTimeMillis() + 5000;
            while (Files.readString(pressedFile).isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertEquals("pressed", Files.readString(pressedFile));
        }
    }

    @Test
    void unknownConnectionTypeIsRejected() throws Exception {
        try (SSLSocket socket = connect(true)) {
            JSONObject answer = authenticate(reader(socket), socket, handshake("Phone B", 3));
            assertEquals("authenticationRejected", answer.getString("type"));
            assertEquals(101001, answer.getInt("code"));
        }
    }

    @Test
    void securedServerAcceptsOnlyAnAllowedSecurityCode() throws Exception {
        Pref.getInstance().addAllowedConnection("Phone C", "1234");
        Pref.getInstance().setSecured(true);
        try {
            try (SSLSocket socket = connect(true)) {
                JSONObject answer = authenticate(reader(socket), socket, handshake("Phone C", 1).put("deviceSecurityCode", "9999"));
                assertEquals("authenticationRejected", answer.getString("type"));
                assertEquals(101003, answer.getInt("code"));
            }
            try (SSLSocket socket = connect(true)) {
                JSONObject answer = authenticate(reader(socket), socket, handshake("Phone C", 1).put("deviceSecurityCode", "1234"));
                assertEquals("authenticated", answer.getString("type"));
            }
        } finally {
            Pref.getInstance().setSecured(false);
        }
    }

    @Test
    void clientWithoutCertificateIsRefused() {
        assertThrows(IOException.class, () -> connect(false).close());
    }

    @Test
    void deviceSwitchesPagesAndAFreeDeviceIsRefusedAThirdPage() throws Exception {
        try (SSLSocket socket = connect(true)) {
            BufferedReader in = reader(socket);
            assertEquals("authenticated", authenticate(in, socket, handshake("Phone D", 1)).getString("type"));
            assertTrue(loadedPage(in).contains("(main)"));

            showPage(socket, in, pageOne);

            // (main) and one page are free; the second other page is refused and the device stays.
            send(socket, packet("PAGE", new JSONObject().put("pageId", pageTwo)));
            send(socket, packet("PAGE", new JSONObject().put("pageId", "getCurrentPage")));
            assertEquals(pageOne, loadedPage(in));
            assertEquals(pageOne, findConnection("Phone D").getCurrentPage());
        }
    }

    @Test
    void pluginsAreToldThePageTheDeviceLeft() throws Exception {
        List<String> changes = new CopyOnWriteArrayList<>();
        Object plugin = new Object() {
            @Subscribe
            public void broadcast(BroadcastMessage m) {
                JSONObject json = m.toJson();
                if ("Phone N".equals(json.optString("deviceName"))) {
                    changes.add(json.getString("previousPageName") + " -> " + json.getString("pageName"));
                }
            }
        };
        EventBusHolder.getBus().register(plugin);
        try (SSLSocket socket = connect(true)) {
            BufferedReader in = reader(socket);
            assertEquals("authenticated", authenticate(in, socket, handshake("Phone N", 1)).getString("type"));
            String main = loadedPage(in);
            showPage(socket, in, pageTwo);
            showPage(socket, in, main);
            long deadline = System.currentTimeMillis() + 5000;
            while (changes.size() < 3 && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertEquals(List.of(" -> " + main, main + " -> " + pageTwo, pageTwo + " -> " + main), changes);
        } finally {
            EventBusHolder.getBus().unregister(plugin);
        }
    }

    @Test
    void sliderMoveRunsItsValueActionWithTheValue() throws Exception {
        JSONObject hello = handshake("Phone E", 1);
        hello.getJSONObject("upgrades").put("1", true); // values need Pro: this device reports it
        try (SSLSocket socket = connect(true)) {
            BufferedReader in = reader(socket);
            assertEquals("authenticated", authenticate(in, socket, hello).getString("type"));
            loadedPage(in);

            send(socket, packet("SLI", new JSONObject().put("x", 3).put("y", 0).put("value", 42.7)));
            long deadline = System.currentTimeMillis() + 5000;
            StateHolder<?> value = null;
            while ((value = StateSystem.getInstance().getState("sliderValue")) == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertNotNull(value);
            assertEquals("42", value.getValue());
        }
    }

    @Test
    void buttonDownShowsPressedVisualsAndHoldsUntilReleased() throws Exception {
        Frame[] frame = new Frame[1];
        TextField field = new TextField(20);
        EventQueue.invokeAndWait(() -> {
            frame[0] = new Frame("hold test");
            frame[0].add(field);
            frame[0].setBounds(100, 100, 300, 80);
            frame[0].setVisible(true);
        });
        try (SSLSocket socket = connect(true)) {
            Thread.sleep(500);
            Robot robot = new Robot();
            Point at = field.getLocationOnScreen();
            robot.mouseMove(at.x + 10, at.y + field.getHeight() / 2);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);

            BufferedReader in = reader(socket);
            assertEquals("authenticated", authenticate(in, socket, handshake("Phone F", 1)).getString("type"));
            loadedPage(in);

            send(socket, packet("BTND", new JSONObject().put("x", 2).put("y", 1)));
            assertNotNull(readUpdateHolding(in, "tempStoreButtonVisuals"));
            Thread.sleep(300);
            robot.keyPress(KeyEvent.VK_B); // typed while Shift is held
            robot.keyRelease(KeyEvent.VK_B);

            send(socket, packet("BTNU", new JSONObject().put("x", 2).put("y", 1)));
            assertNotNull(readUpdateHolding(in, "restoreButtonVisuals"));
            long deadline = System.currentTimeMillis() + 5000;
            while (!"Bb".equals(field.getText()) && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            assertEquals("Bb", field.getText());
        } finally {
            EventQueue.invokeAndWait(() -> frame[0].dispose());
        }
    }

    @Test
    void buttonWithAKeyboardHoldActionStillRunsItsPressActions() throws Exception {
        try (SSLSocket socket = connect(true)) {
            BufferedReader in = reader(socket);
            assertEquals("authenticated", authenticate(in, socket, handshake("Phone K", 1)).getString("type"));
            loadedPage(in);

            send(socket, packet("BTNU", new JSONObject().put("x", 1).put("y", 1)));
            long deadline = System.currentTimeMillis() + 5000;
            while (Files.readString(keyHoldFile).isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertEquals("pressed", Files.readString(keyHoldFile));
        }
    }

    @Test
    void pingIsAnsweredWithPong() throws Exception {
        try (SSLSocket socket = connect(true)) {
            BufferedReader in = reader(socket);
            assertEquals("authenticated", authenticate(in, socket, handshake("Phone G", 1)).getString("type"));

            send(socket, new JSONObject().put("type", "ping"));
            assertNotNull(readUntil(in, "pong"));
        }
    }

    @Test
    void closeFromTheDeviceEndsItsConnection() throws Exception {
        try (SSLSocket socket = connect(true)) {
            BufferedReader in = reader(socket);
            assertEquals("authenticated", authenticate(in, socket, handshake("Phone H", 1)).getString("type"));
            ClientConnection connection = findConnection("Phone H");
            assertNotNull(connection);

            send(socket, new JSONObject().put("type", "close"));
            assertNull(readUntil(in, "none"));
            assertFalse(ConnectionManager.getInstance().getConnections().contains(connection));
        }
    }

    @Test
    void settingAValueSendsTheNewTitleOfAButtonShowingIt() throws Exception {
        JSONObject hello = handshake("Phone V", 1);
        hello.getJSONObject("upgrades").put("1", true); // values need Pro: this device reports it
        try (SSLSocket socket = connect(true)) {
            BufferedReader in = reader(socket);
            assertEquals("authenticated", authenticate(in, socket, hello).getString("type"));
            loadedPage(in);

            send(socket, packet("BTNU", new JSONObject().put("x", 1).put("y", 0)));
            String update = readUpdateHolding(in, "Count 7");
            assertNotNull(update);
            JSONObject title = new org.json.JSONArray(update).getJSONObject(0);
            assertEquals("updateButtonTitle", title.getString("type"));
            assertEquals(0, title.getInt("btnX"));
            assertEquals(0, title.getInt("btnY"));
        }
    }

    @Test
    void changeVisualsActionSendsTheNewTitle() throws Exception {
        try (SSLSocket socket = connect(true)) {
            BufferedReader in = reader(socket);
            assertEquals("authenticated", authenticate(in, socket, handshake("Phone W", 1)).getString("type"));
            loadedPage(in);

            send(socket, packet("BTNU", new JSONObject().put("x", 2).put("y", 0)));
            JSONObject title = new org.json.JSONArray(readUpdateHolding(in, "Changed")).getJSONObject(0);
            assertEquals("updateButtonTitle", title.getString("type"));
            assertEquals(2, title.getInt("btnX"));
            assertEquals("Changed", title.getString("btnTitle"));
        }
    }

    @Test
    void setIconFromUrlSendsTheIconOnAFreshDataFolder() throws Exception {
        Path png = Path.of(AppPaths.dataFolder, "icon.png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", png.toFile());
        Page icon = PageManager.getInstance().createPage("icon", new File(AppPaths.getPagesFolder() + File.separator + "icon.tml"));
        icon.getButton(0, 0).getPressActions().add(ActionFactory.createAction(new JSONObject().put("KEY_TYPE", "SET_ICON_FROM_URL_ACTION")
                .put("kF", png.toUri().toString()).toString()));
        icon.save();
        PageManager.getInstance().reload();
        String iconPath = PageManager.getInstance().getPage(File.separator + "icon.tml").getPath();
        try (SSLSocket socket = connect(true)) {
            BufferedReader in = reader(socket);
            assertEquals("authenticated", authenticate(in, socket, handshake("Phone I", 1)).getString("type"));
            loadedPage(in);
            showPage(socket, in, iconPath);

            // The data folder has no cache folder yet; the action writes the icon there first.
            send(socket, packet("BTNU", new JSONObject().put("x", 0).put("y", 0)));
            JSONObject update = new org.json.JSONArray(readUpdateHolding(in, "updateButtonIconPermanent")).getJSONObject(0);
            assertEquals(0, update.getInt("btnX"));
            assertFalse(update.getString("btnIcon64").isEmpty());
        }
    }

    @Test
    void reloadedPageShowsTheVisualsOfTheButtonsState() throws Exception {
        Page lit = PageManager.getInstance().createPage("lit", new File(AppPaths.getPagesFolder() + File.separator + "lit.tml"));
        lit.getButton(0, 0).getPressActions().add(ActionFactory.createAction(new JSONObject().put("KEY_TYPE", "LOGIC_TOGGLE_BUTTON_STATE_ACTION").toString()));
        lit.getButton(0, 0).getEventActions().add(ActionFactory.createAction(new JSONObject().put("KEY_TYPE", "ON_BUTTON_STATE_CHANGE")
                .put("KEY_STATE_TRUEFALSE", true).toString()));
        lit.getButton(0, 0).getEventActions().add(ActionFactory.createAction(new JSONObject().put("KEY_TYPE", "CHANGE_BUTTON_VISUALS_ACTION")
                .put("KEY_IS_CHANGE_TITLE", true).put("KEY_TITLE", "Is on").toString()));
        lit.save();
        PageManager.getInstance().reload();
        String litPath = PageManager.getInstance().getPage(File.separator + "lit.tml").getPath();
        try (SSLSocket socket = connect(true)) {
            BufferedReader in = reader(socket);
            assertEquals("authenticated", authenticate(in, socket, handshake("Phone L", 1)).getString("type"));
            loadedPage(in);
            showPage(socket, in, litPath);

            // The press turns the button on, and its event shows that.
            send(socket, packet("BTNU", new JSONObject().put("x", 0).put("y", 0)));
            assertNotNull(readUpdateHolding(in, "Is on"));
            // The page loaded again shows the button's state again.
            showPage(socket, in, litPath);
            assertNotNull(readUpdateHolding(in, "Is on"));
        }
    }

    @Test
    void loadedPageShowsAnIsNotStateEventThatHolds() throws Exception {
        Page rec = PageManager.getInstance().createPage("rec", new File(AppPaths.getPagesFolder() + File.separator + "rec.tml"));
        rec.getButton(0, 0).getEventActions().add(ActionFactory.createAction(new JSONObject().put("KEY_TYPE", "ON_STATE_AWARENESS_CHANGE")
                .put("KEY_STATE_ID", "STATE_XSPLIT_RECORDING").put("KEY_STATE", "Recording").put("KEY_IS_NOT_EQUAL", true).toString()));
        rec.getButton(0, 0).getEventActions().add(ActionFactory.createAction(new JSONObject().put("KEY_TYPE", "CHANGE_BUTTON_VISUALS_ACTION")
                .put("KEY_IS_CHANGE_TITLE", true).put("KEY_TITLE", "Not recording").toString()));
        rec.save();
        PageManager.getInstance().reload();
        String recPath = PageManager.getInstance().getPage(File.separator + "rec.tml").getPath();
        StateSystem.getInstance().setState("STATE_XSPLIT_RECORDING", "Not Recording");
        try (SSLSocket socket = connect(true)) {
            BufferedReader in = reader(socket);
            assertEquals("authenticated", authenticate(in, socket, handshake("Phone R", 1)).getString("type"));
            loadedPage(in);
            // The page shown sets the title its "is not Recording" event gives for the state now.
            showPage(socket, in, recPath);
            assertNotNull(readUpdateHolding(in, "Not recording"));
        }
    }

    @Test
    void obsCpuEventSetsItsTitleWhenTheCpuStateComes() throws Exception {
        Page cpu = PageManager.getInstance().createPage("cpu", new File(AppPaths.getPagesFolder() + File.separator + "cpu.tml"));
        cpu.getButton(0, 0).getEventActions().add(ActionFactory.createAction(new JSONObject().put("KEY_TYPE", "ON_OBS_CPU_TO_TEXT")
                .put("KEY_TEXT", "CPU now").toString()));
        cpu.save();
        PageManager.getInstance().reload();
        String cpuPath = PageManager.getInstance().getPage(File.separator + "cpu.tml").getPath();
        try (SSLSocket socket = connect(true)) {
            BufferedReader in = reader(socket);
            assertEquals("authenticated", authenticate(in, socket, handshake("Phone U", 1)).getString("type"));
            loadedPage(in);
            showPage(socket, in, cpuPath);

            // OBS's statistics poll sets the CPU state as this does.
            app.util.StateManager.getInstance().setState("STATE_OBS_CPU", "12.5");
            assertNotNull(readUpdateHolding(in, "CPU now"));
        }
    }

    @Test
    void valueChangeEventRunsItsActions() throws Exception {
        try (SSLSocket socket = connect(true)) {
            BufferedReader in = reader(socket);
            assertEquals("authenticated", authenticate(in, socket, handshake("Phone X", 1)).getString("type"));
            loadedPage(in);
            assertNotNull(findConnection("Phone X"));

            StateSystem.getInstance().setState("mode", "off");
            Thread.sleep(300);
            assertEquals("", Files.readString(eventFile));
            StateSystem.getInstance().setState("mode", "on");
            long deadline = System.currentTimeMillis() + 5000;
            while (Files.readString(eventFile).isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertEquals("mode on", Files.readString(eventFile));
        }
    }

    @Test
    void deviceSwitchingPageItselfFiresThePageChangeTrigger() throws Exception {
        Path switched = Path.of(AppPaths.dataFolder, "switched.txt");
        Files.writeString(switched, "");
        Page three = PageManager.getInstance().createPage("three", new File(AppPaths.getPagesFolder() + File.separator + "three.tml"));
        three.getButton(0, 0).getEventActions().add(ActionFactory.createAction(new JSONObject().put("KEY_TYPE", "ON_PAGE_CHANGED_EVENT")
                .put("kP", "*").toString()));
        three.getButton(0, 0).getEventActions().add(ActionFactory.createAction(new JSONObject().put("KEY_TYPE", "WRITE_TO_FILE")
                .put("KEY_FP", switched.toString()).put("KEY_TV", "switched").toString()));
        three.save();
        PageManager.getInstance().reload();
        String pageThree = PageManager.getInstance().getPage(File.separator + "three.tml").getPath();
        try (SSLSocket socket = connect(true)) {
            BufferedReader in = reader(socket);
            assertEquals("authenticated", authenticate(in, socket, handshake("Phone P", 1)).getString("type"));
            loadedPage(in);

            showPage(socket, in, pageThree);
            long deadline = System.currentTimeMillis() + 5000;
            while (Files.readString(switched).isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertEquals("switched", Files.readString(switched));
        }
    }
}
