package app.core.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.core.utilities.Pref;
import app.util.Throttle;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A device stand-in connects to the real Wi-Fi listener over mutual TLS and runs the handshake.
 * It reports every upgrade as not bought.
 */
class DeviceHandshakeTest {

    private static int port;

    @BeforeAll
    static void startListener() throws Exception {
        Path home = Files.createTempDirectory("deck-test");
        System.setProperty("java.util.prefs.userRoot", home.resolve("prefs").toString());
        Pref.getInstance().setString("overrideDataFolder", home.resolve("data").toString());
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        Pref.getInstance().setPortTwo(port);
        WifiConnectionListener listener = new WifiConnectionListener();
        listener.setDaemon(true);
        listener.start();
        Thread.sleep(1000);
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
    private static JSONObject authenticate(SSLSocket socket, JSONObject hello) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        assertEquals("requestAuth", new JSONObject(in.readLine()).getString("type"));
        out.write(hello.toString());
        out.newLine();
        out.flush();
        return new JSONObject(in.readLine());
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
    void deviceAuthenticatesWithoutUpgrades() throws Exception {
        try (SSLSocket socket = connect(true)) {
            JSONObject answer = authenticate(socket, handshake("Phone A", 1));
            assertEquals("authenticated", answer.getString("type"));

            ClientConnection connection = findConnection("Phone A");
            assertNotNull(connection);
            assertEquals("Phone A-id", connection.getDeviceId());
            assertEquals(ConnectionType2.WIFI, connection.getProtocol());
            assertEquals(1280, connection.getMaxWidth());
            assertFalse(connection.isBasePaid());
            assertFalse(connection.getUpgrades().get(601).isAccepted());
        }
    }

    @Test
    void unknownConnectionTypeIsRejected() throws Exception {
        try (SSLSocket socket = connect(true)) {
            JSONObject answer = authenticate(socket, handshake("Phone B", 3));
            assertEquals("authenticationRejected", answer.getString("type"));
            assertEquals(101001, answer.getInt("code"));
        }
    }

    @Test
    void clientWithoutCertificateIsRefused() {
        assertThrows(IOException.class, () -> connect(false).close());
    }
}
