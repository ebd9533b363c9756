/*
 * Opens a fixed URL through ThreadUtils when the link it is attached to is clicked. The URL is set
 * once at construction.
 */
package app.assets;

import app.util.ThreadUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Load a link URL
 */
class LinkClickHandler implements EventHandler<ActionEvent> {
    final AssetsMarketPane pane;
    private final String url;

    LinkClickHandler(AssetsMarketPane pane, String url) {
        this.pane = pane;
        this.url = url;
    }

    public void onAction(ActionEvent event) {
        ThreadUtils.openUrl(url);
    }

    @Override
    public void handle(ActionEvent event) {
        onAction(event);
    }
}
