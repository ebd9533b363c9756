/*
 * Asks the AlvoBexController instance to move to the previous media-request item whenever this
 * action runs. The constructor only fills the fixed properties, so the action keeps no setting of
 * its own. Its editor pane is static: a bold shared prefix followed by a descriptive text.
 */
package app.melnolor.action;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.controls.LabelRow;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.alvobex.AlvoBexController;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class MelnoLorPreviousItemAction extends Action2 {
    public static String actionType = "STREAM_ELEMENTS_PREVIOUS_ITEM_ACTION";
    /**
     * This set only answers membership questions, so the order of the adds below carries no
     * meaning.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public MelnoLorPreviousItemAction() {

        // required fields
        setProperty("kActionType", actionType);
        setProperty("kName", "MelnoLor - Previous Media Request item");
        setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_melnolor_previous_media_request_item"));
        setProperty("kCI", 18);
        setProperty("kColorIndex", 14);
        setProperty("kIsEvent", false);
        setProperty("kIsEdit", false);
        setProperty("kIsOnHoldReady", false);
    }

    @Override
    public void execute(StringMap parametersAvailableDuringRun) {
        // There is no setting to vary the call, so every execution sends the identical command.
        AlvoBexController.getInstance().sendMediaRequestPrevCommand();
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        FormRow row = new FormRow(this);
        // The LabelRow is built on its own, and only its node is added to the form row's children.
        LabelRow labelRow = new LabelRow();
        labelRow.addBoldText(Messages.getMessage("MelnoLor.generic_prefix"));
        labelRow.addText(Messages.getMessage("MelnoLorPreviousItemAction.postfix"));
        row.getChildren().add(labelRow.getNode());
        return row;
    }
}
