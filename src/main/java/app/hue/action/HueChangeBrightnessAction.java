/*
 * Sends a relative brightness step to one light, room or zone on a bridge, and builds the row of
 * controls that edits it. The handlers created in buildRow write the shared fields bridgeIp,
 * lightType, lightId, lightName and brightnessChange. execute reads those fields to pick the
 * bridge and URL, and toJson and loadJson save and restore them under fixed keys. buildRow must
 * run before loadLights or selectLight, since both use the combo boxes it creates, and it lists
 * bridges before lights so an empty bridgeIp can be filled with the first bridge.
 */
package app.hue.action;

import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes;
import app.core.log.Logger;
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

public class HueChangeBrightnessAction extends Action2 {

  /**
   * Filled once by the static initializer below and shared by every instance of the class.
   */
  public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
  static {
    IS_ALLOWED_IN.add(0);
    IS_ALLOWED_IN.add(1);
    IS_ALLOWED_IN.add(5);
    IS_ALLOWED_IN.add(4);
  }

  /**
   * Display name of the chosen resource; getName2 shows it and buildRow uses it to preselect
   * lightBox, while execute sends lightId instead.
   */
  String lightName = "";
  /**
   * Bridge-side id of the resource, set by selectLight and cleared when the type changes; execute
   * builds the request URL from it.
   */
  private String lightId = "";
  /**
   * Relative change in percent; the spinner limits it to -40..40, but loadJson accepts any
   * integer.
   */
  private int brightnessChange = 0;
  /**
   * IP used to look up the bridge; empty means none chosen, and a failed lookup falls back to the
   * first known bridge.
   */
  String bridgeIp = "";
  /**
   * Resource kind code, where 1 is a light, 2 a room and 3 a zone, as matched in execute,
   * getTitle, loadLights and selectLight; with any other value execute sends nothing.
   */
  int lightType = 1;

  /**
   * These stay null until buildRow runs, and each later buildRow replaces them, so the loaders act
   * on the most recently built row.
   */
  ComboBox<String> bridgeBox;
  ComboBox<String> typeBox;
  ComboBox<String> lightBox;
  private NumericSpinner slider;

  public HueChangeBrightnessAction() {
    setProperty("link_ref", "hue-change-brightness");
  }

  @Override
  public void execute(StringMap map) {
    // The bridge is resolved by IP with a fallback to the first bridge, so the error is logged and
    // the action stops only when no bridge exists at all.
    Bridge bridge = BridgeManager.findBridge(bridgeIp);
    if (bridge == null) bridge = BridgeManager.firstBridge();
    if (bridge == null) {
      Logger.getInstance().logError("Philips Hue", "Could not retrieve bridge for given IP, please connect a Philip Hue Bridge to Touch Portal or recreate the action and try again");
      return;
    }

    // The percent is scaled to the bridge's 0..254 brightness span and sent as an increment. For
    // 25 this gives 0.25 * 254 = 63.5, cast to 63; for -40 it gives -101.6, truncated toward zero
    // to -101.
    JSONObject obj = new JSONObject();
    float relative = (float) brightnessChange / 100.0f;
    int scaled = (int) (relative * 254);
    obj.put("bri_inc", scaled);

    // Lights go to the light state URL, while rooms and zones share the group action URL with
    // lightId as the group id; the PUT body holds only the bri_inc field.
    if (lightType == 1) HttpRequests.httpPutSimple(BridgeManager.lightStateUrl(bridge, lightId), obj.toString());
    else if (lightType == 2) HttpRequests.httpPutSimple(BridgeManager.groupActionUrl(bridge, lightId), obj.toString());
    else if (lightType == 3) HttpRequests.httpPutSimple(BridgeManager.groupActionUrl(bridge, lightId), obj.toString());
  }

  @Override
  public String getType() {
    return "HUE_LIGHT_CHANGE_BRIGHTNESS_ACTION";
  }

  @Override
  public String toJsonString() {
    return toJson().toString();
  }


  @Override
  public JSONObject toJson() {
    // Writes under the same keys that loadJson reads, so a saved action round-trips; the enabled
    // flag goes under kIEn and the bridge IP under kB.
    JSONObject out = new JSONObject();
    out.put("KEY_TYPE", "HUE_LIGHT_CHANGE_BRIGHTNESS_ACTION");
    out.put("kIEn", isEnabled());
    out.put("KEY_LIGHT_NAME_VALUE", lightName);
    out.put("KEY_BRIGHTNESS_CHANGE_VALUE", brightnessChange);
    out.put("KEY_LIGHT_ID_VALUE", lightId);
    out.put("KEY_LIGHT_SOURCE_TYPE_VALUE", lightType);
    out.put("kB", bridgeIp);
    return out;
  }

  @Override
  public void loadJson(String payload) {
    // Every key is optional, and a missing key leaves the current value, so an older payload keeps
    // the defaults. getString and getInt throw JSONException when a present value has the wrong
    // type, and a kIEn that is not a boolean falls back to enabled.
    JSONObject json = new JSONObject(payload);
    if (json.has("KEY_LIGHT_NAME_VALUE")) lightName = json.getString("KEY_LIGHT_NAME_VALUE");
    if (json.has("KEY_BRIGHTNESS_CHANGE_VALUE")) brightnessChange = json.getInt("KEY_BRIGHTNESS_CHANGE_VALUE");
    if (json.has("KEY_LIGHT_ID_VALUE")) lightId = json.getString("KEY_LIGHT_ID_VALUE");
    if (json.has("KEY_LIGHT_SOURCE_TYPE_VALUE")) lightType = json.getInt("KEY_LIGHT_SOURCE_TYPE_VALUE");
    if (json.has("kB")) bridgeIp = json.getString("kB");
    if (json.has("kIEn")) setEnabled(json.optBoolean("kIEn", true));
  }

  @Override
  public String getLegacyName() {
    // Title in brackets followed by getName2; for example, type 1, name Desk and change 10 give
    // the light title in brackets, then "Desk with 10%".
    return "[" + getTitle() + "] " + getName2();
  }

  public void setBridgeIp(String bridgeIp) {
    this.bridgeIp = bridgeIp;
  }

  public void setBrightnessChange(int newValue) {
    // Called from the spinner listener on every change, and each new value is also printed to
    // standard output.
    System.out.println("Change value: " + newValue);
    brightnessChange = newValue;
  }

  @Override
  public String getTitle() {
    // Joins the localized prefix with the label for the current type; any code other than 1, 2 or
    // 3 falls through to the fixed English text.
    if (lightType == 1) return Messages.getMessage("Action.Hue_change_brightness_prefix") + " " + Messages.getMessage("Option.Hue_type_light");
    else if (lightType == 2) return Messages.getMessage("Action.Hue_change_brightness_prefix") + " " + Messages.getMessage("Option.Hue_type_room");
    else if (lightType == 3) return Messages.getMessage("Action.Hue_change_brightness_prefix") + " " + Messages.getMessage("Option.Hue_type_zone");
    return "Change Brightness for";
  }

  @Override
  public String getName2() {
    return lightName + " with " + brightnessChange + "%";
  }

  @Override
  public Color getColor() {
    // Both colors come from the same slot of the active theme scheme, so a rebuilt row follows the
    // current theme.
    return ThemeSchemes.activeScheme.colorAt(12);
  }

  @Override
  public Color getAltColor() {
    return ThemeSchemes.activeScheme.altColorAt(12);
  }

  @Override
  public boolean isEdit() {
    return false;
  }

  @Override
  public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
    // Delegates to buildRow, which returns the same row typed as an HBox.
    return buildRow(w, marginTop, marginBottom, r, extra);
  }

  /**
   * Builds the row from left to right: title label, bridge box, type box, resource box, "by",
   * spinner and "%". Each box's handler writes the shared fields, and the bridge and resource
   * lists are loaded last.
   */
  public HBox buildRow(int w, int marginTop, int marginBottom, int r, int extra) {
    // Theme colors are turned into strings for inline CSS: color fills the row segments, and
    // colorAlt fills the boxes and their popup cells.
    String color = Colors.fromFxColor(getColor());
    String colorAlt = Colors.fromFxColor(getAltColor());
    HBox box = new HBox(0);

    // Add label
    Label text = new Label(getTitle());
    // The left corners use r and extra so the row's first label rounds
    // its outer edge.
    text.setStyle("-fx-background-color: " + color + ";-fx-background-radius: " + r + " 0 0 " + extra + "; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
    box.getChildren().add(text);

    // Add bridge combobox
    StackPane bridgePane = new StackPane();
    bridgePane.setStyle("-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");
    bridgeBox = new ComboBox<>();
    bridgeBox.setStyle("-fx-background-color: " + colorAlt + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-padding: 0 0 0 10;-fx-font-size: 13px;");
    // Popup cells show the bridge image beside each IP, and empty cells reset their text and style
    // so a reused cell shows no stale item.
    bridgeBox.setCellFactory(lv -> new ListCell<>() {
      @Override
      protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
          setText(null);
          setStyle(null);
        } else {
          setText(item);
          setGraphic(new ImageView(BridgeManager.bridgeImage));
          setStyle("-fx-background-color: " + colorAlt + ";");
        }
      }
    });
    // The button cell shows the selected IP with the same image but keeps the box's own
    // background.
    bridgeBox.setButtonCell(new ListCell<>() {
      @Override
      protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
          setText(null);
          setStyle(null);
        } else {
          setText(item);
          setGraphic(new ImageView(BridgeManager.bridgeImage));
        }
      }
    });
    bridgeBox.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        // Picking a bridge stores its IP and reloads the resource list from that bridge, while
        // lightId is kept as it was.
        bridgeIp = bridgeBox.getValue();
        loadLights();
      }
    });
    // Shows the saved IP even when no known bridge has it, because loadBridges replaces only an
    // empty value.
    bridgeBox.setValue(bridgeIp);
    bridgePane.getChildren().add(bridgeBox);
    box.getChildren().add(bridgePane);

    // Add type combobox
    StackPane typePane = new StackPane();
    typePane.setStyle("-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");
    typeBox = new ComboBox<>();
    typeBox.setStyle("-fx-background-color: " + colorAlt + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
    typeBox.setCellFactory(lv -> new ListCell<>() {
      @Override
      protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
          setText(null);
          setStyle(null);
        } else {
          setText(item);
          setStyle("-fx-background-color: " + colorAlt + ";");
        }
      }
    });
    typeBox.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        // Changing the type reloads the list from the matching bridge collection and clears
        // lightId until a new entry is picked.
        int type = HueResource.typeCode(typeBox.getValue());
        // Reselecting the current type keeps the stored id; only a real change of code clears it.
        if (type != lightType) lightId = "";
        lightType = type;
        loadLights();
      }
    });
    // The order of these labels is for display only, since the handler derives the code from the
    // label through HueResource.typeCode and not from the index.
    typeBox.getItems().add(Messages.getMessage("Option.Hue_type_light"));
    typeBox.getItems().add(Messages.getMessage("Option.Hue_type_room"));
    typeBox.getItems().add(Messages.getMessage("Option.Hue_type_zone"));
    // Preselects the label for the saved code; if that yields null or an empty string, the light
    // label is shown instead.
    typeBox.setValue(HueResource.typeLabel(lightType));
    if (typeBox.getValue() == null || typeBox.getValue().isEmpty()) typeBox.setValue(Messages.getMessage("Option.Hue_type_light"));
    typePane.getChildren().add(typeBox);
    box.getChildren().add(typePane);

    // Add light combobox
    StackPane lightPane = new StackPane();
    lightPane.setStyle("-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");
    lightBox = new ComboBox<>();
    lightBox.setStyle("-fx-background-color: " + colorAlt + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
    lightBox.setCellFactory(lv -> new ListCell<>() {
      @Override
      protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
          setText(null);
          setStyle(null);
        } else {
          setText(item);
          setStyle("-fx-background-color: " + colorAlt + ";");
        }
      }
    });
    lightBox.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        // Null or empty selections are ignored; otherwise the name is recorded and resolved to its
        // id.
        if (lightBox.getValue() != null && !lightBox.getValue().isEmpty()) {
          lightName = lightBox.getValue();
          selectLight(lightBox.getValue());
        }
      }
    });
    // Shows the saved name before the list loads, so the row still displays it when the bridge no
    // longer lists it.
    lightBox.setValue(lightName);
    lightPane.getChildren().add(lightBox);
    box.getChildren().add(lightPane);

    // Add label
    Label label2 = new Label("by");
    label2.setStyle("-fx-background-color: " + color + ";-fx-pref-height: 36px;-fx-text-fill: #ffffff;");
    box.getChildren().add(label2);

    // Add numeric spinner
    StackPane sliderPane = new StackPane();
    sliderPane.setStyle("-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 5 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");
    slider = new NumericSpinner();
    // The spinner value is cast to int before it is stored.
    slider.setValueListener((value, digit) -> setBrightnessChange((int)value));
    slider.setColors(colorAlt, color);
    // Limits the editable range to -40..40 percent, which execute scales to increments of
    // -101..101.
    slider.setMin(-40);
    slider.setMax(40);
    slider.setValue(brightnessChange);
    sliderPane.getChildren().add(slider);
    box.getChildren().add(sliderPane);

    // Add label
    Label end = new Label("%");
    // Right corners of radius 10 close the strip that the title label's left corners open.
    end.setStyle("-fx-background-color: " + color + ";-fx-background-radius: 0 10 10 0;-fx-pref-height: 36px;-fx-padding: 0 10 0 0;-fx-text-fill: #ffffff;");
    box.getChildren().add(end);

    // Add margin
    HBox.setMargin(text, new Insets(marginTop, 0, marginBottom, 0));
    // Every segment gets the same top and bottom margins, so the pieces line up as one strip.
    HBox.setMargin(label2, new Insets(marginTop, 0, marginBottom, 0));
    HBox.setMargin(end, new Insets(marginTop, 0, marginBottom, 0));
    HBox.setMargin(bridgePane, new Insets(marginTop, 0, marginBottom, 0));
    HBox.setMargin(typePane, new Insets(marginTop, 0, marginBottom, 0));
    HBox.setMargin(lightPane, new Insets(marginTop, 0, marginBottom, 0));
    HBox.setMargin(sliderPane, new Insets(marginTop, 0, marginBottom, 0));

    // Load data
    loadBridges();
    // Bridges load first because loadBridges may fill an empty bridgeIp, and loadLights lists
    // nothing without one.
    loadLights();

    return box;
  }

  /**
   * Rebuilds the list from every known bridge IP; if no IP is selected, the first one is chosen
   * and stored, and with no bridges the box stays empty.
   */
  private void loadBridges() {
    bridgeBox.getItems().clear();
    for (Bridge bridge : BridgeManager.bridges) {
      bridgeBox.getItems().add(bridge.getIp());
    }
    if ((bridgeBox.getValue() == null || bridgeBox.getValue().isEmpty()) && bridgeBox.getItems().size() > 0) {
      bridgeBox.setValue(bridgeBox.getItems().get(0));
      setBridgeIp(bridgeBox.getItems().get(0));
    }
  }

  /**
   * Refills the resource box from the lights, rooms or zones of the chosen bridge, according to
   * lightType. Items are cleared first, so repeated calls add no duplicates; an empty bridgeIp, no
   * bridge at all or an unknown type leaves the list empty.
   */
  final void loadLights() {
    lightBox.getItems().clear();
    if (bridgeIp.isEmpty()) return;
    Bridge bridge = BridgeManager.findBridge(bridgeIp);
    if (bridge == null) bridge = BridgeManager.firstBridge();
    if (bridge == null) return;

    switch (lightType) {
      case 1 -> {
        for (HueResource resource : bridge.getLights()) lightBox.getItems().add(resource.name);
      }
      case 2 -> {
        for (HueResource resource : bridge.getRooms()) lightBox.getItems().add(resource.name);
      }
      case 3 -> {
        for (HueResource resource : bridge.getZones()) lightBox.getItems().add(resource.name);
      }
    }
  }

  // Resolves the chosen name to its resource id for the type selected in the type box
  private void selectLight(String name) {
    // Matching is done against the displayed type label rather than lightType, so the labels added
    // to typeBox must come from the same message keys used here.
    // Uses the same first-bridge fallback as execute and loadLights.
    Bridge bridge = BridgeManager.findBridge(bridgeIp);
    if (bridge == null) bridge = BridgeManager.firstBridge();
    if (bridge == null) return;
    // typeBox must hold a value here, which buildRow ensures through its light-label fallback.
    // Names compare case-insensitively and the first match wins; with no match, lightId and
    // lightType stay as they were.
    if (typeBox.getValue().equalsIgnoreCase(Messages.getMessage("Option.Hue_type_light"))) {
      for (HueResource resource : bridge.getLights()) {
        if (resource.name.equalsIgnoreCase(name)) {
          // Storing the type together with the id keeps the pair consistent for execute and
          // toJson.
          lightId = resource.id;
          lightType = 1;
          return;
        }
      }
    } else if (typeBox.getValue().equalsIgnoreCase(Messages.getMessage("Option.Hue_type_room"))) {
      for (HueResource resource : bridge.getRooms()) {
        if (resource.name.equalsIgnoreCase(name)) {
          lightId = resource.id;
          lightType = 2;
          return;
        }
      }
    } else if (typeBox.getValue().equalsIgnoreCase(Messages.getMessage("Option.Hue_type_zone"))) {
      for (HueResource resource : bridge.getZones()) {
        if (resource.name.equalsIgnoreCase(name)) {
          lightId = resource.id;
          lightType = 3;
          return;
        }
      }
    }
  }

}
