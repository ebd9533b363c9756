/*
 * Matches client events from a goal's life cycle against the one phase chosen in the editor. That
 * phase lives in the value "kO": the constructor sets it to 0, the combo box in createLabelPane
 * writes it, and runAction reads it back, so the UI and the matcher share that single value. Each
 * of the three goal event names maps to one phase id, and only a name whose id equals "kO" returns
 * 1; every other event returns 2.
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

public class TwitchGoalEvent extends Action2 {

    public static String actionType = "TWITCH_GOAL_EVENT";

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(3);
    }

    public TwitchGoalEvent() {
        setProperty("kActionType", actionType);
        setProperty("kName", "On Goal Event");
        setProperty("kMN", Messages.getMessage("Twitch.MenuItem_twitch_goal_event"));
        setProperty("kCI", 11);
        setProperty("kColorIndex", 0);
        setProperty("kIsEvent", true);
        setProperty("kIsEdit", false);
        setProperty("kIsOnHoldReady", false);
        setProperty("link_ref", "twitch-goal-event");

        // Starts at the begins phase, so a new entry matches GoalBeginEvent until the user picks
        // another phase.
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

            // "kO" holds the selected phase: 0 begins, 1 progresses, 2 ends
            if (clientEvent.getName().equalsIgnoreCase("GoalBeginEvent")) {
                // With "kO" at 1, a GoalBeginEvent yields 2 here while a GoalProgressEvent yields
                // 1; the cast throws if the stored value is not an Integer.
                return ((Integer) getValue2("kO")).intValue() == 0 ? 1 : 2;
            } else if (clientEvent.getName().equalsIgnoreCase("GoalProgressEvent")) {
                return ((Integer) getValue2("kO")).intValue() == 1 ? 1 : 2;
            } else if (clientEvent.getName().equalsIgnoreCase("GoalEndEvent")) {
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
        row.addLabel(1, Messages.getMessage("OnTwitchGoalEvent.prefix"));
        // The ids 0 to 2 must stay in step with the ids runAction compares; the lambda stores the
        // picked id back into "kO", which the next runAction call reads.
        row.addComboBox(3, ChoiceItem.class, ChoiceItem.findById(((Integer) getValue2("kO")).intValue(), choiceItemList), choiceItemList, (new_value) -> {
            putValue("kO", ((ChoiceItem) new_value).getId());
        });
        return row;
    }
}
