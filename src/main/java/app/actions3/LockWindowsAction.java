/*
 * Locks the Windows workstation when run, by starting rundll32 from the System32 folder under the
 * windir environment variable with user32.dll,LockWorkStation. The action keeps no stored values:
 * toJson and loadJson handle only a fixed type tag and the enabled flag. The editor shows a fixed
 * title and name: createLabelPane hands off to createRow, and the toolbar offers the enable toggle
 * and docs button.
 */
package app.actions3;

import app.core.controls.LabelRow;
import app.core.actions.Action2;
import app.core.actions.ActionToolbar;
import app.core.model4.StringMap;
import app.core.theme.ThemeColors;
import app.util.Colors;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class LockWindowsAction extends Action2 {

    /**
     * Four integer codes added once when the class loads; as a HashSet it keeps membership only,
     * not the order they were added in.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

	public LockWindowsAction() {
        super();
		this.setProperty("link_ref", "utility_lock_windows");
    }

	@Override
	public void execute(StringMap placeholders) {
		try {
			String windir = System.getenv("windir");
			// The path is built from the windir variable plus System32 and rundll32.exe with the
			// platform separator, so it does not depend on the process search path.
			String command = windir + File.separator + "System32" + File.separator + "rundll32.exe";
			// exec splits the command on whitespace, so user32.dll,LockWorkStation reaches
			// rundll32 as a single argument; an IOException from starting the process is dropped
			// and execute returns with nothing reported.
			Runtime.getRuntime().exec(command + " user32.dll,LockWorkStation");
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
        // The type tag is the only thing that identifies this action in the saved JSON, since no
        // other data is written.
        actionData.put("KEY_TYPE", "KEY_WINDOWS_SPECIAL_LOCK");
        actionData.put("kIEn", this.isEnabled());
		return actionData;
	}

	@Override
	public void loadJson(String jsonData) {
		JSONObject jsonObject = new JSONObject(jsonData);
		// A missing key leaves the current enabled state as it is; a present value that is not a
		// boolean falls back to true.
		if (jsonObject.has("kIEn")) {
			this.setEnabled(jsonObject.optBoolean("kIEn", true));
		}
    }

    @Override
	public String getLegacyName() {
		// Yields "[Windows System] Lock Windows".
		return "[" + this.getTitle() + "] " + this.getName2();
	}

    @Override
	public String getTitle() {
		return "Windows System";
	}

    @Override
	public String getName2() {
		return "Lock Windows";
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
        final String baseColorHex = Colors.fromFxColor(this.getColor());
        final String altColorHex = Colors.fromFxColor(this.getAltColor());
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
