/*
 * Keeps a button's icon in step with an external file that is watched for changes. runAction
 * reacts only to a FileChangeEvent whose absolute path equals the resolved "kF" path, ignoring
 * case. sendButtonIcon then Base64-encodes the whole file and puts it, with the button coordinates
 * and page title, into an "updateButtonIcon64" payload. A new StateUpdateThread targeted at the
 * page's path sends it. Other config types are ignored.
 */
package app.action.handlers;

import app.core.actions.Action2;
import app.core.actions2.StateUpdateThread;
import app.core.config.Config;
import app.core.connection.ClientConnection;
import app.core.controls.FormRow;
import app.core.model4.Coordinate;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.util.FileUtil;
import app.util.StateManager;
import app.watch.FileChangeEvent;

import java.io.File;
import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class KeepIconAsFileAction extends Action2 {
  public static String ACTION_TYPE = "KEEP_ICON_AS_FILE_EVENT";

  private Coordinate iconMode = Coordinate.UNSET;
  private String filePath = "";

  /**
   * Static and shared by all instances; it holds the codes 0 and 1.
   */
  public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

  static {
    IS_ALLOWED_IN.add(0);
    IS_ALLOWED_IN.add(1);
  }

  public KeepIconAsFileAction() {
    super();
    setProperty("kActionType", ACTION_TYPE);
    setProperty("kName", "Keep Icon same as File");
    setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_keep_icon_same_as_file"));
    setProperty("kCI", 13);
    setProperty("kColorIndex", 0);
    // Marked as an event, so this action runs in response to events, while execute itself is
    // empty.
    setProperty("kIsEvent", true);
    setProperty("kIsEdit", false);
    setProperty("kIsOnHoldReady", false);
    setValue("kF", ""); // filePath
  }

  @Override
  public int runAction(Config config, Page page, final int btnX, final int btnY,
                       StringMap variables, final ClientConnection clientConnection) {
    // The pattern match binds evt only when config is a FileChangeEvent; any other config sends
    // nothing.
    if(config instanceof FileChangeEvent evt){
      // Matching ignores case, so "C:\Icons\a.png" matches an event for "c:\icons\A.PNG".
      if(evt != null && this.getFilePath().equalsIgnoreCase(evt.getFile().getAbsolutePath())){
        sendButtonIcon(page, btnX, btnY, clientConnection);
      }
    }
    // Returns 2 whether or not an icon was sent.
    return 2;
  }

  public void sendButtonIcon(Page page, final int btnX, final int btnY, final ClientConnection clientConnection) {
    // A null or blank resolved path stops the send before the file is read.
    if(this.getFilePath() == null || this.getFilePath().isBlank()){
      return;
    }
    // The whole file is read and encoded each time, so large files give large payloads.
    String base64 = FileUtil.encodeBase64(new File(getFilePath()));

    JSONObject jsonUpdateButtonIcon = new JSONObject();
    jsonUpdateButtonIcon.put("type", "updateButtonIcon64");
    jsonUpdateButtonIcon.put("btnX", btnX);
    jsonUpdateButtonIcon.put("btnY", btnY);
    jsonUpdateButtonIcon.put("btnIcon64", base64);
    jsonUpdateButtonIcon.put("pageTitle", page.getTitle());

    StateUpdateThread st = new StateUpdateThread(null);
    st.addPayload(jsonUpdateButtonIcon);
    // The update is addressed by the page's path, while the payload carries the page's title.
    st.setTargetId(page.getPath());
    st.start();
  }

  @Override
  public String getDefaultName() {
    return "[Keep Icon same as File] " + StateManager.resolvePlaceholders((String) getValue2("kF"), null);
  }

  @Override
  public void execute(StringMap variables) {
  }

  @Override
  public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
    // The row is built once and cached in owner for later calls.
    if (owner != null) {
      return owner;
    }

    owner = new FormRow(this);

    owner.addLabel(1, Messages.getMessage("KeepButtonImageLinkedToExternalFileAction.prefix"));
    // The chosen path is written to "kF", which runAction compares against the file events.
    owner.addButton(3, (String) getValue2("kF"), filePath -> {
      putValue("kF", (String) filePath);
    });

    return owner;
  }

  public String getFilePath() {
    // Resolved with no variables map, so run-time variables never take part in matching.
    return StateManager.resolvePlaceholders((String) getValue2("kF"), null);
  }

  public void setFilePath(String filePath) {
    this.putValue("kF", filePath);
  }
}
