/*
 * Sets the Twitch channel's game or category from a template string that the user enters. The
 * template is held in gameName and edited in the row that buildRow builds, which createLabelPane
 * returns. toJson and loadJson save and restore it under "kCgn". When execute runs, it resolves
 * placeholders against the supplied StringMap and sends the trimmed result to TwitchApi.setGame.
 * The show-codes-as-tags preference, read when the row is built, decides which editor the row
 * uses, and either editor writes its changes back into gameName.
 */
package app.twitch.action;

import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.theme.ThemeColors;
import app.core.ui.PickerField;
import app.core.ui.TemplateEditor;
import app.core.ui.ValueListener;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.twitch.TwitchApi;
import app.util.Colors;
import app.util.StateManager;

import java.awt.Color;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class TwitchSetGameNameAction extends Action2 {
	/**
	 * Filled once in the static block with 0, 1, 5 and 4; being static, the same set is shared by
	 * every instance.
	 */
	public static final java.util.HashSet<java.lang.Integer> IS_ALLOWED_IN = new java.util.HashSet<>();
	/**
	 * Holds the raw template, not the resolved game name; it starts empty rather than null.
	 */
	private String gameName  = "";
	private PickerField gameNameInput;
	private TemplateEditor gameNameField;


	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public TwitchSetGameNameAction() {
		setProperty("link_ref", "twitch-set-stream-cat");
	}

	
	@Override
	public void execute(StringMap sm) {
		// Placeholders are resolved on each run against the trigger's map, so one template can
		// yield a different game each time; trim strips leading and trailing whitespace before the
		// call.
		String s = StateManager.resolvePlaceholders(gameName, sm);
		TwitchApi.setGame(s.trim());
	}

	public String getGameName() {
		return gameName;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE","KEY_TWITCH_SET_GAME_NAME");
		// "kIEn" stores the enabled flag and "kCgn" the template; loadJson reads back exactly
		// these keys.
		jsonObject.put("kIEn", isEnabled());
		jsonObject.put("kCgn", gameName);
		return jsonObject;
	}

	@Override
	public void loadJson(String json) {
		JSONObject jsonObject = new JSONObject(json);
		// Both keys are optional: a missing "kCgn" keeps the current template and a missing "kIEn"
		// keeps the enabled state; optBoolean falls back to true only when the key exists but
		// cannot be read as a boolean.
		if (jsonObject.has("kCgn"))
			gameName = jsonObject.getString("kCgn");
		if ( jsonObject.has("kIEn") )
			setEnabled(jsonObject.optBoolean("kIEn",true));
	}

	@Override
	public String getLegacyName() {
		return "[" + getTitle() + "] " + getName2();
	}

	@Override
	public String getTitle() {
		return "Twitch Set Channel Info";
	}
	@Override
	public String getName2() {
		// The display name resolves the template with a null map, while execute passes the
		// trigger's map.
		return "Set Twitch Game to " + StateManager.resolvePlaceholders(gameName, (StringMap)null).trim();
	}

	@Override
	public Color getColor() {
		int colorIndex = 10;
		return ThemeColors.getColor(colorIndex);
	}
	
	@Override
	public Color getAltColor() {
		int colorIndex = 10;
		return ThemeColors.getAltColor(colorIndex);
	}

	@Override
	public boolean isEdit() {
		return false;
	}

	/**
	 * Builds a label followed by a pane holding the editor; the label's top-left corner is rounded
	 * by r and its bottom-left by extra, and the pane's right corners are fixed at 10.
	 */
	public HBox buildRow(int w, int marginTop, int marginBottom, int r, int extra) {
		String mainColor = Colors.fromFxColor(getColor());
		String altColor = Colors.fromFxColor(getAltColor());
		HBox outerBox = new HBox(0.0D);

		Label titleLabel = new Label(Messages.getMessage("TwitchAction.change_channel_game_name_prefix"));
		titleLabel.setStyle("-fx-background-color: " + mainColor + ";-fx-background-radius: " + r + " 0 0 " + extra + "; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
		outerBox.getChildren().add(titleLabel);
		StackPane txtInputPane = new StackPane();
		txtInputPane.setStyle("-fx-background-color: " + mainColor + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");


		// The preference is read on every build, so each call creates only one of gameNameField or
		// gameNameInput.
		if (Pref.getInstance().getShowCodesAsTags()) {
			gameNameField = new TemplateEditor(new ValueListener() {
				@Override
				public void onValueChanged(String newVal) {
					setGameName(newVal);
				}
			});
			gameNameField.setColors(altColor, mainColor);
			gameNameField.setValue(""+getGameName());
			txtInputPane.getChildren().add(gameNameField);
		} else {
			gameNameInput = new PickerField();
			gameNameInput.setColors(altColor, mainColor);
			gameNameInput.setText(""+getGameName());
			gameNameInput.getTextField().textProperty().addListener((observableValue, oldValue, newValue) -> {
				// Writes back and resizes only when the text actually differs, which keeps the
				// field width in step with its content.
				if (!oldValue.equals(newValue)) {
					setGameName(newValue);
					gameNameInput.resizeField();
				}
			});
			// The first resize is queued on the FX thread, so it runs after buildRow has returned.
			Platform.runLater(() -> gameNameInput.resizeField());
			txtInputPane.getChildren().add(gameNameInput);
		}
		outerBox.getChildren().add(txtInputPane);

		// Both children get the same top and bottom margins, so the label and the input line up in
		// the row.
		HBox.setMargin(titleLabel, new Insets(marginTop, 0.0D, marginBottom, 0.0D));
		HBox.setMargin(txtInputPane, new Insets(marginTop, 0.0D, marginBottom, 0.0D));
		return outerBox;
	}

	
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		return buildRow(w, marginTop, marginBottom, r, extra);
	}


}
