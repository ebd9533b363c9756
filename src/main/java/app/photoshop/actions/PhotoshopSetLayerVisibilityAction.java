/*
 * Shows, hides or toggles the active layer according to the choice stored under kA: 1 shows, 2
 * hides and anything else toggles. After sending the matching script with code 1015, execute
 * records the expected result in the ps_current_layer_visibility state, and later toggles read
 * that state to pick the next value. The settings combo offers the three choices and stores the
 * chosen id back to kA, while toOption rebuilds the preselected item from the stored number.
 */
package app.photoshop.actions;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.controls.ValueChangeListener;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.core.state.StateSystem;
import app.frames.Messages;
import app.photoshop.ActionSender;
import app.photoshop.PhotoshopScriptBuilder;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class PhotoshopSetLayerVisibilityAction extends Action2 {
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	public PhotoshopSetLayerVisibilityAction() {
		setProperty("kActionType", "PHOTOSHOP_SET_CURRENT_LAYER_VISIBILITY");
		setProperty("kName", "Photoshop Set Current Layer Visibility");
		setProperty("kMN", Messages.getMessage("Action.photoshop_set_current_layer_visibility"));
		setProperty("kCI", 19);
		setProperty("kColorIndex", 7);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
		setProperty("link_ref", "photoshop-set-visibility");
		
		setValue("kA", 0);
	}

	@Override
	public void execute(StringMap vctx) {
		int action = (int) getValue2("kA");
		switch (action) {
			case 1:
				ActionSender.getInstance().send(1015, PhotoshopScriptBuilder.showActiveLayer());
				// The state is set from the action taken here, not read back from the application.
				StateSystem.getInstance().setState("ps_current_layer_visibility", "Visible");
				break;
			case 2:
				ActionSender.getInstance().send(1015, PhotoshopScriptBuilder.hideActiveLayer());
				StateSystem.getInstance().setState("ps_current_layer_visibility", "Hidden");
				break;
			default:
				ActionSender.getInstance().send(1015, PhotoshopScriptBuilder.toggleActiveLayerVisibility());
				// Toggle flips the recorded state: "Hidden" in any letter case becomes "Visible",
				// and any other value becomes "Hidden". The state must already exist, because
				// getValue is called on the result of the lookup.
				if(((String) (StateSystem.getInstance().getState("ps_current_layer_visibility")).getValue()).equalsIgnoreCase("Hidden")) {
					StateSystem.getInstance().setState("ps_current_layer_visibility", "Visible");
				}else {
					StateSystem.getInstance().setState("ps_current_layer_visibility", "Hidden");
				}
				break;
		}
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {

		ArrayList<ChoiceItem> options = new ArrayList<ChoiceItem>();
		// The ids 0, 1 and 2 match the cases in execute and in toOption.
		options.add(new ChoiceItem(Integer.valueOf(0), Messages.getMessage("General_toggle")));
		options.add(new ChoiceItem(Integer.valueOf(1), Messages.getMessage("General.show")));
		options.add(new ChoiceItem(Integer.valueOf(2), Messages.getMessage("General.hide")));
		FormRow row = new FormRow(this);
		ValueChangeListener changeListener = v-> putValue("kA", ((ChoiceItem) v).getId());
		row.addComboBox(1, ChoiceItem.class, toOption((int) getValue2("kA")), options, changeListener);
		row.addLabel(3, Messages.getMessage("PhotoShopSetCurrentLayerVisibilitiyAction.label_post_fix"));
		return row;
	}

	/**
	 * Values other than 1 and 2 map to toggle, matching the default branch in execute, so a stored
	 * 7 is shown as toggle and acts as one.
	 */
	private ChoiceItem toOption(int value) {
		switch (value) {
			case 1:
				return new ChoiceItem(1, Messages.getMessage("General.show"));
			case 2:
				return new ChoiceItem(2, Messages.getMessage("General.hide"));
			default:
				return new ChoiceItem(0, Messages.getMessage("General_toggle"));
		}
	}
}
