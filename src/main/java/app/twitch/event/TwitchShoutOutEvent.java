/*
 * Matches client events named ShoutOutEvent and offers a one-label row with no settings. The
 * constructor stores the descriptor properties, runAction checks only the event's type and name,
 * and createLabelPane returns the label row.
 */
package app.twitch.event;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.config.Config;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.core.connection.ClientConnection;
import app.frames.Messages;
import app.twitch.event2.ClientEvent;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class TwitchShoutOutEvent extends Action2 {

    public static String actionType = "TWITCH_SHOUTOUT_EVENT";

    /**
     * Static and shared by all instances; the block below adds 0, 1 and 3 once.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(3);
    }

    public TwitchShoutOutEvent() {
        setProperty("kActionType", actionType);
        setProperty("kName", "On Shout Out Event");
        setProperty("kMN", Messages.getMessage("Twitch.MenuItem_twitch_shoutout_event"));
        setProperty("kCI", 11);
        setProperty("kColorIndex", 0);
        setProperty("kIsEvent", true);
        setProperty("kIsEdit", false);
        setProperty("kIsOnHoldReady", false);
        setProperty("link_ref", "twitch-shout-out-event");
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
        // A Config of any other type, or null, returns 2 without its name being read.
        if (config instanceof ClientEvent) {
            ClientEvent clientEvent = (ClientEvent) config;

            // The match ignores case, but this name differs from ShoutoutCreatedEvent, which this
            // entry never matches.
            if (clientEvent.getName().equalsIgnoreCase("ShoutOutEvent")) {
                return 1;
            }
        }
        return 2;
    }

    // ui
    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {

        FormRow row = new FormRow(this);
        row.addLabel(4, Messages.getMessage("OnTwitchShoutOutEvent.event_label"));
        return row;
    }
}
