package app.plugin.model;

/**
 * Asks the connected instance of the plug-in with this id to close.
 */
public class PluginKey {

    private String key;

    public PluginKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
