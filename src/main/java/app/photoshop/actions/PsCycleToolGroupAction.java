/*
 * Switches Photoshop to the next tool in the current tool's group. execute reads the current tool
 * name from the shared StateSystem, asks PhotoshopTool.nextInGroup for the next tool, and sends a
 * select-tool script through ActionSender under code 1010. It therefore depends on the
 * "ps_current_tool" state having been set elsewhere before it runs. The panel is a caption only,
 * because the action has no settings.
 */
package app.photoshop.actions;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.controls.LabelRow;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.core.state.StateHolder;
import app.core.state.StateSystem;
import app.frames.Messages;
import app.photoshop.ActionSender;
import app.photoshop.PhotoshopScriptBuilder;
import app.photoshop.PhotoshopTool;

import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class PsCycleToolGroupAction extends Action2 {

	/**
	 * Static and shared across instances; the static block fills it with the ids 0, 1, 4 and 5.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN=new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public PsCycleToolGroupAction() {
		setProperty("kActionType", "PS_CYCLE_CURRENT_TOOL_GROUP");
		setProperty("kName", "PhotoShop Cycle current Tool Group");
		setProperty("kMN", Messages.getMessage("Action.photoshop_menuname_cycle_current_tool_group"));
		setProperty("kCI", 19);
		setProperty("kColorIndex", 7);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kISC",false);
    	setProperty("link_ref", "photoshop-cycle-tools");
	}



	@Override
	public void execute(StringMap stateObj) {
		// This is a read of shared state, not a query to Photoshop, so the result is only as fresh
		// as the last update to "ps_current_tool".
		StateHolder currentTool=StateSystem.getInstance().getState("ps_current_tool");
		if (currentTool!=null) {

			// The holder's value is cast to String, so the stored state must be a tool name
			// string; anything else throws ClassCastException here.
			String nextTool=PhotoshopTool.nextInGroup((String) currentTool.getValue());
			ActionSender.getInstance().send(1010, PhotoshopScriptBuilder.selectTool(nextTool));
		} else {
			// With no known current tool, nothing is sent and the failure is only logged; no
			// exception reaches the caller.
			Logger.getInstance().logError("Photoshop","Cycling failed, no current tool selection known");
		}
	}




	/**
	 * Builds a caption-only row; none of the numeric arguments are used.
	 */
	public HBox buildPanel(int w, int marginTop, int marginBottom, int r, int extra) {
		FormRow row1 = new FormRow(this);
		LabelRow lbl = new LabelRow();
		lbl.addBoldText(Messages.getMessage("ActionCat.photoshop"));
		lbl.addText(Messages.getMessage("PhotoShopAddLayerAction.label_cycle_current_tool_group"));
		row1.getChildren().add(lbl.getNode());
		return row1;
	}
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		// Reuses buildPanel so the label pane matches the editing panel.
		return buildPanel(w, marginTop, marginBottom, r, extra);
	}

}
