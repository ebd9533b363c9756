package app.settings.events;

import app.twitch.CustomReward;

/**
 * Callbacks for a page refresh and for opening or closing a reward.
 */
public interface PageListener {
	void refresh();
	void onOpen(CustomReward cr);
	void onClose(CustomReward cr);
}
