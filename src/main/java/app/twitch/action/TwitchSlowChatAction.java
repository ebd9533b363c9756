/*
 * Sets Twitch chat slow mode to a chosen wait time or turns it off. The choice is held in
 * slowModeSeconds and picked from the static SLOW_MODE_OPTIONS in the combo box that buildRow
 * builds for createLabelPane. toJson and loadJson persist it under "kV2", and loadJson also
 * converts the older boolean "kV" key. execute sends slowModeSeconds unchanged to
 * TwitchApi.setSlowMode and logs the error statuses it recognises; it does not read its StringMap
 * argument.
 */
package app.twitch.action;

import app.core.actions.Action2;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.core.log.Logger;
import app.core.theme.ThemeColors;
import app.frames.Messages;
import app.twitch.TwitchApi;
import app.util.Colors;

import java.awt.Color;
import java.util.ArrayList;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class TwitchSlowChatAction extends Action2 {
	public static final java.util.HashSet<java.lang.Integer> IS_ALLOWED_IN = new java.util.HashSet<>();
	/**
	 * Written only by loadJson when it converts the older "kV" flag; execute sends slowModeSeconds
	 * instead.
	 */
	private boolean slowModeEnabled  = true;
	/**
	 * Replaced on every buildRow call; its action handler copies the selection into
	 * slowModeSeconds.
	 */
	ComboBox<ChoiceItem> slowModeCombo;
	/**
	 * The wait in seconds sent to the API, where -1 is the value the options list labels as off;
	 * the default of 30 is one of the listed options.
	 */
	int slowModeSeconds = 30;
	/**
	 * Built once in the static block and shared by every row; each ChoiceItem id equals the
	 * seconds it stands for, and -1 stands for off.
	 */
	private static ArrayList<ChoiceItem> SLOW_MODE_OPTIONS;



	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
		SLOW_MODE_OPTIONS = new ArrayList<>();
		// The off entry takes its label from the message bundle, while the numeric entries show
		// their raw second counts.
		SLOW_MODE_OPTIONS.add(new ChoiceItem(-1, Messages.getMessage("General_off")));
		SLOW_MODE_OPTIONS.add(new ChoiceItem(3, "3"));
		SLOW_MODE_OPTIONS.add(new ChoiceItem(5, "5"));
		SLOW_MODE_OPTIONS.add(new ChoiceItem(10, "10"));
		SLOW_MODE_OPTIONS.add(new ChoiceItem(20, "20"));
		SLOW_MODE_OPTIONS.add(new ChoiceItem(30, "30"));
		SLOW_MODE_OPTIONS.add(new ChoiceItem(60, "60"));
		SLOW_MODE_OPTIONS.add(new ChoiceItem(120, "120"));
	}

	public TwitchSlowChatAction() {
		setProperty("link_ref", "twitch-switch-slow-chat");
	}

	
	@Override
	public void execute(StringMap sg) {
		// The value goes to the API as it is, for example 30 for a 30-second wait or -1 for off.
		String response = TwitchApi.setSlowMode(slowModeSeconds);
		// A blank response logs nothing, a non-JSON body falls into the catch, and a missing
		// "status" defaults to 200, which no case handles.
		if (!response.isBlank()) {
			try {
				JSONObject jsonObject = new JSONObject(response);
				int status  = jsonObject.optInt("status",200);
				String message = jsonObject.optString("message","");
				switch (status) {
					case 400: Logger.getInstance().logError("Twitch", "Setting Followers Only state failed. Bad Request: " + message); break;
					// A 401 whose message names the chat-settings scope only sends the
					// scope-missing notification; other 401s are logged with their message.
					case 401: if (jsonObject.getString("message").contains("moderator:manage:chat_settings")) {
						TwitchApi.sendScopeMissingNotification();
					} else {
						Logger.getInstance().logError("Twitch", "Setting Followers Only state failed. " + message);
					}
						break;
					case 403: Logger.getInstance().logError("Twitch", "Setting Followers Only state failed. You are not allowed: " + message); break;
					case 404:  Logger.getInstance().logError("Twitch", "Setting Followers Only state failed. Chat (message) not found : " + message); break;
					case 429: Logger.getInstance().logError("Twitch", "Setting Followers Only state failed. Too Many requests! : " + message); break;

				}
			} catch (Exception exception) {
				Logger.getInstance().logError("Twitch", "Setting Followers Only state failed. Something went wrong: " + exception.getMessage());
			}
		}
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE","KEY_TWITCH_CHAT_SLOW_ON");
		jsonObject.put("kIEn", isEnabled());
		jsonObject.put("kV2", slowModeSeconds);
		return jsonObject;
	}

	@Override
	public void loadJson(String json) {
		JSONObject jsonObject = new JSONObject(json);
		// "kV2" takes priority when both keys exist. Otherwise a legacy "kV" of true maps to 30
		// seconds and false maps to -1, so {"kV":false} loads as -1. With neither key present, the
		// current value stays.
		if ( jsonObject.has("kV2") )
			slowModeSeconds = jsonObject.getInt("kV2");
		else if (jsonObject.has("kV")) { //deprecated legacy field. Replaced by  kV2
			slowModeEnabled = jsonObject.getBoolean("kV");
			if (slowModeEnabled) {
				slowModeSeconds = 30;
			} else {
				slowModeSeconds = -1;
			}
		}
		if ( jsonObject.has("kIEn") )
			setEnabled(jsonObject.optBoolean("kIEn",true));
	}

	@Override
	public String getLegacyName() {
		return "[" + getTitle() + "] " + getName2();
	}

	@Override
	public String getTitle() {
		return "Twitch Chat";
	}
	@Override
	public String getName2() {
		// Fixed text that does not depend on slowModeSeconds.
		return "Turn slow chat on";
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

	public HBox buildRow(int w, int marginTop, int marginBottom, int r, int extra) {
		String mainColor = Colors.fromFxColor(getColor());
		String altColor = Colors.fromFxColor(getAltColor());
		HBox outerBox = new HBox(0.0D);
		Label titleLabel = new Label(Messages.getMessage("TwitchSlowChat.prefix"));
		titleLabel.setStyle("-fx-background-color: " + mainColor + ";-fx-background-radius: " + r + " 0 0 " + extra + "; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
		outerBox.getChildren().add(titleLabel);

		StackPane userValuePane = new StackPane();
		userValuePane.setStyle("-fx-background-color: " + mainColor + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");
		slowModeCombo = new ComboBox<>();

		slowModeCombo.setStyle("-fx-background-color: " + altColor + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;");

		// Each custom cell paints a filled entry with the alternate color and clears both text and
		// style for an empty cell, so a reused cell does not keep an earlier entry's look.
		slowModeCombo.setCellFactory(e -> new ListCell<ChoiceItem>() {
			@Override
			protected void updateItem(ChoiceItem item, boolean empty) {
				super.updateItem(item, empty);
				if (!empty && item != null) {
					setText(item.toString());
					setStyle("-fx-background-color: " + altColor + ";");
				} else {
					setText(null);
					setStyle(null);
				}
			}
		});

		slowModeCombo.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent) {
				// The null check skips the update when the combo has no selection.
				if (slowModeCombo.getValue() != null) {
					slowModeSeconds = slowModeCombo.getValue().getId();
				}
			}
		});
		// The initial selection is looked up by id in SLOW_MODE_OPTIONS, so a stored 60 selects
		// the "60" entry.
		slowModeCombo.setValue(ChoiceItem.findById(slowModeSeconds, SLOW_MODE_OPTIONS));
		slowModeCombo.getItems().addAll(SLOW_MODE_OPTIONS);
		userValuePane.getChildren().add(slowModeCombo);
		outerBox.getChildren().add(userValuePane);

		HBox.setMargin(titleLabel, new Insets(marginTop, 0.0D, marginBottom, 0.0D));
		HBox.setMargin(userValuePane, new Insets(marginTop, 0.0D, marginBottom, 0.0D));
		return outerBox;
	}

	/**
	 * Has no range check, so values outside SLOW_MODE_OPTIONS are accepted; the new value is used
	 * by the next execute and by rows built afterwards.
	 */
	public void setSlowModeSeconds(int sec){
		slowModeSeconds = sec;
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		return buildRow(w, marginTop, marginBottom, r, extra);
	}

}
