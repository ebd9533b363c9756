/*
 * Defines an action that resizes the open image to a set width and height. The constructor fixes
 * the action's properties and seeds kW and kH with 256. The slider callbacks in buildSettings
 * write user changes back into those same values. execute then reads both values and passes the
 * script from PhotoshopScriptBuilder.resizeImage to the ActionSender singleton.
 */
package app.photoshop.actions;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.photoshop.ActionSender;
import app.photoshop.PhotoshopScriptBuilder;

import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class PhotoshopResizeImageAction extends Action2 {
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public PhotoshopResizeImageAction() {
        setProperty("kActionType", "PS_RESIZE_IMAGE_ACTION");
        setProperty("kName", "PhotoShop Resize Image");
        setProperty("kMN", Messages.getMessage("Action.photoshop_menuname_resize_image"));
        setProperty("kCI", 19);
        setProperty("kColorIndex", 7);
        setProperty("kIsEvent", false);
        setProperty("kIsEdit", false);
        setProperty("kISC", false);
        setProperty("link_ref", "photoshop-set-image-size");

        // These 256 by 256 defaults stay in effect until a slider in the settings form stores a
        // new value.
        setValue("kW", 256);
        setValue("kH", 256);
    }

    @Override
    public void execute(StringMap userData) {
        // These unboxing casts throw ClassCastException if a stored value is not an Integer, and
        // NullPointerException if it is null.
        int w = (Integer) getValue2("kW");
        int h = (Integer) getValue2("kH");

        ActionSender.getInstance().send(1021,
                PhotoshopScriptBuilder.resizeImage(w, h));
    }

    public HBox buildSettings(int modelId, int
            cardId, int buttonId, int
                                     actionIndex, int modifierMode) {
        FormRow form = new FormRow(this);

        form.addLabelWithFlag(1, Messages.getMessage("PhotoshopResizeImageAction.prefix_set_image_size"), true);

        // The slider runs from 0 to 9999 in steps of 1 and starts at the current kW. Each change
        // goes through putValue, so the next execute call sees it.
        form.addSlider(2, (int) getValue2("kW"), 0, 9999, 1, (Object ret) -> {
            putValue("kW", ret);
        });

        form.addLabelWithFlag(2, "x", true);

        form.addSlider(3, (int) getValue2("kH"), 0, 9999, 1, (Object ret) -> {
            putValue("kH", ret);
        });

        return form;
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom,
                                int r, int extra) {

        // buildSettings reads none of its int parameters, so the layout values passed here in
        // their place do not affect the row it builds.
        return buildSettings(w, marginTop, marginBottom, r, extra);
    }
}
