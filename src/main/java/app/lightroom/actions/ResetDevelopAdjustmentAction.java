/*
 * Defines an action that sends "RA|" followed by the name of an adjustment chosen from
 * LightroomConnector.allItems. The panel's combo box lists that shared list and stores the picked
 * item's id under "kT". execute looks the id up again in the same list at run time, so the name
 * sent is whatever allItems holds for that id when the action runs.
 */
package app.lightroom.actions;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.log.Logger;
import app.core.model4.IdItem;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.lightroom.LightroomConnector;

import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class ResetDevelopAdjustmentAction extends Action2 {

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public ResetDevelopAdjustmentAction() {
		setProperty("kActionType", "LR_DEVELOP_RESET_ADJUSTMENT_ACTION");
		setProperty("kName", Messages.getMessage("Lightroom.reset_adjustment"));
		setProperty("kMN", Messages.getMessage("Lightroom.reset_adjustment"));
		setProperty("kCI", 20);
		setProperty("kColorIndex", 15);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kISC", false);

		// Starts at id 0, so the first lookup targets whichever item in allItems has id 0.
		setValue("kT", 0);
	}

	@Override
	public void execute(final StringMap eventDetails) {
		// The id is resolved to an item on each execution instead of storing the name, so the
		// panel and execute stay tied to the shared list.
		IdItem adjustmentType = IdItem.findById((int) getValue2("kT"), LightroomConnector.allItems);
		// When no item has the stored id, or the found item's name is blank, an error is logged
		// and nothing is sent, so the message never goes out with an empty name.
		if (adjustmentType == null || adjustmentType.getName().isBlank()) {
			Logger.getInstance().logError("Lightroom", "Could not set Developer Color Tone adjustment as the chosen type could not be determined.");
			return;
		}

		// Example: an item named "Exposure" produces "RA|Exposure".
		LightroomConnector.getInstance().sendMessage("RA|" + adjustmentType.getName());
	}

	public HBox buildPanel(int w, int marginTop, int marginBottom, int r, int extra) {
		FormRow formRow = new FormRow(this);

		formRow.addLabel(1,
			Messages.getMessage("LightroomDevelopResetSingleAdjustmentAction.prefix_adjustment_type"));

		// The same shared list serves as both the choices and the lookup for the preselected
		// entry.
		formRow.addComboBox(3,
			IdItem.class,
			IdItem.findById((int) getValue2("kT"), LightroomConnector.allItems),
			LightroomConnector.allItems,
			(item) -> {
				putValue("kT", ((IdItem) item).getId());
			}
		);

		return formRow;
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		return buildPanel(w, marginTop, marginBottom, r, extra);
	}
}
