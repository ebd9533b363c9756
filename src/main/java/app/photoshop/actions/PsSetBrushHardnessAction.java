/*
 * Sets the current brush hardness in Photoshop in two ways. execute sends the stored percentage in
 * "kBH" (default 100), and onScale sends a value coming straight from a continuous control. Both
 * paths send under code 1012 and differ only in the boolean passed to setBrushHardness. buildPanel
 * edits "kBH" with a 0..100 slider. createConnectorPane shows the caption used when the action is
 * driven through onScale, which kISC set to true goes with.
 */
package app.photoshop.actions;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.photoshop.ActionSender;
import app.photoshop.PhotoshopScriptBuilder;

import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class PsSetBrushHardnessAction extends Action2 {
	
	
	/**
	 * Static and shared; besides 0, 1, 4 and 5 this action's set also contains 6.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN=new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
		IS_ALLOWED_IN.add(6);
	}
	
	
	public PsSetBrushHardnessAction() {

		setProperty("kActionType", "PS_SET_CURRENT_BRUSH_HARDNESS");
		setProperty("kName", "PhotoShop Set Current Brush Radius");
		setProperty("kMN", Messages.getMessage("Action.photoshop_menuname_set_current_brush_hardness"));
		setProperty("kCI", 19);
		setProperty("kColorIndex", 7);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kISC",true);
		setProperty("link_ref", "photoshop-set-brush-hardness");
		// Stored as an Integer because execute and buildPanel both cast it to Integer; a null or
		// other boxed type would fail there.
		setValue("kBH",100);
		// Seeds the range keys with 0..100 and scale 1.0. Unlike PsSetBrushSizeAction, this
		// class's onScale does not read them.
		putValue("kRangeScale", 1.0);
		putValue("kRangeStart", 0.0);
		putValue("kRangeEnd", 100.0);		
	}

	@Override
	public void execute(StringMap stateObj) {
		int hardnessVal=(Integer) getValue2("kBH");
		ActionSender.getInstance().send(1012, PhotoshopScriptBuilder.setBrushHardness(hardnessVal, false));
	}

	@Override
	public void onScale(double value) {		
		// The incoming double is truncated toward zero rather than rounded, e.g. 37.9 becomes 37,
		// and is not clamped to 0..100.
		ActionSender.getInstance().send(1012, PhotoshopScriptBuilder.setBrushHardness((int) value, true));
	}
	
	@Override
	public String getHint() {
		// The key under which this action identifies itself to callers of getHint.
		return "ps_brush_hardness";
	}

	@Override
	public void onShow() {
		
	}

	@Override
	public void onHide() {
		
	}
	
	

	public HBox buildPanel(int w, int marginTop, int marginBottom, int r, int extra) {		

		FormRow row1 = new FormRow(this);
		row1.addLabelWithFlag(1, Messages.getMessage("PhotoShopSetBrushHardnessAction.prefix_set_current_brush_hardness"),true);
		int value=(Integer) getValue2("kBH");
		// A slider from 0 to 100 in steps of 1; each change is written straight into "kBH", which
		// the next execute reads.
		row1.addSlider(2, value,0,100, 1, (o) -> putValue("kBH", o));
		row1.addLabelWithFlag(3,"%", true);
		return row1;
	}
	
	@Override
	public Pane createConnectorPane() {
		FormRow row1 = new FormRow(this);
		row1.addLabelWithFlag(1,Messages.getMessage("ActionCat.photoshop"),false);
		row1.addAccentLabel(3, Messages.getMessage("PhotoShopSetBrushHardnessAction.label_slider_change_brush_hardness"));
		return row1;
	}

	
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		return buildPanel(w, marginTop, marginBottom, r, extra);
	}
	
}
