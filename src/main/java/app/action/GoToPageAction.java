/*
 * Defines an action that names a target page, kept under the value key KEY_PAGE_NAME, and lets the
 * user choose it in an editor row. The constructor seeds the property and value maps, and onLoaded
 * turns a bare stored name into a separator-prefixed .tml path. createLabelPane builds a row whose
 * chip opens a page chooser, and the chooser callback writes the pick back through setPageName.
 * The toolbar adds a button that closes the editing frame and posts the page name on the
 * application event bus.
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
import app.util.ThreadUtils;

import java.io.File;
import java.util.HashSet;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

public class GoToPageAction extends Action2 {

  public GoToPageAction() {

    setProperty("kActionType", "GOTO_PAGE_ACTION");
    setProperty("kName", "Go To page");
    setProperty("kColorIndex", 3);
    setProperty("kCI", 2);
    setProperty("kIsEvent", false);
    setProperty("kIsEdit", false);
    setProperty("kIsOnHoldReady", false);
    setProperty("link_ref", "go_to_page");
    // onLoaded leaves this placeholder text unchanged, so a page that was never picked is not
    // turned into a path.
    setValue("KEY_PAGE_NAME", Messages.getMessage("GoToPageAction.select_page_option"));

  }

  @Override
  public void onLoaded() {

    String val = (String) getValue2("KEY_PAGE_NAME");
    // Only values that are not already .tml paths, not the placeholder and not "(Previous Page)"
    // are rewritten. For example, "Home" becomes "/Home.tml" where the separator is "/", while
    // "Home.tml" and "(previous page)" are kept, because the last two checks ignore case.
    if (val.trim().endsWith(".tml") == false && val.equalsIgnoreCase(Messages.getMessage("GoToPageAction.select_page_option")) == false && val.equalsIgnoreCase("(Previous Page)") == false) {
      // turn a bare page name into a page file path
      putValue("KEY_PAGE_NAME", File.separator + val + ".tml");
    }

  }

  @Override
  public String getDefaultName() {

    // The raw stored value is shown, so a loaded page reads as "Go to page [ /Home.tml ]".
    return "Go to page [ " + (String) getValue2("KEY_PAGE_NAME") + " ]";

  }

  @Override
  public void execute(StringMap vars) {

  }

  /**
   * Set by createLabelPane and read by openPageChooser, so the row must be built before the
   * chooser can open.
   */
  private DropdownField pageNode;

  @Override
  public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {

    // The row is built once and cached in the inherited owner field, and later calls return it
    // without using their arguments.
    if (owner != null) return owner;

    String val = (String) getValue2("KEY_PAGE_NAME");

    // Only the file name without .tml is shown, so "/pages/Home.tml" gives "Home". With no
    // separator, lastIndexOf gives -1, so the whole string is kept.
    val = val.substring(val.lastIndexOf(File.separator) + 1).replace(".tml", "");

    owner = new FormRow(this);

    // Label widgets and conditions
    owner.addLabel(1, Messages.getMessage("GoToPageAction.prefix"));
    pageNode = owner.addChipField(3, val, c -> openPageChooser());

    return owner;

  }

  private void openPageChooser() {

    String c1 = Colors.fromFxColor(ThemeSchemes.ThemeColors.primaryColor((int) getProperty("kColorIndex")));
    String c2 = Colors.fromFxColor(ThemeSchemes.ThemeColors.altColor((int) getProperty("kColorIndex")));

    // Find the window from the pageNode
    Window window = this.pageNode.getScene().getWindow();
    // Ensure it's a Stage (for the chooser to be attached properly)
    Stage owner = MainStage.instance;
    // The local owner shadows the inherited field. The chooser attaches to the row's own window
    // when that is a Stage, and otherwise to the main stage.
    if (window instanceof Stage) {
      owner = (Stage) window;
    }

    // The chip shows the display form of the pick while the full value is stored.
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

    putValue("KEY_PAGE_NAME", value);

  }

  public String getPageName() {

    return (String) getValue2("KEY_PAGE_NAME");

  }

  /**
   * Integer section codes where this action may be added, filled once by the static block below.
   */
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
              // The button acts only inside a ButtonEditorFrame. With unsaved changes it asks for
              // confirmation, and declining leaves the frame open and posts nothing.
              if (theWindow instanceof ButtonEditorFrame) {
                ButtonEditorFrame frame = (ButtonEditorFrame) theWindow;
                if (frame.isModified()) {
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
}
