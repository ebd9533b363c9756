/*
 * Brings the current layer to the front in Photoshop by sending the script from
 * PhotoshopScriptBuilder.bringToFront() through the shared ActionSender under code 1006. It takes
 * no parameters, so buildPanel returns only a caption row, and createLabelPane reuses that row.
 * The constructor fills the descriptive properties the Action2 base reads.
 */
package app.photoshop.actions;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.controls.LabelRow;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.photoshop.ActionSender;
import app.photoshop.PhotoshopScriptBuilder;

import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class PsBringToFrontAction extends Action2 {
	
	/**
	 * Shared by all instances; the static block puts in the four ids 0, 1, 4 and 5 once, when the
	 * class loads.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN=new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	
	public PsBringToFrontAction() {

		setProperty("kActionType", "PS_BRING_TO_FRONT");
		setProperty("kName", "PhotoShop Bring to Front");
		setProperty("kMN", Messages.getMessage("Action.photoshop_bring_to_front"));
		setProperty("kCI", 19);
		setProperty("kColorIndex", 7);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kISC",false);
    	setProperty("link_ref", "photoshop-bring-to-front");
	}
	

	@Override
	public void execute(StringMap stateObj) {
		// No per-instance values are read, so every run sends the same script built anew; stateObj
		// is unused.
		ActionSender.getInstance().send(1006, PhotoshopScriptBuilder.bringToFront());
	}




	/**
	 * Builds a single-row form with a bold category text and a label; width, margins and the other
	 * arguments are not used.
	 */
	public HBox buildPanel(int w, int marginTop, int marginBottom, int r, int extra) {
		FormRow row1 = new FormRow(this);
		LabelRow lbl = new LabelRow();
		lbl.addBoldText(Messages.getMessage("ActionCat.photoshop"));
		lbl.addText(Messages.getMessage("PhotoShopAddLayerAction.label_bring_to_front"));
		row1.getChildren().add(lbl.getNode());
		return row1;
	}
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		// createLabelPane delegates here, so the label pane and the editor show the same caption.
		return buildPanel(w, marginTop, marginBottom, r, extra);
	}
	
}
