/*
 * Loads a stored URL into a webview named by a stored id, by passing both strings to
 * ConnectionManager.loadUrlWebview. The URL is kept in kU and the webview id in kWI; both are
 * empty at construction and edited through plain text inputs. execute checks the URL first and
 * then the id, and it logs an error and returns if either one is blank.
 */
package app.actions3;

import app.core.connection.ConnectionManager;
import app.core.controls.FormRow;
import app.core.controls.ValueChangeListener;
import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.core.ui.DropdownField;
import app.frames.Messages;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class SetWebViewUrlAction extends Action2 {

    public static String actionType = "SET_WEBVIEW_URL_ACTION";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    private DropdownField editor = null;

	public SetWebViewUrlAction() {
		super();
		this.setProperty("kActionType", actionType);
		this.setProperty("kName", "Set WebView Url");
		this.setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_set_webview_url"));
		this.setProperty("kCI", 5001);
		this.setProperty("kColorIndex", 2);
		this.setProperty("kIsEvent", false);
		this.setProperty("kIsEdit", false);
		this.setProperty("kIsOnHoldReady", false);
		this.setProperty("link_ref", "tp-set-webview-url");
        // data
        this.setValue("kU", "");
        this.setValue("kWI", "");
	}

	@Override
    public String getDefaultName() {
        String url = (String) this.getValue2("kU");
        // With id side and url page.html this reads: Loading WebView with id 'side' url
        // 'page.html'.
        return "Loading WebView with id '" + (String) this.getValue2("kWI") + "' url '" + url + "'";
	}

	@Override
	public void execute(StringMap placeholders) {
		String url = (String) this.getValue2("kU");
		// isBlank also counts text made only of whitespace as empty, so a URL of spaces is
		// rejected here.
		if (url.isBlank()) {
			Logger.getInstance().logError("Actions", "Cannot load the webview with an empty url.");
			return;
        }
		String webviewId = (String) this.getValue2("kWI");
		if (webviewId.isBlank()) {
			Logger.getInstance().logError("Actions", "Cannot execute Event Switch because no Event is set.");
			return;
		}
		// Both checks have passed, so neither argument reaching the connection manager is blank.
		ConnectionManager.getInstance().loadUrlWebview(webviewId, url);
	}

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        FormRow formRow = new FormRow(this);

        formRow.addLabelWithFlag(1, Messages.getMessage("SetWebViewUrlAction.prefix_load_url"), true);

        // Each input's listener writes its text straight into the stored value, so edits reach kU
        // and kWI with no separate save step.
        formRow.addTextInput(2, (String) this.getValue2("kU"), (ValueChangeListener) value -> this.putValue("kU", value));

        formRow.addLabelWithFlag(2, Messages.getMessage("SetWebViewUrlAction.prefix_webview_id"), true);

        formRow.addTextInput(3, (String) this.getValue2("kWI"),
                (ValueChangeListener) value -> this.putValue("kWI", value));

        return formRow;
    }
}
