/*
 * Shows an undecorated dialog for creating or editing an HTTP PATCH action, with fields for the
 * URL, data, authorization header, content type and three custom header name/value pairs. The
 * constructor builds the form, and the form assigns the text field members. loadAction can then
 * fill those fields from an existing action and switch the dialog into edit mode. When the add
 * button is pressed, the field texts are either written back into the loaded action or copied into
 * a new HttpPatchAction. That action goes to the parent stage, which must be a ButtonEditorFrame
 * or a FlowEditorStage to receive it. Escape or a completed add hides the dialog.
 */
package app.frames.httpput;

import app.core.updater.ContextMenuBuilder;
import app.core.actions.Action2;
import app.core.variables.DynamicVariable;
import app.core.variables.OptionClickListener;
import app.frames.ButtonEditorFrame;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.http.action.HttpPatchAction;
import app.util.StageControls;

import java.awt.MouseInfo;
import java.util.HashSet;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class AddHttpPatchActionStage extends Stage {
	/**
	 * Filled once when the class loads with the four values added below; being a set, the order of
	 * the add calls carries no meaning.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static{
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	/**
	 * Lets the anonymous handlers below reach this stage without a qualified this.
	 */
	AddHttpPatchActionStage selfRef = this;
	/**
	 * Pointer offset inside the scene, recorded on mouse press and used on each drag to position
	 * the window.
	 */
	double dragStartX = 0;
	double dragStartY = 0;
	private Stage parentStage;
	TextField urlField;
	TextField authorizationField;
	TextField contentTypeField;
	TextField dataField;
	TextField headerValue1;
	TextField headerValue2;
	TextField headerValue3;
	TextField headerName1;
	TextField headerName2;
	TextField headerName3;
	/**
	 * Set only by loadAction; decides whether the add handler updates the loaded action or creates
	 * a new one.
	 */
	boolean loaded = false;
	Action2 action = null;
	/**
	 * Stays -1 when extra is null or empty; only the ButtonEditorFrame path uses it.
	 */
	int insertIndex = -1;
	
	public AddHttpPatchActionStage(Stage parentStage, Object[] extra) {
		this.parentStage = parentStage;
		
		// Without a native title bar, the window is moved by the drag handlers installed on the
		// custom title bar below.
		initStyle(StageStyle.UNDECORATED);

		StackPane mainPane = new StackPane();
		StageControls.applyBaseStyle(mainPane, this);
		mainPane.getStylesheets().add("frames.css");
		mainPane.getStyleClass().add("baseStage");
		// the last extra argument is the position to insert the new action at
		if(extra!=null)
			if(extra.length>0)
				insertIndex=(int) extra[extra.length-1];
		
		BorderPane pane = new BorderPane();
			// Field texts are read when the button is clicked, not when the dialog is built, so
			// edits made after loadAction are included.
			pane.setBottom(StageControls.createCancelAddBar(this, new EventHandler<ActionEvent>() {
				public void handle(ActionEvent actionEvent) {
					String url = urlField.getText();
					String authorization = authorizationField.getText();
					String contentType = contentTypeField.getText();
					String data = dataField.getText();
					// The locals declared here shadow the fields of the same name, so the fields
					// must be reached through the qualified this.
					String headerName1 = AddHttpPatchActionStage.this.headerName1.getText();
					String headerName2 = AddHttpPatchActionStage.this.headerName2.getText();
					String headerName3 = AddHttpPatchActionStage.this.headerName3.getText();
					String headerValue1 = AddHttpPatchActionStage.this.headerValue1.getText();
					String headerValue2 = AddHttpPatchActionStage.this.headerValue2.getText();
					String headerValue3 = AddHttpPatchActionStage.this.headerValue3.getText();
					// Edit mode mutates the loaded action in place, so the parent keeps the same
					// instance, and clearNodes is called after all ten setters.
					if(loaded){
						((HttpPatchAction)action).setUrl(url);
						((HttpPatchAction)action).setData(data);
						((HttpPatchAction)action).setContentType(contentType);
						((HttpPatchAction)action).setAuthHeader(authorization);
						((HttpPatchAction)action).setCustomHeaderDesc1(headerName1);
						((HttpPatchAction)action).setCustomHeaderDesc2(headerName2);
						((HttpPatchAction)action).setCustomHeaderDesc3(headerName3);
						((HttpPatchAction)action).setCustomHeaderValue1(headerValue1);
						((HttpPatchAction)action).setCustomHeaderValue2(headerValue2);
						((HttpPatchAction)action).setCustomHeaderValue3(headerValue3);
						((HttpPatchAction)action).clearNodes();
						// If the parent is neither type, the action is still updated but no editor
						// is notified; the dialog hides either way.
						if(parentStage instanceof ButtonEditorFrame)
							((ButtonEditorFrame)parentStage).undo();
						else if(parentStage instanceof FlowEditorStage)
							((FlowEditorStage)parentStage).refresh();
					}else{
						// This local shadows the action field, so the field stays null in create
						// mode.
						HttpPatchAction action = new HttpPatchAction();
						action.setUrl(url);
						action.setData(data);
						action.setContentType(contentType);
						action.setAuthHeader(authorization);
						action.setCustomHeaderDesc1(headerName1);
						action.setCustomHeaderDesc2(headerName2);
						action.setCustomHeaderDesc3(headerName3);
						action.setCustomHeaderValue1(headerValue1);
						action.setCustomHeaderValue2(headerValue2);
						action.setCustomHeaderValue3(headerValue3);
						// A ButtonEditorFrame gets the action together with insertIndex, while
						// FlowEditorStage.addAction receives no position.
						if(parentStage instanceof ButtonEditorFrame)
							((ButtonEditorFrame)parentStage).handleAction(action, insertIndex);
						else if(parentStage instanceof FlowEditorStage)
							((FlowEditorStage)parentStage).addAction(action);
					}
					// Runs after both branches, so a successful add always closes the dialog.
					selfRef.hide();
				}
			}));

			BorderPane titleBar = StageControls.createTitleBar(this, Messages.getMessage("AddHttpPatchActionStage.Title"));
			installDragHandlers(titleBar);
			pane.setTop(titleBar);

			pane.setLeft(buildFormPane());
			pane.setCenter(buildCenterPane());
			pane.setRight(buildRightPane());
			
		mainPane.getChildren().add(pane);

		// Fixed 660 by 450 scene, with a dark fill behind the styled root pane.
		Scene scene = new Scene(mainPane, 660, 450);
		scene.setFill(Color.valueOf("#1e1e1e"));
		setScene(scene);

		// Every key event that reaches this scene handler is consumed, not only Escape.
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			public void handle(KeyEvent keyEvent) {
				if (keyEvent.getCode() == KeyCode.ESCAPE)
					selfRef.hide();
				keyEvent.consume();
			}
		});
	}

	/**
	 * On press, the pointer position inside the scene is stored. On drag, the window is placed at
	 * the screen position minus that offset, so the grabbed point stays under the pointer. For
	 * example, a press at scene (40, 10) followed by a drag to screen (500, 300) puts the window
	 * at (460, 290).
	 */
	public void installDragHandlers(BorderPane title) {
		title.setOnMousePressed(new EventHandler<MouseEvent>() {
			public void handle(MouseEvent event) {
				dragStartX = event.getSceneX();
				dragStartY = event.getSceneY();
			}
		});

		title.setOnMouseDragged(new EventHandler<MouseEvent>() {
			public void handle(MouseEvent event) {
				selfRef.setX(event.getScreenX() - dragStartX);
				selfRef.setY(event.getScreenY() - dragStartY);
			}
		});
	}

	/**
	 * Builds the left form and assigns all ten text field members, so it must run before
	 * loadAction or the add handler can use them; the constructor calls it before the dialog can
	 * be shown.
	 */
	private BorderPane buildFormPane() {
		BorderPane formPane = new BorderPane();
		int rowHeight = 26;

		VBox box = new VBox(10);
		
			HBox row1 = new HBox();
				Label httpLabel = new Label(Messages.getMessage("HttpPatchAction.Label_http_patch"));
				httpLabel.getStyleClass().add("StandardLabel");
				StageControls.setControlWidth(httpLabel, 300);
				HBox.setMargin(httpLabel, new Insets(3, 0, 0, 0));
				row1.getChildren().add(httpLabel);
				
				urlField = new TextField();
				urlField.getStyleClass().add("StandardTextfield");
				urlField.setPrefWidth(300);
				urlField.setMaxWidth(300);
				row1.getChildren().add(urlField);
				
				// Opens the dynamic variable menu at the current pointer position, read in screen
				// coordinates through AWT MouseInfo. The chosen token is appended to the end of
				// the URL text, not inserted at the caret.
				Button keywordMenu = new Button("+");
				keywordMenu.getStyleClass().add("StandardButtonDarker");
				keywordMenu.setOnAction(new EventHandler<ActionEvent>() {
					public void handle(ActionEvent arg0) {
						ContextMenu contextMenu = ContextMenuBuilder.buildContextMenu(null, new OptionClickListener() {
							@Override
							public void onClickedOption(DynamicVariable optionClicked) {
								String str = urlField.getText();
								urlField.setText(str + optionClicked.getToken());
							}
						}, true);
						contextMenu.show(keywordMenu.getScene().getWindow()
							, MouseInfo.getPointerInfo().getLocation().x
							, MouseInfo.getPointerInfo().getLocation().y
						);
					}	
				});
				row1.getChildren().add(keywordMenu);

			HBox row2 = new HBox();
				Label data = new Label(Messages.getMessage("HTTP.label_data"));
				data.getStyleClass().add("StandardLabel");
				StageControls.setControlWidth(data, 300);
				HBox.setMargin(data, new Insets(3, 0, 0, 0));
				row2.getChildren().add(data);
				
				dataField = new TextField();
				dataField.getStyleClass().add("StandardTextfield");
				dataField.setPrefWidth(300);
				dataField.setMaxWidth(300);
				row2.getChildren().add(dataField);
				
				// Same token menu as the URL row, appending to the data field.
				Button keywordMenu1 = new Button("+");
				keywordMenu1.getStyleClass().add("StandardButtonDarker");
				keywordMenu1.setOnAction(new EventHandler<ActionEvent>() {
					public void handle(ActionEvent arg0) {
						ContextMenu contextMenu = ContextMenuBuilder.buildContextMenu(null, new OptionClickListener() {
							@Override
							public void onClickedOption(DynamicVariable optionClicked) {
								String str = dataField.getText();
								dataField.setText(str + optionClicked.getToken());
							}
						}, true);
						contextMenu.show(keywordMenu1.getScene().getWindow()
							, MouseInfo.getPointerInfo().getLocation().x
							, MouseInfo.getPointerInfo().getLocation().y
						);
					}	
				});
				row2.getChildren().add(keywordMenu1);
				
			HBox row3 = new HBox();
				Label authorizationHeaderTitle = new Label(Messages.getMessage("HTTP.authorization_header"));
				authorizationHeaderTitle.getStyleClass().add("StandardLabel");
				StageControls.setControlWidth(authorizationHeaderTitle, 300);
				HBox.setMargin(authorizationHeaderTitle, new Insets(3, 0, 0, 0));
				row3.getChildren().add(authorizationHeaderTitle);

				authorizationField = new TextField();
				authorizationField.getStyleClass().add("StandardTextfield");
				authorizationField.setPrefWidth(300);
				authorizationField.setMaxWidth(300);
				row3.getChildren().add(authorizationField);
				
				// Same token menu, appending to the authorization field.
				Button keywordMenu2 = new Button("+");
				keywordMenu2.getStyleClass().add("StandardButtonDarker");
				keywordMenu2.setOnAction(new EventHandler<ActionEvent>() {
					public void handle(ActionEvent arg0) {
						ContextMenu contextMenu = ContextMenuBuilder.buildContextMenu(null, new OptionClickListener() {
							@Override
							public void onClickedOption(DynamicVariable optionClicked) {
								String str = authorizationField.getText();
								authorizationField.setText(str + optionClicked.getToken());
							}
						}, true);
						contextMenu.show(keywordMenu2.getScene().getWindow()
							, MouseInfo.getPointerInfo().getLocation().x
							, MouseInfo.getPointerInfo().getLocation().y
						);
					}	
				});
				row3.getChildren().add(keywordMenu2);
				
			HBox row4 = new HBox();
				Label contentTypeTitle = new Label(Messages.getMessage("HTTP.content_type_header"));
				contentTypeTitle.getStyleClass().add("StandardLabel");
				StageControls.setControlWidth(contentTypeTitle, 300);
				HBox.setMargin(contentTypeTitle, new Insets(3, 0, 0, 0));
				row4.getChildren().add(contentTypeTitle);
				
				contentTypeField = new TextField();
				contentTypeField.getStyleClass().add("StandardTextfield");
				contentTypeField.setPrefWidth(300);
				contentTypeField.setMaxWidth(300);
				row4.getChildren().add(contentTypeField);

				// Same token menu, appending to the content type field.
				Button keywordMenu3 = new Button("+");
				keywordMenu3.getStyleClass().add("StandardButtonDarker");
				keywordMenu3.setOnAction(new EventHandler<ActionEvent>() {
					public void handle(ActionEvent arg0) {
						ContextMenu contextMenu = ContextMenuBuilder.buildContextMenu(null, new OptionClickListener() {
							@Override
							public void onClickedOption(DynamicVariable optionClicked) {
								String str = contentTypeField.getText();
								contentTypeField.setText(str + optionClicked.getToken());
							}
						}, true);
						contextMenu.show(keywordMenu3.getScene().getWindow()
							, MouseInfo.getPointerInfo().getLocation().x
							, MouseInfo.getPointerInfo().getLocation().y
						);
					}	
				});
				row4.getChildren().add(keywordMenu3);
				
			// Its position on screen comes from the order given to addAll below, not from where it
			// is built here.
			Label fixedHeaderLabel = new Label(Messages.getMessage("HTTP.label_optional_headers"));
				fixedHeaderLabel.getStyleClass().add("StandardTitle");
				// Min, preferred and max are all pinned to 52 (26 times 2), so the VBox cannot
				// stretch or shrink this title.
				fixedHeaderLabel.setPrefHeight(rowHeight * 2);
				fixedHeaderLabel.setMinHeight(rowHeight * 2);
				fixedHeaderLabel.setMaxHeight(rowHeight * 2);

			// Header rows have no label and no token button. A 280 wide name field plus a 20 right
			// margin plus a 300 wide value field gives 600, the same width as a label row's 300
			// label and 300 field.
			HBox row5 = new HBox();
				headerName1 = new TextField();
				headerName1.getStyleClass().add("StandardTextfield");
				headerName1.setPrefWidth(280);
				headerName1.setMaxWidth(280);
				HBox.setMargin(headerName1, new Insets(0, 20, 0, 0));
				row5.getChildren().add(headerName1);
				
				headerValue1 = new TextField();
				headerValue1.getStyleClass().add("StandardTextfield");
				headerValue1.setPrefWidth(300);
				headerValue1.setMaxWidth(300);
				row5.getChildren().add(headerValue1);
				
			HBox row6 = new HBox();
				headerName2 = new TextField();
				headerName2.getStyleClass().add("StandardTextfield");
				headerName2.setPrefWidth(280);
				headerName2.setMaxWidth(280);
				HBox.setMargin(headerName2, new Insets(0, 20, 0, 0));
				row6.getChildren().add(headerName2);
				
				headerValue2 = new TextField();
				headerValue2.getStyleClass().add("StandardTextfield");
				headerValue2.setPrefWidth(300);
				headerValue2.setMaxWidth(300);
				row6.getChildren().add(headerValue2);

			HBox row7 = new HBox();
				headerName3 = new TextField();
				headerName3.getStyleClass().add("StandardTextfield");
				headerName3.setPrefWidth(280);
				headerName3.setMaxWidth(280);
				HBox.setMargin(headerName3, new Insets(0, 20, 0, 0));
				row7.getChildren().add(headerName3);
				
				headerValue3 = new TextField();
				headerValue3.getStyleClass().add("StandardTextfield");
				headerValue3.setPrefWidth(300);
				headerValue3.setMaxWidth(300);
				row7.getChildren().add(headerValue3);
				
			// The VBox lays children out in this array order with 10 pixels between them, so
			// reordering the array reorders the form.
			box.getChildren().addAll(new Node[]{
					row1
					, row2
					, fixedHeaderLabel
					, row3
					, row4
					, row5
					, row6
					, row7 
			});
			
			formPane.setLeft(box);
			// The 24 top margin keeps the first row clear of the title bar area.
			BorderPane.setMargin(box, new Insets(24, 10, 10, 10));
				
		return formPane;
	}
	
	/**
	 * Returns an empty VBox, so the center region of the layout holds no controls.
	 */
	private VBox buildCenterPane() {
		VBox box = new VBox(10);
		return box;
	}
	
	/**
	 * Returns an empty VBox for the right region as well.
	 */
	private VBox buildRightPane() {
		VBox box = new VBox(10);
		return box;
	}
	
	/**
	 * Switches the dialog to edit mode and copies the action's values into the fields. The action
	 * must be an HttpPatchAction, or the cast throws ClassCastException. It must be called after
	 * construction, because the fields exist only once buildFormPane has run.
	 */
	public void loadAction(Action2 action){
		this.action = action;
		loaded = true;
		// The empty-string concatenation turns a null getter result into the literal text "null"
		// for these four fields.
		urlField.setText(""+ ((HttpPatchAction)action).getUrl());
		dataField.setText(""+ ((HttpPatchAction)action).getData());
		authorizationField.setText(""+ ((HttpPatchAction)action).getAuthHeader());
		contentTypeField.setText(""+ ((HttpPatchAction)action).getContentType());
		// Header names and values are passed to setText directly, without the concatenation used
		// above.
		headerName1.setText(((HttpPatchAction)action).getCustomHeaderDesc1());
		headerName2.setText(((HttpPatchAction)action).getCustomHeaderDesc2());
		headerName3.setText(((HttpPatchAction)action).getCustomHeaderDesc3());
		headerValue1.setText(((HttpPatchAction)action).getCustomHeaderValue1());
		headerValue2.setText(((HttpPatchAction)action).getCustomHeaderValue2());
		headerValue3.setText(((HttpPatchAction)action).getCustomHeaderValue3());
	}
	
}
