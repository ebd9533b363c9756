/*
 * Sends a page-background update built from an image file chosen by the user. The path stored
 * under "kF" is picked through a selector limited to png and jpg files. At run time its
 * placeholders are resolved against the run's variables, and the file is checked and registered
 * with ImageUtils to get a hash. The hash plus an extension becomes the background image name in a
 * JSON payload, which a new StateUpdateThread sends to pageId. Call setPageId and setPageTitle
 * before execute; otherwise the empty-string defaults are sent.
 */
package app.action.handlers;

import app.core.actions.Action2;
import app.core.actions2.StateUpdateThread;
import app.core.connection.ClientConnection;
import app.core.controls.FormRow;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.util.ImageUtils;
import app.util.StateManager;
import app.util.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.json.JSONObject;

/**
 * The file key kF is used to retrieve the image file
 */
public class ChangePageBackgroundAction extends Action2 {
  /**
   * Holds the title after ThreadUtils.resolveTitle has run in setPageTitle; it is sent unchanged
   * as "pageTitle" in every payload.
   */
  private String pageTitle = "";
  /**
   * Passed to StateUpdateThread.setTargetId as the receiver of the update.
   */
  private String pageId = "";

  public static String ACTION_TYPE = "SET_PAGE_BACKGROUND_FROM_FILE_ACTION";
  /**
   * Static and mutable, so this one set is shared by every instance; the static block fills it
   * once when the class loads.
   */
  public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

  static {
    IS_ALLOWED_IN.add(0);
    IS_ALLOWED_IN.add(1);
    IS_ALLOWED_IN.add(4);
  }

  public ChangePageBackgroundAction() {
    setProperty("kActionType", ACTION_TYPE);
    setProperty("kName", "Change Page Background");
    setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_change_page_background"));
    setProperty("kCI", 13);
    setProperty("kColorIndex", 17);
    setProperty("kIsEvent", false);
    setProperty("kIsEdit", false);
    setProperty("kIsOnHoldReady", false);
    setProperty("link_ref", "visuals-page-background-image");
    // The empty default makes applyPageBackground log an error and skip until a path has been
    // chosen.
    setValue("kF", ""); // filePath
  }

  @Override
  public String getDefaultName() {
    // Placeholders are resolved with no variables map, so the name may differ from the path that
    // is actually used at run time.
    return "[Change Page Background to] " + StateManager.resolvePlaceholders((String) getValue2("kF"), null);
  }

  /**
   * Returns null whenever the resolved path does not exist on disk, so callers must check the
   * result.
   */
  public File getImageFile() {
    // try to find the file -> otherwise return null !
    final String kF = StateManager.resolvePlaceholders((String) getValue2("kF"), null);
    final File file = new File(kF);
    if (file.exists()) {
      return file;
    }
    return null;
  }

  public void setFilePath(String path) {
    putValue("kF", path);
  }

  /**
   * Send a state update to change the page background image
   *
   * @param variables  to resolve the filePath to the image file that should be set
   * @param connection not used
   */
  public void applyPageBackground(StringMap variables, ClientConnection connection) {
    String filePath = StateManager.resolvePlaceholders((String) getValue2("kF"), variables);
    // A path that is null or empty after resolution stops the action before any file access.
    if (filePath == null || filePath.isEmpty()) {
      Logger.getInstance().logError("Visuals", "Cannot set page background if no file has been set, skipping action");
      return;
    }
    if (!new File(filePath).exists()) {
      Logger.getInstance().logError("Visuals", "Cannot set page background if file does not exist, skipping action");
      return;
    }
    // A blank hash is treated as a failed registration, and nothing is sent.
    String imageHash = ImageUtils.registerFileHash(filePath);
    if (imageHash.isBlank()) {
      Logger.getInstance().logError("Visuals", "Something went wrong, skipping action");
    } else {
      StateUpdateThread st = new StateUpdateThread(null);

      st.setTargetId(pageId);

      JSONObject rootJson = new JSONObject();
      rootJson.put("type", "updatePageBackground");
      // Both coordinates are sent as -1, because this action carries no button position.
      rootJson.put("btnX", -1);
      rootJson.put("btnY", -1);

      // The check is case-sensitive, and every other ending falls through to ".png". For example,
      // hash "ab12" with "bg.jpg" gives "ab12.jpg", while "bg.JPG" or "bg.jpeg" gives "ab12.png".
      if (filePath.endsWith(".jpg")) {
        String imageName = imageHash + ".jpg";
        rootJson.put("backgroundImageName", imageName);
      } else {
        String imageName = imageHash + ".png";
        rootJson.put("backgroundImageName", imageName);
      }

      rootJson.put("pageTitle", pageTitle);

      st.addPayload(rootJson);
      // The send runs on its own thread, so execute returns before the update is delivered.
      st.start();
    }
  }

  @Override
  public void execute(StringMap variables) {
    // No connection is passed; applyPageBackground does not read it.
    applyPageBackground(variables, null);
  }

  @Override
  public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
    // The row is built once and cached in owner, so later calls return the same controls and
    // selector.
    if (owner != null) {
      return owner;
    }

    owner = new FormRow(this);

    owner.addLabel(1, Messages.getMessage("ChangePageBackgroundAction.prefix"));

    ArrayList<String> extensions = new ArrayList<>();
    extensions.add("*.png");
    extensions.add("*.jpg");

    // Each selection writes the chosen path back into "kF", which execute and getDefaultName then
    // read.
    owner.addSelector(3, (String) getValue2("kF"), extensions, filePath -> {
      putValue("kF", (String) filePath);
    }, 1);
    return owner;
  }

  public void setPageTitle(String pageTitle, ClientConnection connection) {
    this.pageTitle = ThreadUtils.resolveTitle(pageTitle, connection);
  }

  public void setPageId(String pageId) {
    this.pageId = pageId;
  }
}
