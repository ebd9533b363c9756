package app.plugin.model;

/**
 * The user clicked an option of a notification that a plug-in showed.
 */
public class NotificationEvent {

    private String pluginId;
    private String notificationId;
    private String optionId;

    public NotificationEvent(String pluginId, String notificationId, String optionId) {
        this.pluginId = pluginId;
        this.notificationId = notificationId;
        this.optionId = optionId;
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public String getOptionId() {
        return optionId;
    }
}
