/*
 * Defines an action that sets the colour temperature of a Hue light, room or zone, and builds the
 * row of controls that configures it. buildControls lays out bridge, type and light combo boxes
 * and a kelvin spinner. Their handlers write the chosen bridge IP, type code, light name and id,
 * and temperature into the action's fields. toJson and loadJson save and restore those same
 * fields, and execute reads them to send a mired value to the bridge. populateLights and
 * selectLight both read bridgeIp and the type, so the handlers store those before refilling the
 * light list or resolving a name.
 */
package app.hue.action;

import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes;
import app.core.ui.NumericSpinner;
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

public class HueColorTempAction2 extends Action2
{
	/**
	 * Filled once by the static block with the codes 0, 1, 4 and 5, and shared by every instance.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

	String lightName = "";
	/**
	 * Resolved from lightName by selectLight and sent as part of the request URL, so it must match
	 * the id of a resource of the kind given by lightType.
	 */
	String lightId = "";
	/**
	 * The colour temperature in kelvin; it is saved under the brightness key and shown with a
	 * percent sign.
	 */
	private int colorTemp = 3000;
	/**
	 * An empty value makes execute fall back to the first known bridge and makes populateLights
	 * leave the light list empty.
	 */
	private String bridgeIp = "";
	// 1 = light, 2 = room, 3 = zone
	int lightType = 1;

	ComboBox<String> bridgeCombo;
	ComboBox<String> typeCombo;
	ComboBox<String> lightCombo;
	private NumericSpinner colorTempSlider;

	static
	{
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public HueColorTempAction2()
	{
		this.setProperty("link_ref", "hue-set-color-temp");
	}

	@Override
	public void execute(StringMap params)
	{
		// A stored IP that no longer matches a bridge falls back to the first bridge, so an action
		// keeps working when only one bridge is connected.
		Bridge bridge = BridgeManager.findBridge(this.bridgeIp);
		if (bridge == null) bridge = BridgeManager.firstBridge();
		if (bridge == null)
		{
			Logger.getInstance().logError("Philips Hue", "Could not retrieve bridge for given IP, please connect a Philip Hue Bridge to Touch Portal or recreate the action and try again");
		}
		else
		{
			// mired = 1,000,000 / colour temperature in kelvin
			JSONObject data = new JSONObject();
			// Float division then a truncating cast, for example 3000 K gives 333.33 and sends
			// 333, and 6550 K gives 152.67 and sends 152.
			float temp = 1000000f / (float)this.colorTemp;
			// The light or group is switched on in the same request, so the command also works on
			// a light that is off.
			data.put("on", true);
			data.put("ct", (int)temp);

			String url;
			// Rooms and zones both go to the group action URL and single lights to the light state
			// URL; a type outside 1 to 3 builds no URL and sends nothing.
			if (this.lightType == 1)
			{
				url = BridgeManager.lightStateUrl(bridge, this.lightId);
				HttpRequests.httpPutSimple(url, data.toString());
			}
			else if (this.lightType == 2)
			{
				url = BridgeManager.groupActionUrl(bridge, this.lightId);
				HttpRequests.httpPutSimple(url, data.toString());
			}
			else if (this.lightType == 3)
			{
				url = BridgeManager.groupActionUrl(bridge, this.lightId);
				HttpRequests.httpPutSimple(url, data.toString());
			}
		}
	}

	@Override
	public String getType() {
		return "HUE_LIGHT_SET_COLOR_TEMP_ACTION";
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson()
	{
		// The colour temperature goes under the brightness key, and loadJson reads it back from
		// that same key.
		JSONObject json = new JSONObject();
		json.put("KEY_TYPE", "HUE_LIGHT_SET_COLOR_TEMP_ACTION");
		json.put("kIEn", isEnabled());
		json.put("KEY_LIGHT_NAME_VALUE", this.lightName);
		json.put("KEY_BRIGHTNESS_CHANGE_VALUE", this.colorTemp);
		json.put("KEY_LIGHT_ID_VALUE", this.lightId);
		json.put("KEY_LIGHT_SOURCE_TYPE_VALUE", this.lightType);
		json.put("kB", this.bridgeIp);
		return json;
	}

	@Override
	public void loadJson(String json)
	{
		// Each key is read only when present, so a missing key keeps the field's current value,
		// which is the default on a new action.
		JSONObject data = new JSONObject(json);

		if (data.has("KEY_LIGHT_NAME_VALUE")) {
			this.lightName = data.getString("KEY_LIGHT_NAME_VALUE");
		}
		if (data.has("KEY_BRIGHTNESS_CHANGE_VALUE")) {
			this.colorTemp = data.getInt("KEY_BRIGHTNESS_CHANGE_VALUE");
		}
		if (data.has("KEY_LIGHT_ID_VALUE")) {
			this.lightId = data.getString("KEY_LIGHT_ID_VALUE");
		}
		if (data.has("KEY_LIGHT_SOURCE_TYPE_VALUE")) {
			this.lightType = data.getInt("KEY_LIGHT_SOURCE_TYPE_VALUE");
		}
		if (data.has("kB")) {
			this.bridgeIp = data.getString("kB");
		}

		// optBoolean returns true when the value cannot be read as a boolean, so a malformed flag
		// leaves the action enabled.
		if (data.has("kIEn")) setEnabled(data.optBoolean("kIEn", true));
	}

	@Override
	public String getLegacyName() {
		// Yields for example "[<title>] Kitchen with 4500%", combining the type-specific title
		// with the name and temperature.
		return "[" + getTitle() + "] " + getName2();
	}

	public void setBridgeIp(String bridgeIp) {
		this.bridgeIp = bridgeIp;
	}

	public void setColorTemp(int colorTemp) {
		this.colorTemp = colorTemp;
	}

	@Override
	public String getTitle()
	{
		// Each known type joins the shared localized prefix with that type's label; any other code
		// falls through to the fixed English text below.
		if (this.lightType == 1) return Messages.getMessage("Action.Hue_set_color_temperature_prefix") + " " + Messages.getMessage("Option.Hue_type_light");
		if (this.lightType == 2) return Messages.getMessage("Action.Hue_set_color_temperature_prefix") + " " + Messages.getMessage("Option.Hue_type_room");
		if (this.lightType == 3) return Messages.getMessage("Action.Hue_set_color_temperature_prefix") + " " + Messages.getMessage("Option.Hue_type_zone");
		return "Set Color Temperature for";
	}

	@Override
	public String getName2() {
		return this.lightName + " with " + this.colorTemp + "%";
	}

	@Override
	public Color getColor() {
		return ThemeSchemes.ThemeColors.getColor(12);
	}

	@Override
	public Color getAltColor() {
		return ThemeSchemes.ThemeColors.getAltColor(12);
	}

	@Override
	public boolean isEdit() {
		return false;
	}

	/**
	 * Creates new combo boxes and a new spinner on every call and replaces the field references,
	 * so handlers and populate methods always act on the most recently built row.
	 */
	public HBox buildControls(int w, int marginTop, int marginBottom, int r, int extra)
	{
		String color = Colors.fromFxColor(getColor());
		String altColor = Colors.fromFxColor(getAltColor());

		HBox pane = new HBox(0.0D);
		Label lablTitle = new Label(getTitle());
		// Only the title label takes r and extra as its left radii, rounding the left end of the
		// row; the spinner pane rounds the right end.
		lablTitle.setStyle("-fx-background-color: " + color + ";-fx-background-radius: " + r + " 0 0 " + extra + "; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");

		pane.getChildren().add(lablTitle);
		StackPane stackBridgeSelect = new StackPane();
		stackBridgeSelect.setStyle("-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");
		this.bridgeCombo = new ComboBox();
		this.bridgeCombo.setStyle("-fx-background-color: " + altColor + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-padding: 0 0 0 10;-fx-font-size: 13px;");
		this.bridgeCombo.setCellFactory(param -> new BridgeOptionCell(this, altColor));
		// The button cell shows the selected bridge IP with the bridge icon and sets no
		// background, unlike the list cells.
		this.bridgeCombo.setButtonCell(new BridgeSelectedCell(this));
		this.bridgeCombo.setOnAction(new BridgeChoiceHandler(this));
		this.bridgeCombo.setValue(this.bridgeIp);
		stackBridgeSelect.getChildren().add(this.bridgeCombo);
		pane.getChildren().add(stackBridgeSelect);

		StackPane stackTypeSelect = new StackPane();
		stackTypeSelect.setStyle("-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");
		this.typeCombo = new ComboBox();
		this.typeCombo.setStyle("-fx-background-color: " + altColor + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
		this.typeCombo.setCellFactory(param -> new TypeOptionCell(this, altColor));
		this.typeCombo.setOnAction(new TypeChoiceHandler(this));
		this.typeCombo.getItems().add(Messages.getMessage("Option.Hue_type_light"));
		this.typeCombo.getItems().add(Messages.getMessage("Option.Hue_type_room"));
		this.typeCombo.getItems().add(Messages.getMessage("Option.Hue_type_zone"));
		this.typeCombo.setValue(HueResource.typeLabel(this.lightType));
		// If HueResource.typeLabel gives null or an empty string for the stored code, the box
		// shows the light label instead.
		if ((this.typeCombo.getValue() == null) || (this.typeCombo.getValue().isEmpty())) this.typeCombo.setValue(Messages.getMessage("Option.Hue_type_light"));
		stackTypeSelect.getChildren().add(this.typeCombo);
		pane.getChildren().add(stackTypeSelect);

		StackPane stackLightSelect = new StackPane();
		stackLightSelect.setStyle("-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");
		this.lightCombo = new ComboBox();
		this.lightCombo.setStyle("-fx-background-color: " + altColor + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
		this.lightCombo.setCellFactory(param -> new LightOptionCell(this, altColor));
		this.lightCombo.setOnAction(new LightChoiceHandler(this));
		this.lightCombo.setValue(this.lightName);
		stackLightSelect.getChildren().add(this.lightCombo);
		pane.getChildren().add(stackLightSelect);

		StackPane pane2 = new StackPane();
		pane2.setStyle("-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 5 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");
		this.colorTempSlider = new NumericSpinner();
		// The spinner covers 2700 to 6550 K in steps of 50, so values set through the editor stay
		// in that range, while loadJson and setColorTemp accept any int.
		this.colorTempSlider.setMin(2700.0D);
		this.colorTempSlider.setMax(6550.0D);
		this.colorTempSlider.setStep(50.0D);
		this.colorTempSlider.setFieldWidth(50);
		// Each spinner change is cast to int and stored right away, so the action holds the shown
		// value without a separate save step.
		this.colorTempSlider.setValueListener((newValue, oldValue) -> HueColorTempAction2.this.setColorTemp((int) newValue));
		this.colorTempSlider.setColors(altColor, color);
		this.colorTempSlider.setValue((double) this.colorTemp);
		pane2.getChildren().add(this.colorTempSlider);
		pane.getChildren().add(pane2);

		HBox.setMargin(lablTitle, new Insets(marginTop, 0D, marginBottom, 0D));
		HBox.setMargin(stackBridgeSelect, new Insets(marginTop, 0D, marginBottom, 0D));
		HBox.setMargin(stackTypeSelect, new Insets(marginTop, 0D, marginBottom, 0D));
		HBox.setMargin(stackLightSelect, new Insets(marginTop, 0D, marginBottom, 0D));
		HBox.setMargin(pane2, new Insets(marginTop, 0D, marginBottom, 0D));

		// Bridges are filled before lights because populateBridges may store the first bridge's
		// IP, which populateLights needs when bridgeIp was empty.
		populateBridges();
		populateLights();
		return pane;
	}

	private void populateBridges()
	{
		// Clearing first keeps repeated calls from listing an IP twice.
		this.bridgeCombo.getItems().clear();
		for (Bridge bridge : BridgeManager.bridges) {
			this.bridgeCombo.getItems().add(bridge.getIp());
		}
		// Only a blank selection is replaced; with no bridges connected the value and bridgeIp
		// stay as they were.
		if (((this.bridgeCombo.getValue() == null) || (this.bridgeCombo.getValue().isEmpty())) && (this.bridgeCombo.getItems().size() > 0))
		{
			this.bridgeCombo.setValue(this.bridgeCombo.getItems().get(0));
			setBridgeIp(this.bridgeCombo.getItems().get(0));
		}
	}

	final void populateLights()
	{
		// The list is cleared before any early return, so a missing bridge or an unknown type
		// leaves it empty rather than showing names of the previous bridge or type.
		this.lightCombo.getItems().clear();
		if (this.bridgeIp.isEmpty()) return;
		Bridge bridge = BridgeManager.findBridge(this.bridgeIp);
		if (bridge == null) bridge = BridgeManager.firstBridge();
		if (bridge == null) return;
		switch (this.lightType)
		{
		case 1:
			for (HueResource resource : bridge.getLights()) {
				this.lightCombo.getItems().add(resource.name);
			}
			break;
		case 2:
			for (HueResource resource : bridge.getRooms()) {
				this.lightCombo.getItems().add(resource.name);
			}
			break;
		case 3:
			for (HueResource resource : bridge.getZones()) {
				this.lightCombo.getItems().add(resource.name);
			}
			break;
		default:
			break;
		}
	}

	/** Selects the light id/type for a given name in the currently displayed bridge resources. */
	void selectLight(String group)
	{
		// Uses the same bridge fallback as execute, so names resolve against the bridge that will
		// receive the request.
		Bridge bridge = BridgeManager.findBridge(this.bridgeIp);
		if (bridge == null) bridge = BridgeManager.firstBridge();
		if (bridge == null) return;
		// The kind searched is chosen from the type box's label, compared without regard to case,
		// not from lightType; a match then sets lightType to that kind.
		if ((this.typeCombo.getValue()).equalsIgnoreCase(Messages.getMessage("Option.Hue_type_light")))
		{
			for (HueResource resource : bridge.getLights())
			{
				// Names match without regard to case and the first match wins, so of two resources
				// with the same name only the first id is used; with no match lightId and
				// lightType stay unchanged.
				if (resource.name.equalsIgnoreCase(group))
				{
					this.lightId = resource.id;
					this.lightType = 1;
					break;
				}
			}
		}
		else if ((this.typeCombo.getValue()).equalsIgnoreCase(Messages.getMessage("Option.Hue_type_room")))
		{
			for (HueResource resource : bridge.getRooms())
			{
				if (resource.name.equalsIgnoreCase(group))
				{
					this.lightId = resource.id;
					this.lightType = 2;
					break;
				}
			}
		}
		else if ((this.typeCombo.getValue()).equalsIgnoreCase(Messages.getMessage("Option.Hue_type_zone")))
		{
			for (HueResource resource : bridge.getZones())
			{
				if (resource.name.equalsIgnoreCase(group))
				{
					this.lightId = resource.id;
					this.lightType = 3;
					break;
				}
			}
		}
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra)
	{
		// The label pane for this action is the full editable control row.
		return buildControls(w, marginTop, marginBottom, r, extra);
	}

	static class BridgeOptionCell extends ListCell<String>
	{
		final HueColorTempAction2 outer;

		private final String color;

		BridgeOptionCell(HueColorTempAction2 action, String color) {
			super();
			this.outer = action;
			this.color = color;
		}

		@Override
		protected void updateItem(String item, boolean empty)
		{
			super.updateItem(item, empty);
			// Cells are reused as the list scrolls, so an empty cell must drop the text and style
			// left from its previous item.
			if ((empty) || (item == null))
			{
				setText(null);
				setStyle(null);
				return;
			}
			setText(item);
			// A new ImageView is made for each update because a JavaFX node can have only one
			// parent at a time.
			setGraphic(new ImageView(BridgeManager.bridgeImage));
			setStyle("-fx-background-color: " + this.color + ";");
		}
	}

	static class BridgeSelectedCell extends ListCell<String>
	{
		final HueColorTempAction2 outer;

		BridgeSelectedCell(HueColorTempAction2 action) {
			this.outer = action;
		}

		@Override
		protected void updateItem(String item, boolean empty)
		{
			super.updateItem(item, empty);
			if ((empty) || (item == null))
			{
				setText(null);
				setStyle(null);
				return;
			}
			setText(item);
			setGraphic(new ImageView(BridgeManager.bridgeImage));
		}
	}

	static class BridgeChoiceHandler implements EventHandler<ActionEvent>
	{
		final HueColorTempAction2 outer;

		BridgeChoiceHandler(HueColorTempAction2 action) {
			this.outer = action;
		}

		@Override
		public void handle(ActionEvent event) {
			// The new IP is stored before refilling so populateLights reads the newly chosen
			// bridge; lightId is left as it was.
			outer.setBridgeIp((String) outer.bridgeCombo.getValue());
			outer.populateLights();
		}
	}

	static class TypeOptionCell extends ListCell<String>
	{

		final HueColorTempAction2 outer;

		private final String color;

		TypeOptionCell(HueColorTempAction2 action, String color) {
			super();
			this.outer = action;
			this.color = color;
		}

		@Override
		protected void updateItem(String item, boolean empty)
		{
			super.updateItem(item, empty);
			if ((empty) || (item == null))
			{
				setText(null);
				setStyle(null);
				return;
			}
			setText(item);
			// Each option row takes the alternate theme colour passed in when the cell factory was
			// set.
			setStyle("-fx-background-color: " + this.color + ";");
		}
	}

	static class TypeChoiceHandler implements EventHandler<ActionEvent>
	{
		final HueColorTempAction2 outer;

		TypeChoiceHandler(HueColorTempAction2 action) {
			this.outer = action;
		}

		@Override
		public void handle(ActionEvent event) {
			// A new type clears lightId, so an id of the old type is not sent until a new light is chosen.
			int type = HueResource.typeCode((String) outer.typeCombo.getValue());
			if (type != outer.lightType) outer.lightId = "";
			// The type is stored before populateLights so the list refills from the lights, rooms
			// or zones of the newly chosen kind.
			outer.lightType = type;
			outer.populateLights();
		}
	}

	static class LightOptionCell extends ListCell<String>
	{

		final HueColorTempAction2 outer;

		private final String color;

		LightOptionCell(HueColorTempAction2 action, String color) {
			super();
			this.outer = action;
			this.color = color;
		}

		@Override
		protected void updateItem(String item, boolean empty)
		{
			super.updateItem(item, empty);
			if ((empty) || (item == null))
			{
				setText(null);
				setStyle(null);
				return;
			}
			setText(item);
			setStyle("-fx-background-color: " + this.color + ";");
		}
	}

	/**
	 * Stores the chosen light, room or zone name and resolves it to its id.
	 */
	static class LightChoiceHandler implements EventHandler<ActionEvent>
	{
		final HueColorTempAction2 outer;

		LightChoiceHandler(HueColorTempAction2 action) {
			this.outer = action;
		}

		@Override
		public void handle(ActionEvent event) {
			// The name is stored even when selectLight finds no match, so the name in getName2 can
			// then differ from the resource that lightId points to.
			outer.lightName = (String) outer.lightCombo.getValue();
			outer.selectLight(outer.lightName);
		}
	}
}
