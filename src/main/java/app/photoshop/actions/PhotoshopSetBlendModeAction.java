/*
 * Sets the blend mode of the current layer from an index stored under kBV. The settings combo
 * lists BlendModeUtil.allModes() and writes the chosen item's id back to kBV. execute turns that
 * id back into a mode through BlendModeUtil.byIndex, builds a script with PhotoshopScriptBuilder
 * and sends it with code 1004.
 */
package app.photoshop.actions;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.controls.ValueChangeListener;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.photoshop.ActionSender;
import app.photoshop.BlendModeUtil;
import app.photoshop.PhotoshopScriptBuilder;

import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class PhotoshopSetBlendModeAction extends Action2 {
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public PhotoshopSetBlendModeAction() {
        setProperty("kActionType", "PS_SET_BLENDMODE_CURRENT_LAYER");
        setProperty("kName", "PhotoShop Set Layer Blendmode");
        setProperty("kMN", Messages.getMessage("Action.photoshop_menuname_set_blendmode_current_layer"));
        setProperty("kCI", 19);
        setProperty("kColorIndex", 7);
        setProperty("kIsEvent", false);
        setProperty("kIsEdit", false);
        setProperty("kISC", false);
        setProperty("link_ref", "photoshop-set-blendmode");

        // The default index is 2. It goes through BlendModeUtil.byIndex both for the preselected
        // combo item and at execution.
        setValue("kBV", 2);
    }

    @Override
    public void execute(StringMap vctx) {
        int idx = (int) getValue2("kBV");
        // The mode name is built from the label by removing spaces, upper-casing and prefixing
        // "BlendMode.", so a label "Soft Light" gives "BlendMode.SOFTLIGHT".
        String modeName = "BlendMode."+BlendModeUtil.byIndex(idx).getLabel().replace(" ", "").toUpperCase();
        String script = PhotoshopScriptBuilder.setBlendMode(modeName);
        ActionSender.getInstance().send(1004, script);
    }

    public HBox buildSettings(int w, int marginTop, int marginBottom, int r, int extra) {
        FormRow row = new FormRow(this);

        row.addLabelWithFlag(1, Messages.getMessage("PhotoShopSetCurrentLayerBlendMode.prefix"), true);

        // The listener stores the id of the chosen ChoiceItem, not its label, so kBV stays an
        // index that byIndex can resolve.
        ValueChangeListener listener = v-> putValue("kBV", ((ChoiceItem) v).getId());
        row.addComboBox(3, ChoiceItem.class, BlendModeUtil.byIndex((int) getValue2("kBV")), BlendModeUtil.allModes(), listener);

        return row;
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        return buildSettings(w, marginTop, marginBottom, r, extra);
    }
}
