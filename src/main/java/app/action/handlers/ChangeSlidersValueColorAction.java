/*
 * Stores two colours and a method id for colouring a slider's value, and hands them on through the
 * action's JSON. The label pane shows only the two colour pickers. The connector pane adds a combo
 * box for method ids 1 to 3. createDefaultJson writes "kCB" as color1, "kCF" as color2 and "kM" as
 * method. execute does nothing, so the JSON is the only output.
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

public class ChangeSlidersValueColorAction extends Action2 {

  /**
   * Static and shared by all instances; it holds only the code 6.
   */
  public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

  static {
    IS_ALLOWED_IN.add(6);
  }

  public ChangeSlidersValueColorAction() {
    setProperty("kActionType", "SLIDER_CHANGE_VALUE_COLOR");
    setProperty("kName", "Change Sliders Value Color");
    setProperty("kMN", Messages.getMessage("Action.visuals.change_slider_value_color"));
    setProperty("kCI", 13);
    setProperty("kColorIndex", 17);
    setProperty("kIsEvent", false);
    setProperty("kIsEdit", false);
    setProperty("kISC", true);
    setProperty("kIOMS", true);
    // All three values start as the int 1 and are later cast with (int), so they must stay
    // Integer.
    setValue("kCF", 1);
    setValue("kCB", 1);
    setValue("kM", 1);
    putValue("kRangeScale", 1D);
  }

  @Override
  public void execute(StringMap variables) {
  }

  /**
   * Builds a new row each call with the label and both pickers, but no method selector.
   */
  public HBox createOptionsBox(int w, int marginTop, int marginBottom, int r, int extra) {
    FormRow form = new FormRow(this);
    form.addLabel(1, Messages.getMessage("ChangeSlidersValueColorAction.prefix_change_slider_value_color"));
    form.addColorPicker(2, (int) getValue2("kCF"), color -> {
      putValue("kCF", color);

    });

    form.addColorPicker(2, (int) getValue2("kCB"), color -> {

      putValue("kCB", color);

    });

    return form;
  }

  @Override
  public Pane createConnectorPane() {
    // The connector pane repeats the pickers from createOptionsBox and adds the method choice
    // after them.
    FormRow form = new FormRow(this);

    form.addLabel(1, Messages.getMessage("ChangeSlidersValueColorAction.prefix_change_slider_value_color"));
    form.addColorPicker(2, (int) getValue2("kCF"), color -> {


      putValue("kCF", color);

    });

    form.addColorPicker(2, (int) getValue2("kCB"), color -> {

      putValue("kCB", color);

    });
    form.addLabel(2, Messages.getMessage("ImageAdjustmentReplaceColor.prefix_using_method"));

    // The ids 1, 2 and 3 are what gets stored in "kM"; the labels come from Messages.
    ArrayList<ChoiceItem> items = new ArrayList<>();
    items.add(new ChoiceItem(1,
      Messages.getMessage("General.method_relative")));
    items.add(new ChoiceItem(2,
      Messages.getMessage("General.method_absolute")));
    items.add(new ChoiceItem(3,
      Messages.getMessage("Slider.colors_options.method_color")));

    // The stored id is used to preselect an entry, and a new selection writes its id back to "kM".
    form.addComboBox(3, ChoiceItem.class, ChoiceItem.findById((int) getValue2("kM"), items), items, e -> {
      putValue("kM", ((ChoiceItem) e).getId());
    });
    return form;
  }

  @Override
  public String getHint() {
    return "SliderValueColorChanger";
  }

  /**
   * Scaling is left empty; the stored colours and method are not changed by scale.
   */
  @Override
  public void onScale(double sc) {

  }

  @Override
  public String getCategory() {
    return "sliderValuePercentageColor";
  }

  @Override
  public JSONObject createDefaultJson() {
    // As in the container action, "kCB" maps to color1 and "kCF" to color2.
    int color1 = (int) getValue2("kCB");
    int color2 = (int) getValue2("kCF");
    int method = (int) getValue2("kM");

    // The values are added on top of the base JSON from Action2, replacing any keys with the same
    // name.
    JSONObject root = super.createDefaultJson();
    root.put("color1", color1);
    root.put("color2", color2);
    root.put("method", method);
    return root;
  }
  @Override
  public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
    return createOptionsBox(w, marginTop, marginBottom, r, extra);
  }
}
