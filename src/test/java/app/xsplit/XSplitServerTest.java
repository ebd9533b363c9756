package app.xsplit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.core.actions.Action2;
import app.core.controls.ActionFlowRunner;
import app.core.controls.AppPaths;
import app.core.model4.StringMap;
import app.core.utilities.Pref;
import app.xsplit.action.SetSceneAction;

import java.net.ServerSocket;
import java.net.URI;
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
        System.setProperty("java.util.prefs.userRoot", dataDir.resolve("prefs").toString());
        AppPaths.dataFolder = dataDir.toString();
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        Pref.getInstance().setXsplitPort(port);
        XSplitServer server = new XSplitServer();
        server.start();

        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        Endpoint plugin = new Endpoint() {
            @Override
            public void onOpen(Session session, EndpointConfig config) {
                session.addMessageHandler(String.class, (MessageHandler.Whole<String>) received::add);
            }
        };
        Session session = null;
        long end = System.currentTimeMillis() + 10000;
        while (session == null) {
            try {
                session = ContainerProvider.getWebSocketContainer().connectToServer(plugin,
                        ClientEndpointConfig.Builder.create().build(), URI.create("ws://localhost:" + port));
            } catch (Exception notYetListening) {
                if (System.currentTimeMillis() > end) {
                    throw notYetListening;
                }
                Thread.sleep(100);
            }
        }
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
}
