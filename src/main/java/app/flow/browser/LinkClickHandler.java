/*
 * Opens its stored URL through ThreadUtils whenever the attached control fires an action; the pane
 * argument goes unused.
 */
package app.flow.browser;

import app.util.ThreadUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class LinkClickHandler implements EventHandler<ActionEvent> {

	private final String url;

	LinkClickHandler(FlowsInfoPane flowsInfoPane, String url) {
		this.url = url;
	}

	public void openLink(ActionEvent event) {
		ThreadUtils.openUrl(url);
	}

	@Override
	public void handle(ActionEvent event) {
		openLink(event);
	}
}
