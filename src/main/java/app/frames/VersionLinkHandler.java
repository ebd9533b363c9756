/*
 * Opens in the browser the changelog web page for the version slug given at construction.
 */
package app.frames;

import app.util.ThreadUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Handles loading a change log link on the website
 */
class VersionLinkHandler implements EventHandler<ActionEvent> {
    final ChangelogWindow window;
    private final String version;

    VersionLinkHandler(ChangelogWindow window, String version) {
        this.window = window;
        this.version = version;
    }

    public void onAction(ActionEvent event) {
        // The slug is inserted as it is. For example, "4-1-2" yields a page named
        // change-log-version-4-1-2.php, so each slug must match a page name on the site.
        ThreadUtils.openUrl("https://www.vendor-site.example/blog/post/version-change-log/change-log-version-" + version + ".php");
    }

    @Override
    public void handle(ActionEvent event) {
        onAction(event);
    }
}
