/*
 * Configures an action that starts or stops a stream on a chosen service by posting a
 * NumberedLabel with the action number and service name to the event bus on the JavaFX thread. The
 * action number is 1 for start, 2 for stop and 3 for toggle, mapped to and from localized labels
 * by actionLabel and actionFromLabel; the service is a plain name string. Both values are saved to
 * JSON and edited in a row with an action combo and a service combo, whose handlers write back
 * into this object.
 */
package app.xsplit.action;

import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes.ThemeColors;
import app.frames.Messages;
import app.util.Colors;
import app.util.EventBusHolder;
import app.value.holder.NumberedLabel;

import java.util.HashSet;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class StreamingAction extends Action2 {
	/**
	 * Same code set, 0, 1, 4 and 5, as the other XSplit actions in this package.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	private int actionType = 1;// start
	private String serviceName = "Twitch";
	
	public StreamingAction() {
		setProperty("link_ref", "xsplit-set-streaming");
	}
	
	@Override
	public void execute(StringMap context) {
		// The fields are read when the runnable runs, not when execute is called, so a change made
		// in between is what gets posted.
		Platform.runLater(() -> {
			EventBusHolder.getBus().post(new NumberedLabel(actionType, serviceName));
		});
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject jo = new JSONObject();
		// "kV" holds the action number and "kB" the service name; loadJson reads the same keys.
		jo.put("KEY_TYPE", "XSPLIT_STREAMING_ACTION");
		jo.put("kIEn", isEnabled());
		jo.put("kV", actionType);
		jo.put("kB", serviceName);
		return jo;
	}

	@Override
	public void loadJson(String data) {
		JSONObject jo = new JSONObject(data);
		// Missing keys keep the current values, so a record without "kB" keeps the default
		// "Twitch".
		if(jo.has("kV"))			 this.actionType = jo.getInt("kV");
		if(jo.has("kB")) this.serviceName= jo.getString("kB");
		if(jo.has("kIEn")) {
			this.setEnabled(jo.optBoolean("kIEn", true));
		}
	}

	@Override
	public String getLegacyName() {
		return "[" + getTitle() + "] " + getName2();
	}

	@Override
	public String getTitle() {
		return "XSplit Streaming";
	}

	@Override
	public String getName2() {
		// With actionType 1 and service YouTube this gives the start label followed by " stream
		// with YouTube"; a number outside 1 to 3 gives a null label, which string concatenation
		// turns into "null".
		return actionLabel(actionType) + " stream with " + this.serviceName;
	}

	@Override
	public java.awt.Color getColor() {
		return ThemeColors.getBaseColor(18);
	}

	@Override
	public java.awt.Color getAltColor() {
		return ThemeColors.getAltColor(18);
	}

	@Override
	public boolean isEdit() {
		return false;
	}

	public void setActionType(int type) {
	    this.actionType = type;
	}
	
	public void setServiceName(String name) {
	    this.serviceName = name;
	}
	
	ComboBox<String> serviceCombo;
	ComboBox<String> actionCombo;
	
	/**
	 * Builds the action combo, the fixed postfix label and the service combo in one row; the first
	 * pane rounds the left end and the last pane rounds the right end.
	 */
	public HBox buildRow(int w, int marginTop, int marginBottom, int r, int extra) {
		final String base = Colors.fromFxColor(getColor());
		final String alt = Colors.fromFxColor(getAltColor());
		HBox root = new HBox(0);
		
		StackPane pane = new StackPane();
		pane.setStyle("-fx-background-color: " + base + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 10 0 0 10;-fx-text-fill: #ffffff;");
		actionCombo = new ComboBox<>();
		actionCombo.setStyle("-fx-background-color: " + alt + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
		actionCombo.setCellFactory(listView -> new ActionListCell(this, alt));
		actionCombo.setOnAction(new ActionSelectionHandler(this));
		// Only start and stop are offered, though actionLabel and actionFromLabel also handle
		// toggle.
		actionCombo.getItems().add(Messages.getMessage("General_start"));
		actionCombo.getItems().add(Messages.getMessage("General_stop"));
		// Selects the label for the stored number; for a number outside 1 to 3 actionLabel yields
		// null and the combo shows no value.
		actionCombo.setValue(actionLabel(actionType));
		pane.getChildren().add(actionCombo);
		root.getChildren().add(pane);

		Label label = new Label(Messages.getMessage("XSplitStreamingAction.postfix"));
		label.setStyle("-fx-background-color: " + base + ";-fx-background-radius: 0 0 0 0; -fx-pref-height: 36px;-fx-padding: 0 0 0 0;-fx-text-fill: #ffffff;");
		root.getChildren().add(label);
		
		StackPane pane1 = new StackPane();
		pane1.setStyle("-fx-background-color: " + base + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");
		serviceCombo = new ComboBox<>();
		serviceCombo.setStyle("-fx-background-color: " + alt + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
		serviceCombo.setCellFactory(listView -> new ServiceListCell(this, alt));
		serviceCombo.setOnAction(new ServiceSelectionHandler(this));
		// Fixed list of service names; the chosen entry is stored verbatim as serviceName.
		serviceCombo.getItems().add("Twitch");
		serviceCombo.getItems().add("YouTube");
		serviceCombo.getItems().add("Facebook");
		serviceCombo.getItems().add("Restream");
		serviceCombo.getItems().add("YouNow");
		serviceCombo.getItems().add("Ustream");
		serviceCombo.getItems().add("GoodGame");
		serviceCombo.getItems().add("Periscope");
		serviceCombo.getItems().add("Custom RTMP");
		
		serviceCombo.setValue(this.serviceName);
		
		pane1.getChildren().add(serviceCombo);
		
		root.getChildren().add(pane1);

		HBox.setMargin(label, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(pane, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(pane1, new Insets(marginTop, 0, marginBottom, 0));
		
		return root;
	};
	
	private String actionLabel(int x) { 
		// Maps a number to a localized label: 1 start, 2 stop, 3 toggle; any other number gives
		// null.
		switch(x) {
		case 1: return Messages.getMessage("General_start"); 
		case 2: return Messages.getMessage("General_stop");
		case 3: return Messages.getMessage("General_toggle");
		default:return null;
		}
	};
	
	public int actionFromLabel(String label) {
		// Inverse of actionLabel, ignoring case; a label that matches none, null included, falls
		// back to 2, so an unknown label becomes stop.
		if(Messages.getMessage("General_start").equalsIgnoreCase(label))	return 1;
		if(Messages.getMessage("General_stop").equalsIgnoreCase(label))		return 2;
		if(Messages.getMessage("General_toggle").equalsIgnoreCase(label))	return 3;
		return 2;
	};

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		return this.buildRow(w, marginTop, marginBottom, r, extra);
	}
}
