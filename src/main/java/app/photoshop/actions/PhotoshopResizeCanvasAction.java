/*
 * Defines a canvas-resize action that stores its width, height and anchor on the action, edits
 * them in a settings row and reads them again when it runs. The constructor sets defaults of 256
 * by 256 anchored at MIDDLECENTER. buildSettings writes each slider or combo change straight back
 * with putValue. execute reads the current values, builds a resize script with
 * PhotoshopScriptBuilder and hands it to the shared ActionSender under code 1022, and
 * createLabelPane just returns the settings row.
 */
package app.photoshop.actions;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.photoshop.ActionSender;
import app.photoshop.PhotoshopScriptBuilder;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class PhotoshopResizeCanvasAction extends Action2 {
    /**
     * The static block fills this set once, with the codes 0, 1, 4 and 5.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public PhotoshopResizeCanvasAction() {
        setProperty("kActionType", "PS_RESIZE_CANVAS_ACTION");
        setProperty("kName", "PhotoShop Resize Canvas");
        setProperty("kMN", Messages.getMessage("Action.photoshop_menuname_resize_canvas"));
        setProperty("kCI", 19);
        setProperty("kColorIndex", 7);
        setProperty("kIsEvent", false);
        setProperty("kIsEdit", false);
        setProperty("kISC", false);
        setProperty("link_ref", "photoshop-set-canvas-size");

        setValue("kW",256);
        setValue("kH",256);
        setValue("kA","MIDDLECENTER");
    }

    @Override
    public void execute(StringMap vctx) {
        // The casts expect kW and kH to hold Integer values and kA a String, so any other stored
        // type fails here with a ClassCastException.
        int width = (int) getValue2("kW");
        int height = (int) getValue2("kH");
        String anchor = (String) getValue2("kA");
        ActionSender.getInstance().send(1022, PhotoshopScriptBuilder.resizeCanvas(width, height, anchor));
    }

    public HBox buildSettings(int w, int marginTop, int marginBottom, int r, int extra) {
        // These are the anchor names the combo box offers. The stored kA string is passed as the
        // selected item, and the default MIDDLECENTER is one of these nine entries.
        ArrayList<String> anchors = new ArrayList<>();
        anchors.add("BOTTOMCENTER");
        anchors.add("BOTTOMLEFT");
        anchors.add("BOTTOMRIGHT");
        anchors.add("MIDDLECENTER");
        anchors.add("MIDDLELEFT");
        anchors.add("MIDDLERIGHT");
        anchors.add("TOPCENTER");
        anchors.add("TOPLEFT");
        anchors.add("TOPRIGHT");
        FormRow row = new FormRow(this);
        row.addLabelWithFlag(1, Messages.getMessage("PhotoshopResizeCanvasAction.prefix_set_canvas_size"),true);
        // Both sliders run from 0 to 9999 in steps of 1, so a size of 0 can be stored and is sent
        // unchanged.
        row.addSlider(2, (int) getValue2("kW"), 0, 9999, 1, v-> putValue("kW",v));
        row.addLabelWithFlag(2, "x",true);
        row.addSlider(2, (int) getValue2("kH"), 0, 9999, 1, v-> putValue("kH",v));
        row.addLabelWithFlag(2, Messages.getMessage("PhotoshopResizeCanvasAction.with_anchor"),true);
        row.addComboBox(3, String.class, (String) getValue2("kA"), anchors, v-> putValue("kA", v));
        return row;
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        return buildSettings(w, marginTop, marginBottom, r, extra);
    }
}
