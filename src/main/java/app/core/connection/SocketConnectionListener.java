/*
 * Receives what SocketConnection reports: state changes, each handshake result (device, upgrades,
 * params, deeplink page, authenticated msgId), status lines from the device after the handshake,
 * and writes of loadPage messages.
 */
package app.core.connection;

import app.core.actions2.DeviceType;
import app.core.model4.LabeledFlag;

import java.util.ArrayList;

public interface SocketConnectionListener {

    void onStateChanged(int state);

    void onParams(String startPage, String securityCode);

    void onDeeplinkPage(String page);

    void onAuthenticated(String msgId);

    void onStatusMessage(String message);

    void onDeviceConnected(String deviceName, String instanceName, String deviceIp, DeviceType platform, int version, int connectionType, int width, int height);

    void onUpgradesReceived(ArrayList<LabeledFlag> upgrades);

    void onLoadPage();

}
