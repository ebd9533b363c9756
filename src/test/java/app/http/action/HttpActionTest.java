package app.http.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.action.ButtonPress;
import app.core.model4.StringMap;
import app.core.updater.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;

import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HTTP request actions against a server on this machine, run as a button press runs them.
 */
class HttpActionTest {

    @TempDir
    static Path dataDir;

    static HttpServer server;
    static final ConcurrentHashMap<String, String> seen = new ConcurrentHashMap<>();

    @BeforeAll
    static void startServer() throws Exception {
        ButtonPress.startApp(dataDir);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/value", exchange -> {
            seen.put("method", exchange.getRequestMethod());
            seen.put("auth", String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            seen.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = "42".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(reply);
            }
        });
        server.createContext("/missing", exchange -> {
            byte[] reply = "not here".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, reply.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(reply);
            }
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    private static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    void getStoresTheResponseInTheLocalValues() {
        HttpGetAction get = new HttpGetAction();
        get.loadJson(new JSONObject().put("KEY_TYPE", "HTTP_GET_ACTION").put("GET_URL", url("/value"))
                .put("HEADER_AUTH", "Bearer abc").put("HEADER_CONTENT_TYPE", "text/plain").put("DATA", "").toString());

        StringMap variables = ButtonPress.run(new StringMap(), get);

        assertEquals("GET", seen.get("method"));
        assertEquals("Bearer abc", seen.get("auth"));
        assertEquals("42", variables.get("httpGetResult"));
        assertEquals("200", variables.get("httpGetResultCode"));
    }

    @Test
    void getOfAMissingPageStoresTheError() {
        HttpGetAction get = new HttpGetAction();
        get.loadJson(new JSONObject().put("KEY_TYPE", "HTTP_GET_ACTION").put("GET_URL", url("/missing"))
                .put("HEADER_AUTH", "").put("HEADER_CONTENT_TYPE", "").put("DATA", "").toString());

        StringMap variables = ButtonPress.run(new StringMap(), get);

        assertEquals("404", variables.get("httpGetResultCode"));
        assertEquals("not here", variables.get("httpGetError"));
    }

    @Test
    void postSendsTheBodyWithPlaceholdersResolved() {
        HttpPostAction post = new HttpPostAction();
        post.loadJson(new JSONObject().put("KEY_TYPE", "HTTP_POST_ACTION").put("POST_URL", url("/value"))
                .put("HEADER_AUTH", "").put("HEADER_CONTENT_TYPE", "application/json")
                .put("DATA", "{\"count\":\"$local{n}\"}")
                .put("CUSTOM_HEADER_DESC_ONE", "").put("CUSTOM_HEADER_DESC_TWO", "").put("CUSTOM_HEADER_DESC_THREE", "")
                .put("CUSTOM_HEADER_VALUE_ONE", "").put("CUSTOM_HEADER_VALUE_TWO", "").put("CUSTOM_HEADER_VALUE_THREE", "").toString());
        StringMap variables = new StringMap();
        variables.put("$local{n}", "7");

        ButtonPress.run(variables, post);

        assertEquals("POST", seen.get("method"));
        assertEquals("{\"count\":\"7\"}", seen.get("body"));
    }

    @Test
    void valueMenuOfTheRequestEditorIsCappedAt500Pixels() throws Exception {
        double cap = ButtonPress.onFx(() -> {
            Stage owner = new Stage();
            owner.setScene(new Scene(new Group(), 100, 100));
            owner.show();
            ContextMenu menu = ContextMenuBuilder.buildContextMenu(null, variable -> { }, true);
            menu.show(owner, 0, 0);
            double maxHeight = ((Region) menu.getSkin().getNode()).getMaxHeight();
            menu.hide();
            owner.close();
            return maxHeight;
        });

        assertEquals(500, cap);
    }
}
