/*
 * Defines an action that starts, stops or toggles Streamlabs Desktop live streaming, chosen by an
 * integer code. buildPanel shows a combo box of three localized labels. StreamingModeHandler turns
 * the chosen label back into a code through parseAction, while labelForAction maps a code to its
 * label. The code is the only state: toJson saves it as kV, loadJson restores it, and execute
 * reads it to decide whether toggleStreaming is called.
 */
package app.resource.tree.action;

import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes;
import app.frames.Messages;
import app.resource.tree.StreamlabsController;
import app.util.Colors;

import java.awt.Color;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class StartStreamingAction extends Action2 {
	/**
	 * Filled once by the static block with four values and exposed publicly for membership tests.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	ComboBox<String> modeComboBox;
	/**
	 * Mode code read by execute and labelForAction: 1 start, 2 stop, 3 toggle; the initial 1 means
	 * a new action starts streaming.
	 */
	private int action = 1;

	public StartStreamingAction() {
		setProperty("link_ref", "sldesktop-set-streaming");
	}

	@Override
	public void execute(StringMap parentGroup) {
		// The controller only offers a toggle, so cases 1 and 2 check isStreaming first and log
		// and return instead of flipping the wrong way; a code outside 1 to 3 does nothing.
		switch(action) {
			case 1:
				if (StreamlabsController.getInstance().isStreaming()) {
					Logger.getInstance().logInfo("Streamlabs Desktop", "Trying to start an already streaming state. Action is skipped.");
					return;
				} else {
					StreamlabsController.getInstance().toggleStreaming();
				}
				break;
			case 2:
				if (!StreamlabsController.getInstance().isStreaming()) {
					Logger.getInstance().logInfo("Streamlabs Desktop", "Not live streaming. Cannot stop that which is not active. Action is skipped.");
					return;
				} else {
					StreamlabsController.getInstance().toggleStreaming();
				}
				break;
			case 3:
				// Toggles without checking the current state.
				StreamlabsController.getInstance().toggleStreaming();
				break;
		}
	}

	@Override
	public String toJsonString() {
		return this.toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject action = new JSONObject();
		action.put("KEY_TYPE", "SLOBS_START_STREAMING_ACTION");
		action.put("kIEn", isEnabled());
		// kV is written on every save, so saved JSON always carries a mode.
		action.put("kV", this.action);
		return action;
	}

	@Override
	public void loadJson(String json) {
		JSONObject object = new JSONObject(json);
		if (object.has("kV")) {
			// getInt throws if kV is present but cannot be converted to an int; a missing kV keeps
			// the current code.
			action = object.getInt("kV");
		}
		if (object.has("kIEn")) {
			setEnabled(object.optBoolean("kIEn", true));
		}
	}

	@Override
	public String getLegacyName() {
		return "[" + getTitle() + "] "
				+ getName2();
	}

	@Override
	public String getTitle() {
		return "Streamlabs Desktop Streaming";
	}

	@Override
	public String getName2() {
		return "Start Streaming";
	}

	@Override
	public Color getColor() {
		return ThemeSchemes.ThemeColors.getColor(19);
	}

	@Override
	public Color getAltColor() {
		return ThemeSchemes.ThemeColors.getAltColor(19);
	}

	@Override
	public boolean isEdit() {
		return false;
	}

	public void setAction(int mode) {
		this.action = mode;
	}

	public HBox buildPanel(int w, int marginTop, int marginBottom, int r, int extra) {
		String color = Colors.fromFxColor(getColor());
		String altcolor = Colors.fromFxColor(getAltColor());

		HBox paneTexts = new HBox(0);

		StackPane comboPane = new StackPane();
		// Rounded on the left only (10 0 0 10), since the postfix label after it closes the row on
		// the right with 0 10 10 0.
		comboPane.setStyle("-fx-background-color: " + color
				+ ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 10 0 0 10;-fx-text-fill: #ffffff;");

		modeComboBox = new ComboBox<>();
		modeComboBox.setStyle("-fx-background-color: " + altcolor + ";"
				+ "-fx-background-radius: " + 10 + " " + 10 + " " + 10 + " " + 10 + ";"
				+ "-fx-border-width: 0px;"
				+ "-fx-text-fill: #ffffff;"
				+ "-fx-font-size: 13px;");

		modeComboBox.setCellFactory(listView -> new StreamingModeCell(StartStreamingAction.this, altcolor));

		modeComboBox.setOnAction(new StreamingModeHandler(this));

		// Labels are added in code order 1, 2, 3; conversion goes through localized text, not list
		// index, via labelForAction and parseAction.
		modeComboBox.getItems().add(Messages.getMessage("General_start"));
		modeComboBox.getItems().add(Messages.getMessage("General_stop"));
		modeComboBox.getItems().add(Messages.getMessage("General_toggle"));
		// The handler is already attached, so this fires it; codes 1 to 3 survive the label round
		// trip unchanged. An unknown code gives null, which leaves the box empty and the code as
		// it was.
		modeComboBox.setValue(labelForAction(this.action));

		comboPane.getChildren().add(modeComboBox);
		paneTexts.getChildren().add(comboPane);

		Label l2 = new Label(Messages.getMessage("SlobsSetStreamingAction.postfix"));
		l2.setStyle("-fx-background-color: " + color
				+ ";-fx-background-radius: 0 10 10 0; -fx-pref-height: 36px;-fx-padding: 0 20 0 0;-fx-text-fill: #ffffff;");
		paneTexts.getChildren().add(l2);

		// Shared top and bottom margins keep the combo pane and postfix label aligned.
		HBox.setMargin(l2, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(comboPane, new Insets(marginTop, 0, marginBottom, 0));

		return paneTexts;
	}

	private String labelForAction(final int val) {
		switch (val) {
			case 1 -> {return Messages.getMessage("General_start");}
			case 2 -> {return Messages.getMessage("General_stop");}
			case 3 -> {return Messages.getMessage("General_toggle");}
		}

		// Reached only for codes outside 1 to 3.
		return null;
	}

	/**
	 * Compares case-insensitively with the current localized labels, so it depends on the active
	 * message set; null or unmatched text yields 2.
	 */
	public int parseAction(String mode) {
		if (Messages.getMessage("General_start").equalsIgnoreCase(mode)) {
			return 1;
		} else if (Messages.getMessage("General_stop").equalsIgnoreCase(mode)) {
			return 2;
		} else if (Messages.getMessage("General_toggle").equalsIgnoreCase(mode)) {
			return 3;
		} else {
			// Default
			return 2;
		}
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		// Delegates so the inherited label-pane hook returns this row.
		return buildPanel(w, marginTop, marginBottom, r, extra);
	}
}
