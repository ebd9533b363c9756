/*
 * Stores the settings for a slider's text: a template string, a decimal count and a
 * value-representation id. These settings are edited only in the connector pane. createLabelPane
 * returns an empty FormRow by way of createOptionsBox. createDefaultJson sends the three values as
 * text, decimals and method. execute does nothing, so the JSON is the only output.
 */
package app.action.handlers;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.frames.Messages;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class ChangeSlidersTextAction extends Action2 {

  /**
   * Static and shared by all instances; it holds only the code 6.
   */
  public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

  static {
    IS_ALLOWED_IN.add(6);
  }

  public ChangeSlidersTextAction() {
    setProperty("kActionType", "SLIDER_CHANGE_TEXT_VALUE");
    setProperty("kName", "Change Sliders Text");
    setProperty("kMN", Messages.getMessage("Action.visuals.change_slider_title"));
    setProperty("kCI", 13);
    setProperty("kColorIndex", 17);
    setProperty("kIsEvent", false);
    setProperty("kIsEdit", false);
    setProperty("kISC", true);
    setProperty("kIOMS", true);
    setValue("kT", "Value: $sliderval %"); // Text string
    setValue("kD", "0"); // String value -> Decimals
    setValue("kV", 1); // Text value representation
    // Stored with putValue rather than setValue, as in the other slider actions.
    putValue("kRangeScale", 1D);
  }

  @Override
  public void execute(StringMap variables) {

  }

  /**
   * Returns a row with no controls, so the label pane of this action is empty.
   */
  public HBox createOptionsBox(int w, int marginTop, int marginBottom, int r, int extra) {
    FormRow form = new FormRow(this);
    return form;
  }

  @Override
  public Pane createConnectorPane() {
    FormRow form = new FormRow(this);
    form.addLabel(1, Messages.getMessage("ChangeSlidersTextAction.prefix_set_text"));
    // Every edit of the text field replaces "kT" with the new text.
    form.addTextField(2, (String) getValue2("kT"), txt -> {
      putValue("kT", (String) txt);
    });
    form.addLabel(2, Messages.getMessage("ChangeSlidersTextAction.prefix_with_decimals"));

    // The choices are strings "0" to "4", matching "kD", which is stored as a String rather than a
    // number.
    ArrayList<String> decimals = new ArrayList<>();
    decimals.add("0");
    decimals.add("1");
    decimals.add("2");
    decimals.add("3");
    decimals.add("4");
    form.addComboBox(2, String.class, (String) getValue2("kD"), decimals, txt -> {
      putValue("kD", (String) txt);
    });

    form.addLabel(2, Messages.getMessage("ChangeSlidersTextAction.prefix_value_representation"));

    // Only the ids 1 and 2 are ever written to "kV" from this box; 1 is also the constructor
    // default.
    ArrayList<ChoiceItem> items = new ArrayList<>();
    items.add(new ChoiceItem(1,
      Messages.getMessage("Slider.value_text_options.value_as_percentage")));
    items.add(new ChoiceItem(2,
      Messages.getMessage("Slider.value_text_options.value")));

    // The stored id is looked up in items to preselect the entry, and the selected item's id is
    // written back.
    form.addComboBox(3, ChoiceItem.class, ChoiceItem.findById((int) getValue2("kV"), items), items, e -> {
      putValue("kV", ((ChoiceItem) e).getId());
    });
    return form;
  }

  @Override
  public String getHint() {
    return "SliderTextChanger";
  }

  @Override
  public void onScale(double sc) {

  }

  @Override
  public String getCategory() {
    return "sliderText";
  }

  @Override
  public JSONObject createDefaultJson() {
    String text = (String) getValue2("kT");
    int method = (int) getValue2("kV");
    String decimals = (String) getValue2("kD");
    // Parsing trims surrounding whitespace first; text that is not a number leaves 0, and the
    // exception is swallowed.
    int decimalsInt = 0;
    try {
      decimalsInt = Integer.parseInt(decimals.trim());
    } catch (Exception e) {

    }

    JSONObject root = super.createDefaultJson();
    root.put("text", text);
    root.put("method", method);
    // The original string is sent under "decimals", for example "2", not the parsed int.
    root.put("decimals", decimals);
    return root;
  }
  @Override
  public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
    // The label pane delegates to createOptionsBox, which gives the empty row.
    return createOptionsBox(w, marginTop, marginBottom, r, extra);
  }

}
