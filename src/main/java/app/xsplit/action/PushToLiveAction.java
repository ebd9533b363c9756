/*
 * Defines an action with no stored value that, when run, posts a PushToLiveEvent on the shared
 * event bus. It draws itself as a single text row with no input controls.
 */
package app.xsplit.action;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.controls.LabelRow;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.util.EventBusHolder;
import app.value.holder.PushToLiveEvent;

import java.util.HashSet;

import javafx.application.Platform;
import javafx.scene.layout.Pane;

public class PushToLiveAction
extends Action2 {
    public static String ACTION_TYPE = "XSPLIT_PUSH_TO_LIVE";

    public static final HashSet<Integer> IS_ALLOWED_IN;
    static {
        IS_ALLOWED_IN = new HashSet<>();
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public PushToLiveAction() {
        this.setProperty("kActionType", ACTION_TYPE);
        this.setProperty("kName", "Push To Live");
        this.setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_xsplit_push_to_live"));
        this.setProperty("kCI", Integer.valueOf(8));
        this.setProperty("kColorIndex", Integer.valueOf(18));
        this.setProperty("kIsEvent", Boolean.valueOf(false));
        this.setProperty("kIsEdit", Boolean.valueOf(false));
        this.setProperty("link_ref", "xsplit-push-to-live");
    }

    @Override
    public void execute(StringMap stringMap) {
        // The post is deferred with Platform.runLater, so bus subscribers run on the JavaFX
        // application thread whichever thread calls execute.
        Platform.runLater(() -> EventBusHolder.getBus().post(new PushToLiveEvent()));
    }

    @Override
    public String getTitle() {
        return "XSplit";
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        // Builds a fresh row on every call, with the bold title "XSplit" followed by the localized
        // push-to-live text; nothing is cached in owner.
        FormRow fr = new FormRow(this);
        LabelRow lbl = new LabelRow();
        lbl.addBoldText(getTitle());
        lbl.addText(Messages.getMessage("TouchObjectFrame.MenuItem_xsplit_push_to_live"));
        fr.getChildren().add(lbl.getNode());
        return fr;
    }
}
