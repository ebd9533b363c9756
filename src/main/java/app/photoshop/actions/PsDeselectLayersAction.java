/*
 * Deselects all layers in Photoshop by sending the script from
 * PhotoshopScriptBuilder.deselectLayers() through ActionSender under code 1012. Like the other
 * parameterless Photoshop actions, it sets its descriptive properties in the constructor and shows
 * a caption row built by buildPanel, which createLabelPane returns unchanged.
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

public class PsDeselectLayersAction extends Action2 {
	
	/**
	 * Static set shared by every instance, filled once with 0, 1, 4 and 5 in the static
	 * initialiser below.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN=new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	
	public PsDeselectLayersAction() {

		setProperty("kActionType", "PS_DESELECT_LAYERS");
		setProperty("kName", "PhotoShop Deselect all layers");
		setProperty("kMN", Messages.getMessage("Action.photoshop_deselect_layers"));
		setProperty("kCI", 19);
		setProperty("kColorIndex", 7);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kISC",false);
    	setProperty("link_ref", "photoshop-deselect-layers");
	}

	@Override
	public void execute(StringMap stateObj) {
		// The script takes no arguments and stateObj is ignored, so each execution sends an
		// identical request.
		ActionSender.getInstance().send(1012, PhotoshopScriptBuilder.deselectLayers());
	}

	
	
	/**
	 * The returned row contains only a LabelRow; the width, margin and extra arguments have no
	 * effect.
	 */
	public HBox buildPanel(int w, int marginTop, int marginBottom, int r, int extra) {
		FormRow row1 = new FormRow(this);
		LabelRow lbl = new LabelRow();
		lbl.addBoldText(Messages.getMessage("ActionCat.photoshop"));
		lbl.addText(Messages.getMessage("PhotoShopDeselectLayersAction.label_deselect_layers"));
		row1.getChildren().add(lbl.getNode());
		return row1;
	}
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		// Delegates to buildPanel so both panes show the same caption.
		return buildPanel(w, marginTop, marginBottom, r, extra);
	}
	
}
