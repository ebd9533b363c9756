package app.twitch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import app.core.state.AppStates;
import app.core.state.StateHolder;
import app.core.state.StateSystem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.Test;

/**
 * A clip button's call reaches Helix's Create Clip, which takes the broadcaster from the query
 * (a body is not read) and answers 202 with the clip; the program keeps the clip's address.
 */
class CreateClipTest {

    /** Helix's Create Clip as the program's HttpsURLConnection meets it, without a network. */
    static class CreateClip extends HttpsURLConnection {
        CreateClip(URL url) {
            super(url);
        }

        private boolean named() {
            String query = url.getQuery();
            return url.getPath().equals("/helix/clips") && query != null && query.contains("broadcaster_id=" + TwitchApi.getChannelId());
        }

        @Override public int getResponseCode() { return named() ? 202 : 400; }
        @Override public InputStream getInputStream() {
            return new ByteArrayInputStream("{\"data\":[{\"id\":\"CleverClip\",\"edit_url\":\"https://clips.twitch.tv/CleverClip/edit\"}]}".getBytes(StandardCharsets.UTF_8));
        }
        @Override public InputStream getErrorStream() {
            return new ByteArrayInputStream("{\"error\":\"Bad Request\",\"status\":400,\"message\":\"Missing required parameter \\\"broadcaster_id\\\"\"}".getBytes(StandardCharsets.UTF_8));
        }
        @Override public OutputStream getOutputStream() { return new ByteArrayOutputStream(); }
        @Override public void connect() { }
        @Override public void disconnect() { }
        @Override public boolean usingProxy() { return false; }
        @Override public String getCipherSuite() { return null; }
        @Override public Certificate[] getLocalCertificates() { return null; }
        @Override public Certificate[] getServerCertificates() { return null; }
    }

    @Test
    void createClipNamesTheBroadcasterAndKeepsTheClipAddress() {
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new CreateClip(url);
            }
        } : null);

        TwitchApi.createClip();

        StateHolder<?> clipUrl = StateSystem.getInstance().getState(AppStates.lastClipUrl.id);
        assertNotNull(clipUrl, "no clip was made");
        assertEquals("https://clips.twitch.tv/CleverClip", clipUrl.getValue());
    }
}
