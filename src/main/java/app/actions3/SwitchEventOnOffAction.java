/*
 * Disables, enables or toggles a chosen event when run, by passing a state code and an event id to
 * EventManager.setEventState. The state code lives in kS (1 disable, 2 enable, 3 toggle), and the
 * event id lives in kE, where -1 means none is chosen. In the editor, describeSwitchState turns kS
 * into combo text and parseSwitchState turns the chosen text back into a code. A chip field opens
 * showEventChooser, which writes the picked event's id to kE and updates the chip's text.
 * getDefaultName resolves kE through the root event folder to build a readable summary.
 */
package app.actions3;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.core.theme.ThemeColors;
import app.core.ui.DropdownField;
import app.core.ui.DropdownListener;
import app.frames.Messages;
import app.event.GlobalEvent;
import app.event.EventManager;
import app.event.EventNode;
import app.globalevents.picker.ValueSelector;
import app.main.MainStage;
import app.util.Colors;
import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class SwitchEventOnOffAction extends Action2 {

    public static String actionType = "SWITCH_EVENT_ON_OFF_ACTION";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Set by createLabelPane; showEventChooser places its popup against this field and writes the
     * picked name into it, so the pane has to exist before the chooser opens.
     */
    private DropdownField eventPicker = null;

	public SwitchEventOnOffAction() {
		super();
		this.setProperty("kActionType", actionType);
		this.setProperty("kName", "Switch Event On Off");
		this.setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_switch_event_on_off"));
		this.setProperty("kCI", 5001);
		this.setProperty("kColorIndex", 2);
		this.setProperty("kIsEvent", false);
		this.setProperty("kIsEdit", false);
		this.setProperty("kIsOnHoldReady", false);
		this.setProperty("link_ref", "tp-switch-event-on-off");
        // data
        this.setValue("kS", 1); // Default 1 => 1 disable, 2 enable, 3 Toggle
        this.setValue("kE", -1); // Default -1 (nothing selected)
	}

    @Override
    public String getDefaultName() {
        String nameVar = "";
        int stateId = (Integer) this.getValue2("kS");
        int eventid = (Integer) this.getValue2("kE");
		// A kS outside 1 to 3 adds no verb, which leaves only the event part of the name.
		switch (stateId) {
			case 1:
				nameVar += Messages.getMessage("General_disable");
				break;
			case 2:
				nameVar += Messages.getMessage("General_enable");
				break;
			case 3:
				nameVar += Messages.getMessage("General_toggle");
				break;
		}
        EventNode eventFolder = EventManager.getInstance().getRootFolder().findEventById(eventid);
		// A folder match is reported the same way as a missing id, since only an event has a name
		// to put here.
		if ((eventFolder == null) || (eventFolder.isFolder())) {
			nameVar += " Event <Could not retrieve event or folder selected>";
            return nameVar;
        }
        GlobalEvent event = eventFolder.getEvent();
		if (event == null) {
			nameVar += " Event <Could not retrieve event>";
            return nameVar;
        }
		// Example: kS 3 and an event named Intro give the localized toggle text followed by "
		// Event Intro".
		nameVar += " Event " + event.getName(); //$NON-NLS-1$
        return nameVar;
	}

	@Override
	public void execute(StringMap placeholders) {
		int stateId = (Integer) this.getValue2("kS");
		// Codes outside the three known ones are logged, and no event state is changed.
		if (stateId < 1 || stateId > 3) {
			Logger.getInstance().logError("Actions", "Cannot execute Event Switch because no valid switch action is set");
			return;
        }
        int eventid = (Integer) this.getValue2("kE");
		// The -1 set by the constructor lands here, so an action with no event picked only logs.
		if (eventid < 0) {
			Logger.getInstance().logError("Actions", "Cannot execute Event Switch because no Event is set.");
			return;
		}
		EventManager.getInstance().setEventState(eventid, stateId);
	}

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        // The list order must follow codes 1, 2 and 3, because parseSwitchState maps the chosen
        // text back by comparing it against these same messages.
        ArrayList<String> actions = new ArrayList<String>();
        actions.add(Messages.getMessage("General_disable"));
        actions.add(Messages.getMessage("General_enable"));
        actions.add(Messages.getMessage("General_toggle"));

        FormRow formRow = new FormRow(this);

        // Setting state
        formRow.addComboBox(1, String.class, describeSwitchState((Integer) this.getValue2("kS")), actions,
                value -> this.putValue("kS", parseSwitchState((String) value)));

		formRow.addLabelWithFlag(2, Messages.getMessage("SwitchEventOnOffAction.label_the_event"), true);
        // Setting event
        EventNode eventFolder = EventManager.getInstance().getRootFolder().findEventById((Integer) this.getValue2("kE"));
        String eventName = "";
		// The chip shows a folder's own name or an event's name, and it stays empty when the id
		// resolves to nothing.
		if (eventFolder != null) {
			if (eventFolder.isFolder()) {
				eventName = eventFolder.getName();
			} else {
				eventName = eventFolder.getEvent().getName();
			}
        }
        this.eventPicker = formRow.addChipField(3, eventName, (DropdownListener) dropdown -> this.showEventChooser());

        return formRow;
    }

	/**
	 * Out-of-range codes are shown as toggle, which matches the fallback in parseSwitchState.
	 */
	private String describeSwitchState(int stateId) {
		switch (stateId) {
			case 1:
				return Messages.getMessage("General_disable");
			case 2:
				return Messages.getMessage("General_enable");
			case 3:
				return Messages.getMessage("General_toggle");
			default:
				return Messages.getMessage("General_toggle");
		}
	}
	/**
	 * The comparison ignores case, and text that matches none of the three messages becomes 3
	 * (toggle); for example, kS 2 shows the enable text, and picking that text stores 2 again.
	 */
	private int parseSwitchState(String stateText) {
        if (stateText.equalsIgnoreCase(Messages.getMessage("General_disable"))) {
			return 1;
        } else if (stateText.equalsIgnoreCase(Messages.getMessage("General_enable"))) {
			return 2;
        } else if (stateText.equalsIgnoreCase(Messages.getMessage("General_toggle"))) {
			return 3;
        } else {
			return 3;
        }
    }

    private void showEventChooser() {
        // Event picker
        String primaryColor = Colors.fromFxColor(ThemeColors.getBaseColor((Integer) this.getProperty("kColorIndex")));
        String secondaryColor = Colors.fromFxColor(ThemeColors.getAltColor((Integer) this.getProperty("kColorIndex")));
        // A 400 by 400 selector whose callback stores the picked event's id in kE and shows that
        // event's name on the chip.
        ValueSelector picker = new ValueSelector(400, 400,
                primaryColor, secondaryColor, true,
                value -> {
                    this.putValue("kE", value.getEvent().getId());
                    eventPicker.setDisplayText(value.getEvent().getName());
                });
        // The popup is placed next to the chip field and owned by the main stage before it is
        // shown.
        ThreadUtils.positionPopup(picker, 400, 400, this.eventPicker);
        picker.initOwner(MainStage.instance);
        picker.show();
    }
}
