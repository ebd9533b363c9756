/*
 * An editable action that sends a Hue bridge an "alert" state of "none" or "select" for one light,
 * room or zone. buildRow creates four combo boxes (bridge, source type, name, state), and their
 * handlers write straight into the fields bridgeIp, sourceType, lightName, lightId and lightState.
 * toJson and loadJson persist those same fields, and execute reads them to choose the bridge and
 * URL for an HTTP PUT. buildRow must run before refreshLightItems or selectLight, since both use
 * the combo box fields it assigns.
 */
package app.hue.action;

import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes;
import app.frames.Messages;
import app.hue.Bridge;
import app.hue.BridgeManager;
import app.hue.HueResource;
import app.util.Colors;
import app.util.HttpRequests;

import java.awt.Color;
import java.util.HashSet;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class HueAlertAction extends Action2
{
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	String lightName = "";
	/**
	 * Bridge id of the chosen light, room or zone. It stays empty after a type change until a name
	 * is matched in selectLight.
	 */
	private String lightId = "";
	/**
	 * Compared case-insensitively with "none" only, so any other text, such as "Active", means the
	 * "select" alert.
	 */
	private String lightState = "None";
	/**
	 * An empty or unknown address is not an error: execute, refreshLightItems and selectLight fall
	 * back to BridgeManager.firstBridge().
	 */
	String bridgeIp = "";

	// 1 = light, 2 = room, 3 = zone
	int sourceType = 1;

	/**
	 * These are null until buildRow assigns them, and refreshLightItems and selectLight
	 * dereference them without a check.
	 */
	ComboBox<String> bridgeBox;
	ComboBox<String> typeBox;
	ComboBox<String> lightBox;
	ComboBox<String> stateBox;

	static
	{
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public HueAlertAction()
	{
		this.setProperty("link_ref", "hue-set-alert");
	}

	@Override
	public void execute(StringMap map)
	{
		// The saved address is preferred, with the first known bridge as fallback, so the action
		// still runs after the bridge list changes. It gives up only when no bridge exists at all.
		Bridge bridge = BridgeManager.findBridge(bridgeIp);
		if (bridge == null)
		{
			bridge = BridgeManager.firstBridge();
		}
		if (bridge == null)
		{
			Logger.getInstance().logError("Philips Hue", "Could not retrieve bridge for given IP, please connect a Philip Hue Bridge to Touch Portal or recreate the action and try again");
			return;
		}
		JSONObject obj = new JSONObject();
		// For example, "Active" becomes "select", while "None" or "NONE" becomes "none".
		String alert = lightState.toLowerCase().equalsIgnoreCase("none") ? "none" : "select";
		// A light is addressed through its state URL, while rooms and zones both go through
		// groupActionUrl. A sourceType outside 1 to 3 sends nothing.
		if (sourceType == 1)
		{
			obj.put("alert", alert.toLowerCase());
			HttpRequests.httpPutSimple(BridgeManager.lightStateUrl(bridge, lightId), obj.toString());
		}
		else if (sourceType == 2)
		{
			obj.put("alert", alert.toLowerCase());
			HttpRequests.httpPutSimple(BridgeManager.groupActionUrl(bridge, lightId), obj.toString());
		}
		else if (sourceType == 3)
		{
			obj.put("alert", alert.toLowerCase());
			HttpRequests.httpPutSimple(BridgeManager.groupActionUrl(bridge, lightId), obj.toString());
		}
	}

	@Override
	public String toJsonString()
	{
		return toJson().toString();
	}

	@Override
	public JSONObject toJson()
	{
		// The keys here must match the ones loadJson reads back. Otherwise a saved action reloads
		// with default fields.
		JSONObject obj = new JSONObject();
		obj.put("KEY_TYPE", "HUE_LIGHT_ALERT_ACTION");
		obj.put("kIEn", isEnabled());
		obj.put("KEY_LIGHT_NAME_VALUE", lightName);
		obj.put("KEY_LIGHT_STATE_VALUE", lightState);
		obj.put("KEY_LIGHT_ID_VALUE", lightId);
		obj.put("KEY_LIGHT_SOURCE_TYPE_VALUE", sourceType);
		obj.put("kB", bridgeIp);
		return obj;
	}

	@Override
	public void loadJson(String json)
	{
		// Each field is overwritten only when its key is present, so missing keys keep the
		// defaults: empty strings, "None", and source type 1.
		JSONObject obj = new JSONObject(json);
		if (obj.has("KEY_LIGHT_NAME_VALUE")) lightName = obj.getString("KEY_LIGHT_NAME_VALUE");
		if (obj.has("KEY_LIGHT_STATE_VALUE")) lightState = obj.getString("KEY_LIGHT_STATE_VALUE");
		if (obj.has("KEY_LIGHT_ID_VALUE")) lightId = obj.getString("KEY_LIGHT_ID_VALUE");
		if (obj.has("KEY_LIGHT_SOURCE_TYPE_VALUE")) sourceType = obj.getInt("KEY_LIGHT_SOURCE_TYPE_VALUE");
		if (obj.has("kB")) bridgeIp = obj.getString("kB");
		// If "kIEn" is present but not a boolean, optBoolean yields true. If it is absent, the
		// enabled flag is left as it was.
		if (obj.has("kIEn")) this.setEnabled(obj.optBoolean("kIEn", true));
	}

	@Override
	public String getLegacyName()
	{
		// Combines the type-specific title with getName2, for example "[<alert prefix> <light
		// label>] Desk to  Active".
		return "[" + getTitle() + "] " + getName2();
	}

	public void setBridgeIp(String bridgeIp)
	{
		this.bridgeIp = bridgeIp;
	}

	public String getLightState()
	{
		return lightState;
	}

	public void setLightState(String lightState)
	{
		this.lightState = lightState;
	}

	@Override
	public String getTitle()
	{
		if (sourceType == 1)
			return Messages.getMessage("Action.Hue_alert_prefix") + " " + Messages.getMessage("Option.Hue_type_light");
		else if (sourceType == 2)
			return Messages.getMessage("Action.Hue_alert_prefix") + " " + Messages.getMessage("Option.Hue_type_room");
		else if (sourceType == 3)
			return Messages.getMessage("Action.Hue_alert_prefix") + " " + Messages.getMessage("Option.Hue_type_zone");
		// Reached only for a sourceType outside 1 to 3, such as a value loaded from JSON.
		return "Set Alert";
	}

	@Override
	public String getName2()
	{
		// The state text starts with a space, so the result has two spaces after "to". For
		// example, lightName "Desk" with state "None" gives "Desk to  None".
		String state = " Active";
		if (lightState.equalsIgnoreCase("none"))
		{
			state = " None";
		}
		return lightName + " to " + state;
	}

	@Override
	public Color getColor()
	{
		return ThemeSchemes.activeScheme.getColor(12);
	}

	@Override
	public Color getAltColor()
	{
		return ThemeSchemes.activeScheme.getAltColor(12);
	}

	@Override
	public boolean isEdit()
	{
		return true;
	}

	/**
	 * r and extra round the top-left and bottom-left corners of the title label. The last pane
	 * rounds the right end, and the panes between have square corners, so the five parts read as
	 * one continuous row.
	 */
	public HBox buildRow(int w, int marginTop, int marginBottom, int r, int extra)
	{
		String themeColor = Colors.fromFxColor(getColor());
		String altColor = Colors.fromFxColor(getAltColor());
		HBox ret = new HBox(0.0);

		Label mainLabel = new Label(getTitle());
		mainLabel.setStyle("-fx-background-color: " + themeColor + ";-fx-background-radius: " + r + " 0 0 " + extra + "; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
		ret.getChildren().add(mainLabel);

		StackPane bridgeSelectionPane = new StackPane();
		bridgeSelectionPane.setStyle("-fx-background-color: " + themeColor + ";" +
			"\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");
		bridgeBox = new ComboBox<>();
		bridgeBox.setStyle("-fx-background-color: " + altColor + ";" +
			"-fx-background-radius: 10 10 10 10;" +
			"-fx-border-width: 0px;" +
			"-fx-text-fill: #ffffff;" +
			"-fx-padding: 0 0 0 10;" +
			"-fx-font-size: 13px;");

		bridgeBox.setCellFactory(lv -> new ListCell<>()
			{
				@Override
				protected void updateItem(String item, boolean empty)
				{
					super.updateItem(item, empty);
					if (empty || item == null)
					{
						setText(null);
						setStyle(null);
					}
					else
					{
						setText(item);
						// Each bridge entry shows the shared bridge image next to its address. The
						// button cell below does the same for the selected entry.
						setGraphic(new ImageView(BridgeManager.bridgeImage));
						setStyle("-fx-background-color: " + altColor + ";");
					}
				}
			});

		bridgeBox.setButtonCell(new ListCell<>()
			{
				@Override
				protected void updateItem(String item, boolean empty)
				{
					super.updateItem(item, empty);
					if (empty || item == null)
					{
						setText(null);
						setStyle(null);
					}
					else
					{
						setText(item);
						setGraphic(new ImageView(BridgeManager.bridgeImage));
					}
				}
			});

		bridgeBox.setOnAction(new EventHandler<>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				// Picking a bridge reloads the name list from that bridge, because lights, rooms
				// and zones are per bridge.
				bridgeIp = bridgeBox.getValue();
				refreshLightItems();
			}
		}
		);
		// The saved address is set before the list is filled. refreshBridgeItems later keeps it,
		// or replaces an empty value with the first bridge.
		bridgeBox.setValue(bridgeIp);
		bridgeSelectionPane.getChildren().add(bridgeBox);
		ret.getChildren().add(bridgeSelectionPane);

		StackPane hueSourceTypePane = new StackPane();
		hueSourceTypePane.setStyle("-fx-background-color: " + themeColor + ";" +
			"\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");
		typeBox = new ComboBox<>();
		typeBox.setStyle("-fx-background-color: " + altColor + ";" +
			"-fx-background-radius: 10 10 10 10;" +
			"-fx-border-width: 0px;" +
			"-fx-text-fill: #ffffff;" +
			"-fx-font-size: 13px;");
		typeBox.setCellFactory(lv -> new ListCell<>()
			{
				@Override
				protected void updateItem(String item, boolean empty)
				{
					super.updateItem(item, empty);
					if (empty || item == null)
					{
						setText(null);
						setStyle(null);
					}
					else
					{
						setText(item);
						setStyle("-fx-background-color: " + altColor + ";");
					}
				}
			}
		);
		typeBox.setOnAction(new EventHandler<>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				// Changing the type refills the name list and clears lightId until a new name is
				// picked.
				int type = HueResource.typeCode(typeBox.getValue());
				if (type != sourceType) lightId = "";
				sourceType = type;
				refreshLightItems();
			}
		}
		);
		typeBox.getItems().add(Messages.getMessage("Option.Hue_type_light"));
		typeBox.getItems().add(Messages.getMessage("Option.Hue_type_room"));
		typeBox.getItems().add(Messages.getMessage("Option.Hue_type_zone"));
		// typeLabel turns the stored code back into its display label. A null or empty result
		// falls back to the light label, so typeBox always starts with a value.
		typeBox.setValue(HueResource.typeLabel(sourceType));
		if ((typeBox.getValue() == null || typeBox.getValue().isEmpty()))
		{
			typeBox.setValue(Messages.getMessage("Option.Hue_type_light"));
		}

		hueSourceTypePane.getChildren().add(typeBox);
		ret.getChildren().add(hueSourceTypePane);

		StackPane hueNamePane = new StackPane();
		hueNamePane.setStyle("-fx-background-color: " + themeColor + ";" +
			"\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");
		lightBox = new ComboBox<>();
		lightBox.setStyle("-fx-background-color: " + altColor + ";" +
			"-fx-background-radius: 10 10 10 10;" +
			"-fx-border-width: 0px;" +
			"-fx-text-fill: #ffffff;" +
			"-fx-font-size: 13px;");
		lightBox.setCellFactory(lv -> new ListCell<>()
			{
				@Override
				protected void updateItem(String item, boolean empty)
				{
					super.updateItem(item, empty);
					if (empty || item == null)
					{
						setText(null);
						setStyle(null);
					}
					else
					{
						setText(item);
						setStyle("-fx-background-color: " + altColor + ";");
					}
				}
			}
		);

		lightBox.setOnAction(new EventHandler<>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				selectLight(lightBox.getValue());
			}
		}
		);
		// Shows the saved name even before refreshLightItems fills the list, so a reopened action
		// keeps displaying its target.
		lightBox.setValue(lightName);
		hueNamePane.getChildren().add(lightBox);
		ret.getChildren().add(hueNamePane);

		StackPane hueColorTypePane = new StackPane();
		hueColorTypePane.setStyle("-fx-background-color: " + themeColor + ";" +
			"\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");
		stateBox = new ComboBox<>();
		stateBox.setStyle("-fx-background-color: " + altColor + ";" +
			"-fx-background-radius: 10 10 10 10;" +
			"-fx-border-width: 0px;" +
			"-fx-text-fill: #ffffff;" +
			"-fx-font-size: 13px;");

		stateBox.setCellFactory(lv -> new ListCell<>()
			{
				@Override
				protected void updateItem(String item, boolean empty)
				{
					super.updateItem(item, empty);
					if (empty || item == null)
					{
						setText(null);
						setStyle(null);
					}
					else
					{
						setText(item);
						setStyle("-fx-background-color: " + altColor + ";");
					}
				}
			}
		);

		stateBox.setOnAction(new EventHandler<>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				// The state is stored as the displayed text, "None" or "Active", and execute maps
				// it to the alert value.
				setLightState(stateBox.getValue());
			}
		}
		);

		// The options are fixed. A saved state that is neither option is still set as the shown
		// value.
		stateBox.getItems().clear();
		stateBox.getItems().add("None");
		stateBox.getItems().add("Active");
		stateBox.setValue(getLightState());
		hueColorTypePane.getChildren().add(stateBox);
		ret.getChildren().add(hueColorTypePane);

		// Every part gets the same top and bottom margin, so they stay aligned in the HBox.
		HBox.setMargin(mainLabel, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(bridgeSelectionPane, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(hueSourceTypePane, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(hueNamePane, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(hueColorTypePane, new Insets(marginTop, 0, marginBottom, 0));

		// Bridges are filled first, because refreshBridgeItems may set bridgeIp from the first
		// entry, and refreshLightItems returns early while bridgeIp is empty.
		refreshBridgeItems();
		refreshLightItems();

		return ret;
	}

	/**
	 * Rebuilds the address list from BridgeManager.bridges. A current value that is no longer in
	 * the list is kept as it is. Only an empty value is replaced, and only when at least one
	 * bridge exists.
	 */
	private void refreshBridgeItems()
	{
		bridgeBox.getItems().clear();
		for (Bridge bridge : BridgeManager.bridges)
		{
			bridgeBox.getItems().add(bridge.getIp());
		}
		if (bridgeBox.getValue() == null || bridgeBox.getValue().isEmpty())
		{
			if (bridgeBox.getItems().size() > 0)
			{
				bridgeBox.setValue(bridgeBox.getItems().get(0));
				setBridgeIp(bridgeBox.getItems().get(0));
			}
		}
	}

	/**
	 * The list is cleared first, so an empty bridgeIp, a missing bridge or an unknown sourceType
	 * all leave the name list empty rather than stale.
	 */
	void refreshLightItems()
	{
		lightBox.getItems().clear();
		if (bridgeIp.isEmpty()) return;
		Bridge bridge = BridgeManager.findBridge(bridgeIp);
		if (bridge == null)
		{
			bridge = BridgeManager.firstBridge();
		}
		if (bridge == null) return;

		switch (sourceType)
		{
			case 1:
				for (HueResource res : bridge.getLights())
				{
					lightBox.getItems().add(res.name);
				}
				break;
			case 2:
				for (HueResource res : bridge.getRooms())
				{
					lightBox.getItems().add(res.name);
				}
				break;
			case 3:
				for (HueResource res : bridge.getZones())
				{
					lightBox.getItems().add(res.name);
				}
				break;
		}
	}

	/**
	 * Records the shown name at once, then looks up its id in the list that matches typeBox's
	 * label rather than sourceType. If no name matches, lightId keeps its previous value while
	 * lightName changes.
	 */
	private void selectLight(String value)
	{
		lightName = value;
		// As in refreshLightItems, an unknown bridgeIp falls back to the first bridge.
		Bridge bridge = BridgeManager.findBridge(bridgeIp);
		if (bridge == null) bridge = BridgeManager.firstBridge();
		if (bridge == null) return;
		// Labels are compared case-insensitively, with the same localized messages that filled
		// typeBox.
		if (typeBox.getValue().equalsIgnoreCase(Messages.getMessage("Option.Hue_type_light")))
		{
			for (HueResource res : bridge.getLights())
			{
				if (res.name.equalsIgnoreCase(value))
				{
					lightId = res.id;
					// sourceType is set together with lightId, so execute sends to a URL of the
					// same kind as the id it found.
					sourceType = 1;
					return;
				}
			}
		}
		else if (typeBox.getValue().equalsIgnoreCase(Messages.getMessage("Option.Hue_type_room")))
		{
			for (HueResource res : bridge.getRooms())
			{
				if (res.name.equalsIgnoreCase(value))
				{
					lightId = res.id;
					sourceType = 2;
					return;
				}
			}
		}
		else if (typeBox.getValue().equalsIgnoreCase(Messages.getMessage("Option.Hue_type_zone")))
		{
			for (HueResource res : bridge.getZones())
			{
				if (res.name.equalsIgnoreCase(value))
				{
					lightId = res.id;
					sourceType = 3;
					return;
				}
			}
		}
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra)
	{
		// The label pane used by the caller is the same editable row that buildRow creates.
		return buildRow(w, marginTop, marginBottom, r, extra);
	}
}
