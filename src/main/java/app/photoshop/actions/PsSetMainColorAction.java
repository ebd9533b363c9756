/*
 * Sets either the foreground or the background colour in Photoshop, depending on "kFB". The colour
 * is the packed RGB int in "kC". execute converts it through java.awt.Color and
 * Colors.toHexRgbaFx, then sends setBackgroundColor under code 10051 when "kFB" is 1 and
 * setForegroundColor under code 10052 otherwise. buildPanel edits "kFB" with a combo box whose ids
 * match that test: 0 is foreground and 1 is background. The colour picker edits "kC".
 */
package app.photoshop.actions;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.photoshop.ActionSender;
import app.photoshop.PhotoshopScriptBuilder;
import app.util.Colors;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

public class PsSetMainColorAction extends Action2 {
	
	
	/**
	 * Shared static set, filled with 0, 1, 4 and 5.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN=new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	
	
	public PsSetMainColorAction() {
		

		setProperty("kActionType", "PS_SET_CURRENT_COLOR");
		setProperty("kName", "PhotoShop Set Layer Blendmode");
		setProperty("kMN", Messages.getMessage("Action.photoshop_menuname_set_current_brush_color"));
		setProperty("kCI", 19);
		setProperty("kColorIndex", 7);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kISC",false);
    	setProperty("link_ref", "photoshop-set-main-color");
		// Both values default to 1, so a new instance targets the background colour.
		setValue("kFB",1);
		setValue("kC",1);
	}



	@Override
	public void execute(StringMap stateObj) {
		int fb=(Integer) getValue2("kFB");
		int colorCode=(Integer) getValue2("kC");

		// The int is read as packed RGB with alpha forced opaque, then converted to a JavaFX Color
		// whose components lie between 0 and 1.
		Color clfx=Colors.toHexRgbaFx(new java.awt.Color(colorCode));
		
	
		// Only the value 1 selects the background; 0 or any other int falls to the foreground
		// branch.
		if (fb==1) {
			ActionSender.getInstance().send(10051, PhotoshopScriptBuilder.setBackgroundColor((int)(clfx.getRed()*254), (int)(clfx.getGreen()*254), (int)(clfx.getBlue()*254)));
		}else{
			ActionSender.getInstance().send(10052, PhotoshopScriptBuilder.setForegroundColor((int)(clfx.getRed()*254), (int)(clfx.getGreen()*254), (int)(clfx.getBlue()*254)));
		}
		
	}





	public HBox buildPanel(int w, int marginTop, int marginBottom, int r, int extra) {
		
		ArrayList<ChoiceItem> colorChoices=new ArrayList<ChoiceItem>();
		colorChoices.add(new ChoiceItem(0,Messages.getMessage("Photoshop.foreground_color")));
		colorChoices.add(new ChoiceItem(1,Messages.getMessage("Photoshop.background_color")));
		
		
		FormRow row1 = new FormRow(this);
		row1.addLabelWithFlag(1, Messages.getMessage("PhotoShopSetColorCurrentBrushAction.prefix_which_color"), true);
		// The callback stores the chosen item's id, 0 or 1, as the new "kFB".
		row1.addComboBox(2, ChoiceItem.class, colorChoice((Integer) getValue2("kFB")),colorChoices, (p) -> putValue("kFB",((ChoiceItem)p).getId()));	
		row1.addLabelWithFlag(2, Messages.getMessage("PhotoShopSetColorCurrentBrushAction.prefix_color"), true);
		row1.addColorPicker(3, (Integer) getValue2("kC"), (p) -> putValue("kC", p));
		
		return row1;
	}
	
	/**
	 * Rebuilds the ChoiceItem for the stored value so the combo box opens on it. Any value other
	 * than 1 maps to the foreground item, which matches the else branch in execute.
	 */
	private ChoiceItem colorChoice(int colorType) {
		ChoiceItem colorChoiceVal;
		if (colorType==1) {
			colorChoiceVal=new ChoiceItem(1, Messages.getMessage("Photoshop.background_color"));
		} else {
			colorChoiceVal=new ChoiceItem(0, Messages.getMessage("Photoshop.foreground_color"));
		}
		return colorChoiceVal;
	}
	
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		// The label pane is the editable row itself, with the combo box and the colour picker.
		return buildPanel(w, marginTop, marginBottom, r, extra);
	}
	
}
