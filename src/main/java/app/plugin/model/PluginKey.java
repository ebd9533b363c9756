package app.plugin.model;

/**
 * Asks the connected instance of the plug-in with this id to close.
 */
public class PluginKey {

    private String pluginId;

    public PluginKey(String pluginId) {
        this.pluginId = pluginId;
    }

    public String getPluginId() {
        return pluginId;
    }
}
