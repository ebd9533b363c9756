/*
 * Enables, disables, pauses or resumes a Twitch custom reward chosen from the channel's reward
 * list. The stored kS chooses the change, and kCRid and kCRname hold the reward's id and title as
 * picked in the form from createLabelPane. execute turns kS into a one-field JSON body and passes
 * it, with the id, to TwitchApi.updateCustomRewardById. The outcome comes back through a Sink
 * whose two callbacks only write to the log. The title is stored next to the id so log lines can
 * name the reward without another lookup.
 */
package app.twitch.action;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.events.Sink;
import app.core.log.Logger;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.twitch.CustomReward;
import app.twitch.TwitchApi;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;
import javafx.util.Pair;

import org.json.JSONObject;

public class TwitchChangeCustomRewardStateAction extends Action2 {

    public static String actionKey = "KEY_TWITCH_CHANGE_CUSTOM_REWARD_STATE_ACTION";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public TwitchChangeCustomRewardStateAction() {
        setProperty("kActionType", actionKey);
        setProperty("kName", "Twitch Change Custom Rewards State");
        setProperty("kMN", Messages.getMessage("Twitch.MenuItem_change_state_custom_reward"));
        setProperty("kCI", 11);
        setProperty("kColorIndex", 10);
        setProperty("kIsEvent", false);
        setProperty("kIsEdit", false);
        setProperty("kIsOnHoldReady", false);
        setProperty("orderNr", 25);
        setProperty("link_ref", "twitch-change-custom-reward-state");

        setValue("kS", 0);
        setValue("kCRid", "");
        setValue("kCRname", "");
    }

    @Override
    public void execute(StringMap p) {
        String id = (String) this.getValue2("kCRid");
        String name = (String) this.getValue2("kCRname");
        // The fallback name only affects log text; the request itself uses the id alone.
        if (name == null || name.isBlank()) name = "Unknown Custom Reward";
        int state = (int) this.getValue2("kS");

        JSONObject o = new JSONObject();
        // For example, kS 2 gives {"is_paused":true}. A value outside 0 to 3 matches no case, so
        // the body is an empty object "{}".
        switch (state) {
            case 0 -> o.put("is_enabled", true);
            case 1 -> o.put("is_enabled", false);
            case 2 -> o.put("is_paused", true);
            case 3 -> o.put("is_paused", false);
        }

        // name is reassigned above, so it is not effectively final and the anonymous Sink cannot
        // capture it; the Sink captures this final copy instead.
        final String cName = name;
        TwitchApi.updateCustomRewardById(
                id,
                o.toString(),
                new Sink() {
                    // On success, accept writes only a log line.
                    @Override
                    public void accept(Object obj) {
                        Logger.getInstance().logInfo("Twitch", "Custom Reward (" + cName + ") state has been succesfully updated.");
                    }

                    // On failure, report ignores status and pojo and logs msg.
                    @Override
                    public void report(int status, String msg, Object pojo) {
                        Logger.getInstance().logError("Twitch", "Failed to update Custom Reward (" + cName + ") state: " + msg);
                    }
                });
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        if (this.owner != null) return this.owner;
        this.owner = new FormRow(this);

        // These ids must match the cases in execute: 0 enable, 1 disable, 2 pause and 3 resume.
        ArrayList<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(0, Messages.getMessage("General_enable")));
        items.add(new ChoiceItem(1, Messages.getMessage("General_disable")));
        items.add(new ChoiceItem(2, Messages.getMessage("General.pause")));
        items.add(new ChoiceItem(3, Messages.getMessage("General.resume")));

        this.owner.addComboBox(1, ChoiceItem.class, ChoiceItem.findById((int) this.getValue2("kS"), items), items, v -> putValue("kS", ((ChoiceItem) v).getId()));

        this.owner.addLabelWithFlag(2, Messages.getMessage("TwitchChangeStateCustomRewardAction.label_custom_reward_prefix"), true);

        ArrayList<Pair<String, String>> titles = new ArrayList<>(); // key = rewardId, value = title

        // The reward list is read once, when the form is first built. Because the pane is cached
        // in owner, rewards created later do not appear in it.
        for (CustomReward rew : TwitchApi.getCustomRewards()) {
            titles.add(new Pair<>(rew.getRewardId(), rew.getTitle()));
        }

        String rewId = (String) this.getValue2("kCRid");
        String rewName = (String) this.getValue2("kCRname");

        // The first selection is a new Pair of the stored id and title. Pair equality compares
        // both key and value, so it matches a list entry only while both still agree. A new choice
        // writes the id and the title together.
        this.owner.addComboBox(2, Pair.class, new Pair<>(rewId, rewName), titles, v -> {
            this.putValue("kCRid", ((Pair<String, String>) v).getKey());
            this.putValue("kCRname", ((Pair<String, String>) v).getValue());
        });

        return this.owner;
    }
}
