/*
 * Defines an action that starts, stops, toggles, pauses or resumes OBS recording, chosen by the
 * int field recordingState (1 to 5). Unlike the value-based actions, it keeps its state in a field
 * and serialises that state itself with toJson and loadJson. buildPane creates the combo box once.
 * RecordingStateActionHandler parses the chosen label back into recordingState. execute hands a
 * RecordingStateTask to the JavaFX thread, and that task calls the matching ObsManager method.
 */
package app.obs.action;

import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.theme.ThemeColors;
import app.frames.Messages;
import app.util.Colors;

import java.awt.Color;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class ObsRecordingStateAction extends Action2 {
	public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	/**
	 * RecordingStateActionHandler reads this field directly. It is null before buildPane runs and
	 * after dispose.
	 */
	ComboBox<String> recordingStateBox;

	/**
	 * The default of 1 means start. stateLabel and RecordingStateTask both use the numbering 1
	 * start, 2 stop, 3 toggle, 4 pause, 5 resume.
	 */
	int recordingState = 1;

	public ObsRecordingStateAction() {
		super();

		setProperty("link_ref", "obs-set-recording-state");
	}

	@Override
	public void dispose() {
		// The items and the cell factory are cleared, and the reference is dropped, before the
		// inherited cleanup runs.
		if (recordingStateBox != null) {
			recordingStateBox.getItems().clear();
			recordingStateBox.setCellFactory(null);
			recordingStateBox = null;
		}

		super.dispose();
	}

	@Override
	public void execute(StringMap variables) {
		// The task reads recordingState when it runs on the FX thread, not when execute is called,
		// so a change made in between takes effect.
		Platform.runLater(new RecordingStateTask(this));
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject res = new JSONObject();
		// Only the type tag, the enabled flag and the state are written. No other action data is
		// serialised here.
		res.put("KEY_TYPE", "OBS_START_RECORDING_ACTION");
		res.put("kIEn", isEnabled());
		res.put("kV", recordingState);

		return res;
	}

	@Override
	public void loadJson(String jsonString) {
		JSONObject json = new JSONObject(jsonString);
		// A missing key leaves the current value in place. For example, JSON without "kV" keeps
		// the default of 1.
		if (json.has("kV")) {
			recordingState = json.getInt("kV");
		}

		if (json.has("kIEn")) {
			setEnabled(json.optBoolean("kIEn", true));
		}
	}

	@Override
	public String getLegacyName() {
		// For example, state 1 yields "[OBS Recording] " followed by the localized start label.
		return "[" + getTitle() + "] " + getName2();
	}

	@Override
	public String getTitle() {
		return "OBS Recording";
	}

	@Override
	public String getName2() {
		// A state outside 1 to 5, such as 0 or 6, falls through to the fixed text.
		String state = stateLabel(recordingState);

		if (state != null) {
			return state;
		}

		return "Unknown Recording state";
	}

	@Override
	public Color getColor() {
		return ThemeColors.getColor(9);
	}

	@Override
	public Color getAltColor() {
		return ThemeColors.getAltColor(9);
	}

	@Override
	public boolean isEdit() {
		return false;
	}

	public void setRecordingState(int recordingState) {
		this.recordingState = recordingState;
	}

	public HBox buildPane(int width, int marginTop, int marginBottom, int radiusTop, int radiusBottom) {
		String col = Colors.fromFxColor(getColor());
		String lightCol = Colors.fromFxColor(getAltColor());

		// The row is cached in the inherited field. Later calls return it even though the colours
		// above are recomputed each time.
		if (row != null) {
			return row;
		}

		row = new HBox(0);
		StackPane statePane = new StackPane();
		statePane.setStyle("-fx-background-color: " + col + ";"
				+ "\t-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;"
				+ "-fx-background-radius: 10 0 0 10;"
				+ "-fx-text-fill: #ffffff;");
		recordingStateBox = new ComboBox<>();
		recordingStateBox.setStyle("-fx-background-color: " + lightCol + ";"
				+ "-fx-background-radius: 10 10 10 10;"
				+ "-fx-border-width: 0px;"
				+ "-fx-text-fill: #ffffff;"
				+ "-fx-font-size: 13px;");
		// Every dropdown cell is drawn on the lighter colour through RecordingStateCell.
		recordingStateBox.setCellFactory((p) -> new RecordingStateCell(this, lightCol));
		recordingStateBox.setOnAction(new RecordingStateActionHandler(this));
		recordingStateBox.getItems().add(Messages.getMessage("General_start"));
		recordingStateBox.getItems().add(Messages.getMessage("General_stop"));
		recordingStateBox.getItems().add(Messages.getMessage("General_toggle"));
		recordingStateBox.getItems().add(Messages.getMessage("General.pause"));
		recordingStateBox.getItems().add(Messages.getMessage("General.resume"));
		// An unknown state maps to null, which leaves the box with no selection.
		recordingStateBox.setValue(stateLabel(recordingState));

		statePane.getChildren().add(recordingStateBox);
		row.getChildren().add(statePane);

		Label lbl = new Label(Messages.getMessage("ObsRecordingAction.postfix"));
		lbl.setStyle("-fx-background-color: " + col + ";"
				+ "-fx-background-radius: 0 10 10 0;"
				+ " -fx-pref-height: 36px;"
				+ "-fx-padding: 0 20 0 0;"
				+ "-fx-text-fill: #ffffff;");
		row.getChildren().add(lbl);

		HBox.setMargin(lbl, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(statePane, new Insets(marginTop, 0, marginBottom, 0));

		return row;
	}

	/**
	 * This is the inverse of parseRecordingState for the values 1 to 5. Any other value returns
	 * null.
	 */
	private String stateLabel(int state) {
		switch (state) {
			case 1:
				return Messages.getMessage("General_start");
			case 2:
				return Messages.getMessage("General_stop");
			case 3:
				return Messages.getMessage("General_toggle");
			case 4:
				return Messages.getMessage("General.pause");
			case 5:
				return Messages.getMessage("General.resume");
		}

		return null;
	}

	/**
	 * Labels are compared case-insensitively with the localized texts.
	 */
	public int parseRecordingState(String value) {
		if (Messages.getMessage("General_start").equalsIgnoreCase(value)) {
			return 1;
		}

		if (Messages.getMessage("General_stop").equalsIgnoreCase(value)) {
			return 2;
		}

		if (Messages.getMessage("General_toggle").equalsIgnoreCase(value)) {
			return 3;
		}

		if (Messages.getMessage("General.pause").equalsIgnoreCase(value)) {
			return 4;
		}

		if (Messages.getMessage("General.resume").equalsIgnoreCase(value)) {
			return 5;
		}

		// Text that matches no label, including null, falls back to 2 (stop) rather than being
		// rejected.
		return 2;
	}

	@Override
	public Pane createLabelPane(int width, int marginTop, int marginBottom, int radiusTop, int radiusBottom) {
		return buildPane(width, marginTop, marginBottom, radiusTop, radiusBottom);
	}

}
