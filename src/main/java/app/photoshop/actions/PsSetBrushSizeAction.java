/*
 * Sets the current brush size in Photoshop. execute sends the stored integer "kOV" (default 10),
 * edited with a 0..5000 slider in buildPanel. onScale maps a 0..100 control value into the range
 * held by the range properties and sends that instead. Both send under code 1011, with the boolean
 * argument telling the two paths apart. createConnectorPane lets the user edit the range bounds as
 * text.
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

public class PsSetBrushSizeAction extends Action2 {
	
	/**
	 * Shared set with the ids 0, 1, 4, 5 and 6, added once in the static block.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN=new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
    	IS_ALLOWED_IN.add(6);
	}
	
	
	public PsSetBrushSizeAction() {
		setProperty("kActionType", "PS_SET_CURRENT_BRUSH_SIZE");
		setProperty("kName", "PhotoShop Set Current Brush Radius");
		setProperty("kMN", Messages.getMessage("Action.photoshop_menuname_set_current_brush_radius"));
		setProperty("kCI", 19);
		setProperty("kColorIndex", 7);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kISC",true);
    	setProperty("link_ref", "photoshop-set-brush-radius");
		// Must stay an Integer; execute and buildPanel cast it without a null check.
		setValue("kOV", 10);
		putValue("kRangeScale", 1.0);
		putValue("kRangeStart", 0.0);
		putValue("kRangeEnd", 100.0);
	}

	@Override
	public void execute(StringMap stateObj) {
		// The stored value goes to the script unchanged, with no mapping through the range
		// properties.
		int sizeVal=(Integer) getValue2("kOV");

		ActionSender.getInstance().send(1011, PhotoshopScriptBuilder.setBrushSize(sizeVal, false));
	}

	@Override
	public void onScale(double value) {
		double valueStart=getRangeStart();
		double valueEnd=getRangeEnd();
		// An empty or inverted range, e.g. start 50 and end 20, falls back to 0..100 so that the
		// mapping below always has a positive span.
		if (valueEnd<=valueStart) {
			valueStart=0;
			valueEnd=100;
		}
		// map the 0..100 scale value into the configured range, clamped to its bounds
		double rangeVal;
		rangeVal=valueStart+((valueEnd-valueStart)*0.01*value);
		// Example: with a range of 10..30, an input of 50 gives 10 + 20 × 0.01 × 50 = 20, while
		// 150 gives 40 and is clamped to 30.
		rangeVal=Math.min(valueEnd, Math.max(valueStart, rangeVal));
		
		ActionSender.getInstance().send(1011, PhotoshopScriptBuilder.setBrushSize(rangeVal,true));
		
	}

	
	@Override
	public String getHint() {
		// The key under which this action identifies itself to callers of getHint.
		return "ps_brush_radius";
	}

	@Override
	public void onShow() {
		
	}

	@Override
	public void onHide() {
		
	}

	public HBox buildPanel(int w, int marginTop, int marginBottom, int r, int extra) {		
		FormRow row1 = new FormRow(this);
		row1.addLabelWithFlag(1, Messages.getMessage("PhotoShopSetBrushSizeAction.prefix_set_current_brush_size"),true);
		int value=(Integer) getValue2("kOV");
		// The slider spans 0..5000 and writes each change straight into "kOV".
		row1.addSlider(3, value,0,5000, 1, (o) -> putValue("kOV", o));
		return row1;
	}


	@Override
	public Pane createConnectorPane() {
		FormRow row1 = new FormRow(this);

		row1.addLabelWithFlag(1,Messages.getMessage("ActionCat.photoshop"),false);
		row1.addLabel(2, Messages.getMessage("PhotoShopSetBrushSizeAction.label_slider_change_brush_size"));
		double rangeStart=getRangeStart();
		double rangeEnd=getRangeEnd();
		row1.addLabelWithFlag(2, Messages.getMessage("General.for_range"), true);
		// The text field is seeded with the current start value; the callback stores a new
		// "kRangeStart" only when the text parses as a double.
		row1.addTextInput(2, rangeStart+"",(o) -> {
			try {
				double d=Double.parseDouble((String) o);
				putValue("kRangeStart", d);
			} catch (Exception ex) {
				
			}
		});
		row1.addLabelWithFlag(2,Messages.getMessage("General.range_to"), true);
		// Same rule as the start field: only text that parses is written to "kRangeEnd", and
		// invalid input keeps the old end value.
		row1.addTextInput(3, rangeEnd+"",(o) -> {
			try {
				double d=Double.parseDouble((String) o);
				putValue("kRangeEnd", d);
			} catch (Exception ex) {
			}
		});
		return row1;
	}	
	
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		return buildPanel(w, marginTop, marginBottom, r, extra);
	}

}
