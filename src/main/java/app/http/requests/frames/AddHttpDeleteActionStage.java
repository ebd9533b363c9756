/*
 * Shows an undecorated 660×450 dialog where the user fills in an HTTP DELETE action: a URL, a data
 * field, the authorization and content-type headers, and up to three custom header key/value
 * pairs. The constructor builds every control. An optional later call to loadAction fills those
 * controls from an existing action and switches the dialog into edit mode. Pressing the add button
 * either writes the field texts back into the loaded action or builds a new HttpDeleteAction. The
 * dialog then notifies the parent stage, which must be a ButtonEditorFrame or a FlowEditorStage.
 * It hides itself after the add button or Escape.
 */
package app.http.requests.frames;

import app.core.actions.Action2;
import app.core.variables.DynamicVariable;
import app.core.variables.OptionClickListener;
import app.core.updater.ContextMenuBuilder;
import app.frames.ButtonEditorFrame;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.http.action.HttpDeleteAction;
import app.util.StageControls;

import java.awt.MouseInfo;
import java.util.HashSet;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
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

public class AddHttpDeleteActionStage extends Stage {

    /**
     * Static, so a single set is shared by every instance and filled once by the static block
     * below. Because it is a HashSet, the order of the adds does not matter and a repeated id
     * would be stored only once.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    // Event types in which this action may be used.
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Inside the anonymous handlers below, `this` means the handler itself, so they reach the
     * window through this field to move or hide it.
     */
    AddHttpDeleteActionStage self = this;
    /**
     * Holds the mouse position within the scene at the moment the title bar is pressed. Each drag
     * subtracts it from the pointer's screen position so the window keeps that same offset under
     * the cursor.
     */
    double dragStartX = 0;
    double dragStartY = 0;
    /**
     * Only its runtime type is checked, in the add handler, to choose which editor call receives
     * the result. A parent of any other type receives nothing, but the dialog still hides.
     */
    private Stage parentStage;

    /**
     * All ten fields are created in buildFormPane during the constructor, so they are null before
     * then and filled in once construction finishes.
     */
    TextField urlField;
    TextField dataField;
    TextField authorizationField;
    TextField contentTypeField;
    TextField headerKey1Field;
    TextField headerKey3Field;
    TextField headerKey2Field;
    TextField headerValue1Field;
    TextField headerValue2Field;
    TextField headerValue3Field;

    /**
     * Set only by loadAction. When true, the add handler edits `action` in place; when false, it
     * creates a new action.
     */
    boolean loaded = false;
    Action2 action = null;
    /**
     * Keeps the default -1 when no args are given. It is used only when a new action is handed to
     * a ButtonEditorFrame.
     */
    int actionIndex = -1;


    public AddHttpDeleteActionStage(Stage parentStage, Object[] args) {
        this.parentStage = parentStage;
        initStyle(StageStyle.UNDECORATED);
        StackPane pane = new StackPane();
        StageControls.applyBaseStyle(pane, this);
        pane.getStylesheets().add("frames.css");
        pane.getStyleClass().add("baseStage");

        // Only the last element of args is read, and it must unbox to an int. A non-Integer value
        // throws ClassCastException and a null element throws NullPointerException, so the dialog
        // is never built in those cases.
        if (args != null && args.length > 0) {
            actionIndex = (int) args[args.length - 1];
        }

        BorderPane borderPane = new BorderPane();
        // Add the cancel-ok bar to the window.
        borderPane.setBottom(StageControls.createCancelAddBar(this, new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The texts are read at click time without any checks, so empty fields are saved
                // as empty strings.
                String url = urlField.getText();
                String authorization = authorizationField.getText();
                String contentType = contentTypeField.getText();
                String data = dataField.getText();
                String customHeaderDesc1 = headerKey1Field.getText();
                String customHeaderDesc2 = headerKey2Field.getText();
                String customHeaderDesc3 = headerKey3Field.getText();
                String customHeaderValue1 = headerValue1Field.getText();
                String customHeaderValue2 = headerValue2Field.getText();
                String customHeaderValue3 = headerValue3Field.getText();

                // Edit mode: the loaded action is updated through its setters, clearNodes is
                // called, and then the parent is told through undo() on a ButtonEditorFrame or
                // refresh() on a FlowEditorStage.
                if (loaded) {
                    ((HttpDeleteAction)action).setUrl(url);
                    ((HttpDeleteAction)action).setData(data);
                    ((HttpDeleteAction)action).setContentType(contentType);
                    ((HttpDeleteAction)action).setAuthHeader(authorization);
                    ((HttpDeleteAction)action).setCustomHeaderDesc1(customHeaderDesc1);
                    ((HttpDeleteAction)action).setCustomHeaderDesc2(customHeaderDesc2);
                    ((HttpDeleteAction)action).setCustomHeaderDesc3(customHeaderDesc3);
                    ((HttpDeleteAction)action).setCustomHeaderValue1(customHeaderValue1);
                    ((HttpDeleteAction)action).setCustomHeaderValue2(customHeaderValue2);
                    ((HttpDeleteAction)action).setCustomHeaderValue3(customHeaderValue3);
                    ((HttpDeleteAction)action).clearNodes();
                    // This runs after every setter, so the parent's undo or refresh sees the new
                    // values.
                    if (parentStage instanceof ButtonEditorFrame) {
                        ((ButtonEditorFrame) parentStage).undo();
                    } else if (parentStage instanceof FlowEditorStage) {
                        ((FlowEditorStage) parentStage).refresh();
                    }

                } else {
                    // Create mode: the new action gets the same ten values, then goes to
                    // handleAction together with actionIndex, or to addAction, which takes no
                    // index.
                    HttpDeleteAction newAction = new HttpDeleteAction();
                    newAction.setUrl(url);
                    newAction.setData(data);
                    newAction.setContentType(contentType);
                    newAction.setAuthHeader(authorization);
                    newAction.setCustomHeaderDesc1(customHeaderDesc1);
                    newAction.setCustomHeaderDesc2(customHeaderDesc2);
                    newAction.setCustomHeaderDesc3(customHeaderDesc3);
                    newAction.setCustomHeaderValue1(customHeaderValue1);
                    newAction.setCustomHeaderValue2(customHeaderValue2);
                    newAction.setCustomHeaderValue3(customHeaderValue3);
                    if (parentStage instanceof ButtonEditorFrame) {
                        ((ButtonEditorFrame) parentStage).handleAction(newAction, actionIndex);
                    }
                    else if (parentStage instanceof  FlowEditorStage) {
                        ((FlowEditorStage) parentStage).addAction(newAction);
                    }
                }
                // Both branches reach this line, so a single click always closes the dialog,
                // including when the parent type matched neither case.
                self.hide();
            }
        }));
        BorderPane titlebar = StageControls.createTitleBar(this, Messages.getMessage("AddHttpDeleteActionStage.Title"));
        // Only the custom title bar is made draggable, because the UNDECORATED style removes the
        // system title bar the user would normally drag.
        makeDraggable(titlebar);
        borderPane.setTop(titlebar);
        // The center and right regions get empty VBoxes, so all visible inputs sit in the left
        // region.
        borderPane.setLeft(buildFormPane());
        borderPane.setCenter(buildCenterPane());
        borderPane.setRight(buildRightPane());

        pane.getChildren().add(borderPane);

        Scene scene = new Scene(pane, 660, 450);
        // Paints the scene area that the pane does not cover with this fixed dark color.
        scene.setFill(Color.valueOf("#1e1e1e"));
        setScene(scene);

        scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                // Escape only hides the dialog. No action is created or changed, and a loaded
                // action keeps the values it had.
                if (event.getCode() == KeyCode.ESCAPE) {
                    self.hide();
                }
                // Consumes every key event that reaches this scene handler, whether or not it was
                // Escape.
                event.consume();
            }
        });


    }

    /**
     * The pressed handler must fire before the dragged handler, because the drag reads the offset
     * that the press stored. Example: a press at scene (40, 10) and a drag to screen (500, 300)
     * place the window at (460, 290).
     */
    public void makeDraggable(BorderPane pane) {
        pane.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                dragStartX = event.getSceneX();
                dragStartY = event.getSceneY();
            }
        });
        pane.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                self.setX(event.getScreenX() - dragStartX);
                self.setY(event.getScreenY() - dragStartY);
            }
        });
    } // End makeDraggable()

    /**
     * Builds the left panel layout.
     * @return The left layout.
     */
    private BorderPane buildFormPane() {
        BorderPane formPane = new BorderPane();

        // Used only to give the headers title a fixed height of 26 * 2 = 52 px.
        int rowHeight = 26;
        VBox centerBox = new VBox(10);

        HBox urlBox = new HBox();
        Label urlLabel = new Label(Messages.getMessage("HttpDeleteAction.Label_http_delete"));
        urlLabel.getStyleClass().add("StandardLabel");
        StageControls.setControlWidth(urlLabel, 300);
        HBox.setMargin(urlLabel, new Insets(3, 0, 0, 0));
        urlBox.getChildren().add(urlLabel);
        urlField = new TextField();
        urlField.getStyleClass().add("StandardTextfield");
        urlField.setPrefWidth(300);
        urlField.setMaxWidth(300);
        urlBox.getChildren().add(urlField);
        Button urlDynamicVarButton = new Button("+");
        urlDynamicVarButton.getStyleClass().add("StandardButtonDarker");
        urlDynamicVarButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                ContextMenuBuilder.buildContextMenu(null, new OptionClickListener() {
                    @Override
                    public void onClickedOption(DynamicVariable option) {
                        String val = urlField.getText();
                        urlField.setText(val + option.getToken());
                    }
                }, true).show(urlDynamicVarButton.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
            }
        });
        urlBox.getChildren().add(urlDynamicVarButton);

        HBox dataBox = new HBox();
        Label dataLabel = new Label(Messages.getMessage("HTTP.label_data"));
        dataLabel.getStyleClass().add("StandardLabel");
        StageControls.setControlWidth(dataLabel, 300);
        HBox.setMargin(dataLabel, new Insets(3, 0, 0, 0));
        dataBox.getChildren().add(dataLabel);
        dataField = new TextField();
        dataField.getStyleClass().add("StandardTextfield");
        dataField.setPrefWidth(300);
        dataField.setMaxWidth(300);
        dataBox.getChildren().add(dataField);
        Button dataDynamicVarButton = new Button("+");
        dataDynamicVarButton.getStyleClass().add("StandardButtonDarker");
        dataDynamicVarButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                ContextMenuBuilder.buildContextMenu(null, new OptionClickListener() {
                    @Override
                    public void onClickedOption(DynamicVariable option) {
                        String val = dataField.getText();
                        dataField.setText(val + option.getToken());
                    }
                }, true).show(dataDynamicVarButton.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
            }
        });
        dataBox.getChildren().add(dataDynamicVarButton);

        HBox authBox = new HBox();
        Label authLabel = new Label(Messages.getMessage("HTTP.authorization_header"));
        authLabel.getStyleClass().add("StandardLabel");
        StageControls.setControlWidth(authLabel, 300);
        HBox.setMargin(authLabel, new Insets(3, 0, 0, 0));
        authBox.getChildren().add(authLabel);
        authorizationField = new TextField();
        authorizationField.getStyleClass().add("StandardTextfield");
        authorizationField.setPrefWidth(300);
        authorizationField.setMaxWidth(300);
        authBox.getChildren().add(authorizationField);
        Button authDynamicVarButton = new Button("+");
        authDynamicVarButton.getStyleClass().add("StandardButtonDarker");
        authDynamicVarButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                ContextMenuBuilder.buildContextMenu(null, new OptionClickListener() {
                    @Override
                    public void onClickedOption(DynamicVariable option) {
                        String val = authorizationField.getText();
                        authorizationField.setText(val + option.getToken());
                    }
                }, true).show(authDynamicVarButton.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
            }
        });
        authBox.getChildren().add(authDynamicVarButton);

        HBox contentBox = new HBox();
        Label contentLabel = new Label(Messages.getMessage("HTTP.content_type_header"));
        contentLabel.getStyleClass().add("StandardLabel");
        StageControls.setControlWidth(contentLabel, 300);
        HBox.setMargin(contentLabel, new Insets(3, 0, 0, 0));
        contentBox.getChildren().add(contentLabel);
        contentTypeField = new TextField();
        contentTypeField.getStyleClass().add("StandardTextfield");
        contentTypeField.setPrefWidth(300);
        contentTypeField.setMaxWidth(300);
        contentBox.getChildren().add(contentTypeField);
        Button contentDynamicVarButton = new Button("+");
        contentDynamicVarButton.getStyleClass().add("StandardButtonDarker");
        contentDynamicVarButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                ContextMenuBuilder.buildContextMenu(null, new OptionClickListener() {
                    @Override
                    public void onClickedOption(DynamicVariable option) {
                        String val = contentTypeField.getText();
                        contentTypeField.setText(val + option.getToken());
                    }
                }, true).show(contentDynamicVarButton.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
            }
        });
        contentBox.getChildren().add(contentDynamicVarButton);



        // Fixing the min, preferred and max heights to the same value stops the VBox from resizing
        // this title.
        Label headersLabel = new Label(Messages.getMessage("HTTP.label_optional_headers"));
        headersLabel.getStyleClass().add("StandardTitle");
        headersLabel.setPrefHeight((rowHeight*2));
        headersLabel.setMinHeight((rowHeight*2));
        headersLabel.setMaxHeight((rowHeight*2));

        // The custom header rows have no label and no "+" button. The key field is 280 px wide
        // with a 20 px right margin, which adds up to 300 px and lines up the value field under
        // the 300 px labels above.
        HBox optionalRow1 = new HBox();
        headerKey1Field = new TextField();
        headerKey1Field.getStyleClass().add("StandardTextfield");
        headerKey1Field.setPrefWidth(280);
        headerKey1Field.setMaxWidth(280);
        HBox.setMargin(headerKey1Field, new Insets(0, 20, 0, 0));
        optionalRow1.getChildren().add(headerKey1Field);
        headerValue1Field = new TextField();
        headerValue1Field.getStyleClass().add("StandardTextfield");
        headerValue1Field.setPrefWidth(300);
        headerValue1Field.setMaxWidth(300);
        optionalRow1.getChildren().add(headerValue1Field);

        HBox optionalRow2 = new HBox();
        headerKey2Field = new TextField();
        headerKey2Field.getStyleClass().add("StandardTextfield");
        headerKey2Field.setPrefWidth(280);
        headerKey2Field.setMaxWidth(280);
        HBox.setMargin(headerKey2Field, new Insets(0, 20, 0, 0));
        optionalRow2.getChildren().add(headerKey2Field);
        headerValue2Field = new TextField();
        headerValue2Field.getStyleClass().add("StandardTextfield");
        headerValue2Field.setPrefWidth(300);
        headerValue2Field.setMaxWidth(300);
        optionalRow2.getChildren().add(headerValue2Field);

        HBox optionalRow3 = new HBox();
        headerKey3Field = new TextField();
        headerKey3Field.getStyleClass().add("StandardTextfield");
        headerKey3Field.setPrefWidth(280);
        headerKey3Field.setMaxWidth(280);
        HBox.setMargin(headerKey3Field, new Insets(0, 20, 0, 0));
        optionalRow3.getChildren().add(headerKey3Field);
        headerValue3Field = new TextField();
        headerValue3Field.getStyleClass().add("StandardTextfield");
        headerValue3Field.setPrefWidth(300);
        headerValue3Field.setMaxWidth(300);
        optionalRow3.getChildren().add(headerValue3Field);

        // The order of children sets the display order, so the optional-headers title appears
        // above the authorization and content-type rows as well as the three custom header rows.
        centerBox.getChildren().addAll(urlBox, dataBox, headersLabel, authBox, contentBox, optionalRow1, optionalRow2, optionalRow3);
        formPane.setLeft(centerBox);
        BorderPane.setMargin(centerBox, new Insets(24, 10, 10, 10));
        return formPane;
    }

    /**
     * Builds the center panel for the layout.
     * @return The center layout.
     */
    private VBox buildCenterPane() {
        // Returns an empty box with 10 px spacing and no children.
        VBox centerPanel = new VBox(10);
        return centerPanel;
    }

    /**
     * Builds the right panel for the layout.
     * @return The right layout.
     */
    private VBox buildRightPane() {
        // Returns an empty box with 10 px spacing and no children, just like the center pane.
        VBox rightPanel = new VBox(10);
        return rightPanel;
    }


    /**
     * Must run after the constructor, since it writes into fields that buildFormPane creates. The
     * argument must be an HttpDeleteAction, otherwise the casts throw ClassCastException. After
     * this call the add button edits that same object instead of creating a new one.
     */
    public void loadAction(Action2 action) {
        this.action = action;
        this.loaded = true;
        // The "" + concatenation turns a null getter result into the four-letter text "null" for
        // the URL, data, authorization and content-type fields. The custom header getters are
        // passed to setText as they are.
        this.urlField.setText("" + ((HttpDeleteAction) action).getUrl());
        this.dataField.setText("" + ((HttpDeleteAction) action).getData());
        this.authorizationField.setText("" + ((HttpDeleteAction) action).getAuthHeader());
        this.contentTypeField.setText("" + ((HttpDeleteAction) action).getContentType());
        this.headerKey1Field.setText(((HttpDeleteAction) action).getCustomHeaderDesc1());
        this.headerKey2Field.setText(((HttpDeleteAction) action).getCustomHeaderDesc2());
        this.headerKey3Field.setText(((HttpDeleteAction) action).getCustomHeaderDesc3());
        this.headerValue1Field.setText(((HttpDeleteAction) action).getCustomHeaderValue1());
        this.headerValue2Field.setText(((HttpDeleteAction) action).getCustomHeaderValue2());
        this.headerValue3Field.setText(((HttpDeleteAction) action).getCustomHeaderValue3());
    }


}// End class
