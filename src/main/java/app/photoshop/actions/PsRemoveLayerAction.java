/*
 * Removes the active Photoshop layer by sending PhotoshopScriptBuilder.removeActiveLayer() through
 * ActionSender under code 1012. The action has no parameters. The constructor sets its descriptive
 * properties, and buildPanel supplies a caption row that createLabelPane returns.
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

public class PsRemoveLayerAction extends Action2 {
	
	/**
	 * One static set for all instances, filled with 0, 1, 4 and 5 when the class loads.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN=new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	
	public PsRemoveLayerAction() {

		setProperty("kActionType", "PS_REMOVE_CURRENT_LAYER");
		setProperty("kName", "PhotoShop Remove Current Layer");
		setProperty("kMN", Messages.getMessage("Action.photoshop_remove_current_layer"));
		setProperty("kCI", 19);
		setProperty("kColorIndex", 7);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kISC",false);
    	setProperty("link_ref", "photoshop-remove-layer");
	}

	@Override
	public void execute(StringMap stateObj) {
		// stateObj is unused; each run builds and sends the script again without any confirmation
		// step.
		ActionSender.getInstance().send(1012, PhotoshopScriptBuilder.removeActiveLayer());
	}

	
	
	/**
	 * Produces a caption-only row; the sizing arguments are ignored.
	 */
	public HBox buildPanel(int w, int marginTop, int marginBottom, int r, int extra) {
		FormRow row1 = new FormRow(this);
		LabelRow lbl = new LabelRow();
		lbl.addBoldText(Messages.getMessage("ActionCat.photoshop"));
		lbl.addText(Messages.getMessage("PhotoShopRemoveCurrentLayerAction.label_remove_current_layer"));
		row1.getChildren().add(lbl.getNode());
		return row1;
	}
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		// Same row as buildPanel, since there are no settings to edit.
		return buildPanel(w, marginTop, marginBottom, r, extra);
	}
	
}
