/*
 * Defines an event condition on the active tool. The user chooses a tool id (kT) and whether the
 * reported tool should equal it or differ from it (kC, 0 or 1). buildSettings offers both choices
 * as combo boxes: toCompareOption turns the stored int back into a ChoiceItem, and PhotoshopTool's
 * map and sorted list supply the tool choices. runAction compares the value of a "ps_current_tool"
 * StateAwarenessEvent with kT, ignoring case, and returns 1 when the chosen comparison holds and 2
 * otherwise.
 */
package app.photoshop.events;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.config.Config;
import app.core.connection.ClientConnection;
import app.core.model4.ChoiceItem;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.core.state.StateAwarenessEvent;
import app.frames.Messages;
import app.photoshop.PhotoshopTool;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class PhotoshopOnCurrentToolChangedEvent extends Action2 {
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(3);
    }

    public PhotoshopOnCurrentToolChangedEvent() {
        setProperty("kActionType", "PS_ON_CURRENT_TOOL_EVENT");
        setProperty("kName", "PhotoShop Current Tool Changed Event");
        setProperty("kMN", Messages.getMessage("Action.photoshop_menuname_on_current_tool_change_event"));
        setProperty("kCI", 19);
        setProperty("kColorIndex", 0);
        setProperty("kIsEvent", true);
        setProperty("kIsEdit", false);
        setProperty("kISC", false);
        setProperty("link_ref", "photoshop-event-when-tool-changes");

        // By default the condition is met when the tool id equals marqueeRectTool, because kC 0 is
        // the equals option.
        setValue("kT","marqueeRectTool");
        setValue("kC",0);
    }

    @Override
    public String getNameText(int modelId) {
        String kT = (String)getValue2("kT");

        // Example: kC 1 with kT "marqueeRectTool" gives "When Photoshops current tool does not
        // change to " followed by whatever label PhotoshopTool.labelFor returns for that id.
        return "When Photoshops current tool"
                + ((((int)getValue2("kC")) == 0) ? " changed to " : " does not change to ")
                + PhotoshopTool.labelFor(kT);
    }

    public HBox buildSettings(int modelId, int
            cardId, int buttonId, int
                                     actionIndex, int modifierMode) {
        ArrayList<ChoiceItem> compareOptions = new ArrayList();
        compareOptions.add(new ChoiceItem(0, Messages.getMessage("LogicEventCustomStateAction.compare_option_equals")));
        compareOptions.add(new ChoiceItem(1, Messages.getMessage("LogicEventCustomStateAction.compare_option_not_equals")));

        FormRow form = new FormRow(this);

        form.addLabelWithFlag(1, Messages.getMessage("PhotoShopOnToolChangedEvent.prefix"), true);

        // The combo box works with ChoiceItem objects, so the stored int is rebuilt into one. The
        // callback stores only the id, which keeps kC an int for the casts in getNameText and
        // runAction.
        form.addComboBox(2, ChoiceItem.class,  toCompareOption((int)getValue2("kC")), compareOptions, (Object ret) -> {
            putValue("kC", ((ChoiceItem) ret).getId());
        });

        // The chosen tool's id is stored, not the tool object, so kT stays a String that runAction
        // can compare directly with the event value.
        form.addComboBox(3, PhotoshopTool.class,  PhotoshopTool.allTools.get((String)getValue2("kT")), PhotoshopTool.sortedTools, (Object ret) -> {
            putValue("kT", ((PhotoshopTool) ret).getId());
        });



        return form;
    }

    /**
     * Each call builds a new ChoiceItem with the same id and text as the list entry. Any value
     * other than 1, including unexpected ones, maps to the equals option.
     */
    private ChoiceItem toCompareOption(int n) {
        switch (n) {
            case 1: {
                return new ChoiceItem(1, Messages.getMessage("LogicEventCustomStateAction.compare_option_not_equals"));
            }
            case 0:
            default: {
                return new ChoiceItem(0, Messages.getMessage("LogicEventCustomStateAction.compare_option_equals"));
            }
        }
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
        if (preferences instanceof StateAwarenessEvent) {
            StateAwarenessEvent sEvent = (StateAwarenessEvent) preferences;

            if (sEvent != null && sEvent.getStateKey().equalsIgnoreCase("ps_current_tool")) {
                String rawValue = sEvent.getStateValue();
                if (rawValue != null) {
                    // Both settings are read on every event, so a change made in the form applies
                    // from the next matching event.
                    int compareOption = (int) getValue2("kC");
                    String kT = (String)getValue2("kT");

                    // Only 0 and 1 are handled, and any other kC leaves the result at 2. Example:
                    // a reported "MarqueeRectTool" against kT "marqueeRectTool" returns 1 with kC
                    // 0 and 2 with kC 1.
                    if (compareOption == 0) {
                        if (rawValue.equalsIgnoreCase(kT)) {
                            result = 1;
                        }
                    } else if (compareOption == 1) {
                        if (false == rawValue.equalsIgnoreCase(kT)) {
                            result = 1;
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom,
                                int r, int extra) {

        // The arguments map positionally onto buildSettings parameters, none of which it reads.
        return buildSettings(w, marginTop, marginBottom, r, extra);
    }
}
