package app.settings.events;

import app.twitch.CustomReward;

/**
 * Callbacks for a page refresh and for a reward the reward editor created or updated.
 */
public interface PageListener {
	void refresh();
	void onCreate(CustomReward cr);
	void onUpdate(CustomReward cr);
}
