/*
 * Sets the opacity of the current layer. execute sends the stored kOV value and onScale sends the
 * value it receives, each clamped to 0 to 100 and passed to PhotoshopScriptBuilder.setLayerOpacity
 * with code 1001. The settings row edits kOV with a 0 to 100 slider, and the connector pane shows
 * only labels.
 */
package app.photoshop.actions;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.controls.ValueChangeListener;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.photoshop.ActionSender;
import app.photoshop.PhotoshopScriptBuilder;
import app.util.ThreadUtils;

import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class PhotoshopSetLayerOpacityAction extends Action2 {
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
		// Besides the four codes the other actions here list, this set also holds 6.
		IS_ALLOWED_IN.add(6);
	}
	
	public PhotoshopSetLayerOpacityAction() {
		setProperty("kActionType", "PS_SET_OPACITY_CURRENT_LAYER"); 
		setProperty("kName", "PhotoShop Set Layer Opacity");
		setProperty("kMN", Messages.getMessage("Action.photoshop_menuname_set_opacity_current_layer"));
		setProperty("kCI", 19);
		setProperty("kColorIndex", 7);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kISC", true);
		setProperty("link_ref", "photoshop-set-opacity");
		
		setValue("kOV",100);
		
		// These range values are stored next to kOV, but nothing in this class reads them back.
		putValue("kRangeScale", 1.0);
		putValue("kRangeStart", 0.0);
		putValue("kRangeEnd", 100.0);
	}
	
	
	@Override
	public void execute(StringMap vctx) {
		int opacity = ThreadUtils.clamp(0, (int) getValue2("kOV"), 100);
		String script = PhotoshopScriptBuilder.setLayerOpacity(opacity);
		ActionSender.getInstance().send(1001, script);
	}

	@Override
	public void onScale(double newVal) {
		// No range mapping is applied here. The value is truncated to int and clamped, so 57.8
		// sends 57 and -5 sends 0.
		int opacity = ThreadUtils.clamp(0, (int) newVal, 100);
		String script = PhotoshopScriptBuilder.setLayerOpacity(opacity);
		ActionSender.getInstance().send(1001, script);
	}

	@Override
	public String getHint() {
		return "ps_current_layer_opacity";
	}
	
	@Override
	public void onShow() {
		
	}
	
	@Override
	public void onHide() {
		
	}
	
	public HBox buildSettings(int w, int marginTop, int marginBottom, int r, int extra) {
		FormRow row = new FormRow(this);
		
		row.addLabelWithFlag(1, Messages.getMessage("PhotoShopSetCurrentLayerOpacityAction.prefix_set_current_layer_opacity"), true);

		ValueChangeListener changeListener = v-> putValue("kOV", v);
		row.addSlider(2, (int) getValue2("kOV"), 0, 100, 1, changeListener);
		row.addLabelWithFlag(3, "%", true);
		
		return row;
	}
	
	@Override
	public Pane createConnectorPane() {
		FormRow row = new FormRow(this);
		row.addLabelWithFlag(1, Messages.getMessage("ActionCat.photoshop"), false);
		row.addAccentLabel(3, Messages.getMessage("PhotoShopSetCurrentLayerOpacityAction.set_current_active_layer_opacity_connector_label"));
		return row;
	}
	
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		return buildSettings(w, marginTop, marginBottom, r, extra);
	}
}
