/*
 * Switches a Hue light, room or zone on or off by sending a PUT with an {"on": ...} body to a
 * bridge, and builds the row editor that configures this. The configuration is held in bridgeIp,
 * sourceType, lightId, lightName and lightOn; toJson saves these fields and loadJson restores
 * them. createRow builds four combo boxes whose package-level handlers write back into the fields:
 * a bridge or type choice reloads the light box from the bridge, and a state choice sets lightOn.
 * Each bridge lookup falls back to the first known bridge when bridgeIp matches none.
 */
package app.hue.action;

import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.core.theme.ThemeColors;
import app.frames.Messages;
import app.hue.Bridge;
import app.hue.BridgeManager;
import app.hue.HueResource;
import app.util.Colors;
import app.util.HttpRequests;

import java.awt.Color;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class HueLightOnOffAction extends Action2 {

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(2);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	/**
	 * This name is for display only; requests are addressed by lightId.
	 */
	String lightName = "";
	String lightId = "";
	private boolean lightOn = false;
	/**
	 * The IP used to look up the bridge. An empty value makes refreshLightList leave the light box
	 * empty.
	 */
	String bridgeIp = "";
	// 1 = light, 2 = room, 3 = zone
	int sourceType = 1;

	ComboBox<String> bridgeBox;
	ComboBox<String> typeBox;
	ComboBox<String> lightBox;
	ComboBox<String> stateBox;
	public HueLightOnOffAction() {
		setProperty("link_ref", "hue-turn-on-off-light");
	}

	@Override
	public void execute(StringMap variables) {
	    
		// A stale IP still reaches whichever bridge is first. An error is logged only when no
		// bridge is known at all.
		Bridge bridge = BridgeManager.findBridge( bridgeIp );
		if( bridge == null ) { bridge = BridgeManager.firstBridge(); }
		if( bridge == null ) {
			Logger.getInstance().logError( "Philips Hue", "Could not retrieve bridge for given IP, please connect a Philip Hue Bridge to Touch Portal or recreate the action and try again" );
			return;
		}
		// The body comes from lightOn, so lightOn=false sends {"on":false}. A light (1) goes to
		// its state URL; rooms and zones (2 and 3) go to the group action URL with lightId as the
		// group id. Any other sourceType sends nothing.
		JSONObject payload = new JSONObject();
		payload.put( "on", lightOn );
		if( sourceType == 1 ) {
		    HttpRequests.httpPutSimple( BridgeManager.lightStateUrl(bridge, lightId), payload.toString() );
        } else if( sourceType == 2 ) {
		    HttpRequests.httpPutSimple( BridgeManager.groupActionUrl(bridge, lightId), payload.toString() );
        } else if( sourceType == 3 ) {
		    HttpRequests.httpPutSimple( BridgeManager.groupActionUrl(bridge, lightId), payload.toString() );
        }
	}

	

	@Override
	public String getType() {
		return "HUE_LIGHT_ON_OFF_ACTION";
	}

	/**
	 * Does the same lookup and request as execute, but sends the given value instead of lightOn.
	 * onShow uses it to force the target on and onHide to force it off, whatever the saved state
	 * is.
	 */
	private void setLightState( boolean pOn ) {

		Bridge bridge = BridgeManager.findBridge( bridgeIp );
		if( bridge == null ) { bridge = BridgeManager.firstBridge(); }
		if( bridge == null ) {
			Logger.getInstance().logError( "Philips Hue", "Could not retrieve bridge for given IP, please connect a Philip Hue Bridge to Touch Portal or recreate the action and try again" );
			return;
		}
		JSONObject payload = new JSONObject();
		payload.put( "on", pOn );
		if( sourceType == 1 ) {
            HttpRequests.httpPutSimple( BridgeManager.lightStateUrl(bridge, lightId), payload.toString() );
        } else if( sourceType == 2 ) {
            HttpRequests.httpPutSimple( BridgeManager.groupActionUrl(bridge, lightId), payload.toString() );
        } else if( sourceType == 3 ) {
            HttpRequests.httpPutSimple( BridgeManager.groupActionUrl(bridge, lightId), payload.toString() );
        }
	}

	@Override
	public void onShow() {
		setLightState( true );
	}

	@Override
	public void onHide() {
		setLightState( false );
	}

	@Override
	public String toJsonString() {

		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {

		JSONObject obj = new JSONObject();
		// loadJson reads back exactly these keys; kIEn carries the enabled flag and kB the bridge
		// IP.
		obj.put( "KEY_TYPE", "HUE_LIGHT_ON_OFF_ACTION" );
		obj.put( "kIEn", isEnabled() );
		obj.put( "KEY_LIGHT_NAME_VALUE", lightName );
		obj.put( "KEY_LIGHT_STATE_VALUE", lightOn );
		obj.put( "KEY_LIGHT_ID_VALUE", lightId );
		obj.put( "KEY_LIGHT_SOURCE_TYPE_VALUE", sourceType );
		obj.put( "kB", bridgeIp );
		return obj;
	}

	@Override
	public void loadJson(String pData) {

		// Each field changes only when its key is present, so a missing key keeps the current
		// value. A key holding the wrong type makes its getX call throw a JSONException.
		JSONObject obj = new JSONObject(pData);
		if (obj.has("KEY_LIGHT_NAME_VALUE")) {
			lightName = obj.getString("KEY_LIGHT_NAME_VALUE");
		}

		if (obj.has("KEY_LIGHT_STATE_VALUE")) {
			lightOn = obj.getBoolean("KEY_LIGHT_STATE_VALUE");
		}

		if (obj.has("KEY_LIGHT_ID_VALUE")) {
			lightId = obj.getString("KEY_LIGHT_ID_VALUE");
		}

		if (obj.has("KEY_LIGHT_SOURCE_TYPE_VALUE")) {
			sourceType = obj.getInt("KEY_LIGHT_SOURCE_TYPE_VALUE");
		}

		if (obj.has( "kB" )) {
			bridgeIp = obj.getString( "kB" );
		}

		if (obj.has( "kIEn" )) {
			// optBoolean falls back to true when the stored value is not a boolean.
			setEnabled( obj.optBoolean( "kIEn", true ) );
		}
	}

	@Override
	public String getLegacyName() {
		// For example, sourceType 1 with lightName "Desk" and lightOn true gives "[", then the
		// light title, then "] Desk On".
		String typeName = "[" + getTitle() + "] ";
		return typeName + getName2();
	}

	public void setBridgeIp( String pBridgeIp ) {
		bridgeIp = pBridgeIp;
	}

	public boolean isLightOn() {
		return lightOn;
	}

	public void setLightOn(boolean pOn) {
		lightOn = pOn;
	}


	@Override
	public String getTitle() {
		// The title is built from localised messages chosen by sourceType. Any value outside 1 to
		// 3 gets the fixed text "Turn Light".
		if (sourceType == 1) {
			return Messages.getMessage("Action.Hue_onoff_prefix_turn")+ " " + Messages.getMessage("Option.Hue_type_light");
		} else if (sourceType == 2) {
			return Messages.getMessage("Action.Hue_onoff_prefix_turn_room_zone")+ " " + Messages.getMessage("Option.Hue_type_room");
		} else if (sourceType == 3) {
			return Messages.getMessage("Action.Hue_onoff_prefix_turn_room_zone")+ " " + Messages.getMessage("Option.Hue_type_zone");
		}
		return "Turn Light";
	}

	@Override
	public String getName2() {
		String onOff = (lightOn ? " On" : " Off");

		return lightName + onOff;
	}

	@Override
	public Color getColor() {
		return ThemeColors.getColor(12);
	}

	@Override
	public Color getAltColor() {
		return ThemeColors.getAltColor(12);
	}

	@Override
	public boolean isEdit() {
		return false;
	}

	/**
	 * Builds the row from left to right: the category label, then the bridge, type, light and
	 * state boxes, each in its own pane. The radius arguments round only the label's left corners,
	 * and the state pane always rounds the right ones. The boxes are stored in fields, so
	 * refreshLightList and selectLight work only after this has run.
	 */
	public HBox createRow(int w, int marginTop, int marginBottom, int radiusTopLeft, int radiusBottomLeft) {

		String mainColor = Colors.fromFxColor(getColor());
		String altMainColor = Colors.fromFxColor(getAltColor());

		HBox editorRow = new HBox(0);

		// Category
		Label category = new Label(getTitle());
		category.setStyle(
				"-fx-background-color: " + mainColor + ";" +

						"-fx-background-radius: " + radiusTopLeft + " 0 0 " + radiusBottomLeft + "; -fx-pref-height: 36px;" +
						"-fx-padding: 0 0 0 20;" +

						"-fx-text-fill: #ffffff;");

		editorRow.getChildren().add(category);

		// bridge
		StackPane bridgePane = new StackPane();
		bridgePane.setStyle(
				"-fx-background-color: " + mainColor + ";" +
						"\t-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 0 0 0;"
						+ "-fx-text-fill: #ffffff;");

		bridgeBox = new ComboBox<>();
		bridgeBox.setStyle("-fx-background-color: " + altMainColor + ";" +
				"-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;"
				+ "-fx-padding: 0 0 0 10;" + "-fx-font-size: 13px;");

		bridgeBox.setCellFactory(box -> new DeviceCell(this, altMainColor));
		bridgeBox.setButtonCell(new DeviceButtonCell(this));
		bridgeBox.setOnAction(new DeviceSelectHandler(this));

		// The saved IP is shown even if refreshBridgeList later finds no bridge with it.
		bridgeBox.setValue(bridgeIp);

		bridgePane.getChildren().add(bridgeBox);

		editorRow.getChildren().add(bridgePane);

		// Type

		StackPane typePane = new StackPane();
		typePane.setStyle(
				"-fx-background-color: " + mainColor + ";" +
						"\t-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 0 0 0;"
						+ "-fx-text-fill: #ffffff;");

		typeBox = new ComboBox<>();
		typeBox.setStyle("-fx-background-color: " + altMainColor + ";" +
				"-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;"
				+ "-fx-font-size: 13px;");

		typeBox.setCellFactory(box -> new TypeCell(this, altMainColor));
		typeBox.setOnAction(new TypeSelectHandler(this));

		typeBox.getItems().add(Messages.getMessage("Option.Hue_type_light"));
		typeBox.getItems().add(Messages.getMessage("Option.Hue_type_room"));
		typeBox.getItems().add(Messages.getMessage("Option.Hue_type_zone"));

		// Shows the label for the saved sourceType. The next line falls back to the light label
		// when no label comes back, but sourceType itself stays unchanged.
		typeBox.setValue(HueResource.typeLabel(sourceType));

		if( typeBox.getValue() == null || typeBox.getValue().isEmpty() ) { typeBox.setValue( Messages.getMessage( "Option.Hue_type_light" ) ); }

		typePane.getChildren().add(typeBox);

		editorRow.getChildren().add(typePane);


		// Light

		StackPane lightPane = new StackPane();
		lightPane.setStyle(
				"-fx-background-color: " + mainColor + ";" +
						"\t-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 0 0 0;"
						+ "-fx-text-fill: #ffffff;");

		lightBox = new ComboBox<>();
		lightBox.setStyle("-fx-background-color: " + altMainColor + ";" +
				"-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;"
				+ "-fx-font-size: 13px;");

		lightBox.setCellFactory(box -> new LightCell(this, altMainColor));
		lightBox.setOnAction(new LightSelectHandler(this));

		lightBox.setValue(lightName);

		lightPane.getChildren().add(lightBox);

		editorRow.getChildren().add(lightPane);

		// On/Off state
		StackPane statePane = new StackPane();
		statePane.setStyle("-fx-background-color: " + mainColor + ";" + "\t-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 10 10 0;" + "-fx-text-fill: #ffffff;");

		stateBox = new ComboBox<>();
		stateBox.setStyle("-fx-background-color: " + altMainColor + ";" +
				"-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;"
				+ "-fx-font-size: 13px;");

		stateBox.setCellFactory(box -> new StateCell(this, altMainColor));
		stateBox.setOnAction(new StateSelectHandler(this));

		stateBox.getItems().clear();
		stateBox.getItems().add("On");
		stateBox.getItems().add("Off");
		// Preselects the entry that matches the saved lightOn.
		if (isLightOn()) {
			stateBox.setValue("On");
		} else {
			stateBox.setValue("Off");
		}

		statePane.getChildren().add(stateBox);

		editorRow.getChildren().add(statePane);

		HBox.setMargin(category, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(bridgePane, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(typePane, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(lightPane, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(statePane, new Insets(marginTop, 0, marginBottom, 0));

		// The bridge list is filled first because refreshBridgeList may pick the first bridge and
		// set bridgeIp, which refreshLightList then relies on.
		refreshBridgeList();
		refreshLightList();

		return editorRow;
	}

	/**
	 * Refills the bridge box from BridgeManager.bridges. Only when no IP is selected and at least
	 * one bridge exists does it select the first bridge and store it in bridgeIp. A saved IP is
	 * kept even when no listed bridge has it.
	 */
	private void refreshBridgeList() {
		bridgeBox.getItems().clear();

		for( Bridge bridge : BridgeManager.bridges ) {
			bridgeBox.getItems().add( bridge.getIp() );
		}
		if( (bridgeBox.getValue() == null || bridgeBox.getValue().isEmpty()) && bridgeBox.getItems().size() > 0 ) {
			bridgeBox.setValue( bridgeBox.getItems().get( 0 ) );
			setBridgeIp( bridgeBox.getItems().get( 0 ) );
		}
	}

	/**
	 * Clears the box first so that names from an earlier bridge or type never remain. It then adds
	 * light, room or zone names according to sourceType. An empty bridgeIp, no bridge, or a
	 * sourceType outside 1 to 3 leaves the box empty.
	 */
	final void refreshLightList() {
		lightBox.getItems().clear();
		if( bridgeIp.isEmpty() ) { return; }

		Bridge bridge = BridgeManager.findBridge( bridgeIp );
		if( bridge == null ) { bridge = BridgeManager.firstBridge(); }
		if( bridge == null ) { return; }

		switch( sourceType ) {
			case 1:
				for( HueResource light : bridge.getLights() ) { lightBox.getItems().add( light.name ); }
				break;
			case 2:
				for( HueResource room : bridge.getRooms() ) { lightBox.getItems().add( room.name ); }
				break;
			case 3:
				for( HueResource zone : bridge.getZones() ) { lightBox.getItems().add( zone.name ); }
				break;
		}
	}

	/**
	 * Turns a chosen name into its id. The type box label picks the list, and the first name that
	 * matches, ignoring case, sets lightId and sourceType. With no match or no bridge, both stay
	 * unchanged. It reads typeBox, so createRow must have run first.
	 */
	void selectLight(String pLightName) {
		Bridge bridge = BridgeManager.findBridge( bridgeIp );
		if( bridge == null ) { bridge = BridgeManager.firstBridge(); }
		if( bridge == null ) { return; }


		if (typeBox.getValue().equalsIgnoreCase(Messages.getMessage("Option.Hue_type_light"))) {

			for( HueResource light : bridge.getLights() ) {
				if( light.name.equalsIgnoreCase( pLightName ) ) {
					lightId = light.id;
					sourceType = 1;
					return;
				}
			}
		} else if (typeBox.getValue().equalsIgnoreCase(Messages.getMessage("Option.Hue_type_room"))) {

			for( HueResource room : bridge.getRooms() ) {
				if( room.name.equalsIgnoreCase( pLightName ) ) {
					lightId = room.id;
					sourceType = 2;
					return;
				}
			}
		} else if (typeBox.getValue().equalsIgnoreCase(Messages.getMessage("Option.Hue_type_zone"))) {

			for( HueResource zone : bridge.getZones() ) {
				if( zone.name.equalsIgnoreCase( pLightName ) ) {
					lightId = zone.id;
					sourceType = 3;
					return;
				}
			}
		}
	}

	/**
	 * Passes r and extra on as the top-left and bottom-left radii of the category label.
	 */
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r,
								int extra) {

		return createRow(w, marginTop, marginBottom, r, extra);
	}

}
