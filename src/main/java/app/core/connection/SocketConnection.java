/*
 * Carries one device session over an SSL socket. The constructor starts a ConnectionReader whose
 * lines go to handleHandshake while handshakeState is 1 and to the listener's onStatusMessage
 * otherwise. run() sends "requestAuth", then waits until shutdown and moves to state 993 if no
 * handshake finishes within 5000 ms. handleHandshake checks the device's JSON reply. It either
 * rejects the device (state 0, or the socket is closed) or reports the device, upgrades, params
 * and deeplink, then sets state 3 and sends "authenticated". Outgoing lines pass through two
 * queues that a single-thread executor drains one message per flushQueue task, guarded by the
 * sending flag.
 */
package app.core.connection;

import app.core.controls.AppPaths;
import app.core.device.model.DeviceAuthenticatedEvent;
import app.core.actions2.DeviceType;
import app.core.log.Logger;
import app.core.model.StringPair;
import app.core.model4.LabeledFlag;
import app.core.model4.TitledEntry;
import app.core.utilities.Pref;
import app.util.EventBusHolder;
import app.util.ThreadUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLSocket;

import org.json.JSONObject;

public class SocketConnection extends Thread {

    /**
     * A single worker, so writes to writer never interleave; every sendMessage, queueMessage and
     * flushQueue call submits its flush task here.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private SSLSocket socket = null;
    private ConnectionReader reader = null;
    private BufferedWriter writer;
    private SocketConnectionListener listener;
    /**
     * Values used by this class: 0 at start and after a rejection, 1 while waiting for the
     * device's handshake reply, 3 once authenticated, and 993 when the handshake timed out. It is
     * read on the reader thread, the run thread and the executor.
     */
    int handshakeState = 0;
    private boolean ready = false;
    private boolean running = true;

    /**
     * Raw lines, with critical ones inserted at the front; any change happens while synchronized
     * on this list.
     */
    private ArrayList<String> outgoingMessages = new ArrayList<>();
    /**
     * Per-cell updates keyed by row and column, sent only when outgoingMessages is empty.
     */
    private ArrayList<OutgoingMessage> lowPriorityMessages = new ArrayList<>();

    /**
     * True while one flushQueue task owns the writer; compareAndSet makes any other task return
     * without writing.
     */
    private AtomicBoolean sending = new AtomicBoolean(false);

    /**
     * Overwritten from the handshake's "connectionType"; only 1 and 2 get past handleHandshake,
     * and isValidMessageId reads it afterwards.
     */
    private int connectionType = 1; // Default - main connection

    private long handshakeStartTime = 0L;

    public SocketConnection(SSLSocket socket, SocketConnectionListener listener) {
        this.listener = listener;
        this.socket = socket;
        try {
            // flushQueue flushes after every message, so this large buffer holds at most the one
            // message being written.
            this.writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), 1073152);
            reader = new ConnectionReader(socket.getInputStream(), new MessageListener() {
                @Override
                public void onMessage(String message) {
                    // Runs on the reader thread: a line that arrives before run() sets state 1, or
                    // after the handshake, is passed on as a status message.
                    if (handshakeState == 1) {
                        handleHandshake(message);
                    } else {
                        listener.onStatusMessage(message);
                    }
                }
            });
            reader.start();
        } catch (Exception ex) {
            Logger.getInstance().logError("Connection", "Cannot create the incoming processing of the connection: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * The server address comes from the user-set entry's subtitle if there is one, otherwise from
     * the local address; it is sent as critical so it is queued before authentication.
     */
    protected void sendDiscovery() {
        JSONObject object = new JSONObject();
        object.put("type", "discovered");
        String serverIp = "";
        TitledEntry en = ThreadUtils.getUserServerAddress();
        if (en != null) {
            Logger.getInstance().logInfo("MultipleConnection", "Discovery - Using user set server ip address");
            serverIp = en.getSubtitle();
        } else {
            Logger.getInstance().logInfo("MultipleConnection", "Discovery - No ip server set yet, using local address");
            serverIp = ThreadUtils.getLocalAddress();
        }

        JSONObject data = new JSONObject();
        data.put("serverip", serverIp);
        data.put("requiresSecurityCode", Pref.getInstance().isSecured() ? true : false);
        object.put("data", data);

        sendMessage(object.toString(), true);
        Logger.getInstance().logInfo("MultipleConnection", "Send discovery present information");
    }

    @Override
    public void run() {
        ThreadUtils.sleep(500);

        Logger.getInstance().logInfo("MultipleConnection", "Starting handshake...");
        handshakeStartTime = System.currentTimeMillis();
        // State 1 is set before requestAuth goes out, so the device's reply is routed to
        // handleHandshake and not to onStatusMessage.
        setState(1);
        JSONObject object = new JSONObject();
        object.put("type", "requestAuth");
        // Sent as critical because a non-critical message is dropped while the state is not 3.
        sendMessage(object.toString(), true);

        // The loop only watches for the timeout and ends when shutdown clears running. Example:
        // start at 1000 ms, still in state 1 at 6001 ms, so 1000 + 5000 < 6001 and the state
        // becomes 993.
        while (running) {
            ThreadUtils.sleep(10);
            if (handshakeState == 1 && (handshakeStartTime + (5000) < System.currentTimeMillis())) {
                setState(993);
            }
        }
    }

    /**
     * The listener hears only real changes, so the loop's repeated setState(993) every 10 ms fires
     * a single onStateChanged.
     */
    private void setState(int state) {
        if (handshakeState != state) {
            handshakeState = state;
            if (listener != null) {
                listener.onStateChanged(handshakeState);
            }
        }
    }

    /**
     * A parse failure, a negative versionCode or an unknown platform returns without changing
     * state, so the 5000 ms timeout in run() still applies. Explicit rejections reply
     * "authenticationRejected" and set state 0.
     */
    protected void handleHandshake(String message) {

        JSONObject object = null;
        try {
            object = new JSONObject(message);
        } catch (Exception e) {
            Logger.getInstance().logError("Connection", "Cannot finish handshake.");
            return;
        }

        if (object == null || object.length() < 1) {
            Logger.getInstance().logError("Connection", "Cannot finish handshake");
            return;
        } else {
            int versionCode = object.optInt("versionCode", -1);
            if (versionCode < 0) {
                Logger.getInstance().logError("Connection", "Handshake failed...");
                return;
            }

            DeviceType deviceType = DeviceType.fromPlatform(object.optString("platform", "Unknown"));
            if (deviceType == DeviceType.UNKNOWN) {
                Logger.getInstance().logError("Connection", "Handshake failed...");
                return;
            }

            String deviceName = object.optString("deviceName", "??");
            String instanceName = object.optString("instanceName", "??");
            String deviceIp = object.optString("deviceIp", "??");

            // Stored in the field before any check, so rejections and isValidMessageId all see the
            // type the device asked for.
            connectionType = object.optInt("connectionType", 1); // Default is main connection
            int deviceWidth = object.optInt("deviceWidth", 1000);
            int deviceHeight = object.optInt("deviceHeight", 667);

            // Only a new type 1 connection competes with an existing active one. In mode 1 the old
            // one is always dropped. Otherwise it is dropped only when the device IP matches,
            // ignoring case, and a different IP is rejected with 101002.
            ClientConnection existingMain = ConnectionManager.getInstance().findActiveConnection();
            if (existingMain != null && connectionType == 1) {

                if (Pref.getInstance().getHandleIncomingConnectionMode() == 1) {
                    existingMain.disconnectWithReason("Overwriting connection");
                } else {
                    if (existingMain.getDeviceIp().equalsIgnoreCase(deviceIp)) {
                        existingMain.disconnectWithReason("Forcing new connection, closing old stale connection...");
                    } else {
                        JSONObject response = new JSONObject();
                        response.put("type", "authenticationRejected");
                        response.put("reason", "General Failure");
                        response.put("code", 101002);
                        sendMessage(response.toString(), true);
                        setState(0);
                        return;
                    }
                }
            }

            // Any type other than 1 or 2 is rejected with code 101001.
            if (connectionType == 1 || connectionType == 2) {
                // supported connection types
            } else {
                JSONObject response = new JSONObject();
                response.put("type", "authenticationRejected");
                response.put("reason", "Main connection already present");
                response.put("code", 101001);
                sendMessage(response.toString(), true);
                setState(0);
                return;
            }

            // When secured and AppPaths.isPrefUnset returns true for the device name and the
            // supplied code, the pair (code, device name) is posted on the event bus before the
            // 101003 rejection is sent.
            if (Pref.getInstance().isSecured()) {
                String clientSecurityCode = object.optString("deviceSecurityCode");
                if (AppPaths.isPrefUnset(deviceName, clientSecurityCode)) {
                    // Announce the rejected security code
                    EventBusHolder.getBus().post(new StringPair(clientSecurityCode, deviceName));

                    JSONObject response = new JSONObject();
                    response.put("type", "authenticationRejected");
                    response.put("reason", "Security code not accepted");
                    response.put("code", 101003);
                    sendMessage(response.toString(), true);
                    setState(0);
                    return;
                }
            }

            if (object.has("deeplinkPage")) {
                String page = object.optString("deeplinkPage", "");
                if (!page.isBlank()) {
                    // Only "/" and "%20" are translated; for example "games/My%20Page" becomes
                    // "games\My Page" on Windows. No other percent-escapes are decoded.
                    String path = page.replace("/", File.separator).replace("%20", " ");
                    // Only a relative path that stays inside its base folder reaches
                    // onDeeplinkPage; anything else is dropped without a message.
                    if (isRelativeInsideBase(path)) {
                        listener.onDeeplinkPage(path);
                    }
                }
            }

            // Report connected device
            if (listener != null) {
                // Reported before the upgrades, params and msgId check, so a type 2 device can be
                // announced and then closed for an invalid msgId.
                listener.onDeviceConnected(deviceName, instanceName, deviceIp, deviceType, versionCode, connectionType, deviceWidth, deviceHeight);
            }

            if (object.has("upgrades")) {
                // getJSONObject throws JSONException if "upgrades" is not an object, which ends
                // handleHandshake before authentication.
                JSONObject upgrades = object.getJSONObject("upgrades");
                // The list always has these six entries in this order; a missing key yields false.
                ArrayList<LabeledFlag> upgradeList = new ArrayList<>();

                // Add every upgrade flag, whether true or false
                upgradeList.add(new LabeledFlag("1", upgrades.optBoolean("1", false)));
                upgradeList.add(new LabeledFlag("101", upgrades.optBoolean("101", false)));
                upgradeList.add(new LabeledFlag("201", upgrades.optBoolean("201", false)));
                upgradeList.add(new LabeledFlag("501", upgrades.optBoolean("501", false)));
                upgradeList.add(new LabeledFlag("601", upgrades.optBoolean("601", false)));
                upgradeList.add(new LabeledFlag("701", upgrades.optBoolean("701", false)));

                if (listener != null) {
                    listener.onUpgradesReceived(upgradeList);
                }
            }

            if (object.has("params")) {
                JSONObject params = object.getJSONObject("params");
                if (listener != null) {
                    String startPage = params.optString("startPage", "");
                    // The device's "initialMessage" value is passed as the listener's securityCode
                    // argument; a missing value becomes "".
                    String sessionLockSecurityCode = params.optString("initialMessage", "");
                    listener.onParams(startPage, sessionLockSecurityCode);
                }
            }

            if (object.has("anchor")) {
                String anchor = object.optString("anchor");
                String versionId = object.optString("upgradeVersionId");
                String orderId = object.optString("upgradeOrderSeq");
                // The check starts only when anchor, upgradeVersionId and upgradeOrderSeq are all
                // non-blank; optString gives "" for a missing key, so blankness is what filters
                // them.
                if (anchor != null && !anchor.isBlank() && versionId != null && !versionId.isBlank() && orderId != null && !orderId.isBlank()) {
                    // A separate thread keeps the HTTP round trip off the reader thread, so the
                    // handshake goes on without waiting for the result.
                    new Thread(() -> {
                        try {
                            JSONObject request = new JSONObject();
                            request.put("1", anchor);
                            request.put("2", versionId);
                            request.put("3", orderId);
                            // The four values go out under keys "1" to "4", the last being the
                            // stored uid.
                            request.put("4", (Pref.getInstance().getUid()));
                            HttpURLConnection connection = (HttpURLConnection) new URL("https://www.vendor.example/purchase/validation/index.php").openConnection();

                            connection.setRequestMethod("POST");
                            connection.setRequestProperty("User-Agent", "DeckClient");
                            connection.setRequestProperty("Content-Type", "application/json");
                            connection.setDoOutput(true);
                            OutputStream os = connection.getOutputStream();

                            os.write(request.toString().getBytes(StandardCharsets.UTF_8));
                            os.flush();
                            os.close();

                            int httpstatus = connection.getResponseCode();

                            // A 200 or 201 body goes to ThreadUtils.parseResponse; any other
                            // status has its error body, or just the code, printed to stderr.
                            if (httpstatus == HttpURLConnection.HTTP_CREATED || httpstatus == HttpURLConnection.HTTP_OK) {
                                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                                ThreadUtils.parseResponse(br);
                            } else {
                                if (connection.getErrorStream() != null) {
                                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8));
                                    StringBuilder strCurrentLine = new StringBuilder();
                                    String strCurrentLine2;
                                    while ((strCurrentLine2 = br.readLine()) != null) {
                                        strCurrentLine.append(strCurrentLine2 + "\n");
                                    }
                                    br.close();
                                    System.err.println(strCurrentLine.toString());
                                } else {
                                    System.err.println("Error but no error stream: " + httpstatus);
                                }
                            }
                        } catch (Exception e) {
                            System.err.println("Error occured: " + e.getMessage());
                        }
                    }).start();
                }
            }

           // Checked last: a failure closes the socket with no rejection message and no state
           // change, after the listener has already heard about the device, upgrades and params.
           String msgId = object.optString("msgId", "");

           if (!isValidMessageId(msgId)) {
               try {
                   socket.close();
               } catch (IOException e) {
                   e.printStackTrace();
               }
               return;
           }

            // Report authenticated
            setState(3);
            JSONObject more = new JSONObject();
            more.put("type", "authenticated");
            sendMessage(more.toString(), false);
            if (listener != null) {
                listener.onAuthenticated(msgId);
            }
            // Posted after onAuthenticated, so bus subscribers run once the listener has handled
            // the msgId.
            EventBusHolder.getBus().post(new DeviceAuthenticatedEvent());

        }
    }

    // A page path must be relative and must not leave the folder it is resolved against
    private static boolean isRelativeInsideBase(String path) {
        try {
            Path p = Paths.get(path);
            // A rooted but relative path is refused too, for example "C:foo" on Windows, which has
            // a root but is not absolute.
            if (p.isAbsolute() || p.getRoot() != null) {
                return false;
            }
            // normalize folds "." and "name/.." first: "a/../../b" becomes "../b" and is refused,
            // while "a/../b" becomes "b" and is accepted. Path.startsWith compares whole names, so
            // "..x/page" is accepted.
            return !p.normalize().startsWith("..");
        } catch (InvalidPathException e) {
            return false;
        }
    }

    // Connections of type 2 must carry a message id with one of the known character signatures
    private boolean isValidMessageId(String msgId) {
        // Only type 2 connections are checked; types 1 and others always pass.
        if (connectionType == 2) {
            if (msgId == null || msgId.isBlank()) {
                return false;
            }
            if (msgId.charAt(1) == 'a' && msgId.charAt(26) == 'Y') {
                return true;
            } else if (msgId.charAt(1) == 'f' && msgId.charAt(23) == '8') {
                return true;
            } else if (msgId.charAt(1) == '1' && msgId.charAt(33) == 'p') {
                return true;
            } else if (msgId.charAt(1) == 'i' && msgId.charAt(17) == 'D') {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * A critical line is put at the front in any state, so critical lines queued before a flush go
     * out newest first. Example: A then B are both sent as B, A. A non-critical line is kept only
     * in state 3 and silently dropped otherwise. A flush task is submitted either way.
     */
    public void sendMessage(String message, boolean isCritical) {
        synchronized (outgoingMessages) {
            if (isCritical) {
                outgoingMessages.add(0, message);
            } else {
                if (handshakeState == 3) {
                    outgoingMessages.add(message);
                }
            }
        }
        executor.submit(() -> {
            flushQueue();
        });
    }

    public void queueMessage(OutgoingMessage message) {
        // Outside state 3 the message is discarded, though a flush task is still submitted.
        if (handshakeState == 3) {
            synchronized (lowPriorityMessages) {
                boolean replaced = false;
                for (int i = 0; i < lowPriorityMessages.size(); i++) {
                    OutgoingMessage exists = lowPriorityMessages.get(i);
                    // Replace if row/col is same, we want to update to latest value
                    if (exists.getRow() == message.getRow() && exists.getColumn() == message.getColumn()) {
                        lowPriorityMessages.set(i, message);
                        replaced = true;
                    }
                }
                if (!replaced) {
                    lowPriorityMessages.add(message);
                }
            }
        }
        executor.submit(() -> {
            flushQueue();
        });
    }

    /**
     * Writes at most one message per call, always preferring outgoingMessages over
     * lowPriorityMessages. It then releases the flag and resubmits itself, so a critical line
     * queued meanwhile goes out before the remaining low-priority ones. A call that finds the flag
     * taken returns and relies on the owner's resubmission.
     */
    private void flushQueue() {
        if (sending.compareAndSet(false, true)) {
            if (outgoingMessages.size() > 0) {
                String message;
                synchronized (outgoingMessages) {
                    message = outgoingMessages.remove(0);
                }
                if (message != null) {
                    try {
                        writer.write(message);
                        writer.newLine();
                        // Matches the compact "type":"loadPage" text that JSONObject.toString
                        // produces; the listener is called before the flush.
                        if (message.contains("\"type\":\"loadPage\"") && listener != null) {
                            listener.onLoadPage();
                        }
                        writer.flush();
                    } catch (Exception e) {
                        Logger.getInstance().logError("MultipleConnection", "Try Sending Message to device failed: " + e.getMessage());
                    }
                }
                // The flag is cleared before resubmitting, otherwise the next task would fail
                // compareAndSet and the queue would stall.
                sending.set(false);
                executor.submit(() -> {
                    flushQueue();
                });
            } else if (lowPriorityMessages.size() > 0) {
                OutgoingMessage lowPrio;
                synchronized (lowPriorityMessages) {
                    lowPrio = lowPriorityMessages.remove(0);
                }
                if (lowPrio != null && lowPrio.getMessage() != null) {
                    try {
                        writer.write(lowPrio.getMessage());
                        writer.newLine();
                        writer.flush();
                    } catch (Exception e) {
                        Logger.getInstance().logError("MultipleConnection", "Try Sending Low Prio Message to device failed: " + e.getMessage());
                    }
                }
                sending.set(false);
                executor.submit(() -> {
                    flushQueue();
                });
            } else {
                sending.set(false);
                // This catches lines added by another thread after the size checks above, while
                // this call still held the flag.
                if (outgoingMessages.size() > 0 || lowPriorityMessages.size() > 0) {
                    executor.submit(() -> {
                        flushQueue();
                    });
                }
            }
        }
    }

    /**
     * Steps run in order: the executor stops taking tasks and gets up to one second for pending
     * flushes. Then the listener is cleared, the reader stops, the writer and socket close, and
     * clearing running ends the loop in run().
     */
    public void shutdown() {
        try {
            if (executor != null) executor.shutdown();
            // Lets a queued rejection or close message reach the device before the writer closes.
            executor.awaitTermination(1, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        listener = null;
        reader.stopReading();
        try {
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        running = false;
    }


}
