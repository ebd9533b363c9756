package app.obs2;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A small local stand-in for the OBS websocket server (protocol v5) on a loopback port: it sends
 * Hello with a password challenge, checks the Identify answer, answers requests and batches (one
 * Mic input, one Cam item with a Blur filter in each scene; a request naming another input fails),
 * and records every request it receives.
 */
class MiniObsPeer implements AutoCloseable {

    static final String SALT = "lM1GncleQOaCu9lT1yeUZhFYnqhsLLP1G5lAGo3ixaI=";
    static final String CHALLENGE = "+IxH4CnCiqpX1rM9scsNynZzbOe4KhDeYcTNS3PDaeY=";

    private final ServerSocket server;
    private final String password;
    final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    final List<String> authAnswers = new CopyOnWriteArrayList<>();
    volatile boolean identified;
    private volatile OutputStream identifiedOut;

    MiniObsPeer(String password) throws IOException {
        this.password = password;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "mini-obs-peer");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return server.getLocalPort();
    }

    /** The secret OBS expects: base64(sha256(base64(sha256(password + salt)) + challenge)). */
    static String expectedAuth(String password) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        String secret = Base64.getEncoder().encodeToString(sha.digest((password + SALT).getBytes(StandardCharsets.UTF_8)));
        return Base64.getEncoder().encodeToString(sha.digest((secret + CHALLENGE).getBytes(StandardCharsets.UTF_8)));
    }

    boolean received(String requestType, String field, String value) {
        for (JSONObject r : requests) {
            if (r.optString("requestType").equals(requestType)
                    && (field == null || value.equals(r.optJSONObject("requestData") == null ? null : r.getJSONObject("requestData").optString(field)))) {
                return true;
            }
        }
        return false;
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "mini-obs-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (s) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            handshake(in, out);
            JSONObject auth = new JSONObject().put("challenge", CHALLENGE).put("salt", SALT);
            send(out, new JSONObject().put("op", 0).put("d", new JSONObject().put("obsWebSocketVersion", "5.1.0").put("rpcVersion", 1).put("authentication", auth)));
            DataInputStream din = new DataInputStream(in);
            while (true) {
                String text = readFrame(din, out);
                if (text == null) {
                    return;
                }
                JSONObject msg;
                try {
                    msg = new JSONObject(text);
                } catch (Exception e) {
                    continue;
                }
                if (!msg.has("op")) {
                    continue; // a protocol v4 request, which OBS v5 does not answer
                }
                JSONObject d = msg.getJSONObject("d");
                switch (msg.getInt("op")) {
                    case 1 -> {
                        String answer = d.optString("authentication");
                        authAnswers.add(answer);
                        if (!answer.equals(expectedAuth(password))) {
                            close(out, 4009, "Authentication failed.");
                            return;
                        }
                        identified = true;
                        identifiedOut = out;
                        send(out, new JSONObject().put("op", 2).put("d", new JSONObject().put("negotiatedRpcVersion", 1)));
                    }
                    case 6 -> {
                        requests.add(d);
                        String type = d.getString("requestType");
                        JSONObject data = d.optJSONObject("requestData");
                        if (data != null && data.has("inputName") && !data.getString("inputName").equals("Mic")) {
                            // the one input is Mic: OBS answers others with ResourceNotFound (600)
                            send(out, new JSONObject().put("op", 7).put("d", new JSONObject().put("requestType", type)
                                    .put("requestId", d.getString("requestId"))
                                    .put("requestStatus", new JSONObject().put("result", false).put("code", 600))));
                            continue;
                        }
                        send(out, new JSONObject().put("op", 7).put("d", new JSONObject().put("requestType", type)
                                .put("requestId", d.getString("requestId"))
                                .put("requestStatus", new JSONObject().put("result", true).put("code", 100))
                                .put("responseData", responseData(type))));
                    }
                    case 8 -> {
                        JSONArray results = new JSONArray();
                        for (Object o : d.optJSONArray("requests") == null ? new JSONArray() : d.getJSONArray("requests")) {
                            JSONObject r = (JSONObject) o;
                            requests.add(r);
                            results.put(new JSONObject().put("requestType", r.getString("requestType")).put("requestId", r.optString("requestId"))
                                    .put("requestStatus", new JSONObject().put("result", true).put("code", 100))
                                    .put("responseData", responseData(r.getString("requestType"))));
                        }
                        send(out, new JSONObject().put("op", 9).put("d", new JSONObject()
                                .put("requestId", d.optString("requestId")).put("results", results)));
                    }
                    default -> {
                    }
                }
            }
        } catch (Exception e) {
            // connection ended
        }
    }

    /** Sends an OBS event (op 5) on the identified connection. */
    void pushEvent(String eventType, JSONObject eventData) throws IOException {
        send(identifiedOut, new JSONObject().put("op", 5).put("d", new JSONObject().put("eventType", eventType).put("eventIntent", 4).put("eventData", eventData)));
    }

    private static JSONObject responseData(String type) {
        JSONObject r = new JSONObject();
        switch (type) {
            case "GetVersion" -> r.put("obsVersion", "30.0.0").put("obsWebSocketVersion", "5.1.0");
            case "GetSceneList" -> r.put("scenes", new JSONArray()
                            .put(new JSONObject().put("sceneName", "Live").put("sceneIndex", 0))
                            .put(new JSONObject().put("sceneName", "Intro").put("sceneIndex", 1)))
                    .put("currentProgramSceneName", "Intro");
            case "GetInputList" -> r.put("inputs", new JSONArray().put(new JSONObject().put("inputName", "Mic")
                    .put("inputKind", "wasapi_input_capture").put("unversionedInputKind", "wasapi_input_capture")));
            case "GetSceneCollectionList" -> r.put("sceneCollections", new JSONArray().put("Main"));
            case "GetProfileList" -> r.put("profiles", new JSONArray().put("Default"));
            case "GetSceneTransitionList" -> r.put("transitions", new JSONArray().put(new JSONObject().put("transitionName", "Fade")));
            case "GetHotkeyList" -> r.put("hotkeys", new JSONArray());
            case "GetSceneItemList" -> r.put("sceneItems", new JSONArray().put(new JSONObject().put("sourceName", "Cam").put("sceneItemId", 7).put("sceneItemIndex", 0)));
            case "GetSourceFilterList" -> r.put("filters", new JSONArray().put(new JSONObject().put("filterName", "Blur")));
            case "GetSceneItemEnabled" -> r.put("sceneItemEnabled", true);
            case "GetInputMute" -> r.put("inputMuted", false);
            case "GetInputVolume" -> r.put("inputVolumeDb", 0.0);
            case "GetStudioModeEnabled" -> r.put("studioModeEnabled", false);
            default -> r.put("outputActive", false);
        }
        return r;
    }

    private static void handshake(InputStream in, OutputStream out) throws Exception {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("closed during handshake");
            }
            head.write(b);
        }
        Matcher m = Pattern.compile("(?i)Sec-WebSocket-Key:\\s*(\\S+)").matcher(head.toString(StandardCharsets.ISO_8859_1));
        m.find();
        String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((m.group(1) + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** Reads one (masked) client frame; answers pings, returns null on close. */
    private static String readFrame(DataInputStream in, OutputStream out) throws IOException {
        while (true) {
            int b0 = in.readUnsignedByte();
            int b1 = in.readUnsignedByte();
            long len = b1 & 0x7f;
            if (len == 126) {
                len = in.readUnsignedShort();
            } else if (len == 127) {
                len = in.readLong();
            }
            byte[] mask = new byte[4];
            if ((b1 & 0x80) != 0) {
                in.readFully(mask);
            }
            byte[] payload = new byte[(int) len];
            in.readFully(payload);
            for (int i = 0; i < payload.length; i++) {
                payload[i] ^= mask[i % 4];
            }
            int opcode = b0 & 0x0f;
            if (opcode == 8) {
                return null;
            }
            if (opcode == 9) {
                writeFrame(out, 0xA, payload);
                continue;
            }
            if (opcode == 1) {
                return new String(payload, StandardCharsets.UTF_8);
            }
        }
    }

    private static synchronized void writeFrame(OutputStream out, int opcode, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x80 | opcode);
        if (payload.length < 126) {
            frame.write(payload.length);
        } else {
            frame.write(126);
            frame.write(payload.length >> 8);
            frame.write(payload.length & 0xff);
        }
        frame.write(payload);
        out.write(frame.toByteArray());
        out.flush();
    }

    private static void send(OutputStream out, JSONObject msg) throws IOException {
        writeFrame(out, 1, msg.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void close(OutputStream out, int code, String reason) throws IOException {
        byte[] r = reason.getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[r.length + 2];
        payload[0] = (byte) (code >> 8);
        payload[1] = (byte) code;
        System.arraycopy(r, 0, payload, 2, r.length);
        writeFrame(out, 8, payload);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
