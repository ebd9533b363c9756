/*
 * Defines an action that sends a volume percentage through the AlvoBexController singleton. The
 * percentage is stored as the kV value. The constructor seeds kV, the editor slider writes each
 * change back into it, and execute plus both name methods read it at call time. So the shown name
 * and the sent value always follow the latest slider position.
 */
package app.melnolor.action;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.alvobex.AlvoBexController;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class SetVolumeAction extends Action2 {
	/**
	 * Integer codes this action is allowed in; the set is static and mutable, so it is shared by
	 * every instance.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	public static String actionType = "STREAM_ELEMENTS_SET_VOLUME_ACTION";

	public SetVolumeAction() {
		setProperty("kActionType", actionType);
		setProperty("kName", "MelnoLor - Set Volume Action");
		setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_melnolor_set_volume"));
		setProperty("kCI", 18);
		setProperty("kColorIndex", 14);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);

		// Default percentage: until the slider moves, both names end in "50%" and execute sends
		// 50.
		setValue("kV", 50);
	}

	@Override
	public String getNameText(int idx) {
		return "Set SE.Live Volume to " + ((Integer) getValue2("kV")).intValue() + "%";
	}

	@Override
	public String getName2() {
		return "Set SE.Live Volume to " + ((Integer) getValue2("kV")).intValue() + "%";
	}

	@Override
	public void execute(StringMap arg0) {
		// kV is read on each run rather than cached, so a slider change applies to the next
		// execution.
		int v = (int) getValue2("kV");
		AlvoBexController.getInstance().sendMediaRequestVolumeCommand(v);
	}
	
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		FormRow form_row = new FormRow(this);
		form_row.addLabel(1, Messages.getMessage("MelnoLorSetVolumeAction.prefix"));
		// The slider starts at the stored kV. Its listener writes each new value straight back
		// into kV; no other step is needed to save it.
		form_row.addSlider(3, (int) getValue2("kV"), 1, 100, 5, (val) -> {
			putValue("kV", val);
		});
		return form_row;
	}
}
