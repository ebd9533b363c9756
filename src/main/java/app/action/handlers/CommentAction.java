/*
 * Holds a free-text comment that, when run, is written to the log with its placeholders resolved.
 * The text is kept in a plain field, not in the action's property map. So toJson and loadJson
 * handle persistence themselves, writing and reading only a type key and the comment.
 * createCommentBox builds a styled text area whose listener copies every edit back into the field.
 * The field must therefore be set before the box is built, or the area starts from the old text.
 */
package app.action.handlers;

import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes;
import app.util.StateManager;
import app.util.ThreadUtils;

import java.awt.Color;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

public class CommentAction extends Action2 {

  /**
   * Never null after loadJson or the default, but setComment accepts any value, including null.
   */
  private String comment = "";
  /**
   * Static and shared by all instances; filled once in the static block.
   */
  public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

  static {
    IS_ALLOWED_IN.add(0);
    IS_ALLOWED_IN.add(1);
    IS_ALLOWED_IN.add(5);
    IS_ALLOWED_IN.add(4);
  }

  public CommentAction() {
    super();
  }

  @Override
  public boolean isEdit() {
    return false;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  @Override
  public void execute(StringMap variables) {
    // The log line is the prefix from ThreadUtils.getPrefix(22) followed by the comment, resolved
    // against the run's variables.
    String c = ThreadUtils.getPrefix(22) + StateManager.resolvePlaceholders(comment, variables);
    Logger.getInstance().logInfo("Action Flow", c);
  }

  @Override
  public String toJsonString() {
    return toJson().toString();
  }

  @Override
  public JSONObject toJson() {
    final JSONObject json = new JSONObject();
    // The same type string is returned by getType, so the saved JSON and the runtime type agree.
    json.put("KEY_TYPE", "COMMENT_ACTION");
    json.put("comment", comment);
    return json;
  }

  @Override
  public void loadJson(String json) {
    final JSONObject jo = new JSONObject(json);
    // A missing "comment" key leaves the current text unchanged; a value that is not a string
    // makes getString throw.
    if (jo.has("comment")) comment = jo.getString("comment");
  }

  @Override
  public String getLegacyName() {
    return "[Comment]";
  }

  @Override
  public String getTitle() {
    return "Comment:";
  }

  @Override
  public String getName2() {
    // The full comment text goes into the name with no truncation.
    return "Comment: " + comment;
  }

  @Override
  public Color getColor() {
    return ThemeSchemes.getColor(1);
  }

  @Override
  public Color getAltColor() {
    return ThemeSchemes.getAltColor(1);
  }

  public HBox createCommentBox(int w, int marginTop, int marginBottom, int r, int extra) {

    VBox box = new VBox();

    box.setStyle("-fx-background-color: rgba(255, 255, 255, .05);-fx-padding: 0 10 0 10;-fx-background-radius: 10 10 10 10;-fx-text-fill: #aaaaaa;");

    Label labelTitle = new Label("Comment:");
    labelTitle.setStyle(" -fx-pref-height: 36px;"
      + "-fx-padding: 0 0 0 20;-fx-text-fill: #999999;");
    box.getChildren().add(labelTitle);
    // A new area is made on each call, and the field always points at the most recently built one.
    commentArea = new TextArea();

    commentArea.getStyleClass().add("CommentTextArea");
    // Context-menu requests are consumed, so the text area's default menu never opens.
    commentArea.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {

      event.consume();
    });

    // Every change to the text, including one that differs only in letter case, is saved as the comment.
    commentArea.textProperty().addListener((observable, oldValue, newValue) -> {
      // vergleiche nochmal selber
      if (!oldValue.equals(newValue)) {
        setComment(newValue);
        // The area is refocused after every change, so editing keeps the caret in this box.
        ThreadUtils.focusText(commentArea);
      }
    });
    // The listener is registered first, so filling in a non-empty comment fires it once and writes
    // the same text back to the field.
    commentArea.setText(comment);
    box.getChildren().add(commentArea);
    // Focus is requested later on the JavaFX application thread, after this method has returned
    // the box to its caller.
    Platform.runLater(() -> ThreadUtils.focusText(commentArea));
    VBox.setMargin(commentArea, new Insets(0, 0, 10, 0));
    HBox boxParent = new HBox(0);
    boxParent.getChildren().add(box);
    HBox.setMargin(box, new Insets(0, 0, 10, 0));
    return boxParent;
  }

  @Override
  public boolean isShown() {
    return true;
  }

  @Override
  public String getType() {
    return "COMMENT_ACTION";
  }

  public Node getIconNode() {
    return null;
  }

  private double prefHeight = 36;

  private int mode = 1;

  private TextArea commentArea;

  /**
   * Each call builds a fresh comment box; nothing is cached.
   */
  @Override
  public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
    return createCommentBox(w, marginTop, marginBottom, r, extra);
  }

}
