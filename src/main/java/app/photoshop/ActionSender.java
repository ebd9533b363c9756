package app.photoshop;

import app.core.connection.ConnectionManager;
import app.core.log.Logger;
import app.core.state.StateDefinition;
import app.core.state.StateSystem;
import app.core.utilities.Pref;
import app.core.variables.DynamicVariableBuilder;
import app.core.variables.Group;
import app.core.variables.StateRegistry;
import app.core.variables.ValueLookup;
import app.crypto.TripleDesCipher;
import app.frames.Messages;
import app.services.photoshop.events.PhotoshopConnectedMsg;
import app.util.EventBusHolder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The connection to Photoshop's remote connections server at the host and port in Pref. Scripts go
 * out as Photoshop's framed messages: length, status, then (encrypted with a key derived from the
 * password) protocol version, transaction id, content type 2 (JavaScript) and the script. Replies
 * and subscribed events come back the same way; their text is a tag and fields split by carriage
 * returns (see PhotoshopScriptBuilder), and they are written into the ps_* states.
 */
public class ActionSender {

    private static final int PROTOCOL_VERSION = 1;
    private static final int CONTENT_ERROR = 1;
    private static final int CONTENT_SCRIPT = 2;
    private static final int ID_STATUS = 1;
    private static final int ID_SUBSCRIBE = 2;
    private static final int ID_INFO = 3;

    private static ActionSender instance;

    private Socket socket;
    private DataOutputStream out;
    private TripleDesCipher cipher;
    private volatile boolean ready = false;
    private boolean announce = false;

    private ActionSender() {
        if (!Pref.getInstance().getPhotoshopPassword().isBlank()) {
            new Thread(this::connect, "Photoshop connection").start();
        }
    }

    public static synchronized ActionSender getInstance() {
        if (instance == null) {
            instance = new ActionSender();
        }
        return instance;
    }

    /**
     * True once a connection to Photoshop has been made on this system.
     */
    public boolean isEnabled() {
        return Pref.getInstance().isPhotoshopEnabled();
    }

    /**
     * True while Photoshop answers on the open connection, i.e. the password matched.
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * Opens the connection if none is open, then asks Photoshop for its build; the answer marks the
     * connection ready.
     */
    public synchronized void connect() {
        if (socket != null && !socket.isClosed()) {
            return;
        }
        String host = Pref.getInstance().getPhotoshopIp();
        // A remote Photoshop needs the Pro upgrade, as a remote OBS does (ObsConnection.connect).
        if (!ConnectionManager.getInstance().getReady() && !host.trim().equalsIgnoreCase("127.0.0.1") && !host.trim().equalsIgnoreCase("localhost")) {
            Logger.getInstance().logInfo("Photoshop", "Remote control of Photoshop needs the Pro upgrade; connecting to this computer instead.");
            host = "127.0.0.1";
        }
        int port = Pref.getInstance().getPhotoshopPort();
        try {
            cipher = new TripleDesCipher(Pref.getInstance().getPhotoshopPassword());
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host, port), 3000);
            socket = s;
            out = new DataOutputStream(s.getOutputStream());
            Thread reader = new Thread(() -> readReplies(s), "Photoshop replies");
            reader.setDaemon(true);
            reader.start();
            Logger.getInstance().logInfo("Photoshop", "Connected to Photoshop at " + host + ":" + port);
            write(ID_STATUS, PhotoshopScriptBuilder.buildInfoScript());
        } catch (Exception ex) {
            Logger.getInstance().logInfo("Photoshop", "Could not connect to Photoshop at " + host + ":" + port + ": " + ex.getLocalizedMessage());
            close();
        }
    }

    /**
     * Drops the connection and connects again, with the host and password now in Pref.
     */
    public synchronized void restart() {
        close();
        connect();
    }

    /**
     * Reconnects with the current settings; once Photoshop answers, PhotoshopConnectedMsg is posted.
     */
    public void refreshStatus() {
        synchronized (this) {
            announce = true;
        }
        restart();
    }

    /**
     * Sends a script under the given transaction id, connecting first when needed.
     */
    public void send(int id, String script) {
        connect();
        try {
            write(id, script);
        } catch (Exception ex) {
            Logger.getInstance().logError("Photoshop", "Could not send script to Photoshop: " + ex.getLocalizedMessage());
            close();
        }
    }

    private synchronized void write(int id, String script) throws Exception {
        if (out == null) {
            throw new IOException("not connected");
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream plain = new DataOutputStream(body);
        plain.writeInt(PROTOCOL_VERSION);
        plain.writeInt(id);
        plain.writeInt(CONTENT_SCRIPT);
        plain.write(script.getBytes(StandardCharsets.UTF_8));
        byte[] encrypted = cipher.encrypt(body.toByteArray());
        out.writeInt(encrypted.length + 4);
        out.writeInt(0);
        out.write(encrypted);
        out.flush();
    }

    private synchronized void close() {
        ready = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        socket = null;
        out = null;
    }

    private void readReplies(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                int length = in.readInt();
                int status = in.readInt();
                byte[] data = new byte[length - 4];
                in.readFully(data);
                if (status != 0) {
                    Logger.getInstance().logError("Photoshop", "Photoshop refused the message: " + new String(data, StandardCharsets.UTF_8));
                    continue;
                }
                DataInputStream body = new DataInputStream(new java.io.ByteArrayInputStream(cipher.decrypt(data)));
                body.readInt();
                body.readInt();
                int contentType = body.readInt();
                String text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
                if (contentType == CONTENT_ERROR) {
                    Logger.getInstance().logError("Photoshop", "Script error: " + text);
                } else if (contentType == CONTENT_SCRIPT) {
                    handleReply(text);
                }
            }
        } catch (Exception ex) {
            Logger.getInstance().logInfo("Photoshop", "Photoshop connection closed: " + ex.getLocalizedMessage());
        }
        synchronized (this) {
            if (socket == s) {
                close();
            }
        }
    }

    /**
     * Reads one reply or event: a tag, then fields split by carriage returns.
     */
    void handleReply(String text) {
        String[] fields = text.split("\r");
        switch (fields[0]) {
            case "layerInfo" -> {
                if (fields.length == 2) {
                    onReady(fields[1]);
                } else if (fields.length >= 6) {
                    StateSystem.getInstance().setNumericAndConnect("ps_current_layer_opacity", Double.parseDouble(fields[1]), false);
                    StateSystem.getInstance().setNumericAndConnect("ps_current_layer_fill", Double.parseDouble(fields[2]), false);
                    StateSystem.getInstance().setState("ps_current_layer_visibility", Boolean.parseBoolean(fields[3]) ? "Visible" : "Hidden");
                    StateSystem.getInstance().setState("ps_current_layer_lockedstate", Boolean.parseBoolean(fields[4]) ? "Locked" : "Not Locked");
                }
            }
            case "toolChanged" -> {
                if (fields.length > 1) {
                    StateSystem.getInstance().setState("ps_current_tool", fields[1]);
                }
                send(ID_INFO, PhotoshopScriptBuilder.brushInfo());
            }
            case "documentChanged", "currentDocumentChanged" -> send(ID_INFO, PhotoshopScriptBuilder.layerInfoScript());
            case "brushSizeSet" -> {
                if (fields.length > 2 && fields[1].equals("SUCCESS")) {
                    StateSystem.getInstance().setState("ps_brush_radius_value", fields[2]);
                }
            }
            case "brushHardnessSet" -> {
                if (fields.length > 2 && fields[1].equals("SUCCESS")) {
                    StateSystem.getInstance().setState("ps_brush_hardness_value", fields[2]);
                }
            }
            case "brushInfo" -> {
                if (fields.length > 2) {
                    StateSystem.getInstance().setState("ps_brush_radius_value", "" + (int) Double.parseDouble(fields[1]));
                    StateSystem.getInstance().setState("ps_brush_hardness_value", "" + (int) Double.parseDouble(fields[2]));
                }
            }
            default -> Logger.getInstance().logInfo("Photoshop", "Reply: " + text.replace('\r', ' '));
        }
    }

    private void onReady(String build) {
        boolean post;
        synchronized (this) {
            ready = true;
            post = announce;
            announce = false;
        }
        Pref.getInstance().setPhotoshopEnabled(true);
        Logger.getInstance().logInfo("Photoshop", "Photoshop build " + build + " accepted the connection.");
        send(ID_SUBSCRIBE, PhotoshopScriptBuilder.subscribeNetworkEvent("toolChanged"));
        send(ID_SUBSCRIBE, PhotoshopScriptBuilder.subscribeNetworkEvent("documentChanged"));
        send(ID_SUBSCRIBE, PhotoshopScriptBuilder.subscribeNetworkEvent("currentDocumentChanged"));
        send(ID_INFO, PhotoshopScriptBuilder.currentToolInfo());
        send(ID_INFO, PhotoshopScriptBuilder.layerInfoScript());
        if (post) {
            EventBusHolder.getBus().post(new PhotoshopConnectedMsg());
        }
    }

    /**
     * Registers the Photoshop states and their group for the value menus.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void registerActions() {
        Group group = new Group(Messages.getMessage("ActionCat.photoshop"));
        group.addItem(new DynamicVariableBuilder()
                .withId("ps_current_tool")
                .withLabel("Current tool")
                .withToken("$ps_current_tool")
                .withPosition(2)
                .withOptions((List) PhotoshopTool.sortedTools)
                .withValueType(PhotoshopTool.class)
                .withFormatter(new ValueLookup("$ps_current_tool", "ps_current_tool"))
                .withoutLevel3()
                .build());
        StateSystem.getInstance().addState(new StateDefinition("ps_current_tool", "Current tool", "$ps_current_tool"), "");
        register(group, "ps_brush_radius_value", "Brush size", "");
        register(group, "ps_brush_hardness_value", "Brush hardness", "");
        register(group, "ps_current_layer_visibility", "Current layer visibility", "Visible");
        register(group, "ps_current_layer_lockedstate", "Current layer locked state", "Not Locked");
        StateRegistry.getInstance().registerRootGroup(group);
    }

    private static void register(Group group, String id, String label, String defaultValue) {
        StateDefinition definition = new StateDefinition(id, label, "$" + id);
        StateSystem.getInstance().addState(definition, defaultValue);
        group.addItem(new DynamicVariableBuilder()
                .withId(id)
                .withLabel(label)
                .withToken(definition.code)
                .withFormatter(new ValueLookup(definition.code, id))
                .withoutLevel3()
                .build());
    }
}
