/*
 * Defines an action that sends "ZIO|" plus one of five zoom codes, selected by an integer stored
 * under "kV". The three private helpers all key off that integer: optionFor gives the combo box's
 * preselected entry, buildOptions gives the full list, and commandCode gives the text sent. The
 * panel writes the picked id back to "kV", and execute translates it when it runs, so the three
 * switch tables must stay in step.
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

public class ZoomInOrOutAction extends Action2 {

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public ZoomInOrOutAction() {
		setProperty("kActionType", "LR_ZOOM_IN_OUT_ACTION");
		setProperty("kName", Messages.getMessage("Lightroom.menu_item_zoom_in_or_out"));
		setProperty("kMN", Messages.getMessage("Lightroom.menu_item_zoom_in_or_out"));
		setProperty("kCI", 20);
		setProperty("kColorIndex", 15);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kISC", false);

		// Default 1 preselects the "zoom_in_some" entry and sends "ZIO|zoominsome".
		setValue("kV", 1);
	}

	/**
	 * Returns a new item matching the stored value for ids 1 to 4. Every other value, 0 included,
	 * shows as the id-0 entry.
	 */
	private ChoiceItem optionFor(int value) {
		switch (value) {
			case 1:
				// Labels come from Messages, except the id-4 entry, whose literal "100%" text is
				// shown untranslated.
				return new ChoiceItem(1, Messages.getMessage("Lightroom.zoom_option.zoom_in_some"));
			case 2:
				return new ChoiceItem(2, Messages.getMessage("Lightroom.zoom_option.zoom_out_normal"));
			case 3:
				return new ChoiceItem(3, Messages.getMessage("Lightroom.zoom_option.zoom_out_some"));
			case 4:
				return new ChoiceItem(4, "100%");
			default:
				return new ChoiceItem(0, Messages.getMessage("Lightroom.zoom_option.zoom_in_normal"));
		}
	}

	/**
	 * Ids 0 to 4 here match the cases in optionFor and commandCode one to one. A new zoom option
	 * needs an entry in all three.
	 */
	private ArrayList<ChoiceItem> buildOptions() {
		ArrayList<ChoiceItem> options = new ArrayList<>();
		options.add(new ChoiceItem(0, Messages.getMessage("Lightroom.zoom_option.zoom_in_normal")));
		options.add(new ChoiceItem(1, Messages.getMessage("Lightroom.zoom_option.zoom_in_some")));
		options.add(new ChoiceItem(2, Messages.getMessage("Lightroom.zoom_option.zoom_out_normal")));
		options.add(new ChoiceItem(3, Messages.getMessage("Lightroom.zoom_option.zoom_out_some")));
		options.add(new ChoiceItem(4, "100%"));
		return options;
	}

	// Maps the selected option to the zoom code sent to Lightroom
	private String commandCode(int value) {
		// Example: stored 4 yields "100", so execute sends "ZIO|100". Values outside 0 to 4 yield
		// an empty code and the message "ZIO|".
		switch (value) {
			case 0:
				return "zoominnormal";
			case 1:
				return "zoominsome";
			case 2:
				return "zoomoutnormal";
			case 3:
				return "zoomoutsome";
			case 4:
				return "100";
			default:
				return "";
		}
	}

	@Override
	public void execute(final StringMap eventDetails) {
		String code = commandCode((int) getValue2("kV"));
		LightroomConnector.getInstance().sendMessage("ZIO|" + code);
	}

	public HBox buildPanel(int w, int marginTop, int marginBottom, int r, int extra) {
		FormRow formRow = new FormRow(this);

		formRow.addLabelWithFlag(
			1,
			Messages.getMessage("LightroomZoomInOrOutAction.prefix_zoom_action"),
			true
		);

		// The preselected item is a separate object from the list entries and only shares their id
		// and text. The listener stores the picked id, always 0 to 4.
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
