/*
 * Defines an action with no settings. When run, it tells the shared AlvoBexController to reload
 * overlays. The constructor fills in the fixed properties. createLabelPane builds a read-only form
 * row: a bold generic prefix followed by this action's postfix text.
 */
package app.melnolor.action;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.controls.LabelRow;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.alvobex.AlvoBexController;

import java.util.HashSet;

import javafx.scene.layout.Pane;

/**
 * Action that asks the AlvoBexController singleton to reload overlays; it takes no settings, so
 * execute ignores its argument.
 */
public class ReloadOverlaysAction extends Action2 {
	/**
	 * Integer codes this action is allowed in. The set is static, public and mutable, so adding to
	 * it affects every instance.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	public static String actionType = "STREAM_ELEMENTS_RELOAD_OVERLAYS_ACTION";

	public ReloadOverlaysAction() {

		setProperty("kActionType", actionType);
		setProperty("kName", "MelnoLor - Reload Overlays");
		setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_melnolor_reload_overlays"));
		setProperty("kCI", 18);
		setProperty("kColorIndex", 14);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
	}

	@Override
	public void execute(StringMap arg0) {
		AlvoBexController.getInstance().sendOverlaysReloadCommand();
	}
	
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		FormRow form_row = new FormRow(this);

		// The row holds only text, with no control or listener, so the editor never writes a value
		// back into this action.
		LabelRow row = new LabelRow();
		row.addBoldText(Messages.getMessage("MelnoLor.generic_prefix"));
		row.addText(Messages.getMessage("MelnoLorReloadOverlaysAction.postfix"));
		form_row.getChildren().add(row.getNode());

		return form_row;
	}
}
