/*
 * Matches client events from a poll's life cycle against the one phase selected in the editor. The
 * value "kO" carries that phase: the constructor sets it to 0, the combo box in createLabelPane
 * changes it, and runAction compares it with the id belonging to the event name. Only an event
 * whose phase id equals "kO" returns 1; all others return 2.
 */
package app.twitch.event;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.config.Config;
import app.core.model4.ChoiceItem;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.core.connection.ClientConnection;
import app.frames.Messages;
import app.twitch.event2.ClientEvent;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class TwitchPollEvent extends Action2 {

    public static String actionType = "TWITCH_POLL_EVENT";

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(3);
    }

    public TwitchPollEvent() {
        setProperty("kActionType", actionType);
        setProperty("kName", "On Poll Event");
        setProperty("kMN", Messages.getMessage("Twitch.MenuItem_twitch_poll_event"));
        setProperty("kCI", 11);
        setProperty("kColorIndex", 0);
        setProperty("kIsEvent", true);
        setProperty("kIsEdit", false);
        setProperty("kIsOnHoldReady", false);
        setProperty("link_ref", "twitch-poll-event");

        // With this default of 0, only PollBeginEvent matches until the user changes the choice.
        setValue("kO", 0);
    }

    @Override
    public void execute(StringMap valueMap) {

    }

    @Override
    public String getType() {
        return actionType;
    }


    @Override
    public int runAction(Config config, Page page, int scope, int runType, StringMap valueMap, ClientConnection clientConnection) {
        if (config instanceof ClientEvent) {
            ClientEvent clientEvent = (ClientEvent) config;

            if (clientEvent.getName().equalsIgnoreCase("PollBeginEvent")) {
                // Example: "kO" at 0 with a PollProgressEvent returns 2, because that name is tied
                // to id 1; the cast needs "kO" to hold an Integer.
                return ((Integer) getValue2("kO")).intValue() == 0 ? 1 : 2;
            } else if (clientEvent.getName().equalsIgnoreCase("PollProgressEvent")) {
                return ((Integer) getValue2("kO")).intValue() == 1 ? 1 : 2;
            } else if (clientEvent.getName().equalsIgnoreCase("PollEndEvent")) {
                return ((Integer) getValue2("kO")).intValue() == 2 ? 1 : 2;
            }
        }
        return 2;
    }

    // ui
    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        ArrayList choiceItemList = new ArrayList();
        choiceItemList.add(new ChoiceItem(0, Messages.getMessage("Global.begins")));
        choiceItemList.add(new ChoiceItem(1, Messages.getMessage("Global.progresses")));
        choiceItemList.add(new ChoiceItem(2, Messages.getMessage("Global.ends")));

        FormRow row = new FormRow(this);
        row.addLabel(1, Messages.getMessage("OnTwitchPollEvent.prefix"));
        // The ids 0 to 2 listed here are the ones runAction checks, so adding a phase means adding
        // both an item and a branch; the lambda saves the chosen id into "kO".
        row.addComboBox(3, ChoiceItem.class, ChoiceItem.findById(((Integer) getValue2("kO")).intValue(), choiceItemList), choiceItemList, (new_value) -> {
            putValue("kO", ((ChoiceItem) new_value).getId());
        });
        return row;
    }
}
