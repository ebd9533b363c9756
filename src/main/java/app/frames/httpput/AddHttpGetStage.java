/*
 * An undecorated JavaFX dialog for creating or editing an HTTP GET action from three text fields:
 * URL, authorization header and content type. The constructor builds a title bar, the form and a
 * cancel/add bar, and connects the separate handler classes. Those classes reach back into this
 * stage's package-private fields. Each "+" button opens a variable menu whose choice appends a
 * token to its field, and dragging the title bar moves the window. Calling loadAction switches to
 * edit mode, so SaveHandler updates that action instead of creating a new one and handing it to
 * the parent stage.
 */
package app.frames.httpput;

import app.core.actions.Action2;
import app.frames.Messages;
import app.http.action.HttpGetAction;
import app.util.StageControls;

import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class AddHttpGetStage extends Stage {
   /**
    * Shared by all instances and filled once, when the class loads, by the static block below. A
    * HashSet ignores duplicates and keeps no insertion order.
    */
   public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

   static{
      IS_ALLOWED_IN.add(0);
      IS_ALLOWED_IN.add(1);
      IS_ALLOWED_IN.add(5);
      IS_ALLOWED_IN.add(4);
   }


   /**
    * Alias of this stage that DragMoveHandler, EscapeKeyHandler and SaveHandler use to move or
    * hide the window.
    */
   AddHttpGetStage self = this;


   /**
    * Scene coordinates of the last title-bar press, written by DragStartHandler and subtracted by
    * DragMoveHandler so the grabbed point stays under the cursor. For example, a press at (40, 10)
    * and then a drag to screen (540, 310) puts the stage at (500, 300).
    */
   double mouseX = 0;
   double mouseY = 0;

   private Stage parentStage;


   // ==== INPUT FIELDS ====
   TextField urlField;
   /**
    * The option listeners append to these fields and SaveHandler reads them directly.
    * buildFormPane creates them during construction, so they exist before any button can fire.
    */
   TextField authHeaderField;
   TextField contentTypeField;

   /**
    * Set to true only by loadAction. SaveHandler branches on it to decide between updating the
    * loaded action and creating a new one.
    */
   boolean editing = false;

	Action2 action = null;

	/**
	 * Stays -1 unless the constructor gets a non-empty args array. It is passed unchanged to
	 * ButtonEditorFrame.handleAction when a new action is saved.
	 */
	int actionIndex = -1;

   // ==== CONSTRUCTOR ====
   public AddHttpGetStage(Stage parentStage, Object[] args) {
      this.parentStage = parentStage;

      initStyle(StageStyle.UNDECORATED);

      StackPane root = new StackPane();

		StageControls.applyBaseStyle(root, this);
      root.getStylesheets().add("frames.css");
      root.getStyleClass().add("baseStage");
		
		// Only the last element of args is read. It must be an Integer, or the cast throws
		// ClassCastException.
		if (args != null && args.length > 0) {
			actionIndex = (Integer) args[args.length - 1];
		}

      BorderPane layout = new BorderPane();
      // SaveHandler is created before the text fields exist, which works because it reads them
      // only when its button is clicked.
      layout.setBottom(StageControls.createCancelAddBar(this, new SaveHandler(this, parentStage)));

      BorderPane titleBar = StageControls.createTitleBar(this, Messages.getMessage("AddHttpGetActionStage.Title"));
      // Only the title bar gets the press and drag handlers, so the window can be moved only by
      // grabbing it.
      makeDraggable(titleBar);
      layout.setTop(titleBar);

      // ==== LEFT SIDE (FORM) ====
      layout.setLeft(buildFormPane());

      // ==== CENTER ====
      layout.setCenter(buildCenterPane());

      // ==== FAR RIGHT ====
      layout.setRight(buildRightPane());

      root.getChildren().add(layout);

      Scene scene = new Scene(root, 600, 250);

      scene.setFill(Color.valueOf("#1e1e1e"));
      setScene(scene);

      // The key handler sits on the scene rather than on a control, so Escape is caught whichever
      // field has focus.
      scene.setOnKeyPressed(new EscapeKeyHandler(this));
   }


   public void makeDraggable(BorderPane pane) {
      // The press handler must run before any drag so that mouseX and mouseY hold the offset the
      // drag handler subtracts.
      pane.setOnMousePressed(new DragStartHandler(this));

      pane.setOnMouseDragged(new DragMoveHandler(this));
   }


   // ==== BUILD METHODS ====
   private BorderPane buildFormPane() {
      BorderPane formPane = new BorderPane();

      VBox fieldRows = new VBox(20);

      // Each of the three rows follows the same pattern: a 200-wide label, a text field fixed at
      // 300 wide, and a "+" button.
      HBox urlRow = new HBox();
      Label urlLabel = new Label(Messages.getMessage("AddHttpGetActionStage.Label_http_get"));

      urlLabel.getStyleClass().add("StandardLabel");
      StageControls.setControlWidth(urlLabel, 200);
      urlRow.getChildren().add(urlLabel);

      urlField = new TextField();
      urlField.getStyleClass().add("StandardTextfield");
      urlField.setPrefWidth(300);
      urlField.setMaxWidth(300);
      urlRow.getChildren().add(urlField);


      // Opens the variable menu through UrlOptionsHandler. A chosen variable's token is appended
      // to the end of urlField, not inserted at the caret.
      Button urlOptionsButton = new Button("+");
      urlOptionsButton.getStyleClass().add("StandardButtonDarker");
      urlOptionsButton.setOnAction(new UrlOptionsHandler(this, urlOptionsButton));

      urlRow.getChildren().add(urlOptionsButton);

      HBox authHeaderRow = new HBox();
      Label authHeaderLabel = new Label(Messages.getMessage("HTTP.authorization_header"));

      authHeaderLabel.getStyleClass().add("StandardLabel");
      StageControls.setControlWidth(authHeaderLabel, 200);
      authHeaderRow.getChildren().add(authHeaderLabel);

      authHeaderField = new TextField();
      authHeaderField.getStyleClass().add("StandardTextfield");
      authHeaderField.setPrefWidth(300);
      authHeaderField.setMaxWidth(300);
      authHeaderRow.getChildren().add(authHeaderField);

      Button authHeaderOptionsButton = new Button("+");
      authHeaderOptionsButton.getStyleClass().add("StandardButtonDarker");
      authHeaderOptionsButton.setOnAction(new AuthHeaderOptionsHandler(this, authHeaderOptionsButton));

      authHeaderRow.getChildren().add(authHeaderOptionsButton);

      HBox contentTypeRow = new HBox();
      Label contentTypeLabel = new Label(Messages.getMessage("HTTP.content_type_header"));

      contentTypeLabel.getStyleClass().add("StandardLabel");
      StageControls.setControlWidth(contentTypeLabel, 200);
      contentTypeRow.getChildren().add(contentTypeLabel);

      contentTypeField = new TextField();
      contentTypeField.getStyleClass().add("StandardTextfield");
      contentTypeField.setPrefWidth(300);
      contentTypeField.setMaxWidth(300);
      contentTypeRow.getChildren().add(contentTypeField);

      Button contentTypeOptionsButton = new Button("+");
      contentTypeOptionsButton.getStyleClass().add("StandardButtonDarker");
      contentTypeOptionsButton.setOnAction(new ContentTypeOptionsHandler(this, contentTypeOptionsButton));

      contentTypeRow.getChildren().add(contentTypeOptionsButton);

      // Add rows to layout
      fieldRows.getChildren().addAll(urlRow, authHeaderRow, contentTypeRow);
      formPane.setLeft(fieldRows);

      // Margins
      HBox.setMargin(contentTypeLabel, new Insets(3, 0, 0, 0));
      HBox.setMargin(authHeaderLabel, new Insets(3, 0, 0, 0));
      // The 3-pixel top margins shift each label down relative to its text field.
      HBox.setMargin(urlLabel, new Insets(3, 0, 0, 0));
      BorderPane.setMargin(fieldRows, new Insets(23, 10, 10, 10));

      return formPane;
   }

   private VBox buildCenterPane() {
      VBox center = new VBox(10);
      return center;
   }

   private VBox buildRightPane() {
      VBox right = new VBox(10);
      return right;
   }


   // ==== EDIT MODE ====

	/**
	 * Allows us to use this stage for editing too
	 */
	public void loadAction(Action2 action) {
		this.action = action;

		// Must be called after construction, because the fields are built there. The action must
		// be an HttpGetAction or the casts throw. Each value becomes field text through string
		// concatenation.
		editing = true;
		urlField.setText(((HttpGetAction) action).getUrl() + "");
		authHeaderField.setText(((HttpGetAction) action).getAuthHeader() + "");
		contentTypeField.setText(((HttpGetAction) action).getContentType() + "");
	}


}
