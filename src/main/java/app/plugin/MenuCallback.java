package app.plugin;

/**
 * Receives the id of the state picked in a plug-in states menu.
 */
public interface MenuCallback {

    void onSelected(String name);
}
