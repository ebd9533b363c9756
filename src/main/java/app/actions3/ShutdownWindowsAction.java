/*
 * Shuts the computer down at once when run, by starting the Windows shutdown command. Like the
 * lock action, it keeps no stored values: toJson and loadJson handle only a fixed type tag and the
 * enabled flag. The editor shows a fixed title and name built by createRow, and the toolbar offers
 * the enable toggle and docs button.
 */
package app.actions3;

import app.core.controls.LabelRow;
import app.core.actions.Action2;
import app.core.actions.ActionToolbar;
import app.core.model4.StringMap;
import app.core.theme.ThemeColors;

import java.awt.Color;
import java.io.IOException;
import java.util.HashSet;

import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class ShutdownWindowsAction extends Action2 {

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

	public ShutdownWindowsAction() {
        super();
		this.setProperty("link_ref", "utility_shutdown_windows");
    }

    @Override
	public void execute(StringMap placeholders) {
		try {
			// The -s flag requests a shutdown and -t 0 sets a zero-second delay; an IOException
			// from starting the process is dropped, so a failed launch is silent.
			Runtime.getRuntime().exec("shutdown -s -t 0");
		} catch (IOException ignored) {
		}
	}

    @Override
	public String toJsonString() {
		return this.toJson().toString();
	}

    @Override
	public JSONObject toJson() {
		JSONObject actionData = new JSONObject();
        // This tag is what separates the saved shutdown action from the lock action, which writes
        // the same kIEn key.
        actionData.put("KEY_TYPE", "KEY_WINDOWS_SPECIAL_SHUTDOWN");
        actionData.put("kIEn", this.isEnabled());
		return actionData;
	}

	@Override
	public void loadJson(String jsonData) {
		JSONObject jsonObject = new JSONObject(jsonData);
		// A missing key keeps the current enabled state; a present value that is not a boolean
		// falls back to true.
		if (jsonObject.has("kIEn")) {
			this.setEnabled(jsonObject.optBoolean("kIEn", true));
		}
    }

    @Override
	public String getLegacyName() {
		// Yields "[Windows System] Shut down computer".
		return "[" + this.getTitle() + "] " + this.getName2();
	}

    @Override
	public String getTitle() {
		return "Windows System";
	}

    @Override
	public String getName2() {
		return "Shut down computer";
	}

	@Override
    public Color getColor() {
        return ThemeColors.getBaseColor(2);
    }

	@Override
    public Color getAltColor() {
        return ThemeColors.getAltColor(2);
	}

	@Override
	public boolean isEdit() {
		// no editing
		return false;
	}

    /**
     * Builds a zero-spacing HBox holding one LabelRow: the plain title followed by the bold name.
     */
    public HBox createRow(int w, int marginTop, int marginBottom, int r, int extra) {
		final HBox hbox = new HBox(0);

        LabelRow labelRow = new LabelRow();
        labelRow.addText(this.getTitle());
        labelRow.addBoldText(this.getName2());
        hbox.getChildren().add(labelRow.getNode());

        return hbox;
    }

    @Override
    public Node getToolbarNode() {
        return new ActionToolbar(this).addEnableToggle().addDocsButton().getContainer();
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        return this.createRow(w, marginTop, marginBottom, r, extra);
    }
}
