/*
 * Declares the operations that PluginMessageHandler calls once it has validated a plugin message.
 * Each accepted message leads to at most one of these calls, with values already taken from the
 * JSON, and optional fields arrive as empty strings or defaults. showNotification, triggerEvent
 * and onCallbackValue are reached only for messages the handler treats as trusted.
 */
package app.plugin;

import app.core.model4.StringMap;
import app.core.notification.NotificationAction;

import java.util.ArrayList;

public interface PluginCallbacks {
    public void updateState(String id, String value);
    public void createState(String id, String desc, String defaultValue, String parentGroup, boolean forceUpdate);
    public void removeState(String id);
    public void pair(String pluginId);

    public void updateConnector(String connectorId, String shortId, int value);

    public void updateSetting(String name, String value);

    public void updateChoiceList(String actionId, ArrayList<String> values, String instanceId);

    public void updateStateList(String id, ArrayList<String> values);

    public void updateActionData(String instanceId, String id, double minValue, double maxValue);

    public void cancelPairing();

    public void showNotification(String notificationId, String title, String body, ArrayList<NotificationAction> items);

    public void triggerEvent(String eventId, StringMap states);

    public void onCallbackValue(String callbackId, String value);
}
