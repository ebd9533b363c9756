package app.plugin;

/**
 * Receives the id of a plug-in once it has been loaded.
 */
public interface PluginCallback {

    void onLoaded(String pluginId);
}
