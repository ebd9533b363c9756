/*
 * Sets the fill opacity of the current layer in two ways. execute sends the fixed percentage from
 * kOV, clamped to 0 to 100. onScale first maps an incoming value through the range stored under
 * kRangeStart and kRangeEnd. Both build the script with PhotoshopScriptBuilder.setLayerFillOpacity
 * and send it with code 1008. The settings row edits kOV with a 0 to 100 slider, and the connector
 * pane edits the two range bounds as text.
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

public class PhotoshopSetLayerFillAction extends Action2 {
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
        // Besides the four codes the other actions here list, this set also holds 6.
        IS_ALLOWED_IN.add(6);
    }

    public PhotoshopSetLayerFillAction() {
        setProperty("kActionType", "PS_SET_FILL_CURRENT_LAYER");
        setProperty("kName", "PhotoShop Set Layer Fill");
        setProperty("kMN", Messages.getMessage("Action.photoshop_menuname_set_fill_current_layer"));
        setProperty("kCI", 19);
        setProperty("kColorIndex", 7);
        setProperty("kIsEvent", false);
        setProperty("kIsEdit", false);
        setProperty("kISC", true);
        setProperty("link_ref", "photoshop-set-fill");

        setValue("kOV",100);
        // The range values are seeded with putValue. The default range of 0 to 100 makes onScale
        // pass its input through unchanged.
        putValue("kRangeScale", 1.0);
        putValue("kRangeStart", 0.0);
        putValue("kRangeEnd", 100.0);
    }

    @Override
    public void execute(StringMap vctx) {
        // Clamping covers stored values outside 0 to 100, so 150 is sent as 100 and -3 as 0.
        int fill = ThreadUtils.clamp(0, (int) getValue2("kOV"), 100);
        String script = PhotoshopScriptBuilder.setLayerFillOpacity(fill);
        ActionSender.getInstance().send(1008, script);
    }

    @Override
    public void onScale(double newVal) {
        double start = getRangeStart();
        double end = getRangeEnd();
        // An empty or inverted range falls back to 0 to 100, so start 80 with end 20 is treated as
        // 0 to 100.
        if (end <= start) {
            start = 0.0;
            end = 100.0;
        }
        // newVal is read as a percentage of the span: with start 20, end 60 and newVal 50 the
        // result is 20 + 40 * 0.5 = 40.
        double mappedVal = start + (end - start) * 0.01 * newVal;
        // Inputs above 100 or below 0 map past the bounds, so the result is pinned to the range:
        // newVal 150 with a range of 20 to 60 gives 80, clamped to 60. The int cast then
        // truncates, so 40.9 is sent as 40.
        double clamped = Math.min(end, Math.max(start, mappedVal));
        String script = PhotoshopScriptBuilder.setLayerFillOpacity((int) clamped);
        ActionSender.getInstance().send(1008, script);
    }

    @Override
    public String getHint() {
        return "ps_current_layer_fill";
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onHide() {
    }

    public HBox buildSettings(int w, int marginTop, int marginBottom, int r, int extra) {
        FormRow row = new FormRow(this);

        row.addLabelWithFlag(1, Messages.getMessage("PhotoShopSetCurrentLayerFillAction.prefix_set_current_layer_fill"), true);
        ValueChangeListener changeListener = v-> putValue("kOV", v);
        row.addSlider(2, (int) getValue2("kOV"), 0, 100, 1, changeListener);

        row.addLabelWithFlag(3, "%", true);

        return row;
    }

    @Override
    public Pane createConnectorPane() {
        FormRow row = new FormRow(this);
        row.addLabelWithFlag(1, Messages.getMessage("ActionCat.photoshop"), false);
        row.addLabel(2, Messages.getMessage("PhotoShopSetCurrentLayerFillAction.set_current_active_layer_fill_connector_label"));

        // The bounds are read once, only to prefill the text fields. The listeners write edits
        // straight to kRangeStart and kRangeEnd, and the next onScale call uses them.
        double start = getRangeStart();
        double end = getRangeEnd();

        row.addLabelWithFlag(2, Messages.getMessage("General.for_range"), true);
        row.addTextInput(2, start+"", (ValueChangeListener) v-> {
            try{
                double d = Double.parseDouble((String) v);
                putValue("kRangeStart", d);
            }catch (Exception e){
                // unparsable input keeps the previous value
            }
        });

        row.addLabelWithFlag(2, Messages.getMessage("General.range_to"), true);

        row.addTextInput(3, end+"", (ValueChangeListener) v-> {
            try{
                double d = Double.parseDouble((String) v);
                putValue("kRangeEnd", d);
            }catch (Exception e){
                // unparsable input keeps the previous value
            }
        });
        return row;
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        return buildSettings(w, marginTop, marginBottom, r, extra);
    }
}
