/*
 * Restarts the application when run, by calling ThreadUtils.restart without reading the
 * placeholders or any stored value. The constructor fills only fixed properties, with kName and
 * kMN taken from the same localized message key. The editor is a single localized label, and the
 * toolbar offers only the enable toggle and docs button.
 */
package app.actions3;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.actions.ActionToolbar;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.util.ThreadUtils;

import java.util.HashSet;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

public class RestartTouchPortalAction extends Action2 {

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public RestartTouchPortalAction() {
        super();
        // The type string is set as a property, and this action stores no values of its own for
        // execute to read.
        this.setProperty("kActionType", "RESTART_TOUCH_PORTAL_ACTION");
        this.setProperty("kName", Messages.getMessage("TouchObjectFrame.MenuItem_restart_tp"));
        this.setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_restart_tp"));
        this.setProperty("kCI", 5001);
        this.setProperty("kColorIndex", 2);
        this.setProperty("kIsEvent", false);
        this.setProperty("kIsEdit", false);
        this.setProperty("kIsOnHoldReady", false);
    }

    @Override
    public String getNameText(int row) {
        // Every row index gets the same English text.
        return "Restart Touch Portal";
    }
    @Override
    public void execute(StringMap placeholders) {
        ThreadUtils.restart();
    }
    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        FormRow formRow = new FormRow(this);
        // The row holds only this label, so the action has nothing the user can edit.
        formRow.addLabel(5, Messages.getMessage("RestartTouchPortalAction.action_title"));
        return formRow;
    }
    @Override
    public Node getToolbarNode() {
        return new ActionToolbar(this).addEnableToggle().addDocsButton().getContainer();
    }
}
