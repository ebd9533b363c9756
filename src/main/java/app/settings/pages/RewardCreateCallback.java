/*
 * Handles the reply to a custom-reward request sent from the reward editor. On success it asks the
 * Twitch settings page held by the parent callback to fetch and redraw its reward list. On failure
 * it shows an error notification with the message and code, then writes the code, message and the
 * returned object to the error log.
 */
package app.settings.pages;

import app.core.dialogs.Dialogs;
import app.core.events.Sink;
import app.core.log.Logger;
import app.twitch.CustomReward;
import app.twitch.TwitchApi;

class RewardCreateCallback implements Sink {
    final RewardEditorCallback parent;
    private  final CustomReward rw;

    RewardCreateCallback(RewardEditorCallback parent, CustomReward rw) {
        this.parent = parent;
        this.rw = rw;
    }

    @Override
    public void accept(Object v) {
        // The reload goes through the page's reloadRewards, which fetches from the API before
        // rebuilding, so the list shows the server's state rather than only the local object.
        this.parent.page.reloadRewards();
    }

    @Override
    public void report(int err, String msg, Object obj) {
        TwitchApi.addCustomReward(this.rw);
        Dialogs.showErrorNotification(
            "Could not create the Custom Reward.", msg + " (Code: " + err + ")"
        );
        Logger.getInstance().logError("Twitch", "Could not create the Custom Reward. Code: " + err
            + ", message: " + msg);
        Logger.getInstance().logError("Twitch", "Object: " + obj.toString());
    }
}
