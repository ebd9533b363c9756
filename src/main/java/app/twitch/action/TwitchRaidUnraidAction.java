/*
 * Starts or cancels a Twitch raid from three stored values: k1 holds the target text, k3 says
 * whether that text is a login name (0) or an id (1), and k2 picks start (0) or cancel (anything
 * else). The constructor seeds these values. createLabelPane builds the form row once, and its
 * controls write back into the same keys. execute reads the keys, resolves placeholders, turns a
 * login name into an id through TwitchApi, sends the raid request and logs any non-blank reply
 * according to its status code.
 */
package app.twitch.action;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.log.Logger;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.twitch.TwitchApi;
import app.util.StateManager;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class TwitchRaidUnraidAction extends Action2 {

    public static String actionType = "KEY_TWITCH_RAID_UNRAID_ACTION";
    /**
     * Integer codes held in a HashSet, so the order in which they are added has no effect.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    private ComboBox<ChoiceItem> raidUserCombo = null;
    private HBox raidUserContainer = null;

    /**
     * Static and shared by all instances. Ids 0 and 1 are the values stored in k3, and only id 0
     * makes execute look up a user id first.
     */
    private static ArrayList<ChoiceItem> loginOptions = new ArrayList<>();

    static {
        loginOptions.add(new ChoiceItem(0, Messages.getMessage("Twitch.option.loginname")));
        loginOptions.add(new ChoiceItem(1, Messages.getMessage("Twitch.option.id")));

    };

    /**
     * Ids 0 and 1 are the values stored in k2. Execute treats 0 as start and any other value as
     * cancel.
     */
    private static ArrayList<ChoiceItem> raidOptions = new ArrayList<>();

    static {
        raidOptions.add(new ChoiceItem(0, Messages.getMessage("Twitch.option.start_raid")));
        raidOptions.add(new ChoiceItem(1, Messages.getMessage("Twitch.option.cancel_raid")));
    };

    public TwitchRaidUnraidAction() {
        setProperty("kActionType", actionType);
        setProperty("kName", "Twitch Start/Stop Raid");
        setProperty("kMN",Messages.getMessage("Twitch.MenuItem_start_stop_raid"));
        setProperty("kCI", 11);
        setProperty("kColorIndex", 10);
        setProperty("kIsEvent", false);
        setProperty("kIsEdit", false);
        setProperty("kIsOnHoldReady",false);
        setProperty("orderNr", 10);
        setProperty("link_ref", "twitch-start-stop-raid");

        // Defaults: the target is a login name, the target text is empty, and the action starts a
        // raid.
        setValue("k3", 0);
        setValue("k1", "");
        setValue("k2", 0);
    }

    @Override
    public void execute(StringMap scopedMap) {
        String userData = (String) getValue2("k1");
        // Placeholders are resolved into a local copy on each run, so the stored template in k1
        // stays as the user typed it.
        userData = StateManager.resolvePlaceholders(userData, scopedMap);

        int userDataType = (int) getValue2("k3");
        int action = (int) getValue2("k2");

        // 0 = login name, which has to be resolved to a user id first
        if (userDataType == 0) {
            // The name is lowercased before the lookup, e.g. "SomeUser" becomes "someuser". The
            // returned id replaces userData, so the raid call gets an id in both modes.
            userData = TwitchApi.getUserIdFromLogin(userData.toLowerCase());
        }

        // 0 = start raid, otherwise cancel raid
        String result = TwitchApi.raid(userData, (action == 0));
        // An empty or whitespace-only reply produces no log entry. Any other reply is parsed as a
        // JSON object.
        if (!result.isBlank()) {
            // Report failed requests by their status code
            try {
                JSONObject response = new JSONObject(result);
                // A missing status defaults to 200. Neither 200 nor any code outside the cases
                // below is logged.
                int status = response.optInt("status", 200);
                String message = response.optString("message","");
                switch (status) {
                    case 400:
                        Logger.getInstance().logError("Twitch", "Raid/Unraid user failed. Bad Request: " + message);
                        break;
                    case 401:
                        // getString throws when "message" is absent. That exception is caught
                        // below and logged as a generic failure.
                        if (response.getString("message").contains("channel:manage:raids")) {
                            TwitchApi.sendScopeMissingNotification();
                        } else {
                            Logger.getInstance().logError("Twitch", "Raid/Unraid user failed. " + message);
                        }
                        break;
                    case 404:
                        Logger.getInstance().logError("Twitch", "Raid/Unraid user failed. Channel not found or no pending raids.");
                        break;
                    case 409:
                        Logger.getInstance().logError("Twitch", "Raid/Unraid user failed. Conflicting actions, probably already a raid in progress.");
                        break;
                    case 429:
                        Logger.getInstance().logError("Twitch", "Raid/Unraid user failed. Too Many requests! : " + message);
                        break;
                }

            } catch (Exception e) {
                // Catches replies that are not a JSON object, along with any other exception
                // raised above.
                Logger.getInstance().logError("Twitch", "Raid/Unraid user failed. Something went wrong: " + e.getMessage());
            }
        }
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {

        // The row is built only once. Later calls return the same pane, so the control fields
        // below stay bound to that first build.
        if (owner != null) {
            return owner;
        }
        owner = new FormRow(this);

        owner.addComboBox(
                        1,
                        ChoiceItem.class,
                        ChoiceItem.findById((int) (getValue2("k2")), raidOptions),
                        raidOptions,
                        v -> {
                            putValue("k2", ((ChoiceItem) v).getId());
                            // The target controls are shown or hidden as soon as the start/cancel
                            // choice changes.
                            updateControlsVisibility(((ChoiceItem) v).getId());
                        }
                );
        // Kept in a field so updateControlsVisibility can toggle it together with the text input.
        raidUserCombo = owner.addComboBox(
                        2,
                        ChoiceItem.class,
                        ChoiceItem.findById((int) (getValue2("k3")), loginOptions),
                        loginOptions,
                        v -> putValue("k3", ((ChoiceItem) v).getId())
                );

        raidUserContainer = owner.addTextInput(2, (String) getValue2("k1"),
                s -> {
                    this.putValue("k1", s);
                });


        // Applies the stored k2 choice to the new controls. It must run after both fields are
        // assigned, because the deferred task reads them.
        updateControlsVisibility((int) (getValue2("k2")));

        owner.addLabelWithFlag(3,"",true);

        return owner;
    }

    /**
     * Selection 0 (start) shows both target controls. Any other value hides them.
     * setManaged(false) also takes them out of layout, so they leave no gap. runLater defers the
     * change to the JavaFX application thread.
     */
    private void updateControlsVisibility(int selection) {
        Platform.runLater(() -> {
            if (selection == 0) {
                raidUserCombo.setVisible(true);
                raidUserCombo.setManaged(true);
                raidUserContainer.setVisible(true);
                raidUserContainer.setManaged(true);
            } else {
                raidUserCombo.setVisible(false);
                raidUserCombo.setManaged(false);
                raidUserContainer.setVisible(false);
                raidUserContainer.setManaged(false);
            }
        });
    }

}
