/*
 * Matches incoming channel-point redemptions against one stored reward name and lets the user edit
 * that name inline. The name lives in the rewardName field, not in the value map, so toJson and
 * loadJson carry it under "TwId" themselves. runAction compares it with the reward name of an
 * app.twitch.event2.ChannelPointRedeemEvent config. createSettingsBox binds a text field so that
 * typing updates the name, resizes the field and refreshes the link.
 */
package app.twitch.event;

import app.core.actions.Action2;
import app.core.config.Config;
import app.core.connection.ClientConnection;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes;
import app.frames.Messages;
import app.util.Colors;
import app.util.ThreadUtils;

import java.awt.Color;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class ChannelPointRedeemEvent extends Action2{
	
	public ChannelPointRedeemEvent() {
		setProperty("link_ref", "twitch-on-cpr");
	}
	
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer> ();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(3);
	}
	
	private String rewardName = "";
	private TextField rewardNameField;
	
	@Override
	public void execute(StringMap values) {
	}

	@Override
	public int runAction(Config config, Page page, int pageId, int colorIndex, StringMap values, ClientConnection connection) {
		// Returns 1 when the config is a redemption matching the stored name, and 2 for everything
		// else, including other config types.
		if(config instanceof app.twitch.event2.ChannelPointRedeemEvent event) {
			// A stored "*", ignoring surrounding spaces, matches any reward.
			if(getRewardName().trim().equalsIgnoreCase("*")) {
				return 1;
			}
			String redeemedReward = event.getRewardName();
			// Only the stored name is trimmed, and case is ignored, so a stored " Hydrate "
			// matches a redeemed "hydrate" but not " hydrate".
			if(getRewardName().trim().equalsIgnoreCase(redeemedReward)) return 1;
		}
		return 2;
	}

	@Override
	public String getType() {
		return "ON_TWITCH_CHANNEL_POINT_REDEEM_EVENT";
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject o = new JSONObject();
		o.put("KEY_TYPE", "ON_TWITCH_CHANNEL_POINT_REDEEM_EVENT");		
		o.put("TwId", this.rewardName );
		return o;
	}

	@Override
	public void loadJson(String json) {
		JSONObject o = new JSONObject(json);
		// When "TwId" is absent, the current name is kept rather than cleared.
		if(o.has("TwId")) {
			this.rewardName = o.getString("TwId");
		}
	}

	@Override
	public String getLegacyName() {
		return this.getName2();
	}

	@Override
	public String getTitle() {
		return "On Twitch Channel Points redeem event";
	}
	
	@Override
	public String getName2() {
		return "On Channel Point Redeem Event for "+this.getRewardName();
	}

	@Override
	public Color getColor() {
		return ThemeSchemes.ThemeColors.primaryColor(0);
	}

	@Override
	public Color getAltColor() {
		return ThemeSchemes.ThemeColors.secondaryColor(0);
	}

	public String getRewardName() {
		return rewardName;
	}

	public void setRewardName(String rewardName) {
		this.rewardName = rewardName;
	}

	@Override
	public boolean isEdit() {
		return false;
	}

	@Override
	public boolean isEvent() {
		return true;
	}
	
	public HBox createSettingsBox(int w, int marginTop, int marginBottom, int r, int extra) {
		String color = Colors.fromFxColor(this.getColor());
		String altColor = Colors.fromFxColor(this.getAltColor());	
		
		HBox box = new HBox(0);
		Label label = new Label(Messages.getMessage("OnNewChannelPointRedeemEvent.event_text"));
		label.setStyle("-fx-background-color: "+ color+";-fx-background-radius: 10 0 0 0; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
		box.getChildren().add(label);
		
		StackPane p = new StackPane();
		p.setStyle("-fx-background-color: "+ color+";"
				+ "\t-fx-pref-height: 36px;-fx-background-radius: 0 10 0 0;-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;");
		
		rewardNameField = new TextField();
		// suppress the default context menu of the text field
		rewardNameField.addEventFilter(javafx.scene.input.ContextMenuEvent.CONTEXT_MENU_REQUESTED, e-> {
			e.consume();
		}
		);
		rewardNameField.setStyle("-fx-background-color: "+ altColor+";"
				+ "-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;"
				+ "-fx-text-fill: #ffffff;-fx-font-size: 13px;");
		// The old/new check skips updates that change nothing. Each real edit stores the name,
		// refits the field width and calls updateLink, so the link follows the new name.
		rewardNameField.textProperty().addListener((obs,o,n)->{
			if( !o.equals(n) ) {
				setRewardName(n);
				ThreadUtils.resizeToText(rewardNameField);
				updateLink(link);
			}
		});
		// This is set after the listener is attached, so the stored value passes back through
		// setRewardName and resizes the field.
		this.rewardNameField.setText(getRewardName());
		// Resizes once more on a later run of the JavaFX application thread, after the field has
		// been added and laid out.
		Platform.runLater(()->{
			ThreadUtils.resizeToText(rewardNameField);
		});
		
		p.getChildren().add(rewardNameField);
		
		box.getChildren().add(p);
		
		HBox.setMargin(label, new Insets(marginTop,0,marginBottom,0));
		HBox.setMargin(p, new Insets(marginTop,0,marginBottom,0));
		return box;
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		return createSettingsBox(w, marginTop, marginBottom, r, extra);
	}

}
