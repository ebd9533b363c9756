/*
 * Defines an action that turns Streamlabs Desktop studio mode on or off by an integer code: 1
 * enable, 2 disable. buildPanel offers the two localized labels in a combo box. StudioModeHandler
 * converts a choice back to a code with parseMode, while labelForMode goes the other way. toJson
 * saves the code as kV, loadJson restores it, and execute calls the matching controller method.
 */
package app.resource.tree.action;

import app.core.actions.Action2;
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

public class StudioModeAction extends Action2 {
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
	 * Starts at 1, so an unedited action enables studio mode.
	 */
	private int mode = 1;

	public StudioModeAction() {
		setProperty("link_ref", "sldesktop-set-studio-mode");
	}

	@Override
	public void execute(StringMap parentGroup) {
		// Unlike the streaming action, this calls enable or disable directly without checking the
		// current state; any code other than 1 or 2 does nothing.
		switch(mode) {
			case 1:
				StreamlabsController.getInstance().enableStudioMode();
				break;
			case 2:
				StreamlabsController.getInstance().disableStudioMode();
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
		action.put("KEY_TYPE", "SLOBS_ENABLE_STUDIOMODE_ACTION");
		action.put("kIEn", isEnabled());
		// Always written, so saved JSON carries the mode even when it is the default.
		action.put("kV", this.mode);
		return action;
	}

	@Override
	public void loadJson(String json) {
		JSONObject object = new JSONObject(json);
		if (object.has("kV")) {
			// getInt throws on a non-numeric kV; an absent key keeps the current mode.
			mode = object.getInt("kV");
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
		return "Streamlabs Desktop Studio Mode";
	}

	@Override
	public String getName2() {
		return "Enable";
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

	public void setMode(int mode) {
		this.mode = mode;
	}

	public HBox buildPanel(int w, int marginTop, int marginBottom, int r, int extra) {
		String color = Colors.fromFxColor(getColor());
		String altcolor = Colors.fromFxColor(getAltColor());

		HBox paneTexts = new HBox(0);

		StackPane comboPane = new StackPane();
		comboPane.setStyle("-fx-background-color: " + color
				+ ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 10 0 0 10;-fx-text-fill: #ffffff;");

		modeComboBox = new ComboBox<>();
		modeComboBox.setStyle("-fx-background-color: " + altcolor + ";"
				+ "-fx-background-radius: " + 10 + " " + 10 + " " + 10 + " " + 10 + ";"
				+ "-fx-border-width: 0px;"
				+ "-fx-text-fill: #ffffff;"
				+ "-fx-font-size: 13px;");

		modeComboBox.setCellFactory(listView -> new StudioModeCell(StudioModeAction.this, altcolor));

		modeComboBox.setOnAction(new StudioModeHandler(this));

		// Two labels in code order 1, 2; labelForMode and parseMode link them by text, not index.
		modeComboBox.getItems().add(Messages.getMessage("General_enable"));
		modeComboBox.getItems().add(Messages.getMessage("General_disable"));
		// Because the handler is attached, this fires it and 1 or 2 parse back unchanged; another
		// code gives null, leaving the box empty and the code as it was.
		modeComboBox.setValue(labelForMode(this.mode));

		comboPane.getChildren().add(modeComboBox);
		paneTexts.getChildren().add(comboPane);

		// The postfix label closes the row, rounded 0 10 10 0 against comboPane's 10 0 0 10.
		Label l2 = new Label(Messages.getMessage("SlobsSetStudioModeAction.postfix"));
		l2.setStyle("-fx-background-color: " + color
				+ ";-fx-background-radius: 0 10 10 0; -fx-pref-height: 36px;-fx-padding: 0 20 0 0;-fx-text-fill: #ffffff;");
		paneTexts.getChildren().add(l2);

		HBox.setMargin(l2, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(comboPane, new Insets(marginTop, 0, marginBottom, 0));

		return paneTexts;
	}

	private String labelForMode(final int val) {
		switch (val){
			case 1 -> {return Messages.getMessage("General_enable");}
			case 2 -> {return Messages.getMessage("General_disable");}
		}

		// Returned for any code other than 1 or 2.
		return null;
	}

	/**
	 * Case-insensitive match against the current localized labels; any other text, including null,
	 * maps to 2, the same as disable.
	 */
	public int parseMode(String mode) {
		if (Messages.getMessage("General_enable").equalsIgnoreCase(mode)) {
			return 1;
		} else if (Messages.getMessage("General_disable").equalsIgnoreCase(mode)) {
			return 2;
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
