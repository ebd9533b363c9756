/*
 * Trims the image using four on/off values stored as 0 or 1 under kO1 to kO4, which execute reads
 * as top, right, bottom and left. The settings row shows a no/yes combo for each side and writes
 * the chosen id back to that side's key, while toOption rebuilds each preselected item from the
 * stored number. execute passes the four values to PhotoshopScriptBuilder.trimTransparent and
 * sends the script with code 10054.
 */
package app.photoshop.actions;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.controls.ValueChangeListener;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.photoshop.ActionSender;
import app.photoshop.PhotoshopScriptBuilder;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class PhotoshopTrimImageAction extends Action2 {
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	public PhotoshopTrimImageAction() {
		setProperty("kActionType", "PS_TRIM_IMAGE");
		setProperty("kName", "PhotoShop Trim Image");
		setProperty("kMN", Messages.getMessage("Action.photoshop_menuname_trim_image"));
		setProperty("kCI", 19);
		setProperty("kColorIndex", 7);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kISC", false);

		// All four sides default to 1, which the combos show as yes.
		setValue("kO1",1);
		setValue("kO2",1);
		setValue("kO3",1);
		setValue("kO4",1);
	}
	
	@Override
	public void execute(StringMap vctx) {
		// The stored ints are passed on without mapping. A number other than 0 or 1 reaches the
		// script builder unchanged, even though the combo shows it as no.
		int top = (int) getValue2("kO1");
		int right = (int) getValue2("kO2");
		int bottom = (int) getValue2("kO3");
		int left = (int) getValue2("kO4");
		// order passed on: top, left, bottom, right
		String script = PhotoshopScriptBuilder.trimTransparent(top, left, bottom, right);
		ActionSender.getInstance().send(10054, script);
	}
	
	public HBox buildSettings(int w, int marginTop, int marginBottom, int r, int extra) {
		ArrayList<ChoiceItem> options = new ArrayList<ChoiceItem>();
		options.add(new ChoiceItem(Integer.valueOf(0), Messages.getMessage("Global.no")));
		options.add(new ChoiceItem(Integer.valueOf(1), Messages.getMessage("Global.yes")));
		FormRow row = new FormRow(this);
		row.addLabelWithFlag(1, Messages.getMessage("PhotoShopTrimImageAction.prefix_options")+" - ", true);

		row.addLabelWithFlag(2, Messages.getMessage("TextAlignment.top"), true);
		ValueChangeListener changeListener = v-> putValue("kO1", ((ChoiceItem) v).getId());
		// All four combos share the same options list, and each listener writes only its own key.
		row.addComboBox(2, ChoiceItem.class, toOption((int) getValue2("kO1")), options, changeListener);

		row.addLabelWithFlag(2, Messages.getMessage("TextAlignment.right"), true);
		changeListener = v-> putValue("kO2", ((ChoiceItem) v).getId());
		row.addComboBox(2, ChoiceItem.class, toOption((int) getValue2("kO2")), options, changeListener);

		row.addLabelWithFlag(2, Messages.getMessage("TextAlignment.bottom"), true);
		changeListener = v-> putValue("kO3", ((ChoiceItem) v).getId());
		row.addComboBox(2, ChoiceItem.class, toOption((int) getValue2("kO3")), options, changeListener);

		row.addLabelWithFlag(2, Messages.getMessage("TextAlignment.left"), true);
		changeListener = v-> putValue("kO4", ((ChoiceItem) v).getId());
		// As in the other rows here, the final control takes 3 and the inner ones take 2.
		row.addComboBox(3, ChoiceItem.class, toOption((int) getValue2("kO4")), options, changeListener);
		
		return row;
	}
	
	/**
	 * Only 1 maps to yes, and 0 or any other number maps to no.
	 */
	private ChoiceItem toOption(int value) {
		switch (value) {
			case 1:
				return new ChoiceItem(1, Messages.getMessage("Global.yes"));
			default:
				return new ChoiceItem(0, Messages.getMessage("Global.no"));
		}
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		return buildSettings(w, marginTop, marginBottom, r, extra);
	}
}
