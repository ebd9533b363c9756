/*
 * Adds a new layer in Photoshop by building a script with PhotoshopScriptBuilder.addLayer() and
 * handing it to the shared ActionSender under code 1002. The action has no per-instance settings,
 * so its editor pane shows only a bold category caption and a label. The constructor fills the
 * descriptive properties that the Action2 base reads.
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

public class PsAddNewLayerAction extends Action2 {

	/**
	 * Static, so every instance of this action shares one set, filled once by the block below with
	 * the ids 0, 1, 4 and 5.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN=new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public PsAddNewLayerAction() {
		setProperty("kActionType", "PS_ADD_NEW_LAYER");
		setProperty("kName", "PhotoShop Add New layer");
		setProperty("kMN", Messages.getMessage("Action.photoshop_menuname_add_new_layer"));
		setProperty("kCI", 19);
		setProperty("kColorIndex", 7);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kISC",false);
    	setProperty("link_ref", "photoshop-new-layer");
	}

	@Override
	public void execute(StringMap stateObj) {
		// stateObj is not read; each call builds the script again and sends it.
		ActionSender.getInstance().send(1002, PhotoshopScriptBuilder.addLayer());
	}




	/**
	 * The size and margin arguments are not read here; the row holds a single LabelRow node.
	 */
	public HBox buildPanel(int w, int marginTop, int marginBottom, int r, int extra) {
		FormRow row1 = new FormRow(this);
		LabelRow lbl = new LabelRow();
		lbl.addBoldText(Messages.getMessage("ActionCat.photoshop"));
		lbl.addText(Messages.getMessage("PhotoShopAddLayerAction.label_add_new_layer"));
		row1.getChildren().add(lbl.getNode());
		return row1;
	}
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		// The label pane and the editing panel are the same row, because this action has nothing
		// to edit.
		return buildPanel(w, marginTop, marginBottom, r, extra);
	}

}
