/*
 * Matches page-changed events against an id stored under "kOI" and returns 1 on a match and 2
 * otherwise. runAction resolves placeholders in the id against the current elements on each call.
 * An id that resolves to "*" accepts every page. Any other id matches a page named either "tpc_"
 * plus the id or the bare id. The editor row is a label and a text input that writes straight back
 * to kOI, built once and then reused.
 */
package app.obs.conditions;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.config.Config;
import app.core.connection.ClientConnection;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.obs.events.PageChangedEvent;
import app.util.StateManager;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class ObsCustomRequestEvent extends Action2 {

    public ObsCustomRequestEvent() {
        super();
        setProperty("kActionType", "OBS_ON_CUSTOM_REQUEST_EVENT");
        setProperty("kName", "OBS Custom Request");
        setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_on_obs_custom_request"));
        setProperty("kCI", 6);
        setProperty("kColorIndex", 0);
        setProperty("kIsEvent", true);
        setProperty("kIsEdit", false);
        setProperty("kIsOnHoldReady", false);
        setProperty("link_ref", "obs_on_custom_request_result_event");
        // With the empty default id, acceptName is "tpc_", so only a page named "tpc_" or an empty
        // page name matches.
        setValue("kOI", "");
    }

    public static final HashSet<Integer> IS_ALLOWED_IN;
    static {
        IS_ALLOWED_IN = new HashSet<>();
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(3);
    }

    @Override
    public String getDefaultName() {
        // Uses the raw stored id, before any placeholder resolution.
        String prefixID = (String) getValue2("kOI");
        return "When Custom OBS Request results are in for " + prefixID;
    }

    @Override
    public int runAction(Config event, Page currentPage, int c, int r, StringMap elements,
            ClientConnection connection) {
        if (event instanceof PageChangedEvent ev) {
            // Resolution happens on every event, so an id containing placeholders can match
            // different pages as the element values change.
            String acceptName = "tpc_" + StateManager.resolvePlaceholders((String) getValue2("kOI"), elements);
            // A stored id of "*" accepts the results of every custom request.
            if (StateManager.resolvePlaceholders((String) getValue2("kOI"), elements).trim().equalsIgnoreCase("*")) {
                // allow all
                return 1;
            }
            String incomingName = ev.getPageName();

            // Example: the id "abc" gives "tpc_abc". The page "TPC_abc" matches here, and the page
            // "abc" matches on the next test through the added prefix. The incoming name is never
            // trimmed.
            if (acceptName.trim().equalsIgnoreCase(incomingName))
                return 1;

            if (acceptName.trim().equalsIgnoreCase("tpc_" + incomingName))
                return 1;

            return 2;
        }
        // Any event that is not a page change never matches.
        return 2;
    }

    @Override
    public void execute(StringMap key2V) {

    }

    @Override
    public Pane createLabelPane(int r, int marginTop, int marginBottom, int w, int extra) {
        // The pane is cached in the inherited field and built only once
        if (owner != null) {
            return owner;
        }
        owner = new FormRow(this);

        owner.addLabel(1, Messages.getMessage("OnObsRawRequestResultEvent.prefix_id"));
        owner.addTextInput(3, (String) getValue2("kOI"), v -> putValue("kOI", (String) v));

        return owner;

    }

}
