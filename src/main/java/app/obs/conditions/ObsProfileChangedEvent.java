/*
 * Event condition for OBS source events that compares the event's source name with a stored
 * profile name ("kP"), ignoring case. The stored compare option "kO" decides the test: 1 means
 * equals and 2 means not equals. runAction returns 1 when the test passes and 2 otherwise. The
 * editor row offers a compare-option combo and a combo of the profile names known to ObsManager,
 * and both write their choice straight into the stored values.
 */
package app.obs.conditions;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.config.Config;
import app.core.connection.ClientConnection;
import app.core.model4.ChoiceItem;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.obs2.ObsManager;
import app.obs.events.ObsSourceEvent;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class ObsProfileChangedEvent extends Action2 {

    public static String actionType = "OBS_PROFILE_CHANGE_EVENT";

    public ObsProfileChangedEvent() {
        super();
        setProperty("kActionType", ObsProfileChangedEvent.actionType);
        setProperty("kName", "When OBS Profil changed Event");
        setProperty("kMN", Messages.getMessage("OBS.MenuItem_when_profile_changed"));
        setProperty("kCI", 6);
        setProperty("kColorIndex", 0);
        setProperty("kIsEvent", true);
        setProperty("kIsEdit", false);
        setProperty("kIsOnHoldReady", false);
        setProperty("link_ref", "obs-when-profile-changed");
        // The defaults are "equals" against an empty name, so before a profile is chosen only an
        // empty source name matches.
        setValue("kO", 1);
        setValue("kP", "");
    }

    public static final HashSet<Integer> IS_ALLOWED_IN;
    static {
        IS_ALLOWED_IN = new HashSet<>();
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(3);
    }

    @Override
    public void execute(StringMap key2V) {

    }

    @Override
    public String getType() {
        return actionType;
    }

    @Override
    public int runAction(Config event, Page currentPage, int c, int r, StringMap elements, ClientConnection connection) {
        if (event instanceof ObsSourceEvent preview) {

            String incoming = preview.getSourceName();

            // A null source name never matches, not even under "not equals".
            if (incoming != null) {
                String target = (String) getValue2("kP");
                // The cast needs kO to hold an Integer, as the constructor and the combo callback
                // store it. Options other than 1 and 2 fall through to 2. Example: incoming
                // "Gaming" and target "gaming" give 1 with option 1 and 2 with option 2.
                int compareOption = (int) getValue2("kO");
                if (compareOption == 1) {
                    if (incoming.equalsIgnoreCase(target)) {
                        return 1;
                    }
                } else if (compareOption == 2) {
                    if (!incoming.equalsIgnoreCase(target)) {
                        return 1;
                    }
                }
            }
        }
        return 2;
    }

    @Override
    public Pane createLabelPane(int r, int marginTop, int marginBottom, int w, int extra) {
        // Ids 1 and 2 are the values runAction tests, so a new choice here needs a matching branch
        // there.
        ArrayList<ChoiceItem> choices = new ArrayList<>();
        choices.add(new ChoiceItem(1, Messages.getMessage("LogicEventCustomStateAction.compare_option_equals")));
        choices.add(new ChoiceItem(2, Messages.getMessage("LogicEventCustomStateAction.compare_option_not_equals")));
        // A new row is built on every call, and each reads the current stored values.
        FormRow p = new FormRow(this);

        p.addLabel(1, Messages.getMessage("OnObsProfileChangedEvent.prefix"));

        // findById preselects the entry whose id equals the stored compare option.
        p.addComboBox(2, ChoiceItem.class, ChoiceItem.findById((int) getValue2("kO"), choices), choices,
                v -> putValue("kO", ((ChoiceItem) v).getId()));

        p.addComboBox(3, String.class, (String) getValue2("kP"), ObsManager.getInstance().getProfileNames(), v -> putValue("kP", (String) v));

        return p;
    }

}
