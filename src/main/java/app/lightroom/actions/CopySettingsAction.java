/*
 * Defines an action that sends one of two messages, "PCS|" or "PPS|", depending on a stored
 * integer under the key "option". The constructor seeds that value, the panel's combo box
 * (labelled copy and paste) writes the chosen item's id back to it, and execute reads it when it
 * runs. The panel and execute therefore communicate only through that stored value, so whatever
 * was last picked is what gets sent.
 */
package app.lightroom.actions;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.lightroom.LightroomConnector;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class CopySettingsAction extends Action2 {

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public CopySettingsAction() {
		setProperty("kActionType", "LR_PHOTO_COPY_SETTINGS_ACTION");
		setProperty("kName", Messages.getMessage("Lightroom.menu_item_copy_photo_settings"));
		setProperty("kMN", Messages.getMessage("Lightroom.menu_item_copy_photo_settings"));
		setProperty("kCI", 20);
		setProperty("kColorIndex", 15);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kISC", false);

		// Default 0 makes a new action send "PCS|" and opens the combo box on the copy entry.
		putValue("option", 0);
	}

	@Override
	public void execute(final StringMap eventDetails) {
		int option = (int) getValue2("option");
		// Only 1 selects "PPS|"; 0 and every other stored integer fall through to "PCS|". For
		// example, a stored 2 still sends "PCS|".
		if (option == 1) {
			LightroomConnector.getInstance().sendMessage("PPS|");
		} else {
			LightroomConnector.getInstance().sendMessage("PCS|");
		}
	}

	public HBox buildPanel(int w, int marginTop, int marginBottom, int r, int extra) {
		FormRow formRow = new FormRow(this);

		ArrayList<ChoiceItem> options = new ArrayList<>();
		options.add(new ChoiceItem(0, Messages.getMessage("General_copy")));
		options.add(new ChoiceItem(1, Messages.getMessage("General.paste")));
		// findById picks the preselected entry from the stored option, and the listener stores the
		// id of the picked item, which is 0 or 1.
		formRow.addComboBox(1,
			ChoiceItem.class,
			ChoiceItem.findById((int) getValue2("option"), options),
			options,
			(item) -> {
				putValue("option", ((ChoiceItem) item).getId());
			}
		);

		formRow.addLabel(3,
			Messages.getMessage("LightroomPhotoCopySettingsAction.action_label_copy_photo_settings"));

		return formRow;
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		return buildPanel(w, marginTop, marginBottom, r, extra);
	}
}
