/*
 * Stores two colour values for a slider container and hands them on only through the action's
 * JSON. "kCF" and "kCB" are edited with colour pickers, and createDefaultJson writes "kCB" as
 * color1 and "kCF" as color2. The label pane and the connector pane each build a new FormRow with
 * the same label and pickers, so both edit the same stored values. execute does nothing, so the
 * JSON is the only output.
 */
package app.action.handlers;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.model4.StringMap;
import app.frames.Messages;

import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class ChangeSlidersContainerColorAction extends Action2 {
  /**
   * Static and shared by all instances; it holds only the code 6.
   */
  public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

  static {
    IS_ALLOWED_IN.add(6);
  }

  public ChangeSlidersContainerColorAction() {
    super();
    setProperty("kActionType", "SLIDER_CHANGE_CONTAINER_COLOR");
    setProperty("kName", "Change Sliders Container Color");
    setProperty("kMN", Messages.getMessage("Action.visuals.change_slider_container_color"));
    setProperty("kCI", 13);
    setProperty("kColorIndex", 17);
    setProperty("kIsEvent", false);
    setProperty("kIsEdit", false);
    setProperty("kISC", true);
    setProperty("kIOMS", true);
    // Both colours start as the int 1, and they must stay Integer values, because the pickers and
    // createDefaultJson cast them with (int).
    setValue("kCF", 1);
    setValue("kCB", 1);
    putValue("kRangeScale", 1D);
  }

  @Override
  public void execute(StringMap variables) {
  }

  /**
   * Builds a new row on each call; nothing is cached, unlike panes that reuse owner.
   */
  public HBox createOptionsBox(int w, int marginTop, int marginBottom, int r, int extra) {
    FormRow form = new FormRow(this);
    form.addLabel(1, Messages.getMessage("ChangeSlidersValueContainerColorAction.prefix_change_slider_container_color"));
    // Each picker callback stores the picked value straight back under its key.
    form.addColorPicker(2, (int) getValue2("kCF"), color -> {
      putValue("kCF", color);

    });

    form.addColorPicker(3, (int) getValue2("kCB"), color -> {
      putValue("kCB", color);
    });

    return form;
  }

  @Override
  public Pane createConnectorPane() {
    FormRow form = new FormRow(this);

    form.addLabel(1, Messages.getMessage("ChangeSlidersValueContainerColorAction.prefix_change_slider_container_color"));
    form.addColorPicker(2, (int) getValue2("kCF"), color -> {
      putValue("kCF", color);

    });

    form.addColorPicker(3, (int) getValue2("kCB"), color -> {
      putValue("kCB", color);

    });

    return form;
  }

  @Override
  public String getHint() {
    return "SliderContainerColorChanger";
  }

  /**
   * Scaling is deliberately left empty; the stored colours are not changed by scale.
   */
  @Override
  public void onScale(double sc) {

  }

  @Override
  public String getCategory() {
    return "sliderContainerPercentageColor";
  }

  @Override
  public JSONObject createDefaultJson() {
    // The keys are crossed: "kCB" goes out as color1 and "kCF" as color2.
    int color1 = (int) getValue2("kCB");
    int color2 = (int) getValue2("kCF");

    // The colours are added after the base JSON from Action2, so they replace any same-named keys
    // it contains.
    JSONObject root = super.createDefaultJson();
    root.put("color1", color1);
    root.put("color2", color2);
    return root;
  }

  @Override
  public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
    // The label pane shows the same two pickers as the connector pane.
    return createOptionsBox(w, marginTop, marginBottom, r, extra);
  }
}
