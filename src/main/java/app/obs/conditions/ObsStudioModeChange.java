/*
 * Defines an event condition for OBS studio-mode changes. The wanted direction is kept in the
 * value kO, where 1 means on and 2 means off, with 1 as the default. The constructor sets the menu
 * text, colour index and event flags as properties. runAction reacts only to ObsVisibilityEvent
 * and compares that event's visible flag with kO. createLabelPane builds a FormRow whose combo
 * writes the chosen id back into kO.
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
import app.obs.events.ObsVisibilityEvent;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class ObsStudioModeChange extends Action2
{

    /**
     * Used both as the kActionType property and as the value returned by getType.
     */
    public static String eventType = "OBS_STUDIO_MODE_CHANGE_EVENT";

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

    static
    {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(3);
    }

    public ObsStudioModeChange()
    {
        setProperty("kActionType", eventType);
        setProperty("kName", "When OBS Studio mode changed Event");
        setProperty("kMN", Messages.getMessage("OBS.MenuItem_when_studio_mode_changed"));
        setProperty("kCI", 6);
        setProperty("kColorIndex", 0);
        setProperty("kIsEvent", true);
        setProperty("kIsEdit", false);
        setProperty("kIsOnHoldReady", false);
        setProperty("link_ref", "obs-when-studio-mode-changes");

        // Sets the default to 1, so a new condition fires when studio mode turns on.
        setValue("kO", 1);
    }

    @Override
    public void execute(StringMap metaData)
    {

    }

    @Override
    public String getType()
    {
        return eventType;
    }

    @Override
    public int runAction(Config event, Page currentPage, int layoutIndex, int buttonIndex, StringMap metaData, ClientConnection replyTo)
    {
        // 1: condition met, 2: discarded
        if (event instanceof ObsVisibilityEvent)
        {
            ObsVisibilityEvent visibilityEvent = (ObsVisibilityEvent) event;

            // kO must hold an Integer, because it is cast and unboxed here.
            int operationChoice = (Integer) getValue2("kO");

            // With kO 1 and a visible event, or kO 2 and a hidden one, the result is 1; every
            // other case falls through to 2.
            if (operationChoice == 1 && visibilityEvent.isVisible())
            {
                return 1;
            }
            if (operationChoice == 2 && !visibilityEvent.isVisible())
            {
                return 1;
            }
        }

        return 2;
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra)
    {
        // The item ids 1 and 2 are the same codes that runAction compares against kO.
        ArrayList<ChoiceItem> items = new ArrayList<ChoiceItem>();
        items.add(new ChoiceItem(1, Messages.getMessage("General_on")));
        items.add(new ChoiceItem(2, Messages.getMessage("General_off")));

        FormRow row = new FormRow(this);

        row.addLabel(1, Messages.getMessage("OnObsStudioModeChangedEvent.prefix"));
        // Preselects the item whose id equals kO. The callback stores the chosen id back into kO.
        row.addComboBox(3, ChoiceItem.class, ChoiceItem.findById((Integer) getValue2("kO"), items), items, select ->
        {
            ChoiceItem choice = (ChoiceItem) select;
            putValue("kO", choice.getId());
        });

        return row;
    }
}
