/*
 * Defines an event condition on the brush radius value. The user sets a target number kT (default
 * 1, slider 0 to 5000) and picks equals (kC 0) or not equals (kC 1). getNameText builds the
 * display sentence from both settings. runAction responds only to StateAwarenessEvents keyed
 * "ps_brush_radius_value" and compares the reported text with kT's decimal text. It returns 1 when
 * the chosen comparison holds and 2 in every other case.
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

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class PhotoshopOnCurrentToolRadiusChangeEvent extends Action2 {
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(3);
    }

    public PhotoshopOnCurrentToolRadiusChangeEvent() {
        setProperty("kActionType", "PS_ON_CURRENT_TOOL_RADIUS_EVENT");
        setProperty("kName", "PhotoShop Current Tool Radius Changed Event");
        setProperty("kMN", Messages.getMessage("Action.photoshop_menuname_on_current_tool_radius_change_event"));
        setProperty("kCI", 19);
        setProperty("kColorIndex", 0);
        setProperty("kIsEvent", true);
        setProperty("kIsEdit", false);
        setProperty("kISC", false);
        setProperty("link_ref", "photoshop-event-when-brush-radius-changes");

        setValue("kT", 1);
        setValue("kC", 0);
    }

    @Override
    public String getNameText(int modelId) {
        int kT = (int)getValue2("kT");
        // Example: kC 1 with kT 12 gives "When Photoshops current tool radius  does not change to
        // 12".
        return "When Photoshops current tool radius "
                + ((((int)getValue2("kC")) == 0) ? " changed to " : " does not change to ") + kT;
    }

    public HBox buildSettings(int modelId, int
            cardId, int buttonId, int
                                     actionIndex, int modifierMode) {
        ArrayList<ChoiceItem> compareOptions = new ArrayList();
        compareOptions.add(new ChoiceItem(0, Messages.getMessage("LogicEventCustomStateAction.compare_option_equals")));
        compareOptions.add(new ChoiceItem(1, Messages.getMessage("LogicEventCustomStateAction.compare_option_not_equals")));

        FormRow form = new FormRow(this);

        form.addLabelWithFlag(1, Messages.getMessage("PhotoshopOnCurrentToolRadiusChangeEvent.prefix"), true);

        // The combo box needs a ChoiceItem, so toCompareOption rebuilds one from the stored int.
        // The callback keeps only the id, so kC remains an int.
        form.addComboBox(2, ChoiceItem.class,  toCompareOption((int)getValue2("kC")), compareOptions, (Object ret) -> {
            putValue("kC", ((ChoiceItem) ret).getId());
        });

        // The range 0 to 5000 in steps of 1 bounds kT only when it is set from the form. The
        // callback stores the slider result unchanged.
        form.addSlider(3, (int) getValue2("kT"), 0, 5000, 1, (Object ret) -> {
            putValue("kT", ret);
        });

        return form;
    }

    /**
     * Any value other than 1 maps to the equals option, so unexpected stored values still display
     * a valid choice.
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

            // Any other state key, and any Config that is not a StateAwarenessEvent, leaves the
            // result at 2.
            if (sEvent != null && sEvent.getStateKey().equalsIgnoreCase("ps_brush_radius_value")) {
                String rawValue = sEvent.getStateValue();
                if (rawValue != null) {
                    int compareOption = (int) getValue2("kC");
                    // The int cast requires kT to hold an Integer, and it is re-read on each event
                    // so form edits take effect at once.
                    int kT = (int) getValue2("kT");

                    if (compareOption == 0) {
                        // Example: kT 20 becomes the text "20", which matches a reported "20" but
                        // not "20px" or "20.0", because no numeric parsing is done.
                        if (rawValue.equalsIgnoreCase("" + kT)) {
                            result = 1;
                        }
                    } else if (compareOption == 1) {
                        // Values of kC other than 0 or 1 match neither branch, so such a setting
                        // is never met.
                        if (false == rawValue.equalsIgnoreCase("" + kT)) {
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

        // buildSettings reads none of these arguments, so the row it returns is the same for any
        // layout values.
        return buildSettings(w, marginTop, marginBottom, r, extra);
    }
}
