/*
 * Provides an undecorated dialog for creating or editing an HTTP POST action, with fields for URL,
 * body data, authorization and content-type headers, and three custom header key/value pairs. The
 * constructor builds the whole form, so loadAction can fill it at any point afterwards. The loaded
 * flag, set only by loadAction, decides what the Cancel/Add bar's save handler does. When it is
 * set, the fields are written back into the loaded action and the owner is notified. Otherwise a
 * new HttpPostAction is built and passed to the owner stage.
 */
package app.frames.httpput;

import app.core.actions.Action2;
import app.core.variables.DynamicVariable;
import app.core.variables.OptionClickListener;
import app.core.updater.ContextMenuBuilder;
import app.frames.ButtonEditorFrame;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.http.action.HttpPostAction;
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

/**
 * A Stage subclass, so each instance is its own window; the owner is kept only to hand results
 * back on save.
 */
public class HttpPostActionStage extends Stage {

    /**
     * Four integer codes are added once in the static block below. Because this is a set, their
     * insertion order has no effect.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Alias for this instance, so the anonymous handlers below can reach the dialog; inside them,
     * this refers to the handler object.
     */
    HttpPostActionStage dialog = this;
    /**
     * Where the title bar was pressed, in scene coordinates, recorded by makeDraggable and read on
     * each drag event.
     */
    double dragOffsetX = 0.0;
    double dragOffsetY = 0.0;

    private Stage ownerStage;

    TextField urlField;
    TextField authorizationField;
    TextField contentTypeField;
    TextField dataField;

    TextField headerValueField;
    TextField headerValue2Field;
    TextField headerValue3Field;

    TextField headerKeyField;
    TextField headerKey2Field;
    TextField headerKey3Field;

    /**
     * Becomes true only through loadAction. When true, saving edits action in place instead of
     * creating a new one.
     */
    boolean loaded = false;
    Action2 action = null;
    /**
     * Stays -1 unless the constructor receives a non-empty args array. It is passed to
     * ButtonEditorFrame.handleAction only when a new action is created.
     */
    int actionIndex = -1;

    /**
     * All text fields are created here through buildForm, so they exist before any handler or
     * loadAction can read them.
     */
    public HttpPostActionStage(Stage owner, Object[] args) {
        ownerStage = owner;

        this.initStyle(StageStyle.UNDECORATED);
        StackPane root = new StackPane();
        StageControls.applyBaseStyle(root,this);
        root.getStylesheets().add("frames.css");
        root.getStyleClass().add("baseStage");

        if(args != null && args.length > 0){
            // Only the last element of args is used. It must be a non-null Integer; any other
            // value fails the cast or the unboxing.
            actionIndex = (int)args[args.length - 1];
        }

        BorderPane layout = new BorderPane();
        // The save handler reads all ten fields first and then branches on loaded. The dialog
        // hides afterwards in both branches.
        layout.setBottom(StageControls.createCancelAddBar(this, new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                String url = urlField.getText();
                String authHeader = authorizationField.getText();
                String contentType = contentTypeField.getText();
                String data = dataField.getText();

                String headerKey1 = headerKeyField.getText();
                String headerKey2 = headerKey2Field.getText();
                String headerKey3 = headerKey3Field.getText();
                String headerValue1 = headerValueField.getText();
                String headerValue2 = headerValue2Field.getText();
                String headerValue3 = headerValue3Field.getText();

                // Edit path: the loaded object is changed in place, so any owner holding a
                // reference to it sees the new values without getting a new object.
                if (loaded) {
                    ((HttpPostAction) action).setUrl(url);
                    ((HttpPostAction) action).setData(data);
                    ((HttpPostAction) action).setContentType(contentType);
                    ((HttpPostAction) action).setAuthHeader(authHeader);
                    ((HttpPostAction) action).setCustomHeaderDesc1(headerKey1);
                    ((HttpPostAction) action).setCustomHeaderDesc2(headerKey2);
                    ((HttpPostAction) action).setCustomHeaderDesc3(headerKey3);
                    ((HttpPostAction) action).setCustomHeaderValue1(headerValue1);
                    ((HttpPostAction) action).setCustomHeaderValue2(headerValue2);
                    ((HttpPostAction) action).setCustomHeaderValue3(headerValue3);
                    ((HttpPostAction) action).clearNodes();

                    // After an in-place edit, a ButtonEditorFrame owner gets undo() and a
                    // FlowEditorStage owner gets refresh(); any other owner is not called.
                    if (ownerStage instanceof ButtonEditorFrame) {
                        ((ButtonEditorFrame) ownerStage).undo();
                    } else if (ownerStage instanceof FlowEditorStage) {
                        ((FlowEditorStage) ownerStage).refresh();
                    }

                } else {
                    // Create path: the new action gets the same ten values as the edit path, minus
                    // the clearNodes call.
                    HttpPostAction newAction = new HttpPostAction();
                    newAction.setUrl(url);
                    newAction.setData(data);
                    newAction.setContentType(contentType);
                    newAction.setAuthHeader(authHeader);
                    newAction.setCustomHeaderDesc1(headerKey1);
                    newAction.setCustomHeaderDesc2(headerKey2);
                    newAction.setCustomHeaderDesc3(headerKey3);
                    newAction.setCustomHeaderValue1(headerValue1);
                    newAction.setCustomHeaderValue2(headerValue2);
                    newAction.setCustomHeaderValue3(headerValue3);

                    // Uses the constructor parameter owner, the same object stored in ownerStage.
                    // If the owner is neither type, the new action is passed nowhere and is
                    // dropped when the dialog hides.
                    if (owner instanceof ButtonEditorFrame) {
                        ((ButtonEditorFrame) owner).handleAction(newAction, actionIndex);

                    } else if (owner instanceof FlowEditorStage) {
                        ((FlowEditorStage) owner).addAction(newAction);
                    }
                }

                dialog.hide();
            }
        }));

        // The title bar is the only drag handle, because the window is undecorated and has no
        // system title bar.
        BorderPane titleBar = StageControls.createTitleBar(this,Messages.getMessage("AddHttpPostActionStage.Title"));
        makeDraggable(titleBar);
        layout.setTop(titleBar);

        layout.setLeft(buildForm());

        root.getChildren().add(layout);

        // The scene is 660 by 450, with a fill colour that shows behind any transparent parts of
        // the root.
        Scene scene = new Scene(root, 660, 450);
        scene.setFill(Color.valueOf("#1e1e1e"));
        this.setScene(scene);

        /**
         * Handle keypress for modal
         */
        scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (event.getCode() == KeyCode.ESCAPE) {
                    dialog.hide();
                }
                // The event is consumed for every key, not only Escape, so no key press on this
                // scene is passed further.
                event.consume();
            }
        });
    }

    /**
     * The window moves so that the point first pressed stays under the pointer. Pressing at scene
     * (40, 10) and dragging to screen (500, 300) places the window at (460, 290).
     */
    public void makeDraggable(BorderPane pane) {
        pane.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Scene coordinates are the pointer's offset from the window's top-left corner,
                // and that offset stays fixed for the whole drag.
                dragOffsetX = event.getSceneX();
                dragOffsetY = event.getSceneY();
            }
        });

        pane.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Subtracting the press offset from the pointer's screen position gives the new
                // window origin.
                dialog.setX(event.getScreenX() - dragOffsetX);
                dialog.setY(event.getScreenY() - dragOffsetY);
            }
        });
    }

    /**
     * Builds the form and assigns every TextField member. This must run before the save handler or
     * loadAction reads any field, and the constructor ensures that.
     */
    private BorderPane buildForm(){
        BorderPane root = new BorderPane();

        // Base height used to fix the optional-headers title at two rows, 52 pixels.
        int rowHeight = 26;
        VBox column = new VBox(10);

        //URL Field
        HBox urlRow = new HBox();
        Label urlLabel = new Label(Messages.getMessage("AddHttpGetActionStage.Label_http_post"));
        urlLabel.getStyleClass().add("StandardLabel");
        // Every labelled row is 300 wide for the label plus 300 for the field, so the fields form
        // one aligned column.
        StageControls.setNodeWidth(urlLabel,300);
        HBox.setMargin(urlLabel,new Insets(3,0,0,0));
        urlRow.getChildren().add(urlLabel);

        urlField = new TextField();
        urlField.getStyleClass().add("StandardTextfield");
        urlField.setPrefWidth(300);
        urlField.setMaxWidth(300);
        urlRow.getChildren().add(urlField);

        Button urlButton = new Button("+");
        urlButton.getStyleClass().add("StandardButtonDarker");
        urlButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The menu opens at the pointer's current screen position, which comes from AWT
                // MouseInfo rather than from the JavaFX event.
                ContextMenuBuilder.buildContextMenu(null, new OptionClickListener() {
                    @Override
                    public void onClickedOption(DynamicVariable option) {
                        String text = urlField.getText();
                        // The chosen variable's token is appended to the end of the existing text,
                        // whatever the caret position, so tokens can be chained.
                        urlField.setText(text + option.getToken());
                    }
                }, true).show(urlButton.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
            }
        });

        urlRow.getChildren().add(urlButton);

        //Data Field
        HBox dataRow = new HBox();
        Label dataLabel = new Label(Messages.getMessage("HTTP.label_data"));
        dataLabel.getStyleClass().add("StandardLabel");
        StageControls.setNodeWidth(dataLabel,300);
        HBox.setMargin(dataLabel,new Insets(3,0,0,0));
        dataRow.getChildren().add(dataLabel);

        dataField = new TextField();
        dataField.getStyleClass().add("StandardTextfield");
        dataField.setPrefWidth(300);
        dataField.setMaxWidth(300);
        dataRow.getChildren().add(dataField);

        Button dataButton = new Button("+");
        dataButton.getStyleClass().add("StandardButtonDarker");
        dataButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Same pattern as the URL row: the selected token is appended to the data text.
                ContextMenuBuilder.buildContextMenu(null, new OptionClickListener() {
                    @Override
                    public void onClickedOption(DynamicVariable option) {
                        String text = dataField.getText();
                        dataField.setText(text + option.getToken());
                    }
                }, true).show(dataButton.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
            }
        });

        dataRow.getChildren().add(dataButton);

        //Authorization Header
        HBox authRow = new HBox();
        Label authLabel = new Label(Messages.getMessage("HTTP.authorization_header"));
        authLabel.getStyleClass().add("StandardLabel");
        StageControls.setNodeWidth(authLabel,300);
        HBox.setMargin(authLabel,new Insets(3,0,0,0));
        authRow.getChildren().add(authLabel);

        authorizationField = new TextField();
        authorizationField.getStyleClass().add("StandardTextfield");
        authorizationField.setPrefWidth(300);
        authorizationField.setMaxWidth(300);
        authRow.getChildren().add(authorizationField);

        Button authButton = new Button("+");
        authButton.getStyleClass().add("StandardButtonDarker");
        authButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Same append behaviour, applied to the authorization header value.
                ContextMenuBuilder.buildContextMenu(null, new OptionClickListener() {
                    @Override
                    public void onClickedOption(DynamicVariable option) {
                        String text = authorizationField.getText();
                        authorizationField.setText(text + option.getToken());
                    }
                }, true).show(authButton.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
            }
        });

        authRow.getChildren().add(authButton);

        //Content Type Header
        HBox contentTypeRow = new HBox();
        Label contentTypeLabel = new Label(Messages.getMessage("HTTP.content_type_header"));
        contentTypeLabel.getStyleClass().add("StandardLabel");
        StageControls.setNodeWidth(contentTypeLabel,300);
        HBox.setMargin(contentTypeLabel,new Insets(3,0,0,0));
        contentTypeRow.getChildren().add(contentTypeLabel);

        contentTypeField = new TextField();
        contentTypeField.getStyleClass().add("StandardTextfield");
        contentTypeField.setPrefWidth(300);
        contentTypeField.setMaxWidth(300);
        contentTypeRow.getChildren().add(contentTypeField);

        Button contentTypeButton = new Button("+");
        contentTypeButton.getStyleClass().add("StandardButtonDarker");
        contentTypeButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Same append behaviour, applied to the content-type header value.
                ContextMenuBuilder.buildContextMenu(null, new OptionClickListener() {
                    @Override
                    public void onClickedOption(DynamicVariable option) {
                        String text = contentTypeField.getText();
                        contentTypeField.setText(text + option.getToken());
                    }
                }, true).show(contentTypeButton.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
            }
        });

        contentTypeRow.getChildren().add(contentTypeButton);

        //Custom Headers Section
        Label optionalHeadersLabel = new Label(Messages.getMessage("HTTP.label_optional_headers"));
        optionalHeadersLabel.getStyleClass().add("StandardTitle");
        // Pref, min and max heights are all set, so the layout cannot stretch or shrink the title
        // away from 52 pixels.
        optionalHeadersLabel.setPrefHeight(rowHeight * 2);
        optionalHeadersLabel.setMinHeight(rowHeight * 2);
        optionalHeadersLabel.setMaxHeight(rowHeight * 2);

        //Header Row 1
        HBox headerRow1 = new HBox();

        // Custom header rows have no labels. The 280-wide key field plus its 20-pixel right margin
        // takes the 300 width of the labels above, so each value field lines up under the other
        // fields.
        headerKeyField = new TextField();
        headerKeyField.getStyleClass().add("StandardTextfield");
        headerKeyField.setPrefWidth(280);
        headerKeyField.setMaxWidth(280);
        HBox.setMargin(headerKeyField,new Insets(0,20,0,0));
        headerRow1.getChildren().add(headerKeyField);

        headerValueField = new TextField();
        headerValueField.getStyleClass().add("StandardTextfield");
        headerValueField.setPrefWidth(300);
        headerValueField.setMaxWidth(300);
        headerRow1.getChildren().add(headerValueField);

        //Header Row 2
        HBox headerRow2 = new HBox();

        // The second pair uses the same 280 plus 20 geometry as the first.
        headerKey2Field = new TextField();
        headerKey2Field.getStyleClass().add("StandardTextfield");
        headerKey2Field.setPrefWidth(280);
        headerKey2Field.setMaxWidth(280);
        HBox.setMargin(headerKey2Field,new Insets(0,20,0,0));
        headerRow2.getChildren().add(headerKey2Field);

        headerValue2Field = new TextField();
        headerValue2Field.getStyleClass().add("StandardTextfield");
        headerValue2Field.setPrefWidth(300);
        headerValue2Field.setMaxWidth(300);
        headerRow2.getChildren().add(headerValue2Field);

        //Header Row 3
        HBox headerRow3 = new HBox();

        // The third pair uses the same 280 plus 20 geometry as the first.
        headerKey3Field = new TextField();
        headerKey3Field.getStyleClass().add("StandardTextfield");
        headerKey3Field.setPrefWidth(280);
        headerKey3Field.setMaxWidth(280);
        HBox.setMargin(headerKey3Field,new Insets(0,20,0,0));
        headerRow3.getChildren().add(headerKey3Field);

        headerValue3Field = new TextField();
        headerValue3Field.getStyleClass().add("StandardTextfield");
        headerValue3Field.setPrefWidth(300);
        headerValue3Field.setMaxWidth(300);
        headerRow3.getChildren().add(headerValue3Field);

        // The order added here is the display order, so the optional-headers title sits above the
        // authorization and content-type rows as well as the three custom header rows.
        column.getChildren().addAll(urlRow,dataRow,optionalHeadersLabel,authRow,contentTypeRow,headerRow1,headerRow2,headerRow3);
        root.setLeft(column);
        // The margin puts 24 pixels below the title bar and 10 pixels on the other sides.
        BorderPane.setMargin(column, new Insets(24, 10, 10, 10));
        return root;
    }

    /**
     * Stores the action and sets loaded, so a later save edits this object in place. The action
     * must be an HttpPostAction, or the casts fail.
     */
    public void loadAction(Action2 action){
        this.action = action;
        loaded = true;
        // The four main values are converted by string concatenation, while the six header values
        // below are passed to setText as returned.
        urlField.setText("" + ((HttpPostAction)action).getUrl());
        dataField.setText("" + ((HttpPostAction)action).getData());
        authorizationField.setText("" + ((HttpPostAction)action).getAuthHeader());
        contentTypeField.setText("" + ((HttpPostAction)action).getContentType());

        // Each key and value field is filled from the pair with the same number, matching the
        // order the save handler writes them back.
        headerKeyField.setText(((HttpPostAction)action).getCustomHeaderDesc1());
        headerKey2Field.setText(((HttpPostAction)action).getCustomHeaderDesc2());
        headerKey3Field.setText(((HttpPostAction)action).getCustomHeaderDesc3());

        headerValueField.setText(((HttpPostAction)action).getCustomHeaderValue1());
        headerValue2Field.setText(((HttpPostAction)action).getCustomHeaderValue2());
        headerValue3Field.setText(((HttpPostAction)action).getCustomHeaderValue3());
    }
}
