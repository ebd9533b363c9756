package app.photoshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.action.ButtonPress;
import app.core.state.StateHolder;
import app.core.state.StateSystem;
import app.core.model4.StringMap;
import app.core.utilities.Pref;
import app.photoshop.actions.PsCycleToolGroupAction;
import app.photoshop.actions.PsLockLayerAction;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * ActionSender against a stand-in for Photoshop's remote connection server on this machine: it
 * decrypts each framed script with the shared password and answers the build query.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class PhotoshopConnectionTest {

    @TempDir
    static Path dataDir;

    static ServerSocket server;
    static Socket peer;
    static DataOutputStream toSender;
    static Cipher encrypt;
    static Cipher decrypt;
    static final BlockingQueue<String> scripts = new LinkedBlockingQueue<>();
    static String savedIp;
    static int savedPort;
    static String savedPassword;
    static boolean savedEnabled;

    @BeforeAll
    static void startPhotoshop() throws Exception {
        ButtonPress.startApp(dataDir);
        // PBKDF2 with TripleDesCipher's salt and rounds, in the JDK's own code, so the wire is checked apart from app.crypto
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec("secret".toCharArray(), "SALT_PLACEHOLDER".getBytes(StandardCharsets.UTF_8), 1000, 192)).getEncoded();
        encrypt = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        encrypt.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(new byte[8]));
        decrypt = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        decrypt.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(new byte[8]));

        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread photoshop = new Thread(() -> {
            try {
                peer = server.accept();
                toSender = new DataOutputStream(peer.getOutputStream());
                DataInputStream in = new DataInputStream(peer.getInputStream());
                while (true) {
                    int length = in.readInt();
                    in.readInt();
                    byte[] data = new byte[length - 4];
                    in.readFully(data);
                    DataInputStream body = new DataInputStream(new java.io.ByteArrayInputStream(decrypt.doFinal(data)));
                    body.readInt();
                    int id = body.readInt();
                    body.readInt();
                    String script = new String(body.readAllBytes(), StandardCharsets.UTF_8);
                    scripts.add(id + " " + script);
                    if (script.contains("app.build")) {
                        reply("layerInfo\r24.0");
                    }
                }
            } catch (Exception ignored) {
            }
        });
        photoshop.setDaemon(true);
        photoshop.start();

        savedIp = Pref.getInstance().getPhotoshopIp();
        savedPort = Pref.getInstance().getPhotoshopPort();
        savedPassword = Pref.getInstance().getPhotoshopPassword();
        savedEnabled = Pref.getInstance().isPhotoshopEnabled();
        Pref.getInstance().setPhotoshopIp("127.0.0.1");
        Pref.getInstance().setPhotoshopPort(server.getLocalPort());
        Pref.getInstance().setPhotoshopPassword("secret");
    }

    static synchronized void reply(String text) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream plain = new DataOutputStream(body);
        plain.writeInt(1);
        plain.writeInt(0);
        plain.writeInt(2);
        plain.write(text.getBytes(StandardCharsets.UTF_8));
        byte[] encrypted = encrypt.doFinal(body.toByteArray());
        toSender.writeInt(encrypted.length + 4);
        toSender.writeInt(0);
        toSender.write(encrypted);
        toSender.flush();
    }

    @AfterAll
    static void stopPhotoshop() throws Exception {
        Pref.getInstance().setPhotoshopIp(savedIp);
        Pref.getInstance().setPhotoshopPort(savedPort);
        Pref.getInstance().setPhotoshopPassword(savedPassword);
        Pref.getInstance().setPhotoshopEnabled(savedEnabled);
        server.close();
    }

    @Test
    void scriptsReachPhotoshopAndRepliesBecomeStates() throws Exception {
        ActionSender.getInstance().connect();
        String first = scripts.poll(5, TimeUnit.SECONDS);
        assertTrue(first.contains("app.build"));
        long until = System.currentTimeMillis() + 5000;
        while (!ActionSender.getInstance().isReady() && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
        assertTrue(ActionSender.getInstance().isReady());

        scripts.clear();
        ActionSender.getInstance().send(1015, PhotoshopScriptBuilder.hideActiveLayer());
        String sent = null;
        while (sent == null || !sent.startsWith("1015 ")) {
            sent = scripts.poll(5, TimeUnit.SECONDS);
        }
        assertEquals("1015 app.activeDocument.activeLayer.visible = false;", sent);

        reply("toolChanged\rbrushTool");
        until = System.currentTimeMillis() + 5000;
        while (!"brushTool".equals(currentTool()) && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
        assertEquals("brushTool", currentTool());
    }

    // runs after the connection test above (method name order), on the same connection
    @Test
    void stateActionsAndRepliesSetTheLayerAndBrushStates() throws Exception {
        reply("toolChanged\rmoveTool");
        long until = System.currentTimeMillis() + 5000;
        while (!"moveTool".equals(currentTool()) && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
        scripts.clear();
        new PsCycleToolGroupAction().execute(new StringMap());
        PsLockLayerAction lock = new PsLockLayerAction();
        lock.putValue("kSB", true);
        lock.execute(new StringMap());
        assertTrue(nextScript(1010).contains("putClass( stringIDToTypeID( 'artboardTool' ) )"));
        assertTrue(nextScript(1007).contains("docRef.activeLayer.allLocked = true;"));
        assertEquals("Locked", state("ps_current_layer_lockedstate"));

        reply("layerInfo\r80\r100\rfalse\rfalse\rLayer 1");
        reply("brushInfo\r30.0\r50.0\r0\r100\r25");
        reply("brushSizeSet\rSUCCESS\r45\rfalse");
        until = System.currentTimeMillis() + 5000;
        while (!"45".equals(state("ps_brush_radius_value")) && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
        assertEquals("Hidden", state("ps_current_layer_visibility"));
        assertEquals("Not Locked", state("ps_current_layer_lockedstate"));
        assertEquals("50", state("ps_brush_hardness_value"));
        assertEquals("45", state("ps_brush_radius_value"));
    }

    private static String nextScript(int id) throws Exception {
        String sent = null;
        while (sent == null || !sent.startsWith(id + " ")) {
            sent = scripts.poll(5, TimeUnit.SECONDS);
            if (sent == null) {
                return "";
            }
        }
        return sent;
    }

    private static Object state(String id) {
        StateHolder<?> state = StateSystem.getInstance().getState(id);
        return state == null ? null : state.getValue();
    }

    private static Object currentTool() {
        StateHolder<?> state = StateSystem.getInstance().getState("ps_current_tool");
        return state == null ? null : state.getValue();
    }
}
