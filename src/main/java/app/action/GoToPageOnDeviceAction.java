/*
 * Defines an action that pairs a target page, kept under value key kPP, with a device id kept
 * under kDI. createLabelPane builds a cached editor row with a chip and a text input. The chip
 * opens a page chooser whose callback stores the pick through setPageName, and the text input
 * writes each edit straight to kDI. resolveDeviceId expands placeholders in the stored device id
 * against a variable map. The toolbar offers a button that closes the editing frame and posts the
 * page name on the event bus.
 */
package app.action;

import app.core.actions.ActionToolbar;
import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.dialogs.Dialogs;
import app.core.folderdialog.PageSelector2;
import app.core.model4.LocatedItem;
import app.core.model4.StringMap;
import app.core.pages.PageViewMode;
import app.core.theme.ThemeSchemes;
import app.core.ui.DropdownField;
import app.frames.ButtonEditorFrame;
import app.frames.Messages;
import app.main.MainStage;
import app.util.Colors;
import app.util.EventBusHolder;
import app.util.StateManager;
import app.util.ThreadUtils;

import java.io.File;
import java.util.HashSet;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

public class GoToPageOnDeviceAction extends Action2 {

  public GoToPageOnDeviceAction() {

    // Set the default properties
    setProperty("kActionType", "GOTO_PAGE_ON_DEVICE_ACTION");
    setProperty("kName", "Go To Page on Device");
    setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_on_device_go_to_page"));
    setProperty("kColorIndex", 3);
    setProperty("kCI", 2);
    setProperty("kIsEvent", false);
    setProperty("kIsEdit", false);
    setProperty("kIsOnHoldReady", false);
    setProperty("link_ref", "on_device_go_to_page");

    // adding keys to the value map
    setValue("kPP", Messages.getMessage("GoToPageAction.select_page_option"));
    // The device id starts empty, so the text input opens blank and getDefaultName shows "[  ]"
    // for the device.
    setValue("kDI", "");

  }

  @Override
  public String getDefaultName() {

    // Both values appear as stored, for example "Go to page [ /Home.tml ] on device [ tablet-1 ]".
    return "Go to page [ " + (String) getValue2("kPP") + " ] on device [ " + (String) getValue2("kDI") + " ]";

  }

  @Override
  public void execute(StringMap vars) {

  }

  private DropdownField pageNode;

  @Override
  public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {

    // Built once and cached in the inherited owner field; the arguments are not used.
    if (owner != null) return owner;

    String val = (String) getValue2("kPP");

    // The chip shows only the file name without .tml, so "/pages/Home.tml" gives "Home". A value
    // with no separator is kept whole, because lastIndexOf returns -1 and the substring then
    // starts at 0.
    val = val.substring(val.lastIndexOf(File.separator) + 1).replace(".tml", "");

    owner = new FormRow(this);

    // Label widgets and conditions
    owner.addLabel(1, Messages.getMessage("GoToPageAction.prefix"));
    pageNode = owner.addChipField(2, val, c -> openPageChooser());
    owner.addLabel(2, Messages.getMessage("GoToPageOnDeviceAction.prefix_device_id"));
    // Every text change is stored immediately, so kDI follows the field without a separate save
    // step.
    owner.addTextInput(3, (String) getValue2("kDI"), value -> putValue("kDI", (String) value));

    return owner;

  }

  /**
   * Open the page chooser.
   */
  private void openPageChooser() {

    String c1 = Colors.fromFxColor(ThemeSchemes.ThemeColors.primaryColor((int) getProperty("kColorIndex")));
    String c2 = Colors.fromFxColor(ThemeSchemes.ThemeColors.altColor((int) getProperty("kColorIndex")));

    // Find the window from the pageNode
    Window window = this.pageNode.getScene().getWindow();
    // Ensure it's a Stage (for the chooser to be attached properly)
    Stage owner = MainStage.instance;
    // Falls back to the main stage when the row's window is not a Stage, for example a popup.
    if (window instanceof Stage) {
      owner = (Stage) window;
    }

    // The display text is updated and the chip resized before the full value is stored under kPP.
    PageSelector2 chooser = new PageSelector2(400, 400, c1, c2, PageViewMode.VIEW_FOR_PAGES_AND_SPECIALS, value -> {
      pageNode.getDisplay().setText(ThreadUtils.toDisplayName(value));
      pageNode.fitWidth();
      setPageName(value);
    }, null);

    ThreadUtils.positionChooser(chooser, 400, 400, pageNode);
    chooser.initOwner(owner); // Use the stage containing the button
    chooser.show();

  }

  public void setPageName(String value) {

    putValue("kPP", value);

  }

  public String getPageName() {

    return (String) getValue2("kPP");

  }

  public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

  @Override
  public Node getToolbarNode() {

    ActionToolbar toolbar = new ActionToolbar(this);

    return toolbar.addEnableToggle()
            .addDocsButton()
            .addRunButton()
            .addButton("Show in Desktop", "toolbox_icon_leave.png", (view, event) -> {
              Scene theScene = view.getScene();
              Window theWindow = theScene.getWindow();
              if (theWindow instanceof ButtonEditorFrame) {
                ButtonEditorFrame frame = (ButtonEditorFrame) theWindow;
                if (frame.isModified()) {
                  // Declining the unsaved-changes prompt leaves the frame open and sends no
                  // LocatedItem.
                  if (Dialogs.confirm(Messages.getMessage("Toolbox.message_you_have_not_saved_changes"))) {
                    frame.closeLater();
                    EventBusHolder.getBus().post(new LocatedItem(1001, getPageName()));
                  }
                } else {
                  frame.closeLater();
                  EventBusHolder.getBus().post(new LocatedItem(1001, getPageName()));
                }
              }
            }).getContainer();

  }

  static {

    IS_ALLOWED_IN.add(0);
    IS_ALLOWED_IN.add(1);
    IS_ALLOWED_IN.add(5);
    IS_ALLOWED_IN.add(4);

  }

  public String resolveDeviceId(StringMap vars) {

    // Resolved from the given variables on each call, so one stored template such as a
    // placeholder-based id can name a different device per run; kDI itself keeps the template.
    return StateManager.resolvePlaceholders((String) getValue2("kDI"), vars);

  }

}
