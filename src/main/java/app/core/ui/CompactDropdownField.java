/*
 * Builds a 16-pixel-high picker from a read-only text field and an arrow button, styled together
 * as one pill: the field takes the left rounded corners and the button the right ones. Pressing
 * the arrow passes this field to the CompactDropdownListener given at construction, and callers
 * then show the chosen entry with setDisplayText. The two color fields become inline CSS in
 * applyStyles, which runs once in the constructor and again on every setColors call.
 */
package app.core.ui;

import app.util.StageControls;
import app.util.ThreadUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;

public class CompactDropdownField extends HBox {
	
	private TextField display = new TextField();

	private Button arrowButton = new Button("");
    private String bgColor = "#aa4466";
    private String borderColor = "#aa6688";
    
    /**
     * A single pixel height used for the box, the button's CSS sizes and both controls' heights,
     * so changing it resizes the whole widget.
     */
    private int size = 16;
    
    public CompactDropdownField(CompactDropdownListener dl) {
		this.setPrefHeight(size);
    	this.setMaxHeight(size);
    	this.setMinHeight(size);
    	
    	arrowButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
               // CompactDropdownField.this is the outer field; a plain this would be the anonymous
               // handler.
               dl.onClick(CompactDropdownField.this);
            }
        });
    	
    	// Consuming the request at the filter stage suppresses the text field's default
    	// right-click menu, so no cut or paste entries appear on the read-only display.
    	display.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
    	    event.consume();
    	});
    	display.setEditable(false);

        getChildren().addAll(display, arrowButton);
        
        Font myFont = new Font(11);
        display.setFont(myFont);
        display.setPadding(new Insets(0,8,0,8));
        
        applyStyles();
	}
    
    public TextField getDisplay() {
    	return display;
    }
    
    public void fitWidth() {
    	ThreadUtils.setTextFieldWidth(display, 80);
    }
    
    /**
     * Calls fitWidth after every text change, so the width is recomputed from the new text.
     */
    public void setDisplayText(String text) {
    	display.setText(text);
    	this.fitWidth();
    }
    
    /**
     * Both colors take effect only through applyStyles, which rebuilds the inline styles of both
     * controls from scratch.
     */
    public void setColors(String bg, String bd) {
        this.bgColor = bg;
        this.borderColor = bd;
        applyStyles();
    }
    
    private void applyStyles() {
        String displayStyle =
            "-fx-background-color: " + bgColor + ";" +
            "-fx-background-radius: 10 0 0 10;" +
            "-fx-border-width: 0px;" +
            "-fx-font-family: 'Roboto';" +
            "-fx-text-fill: #ffffff;" +
            "-fx-font-size: 11px;";
        display.setStyle(displayStyle);
        
        // Only the button's left border is drawn: one solid 1px line in borderColor that divides
        // it from the text field.
        String buttonStyle =
            "-fx-background-color: " + bgColor + ";" +
            "\t-fx-pref-height: " + size + "px;" +
            "\t-fx-min-height: " + size + "px;" +
            "\t-fx-max-height: " + size + "px;" +
            "\t-fx-pref-width: " + size + "px;" +
            "-fx-font-size: 14;" +
            "-fx-padding: 0 0 0 0;" +
            
            "-fx-border-width: 0px 0px 0px 1px;" +
            "-fx-border-color: white white white " + borderColor + ";" +
            "-fx-border-style: hidden hidden hidden solid;" +
            "-fx-background-radius: 0 10 10 0;" +
            
            "-fx-text-fill: #ffffff;" +
            
            "-fx-background-image: url('resources/dropdownarrow.png');" +
            "-fx-background-size: 12px 12px;" +
            "-fx-background-repeat: no-repeat;" +
            "-fx-background-position: center;";
        arrowButton.setStyle(buttonStyle);
        
        StageControls.setControlHeight(display, size+1);
        StageControls.setControlHeight(arrowButton,size);
    }

}
