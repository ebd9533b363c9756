/*
 * Receives the callbacks of one SocketConnection and applies them to its ClientConnection:
 * handshake data, upgrades, parameters, state changes and status messages. Typed status messages
 * are handled here, and untyped ones become actions for ActionDispatcher. Entering state 3 starts
 * the ping checks and, after a 500 ms delay, the page load, which uses the pending pages stored
 * earlier by onParams.
 */
package app.core.connection;

import app.core.log.Logger;
import app.core.model4.DeviceInfo;
import app.core.model4.LabeledFlag;
import app.core.model4.Page;
import app.core.actions2.ActionDispatcher;
import app.core.actions2.DeviceType;
import app.core.connection.events.ConnectedDeviceDataChangedEvent;
import app.core.device.model.IntPair;
import app.core.model.BooleanValue;
import app.core.pages.PageManager;
import app.util.EventBusHolder;
import app.util.ThreadUtils;

import java.util.ArrayList;

import javax.net.ssl.SSLSocket;

import org.json.JSONObject;

/**
 * Listener used by the SocketConnection of a ClientConnection.
 * It hands the incoming messages and state changes to the ClientConnection.
 */
class ClientConnectionListener implements SocketConnectionListener {
    /**
     * Kept so the peer address can be read when the device connects.
     */
    private final SSLSocket socket;
    /**
     * Package-visible so PingPongTask can reach the connection's ping time and cleanup.
     */
    final ClientConnection clientConnection;

    ClientConnectionListener(ClientConnection clientConnection, SSLSocket sock) {
        this.clientConnection = clientConnection;
        this.socket = sock;
    }

    @Override
    public void onStatusMessage(String message) {
        // Set before parsing, so any message, even one that fails to parse, counts as a sign of
        // life.
        clientConnection.lastPingTime = System.currentTimeMillis();
        // org.json throws on text that is not a JSON object; that exception is not caught here,
        // only inside the cases.
        JSONObject rootObject = new JSONObject(message);
        if (rootObject.has("type")) {
            String type = rootObject.getString("type");
            String oldDeviceId;
            switch (type) {
                case "supplyUpgradeInfo":
                    try {
                        JSONObject upgradeInfo = new JSONObject(message);
                        clientConnection.handleUpgradeInfo(upgradeInfo);
                    } catch (Exception e) {
                        Logger.getInstance().logError("MultipleConnection", "Could not read incoming message: " + e.getMessage());
                    }
                    break;
                case "close":
                    // Reset first, so connectionTypeName reports Uninitialised from here on.
                    clientConnection.connectionType = 0;
                    clientConnection.disconnectWithReason("Received Close Call from client");
                    break;
                case "supplyResolution":
                    try {
                        JSONObject resolutionJSON = new JSONObject(message);
                        if (resolutionJSON != null) {
                            // Missing fields fall back to 1000 by 667.
                            clientConnection.setResolution(resolutionJSON.optInt("deviceWidth", 1000), resolutionJSON.optInt("deviceHeight", 667));
                        }
                    } catch (Exception e) {
                        Logger.getInstance().logError("MultipleConnection", "Could not read incoming message: " + e.getMessage());
                    }
                    break;
                case "deviceIdUpdate":
                    try {
                        JSONObject deviceIdChange = new JSONObject(message);
                        if (deviceIdChange != null) {
                            oldDeviceId = clientConnection.getDeviceId();
                            // The new id is read from the value field; without that field the id
                            // stays the same, yet the change event is still posted.
                            clientConnection.setDeviceId(rootObject.optString("value", clientConnection.getDeviceId()));
                            Logger.getInstance().logInfo("MultipleConnection", "Updated device id: " + oldDeviceId + " -> " + clientConnection.getDeviceId());
                            EventBusHolder.getBus().post(new ConnectedDeviceDataChangedEvent());
                        }
                    } catch (Exception e) {
                        Logger.getInstance().logError("MultipleConnection", "Could not read incoming message: " + e.getMessage());
                    }
                    break;

                case "ping":
                    // The shared pong message is sent as important.
                    clientConnection.sendMessage(ClientConnection.PONG_MESSAGE.toString(), true);
                    break;

                default:
                    // Unknown types are ignored.
                    break;
            }
        } else {
            // Messages without a type are handed to the ActionDispatcher
            ActionDispatcher.dispatchAction(DeviceInfo.parse(message), clientConnection);
        }
    }

    @Override
    public void onStateChanged(int newState) {

        // The side effects run only when the state actually changes, but setState at the end runs
        // every time, so ConnectionManager is notified of repeats too.
        if (clientConnection.state != newState) {
            if (newState == 3) {
                clientConnection.lastPingTime = System.currentTimeMillis();
                // The first check comes 10 seconds after the state becomes 3, then one every 10
                // seconds; lastPingTime is reset just before, so the device starts with a full
                // window.
                clientConnection.pingTimer.schedule(new PingPongTask(this), 10000, 10000);

                // With pending pages, the secondary one is dispatched after the page load
                if (!clientConnection.pendingPage.isBlank() && !clientConnection.pendingSecondaryPage.isBlank()) {
                    // Example: onParams gave primary p1 and secondary s1, so p1 is loaded and then
                    // s1 is parsed and dispatched. If either value is blank, the other branch
                    // still loads any pending primary page.
                    ThreadUtils.runDelayed(500, () -> {
                        ConnectionManager.getInstance().refresh();
                        // Force page to our pending page cached
                        clientConnection.navigateToPage(null);
                        ConnectionManager.getInstance().saveConnectionCount();
                        ActionDispatcher.dispatchAction(DeviceInfo.parse(clientConnection.pendingSecondaryPage), clientConnection);
                    });
                } else {
                    ThreadUtils.runDelayed(500, () -> {
                        ConnectionManager.getInstance().refresh();
                        // Force page to our pending page cached
                        clientConnection.navigateToPage(null);
                        ConnectionManager.getInstance().saveConnectionCount();
                    });
                }
                
                clientConnection.logConnectionDetails();
                // Posted at once, before the delayed page load runs.
                EventBusHolder.getBus().post(new BooleanValue(null));
            } else if (newState == 993) {
                Logger.getInstance().logInfo("MultipleConnection", "State Changed: Due to timeout");
                // cleanup runs before setState stores the new state.
                clientConnection.cleanup();
            } else if (newState == 0) {
                Logger.getInstance().logInfo("MultipleConnection", "Cleaning up connections...");
                clientConnection.cleanup();
            }
        }
        clientConnection.setState(newState);
    }

    @Override
    public void onDeviceConnected(String deviceName, String deviceId, String deviceIp, DeviceType deviceType, int displayMode, int type, int maxWidth, int maxHeight) {
        clientConnection.setDeviceName(deviceName);
        clientConnection.setDeviceId(deviceId);
        clientConnection.setDeviceIp(deviceIp);
        // The peer address seen on the socket, kept next to the ip the device reported.
        clientConnection.setActualIp(this.socket.getInetAddress().getHostAddress());
        clientConnection.setDeviceType(deviceType);
        clientConnection.setDisplayMode(displayMode);
        clientConnection.setConnectionType(type);
        clientConnection.setResolution(maxWidth, maxHeight);
        if (type == 1) {
            // Only main connections announce their resolution on the bus.
            EventBusHolder.getBus().post(new IntPair(maxWidth, maxHeight));
        }
    }

    @Override
    public void onUpgradesReceived(ArrayList<LabeledFlag> upgrades) {
        clientConnection.applyUpgrades(upgrades);
        // Check if we now are upgraded
        boolean noAdvert = false;
        if (upgrades != null) {
            for (LabeledFlag upgrade : upgrades) {
                // Label 1 matches the icon id that isBasePaid reads. If it occurs more than once
                // the last entry wins, and a non-numeric label makes parseInt throw.
                if (Integer.parseInt(upgrade.getLabel()) == 1) {
                    noAdvert = upgrade.isEnabled();
                }
            }
        }
        if (noAdvert) {
            // Readiness is only set to true here; a false flag leaves it as it was, but the
            // BooleanValue is posted either way.
            ConnectionManager.getInstance().setReady(true);
        }
        EventBusHolder.getBus().post(new BooleanValue(noAdvert));
    }

    @Override
    public void onLoadPage() {
        // Evaluates the states again and resends the values for the current page, without sending
        // the page itself again.
        clientConnection.runPageActions();
    }

    @Override
    public void onAuthenticated(String msgId) {
    }

    @Override
    public void onDeeplinkPage(String pagePath) {
        // Goes through sendPage, so the free-page limit applies to deep links as well.
        Page page = PageManager.getInstance().getPage(pagePath);
        if (page == null) {
            Logger.getInstance().logInfo("Pages", "Connection was opened with a deeplink but the provided Page does not exist. Please ensure the path is correct.");
        } else {
            clientConnection.sendPage(page);
        }
    }

    @Override
    public void onParams(String primary, String secondary) {
        // Only stored here; they are used when the state next becomes 3.
        clientConnection.pendingPage = primary;
        clientConnection.pendingSecondaryPage = secondary;
    }
}
