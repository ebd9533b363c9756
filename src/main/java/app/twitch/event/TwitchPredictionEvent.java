/*
 * Matches client events from a prediction's life cycle against one phase chosen in the editor,
 * with a fourth phase, locks, beyond the usual begins, progresses and ends. The chosen phase is
 * the value "kO": set to 0 in the constructor, updated by the combo box, and compared in runAction
 * with the id tied to each of four event names. A matching phase returns 1; any other phase, name
 * or Config type returns 2.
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

public class TwitchPredictionEvent extends Action2 {

    public static String actionType = "TWITCH_PREDICTION_EVENT";

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(3);
    }

    public TwitchPredictionEvent() {
        setProperty("kActionType", actionType);
        setProperty("kName", "On Prediction Event");
        setProperty("kMN", Messages.getMessage("Twitch.MenuItem_twitch_prediction_event"));
        setProperty("kCI", 11);
        setProperty("kColorIndex", 0);
        setProperty("kIsEvent", true);
        setProperty("kIsEdit", false);
        setProperty("kIsOnHoldReady", false);
        setProperty("link_ref", "twitch-prediction-event");

        // Begins is the default, so a new entry answers PredictionBeginEvent only.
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

            if (clientEvent.getName().equalsIgnoreCase("PredictionBeginEvent")) {
                return ((Integer) getValue2("kO")).intValue() == 0 ? 1 : 2;
            } else if (clientEvent.getName().equalsIgnoreCase("PredictionProgressEvent")) {
                return ((Integer) getValue2("kO")).intValue() == 1 ? 1 : 2;
            } else if (clientEvent.getName().equalsIgnoreCase("PredictionEndEvent")) {
                return ((Integer) getValue2("kO")).intValue() == 2 ? 1 : 2;
            } else if (clientEvent.getName().equalsIgnoreCase("PredictionLockEvent")) {
                // Lock uses id 3; with "kO" at 3, only PredictionLockEvent returns 1 and the other
                // three names return 2.
                return ((Integer) getValue2("kO")).intValue() == 3 ? 1 : 2;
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
        // Ids 0 to 3 must match runAction's comparisons; without this item no lock phase could be
        // selected.
        choiceItemList.add(new ChoiceItem(3, Messages.getMessage("Global.locks")));

        FormRow row = new FormRow(this);
        row.addLabel(1, Messages.getMessage("OnTwitchPredictionEvent.prefix"));
        // The picked item's id is written into "kO", which runAction reads on its next call.
        row.addComboBox(3, ChoiceItem.class, ChoiceItem.findById(((Integer) getValue2("kO")).intValue(), choiceItemList), choiceItemList, (new_value) -> {
            putValue("kO", ((ChoiceItem) new_value).getId());
        });

        return row;
    }
}
