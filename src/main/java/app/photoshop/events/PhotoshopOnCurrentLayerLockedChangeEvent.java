/*
 * Defines an event condition that is met when the reported locked state of the current layer
 * equals the chosen text. The user picks "Locked" or "Not Locked" in a combo box, and the pick is
 * stored as kC, which getNameText repeats in a readable sentence. When runAction receives a
 * StateAwarenessEvent, its key and value are compared with the stored pick, ignoring case. It
 * returns 1 on a match and 2 otherwise. execute is empty, so the class acts only as a trigger.
 */
package app.photoshop.events;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.config.Config;
import app.core.connection.ClientConnection;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.core.state.StateAwarenessEvent;
import app.frames.Messages;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class PhotoshopOnCurrentLayerLockedChangeEvent extends Action2 {
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(3);
    }

    public PhotoshopOnCurrentLayerLockedChangeEvent() {
        setProperty("kActionType", "PS_ON_CURRENT_LAYER_LOCKED_CHANGED_EVENT");
        setProperty("kName", "Photoshop Current Layer Locked State Changed Event");
        setProperty("kMN", Messages.getMessage("Action.photoshop_menuname_on_current_layer_locked_change_event"));
        setProperty("kCI", 19);
        setProperty("kColorIndex", 0);
        setProperty("kIsEvent", true);
        setProperty("kIsEdit", false);
        setProperty("kISC", false);
        setProperty("link_ref", "photoshop-event-when-layer-locked-state-changes");

        // The default is one of the two combo-box entries, so the form opens with a valid
        // selection.
        setValue("kC","Not Locked");
    }

    @Override
    public String getNameText(int modelId) {
        // Example: with kC set to "Not Locked" this returns "When Photoshops current layer locked
        // state changes to Not Locked".
        return  "When Photoshops current layer locked state changes to " + (String) getValue2("kC");
    }

    public HBox buildSettings(int modelId, int
            cardId, int buttonId, int
                                     actionIndex, int modifierMode) {
        // These strings are both the stored value and the text compared in runAction, so renaming
        // one changes which reported values match.
        ArrayList<String> compareOptions = new ArrayList();
        compareOptions.add("Locked");
        compareOptions.add("Not Locked");

        FormRow form = new FormRow(this);

        form.addLabelWithFlag(1, Messages.getMessage("PhotoshopOnCurrentLayerLockedChangeEvent.prefix"), true);

        form.addComboBox(3, String.class,  (String)getValue2("kC"), compareOptions, (Object ret) -> {
            putValue("kC", ret);
        });

        return form;
    }

    @Override
    public void execute(StringMap userData) {
        // Event handler; Does Nothing
    }

    @Override
    public int runAction(Config preferences, Page page, int modelId,
                         int buttonId, StringMap userData, ClientConnection client) {
        // 1 = condition met, 2 = not met
        int result = 2;

        // Only a StateAwarenessEvent carries a state key and value; any other Config leaves the
        // result at 2.
        if(preferences instanceof StateAwarenessEvent) {
            StateAwarenessEvent sEvent = (StateAwarenessEvent) preferences;

            // Events with any other state key are ignored, and the key match ignores case.
            if(sEvent != null && sEvent.getStateKey().equalsIgnoreCase("ps_current_layer_lockedstate")) {
                String rawValue = sEvent.getStateValue();
                // A missing value can never match, so the result stays 2.
                if(rawValue != null) {
                    // same as "equals"
                    if (rawValue.equalsIgnoreCase((String)getValue2("kC"))) {
                        // Example: a reported "locked" matches a stored "Locked", while "unlocked"
                        // matches neither option.
                        result = 1;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom,
                                int r, int extra) {

        // The layout arguments are handed on positionally, but buildSettings uses none of them.
        return buildSettings(w, marginTop, marginBottom, r, extra);
    }


}
