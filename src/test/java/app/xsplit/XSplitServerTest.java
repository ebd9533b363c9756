package app.xsplit;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import app.core.actions.Action2;
import app.core.controls.ActionFlowRunner;
import app.core.controls.AppPaths;
import app.core.model4.StringMap;
import app.core.state.AppStates;
import app.core.state.StateSystem;
import app.core.utilities.Pref;
import app.util.EventBusHolder;
import app.util.StateManager;
import app.value.holder.ConnectionLostEvent;
import app.value.holder.ScenesRequestEvent;
import app.xsplit.action.MuteMicAction;
import app.xsplit.action.MuteSpeakerAction;
import app.xsplit.action.RecordingAction;
import app.xsplit.action.SetSceneAction;
import app.xsplit.action.SourceVisibilityAction;
import app.xsplit.action.SpeakerVolumeAction;
import app.xsplit.action.StreamingAction;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import com.google.common.eventbus.Subscribe;

import javafx.application.Platform;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The XSplit link as the app runs it: the app's websocket server on the XSplit port, with the test
 * acting as the XSplit plugin.
 */
class XSplitServerTest {

    @TempDir
    static Path dataDir;

    @Test
    void listsScenesFromThePluginAndSwitchesTheScene() throws Exception {
        XSplitServer server = startServer();

        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        Session session = connectPlugin(received);
        try {
            assertEquals("TP001", received.poll(10, TimeUnit.SECONDS));
            assertEquals("TP003", received.poll(10, TimeUnit.SECONDS));

            session.getBasicRemote().sendText(new JSONObject().put("type", "TP950").put("scenes", new JSONArray()
                    .put(new JSONObject().put("id", "1").put("name", "Intro"))
                    .put(new JSONObject().put("id", "2").put("name", "Live"))).toString());
            long wait = System.currentTimeMillis() + 10000;
            while (XSplitController.getInstance().findScene("Live") == null && System.currentTimeMillis() < wait) {
                Thread.sleep(50);
            }

            SetSceneAction action = new SetSceneAction();
            action.loadJson(new JSONObject().put("KEY_TYPE", "XSPLIT_SCENE_SELECTION_ACTION")
                    .put("KEY_SCENE_VALUE", XSplitController.getInstance().findScene("Live").toJson()).toString());
            new ActionFlowRunner(new ArrayList<>(List.<Action2>of(action)), "test", null, false, "test", new StringMap(), null, "test").run();

            assertEquals("TP020(TP)2", received.poll(10, TimeUnit.SECONDS));
        } finally {
            server.stopServer();
            session.close();
        }
    }

    /** Source toggle, recording, streaming, the two mutes and the volume each send their own message. */
    @Test
    void sendsTheMessagesOfTheOtherActions() throws Exception {
        // the recording and streaming actions post on the JavaFX thread
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
        }
        XSplitServer server = startServer();
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        Session session = connectPlugin(received);
        try {
            assertEquals("TP001", received.poll(10, TimeUnit.SECONDS));
            assertEquals("TP003", received.poll(10, TimeUnit.SECONDS));

            SourceVisibilityAction source = new SourceVisibilityAction();
            source.loadJson(new JSONObject().put("KEY_SCENE_VALUE", "Live").put("KEY_SOURCE_VALUE", "Cam").put("KEY_SOURCE_ID_VALUE", "src7").toString());
            run(source);
            assertEquals("TP040(TP)src7", received.poll(10, TimeUnit.SECONDS));

            RecordingAction recording = new RecordingAction();
            recording.setAction(4);
            run(recording);
            assertEquals("TP300(TP)4", received.poll(10, TimeUnit.SECONDS));

            StreamingAction streaming = new StreamingAction();
            streaming.loadJson(new JSONObject().put("kV", 2).put("kB", "YouTube").toString());
            run(streaming);
            assertEquals("TP201(TP)YouTube", received.poll(10, TimeUnit.SECONDS));

            run(new MuteMicAction());
            assertEquals("TP100", received.poll(10, TimeUnit.SECONDS));
            run(new MuteSpeakerAction());
            assertEquals("TP101", received.poll(10, TimeUnit.SECONDS));
            SpeakerVolumeAction volume = new SpeakerVolumeAction();
            volume.putValue("kV", 40);
            run(volume);
            assertEquals("TP102(TP)40", received.poll(10, TimeUnit.SECONDS));

            // the plugin reports a started channel
            session.getBasicRemote().sendText(new JSONObject().put("type", "TP900").put("channel", "Local Recording").toString());
            long wait = System.currentTimeMillis() + 10000;
            while (StateSystem.getInstance().getState(AppStates.xsplitRecordingState.id) == null && System.currentTimeMillis() < wait) {
                Thread.sleep(50);
            }
            assertEquals("Recording", StateSystem.getInstance().getState(AppStates.xsplitRecordingState.id).getValue());
        } finally {
            server.stopServer();
            session.close();
        }
    }

    private static void run(Action2 action) {
        new ActionFlowRunner(new ArrayList<>(List.<Action2>of(action)), "test", null, false, "test", new StringMap(), null, "test").run();
    }

    @Test
    void stopsAfterThePluginHasLeft() throws Exception {
        XSplitServer server = startServer();
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        Session session = connectPlugin(received);
        assertEquals("TP001", received.poll(10, TimeUnit.SECONDS));
        session.close();

        // The server reports the loss once its only connection has ended.
        BlockingQueue<ConnectionLostEvent> lost = new LinkedBlockingQueue<>();
        Object listener = new Object() {
            @Subscribe
            public void onLost(ConnectionLostEvent event) {
                lost.add(event);
            }
        };
        EventBusHolder.getBus().register(listener);
        long end = System.currentTimeMillis() + 10000;
        while (lost.isEmpty() && System.currentTimeMillis() < end) {
            EventBusHolder.getBus().post(new ScenesRequestEvent());
            Thread.sleep(100);
        }
        EventBusHolder.getBus().unregister(listener);
        assertFalse(lost.isEmpty());

        assertDoesNotThrow(server::stopServer);
    }

    /** Two messages the plugin sends close together can arrive in one read; the second counts too. */
    @Test
    void handlesEveryMessageThatArrivesInOneRead() throws Exception {
        XSplitServer server = startServer();
        try (Socket plugin = handshakenPlugin()) {
            ByteArrayOutputStream twoFrames = new ByteArrayOutputStream();
            for (String scene : new String[] {"Intro", "Outro"}) {
                writeMaskedFrame(twoFrames, new JSONObject().put("type", "TP910").put("scene", scene).toString().getBytes(StandardCharsets.UTF_8));
            }
            plugin.getOutputStream().write(twoFrames.toByteArray());

            long wait = System.currentTimeMillis() + 10000;
            while (!"Outro".equals(StateManager.getInstance().getState("STATE_ID_ON_XSPLIT_SCENE_CHANGED")) && System.currentTimeMillis() < wait) {
                Thread.sleep(50);
            }
            assertEquals("Outro", StateManager.getInstance().getState("STATE_ID_ON_XSPLIT_SCENE_CHANGED"));
        } finally {
            server.stopServer();
        }
    }

    /** A scene list over 32 KB, its frame arriving in two parts, is read whole. */
    @Test
    void readsALargeMessageThatArrivesInParts() throws Exception {
        XSplitServer server = startServer();
        try (Socket plugin = handshakenPlugin()) {
            JSONArray scenes = new JSONArray();
            for (int i = 0; i < 900; i++) {
                scenes.put(new JSONObject().put("id", "s" + i).put("name", "Big list scene " + i));
            }
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            writeMaskedFrame(frame, new JSONObject().put("type", "TP950").put("scenes", scenes).toString().getBytes(StandardCharsets.UTF_8));
            byte[] bytes = frame.toByteArray();
            plugin.getOutputStream().write(bytes, 0, 1000);
            plugin.getOutputStream().flush();
            Thread.sleep(300);
            plugin.getOutputStream().write(bytes, 1000, bytes.length - 1000);

            long wait = System.currentTimeMillis() + 10000;
            while (XSplitController.getInstance().findScene("Big list scene 899") == null && System.currentTimeMillis() < wait) {
                Thread.sleep(50);
            }
            assertEquals("s899", XSplitController.getInstance().findScene("Big list scene 899").getId());
        } finally {
            server.stopServer();
        }
    }

    /** A plain socket that has made the plugin's websocket handshake, once the server listens. */
    private static Socket handshakenPlugin() throws Exception {
        connectPlugin(new LinkedBlockingQueue<>()).close(); // waits until the server listens
        Socket plugin = new Socket("localhost", Pref.getInstance().getXsplitPort());
        plugin.getOutputStream().write(("GET / HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        InputStream in = plugin.getInputStream();
        String head = "";
        while (!head.endsWith("\r\n\r\n")) {
            head += (char) in.read();
        }
        return plugin;
    }

    /** Writes the text as one masked client frame, its length in two extra bytes from 126 bytes on. */
    private static void writeMaskedFrame(ByteArrayOutputStream out, byte[] text) {
        byte[] mask = {1, 2, 3, 4};
        out.write(0x81);
        if (text.length < 126) {
            out.write(0x80 | text.length);
        } else {
            out.write(0x80 | 126);
            out.write(text.length >> 8);
            out.write(text.length & 0xFF);
        }
        out.write(mask, 0, mask.length);
        for (int i = 0; i < text.length; i++) {
            out.write(text[i] ^ mask[i % 4]);
        }
    }

    private static XSplitServer startServer() throws Exception {
        System.setProperty("java.util.prefs.userRoot", dataDir.resolve("prefs").toString());
        AppPaths.dataFolder = dataDir.toString();
        try (ServerSocket probe = new ServerSocket(0)) {
            Pref.getInstance().setXsplitPort(probe.getLocalPort());
        }
        XSplitServer server = new XSplitServer();
        server.start();
        return server;
    }

    private static Session connectPlugin(BlockingQueue<String> received) throws Exception {
        Endpoint plugin = new Endpoint() {
            @Override
            public void onOpen(Session session, EndpointConfig config) {
                session.addMessageHandler(String.class, (MessageHandler.Whole<String>) received::add);
            }
        };
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                return ContainerProvider.getWebSocketContainer().connectToServer(plugin,
                        ClientEndpointConfig.Builder.create().build(), URI.create("ws://localhost:" + Pref.getInstance().getXsplitPort()));
            } catch (Exception notYetListening) {
                if (System.currentTimeMillis() > end) {
                    throw notYetListening;
                }
                Thread.sleep(100);
            }
        }
    }
}
