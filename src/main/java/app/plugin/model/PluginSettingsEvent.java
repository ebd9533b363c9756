package app.plugin.model;

/**
 * The settings message (JSON text) to send to the connected instance of a plug-in.
 */
public class PluginSettingsEvent {

    private String pluginId;
    private String message;

    public PluginSettingsEvent(String pluginId, String message) {
        this.pluginId = pluginId;
        this.message = message;
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getMessage() {
        return message;
    }
}
