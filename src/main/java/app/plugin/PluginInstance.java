/*
 * Serves one plugin's socket connection on its own thread. run reads newline-delimited lines and
 * hands each one to a PluginMessageHandler, whose callbacks update the application's states,
 * connectors, settings and notifications. Outgoing traffic arrives as event-bus posts, and each
 * @Subscribe handler writes one line to the shared writer. All of them except the broadcast
 * handler skip events whose plugin id differs from this connection's. pluginId and paired start as
 * empty and false and are set by the pair callback, which the later callbacks rely on to find the
 * plugin. close shuts the socket and unregisters from the bus.
 */
package app.plugin;

import app.core.MainJavaFXApp;
import app.core.connection.ClientConnection;
import app.core.connection.ConnectionManager;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.core.notification.Notification;
import app.core.notification.NotificationAction;
import app.core.notification.NotificationManager;
import app.core.state.StateDefinition;
import app.core.state.StateSystem;
import app.core.updater.PageEntry;
import app.plugin.model.NotificationEvent;
import app.plugin.model.PluginEvent;
import app.plugin.model.PluginKey;
import app.plugin.model.PluginSpec;
import app.plugin.model.PluginSettingsEvent;
import app.util.EventBusHolder;
import app.util.ThreadUtils;

import com.google.common.eventbus.Subscribe;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.util.Pair;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each connection runs its own reader thread, and the constructor subscribes to the bus before the
 * thread starts.
 */
public class PluginInstance extends Thread {

    private Socket socket;
    private int instanceId;

    private OutputStream outputStream;
    private InputStream inputStream;

    private BufferedWriter writer = null;

    String pluginId = "";
    /**
     * Read as each line is handled and set inside the pair callback.
     */
    AtomicBoolean paired = new AtomicBoolean(false);
    /**
     * Maps a connector id to the last value it received and how many times in a row that same
     * value has repeated; updateConnector uses it to detect redundant updates.
     */
    HashMap<String, Pair<Integer, Integer>> callCounts = new HashMap<>();


    public PluginInstance(Socket socket) {
        Random rand = new Random();
        // A random id from 0 to 999998; uniqueness between connections is not enforced.
        instanceId = rand.nextInt(999999);

        this.socket = socket;
        EventBusHolder.getBus().register(this);
    }

    @Override
    public void run() {

        if (socket != null) {


            String line;
            int lastWarn = 0;
            BufferedReader in = null;
            try {

                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();

                // SDK versions above 2 use UTF-8 in both directions; older ones use the platform
                // default charset.
                if (PluginManager.getInstance().getSdkVersion() > 2) {
                    in = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                    writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                } else {
                    in = new BufferedReader(new InputStreamReader(inputStream));
                    writer = new BufferedWriter(new OutputStreamWriter(outputStream));
                }

            } catch (IOException e) {
                Logger.getInstance().logError("Plugin Instance", "Closing Plugin Instance communicator, Could not retrieve in and out streams: " + e.getLocalizedMessage());
            }

            // Loops until the socket is closed or close has set it to null; any break below ends
            // the thread.
            while (socket != null && !socket.isClosed()) {
                try {
                    line = in.readLine();
                    if (line != null) {
                        handleLine(line);
                    } else {
                        // readLine returns null at end of stream. lastWarn is never reset, so
                        // after ten null reads with 100 ms pauses, the eleventh stops the loop:
                        // about a second in total.
                        lastWarn++;
                        if (lastWarn > 10) {
                            Logger.getInstance().logError("Plugin Instance", "Plugin Connection has been externally closed... Closing internal communication socket as well.");
                            break;
                        }
                        sleep(100L);
                    }
                } catch (IOException e) {
                    // A reset connection stops the loop at once rather than retrying.
                    if (e.getMessage().contains("Connection reset")) {
                        Logger.getInstance().logError("Plugin Instance", "Plugin Connection (1) has been incorrectly closed... ");
                        break;
                    }

                    if (socket == null) {
                        Logger.getInstance().logInfo("Plugin Instance", "Plugin Connection has been closed, shutting down communication... ");
                        break;
                    }

                    if (socket.isInputShutdown() || socket.isOutputShutdown()) {
                        Logger.getInstance().logError("Plugin Instance", "Plugin Connection (2) has been incorrectly closed... ");
                        break;
                    }
                    // Any other read error is only logged, and the loop tries to read again.
                    Logger.getInstance().logError("Plugin Instance", "Error reading communication: " + e.getLocalizedMessage());
                } catch (Exception e) {
                    Logger.getInstance().logError("Plugin Instance", "General Exception: " + e.getLocalizedMessage());
                }
            }


            Logger.getInstance().logInfo("Plugin Instance", "Connection has been closed... Plugin: " + pluginId);
        } else {
            Logger.getInstance().logError("Plugin Instance", "Closing Plugin Instance communicator, socket is invalid");
        }


    }

    /**
     * Errors from closing the socket are ignored. Nulling the socket lets the read loop stop, and
     * unregistering stops the bus from delivering more outgoing events here.
     */
    public void close() {

        Logger.getInstance().logError("Plugin Instance", "Closing Plugin...");
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
            socket = null;
        }
        EventBusHolder.getBus().unregister(this);
    }

    /**
     * A new handler is built for every line, carrying the pairing status at that moment, and
     * started; the callbacks below run from it.
     */
    public void handleLine(String line) {

        PluginMessageHandler handler = new PluginMessageHandler(line, paired.get(), new PluginCallbacks() {

            @Override
            public void cancelPairing() {
                Logger.getInstance().logError("Plugin Instance", "Pairing failed... Closing connection...");
                close();
            }

            @Override
            public void pair(String id) {

                // The plugin id is stored before the paired flag is raised, so later lines and
                // filtered bus events see both.
                pluginId = id;
                paired.set(true);

                Logger.getInstance().logInfo("Plugin Instance", "Succesfully paired with plugin with id " + id);

                // The pairing reply carries the SDK version, the application's version and build,
                // page paths for the connected devices, and the plugin's version and settings when
                // the plugin is known.
                JSONObject resp = new JSONObject();
                resp.put("type", "info");
                resp.put("status", "paired");
                resp.put("sdkVersion", PluginManager.getInstance().getSdkVersion());
                resp.put("tpVersionString", MainJavaFXApp.version);
                resp.put("tpVersionCode", MainJavaFXApp.buildNumber);

                String currentPagePathMainDevice = "";

                // The page of the active connection is reported as the main device's page, or an
                // empty string when there is none.
                ClientConnection connection = ConnectionManager.getInstance().findActiveConnection();
                if (connection != null && connection.getCurrentPage() != null) {
                    currentPagePathMainDevice = connection.getCurrentPage();
                }

                resp.put("currentPagePathMainDevice", currentPagePathMainDevice);

                JSONArray devices = new JSONArray();
                for (ClientConnection conn : ConnectionManager.getInstance().getConnections()) {
                    // Only connections whose type is not 1 and whose device is ready are listed.
                    // Each entry includes only the fields that are non-null.
                    if (conn.getConnectionType() != 1 && conn.isDeviceReady()) {
                        JSONObject deviceInfo = new JSONObject();
                        if (conn.getDeviceId() != null) {
                            deviceInfo.put("tpDeviceId", conn.getDeviceId());
                        }
                        if (conn.getDeviceName() != null) {
                            deviceInfo.put("deviceName", conn.getDeviceName());
                        }
                        if (conn.getCurrentPage() != null) {
                            deviceInfo.put("currentPagePath", conn.getCurrentPage());
                        }
                        devices.put(deviceInfo);
                    }
                }
                resp.put("currentPagePathSecondaryDevices", devices);


                Plugin selectedPlugin = PluginManager.getInstance().getPluginById(id);
                if (selectedPlugin != null) {
                    resp.put("pluginVersion", selectedPlugin.getVersion());
                }


                if (selectedPlugin != null && selectedPlugin.hasSettings()) {
                    // Only the "values" array of the plugin's settings JSON is sent.
                    resp.put("settings", selectedPlugin.settingsToJson().getJSONArray("values"));
                }


                // The reply goes out before short ids are resent and the plugin is marked dirty,
                // so the plugin receives the pairing info first.
                sendJson(resp);

                PluginManager.getInstance().resendShortIds(pluginId);

                PluginManager.getInstance().markPluginDirty(pluginId);
            }

            @Override
            public void updateState(String stateId, String value) {

                // A value is accepted only for ids the plugin holds a flag for, as added for the
                // states in its category definitions. The value is set silently.
                Plugin connectedPlugin = PluginManager.getInstance().getPluginById(pluginId);
                if (connectedPlugin.hasFlag(stateId)) {
                    StateSystem.getInstance().setStateSilently(stateId, value);
                } else {
                    Logger.getInstance().logError("Plugin Instance", "Cannot update state '" + stateId + "' as it does not belong to the plugin '" + pluginId + "' ");
                }
            }

            @Override
            public void updateChoiceList(String id, ArrayList<String> vals, String instanceId) {
                StateSystem.getInstance().setChoiceList(id, vals, instanceId);
            }

            @Override
            public void updateStateList(String id, ArrayList<String> vals) {
                StateSystem.getInstance().setStateList(id, vals);
            }

            @Override
            public void createState(String id, String description, String value, String parentGroup, boolean valueChanged) {
                // States created at runtime are always text states (type 1).
                StateDefinition sd = new StateDefinition(id, description);
                // text state
                sd.type = 1;

                Plugin plugin = PluginManager.getInstance().getPluginById(pluginId);
                if (plugin != null) {
                    sd.plugin = plugin.getName();
                }

                // The group is set only when the plugin is known and parentGroup is non-blank.
                // Otherwise the definition keeps its default group.
                if (plugin != null) {
                    if (parentGroup != null && !parentGroup.isBlank()) {
                        sd.group = parentGroup;
                    }
                } else {
                    Logger.getInstance().logError("Plugin Instance", "Failed to connect created state to existing plugin. " + pluginId);
                }

                StateSystem.getInstance().addStateAndNotify(sd, value, valueChanged);

                String variable = "${value:" + id + "}";

                PageEntry newState = new PageEntry(id, description, variable);
                // The page entry's label takes parentGroup as given, even when it is blank or
                // null.
                newState.setLabel(parentGroup);

                // Added with the flag true, unlike category states, which use false.
                PluginManager.getInstance().addAction(newState, pluginId, true);
                StateSystem.getInstance().refreshVisibleStates();

            }

            @Override
            public void removeState(String id) {

                // The state is removed from both the state system and the plugin manager's
                // actions.
                StateSystem.getInstance().removeState(id);
                PluginManager.getInstance().removeAction(id, pluginId);

            }

            @Override
            public void updateActionData(String instanceId, String dataId, double minValue, double maxValue) {
                // Action data limits are forwarded on the bus for other listeners to apply.
                EventBusHolder.getBus().post(new PluginSpec(pluginId, instanceId, dataId, minValue, maxValue));
            }

            @Override
            public void updateSetting(String key, String val) {
                // The final true is passed along with the new setting value to the plugin.
                PluginManager.getInstance().getPluginById(pluginId).updateSetting(key, val, true);
            }

            // A short id starting with "sic" is resolved to the long connector id. An unknown or
            // malformed short id is only logged, and connectorId is used as given.
            @Override
            public void updateConnector(String connectorId, String shortId, int val) {

                boolean viaShort = false;
                if (!ThreadUtils.isEmpty(shortId)) {
                    if (shortId.startsWith("sic")) {
                        String impConId = PluginManager.getInstance().getLongConnectorId(shortId);
                        if (ThreadUtils.isEmpty(impConId)) {
                            Logger.getInstance().logError("Plugin Instance", "The shortId provided is unknown to Touch Portal. Only use shortIds provided by Touch Portal.");
                        } else {
                            connectorId = impConId;
                            viaShort = true;
                        }
                    } else {
                        Logger.getInstance().logError("Plugin Instance", "Message shortId is invalid. This update may fail if no correct connectorId is given");
                    }
                }

                if (ThreadUtils.isEmpty(connectorId)) {
                    Logger.getInstance().logError("Plugin Instance", "Message is missing the connectorId or the shortId (or is invalid). This attribute is mandatory.");
                    return;
                }

                // The length limit applies only to ids that were not resolved from a short id:
                // anything longer than 202 characters is rejected.
                if (!viaShort && connectorId.length() > (200 + 2)) {
                    Logger.getInstance().logError("Plugin Instance", "The connectorId does not follow specifications. Length is greather than 200 characters. Update message is rejected.");
                    return;
                }


                // The value is applied before redundancy tracking, so repeated identical calls are
                // still applied.
                StateSystem.getInstance().setNumericAndConnect(connectorId, val, true);

                // Example trace with value 50 sent repeatedly: the first call stores (50,0), and
                // the next ten raise the count to (50,10). The twelfth identical call reports the
                // issue and stores (50,1000). After that, identical calls fall into the over-900
                // branch and change nothing. Any different value resets the record to (value,0),
                // so the issue can be reported again.
                Pair<Integer, Integer> record = callCounts.get(connectorId);
                if (record == null) {
                    callCounts.put(connectorId, new Pair(val, 0));
                } else if (record.getKey() == val) {

                    int repeatCount = record.getValue();
                    if (repeatCount > 900) {
                        // already reported, leave the record unchanged
                    } else if (repeatCount < 10) {
                        callCounts.put(connectorId, new Pair(val, (repeatCount + 1)));
                    } else {

                        // The report names the plugin when it can be found, otherwise a
                        // placeholder name.
                        Plugin plugin = PluginManager.getInstance().getPluginById(pluginId);
                        if (plugin != null) {
                            PluginManager.getInstance().reportPluginIssue(pluginId, "Plug-in Performance Issue detected",
                                    "The plug-in '" + plugin.getName() +
                                            "' is not functioning correctly. It is currently impacting the performance of Touch Portal. We advise you to contact the plug-in dev. The issue code is E3081.");
                        } else {
                            PluginManager.getInstance().reportPluginIssue(pluginId, "Plug-in Performance Issue detected",
                                    "The plug-in '<Cannot Retrieve Plugin>" +
                                            "' is not functioning correctly. It is currently impacting the performance of Touch Portal. We advise you to contact the plug-in dev. The issue code is E3081.");
                        }


                        Logger.getInstance().logInfo("Plugin Instance", "Error E3081 - Too many redundant calls. " +
                                "(connectorId: " + connectorId + ") " +
                                "(value: " + val + ")");


                        // A count of 1000 marks the issue as reported for this connector and
                        // value.
                        callCounts.put(connectorId, new Pair(val, 1000));
                    }
                } else {
                    callCounts.put(connectorId, new Pair(val, 0));
                }
            }

            @Override
            public void showNotification(String notificationId, String notificationTitle, String notificationMsg, ArrayList<NotificationAction> listOfOptions) {


                // One timestamp serves as both the creation and the last-update time.
                Date dateCreated = new Date();

                Notification tempNotification = new Notification();
                tempNotification.setId(notificationId);
                tempNotification.setTitle(notificationTitle);
                tempNotification.setMessage(notificationMsg);
                tempNotification.setDateCreated(dateCreated);
                tempNotification.setDateLastUpdated(dateCreated);
                // Plugin notifications start at level 0, unread and unpinned, with the plugin id
                // as both source and owner.
                tempNotification.setLevel(0);
                tempNotification.setRead(false);
                tempNotification.setPinnedToTop(false);
                tempNotification.setSource(pluginId);
                tempNotification.setPluginId(pluginId);
                tempNotification.setPlugin(true);
                for (NotificationAction action : listOfOptions) {
                    tempNotification.addAction(action);
                }

                NotificationManager.getInstance().addNotification(tempNotification);
            }

            @Override
            public void triggerEvent(String eventId, StringMap values) {
                // Events from the plugin are posted on the bus instead of being handled here.
                EventBusHolder.getBus().post(new PluginEvent(eventId, values));
            }

            @Override
            public void onCallbackValue(String callbackId, String value) {

                // Stores the value under its callback id on the paired plugin, to be taken up by
                // whoever is waiting for it.
                PluginManager.getInstance().getPluginById(pluginId).putPendingValue(callbackId, value);

            }
        });

        handler.start();
    }


    /**
     * Reacts only when the id matches. It calls OnPluginMessage directly instead of posting to the
     * bus, then waits one second on the delivering thread before closing this side.
     */
    @Subscribe
    public void onSendClosePluginMessage(PluginKey pluginKey) {

        Logger.getInstance().logInfo("System", "Close message received in " + pluginId + " for plugin with id " + pluginKey.getPluginId());
        if (pluginKey.getPluginId().equalsIgnoreCase(pluginId)) {
            ShortIdEvent message = new ShortIdEvent(pluginKey.getPluginId(), "closePlugin");
            Logger.getInstance().logInfo("System", "Sending close message to plugin...");

            OnPluginMessage(message);

            Logger.getInstance().logInfo("System", "Waiting before plugin to shut down...");
            ThreadUtils.sleep(1000L);
            Logger.getInstance().logInfo("System", "Closing the plugin object on TPs side.");
            close();
        } else {
            Logger.getInstance().logInfo("System", "Skipping message as it is not directed to this plugin.");
        }

    }

    /**
     * Writes one line per message and flushes each time. A failed write is logged and the event is
     * dropped.
     */
    @Subscribe
    public void OnPluginOutgoingMessage(ActionTriggerEvent pEvent) {

        if (pEvent.getPluginId().equalsIgnoreCase(pluginId)) {
            try {
                writer.write(pEvent.getMessage() + System.lineSeparator());
                writer.flush();
                Logger.getInstance().logInfo("Plugin Instance", "Message send: " + pEvent.getMessage());
            } catch (IOException ex) {
                Logger.getInstance().logInfo("Plugin Instance", "Sending outgoing message failed: " + ex);
            }
        }
    }

    /**
     * Requests that expect a callback value are written the same way. The reply arrives later as
     * an incoming line handled by onCallbackValue.
     */
    @Subscribe
    public void OnPluginOutgoingMessageWithCallback(ActionRequestEvent pEvent) {

        if (pEvent.getPluginId().equalsIgnoreCase(pluginId)) {
            try {
                writer.write(pEvent.getMessage() + System.lineSeparator());
                writer.flush();
                Logger.getInstance().logInfo("Plugin Instance", "Message send: " + pEvent.getMessage());
            } catch (IOException ex) {
                Logger.getInstance().logInfo("Plugin Instance", "Sending outgoing message failed: " + ex);
            }
        }
    }

    /**
     * Used for short-id messages and the close message; this handler writes without logging the
     * content.
     */
    @Subscribe
    public void OnPluginMessage(ShortIdEvent pMessage) {
        if (pMessage.getPluginId().equalsIgnoreCase(pluginId)) {
            try {
                writer.write(pMessage.getMessage() + System.lineSeparator());
                writer.flush();
            } catch (IOException ex) {
                Logger.getInstance().logInfo("Plugin Instance", "Sending outgoing message failed: " + ex);
            }

        }
    }

    @Subscribe
    public void OnPluginSettingsUpdated(PluginSettingsEvent sEvent) {

        // This log line runs before the id check, so every connected instance logs it for every
        // settings event.
        Logger.getInstance().logInfo("Plugin Instance", "Sending update for settings for plugin with id " + pluginId);
        if (sEvent.getPluginId().equalsIgnoreCase(pluginId)) {
            try {
                writer.write(sEvent.getMessage() + System.lineSeparator());
                writer.flush();
            } catch (IOException ex) {
                Logger.getInstance().logInfo("Plugin Instance", "Sending outgoing settings message failed: " + ex);
            }
        }
    }

    @Subscribe
    public void OnPluginNotificationActionTriggered(NotificationEvent nEvent) {

        Logger.getInstance().logInfo("Plugin Instance", "Sending notification option '" + nEvent.getOptionId() + "' for plugin " + pluginId);

        if (nEvent.getPluginId().equalsIgnoreCase(pluginId)) {

            try {
                // The plugin receives a "notificationOptionClicked" object with the notification
                // id and the option id.
                JSONObject jsObj = new JSONObject();
                jsObj.put("type", "notificationOptionClicked");
                jsObj.put("notificationId", nEvent.getNotificationId());
                jsObj.put("optionId", nEvent.getOptionId());
                writer.write(jsObj.toString() + System.lineSeparator());
                writer.flush();
            } catch (IOException ex) {
                Logger.getInstance().logInfo("Plugin Instance", "Sending outgoing settings message failed: " + ex);
            }

        }
    }

    /**
     * Has no plugin id filter, so every registered instance writes the broadcast to its plugin.
     */
    @Subscribe
    public void OnPluginBroadcastMessage(BroadcastMessage bMessage) {

        Logger.getInstance().logInfo("Plugin Instance", "Received broadcast message for " + pluginId);
        try {
            writer.write(bMessage.getMessage() + System.lineSeparator());
            writer.flush();
        } catch (IOException ex) {
            Logger.getInstance().logInfo("Plugin Instance", "Sending outgoing broadcast message failed: " + ex);
        }
    }

    /**
     * Writes without any plugin id check; pair uses it to send the pairing reply.
     */
    public void sendJson(JSONObject message) {
        try {
            writer.write(message.toString() + System.lineSeparator());
            writer.flush();
        } catch (IOException ex) {
            Logger.getInstance().logInfo("Plugin Instance", "Sending standard outgoing message failed: " + ex);
        }
    }


}
