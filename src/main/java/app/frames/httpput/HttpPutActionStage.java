/*
 * Builds an undecorated window for entering an HTTP PUT action: a URL, a data body, authorization
 * and content-type headers, and three optional key/value header pairs. The constructor assembles a
 * title bar, the form and a cancel/add bar. It wires up handlers that share the stage's
 * package-private fields: picker handlers append tokens to the text fields, drag handlers use
 * dragAnchorX/Y, and the save handler receives this stage and its parent. loadAction fills the
 * form from an existing action and must run after construction, because the text fields only exist
 * once buildFormPane has run.
 */
package app.frames.httpput;

import app.core.actions.Action2;
import app.frames.Messages;
import app.http.action.HttpPutAction;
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

public class HttpPutActionStage extends Stage {

	/**
	 * Public set of four integer codes, filled once by the static block below; nothing in this
	 * class reads it.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
 static {
	 IS_ALLOWED_IN.add(0);
	 IS_ALLOWED_IN.add(1);
	 IS_ALLOWED_IN.add(5);
	 IS_ALLOWED_IN.add(4);
 }
	
	/**
	 * Alias for this stage that handlers reach through owner.self, as DragHandler does to move the
	 * window.
	 */
	HttpPutActionStage self = this;
	/**
	 * Offset of the pointer from the window's corner, read by DragHandler on each drag event; both
	 * offsets start at 0.
	 */
	double dragAnchorX = 0;
	double dragAnchorY = 0;
	private Stage parentStage;
	
	/**
	 * Package-private so the picked handlers can append tokens to these fields; all ten are
	 * created in buildFormPane.
	 */
	TextField urlField;
	TextField authorizationField;
	TextField contentTypeField;
	TextField dataField;
    TextField optionalValue1;
    TextField optionalValue2;
    TextField optionalValue3;
	TextField optionalKey1;
	TextField optionalKey2;
	TextField optionalKey3;
	
	/**
	 * Both stay false and null until loadAction runs.
	 */
	boolean loaded = false;
	Action2 action = null;
	/**
     * Insert position handed on when a new action is added; -1 when none was given
     */
    int insertIndex = -1;
    
	public HttpPutActionStage(Stage parentStage, Object[] customPayloadObjList) {
        this.parentStage = parentStage;
        // Undecorated, so there is no system title bar; the custom title bar together with
        // makeDraggable provides moving.
        initStyle(StageStyle.UNDECORATED);
        
        final StackPane rootContainer = new StackPane();
        StageControls.applyBaseStyle(rootContainer, this);
        rootContainer.getStylesheets().add("frames.css");
        rootContainer.getStyleClass().add("baseStage");
        
        // When present, the last element must be an Integer because the cast unboxes it, otherwise
        // a ClassCastException is thrown. For {"x", 7} insertIndex becomes 7, while null or an
        // empty array keeps -1.
        if (customPayloadObjList != null && customPayloadObjList.length > 0) {
            // the last payload entry holds the insert position
            insertIndex = (int) customPayloadObjList[customPayloadObjList.length - 1];
        }
        
        final BorderPane contentPane = new BorderPane();
        // This runs before buildFormPane, so the text fields are still null at this point; the
        // handler receives the stage itself rather than the fields.
        contentPane.setBottom(StageControls.createCancelAddBar(this, new PutSaveHandler(this, parentStage)));        

        final BorderPane titleBar = StageControls.createTitleBar(this,
                Messages.getMessage("AddHttpPutActionStage.Title"));
        // Only the title bar reacts to drags; pressing elsewhere in the form does not move the
        // window.
        makeDraggable(titleBar);
        contentPane.setTop(titleBar);

        contentPane.setLeft(buildFormPane());
        contentPane.setCenter(buildCenterPane());
        contentPane.setRight(buildRightPane());
        
        rootContainer.getChildren().add(contentPane);
        
        // Initial size is 660 by 450 pixels; the scene fill shows behind the styled root.
        final Scene scene = new Scene(rootContainer, 660, 450);
        scene.setFill(Color.valueOf("#1e1e1e"));        
        setScene(scene);

        // Registered on the scene, so key presses reach it whichever control has focus, unless
        // that control consumes the event.
        final PutEscapeKeyHandler escHandler = new PutEscapeKeyHandler(this);
        scene.setOnKeyPressed(escHandler);
	}

	/**
	 * The press handler and the drag handler go onto the same node. DragHandler computes the
	 * window position from the stage's dragAnchorX/Y, so it relies on them being current when a
	 * drag starts.
	 */
	public void makeDraggable(BorderPane dragNode) {
        dragNode.setOnMousePressed(new PutDragStartHandler(this));
        dragNode.setOnMouseDragged(new DragHandler(this));
    }
	
	/**
	 * Lays out four labeled rows, each with a 300-pixel label, a 300-pixel field and a "+" button
	 * whose picker handler appends chosen tokens to that field. These are followed by a title and
	 * three key/value rows.
	 */
	private BorderPane buildFormPane() {		
        final BorderPane formContent = new BorderPane();

        final int standardRowHeightInPixel = 26;

        final VBox formLayout = new VBox(10);     
        
        final HBox httpPutUrlHBox = new HBox();
        final Label httpPutLabel = new Label(Messages.getMessage("AddHttpPutActionStage.Label_http_put"));
        httpPutLabel.getStyleClass().addAll("StandardLabel");
        StageControls.setControlWidth(httpPutLabel, 300);
        HBox.setMargin(httpPutLabel, new Insets(3, 0, 0, 0));
        httpPutUrlHBox.getChildren().add(httpPutLabel);
        
        urlField = new TextField();             
        urlField.getStyleClass().addAll("StandardTextfield");
        urlField.setPrefWidth(300);
        urlField.setMaxWidth(300);
        httpPutUrlHBox.getChildren().add(urlField);
        
        Button optionPickerButton = new Button("+");
        optionPickerButton.getStyleClass().addAll("StandardButtonDarker");
        optionPickerButton.setOnAction(new OptionPickerHandler(this, optionPickerButton));
        
        httpPutUrlHBox.getChildren().add(optionPickerButton);
        
        final HBox httpPutDataHBox = new HBox();
        final Label httpPutDataLabel = new Label(Messages.getMessage("HTTP.label_data"));
        httpPutDataLabel.getStyleClass().addAll("StandardLabel");
        StageControls.setControlWidth(httpPutDataLabel, 300);
        HBox.setMargin(httpPutDataLabel, new Insets(3, 0, 0, 0));
        httpPutDataHBox.getChildren().add(httpPutDataLabel);
        
        dataField = new TextField();          
        dataField.getStyleClass().addAll("StandardTextfield");
        dataField.setPrefWidth(300);
        dataField.setMaxWidth(300);
        httpPutDataHBox.getChildren().add(dataField);
        
        Button dataPickerButton = new Button("+");
        dataPickerButton.getStyleClass().addAll("StandardButtonDarker");
        dataPickerButton.setOnAction(new DataPickerHandler(this, dataPickerButton));
        
        httpPutDataHBox.getChildren().add(dataPickerButton);
        
        final HBox authorizationHBox = new HBox();
        final Label authorizationLabel = new Label(Messages.getMessage("HTTP.authorization_header"));
        authorizationLabel.getStyleClass().addAll("StandardLabel");
        StageControls.setControlWidth(authorizationLabel, 300);
        HBox.setMargin(authorizationLabel, new Insets(3, 0, 0, 0));
        authorizationHBox.getChildren().add(authorizationLabel);
        
        authorizationField = new TextField();
        authorizationField.getStyleClass().addAll("StandardTextfield");
        authorizationField.setPrefWidth(300);
        authorizationField.setMaxWidth(300);
        authorizationHBox.getChildren().add(authorizationField);
        
        Button authorizationPickerButton = new Button("+");
        authorizationPickerButton.getStyleClass().addAll("StandardButtonDarker");
        authorizationPickerButton.setOnAction(new AuthPickerHandler(this, authorizationPickerButton));
        
        authorizationHBox.getChildren().add(authorizationPickerButton);
                
        final HBox contentTypeHBox = new HBox();
        final Label contentTypeLabel = new Label(Messages.getMessage("HTTP.content_type_header"));
        contentTypeLabel.getStyleClass().addAll("StandardLabel");
        StageControls.setControlWidth(contentTypeLabel, 300);
        HBox.setMargin(contentTypeLabel, new Insets(3, 0, 0, 0));
        contentTypeHBox.getChildren().add(contentTypeLabel);
        
        contentTypeField = new TextField();
        contentTypeField.getStyleClass().addAll("StandardTextfield");
        contentTypeField.setPrefWidth(300);
        contentTypeField.setMaxWidth(300);
        contentTypeHBox.getChildren().add(contentTypeField);
        
        Button contentTypePickerButton = new Button("+");
        contentTypePickerButton.getStyleClass().addAll("StandardButtonDarker");
        contentTypePickerButton.setOnAction(new ContentTypePickerHandler(this, contentTypePickerButton));
        
        contentTypeHBox.getChildren().add(contentTypePickerButton);
        
        Label optionalHeadersLabel = new Label(Messages.getMessage("HTTP.label_optional_headers"));
        optionalHeadersLabel.getStyleClass().addAll("StandardTitle");
        // Fixed at 52 pixels, twice the 26-pixel standard row, by setting the preferred, minimum
        // and maximum heights alike.
        optionalHeadersLabel.setPrefHeight(standardRowHeightInPixel * 2);
        optionalHeadersLabel.setMinHeight(standardRowHeightInPixel * 2);
        optionalHeadersLabel.setMaxHeight(standardRowHeightInPixel * 2);
        
        final HBox optionalHeadersHBox1 = new HBox();
    	// The 280-pixel key field plus its 20-pixel right margin totals 300, matching the label
    	// width above, so each value field lines up under the other text fields.
    	optionalKey1 = new TextField();
    	optionalKey1.getStyleClass().addAll("StandardTextfield");
    	optionalKey1.setPrefWidth(280);
    	optionalKey1.setMaxWidth(280);     
    	HBox.setMargin(optionalKey1, new Insets(0, 20, 0, 0));
        optionalHeadersHBox1.getChildren().add(optionalKey1);
        optionalValue1 = new TextField();
        optionalValue1.getStyleClass().addAll("StandardTextfield");
        optionalValue1.setPrefWidth(300);
        optionalValue1.setMaxWidth(300);
        optionalHeadersHBox1.getChildren().add(optionalValue1);
        
        final HBox optionalHeadersHBox2 = new HBox();
        optionalKey2 = new TextField();
        optionalKey2.getStyleClass().addAll("StandardTextfield");
        optionalKey2.setPrefWidth(280);
        optionalKey2.setMaxWidth(280);     
        HBox.setMargin(optionalKey2, new Insets(0, 20, 0, 0));
        optionalHeadersHBox2.getChildren().add(optionalKey2);
        optionalValue2 = new TextField();
        optionalValue2.getStyleClass().addAll("StandardTextfield");
        optionalValue2.setPrefWidth(300);
        optionalValue2.setMaxWidth(300);
        optionalHeadersHBox2.getChildren().add(optionalValue2);
                
        
        final HBox optionalHeadersHBox3 = new HBox();
        optionalKey3 = new TextField();
        optionalKey3.getStyleClass().addAll("StandardTextfield");
        optionalKey3.setPrefWidth(280);
        optionalKey3.setMaxWidth(280);     
        HBox.setMargin(optionalKey3, new Insets(0, 20, 0, 0));
        optionalHeadersHBox3.getChildren().add(optionalKey3);
        optionalValue3 = new TextField();
        optionalValue3.getStyleClass().addAll("StandardTextfield");
        optionalValue3.setPrefWidth(300);
        optionalValue3.setMaxWidth(300);
        optionalHeadersHBox3.getChildren().add(optionalValue3);
        
        // Row order on screen is URL, data, the optional-headers title, then authorization,
        // content type and the three key/value pairs.
        formLayout.getChildren().addAll(httpPutUrlHBox, httpPutDataHBox, optionalHeadersLabel, 
        		authorizationHBox, contentTypeHBox,
        		optionalHeadersHBox1, optionalHeadersHBox2, optionalHeadersHBox3);
        
        formContent.setLeft(formLayout);
        // Margins are 24 pixels on top and 10 on the other sides.
        BorderPane.setMargin(formLayout, new Insets(24, 10, 10, 10));        

        return formContent;
    }
	
	
	/**
	 * Returns an empty VBox with 10-pixel spacing, which fills the center region of the content
	 * pane.
	 */
	private VBox buildCenterPane() {
        VBox centerContent = new VBox(10);

        return centerContent;
    }
	
	 /**
	  * Same as buildCenterPane, but for the right region.
	  */
	 private VBox buildRightPane() {
	        VBox rightContent = new VBox(10);

	        return rightContent;
	    }   
	 
	 
	/**
	 * Casts action to HttpPutAction on every read, so passing any other Action2 throws a
	 * ClassCastException after action and loaded have already been set.
	 */
	public void loadAction(Action2 action) {
		this.action = action;
		loaded = true;
		// The first four fields use "" + value, which turns any result into its string form (a
		// null becomes "null"); the six custom-header fields take the getters' strings directly.
		urlField.setText("" +((HttpPutAction) action).getUrl());
		dataField.setText("" +((HttpPutAction) action).getData());
		authorizationField.setText("" +((HttpPutAction) action).getAuthHeader());
		contentTypeField.setText("" +((HttpPutAction) action).getContentType());
		optionalKey1.setText(((HttpPutAction) action).getCustomHeaderDesc1());
		optionalKey2.setText(((HttpPutAction) action).getCustomHeaderDesc2());
		optionalKey3.setText(((HttpPutAction) action).getCustomHeaderDesc3());
		optionalValue1.setText(((HttpPutAction) action).getCustomHeaderValue1());
		optionalValue2.setText(((HttpPutAction) action).getCustomHeaderValue2());
		optionalValue3.setText(((HttpPutAction) action).getCustomHeaderValue3());		
	}
}
