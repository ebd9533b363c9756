/*
 * Click handler for the plugin download link: handle forwards to downloadPlugin, which ignores the
 * event and passes a fixed archive address to ThreadUtils.openUrl.
 */
package app.integration.onboarding;

import app.util.ThreadUtils;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;

class DownloadPluginHandler implements EventHandler<ActionEvent> {
    public void downloadPlugin(ActionEvent ignored) {
        ThreadUtils.openUrl("https://www.app-vendor.example/updates/v2/data/release/lightroom_plugin_update.zip");
    }

    @Override
    public void handle(ActionEvent arg0) {
        downloadPlugin(arg0);
    }
}
