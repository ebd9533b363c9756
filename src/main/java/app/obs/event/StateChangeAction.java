/*
 * Defines an event trigger that fires when an application state changes, by comparing the state's
 * new value with a stored expected value, and builds the editor row where a user picks that state
 * and condition. runAction receives a StateAwarenessEvent and matches its key against stateId.
 * Custom, plugin and Windows audio states then use one of nine comparison codes; every other state
 * uses a plain is / is not test. toJson and loadJson persist the same fields that the editor
 * controls write through their handlers. createLabelPane picks one of several pane builders from
 * the flags and stateId, and each builder stores its controls in fields that dispose later clears.
 */
package app.obs.event;

import app.core.actions.Action2;
import app.core.config.Config;
import app.core.connection.ClientConnection;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.core.audio.AudioSource;
import app.core.audio.WindowsAudioManager;
import app.core.state.AppStates;
import app.core.state.StateAwarenessEvent;
import app.core.state.StateHolder;
import app.core.state.StateSystem;
import app.core.theme.ThemeSchemes;
import app.core.ui.DropdownField;
import app.core.ui.FittedContextMenu;
import app.core.ui.TemplateEditor;
import app.customstate.ui.ValuePicker;
import app.folders.menu.ValueManager;
import app.frames.Messages;
import app.main.MainStage;
import app.plugin.PluginManager;
import app.resource.tree.SceneItem;
import app.resource.tree.StreamlabsController;
import app.util.Colors;
import app.util.StateManager;
import app.util.ThreadUtils;

import java.awt.Color;
import java.awt.MouseInfo;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.PatternSyntaxException;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

/**
 * The saved condition lives in the String, boolean and int fields. The control fields hold only
 * the editor row from the latest createLabelPane call and are replaced on each call.
 */
public class StateChangeAction extends Action2 {
   /**
    * Filled once by the static block below with the values 0, 1 and 3.
    */
   public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
   /**
    * Holds the expected value the state is compared with, not the state's own name. For custom,
    * plugin and audio states it may hold placeholders, which runAction resolves through
    * StateManager before comparing.
    */
   private String stateName = "";
   /**
    * Compared case-insensitively with the event's state key. For Windows audio it carries a
    * direction prefix, as in "(Windows Audio Source IN) - Mic". For source visibility it is the
    * visibility id followed by a source id.
    */
   private String stateId = "";
   /**
    * Read only by the plain branch of runAction and by the two is / is not panes. The nine-way
    * comparison uses compareOption instead.
    */
   private boolean notEqual = false;
   /**
    * Fallback wording for getTitle when StateSystem has no holder for stateId.
    */
   private String description = "On state changes to";
   /**
    * Written only by setCustomState and loadJson here. When true, runAction uses the compareOption
    * switch and createLabelPane builds the custom picker row.
    */
   private boolean customState = false;
   /**
    * Like customState, but it selects the plugin row. customState is checked first in
    * createLabelPane, so when both flags are set the custom row wins.
    */
   private boolean pluginState = false;
   /**
    * Comparison code from 0 to 8: equals, not equals, greater, less, contains, does not contain,
    * starts with, ends with, regex. compareOptionFor and getCompareLabel convert between codes and
    * message labels.
    */
   private int compareOption = 0;
   /**
    * Sources for the direction chosen in audioTypeCombo, refilled by refreshAudioSources.
    */
   ArrayList<AudioSource> audioSources = new ArrayList<>();
   /**
    * Shared by the default, equality, state value and audio panes. In the audio pane it lists
    * source names; in the others it lists AppStates options.
    */
   ComboBox<String> stateCombo;

   /**
    * Built only by the audio, custom and plugin panes, and it writes compareOption.
    */
   ComboBox<String> compareCombo;

   ComboBox<String> equalityCombo;
   private ComboBox<String> typeCombo;
   ComboBox<String> audioTypeCombo;

   DropdownField pluginPicker;
   private TemplateEditor valueEditor;
   private HBox rowBox;
   private DropdownField customStatePicker = null;
   /**
    * Plugin action name saved when the action was picked. getPluginName shows it when
    * PluginManager returns null or a blank name for stateId.
    */
   String cachedName = "";

   @Override
   public void dispose() {
      audioSources.clear();
      // After the controls are nulled, a refreshAudioSources task still queued on the FX thread
      // finds stateCombo null and skips its update.
      if (stateCombo != null) {
         stateCombo.getItems().clear();
         stateCombo = null;
      }

      compareCombo = null;
      equalityCombo = null;
      typeCombo = null;
      audioTypeCombo = null;

      if (rowBox != null) {
         rowBox.getChildren().clear();
         rowBox = null;
      }


   }

   static {
      // The set is filled here once, when the class loads.
      IS_ALLOWED_IN.add(0);
      IS_ALLOWED_IN.add(1);
      IS_ALLOWED_IN.add(3);
   }

   @Override
   public void execute(StringMap variables) {
   }

   @Override
   public int runAction(final Config config, final Page page, int index, int total, StringMap variables, ClientConnection connection) {
      // Only StateAwarenessEvent configs are examined. Any other config falls through to return 2,
      // as does an event whose key differs from stateId.
      if (config instanceof StateAwarenessEvent) {
         StateAwarenessEvent event = (StateAwarenessEvent) config;
         if (event != null && this.getStateId().equalsIgnoreCase(event.getStateKey())) {
            // Custom, plugin and Windows audio states use the compareOption switch against the
            // placeholder-resolved expected value. All other states take the plain is / is not
            // test below, using the raw stateName.
            if (this.isCustomState() || this.isPluginState() || this.isWindowsAudioSource()) {
               String value = event.getStateValue();
               // Placeholders are resolved again on every event, so an expected value built from
               // variables can differ between runs. The plain branch skips this step.
               String expected = StateManager.resolvePlaceholders(this.getStateName(), variables);
               // Each case returns 1 on a match, and a miss breaks out to the final return 2. A
               // code outside 0 to 8 matches no case, so the event never fires.
               switch (this.getCompareOption()) {
                  // Cases 0 and 1 ignore case, so "ON" equals "on". Cases 4 to 8 are
                  // case-sensitive.
                  case 0:
                     if (event != null && value != null && value.equalsIgnoreCase(expected)) {
                        return 1;
                     }
                     break;
                  case 1:
                     if (event != null && value != null && !value.equalsIgnoreCase(expected)) {
                        return 1;
                     }
                     break;
                  case 2:
                     // Both sides must parse as doubles. With expected "50" and value "72.5", 72.5
                     // > 50 and the method returns 1. A value of "muted" throws
                     // NumberFormatException, which is swallowed, so the event does not fire. A
                     // null value makes parseDouble throw NullPointerException, which is swallowed
                     // the same way.
                     try {
                        double limit = Double.parseDouble(expected);
                        double number = Double.parseDouble(value);
                        if (number > limit) {
                           return 1;
                        }
                     } catch (NumberFormatException | NullPointerException ignored) {
                     }
                     break;
                  case 3:
                     // Same parsing as case 2 with the test reversed: value "10" against "50"
                     // returns 1. Equal numbers fire in neither case.
                     try {
                        double limit = Double.parseDouble(expected);
                        double number = Double.parseDouble(value);
                        if (number < limit) {
                           return 1;
                        }
                     } catch (NumberFormatException | NullPointerException ignored) {
                     }
                     break;
                  case 4:
                     // Case-sensitive substring test: expected "cam" matches "Webcam" but not
                     // "CAM".
                     if (event != null && value != null && value.contains(expected)) {
                        return 1;
                     }
                     break;
                  case 5:
                     if (event != null && value != null && !value.contains(expected)) {
                        return 1;
                     }
                     break;
                  case 6:
                     if (event != null && value != null && value.startsWith(expected)) {
                        return 1;
                     }
                     break;
                  case 7:
                     if (event != null && value != null && value.endsWith(expected)) {
                        return 1;
                     }
                     break;
                  case 8:
                     // String.matches needs the whole value to match. Pattern "vol.*" fires for
                     // "volume", but pattern "vol" alone does not. An invalid pattern such as "("
                     // throws PatternSyntaxException, which is swallowed, so the event does not
                     // fire.
                     try {
                        if (event != null && value != null && value.matches(expected)) {
                           return 1;
                        }
                     } catch (PatternSyntaxException ignored) {
                     }
               }
            } else if (this.isNotEqual()) {
               if (event != null && event.getStateValue() != null && !event.getStateValue().equals(this.getStateName())) {
                  return 1;
               }
            } else if (event != null && event.getStateValue() != null && event.getStateValue().equalsIgnoreCase(this.getStateName())) {
               return 1;
            }
         }
      }

      // Every non-match returns 2, including a wrong config type, another state key and unparsable
      // numbers.
      return 2;
   }

   @Override
   public String getType() {
      // Same type string that toJson writes under KEY_TYPE.
      return "ON_STATE_AWARENESS_CHANGE";
   }

   @Override
   public String toJsonString() {
      return this.toJson().toString();
   }

   @Override
   public JSONObject toJson() {
      // Writes every saved field but none of the editor controls. After loadJson, createLabelPane
      // rebuilds the controls from these values.
      JSONObject json = new JSONObject();
      json.put("KEY_TYPE", "ON_STATE_AWARENESS_CHANGE");
      json.put("KEY_STATE", this.stateName);
      json.put("KEY_IS_NOT_EQUAL", this.notEqual);
      json.put("KEY_STATE_ID", this.stateId);
      json.put("KEY_STATE_CACHED_NAME", this.cachedName);
      json.put("KEY_STATE_DESCRIPTION", this.description);
      // The short keys kICustom, kPSC and kCSC hold the custom flag, the plugin flag and the
      // compare code; loadJson reads the same keys.
      json.put("kICustom", this.customState);
      json.put("kPSC", this.pluginState);
      json.put("kCSC", this.compareOption);
      return json;
   }

   @Override
   public void loadJson(String text) {
      // Each key is optional, and a missing key keeps the field's current value. JSON without kCSC
      // therefore leaves compareOption at 0 (equals), and JSON without kICustom or kPSC loads as a
      // plain state.
      JSONObject json = new JSONObject(text);
      if (json.has("KEY_STATE")) {
         this.stateName = json.getString("KEY_STATE");
      }

      if (json.has("KEY_STATE_ID")) {
         this.stateId = json.getString("KEY_STATE_ID");
      }

      if (json.has("KEY_STATE_CACHED_NAME")) {
         this.cachedName = json.getString("KEY_STATE_CACHED_NAME");
      }

      if (json.has("KEY_IS_NOT_EQUAL")) {
         this.notEqual = json.getBoolean("KEY_IS_NOT_EQUAL");
      }

      if (json.has("KEY_STATE_DESCRIPTION")) {
         this.description = json.getString("KEY_STATE_DESCRIPTION");
      }

      if (json.has("kICustom")) {
         this.customState = json.getBoolean("kICustom");
      }

      if (json.has("kPSC")) {
         this.pluginState = json.getBoolean("kPSC");
      }

      // The code is stored as read. A value outside 0 to 8 displays as the equals label in
      // getCompareLabel, yet never matches in runAction.
      if (json.has("kCSC")) {
         this.compareOption = json.getInt("kCSC");
      }

   }

   @Override
   public String getLegacyName() {
      // Puts the title in brackets, followed by getName2, which prefixes "IS NOT " when notEqual
      // is set.
      return "[" + this.getTitle() + "] " + this.getName2();
   }

   @Override
   public String getTitle() {
      // Prefers the live state name from StateSystem. Without a holder it uses description, and
      // with a null or empty description it uses the fixed text. Example: no holder, description
      // "Mic level", compareOption 2 and stateName "50" give "When Mic level ", then the higher
      // label, then " '50'".
      StateHolder holder = StateSystem.getInstance().getState(this.stateId);
      return holder != null ? "When " + holder.getState().name + " " + this.getCompareLabel() + " '" + this.stateName + "'"
              : (this.description != null && !this.description.isEmpty() ? "When " + this.description + " " + this.getCompareLabel() + " '" + this.stateName + "'" : "On state changes to");
   }

   @Override
   public String getName2() {
      return this.notEqual ? "IS NOT " + this.stateName : this.stateName;
   }

   @Override
   public Color getColor() {
      // Read from the active scheme on every call, so panes built after a scheme change use the
      // new colours.
      return ThemeSchemes.activeScheme.getPrimary(0);
   }

   @Override
   public Color getAltColor() {
      return ThemeSchemes.activeScheme.getSecondary(0);
   }

   @Override
   public boolean isEdit() {
      return false;
   }

   @Override
   public boolean isEvent() {
      return true;
   }

   public String getStateName() {
      return this.stateName;
   }

   public void setStateName(String stateName) {
      this.stateName = stateName;
   }

   public boolean isNotEqual() {
      return this.notEqual;
   }

   public void setNotEqual(boolean notEqual) {
      this.notEqual = notEqual;
   }

   public String getStateId() {
      return this.stateId;
   }

   public void setStateId(String stateId) {
      this.stateId = stateId;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public boolean isCustomState() {
      return this.customState;
   }

   public boolean isPluginState() {
      return this.pluginState;
   }

   /**
    * Uses substring tests, so any id that contains either direction prefix or either main-volume
    * key counts, wherever it sits in the id.
    */
   public boolean isWindowsAudioSource() {
      return this.stateId.contains("(Windows Audio Source OUT) - ") || this.stateId.contains("(Windows Audio Source IN) - ") || this.stateId.contains("MainAudioInVolume") || this.stateId.contains("MainAudioOutVolume");
   }

   public int getCompareOption() {
      return this.compareOption;
   }

   public void setCompareOption(int compareOption) {
      this.compareOption = compareOption;
   }

   /**
    * Returns a new row on each call and replaces the control fields, so only the latest row's
    * controls are tracked for dispose.
    */
   @Override
   public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
      // Branch order matters. The custom and plugin flags win over any stateId. The
      // slobsRecordingState and slobsStreamingState ids then take the is / is not pane before the
      // audio, recording, visibility and default checks run.
      if (this.customState) {
         return this.createCustomStatePane(marginTop, marginBottom);
      } else if (this.pluginState) {
         return this.createPluginStatePane(marginTop, marginBottom);
      } else if (!this.stateId.equalsIgnoreCase(AppStates.slobsRecordingState.id) && !this.stateId.equalsIgnoreCase(AppStates.slobsStreamingState.id)) {
         if (this.isWindowsAudioSource()) {
            return this.createWindowsAudioPane(marginTop, marginBottom);
         } else if (this.stateId.equalsIgnoreCase(AppStates.xsplitRecordingState.id)) {
            return this.createStateValuePane(marginTop, marginBottom);
         } else if (this.stateId.contains(AppStates.slobsSourceVisibility.id)) {
            return this.createObsVisibilityPane(marginTop, marginBottom);
         } else {
            // Default row: a header label plus one state combo with no is / is not choice, so
            // notEqual keeps whatever value it already has. getHeaderLabel returns an empty string
            // for ids it does not list.
            String color = Colors.fromFxColor(this.getColor());
            String altColor = Colors.fromFxColor(this.getAltColor());
            HBox box = new HBox(0.0);
            Label label = new Label(this.getHeaderLabel());
            label.setStyle("-fx-background-color: " + color + ";-fx-background-radius: 10 0 0 0; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
            box.getChildren().add(label);
            StackPane pane = new StackPane();
            pane.setStyle("-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 0 0;-fx-text-fill: #ffffff;");
            this.stateCombo = new ComboBox();
            this.stateCombo.setStyle("-fx-background-color: " + altColor + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
            this.stateCombo.setCellFactory((listView) -> this.createCell(altColor));
            this.stateCombo.setOnAction((event) -> this.setStateName(this.stateCombo.getValue()));
            // The value is set before fillStateOptions adds the choices, so a saved name still
            // shows when it is not among the options.
            this.stateCombo.setValue(this.getStateName());
            this.fillStateOptions();
            pane.getChildren().add(this.stateCombo);
            box.getChildren().add(pane);
            HBox.setMargin(label, new Insets((double) marginTop, 0.0, (double) marginBottom, 0.0));
            HBox.setMargin(pane, new Insets((double) marginTop, 0.0, (double) marginBottom, 0.0));
            return box;
         }
      } else {
         return this.createEqualityPane(marginTop, marginBottom);
      }
   }

   /**
    * Builds a five-part row: prefix label, direction combo, source combo, a compare combo with the
    * first four codes, and a template editor for the expected value. Direction and source together
    * form stateId; the last two controls write compareOption and stateName.
    */
   private HBox createWindowsAudioPane(int top, int bottom) {
      String color = Colors.fromFxColor(this.getColor());
      String altColor = Colors.fromFxColor(this.getAltColor());
      HBox box = new HBox(0.0);
      Label label = new Label(Messages.getMessage("LogicEventWindowsSourceVolumeAction.id_prefix"));
      label.setStyle("-fx-background-color: " + color + ";-fx-background-radius: 10 0 0 0; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
      box.getChildren().add(label);
      ArrayList sourceTypes = new ArrayList();
      sourceTypes.add(Messages.getMessage("WindowsAudio.source_type_output"));
      sourceTypes.add(Messages.getMessage("WindowsAudio.source_type_input"));
      StackPane typePane = new StackPane();
      typePane.setStyle("-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
      this.audioTypeCombo = new ComboBox();
      this.audioTypeCombo.setStyle("-fx-background-color: " + altColor + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
      this.audioTypeCombo.setCellFactory((listView) -> this.createCell(altColor));
      // Changing the direction only reloads the source list. stateId is rewritten only when a
      // source is then picked.
      this.audioTypeCombo.setOnAction((event) -> this.refreshAudioSources());
      this.audioTypeCombo.getItems().addAll(sourceTypes);
      // The direction is read back from stateId. An IN prefix or MainAudioInVolume selects input,
      // an OUT prefix or MainAudioOutVolume selects output, and otherwise the combo starts empty.
      if (this.getStateId().contains("(Windows Audio Source IN) - ") || this.getStateId().contains("MainAudioInVolume")) {
         this.audioTypeCombo.setValue(Messages.getMessage("WindowsAudio.source_type_input"));
      } else if (this.getStateId().contains("(Windows Audio Source OUT) - ") || this.getStateId().contains("MainAudioOutVolume")) {
         this.audioTypeCombo.setValue(Messages.getMessage("WindowsAudio.source_type_output"));
      }

      typePane.getChildren().add(this.audioTypeCombo);
      box.getChildren().add(typePane);
      StackPane sourcePane = new StackPane();
      sourcePane.setStyle("-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
      this.stateCombo = new ComboBox();
      this.stateCombo.setStyle("-fx-background-color: " + altColor + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
      this.stateCombo.setCellFactory((listView) -> this.createCell(altColor));
      // Builds stateId from the direction prefix plus the source name: input with "Mic" gives
      // "(Windows Audio Source IN) - Mic". Nothing changes while either combo is empty.
      this.stateCombo.setOnAction((event) -> {
         String source = this.stateCombo.getValue();
         if (source != null && this.audioTypeCombo.getValue() != null) {
            this.setStateId(this.getAudioPrefix(this.audioTypeCombo.getValue()) + source);
         }
      });
      // refreshAudioSources fills the list now but fills the combo items later on the FX thread.
      // That task reads the stateCombo field when it runs, so it fills this new combo.
      this.refreshAudioSources();
      this.stateCombo.setValue(this.getAudioSourceLabel());
      sourcePane.getChildren().add(this.stateCombo);
      box.getChildren().add(sourcePane);
      StackPane comparePane = new StackPane();
      comparePane.setStyle("-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
      this.compareCombo = new ComboBox();
      this.compareCombo.setStyle("-fx-background-color: " + altColor + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
      this.compareCombo.setCellFactory((listView) -> this.createCell(altColor));
      this.compareCombo.setOnAction((event) -> this.setCompareOption(this.compareOptionFor(this.compareCombo.getValue())));
      // Only codes 0 to 3 are offered here; compareOptionFor maps each label back to its code.
      this.compareCombo.getItems().add(Messages.getMessage("LogicEventCustomStateAction.compare_option_equals"));
      this.compareCombo.getItems().add(Messages.getMessage("LogicEventCustomStateAction.compare_option_higher"));
      this.compareCombo.getItems().add(Messages.getMessage("LogicEventCustomStateAction.compare_option_lower"));
      this.compareCombo.getItems().add(Messages.getMessage("LogicEventCustomStateAction.compare_option_not_equals"));
      this.compareCombo.setValue(this.getCompareLabel());
      comparePane.getChildren().add(this.compareCombo);
      box.getChildren().add(comparePane);
      StackPane valuePane = new StackPane();
      valuePane.setStyle("-fx-background-color: " + color + ";-fx-pref-height: 36px;-fx-background-radius: 0 10 0 0;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
      // Every edit stores the text as stateName. Placeholders in it are resolved only when
      // runAction compares.
      this.valueEditor = new TemplateEditor((text) -> {
         this.setStateName(text);
      });
      this.valueEditor.setColors(altColor, color);
      this.valueEditor.setValue(this.getStateName());
      valuePane.getChildren().add(this.valueEditor);
      box.getChildren().add(valuePane);
      // The same top and bottom margins go on all five parts so that they line up in one band.
      HBox.setMargin(label, new Insets((double) top, 0.0, (double) bottom, 0.0));
      HBox.setMargin(typePane, new Insets((double) top, 0.0, (double) bottom, 0.0));
      HBox.setMargin(valuePane, new Insets((double) top, 0.0, (double) bottom, 0.0));
      HBox.setMargin(sourcePane, new Insets((double) top, 0.0, (double) bottom, 0.0));
      HBox.setMargin(comparePane, new Insets((double) top, 0.0, (double) bottom, 0.0));
      return box;
   }

   /**
    * Main volume ids show their localized labels. Other ids drop the direction prefix, so
    * "(Windows Audio Source OUT) - Speakers" shows "Speakers".
    */
   private String getAudioSourceLabel() {
      return this.getStateId().equalsIgnoreCase("MainAudioInVolume") ? Messages.getMessage("AudioStates.Main_audio_input_volume") : (this.getStateId().equalsIgnoreCase("MainAudioOutVolume") ? Messages.getMessage("AudioStates.Main_audio_output_volume") : this.getStateId().replace("(Windows Audio Source IN) - ", "").replace("(Windows Audio Source OUT) - ", ""));
   }

   /**
    * Read-only row of four labels: prefix, source name, postfix and expected state. Nothing in it
    * can change the condition.
    */
   private HBox createObsVisibilityPane(int top, int bottom) {
      String color = Colors.fromFxColor(this.getColor());
      String altColor = Colors.fromFxColor(this.getAltColor());
      HBox box = new HBox(0.0);
      Label prefixLabel = new Label(Messages.getMessage("ObsSourceVisibilityAction.prefix"));
      prefixLabel.setStyle("-fx-background-color: " + color + ";-fx-background-radius: 10 0 0 0; -fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
      box.getChildren().add(prefixLabel);
      // Cuts off as many characters as the visibility id has, which leaves the source id when
      // stateId begins with that id.
      String sourceId = this.getStateId().substring(AppStates.slobsSourceVisibility.id.length());
      SceneItem sceneItem = StreamlabsController.getInstance().getSceneItemBySourceId(sourceId);
      String sourceName = sourceId;
      // Shows the raw source id when the controller knows no scene item for it.
      if (sceneItem != null) {
         sourceName = sceneItem.getName();
      }

      Label sourceLabel = new Label(sourceName);
      sourceLabel.setStyle("-fx-background-color: " + altColor + ";-fx-background-radius: 0 0 0 0; -fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
      box.getChildren().add(sourceLabel);
      Label postfixLabel = new Label(Messages.getMessage("ObsSourceVisibilityAction.source_postfix"));
      postfixLabel.setStyle("-fx-background-color: " + color + ";-fx-background-radius: 0 0 0 0; -fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
      box.getChildren().add(postfixLabel);
      Label stateLabel = new Label(this.getStateName());
      stateLabel.setStyle("-fx-background-color: " + altColor + ";-fx-background-radius: 0 10 0 0; -fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
      box.getChildren().add(stateLabel);
      HBox.setMargin(prefixLabel, new Insets((double) top, 0.0, (double) bottom, 0.0));
      HBox.setMargin(sourceLabel, new Insets((double) top, 0.0, (double) bottom, 0.0));
      HBox.setMargin(postfixLabel, new Insets((double) top, 0.0, (double) bottom, 0.0));
      HBox.setMargin(stateLabel, new Insets((double) top, 0.0, (double) bottom, 0.0));
      return box;
   }

   /**
    * Builds a header, an is / is not combo and a state combo filled from the AppStates options for
    * stateId. The two combos write notEqual and stateName.
    */
   private HBox createEqualityPane(int top, int bottom) {
      String color = Colors.fromFxColor(this.getColor());
      String altColor = Colors.fromFxColor(this.getAltColor());
      HBox box = new HBox(0.0);
      Label label = new Label(this.getHeaderLabel());
      label.setStyle("-fx-background-color: " + color + ";-fx-background-radius: 10 0 0 0; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
      box.getChildren().add(label);
      StackPane equalityPane = new StackPane();
      equalityPane.setStyle("-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");
      this.equalityCombo = new ComboBox();
      this.equalityCombo.setStyle("-fx-background-color: " + altColor + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
      this.equalityCombo.setCellFactory((listView) -> this.createCell(altColor));
      // Any value other than exactly "is not" clears notEqual.
      this.equalityCombo.setOnAction((event) -> this.setNotEqual("is not".equals(this.equalityCombo.getValue())));
      this.equalityCombo.setValue(this.notEqual ? "is not" : "is");
      // The value is set first so the saved choice shows at once; clearing before adding keeps
      // exactly the two choices.
      this.equalityCombo.getItems().clear();
      this.equalityCombo.getItems().add("is");
      this.equalityCombo.getItems().add("is not");
      equalityPane.getChildren().add(this.equalityCombo);
      box.getChildren().add(equalityPane);
      StackPane statePane = new StackPane();
      statePane.setStyle("-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 0 0;-fx-text-fill: #ffffff;");
      this.stateCombo = new ComboBox();
      this.stateCombo.setStyle("-fx-background-color: " + altColor + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
      this.stateCombo.setCellFactory((listView) -> this.createCell(altColor));
      this.stateCombo.setOnAction((event) -> this.setStateName(this.stateCombo.getValue()));
      this.stateCombo.setValue(this.getStateName());
      this.fillStateOptions();
      statePane.getChildren().add(this.stateCombo);
      box.getChildren().add(statePane);
      HBox.setMargin(label, new Insets((double) top, 0.0, (double) bottom, 0.0));
      HBox.setMargin(statePane, new Insets((double) top, 0.0, (double) bottom, 0.0));
      HBox.setMargin(equalityPane, new Insets((double) top, 0.0, (double) bottom, 0.0));
      return box;
   }

   /**
    * Same layout and handlers as createEqualityPane, used for the xsplitRecordingState id. Only
    * the header label's padding differs.
    */
   private HBox createStateValuePane(int top, int bottom) {
      String color = Colors.fromFxColor(this.getColor());
      String altColor = Colors.fromFxColor(this.getAltColor());
      HBox box = new HBox(0.0);
      Label label = new Label(this.getHeaderLabel());
      label.setStyle("-fx-background-color: " + color + ";-fx-background-radius: 10 0 0 0; -fx-pref-height: 36px;-fx-padding: 0 0 0 0;-fx-text-fill: #ffffff;");
      box.getChildren().add(label);
      StackPane equalityPane = new StackPane();
      equalityPane.setStyle("-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");
      this.equalityCombo = new ComboBox();
      this.equalityCombo.setStyle("-fx-background-color: " + altColor + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
      this.equalityCombo.setCellFactory((listView) -> this.createCell(altColor));
      this.equalityCombo.setOnAction((event) -> this.setNotEqual("is not".equals(this.equalityCombo.getValue())));
      this.equalityCombo.setValue(this.notEqual ? "is not" : "is");
      this.equalityCombo.getItems().clear();
      this.equalityCombo.getItems().add("is");
      this.equalityCombo.getItems().add("is not");
      equalityPane.getChildren().add(this.equalityCombo);
      box.getChildren().add(equalityPane);
      StackPane statePane = new StackPane();
      statePane.setStyle("-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 0 0;-fx-text-fill: #ffffff;");
      this.stateCombo = new ComboBox();
      this.stateCombo.setStyle("-fx-background-color: " + altColor + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
      this.stateCombo.setCellFactory((listView) -> this.createCell(altColor));
      this.stateCombo.setOnAction((event) -> this.setStateName(this.stateCombo.getValue()));
      this.stateCombo.setValue(this.getStateName());
      this.fillStateOptions();
      statePane.getChildren().add(this.stateCombo);
      box.getChildren().add(statePane);
      HBox.setMargin(label, new Insets((double) top, 0.0, (double) bottom, 0.0));
      HBox.setMargin(statePane, new Insets((double) top, 0.0, (double) bottom, 0.0));
      HBox.setMargin(equalityPane, new Insets((double) top, 0.0, (double) bottom, 0.0));
      return box;
   }

   /**
    * Row for user-defined states: a dropdown that opens openCustomStatePicker to set stateId, a
    * four-option compare combo, and a template editor for the expected value.
    */
   private HBox createCustomStatePane(int top, int bottom) {
      String color = Colors.fromFxColor(this.getColor());
      String altColor = Colors.fromFxColor(this.getAltColor());
      HBox box = new HBox(0.0);
      Label label = new Label(Messages.getMessage("LogicEventCustomStateAction.id_prefix"));
      label.setStyle("-fx-background-color: " + color + ";-fx-background-radius: 10 0 0 0; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
      box.getChildren().add(label);
      StackPane pickerPane = new StackPane();
      pickerPane.setStyle("-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
      this.customStatePicker = new DropdownField((field) -> {
         this.openCustomStatePicker();
      });
      this.customStatePicker.setColors(altColor, color);
      // Shows the text ValueManager gives for the saved stateId until the picker replaces it with
      // the chosen state's pretty name.
      this.customStatePicker.setDisplayText(ValueManager.getInstance().getValueText(this.getStateId()));
      // fitWidth is queued on the FX thread, so it runs after this method returns and the field
      // has been added to its pane.
      Platform.runLater(() -> {
         this.customStatePicker.fitWidth();
      });
      pickerPane.getChildren().add(this.customStatePicker);
      box.getChildren().add(pickerPane);
      StackPane comparePane = new StackPane();
      comparePane.setStyle("-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
      this.compareCombo = new ComboBox();
      this.compareCombo.setStyle("-fx-background-color: " + altColor + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
      this.compareCombo.setCellFactory((listView) -> this.createCell(altColor));
      this.compareCombo.setOnAction((event) -> this.setCompareOption(this.compareOptionFor(this.compareCombo.getValue())));
      this.compareCombo.getItems().add(Messages.getMessage("LogicEventCustomStateAction.compare_option_equals"));
      this.compareCombo.getItems().add(Messages.getMessage("LogicEventCustomStateAction.compare_option_higher"));
      this.compareCombo.getItems().add(Messages.getMessage("LogicEventCustomStateAction.compare_option_lower"));
      this.compareCombo.getItems().add(Messages.getMessage("LogicEventCustomStateAction.compare_option_not_equals"));
      this.compareCombo.setValue(this.getCompareLabel());
      comparePane.getChildren().add(this.compareCombo);
      box.getChildren().add(comparePane);
      StackPane valuePane = new StackPane();
      valuePane.setStyle("-fx-background-color: " + color + ";-fx-pref-height: 36px;-fx-background-radius: 0 10 0 0;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
      this.valueEditor = new TemplateEditor((text) -> {
         this.setStateName(text);
      });
      this.valueEditor.setColors(altColor, color);
      this.valueEditor.setValue(this.getStateName());
      valuePane.getChildren().add(this.valueEditor);
      box.getChildren().add(valuePane);
      HBox.setMargin(label, new Insets((double) top, 0.0, (double) bottom, 0.0));
      HBox.setMargin(pickerPane, new Insets((double) top, 0.0, (double) bottom, 0.0));
      HBox.setMargin(valuePane, new Insets((double) top, 0.0, (double) bottom, 0.0));
      HBox.setMargin(comparePane, new Insets((double) top, 0.0, (double) bottom, 0.0));
      return box;
   }

   private void openCustomStatePicker() {
      String color = Colors.fromFxColor(ThemeSchemes.activeScheme.getPrimary(0));
      String altColor = Colors.fromFxColor(ThemeSchemes.activeScheme.getSecondary(0));
      // Choosing a state stores its id and shows its name, then refreshes the link.
      ValuePicker picker = new ValuePicker(400, 400, color, altColor, false, (selection) -> {
         String displayPath = selection.getStateDef().getPrettyName();
         this.setStateId(selection.getStateDef().getStateId());
         this.customStatePicker.setDisplayText(displayPath);
         this.updateLink(this.link);
      });
      // The 400 by 400 picker is placed next to the dropdown and owned by the main stage.
      ThreadUtils.placeNear(picker, 400, 400, this.customStatePicker);
      picker.initOwner(MainStage.instance);
      picker.show();
   }

   /**
    * Plugin row: the dropdown opens showPluginMenu. Its compare combo offers all nine codes, which
    * makes it the only pane with the text and regex tests.
    */
   private HBox createPluginStatePane(int top, int bottom) {
      String color = Colors.fromFxColor(this.getColor());
      String altColor = Colors.fromFxColor(this.getAltColor());
      HBox box = new HBox(0.0);
      Label label = new Label(Messages.getMessage("LogicEventPluginStateAction.id_prefix"));
      label.setStyle("-fx-background-color: " + color + ";-fx-background-radius: 10 0 0 0; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
      box.getChildren().add(label);
      StackPane pickerPane = new StackPane();
      pickerPane.setStyle("-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
      this.pluginPicker = new DropdownField((field) -> this.showPluginMenu());
      this.pluginPicker.setColors(altColor, color);
      // getPluginName can fall back to cachedName, so the field still shows a name when
      // PluginManager cannot name the id.
      this.pluginPicker.setDisplayText(this.getPluginName());
      this.pluginPicker.fitWidth();
      pickerPane.getChildren().add(this.pluginPicker);
      box.getChildren().add(pickerPane);
      StackPane comparePane = new StackPane();
      comparePane.setStyle("-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
      this.compareCombo = new ComboBox();
      this.compareCombo.setStyle("-fx-background-color: " + altColor + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
      this.compareCombo.setCellFactory((listView) -> this.createCell(altColor));
      this.compareCombo.setOnAction((event) -> this.setCompareOption(this.compareOptionFor(this.compareCombo.getValue())));
      this.compareCombo.getItems().add(Messages.getMessage("LogicEventCustomStateAction.compare_option_equals"));
      this.compareCombo.getItems().add(Messages.getMessage("LogicEventCustomStateAction.compare_option_higher"));
      this.compareCombo.getItems().add(Messages.getMessage("LogicEventCustomStateAction.compare_option_lower"));
      this.compareCombo.getItems().add(Messages.getMessage("LogicEventCustomStateAction.compare_option_not_equals"));
      this.compareCombo.getItems().add(Messages.getMessage("Compare.contains"));
      this.compareCombo.getItems().add(Messages.getMessage("Compare.does_not_contain"));
      this.compareCombo.getItems().add(Messages.getMessage("Compare.begins_with"));
      this.compareCombo.getItems().add(Messages.getMessage("Compare.ends_with"));
      this.compareCombo.getItems().add(Messages.getMessage("Compare.matches_regex"));
      this.compareCombo.setValue(this.getCompareLabel());
      comparePane.getChildren().add(this.compareCombo);
      box.getChildren().add(comparePane);
      StackPane valuePane = new StackPane();
      valuePane.setStyle("-fx-background-color: " + color + ";-fx-pref-height: 36px;-fx-background-radius: 0 10 0 0;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
      this.valueEditor = new TemplateEditor((text) -> {
         this.setStateName(text);
      });
      this.valueEditor.setColors(altColor, color);
      this.valueEditor.setValue(this.getStateName());
      valuePane.getChildren().add(this.valueEditor);
      box.getChildren().add(valuePane);
      HBox.setMargin(label, new Insets((double) top, 0.0, (double) bottom, 0.0));
      HBox.setMargin(pickerPane, new Insets((double) top, 0.0, (double) bottom, 0.0));
      HBox.setMargin(valuePane, new Insets((double) top, 0.0, (double) bottom, 0.0));
      HBox.setMargin(comparePane, new Insets((double) top, 0.0, (double) bottom, 0.0));
      return box;
   }

   /**
    * Prefers the live name from PluginManager. A null or blank result falls back to cachedName,
    * which loadJson restores.
    */
   private String getPluginName() {
      String name = PluginManager.getInstance().getActionName(this.getStateId());
      return name != null && !name.isBlank() ? name : this.cachedName;
   }

   /**
    * Saving the chosen plugin name in cachedName lets the picker and the JSON still show a name
    * when the plugin manager cannot resolve the id later.
    */
   private void showPluginMenu() {
      FittedContextMenu menu = new FittedContextMenu();
      menu.setMaxHeight(500.0);
      // The callback receives the chosen action id; its name is looked up at once and cached
      // alongside it.
      menu.getItems().addAll(PluginManager.getInstance().createPluginMenus((selection) -> {
         String name = PluginManager.getInstance().getActionName(selection);
         this.setStateId(selection);
         this.cachedName = name;
         this.pluginPicker.setDisplayText(name);
      }));
      // The menu opens at the pointer, shifted left by the display's width. pluginPicker must
      // already sit in a scene with a window.
      menu.show(this.pluginPicker.getScene().getWindow(), (double) MouseInfo.getPointerInfo().getLocation().x - this.pluginPicker.getDisplay().getWidth(), (double) MouseInfo.getPointerInfo().getLocation().y);
   }

   /**
    * Reverse of getCompareLabel. Each label is compared case-insensitively with its localized
    * message, and an unknown label gives 0 (equals). Example: the "Compare.ends_with" text gives
    * 7.
    */
   protected int compareOptionFor(String label) {
      if (label.equalsIgnoreCase(Messages.getMessage("LogicEventCustomStateAction.compare_option_not_equals"))) {
         return 1;
      } else if (label.equalsIgnoreCase(Messages.getMessage("LogicEventCustomStateAction.compare_option_lower"))) {
         return 3;
      } else if (label.equalsIgnoreCase(Messages.getMessage("LogicEventCustomStateAction.compare_option_higher"))) {
         return 2;
      } else if (label.equalsIgnoreCase(Messages.getMessage("Compare.contains"))) {
         return 4;
      } else if (label.equalsIgnoreCase(Messages.getMessage("Compare.does_not_contain"))) {
         return 5;
      } else if (label.equalsIgnoreCase(Messages.getMessage("Compare.begins_with"))) {
         return 6;
      } else if (label.equalsIgnoreCase(Messages.getMessage("Compare.ends_with"))) {
         return 7;
      } else {
         return label.equalsIgnoreCase(Messages.getMessage("Compare.matches_regex")) ? 8 : 0;
      }
   }

   /**
    * Codes 0 to 8 pass through unchanged and pick their message. Any other code leaves optionIndex
    * at -1 and reaches the default equals label.
    */
   private String getCompareLabel() {
      byte optionIndex = -1;
      switch(this.compareOption) {
         case 0:
            optionIndex = 0;
            break;
         case 1:
            optionIndex = 1;
            break;
         case 2:
            optionIndex = 2;
            break;
         case 3:
            optionIndex = 3;
            break;
         case 4:
            optionIndex = 4;
            break;
         case 5:
            optionIndex = 5;
            break;
         case 6:
            optionIndex = 6;
            break;
         case 7:
            optionIndex = 7;
            break;
         case 8:
            optionIndex = 8;
      }

      String label;
      switch(optionIndex) {
         case 0:
            label = Messages.getMessage("LogicEventCustomStateAction.compare_option_equals");
            break;
         case 1:
            label = Messages.getMessage("LogicEventCustomStateAction.compare_option_not_equals");
            break;
         case 2:
            label = Messages.getMessage("LogicEventCustomStateAction.compare_option_higher");
            break;
         case 3:
            label = Messages.getMessage("LogicEventCustomStateAction.compare_option_lower");
            break;
         case 4:
            label = Messages.getMessage("Compare.contains");
            break;
         case 5:
            label = Messages.getMessage("Compare.does_not_contain");
            break;
         case 6:
            label = Messages.getMessage("Compare.begins_with");
            break;
         case 7:
            label = Messages.getMessage("Compare.ends_with");
            break;
         case 8:
            label = Messages.getMessage("Compare.matches_regex");
            break;
         default:
            label = Messages.getMessage("LogicEventCustomStateAction.compare_option_equals");
      }

      return label;
   }

   /**
    * Only the five listed AppStates ids get "When <name> becomes"; every other id yields an empty
    * string.
    */
   private String getHeaderLabel() {
      return this.stateId.equalsIgnoreCase(AppStates.obsReplayBufferState.id) ? "When " + AppStates.obsReplayBufferState.name + " becomes" : (this.stateId.equalsIgnoreCase(AppStates.slobsRecordingState.id) ? "When " + AppStates.slobsRecordingState.name + " becomes" : (this.stateId.equalsIgnoreCase(AppStates.slobsStreamingState.id) ? "When " + AppStates.slobsStreamingState.name + " becomes" : (this.stateId.equalsIgnoreCase(AppStates.xsplitRecordingState.id) ? "When " + AppStates.xsplitRecordingState.name + " becomes" : (this.stateId.equalsIgnoreCase(AppStates.obsVirtualCamState.id) ? "When " + AppStates.obsVirtualCamState.name + " becomes" : ""))));
   }

   /**
    * Adds without clearing. Each caller passes a newly created combo, so the options appear once.
    * Ids outside the five listed leave only the value already set.
    */
   private void fillStateOptions() {
      if (this.stateId.equalsIgnoreCase(AppStates.obsReplayBufferState.id)) {
         this.stateCombo.getItems().addAll(AppStates.obsReplayBufferState.options);
      } else if (this.stateId.equalsIgnoreCase(AppStates.slobsRecordingState.id)) {
         this.stateCombo.getItems().addAll(AppStates.slobsRecordingState.options);
      } else if (this.stateId.equalsIgnoreCase(AppStates.slobsStreamingState.id)) {
         this.stateCombo.getItems().addAll(AppStates.slobsStreamingState.options);
      } else if (this.stateId.equalsIgnoreCase(AppStates.xsplitRecordingState.id)) {
         this.stateCombo.getItems().addAll(AppStates.xsplitRecordingState.options);
      } else if (this.stateId.equalsIgnoreCase(AppStates.obsVirtualCamState.id)) {
         this.stateCombo.getItems().addAll(AppStates.obsVirtualCamState.options);
      }

   }

   /**
    * Only ever sets the flag to true; loadJson is the other writer shown.
    */
   public void setCustomState() {
      this.customState = true;
   }

   public void setPluginState() {
      this.pluginState = true;
   }

   /**
    * A null or non-input direction loads outputs, so a row with no direction chosen lists output
    * sources. The list is refilled at once. The combo items are replaced later on the FX thread
    * from the list as it stands then, and the update is skipped if dispose has nulled stateCombo.
    */
   final void refreshAudioSources() {
      this.audioSources.clear();
      if (this.audioTypeCombo == null || this.audioTypeCombo.getValue() == null || !this.audioTypeCombo.getValue().equalsIgnoreCase(Messages.getMessage("WindowsAudio.source_type_input"))) {
         this.audioSources.addAll(WindowsAudioManager.getInstance().getOutputs());
      } else {
         this.audioSources.addAll(WindowsAudioManager.getInstance().getInputs());
      }

      Platform.runLater(() -> {
         if (this.stateCombo != null) {
            this.stateCombo.getItems().clear();
            for (AudioSource source : this.audioSources) {
               this.stateCombo.getItems().add(source.getName());
            }
         }
      });
   }

   /**
    * Any label other than the input label, including the output label, gives the OUT prefix.
    */
   final String getAudioPrefix(String sourceType) {
      return sourceType.equalsIgnoreCase(Messages.getMessage("WindowsAudio.source_type_input")) ? "(Windows Audio Source IN) - " : "(Windows Audio Source OUT) - ";
   }

   public void refresh() {
   }

   // Dropdown rows drawn in the action's secondary colour
   private ListCell<String> createCell(String altColor) {
      // Style is applied on every update, empty rows included, so blank rows keep the same
      // background.
      return new ListCell<String>() {
         @Override
         protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            setText(empty ? null : item);
            setStyle("-fx-background-color: " + altColor + ";-fx-text-fill: #ffffff;");
         }
      };
   }
}
