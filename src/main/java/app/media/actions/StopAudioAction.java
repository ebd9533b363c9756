/*
 * Defines an action with no settings that, when executed, stops audio. It saves and restores only
 * its enabled flag, using a small JSON object whose type tag matches getType. Its label pane is a
 * single rounded badge tinted with theme color index 11.
 */
package app.media.actions;

import app.core.actions.Action2;
import app.core.audio.AudioPlayer;
import app.core.model4.StringMap;
import app.core.theme.ThemeColors;
import app.frames.Messages;
import app.model2.StopAudioEvent;
import app.util.Colors;
import app.util.EventBusHolder;

import java.awt.Color;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

/**
 * Action that stops all audio: it posts a StopAudioEvent on the event bus and also stops the
 * player directly, so listeners and the player both see the stop.
 */
public class StopAudioAction extends Action2 {
	/**
	 * Holds the codes 0, 1, 4 and 5, added once when the class loads and shared by every instance.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	public StopAudioAction() {
		// Only link_ref is set as a property; the title, name, colors and type come from the
		// overridden getters below.
		setProperty("link_ref", "media_stop_all_audio");
	}

	@Override
	public void execute(StringMap f) {
		// The event is posted before the direct stop call, and the argument map f is not read.
		EventBusHolder.getBus().post(new StopAudioEvent());
		// a null id stops every playing audio
		AudioPlayer.getInstance().stop(null);

	}
	@Override
	public String toJsonString() {
		return toJson().toString();
	}
	
	
	@Override
	public JSONObject toJson() {
		JSONObject js = new JSONObject();
		// KEY_TYPE carries the same string that getType returns, so the saved type and the runtime
		// type agree.
		js.put("KEY_TYPE", "OBS_STOP_AUDIO_ACTION");
		js.put("kIEn", isEnabled());
		return js;
	}

	@Override
	public void loadJson(String json) {
		// org.json throws a JSONException here if the text is not a JSON object.
		JSONObject js = new JSONObject(json);
		
		// The has check keeps the current enabled state when the key is absent. The true fallback
		// of optBoolean applies only when the key exists but holds something other than a boolean.
		if(js.has("kIEn")) {
			this.setEnabled(js.optBoolean("kIEn",true));
		}
	}

	@Override
	public String getLegacyName() {
		// Yields "[Stop Audio] Stop all playing audio".
		return "["+getTitle()+"] "+getName2();
	}

	@Override
	public String getTitle() {
		return "Stop Audio";
	}

	@Override
	public String getName2() {
		return "Stop all playing audio";
	}
	
	@Override
	public Color getColor() {
		return ThemeColors.getColor(11);
	}
	@Override
	public Color getAltColor() {
		return ThemeColors.getAltColor(11);
	}
	
	@Override
	public boolean isEdit() {
		return false;
	}
	
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		return buildDescriptionBox(w, marginTop, marginBottom, r, extra);
	}
	
	public HBox buildDescriptionBox(int w, int marginTop, int marginBottom, int r, int extra) {
		String color = Colors.fromFxColor(getColor());
		Colors.fromFxColor(getAltColor());
		HBox box = new HBox(0);
		Label nameText = new Label(Messages.getMessage("StopAudioAction.action_description"));
		// The badge takes the resolved theme color as its background, with white text and a fixed
		// 36px height; w, r and extra are not used.
		nameText.setStyle("-fx-background-color: "+color+";-fx-background-radius: 10 10 10 10; -fx-pref-height: 36px;-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;");
		box.getChildren().add(nameText);
		HBox.setMargin(nameText, new Insets(marginTop, 0, marginBottom, 0));
		return box;
	}

	@Override
	public String getType() {
		return "OBS_STOP_AUDIO_ACTION";
	}
	

	
	
}
