/*
 * Starts or stops OBS streaming according to a stored code, 1 for start and 2 for stop, chosen in
 * a combo box. execute hands the ObsManager call to the JavaFX application thread instead of
 * making it directly. The code and enabled flag are saved with toJson and restored with loadJson.
 * The editor pane, built once by buildBox and cached in row, reaches callers through
 * createLabelPane.
 */
package app.obs.action;

import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.theme.ThemeColors;
import app.frames.Messages;
import app.obs2.ObsManager;
import app.util.Colors;

import java.awt.Color;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;

import org.json.JSONObject;

public class ObsStartStreamingAction extends Action2 {

	/**
	 * Same kind of code set as in ObsSourceVisibilityAction but without 2; filled once when the
	 * class loads.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	ComboBox<String> actionBox;
	// 1 = start, 2 = stop
	int action = 1;

	public ObsStartStreamingAction() {
		setProperty("link_ref", "obs-start-streaming");
	}

	@Override
	public void dispose() {
		if(actionBox != null) {
			actionBox.getItems().clear();
			actionBox.setCellFactory(null);
			actionBox = null;
		}
		super.dispose();
	}
	
	/**
	 * The ObsManager call is posted to the JavaFX application thread, so it happens after execute
	 * returns, and action is read when the runnable runs, not when it is posted. Codes other than
	 * 1 and 2 do nothing.
	 */
	@Override
	public void execute(StringMap variables) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				switch (action) {
				case 1:
					ObsManager.getInstance().startStream();
					break;
				case 2:
					ObsManager.getInstance().stopStream();
					break;
				}
			}
		});
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	/**
	 * For code 1 this gives KEY_TYPE OBS_START_STREAMING_ACTION, kIEn as the enabled flag and kV
	 * 1; unlike the visibility action there are no scene or source keys.
	 */
	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("KEY_TYPE", "OBS_START_STREAMING_ACTION");
		json.put("kIEn", isEnabled());
		json.put("kV", action);
		return json;
	}

	/**
	 * Only keys present are applied, so a missing kV keeps the current code; kIEn falls back to
	 * true through optBoolean.
	 */
	@Override
	public void loadJson(String jsonString) {
		JSONObject json = new JSONObject(jsonString);
		if (json.has("kV"))
			action = json.getInt("kV");
		if (json.has("kIEn"))
			setEnabled(json.optBoolean("kIEn", true));
	}

	@Override
	public String getLegacyName() {
		return "[" + getTitle() + "] " + getName2();
	}

	@Override
	public String getTitle() {
		return "OBS Streaming";
	}

	/**
	 * Any code other than 1, including invalid ones, reads as Stop Streaming.
	 */
	@Override
	public String getName2() {
		return action == 1 ? "Start Streaming" : "Stop Streaming";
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

	public void setAction(int action) {
		this.action = action;
	}

	/**
	 * Delegates to buildBox, so the first built box is returned on every later call.
	 */
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		return buildBox(w, marginTop, marginBottom, r, extra);
	}

	/**
	 * The built box is cached in the inherited row field and returned on later calls
	 * unchanged, even if the margin arguments differ.
	 */
	public HBox buildBox(int w, int marginTop, int marginBottom, int r, int extra) {
		String mainColor = Colors.fromFxColor(getColor());
		final String altColor = Colors.fromFxColor(getAltColor());
		if (row != null)
			return row;
		row = new HBox(0);
		StackPane box = new StackPane();
		box.setStyle("-fx-background-color: " + mainColor
				+ ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 10 0 0 10;-fx-text-fill: #ffffff;");
		actionBox = new ComboBox<String>();
		actionBox.setStyle("-fx-background-color: " + altColor + ";"
				+ "-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
		actionBox.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
			@Override
			public ListCell<String> call(ListView<String> param) {
				final ListCell<String> cell = new ListCell<String>() {
					@Override
					protected void updateItem(String item, boolean empty) {
						super.updateItem(item, empty);
						if (item != null && !empty) {
							setText(item);
							setStyle("-fx-background-color: " + altColor + ";");
						} else {
							setText(null);
							setStyle(null);
						}
					}
				};
				return cell;
			}
		});
		actionBox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				setAction(actionFromLabel(actionBox.getValue()));
			}
		});
		// Item order matches codes 1 and 2; labelForAction returns null for any other stored code.
		actionBox.getItems().add(Messages.getMessage("General_start"));
		actionBox.getItems().add(Messages.getMessage("General_stop"));
		actionBox.setValue(labelForAction(action));
		box.getChildren().add(actionBox);
		row.getChildren().add(box);

		// The postfix label closes the pill on the right, matching the left rounding of the
		// combo's box.
		Label labelScene = new Label(Messages.getMessage("ObsStartStreamingAction.postfix"));
		labelScene.setStyle("-fx-background-color: " + mainColor
				+ ";-fx-background-radius: 0 10 10 0; -fx-pref-height: 36px;-fx-padding: 0 20 0 0;-fx-text-fill: #ffffff;");
		row.getChildren().add(labelScene);

		HBox.setMargin(labelScene, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(box, new Insets(marginTop, 0, marginBottom, 0));
		return row;
	}

	private String labelForAction(int a) {
		switch (a) {
		case 1:
			return Messages.getMessage("General_start");
		case 2:
			return Messages.getMessage("General_stop");

		}
		return null;
	}

	/**
	 * Unknown or null labels default to 2, which is stop, whereas ObsSourceVisibilityAction
	 * defaults to show.
	 */
	public int actionFromLabel(String label) {
		if (Messages.getMessage("General_start").equalsIgnoreCase(label))
			return 1;
		if (Messages.getMessage("General_stop").equalsIgnoreCase(label))
			return 2;
		return 2;
	}

}
