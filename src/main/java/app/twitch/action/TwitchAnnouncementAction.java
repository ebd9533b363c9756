/*
 * Sends a chat announcement through TwitchApi with a message and a colour picked in the action's
 * form. The constructor registers the action's properties and seeds two stored values: k1, a
 * colour index, and k2, the message text. createLabelPane builds the editing row, which writes the
 * user's choices back into those values. execute reads them at run time, fills placeholders from
 * the supplied map, and turns the colour index into a name with getColorName. The reply is logged
 * and then checked only to spot a missing permission scope.
 */
package app.twitch.action;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.twitch.TwitchApi;
import app.util.StateManager;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class TwitchAnnouncementAction extends Action2 {

    public static String actionKey = "KEY_TWITCH_ANNOUNCEMENT";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Colour choices for the combo box. Their ids 0 to 4 are the same indexes getColorName
     * translates, so the list and the switch must be changed together.
     */
    private static ArrayList<ChoiceItem> colorOptions = new ArrayList<>();

    static {
        colorOptions.add(new ChoiceItem(0, Messages.getMessage("TwitchAnnouncementAction.color_primary")));
        colorOptions.add(new ChoiceItem(1, Messages.getMessage("TwitchAnnouncementAction.color_blue")));
        colorOptions.add(new ChoiceItem(2, Messages.getMessage("TwitchAnnouncementAction.color_green")));
        colorOptions.add(new ChoiceItem(3, Messages.getMessage("TwitchAnnouncementAction.color_orange")));
        colorOptions.add(new ChoiceItem(4, Messages.getMessage("TwitchAnnouncementAction.color_purple")));
    }

    public TwitchAnnouncementAction() {
        setProperty("kActionType", actionKey);
        setProperty("kName", "Twitch Announcement");
        setProperty("kMN", Messages.getMessage("Twitch.MenuItem_announcement"));
        setProperty("kCI", 11);
        setProperty("kColorIndex", 10);
        setProperty("kIsEvent", false);
        setProperty("kIsEdit", false);
        setProperty("kIsOnHoldReady", false);
        setProperty("link_ref", "twitch-announcement");
        setProperty("orderNr", 4);

        setValue("k1", 0);
        setValue("k2", "");
    }

    @Override
    public void execute(StringMap p) {
        // Placeholders in the stored text are filled from p on every run, so one configured
        // message can carry data from each event.
        String announcementMsg = StateManager.resolvePlaceholders((String) getValue2("k2"), p);
        String color = getColorName((int) getValue2("k1"));

        // Zenden...
        String response = TwitchApi.sendAnnouncement(announcementMsg, color);
        Logger.getInstance().logInfo("Twitch", "Call Announcement Result: " + response);
        // A reply that is not valid JSON makes the JSONObject constructor throw, and that
        // exception is ignored, so a plain-text reply does not stop the action.
        try {
            JSONObject responseJson = new JSONObject(response);

            // Foutmelding geven als scope ontbreekt?
            if (responseJson.has("status") && responseJson.optInt("status") == 401 && responseJson.has("message")) {
                if (responseJson.getString("message").contains("moderator:manage:announcements")) {
                    TwitchApi.sendScopeMissingNotification();
                }
            }
        } catch (Exception e) {
            // Do nothing...
        }
    }

    /**
     * Index 0 maps to "primary", and so does any index without a case, for example 7 or -1. Index
     * 3 gives "orange".
     */
    private String getColorName(int i) {
        return switch (i) {
            case 1 -> "blue";
            case 2 -> "green";
            case 3 -> "orange";
            case 4 -> "purple";
            default -> "primary"; // 0
        };
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        // The row is built once and cached in owner, so later calls return the same pane with its
        // existing controls.
        if (this.owner != null) return this.owner;
        this.owner = new FormRow(this);

        this.owner.addLabel(1, Messages.getMessage("TwitchAnnouncementAction.prefix_announcement_msg"));
        this.owner.addTextInput(2, (String) this.getValue2("k2"), (v) -> putValue("k2", v));
        this.owner.addLabel(2, Messages.getMessage("TwitchAnnouncementAction.prefix_color"));
        this.owner.addComboBox(
                3,
                ChoiceItem.class,
                ChoiceItem.findById((int) this.getValue2("k1"), colorOptions),
                colorOptions,
                (v) -> putValue("k1", ((ChoiceItem) v).getId()));

        return this.owner;
    }
}
