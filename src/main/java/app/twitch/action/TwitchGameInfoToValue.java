/*
 * Reads the user's current stream from TwitchApi.getStreamsForUser and writes either its title or
 * its category into a value the user picked. Two stored values drive this: "kS" holds the chosen
 * value as StateDef JSON, and "kG" picks the field, 0 for "title" and 1 for "game_name". The form
 * from createLabelPane edits both, its combo box writing "kG" and its chip opening a ValuePicker
 * that fills "kS". execute parses "kS" afresh on every run, so a pick made in the form applies
 * from the next run.
 */
package app.twitch.action;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.core.state.StateSystem;
import app.core.theme.ThemeSchemes;
import app.core.ui.DropdownField;
import app.folders.menu.ValueManager;
import app.state.StateDef;
import app.customstate.ui.ValuePicker;
import app.frames.Messages;
import app.twitch.TwitchApi;
import app.main.MainStage;
import app.util.Colors;
import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitchGameInfoToValue extends Action2 {

  public static String actionType = "TWITCH_GAME_INFO_TO_VALUE_ACTION";
  public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

  static {
    IS_ALLOWED_IN.add(0);
    IS_ALLOWED_IN.add(1);
    IS_ALLOWED_IN.add(5);
    IS_ALLOWED_IN.add(4);
  }

  private DropdownField valueSelector = null;


  public TwitchGameInfoToValue() {

    this.setProperty("kActionType", TwitchGameInfoToValue.actionType);
    this.setProperty("kName", "Stream Info to Value");
    this.setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_twitch_game_info_to_value"));
    this.setProperty("kCI", 11);
    this.setProperty("kColorIndex",10);
    this.setProperty("kIsEvent", false);
    this.setProperty("kIsEdit", false);
    this.setProperty("kIsOnHoldReady", false);

    // "kS" starts empty, so execute stops with a log entry until a value is chosen; "kG" starts at
    // 0, the title.
    this.setValue("kS","");
    this.setValue("kG",0);
  }


  @Override
  public void execute(StringMap binding) {
    StateDef stateDef = null;

    try {
      // An exception and a null result both end the run with a log entry, (01) and (02) telling
      // them apart.
      stateDef = StateDef.fromJson((String)getValue2("kS"));
    } catch (Exception e) {
      Logger.getInstance().logError("State System", "Cannot write Stream Info to an not existing Value (01)");
      return;
    }

    if( stateDef == null ) {
      Logger.getInstance().logError("State System", "Cannot write Stream Info to an not existing Value (02)");
      return;
    }

    // Only 0 and 1 write anything; any other mode leaves the target untouched.
    final int mode = (int) getValue2("kG");

    final String response = TwitchApi.getStreamsForUser();
    try {
      final JSONObject responseJson = new JSONObject(response);

      // A reply without a "data" key ends the run with no log entry.
      if (responseJson.has("data")) {
        final JSONArray jsonArr = responseJson.getJSONArray("data");
        // Only the first entry of "data" is read; an empty array is logged as not being live.
        if (jsonArr.length() > 0) {
          final JSONObject obj = jsonArr.getJSONObject(0);
          if (mode == 0) {
            if (obj.has("title")) {
              // We want to assign to a local value
              if (stateDef.getStateId().contains("$local{")) {
                // Ids containing "$local{" go into this run's binding and all others into the
                // global StateSystem; when no binding was passed, a new StringMap gives store
                // somewhere to write.
                if(binding == null) {
                  binding = new StringMap();
                }
                binding.store(stateDef.getStateId(), obj.getString("title"));
              } else {
                StateSystem.getInstance().setState(stateDef.getStateId(), obj.getString("title"));
              }
            } else {
              Logger.getInstance().logError("Twitch", "Could not retrieve stream info. Unexpected data: " + response);
            }
          } else if (mode == 1) {
            if (obj.has("game_name")) {
              // We want to assign to a local value
              if (stateDef.getStateId().contains("$local{")) {
                if(binding == null) {
                  binding = new StringMap();
                }
                binding.store(stateDef.getStateId(), obj.getString("game_name"));
              } else {
                StateSystem.getInstance().setState(stateDef.getStateId(), obj.getString("game_name"));
              }
            } else {
              Logger.getInstance().logError("Twitch", "Could not retrieve stream info. Unexpected data: " + response);
            }
          }

        } else {
          Logger.getInstance().logError("Twitch", "Could not retrieve stream info. Are you currently live?");
        }
      }
    } catch (JSONException e) {
      // On malformed or unexpected JSON the target is set to an empty string for modes 0 and 1,
      // replacing any earlier title or category.
      Logger.getInstance().logError("State System", "Cannot write Stream Info because retrieved data is incorrect (03)");
      if (mode == 0) {
        // We want to assign to a local value
        if (stateDef.getStateId().contains("$local{")) {
          if(binding == null) {
            binding = new StringMap();
          }
          binding.store(stateDef.getStateId(), "");
        } else {
          StateSystem.getInstance().setState(stateDef.getStateId(), "");
        }
      } else if (mode == 1) {
        if (stateDef.getStateId().contains("$local{")) {
          if(binding == null) {
            binding = new StringMap();
          }
          binding.store(stateDef.getStateId(), "");
        } else {
          StateSystem.getInstance().setState(stateDef.getStateId(), "");
        }
      }
    }
  }


  @Override
  public Pane createLabelPane(final int sX, final int mb, final int pr, final int top, final int bottom) {

    // Reuse the pane once it has been built.
    if(owner != null) {
      return owner;
    }

    // This list is displayed when the user has to choose the desired action.
    final ArrayList<ChoiceItem> LIST = new ArrayList<ChoiceItem>();
    LIST.add(new ChoiceItem(0, Messages.getMessage("StreamInfo.label_stream_title")));
    LIST.add(new ChoiceItem(1, Messages.getMessage("StreamInfo.label_stream_category")));

    // Keep this here, as the value might change between switching from
    // one instance to another inside the touch object frame.
    StateDef s = null;
    try {
      s = StateDef.fromJson((String)getValue2("kS"));
    } catch (Exception e) {
    }

    // The combo box preset and the chip text come from "kG" and "kS" as they stand at this moment;
    // afterwards the chip text changes only in openValuePicker.
    owner = new FormRow(this);
    owner.addLabel(1, Messages.getMessage("TwitchGameInfoToValue.stream_info_selector_prefix"));
    // The callback stores the chosen item's id, so picking the category entry writes 1 to "kG".
    owner.addComboBox(2, ChoiceItem.class, optionForIndex((int) getValue2("kG")), LIST, selected -> putValue("kG", ((ChoiceItem) selected).getId()));

    owner.addLabel(2, Messages.getMessage("TwitchGameInfoToValue.value_selector_prefix"));
    String selectorValue = "";
    if(s != null) {
      selectorValue = s.getPrettyName();
    }
    // The chip shows an empty string while "kS" cannot be parsed; clicking it opens the picker.
    valueSelector = owner.addChipField(3, selectorValue, v -> openValuePicker());
    return owner;
  }


  // resolve the options and return the item that should be preselected
  private ChoiceItem optionForIndex(final int index) {

    // select the item, unknown indexes fall back to the first item
    switch (index) {
      case 1:
        return new ChoiceItem (1, Messages.getMessage("StreamInfo.label_stream_category"));
      default:
        return new ChoiceItem (0, Messages.getMessage("StreamInfo.label_stream_title"));
    }
  }


  /**
   * Answers whether this action refers to the given value, comparing state ids without regard to
   * case; a blank "kS" gives false.
   */
  public boolean getNodes(final StateDef state) {

    StateDef s = null;
    try {
      final String value = (String)getValue2("kS");
      // kS is not set yet
      if (value == null || value.isBlank() ) {
        return false;
      }

      // Get info from value
      s = StateDef.fromJson(value);

      // Does this action use the value?
      if (!s.getStateId().equalsIgnoreCase(state.getStateId())) {
        // No, this action uses a different value
        return false;
      }

      return true;

    } catch (Exception e) {
    }
    // Reached when parsing "kS" or the comparison throws, which makes the method report true.
    return true;
  }


  private void openValuePicker() {
    // Color for the ValuePicker
    final String bgColor = Colors.fromFxColor(ThemeSchemes.getColor((int) this.getProperty("kColorIndex")));
    final String altColor = Colors.fromFxColor(ThemeSchemes.getAltColor((int) this.getProperty("kColorIndex")));
    final ValuePicker vp = new ValuePicker(400, 400, bgColor, altColor, true, result -> {
      // Stores the pick as StateDef JSON, the form that execute and getValue parse, then refreshes
      // the chip text and calls updateLink with the inherited link.
      putValue("kS", result.getStateDef().toJson().toString());
      final String name = result.getStateDef().getPrettyName();
      valueSelector.setDisplayText(name);
      updateLink(link);
    });
    // valueSelector is set by createLabelPane, which has already run whenever the chip that
    // triggers this method exists.
    ThreadUtils.positionNear(vp, 400, 400, valueSelector);
    vp.initOwner(MainStage.instance);
    vp.show();
  }

  
  /**
   * Parses "kS" on each call and returns null when parsing fails or yields nothing.
   */
  public StateDef getValue() {
		StateDef s = null;
		try {
			s = StateDef.fromJson((String)getValue2("kS"));
		} catch (Exception e) {}
		return s;
	}

  public void setValue(final StateDef value) {
    this.putValue("kS", value.toJson().toString());
  }

  
  /**
   * Copies name, type and default from the ValueManager entry with the same id onto the object
   * returned by getValue() and writes it back to "kS".
   */
  public void syncValue() {
    final StateDef ownValue = getValue();
    if(ownValue != null) {
      // Make sure this object has the most recent data from the ValueManager.
      final StateDef otherValue = ValueManager.getInstance().getValueById(ownValue.getStateId());
      // Runs only when the ValueManager knows the id, otherwise "kS" stays as it was; the object
      // from getValue is edited in place, so putValue is needed for the change to persist.
      if(otherValue != null) {
        ownValue.setPrettyName(otherValue.getPrettyName());
        ownValue.setType(otherValue.getType());
        ownValue.setDefaultValue(otherValue.getDefaultValue());
        putValue("kS", ownValue.toJson().toString());
      }
    }
  }

}
