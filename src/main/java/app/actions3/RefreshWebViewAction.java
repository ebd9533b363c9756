/*
 * Asks ConnectionManager to refresh the web view whose id is stored under "kWI". The id is used as
 * typed, with no placeholder resolution.
 */
package app.actions3;

import app.core.connection.ConnectionManager;
import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.frames.Messages;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class RefreshWebViewAction extends Action2 {
    /**
     * Public and used by the constructor as the value of kActionType.
     */
    public static String actionType = "REFRESH_WEBVIEW_ACTION";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public RefreshWebViewAction() {
        setProperty("kActionType", RefreshWebViewAction.actionType);
        setProperty("kName", "Refresh WebView");
        setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_refresh_webview"));
        setProperty("kCI", 5001);
        setProperty("kColorIndex", 2);
        setProperty("kIsEvent", false);
        setProperty("kIsEdit", false);
        setProperty("kIsOnHoldReady", false);
        setProperty("link_ref", "tp-refresh-webview");
        setValue("kWI", "");
    }

    @Override
    public String getDefaultName() {
        // Builds the default name from the raw stored id, without resolving placeholders.
        return "Refreshing WebView with id '" + (String) getValue2("kWI");
    }

    @Override
    public void execute(StringMap dataContext) {
        String webViewId = (String) getValue2("kWI");
        // A blank id is logged and skipped; otherwise the id goes to refreshWebview unchanged.
        if (webViewId.isBlank()) {
            Logger.getInstance().logError("Actions", "Cannot execute Event Switch because no Event is set.");
        } else {
            ConnectionManager.getInstance().refreshWebview(webViewId);
        }
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        // A single row: a flagged label and a text input that writes every edit straight into
        // "kWI".
        FormRow form = new FormRow(this);
        form.addLabelWithFlag(1, Messages.getMessage("RefreshWebViewAction.prefix_webview_id"), true);
        form.addTextInput(3, (String) getValue2("kWI"), value -> { putValue("kWI", value); });
        return form;
    }

}
