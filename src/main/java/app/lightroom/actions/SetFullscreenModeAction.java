/*
 * Defines an action that sends "SFM|" plus a mode code chosen from two options stored as an
 * integer under "kV". Three helpers work from that same integer: optionFor gives the preselected
 * combo entry, buildOptions gives the list shown, and commandCode gives the text sent. The panel
 * writes the picked id back to "kV", and execute converts it with commandCode when it runs.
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

public class SetFullscreenModeAction extends Action2 {

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public SetFullscreenModeAction() {
		setProperty("kActionType", "LR_SET_FULLSCREEN_MODE");
		setProperty("kName", Messages.getMessage("Lightroom.set_fullscreen_mode"));
		setProperty("kMN", Messages.getMessage("Lightroom.set_fullscreen_mode"));
		setProperty("kCI", 20);
		setProperty("kColorIndex", 15);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kISC", false);

		// Default 1 makes a new action show "Hide Panels" and send "SFM|hide".
		setValue("kV", 1);
	}

	/**
	 * Builds a fresh item instead of taking one from buildOptions, so the preselected entry is a
	 * separate object with the same id and text. Any value other than 1 shows as "Preview" with id
	 * 0.
	 */
	private ChoiceItem optionFor(int value) {
		switch (value) {
			case 1:
				return new ChoiceItem(1, "Hide Panels");
			default:
				return new ChoiceItem(0, "Preview");
		}
	}

	/**
	 * Ids 0 and 1 here must line up with the cases in optionFor and commandCode, so adding a mode
	 * means changing all three.
	 */
	private ArrayList<ChoiceItem> buildOptions() {
		ArrayList<ChoiceItem> options = new ArrayList<>();
		options.add(new ChoiceItem(0, "Preview"));
		options.add(new ChoiceItem(1, "Hide Panels"));
		return options;
	}

	// Maps the selected option to the mode code sent to Lightroom
	private String commandCode(int value) {
		// Example: 0 gives "prev", so execute sends "SFM|prev". Any value other than 0 or 1 gives
		// an empty code, and the message becomes "SFM|".
		switch (value) {
			case 0:
				return "prev";
			case 1:
				return "hide";
			default:
				return "";
		}
	}

	@Override
	public void execute(final StringMap eventDetails) {
		String code = commandCode((int) getValue2("kV"));
		LightroomConnector.getInstance().sendMessage("SFM|" + code);
	}

	public HBox buildPanel(int w, int marginTop, int marginBottom, int r, int extra) {
		FormRow formRow = new FormRow(this);

		formRow.addLabelWithFlag(
			1,
			Messages.getMessage("LightroomSetFullscreenModeAction.prefix_set_fullscreen_mode"),
			true
		);

		// The listener stores the picked id, which is 0 or 1, the only values commandCode maps to
		// a non-empty code.
		formRow.addComboBox(3,
			ChoiceItem.class,
			optionFor((int) getValue2("kV")),
			buildOptions(),
			(item) -> {
				putValue("kV", ((ChoiceItem) item).getId());
			}
		);

		return formRow;
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		return buildPanel(w, marginTop, marginBottom, r, extra);
	}
}
