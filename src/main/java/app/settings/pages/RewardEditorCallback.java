package app.settings.pages;

import app.core.dialogs.Dialogs;
import app.core.events.Sink;
import app.settings.events.PageListener;
import app.twitch.CustomReward;
import app.twitch.TwitchApi;

/**
 * Listens to the reward editor opened from the Twitch page: a new reward is created, an edited one
 * updated, and the page's reward list reloaded.
 */
class RewardEditorCallback implements PageListener {

    final TwitchPage page;

    RewardEditorCallback(TwitchPage page) {
        this.page = page;
    }

    @Override
    public void refresh() {
        page.reloadRewards();
    }

    @Override
    public void onCreate(CustomReward cr) {
        TwitchApi.createCustomReward(cr, new RewardCreateCallback(this, cr));
    }

    @Override
    public void onUpdate(CustomReward cr) {
        TwitchApi.updateCustomReward(cr, new Sink() {
            @Override
            public void accept(Object v) {
                page.reloadRewards();
            }

            @Override
            public void report(int err, String msg, Object obj) {
                Dialogs.showErrorNotification("Updating Custom Reward failed", "Error (" + err + ") " + msg);
            }
        });
    }
}
