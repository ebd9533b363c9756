/*
 * Stand-in for Photoshop's remote connection server (the "Remote Connections" password link) as the
 * program's app.photoshop.ActionSender uses it. Java, because Python's standard library lacks the
 * Triple DES cipher the link uses.
 *
 *     java stubs/Photoshop.java PASSWORD [PORT]        (PORT defaults to 49494)
 *
 * It listens on 127.0.0.1:PORT. Each message is framed as length, status, then Triple DES (CBC,
 * zero IV) over protocol version, transaction id, content type and text; the key comes from
 * PASSWORD by the same derivation as the program's app.crypto classes (TripleDesCipher salt and
 * rounds, KeyDerivation). A message that does not decrypt with that key is refused with status 1.
 *
 * Photoshop's state (tool, brush, document layers, colours, event subscriptions) lives here. The
 * scripts the program sends (PhotoshopScriptBuilder) are printed, read for what they ask and answered
 * from that state, and their changes are kept. Subscribed events (toolChanged, documentChanged)
 * are sent when the state changes. Typed on stdin:
 *     tool brushTool                 select a tool
 *     brush 45 [80]                  set the brush diameter [and hardness]
 *     layer opacity|fill 80          change the active layer
 *     layer visible|locked true|false
 *     layer name Sky
 *     select N                       make layer N (0 = background) the active one
 *     show | quit
 */

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Photoshop {

    static final int CONTENT_ERROR = 1;
    static final int CONTENT_SCRIPT = 2;
    static final String CR = "\r";

    static class Layer {
        String name;
        int opacity = 100;
        int fill = 100;
        boolean visible = true;
        boolean locked = false;
        boolean background = false;
        boolean text = false;
        String contents = "";
        String blendMode = "BlendMode.NORMAL";

        Layer(String name) {
            this.name = name;
        }

        public String toString() {
            return name + " (opacity " + opacity + ", fill " + fill + ", " + (visible ? "visible" : "hidden") + ", "
                    + (locked || background ? "locked" : "not locked") + (background ? ", background" : "") + ", " + blendMode
                    + (text ? ", text \"" + contents + "\"" : "") + ")";
        }
    }

    // Photoshop's state
    static String build = "25.0.0 20231122.r.123 2023/11/22: a1b2c3d x64";
    static String tool = "moveTool";
    static double diameter = 30, hardness = 100, angle = 0, roundness = 100, spacing = 25;
    static int width = 1920, height = 1080;
    static int[] foreground = {0, 0, 0}, background = {255, 255, 255};
    static final List<Layer> layers = new ArrayList<>();
    static int active;
    static int layerCount;
    static final Set<String> subscriptions = new LinkedHashSet<>();

    static Cipher encrypt, decrypt;
    static DataOutputStream toApp;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/Photoshop.java PASSWORD [PORT]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 49494;
        SecretKeySpec key = new SecretKeySpec(new DESedeKeySpec(deriveKey(args[0].getBytes())).getKey(), "DESede");
        encrypt = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        encrypt.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[8]));
        decrypt = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        decrypt.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));

        Layer bg = new Layer("Background");
        bg.background = true;
        layers.add(bg);
        Layer title = new Layer("Title");
        title.text = true;
        title.contents = "Hello";
        layers.add(title);
        layerCount = 1;
        active = 1;

        ServerSocket server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        say("Photoshop stand-in on 127.0.0.1:" + port);
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    say("program connected from " + s.getRemoteSocketAddress());
                    Thread t = new Thread(() -> serve(s));
                    t.setDaemon(true);
                    t.start();
                } catch (IOException ex) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        console();
    }

    /** The program's KeyDerivation with TripleDesCipher's salt, rounds and key length. */
    static byte[] deriveKey(byte[] password) throws Exception {
        byte[] special = {0x53, 0x77, 0x6f, 0x72, 0x64, 0x66, 0x69, 0x73, 0x68};
        if (Arrays.equals(password, special)) {
            return "REPLACE_WITH_24_BYTE_KEY".getBytes();
        }
        byte[] salt = "SALT_PLACEHOLDER".getBytes();
        Mac prf = Mac.getInstance("HmacSHA1");
        prf.init(new SecretKeySpec(password, "HmacSHA1"));
        byte[] key = new byte[24];
        for (int block = 1, offset = 0; offset < key.length; block++, offset += 20) {
            byte[] u = Arrays.copyOf(salt, salt.length + 4);
            u[salt.length] = (byte) (block >>> 24);
            u[salt.length + 1] = (byte) (block >>> 16);
            u[salt.length + 2] = (byte) (block >>> 8);
            u[salt.length + 3] = (byte) block;
            byte[] t = new byte[20];
            for (int i = 0; i < 1000; i++) {
                u = prf.doFinal(u);
                for (int k = 0; k < 20; k++) {
                    t[k] ^= u[k];
                }
            }
            System.arraycopy(t, 0, key, offset, Math.min(20, key.length - offset));
        }
        return key;
    }

    static void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            synchronized (Photoshop.class) {
                toApp = new DataOutputStream(s.getOutputStream());
            }
            while (true) {
                int length = in.readInt();
                in.readInt();
                byte[] data = new byte[length - 4];
                in.readFully(data);
                int id;
                String script;
                try {
                    DataInputStream body = new DataInputStream(new ByteArrayInputStream(decrypt.doFinal(data)));
                    body.readInt();
                    id = body.readInt();
                    body.readInt();
                    script = new String(body.readAllBytes(), StandardCharsets.UTF_8);
                } catch (Exception wrongKey) {
                    say("a message did not decrypt with this password: refused");
                    refuse("Wrong password");
                    continue;
                }
                say("<- [" + id + "] " + script);
                synchronized (Photoshop.class) {
                    try {
                        run(id, script);
                    } catch (RuntimeException ex) {
                        send(id, CONTENT_ERROR, "Script error: " + ex);
                    }
                }
            }
        } catch (IOException ex) {
            say("program disconnected");
        }
    }

    static synchronized void send(int id, int contentType, String text) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream plain = new DataOutputStream(body);
            plain.writeInt(1);
            plain.writeInt(id);
            plain.writeInt(contentType);
            plain.write(text.getBytes(StandardCharsets.UTF_8));
            byte[] encrypted = encrypt.doFinal(body.toByteArray());
            toApp.writeInt(encrypted.length + 4);
            toApp.writeInt(0);
            toApp.write(encrypted);
            toApp.flush();
            say("-> [" + id + "] " + (contentType == CONTENT_ERROR ? "error: " : "") + text.replace(CR, " | "));
        } catch (Exception ex) {
            say("could not answer: " + ex);
        }
    }

    static synchronized void refuse(String text) {
        try {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            toApp.writeInt(bytes.length + 4);
            toApp.writeInt(1);
            toApp.write(bytes);
            toApp.flush();
        } catch (IOException ignored) {
        }
    }

    static void event(String name, String text) {
        if (subscriptions.contains(name) && toApp != null) {
            send(2, CONTENT_SCRIPT, text);
        }
    }

    static String find(String regex, String script) {
        Matcher m = Pattern.compile(regex).matcher(script);
        return m.find() ? m.group(1) : null;
    }

    static Layer activeLayer() {
        return active >= 0 && active < layers.size() ? layers.get(active) : null;
    }

    /** Reads what a script asks, answers it from the state and keeps what it changes. */
    static void run(int id, String script) {
        String value;
        if (script.contains("app.build")) {
            send(id, CONTENT_SCRIPT, "layerInfo" + CR + build);
            return;
        }
        if ((value = find("networkEventSubscribe.*?eventIDAttr' \\), stringIDToTypeID\\( '([^']*)' \\)", script)) != null) {
            subscriptions.add(value);
            send(id, CONTENT_SCRIPT, "subSuccess");
            return;
        }
        if (script.contains("'toolChanged'") && script.contains("executeActionGet")) {
            send(id, CONTENT_SCRIPT, "toolChanged" + CR + tool);
            return;
        }
        if (script.contains("charIDToTypeID( 'slct' )")) {
            String chosen = find("putClass\\( stringIDToTypeID\\( '(\\w+)' \\) \\)", script);
            if (chosen == null || !chosen.endsWith("Tool")) {
                send(id, CONTENT_SCRIPT, "toolSet" + CR + "ERROR");
                return;
            }
            tool = chosen;
            send(id, CONTENT_SCRIPT, "toolSet" + CR + "SUCCESS");
            event("toolChanged", "toolChanged" + CR + tool);
            return;
        }
        if (script.contains("'brushInfo'")) {
            send(id, CONTENT_SCRIPT, "brushInfo" + CR + diameter + CR + hardness + CR + angle + CR + roundness + CR + spacing);
            return;
        }
        if ((value = find("masterDiameter\"\\), charIDToTypeID\\('#Pxl'\\), (-?\\d+)\\)", script)) != null) {
            diameter = Math.max(1, Math.min(5000, Integer.parseInt(value)));
            send(id, CONTENT_SCRIPT, "brushSizeSet" + CR + "SUCCESS" + CR + (int) diameter + CR + find("'(true|false)' ; ", script));
            return;
        }
        if ((value = find("stringIDToTypeID\\('hardness'\\), +(-?\\d+)\\)", script)) != null) {
            hardness = Math.max(0, Math.min(100, Integer.parseInt(value)));
            send(id, CONTENT_SCRIPT, "brushHardnessSet" + CR + "SUCCESS" + CR + (int) hardness + CR + find("'(true|false)' ; ", script));
            return;
        }
        if (script.contains("app.bringToFront()")) {
            send(id, CONTENT_SCRIPT, "undefined");
            return;
        }
        if ((value = find("app\\.(foreground|background)Color", script)) != null) {
            for (String which : new String[] {"foreground", "background"}) {
                int[] rgb = which.equals("foreground") ? foreground : background;
                String[] parts = {"red", "green", "blue"};
                for (int i = 0; i < 3; i++) {
                    String v = find("app\\." + which + "Color\\.rgb\\." + parts[i] + " = (-?\\d+);", script);
                    if (v != null) {
                        rgb[i] = Integer.parseInt(v);
                    }
                }
            }
            // the script's value is the last number it assigned
            Matcher last = Pattern.compile("= (-?\\d+);").matcher(script);
            String assigned = "undefined";
            while (last.find()) {
                assigned = last.group(1);
            }
            send(id, CONTENT_SCRIPT, assigned);
            return;
        }
        if (script.contains("resizeImage(") || script.contains("resizeCanvas(")) {
            width = Integer.parseInt(find("UnitValue\\((\\d+),", script));
            height = Integer.parseInt(find("UnitValue\\(\\d+,\"px\"\\),UnitValue\\((\\d+),", script));
            send(id, CONTENT_SCRIPT, "SUCCESS");
            event("documentChanged", "documentChanged");
            return;
        }
        if (script.contains("trim(TrimType.TRANSPARENT")) {
            send(id, CONTENT_SCRIPT, "undefined");
            event("documentChanged", "documentChanged");
            return;
        }
        if (script.contains("selectNoLayers")) {
            active = -1;
            send(id, CONTENT_SCRIPT, "undefined");
            event("documentChanged", "documentChanged");
            return;
        }
        if (script.contains("artLayers.add()")) {
            layers.add(active + 1, new Layer("Layer " + (++layerCount)));
            active = active + 1;
            send(id, CONTENT_SCRIPT, "null");
            event("documentChanged", "documentChanged");
            return;
        }
        if (!script.contains("activeLayer")) {
            send(id, CONTENT_ERROR, "The stand-in does not run this script.");
            return;
        }
        // everything below works on the active layer
        Layer layer = activeLayer();
        if (layer == null) {
            send(id, CONTENT_ERROR, "General Photoshop error occurred. This functionality may not be available in this version of Photoshop.\n- No layer is selected.");
            return;
        }
        if (script.contains("'layerInfo'")) {
            send(id, CONTENT_SCRIPT, "layerInfo" + CR + layer.opacity + CR + layer.fill + CR + layer.visible + CR
                    + (layer.locked || layer.background) + CR + layer.name);
            return;
        }
        String reply;
        if (script.contains("activeLayer.remove()")) {
            if (layers.size() == 1) {
                send(id, CONTENT_ERROR, "The command \"Delete\" is not currently available.");
                return;
            }
            layers.remove(active);
            active = Math.min(active, layers.size() - 1);
            reply = "undefined";
        } else if (script.contains("visible = !old")) {
            layer.visible = !layer.visible;
            reply = "" + layer.visible;
        } else if ((value = find("activeLayer\\.visible = (true|false);", script)) != null) {
            layer.visible = Boolean.parseBoolean(value);
            reply = value;
        } else if ((value = find("activeLayer\\.isBackgroundLayer = (true|false);", script)) != null && layer.background) {
            layer.background = Boolean.parseBoolean(value);
            reply = "null";
        } else if ((value = find("activeLayer\\.allLocked = (true|false);", script)) != null) {
            layer.locked = Boolean.parseBoolean(value);
            reply = "null";
        } else if ((value = find("activeLayer\\.opacity = (-?\\d+);", script)) != null) {
            layer.opacity = Math.max(0, Math.min(100, Integer.parseInt(value)));
            reply = "null";
        } else if ((value = find("activeLayer\\.fillOpacity = (-?\\d+);", script)) != null) {
            layer.fill = Math.max(0, Math.min(100, Integer.parseInt(value)));
            reply = "null";
        } else if ((value = find("activeLayer\\.blendMode = ([\\w.]+);", script)) != null) {
            layer.blendMode = value;
            reply = "null";
        } else if ((value = find("textItem\\.contents = \"((?:[^\"\\\\]|\\\\.)*)\";", script)) != null) {
            if (layer.text) {
                layer.contents = value.replace("\\n", "\n").replace("\\r", "\r").replace("\\\"", "\"").replace("\\\\", "\\");
            }
            reply = "null";
        } else {
            send(id, CONTENT_ERROR, "The stand-in does not run this script.");
            return;
        }
        say("   active layer: " + layer);
        send(id, CONTENT_SCRIPT, reply);
        event("documentChanged", "documentChanged");
    }

    static void console() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+", 3);
            synchronized (Photoshop.class) {
                try {
                    Layer layer = activeLayer();
                    if (w[0].equals("tool") && w.length == 2) {
                        tool = w[1];
                        event("toolChanged", "toolChanged" + CR + tool);
                    } else if (w[0].equals("brush") && w.length >= 2) {
                        diameter = Double.parseDouble(w[1]);
                        if (w.length == 3) {
                            hardness = Double.parseDouble(w[2]);
                        }
                        // Photoshop has no brush event; reselecting the tool announces it, and the
                        // program then reads the brush
                        event("toolChanged", "toolChanged" + CR + tool);
                    } else if (w[0].equals("layer") && w.length == 3 && layer != null) {
                        switch (w[1]) {
                            case "opacity" -> layer.opacity = Integer.parseInt(w[2]);
                            case "fill" -> layer.fill = Integer.parseInt(w[2]);
                            case "visible" -> layer.visible = Boolean.parseBoolean(w[2]);
                            case "locked" -> layer.locked = Boolean.parseBoolean(w[2]);
                            case "name" -> layer.name = w[2];
                            default -> throw new IllegalArgumentException(w[1]);
                        }
                        event("documentChanged", "documentChanged");
                    } else if (w[0].equals("select") && w.length == 2) {
                        active = Integer.parseInt(w[1]);
                        event("documentChanged", "documentChanged");
                    } else if (w[0].equals("show")) {
                        say("tool " + tool + ", brush " + diameter + "/" + hardness + ", document " + width + "x" + height
                                + ", colours " + Arrays.toString(foreground) + "/" + Arrays.toString(background)
                                + ", subscribed " + subscriptions);
                        for (int i = 0; i < layers.size(); i++) {
                            say((i == active ? " * " : "   ") + i + " " + layers.get(i));
                        }
                    } else if (w[0].equals("quit")) {
                        System.exit(0);
                    } else if (!w[0].isEmpty()) {
                        say("commands: tool ID | brush SIZE [HARDNESS] | layer opacity|fill|visible|locked|name VALUE | select N | show | quit");
                    }
                } catch (RuntimeException ex) {
                    say("not understood: " + line);
                }
            }
        }
        // stdin closed: keep serving
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException ignored) {
            }
        }
    }

    static void say(String text) {
        System.out.println(text);
        System.out.flush();
    }
}
