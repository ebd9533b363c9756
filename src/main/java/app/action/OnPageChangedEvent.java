/*
 * Defines an event trigger that matches page changes against a target page stored under value key
 * kP. runAction fires only for PageChangedEvent configurations whose page id matches the target,
 * or for any page when the target is "*". buildPane creates the editor row, whose chip opens a
 * page chooser in VIEW_FOR_PAGES_AND_WILDCARD mode and stores the pick through setPageName. The
 * static set limits the event to section 3.
 */
package app.action;

import app.core.actions.Action2;
import app.core.config.Config;
import app.core.connection.ClientConnection;
import app.core.controls.FormRow;
import app.core.folderdialog.PageSelector2;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.core.pages.PageViewMode;
import app.core.theme.ThemeSchemes;
import app.core.ui.DropdownField;
import app.events.page.PageChangedEvent;
import app.frames.Messages;
import app.main.MainStage;
import app.util.Colors;
import app.util.ThreadUtils;

import java.io.File;
import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class OnPageChangedEvent extends Action2 {

  public OnPageChangedEvent() {

    setProperty("kActionType", "ON_PAGE_CHANGED_EVENT");
    setProperty("kName", "When current Page is changed");
    setProperty("kMN", Messages.getMessage("Action.utility_when_page_is_changed"));
    setProperty("kCI", 2);
    setProperty("kColorIndex", 0);
    setProperty("kIsEvent", true);
    setProperty("kIsEdit", false);
    setProperty("kISC", false);
    setProperty("link_ref", "when_page_changed");

    // value properties
    setValue("kP", Messages.getMessage("GoToPageAction.select_page_option"));

  }

  @Override
  public String getDefaultName() {

    return "When Page is changed to [ " + (String) getValue2("kP") + " ]";

  }

  @Override
  public String getNameText(int fontsize) {

    return "When Page is changed";

  }

  @Override
  public String getType() {

    return "ON_PAGE_CHANGED_EVENT";

  }

  private DropdownField pageNode;

  /**
   * A new FormRow and chip are built on every call, with no caching, and pageNode is repointed to
   * the newest chip.
   */
  public HBox buildPane(int w, int marginTop, int marginBottom, int r, int extra) {

    String val = (String) getValue2("kP");

    // Strips the directory and the .tml suffix for display; a "*" target is shown unchanged.
    val = val.substring(val.lastIndexOf(File.separator) + 1).replace(".tml", "");

    FormRow form = new FormRow(this);

    form.addLabelWithFlag(1, Messages.getMessage("OnPageChangedEvent.action_label_prefix"), true);
    pageNode = form.addChipField(3, val, c -> openPageChooser());

    return form;

  }

  @Override
  public void execute(StringMap vars) {

  }

  /**
   * Fires (1) when a device switched to the chosen page, or to any page for the wildcard "*";
   * any other event, or another page, gives 2.
   */
  @Override
  public int runAction(Config config, Page page, int col, int row, StringMap variables, ClientConnection connection) {

    if (config instanceof PageChangedEvent) {
      // The target is compared as stored. "*" matches every page id, while "Home" matches "Home"
      // or "HOME" but not "/Home.tml".
      String target = getPageName();
      if (target.equals("*") || target.equalsIgnoreCase(((PageChangedEvent) config).getPageId())) {
        return 1;
      }
    }
    return 2;

  }

  private void openPageChooser() {

    String c1 = Colors.fromFxColor(ThemeSchemes.ThemeColors.primaryColor((int) getProperty("kColorIndex")));
    String c2 = Colors.fromFxColor(ThemeSchemes.ThemeColors.altColor((int) getProperty("kColorIndex")));

    PageSelector2 chooser = new PageSelector2(400, 400, c1, c2, PageViewMode.VIEW_FOR_PAGES_AND_WILDCARD, value -> {
      pageNode.getDisplay().setText(ThreadUtils.toDisplayName(value));
      pageNode.fitWidth();
      setPageName(value);
    }, null);

    ThreadUtils.positionChooser(chooser, 400, 400, pageNode);
    // The chooser is always owned by the main stage, whichever window holds the chip.
    chooser.initOwner(MainStage.instance);
    chooser.show();

  }

  public void setPageName(String value) {

    putValue("kP", value);

  }

  public String getPageName() {

    return (String) getValue2("kP");

  }

  // These are the sections that allow this event to be added
  public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

  static {
    IS_ALLOWED_IN.add(3);
  }

  @Override
  public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {

    return this.buildPane(w, marginTop, marginBottom, r, extra);

  }

}
