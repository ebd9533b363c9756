/*
 * Lays out a text field with one button to its right, whose text comes from the constructor and
 * whose action comes from a constructor or setAction. All three constructors repeat the same
 * setup, and only the two-argument one with a height changes the size. That height reaches the CSS
 * only in highlighted mode. setColors stores the colors and runs applyStyle, which picks the
 * highlighted or plain style from a flag, so enableHighlight must come before setColors. setValue
 * refits the field width through ThreadUtils.fitWidth, while setTextSilently leaves the width
 * unchanged.
 */
package app.core.ui;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;

import app.util.StageControls;
import app.util.ThreadUtils;

public class StyledField extends HBox
{
	private TextField field = new TextField();
	private Button button = new Button("+");
	
	private String background = "#aa4466";
	private String borderColor = "#aa6688";
	
	/**
	 * Becomes true only through enableHighlight, is never reset, and is read only by applyStyle.
	 */
	private boolean highlighted = false;
	
	/**
	 * Default 26; it is read only by the highlighted style, where it sets the field's height and
	 * the button's height and width.
	 */
	private int height = 26;
	
//--------------------------------------------------------------------------------------
	public StyledField(String buttonText)
	{
		setPrefHeight(26);
		setMaxHeight(26);
		setMinHeight(26);
		
		button.setText(buttonText);
		
		this.field.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> 
		{
		    // kill the event so its never passed on to parent nodes
		    event.consume();      
		});
		
		getChildren().addAll(this.field, this.button);
	}
//--------------------------------------------------------------------------------------
	public StyledField(String buttonText, int height)
	{
		// Stored for the highlighted style, and also fixes the row's preferred, minimum and
		// maximum heights, e.g. 32 gives a 32 px row.
		this.height = height;
		setPrefHeight(height);
		setMaxHeight(height);
		setMinHeight(height);
		
		button.setText(buttonText);
		
		this.field.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> 
		{
		    // kill the event so its never passed on to parent nodes
		    event.consume();      
		});
		
		getChildren().addAll(this.field, this.button);
	}
//--------------------------------------------------------------------------------------
	public StyledField(EventHandler<ActionEvent> handler, String buttonText)
	{
		setPrefHeight(26);
		setMaxHeight(26);
		setMinHeight(26);
		
		// Unlike the other constructors, this one wires the button's action right away.
		this.button.setOnAction(handler);
		button.setText(buttonText);
		
		this.field.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> 
		{
		    // kill the event so its never passed on to parent nodes
		    event.consume();      
		});
		
		getChildren().addAll(this.field, this.button);
	}
//--------------------------------------------------------------------------------------
	public void setAction(EventHandler<ActionEvent> handler)
	{
		this.button.setOnAction(handler);
	}
//--------------------------------------------------------------------------------------
	public TextField getTextField()
	{
		return this.field;
	}
//--------------------------------------------------------------------------------------
	public Button getButton()
	{
		return this.button;
	}
//--------------------------------------------------------------------------------------
	public void fitWidth()
	{
		// Uses the single-argument fitWidth overload, not the padded overload the other fields
		// call.
		ThreadUtils.fitWidth(this.field);
	}
//--------------------------------------------------------------------------------------
	public void setValue(String value) 
	{
		this.field.setText(value);
		// Refits the field so it matches the new text.
		this.fitWidth();
	}
//--------------------------------------------------------------------------------------
	public String getValue() 
	{
		return this.field.getText();
	}
//--------------------------------------------------------------------------------------
	public void setTextSilently(String value) 
	{
		// Replaces the text without refitting, so the field keeps its previous width.
		this.field.setText(value);
	}
//--------------------------------------------------------------------------------------
	public void setColors(String baseColor, String borderColor)
	{
		this.background = baseColor;
		this.borderColor = borderColor;
		// Colors and the highlight mode become visible only here.
		applyStyle();
	}
//--------------------------------------------------------------------------------------
	private void applyStyle()
	{
		// highlighted
		if(this.highlighted)
		{
			// Highlighted field: a 1 px border in borderColor on all four sides, rounded left
			// corners, 14 px Poppins text and a height equal to height.
			this.field.setStyle(""
				+ "-fx-background-color: "+this.background+";"
				
				+ "\t-fx-pref-height: "+this.height+"px;"
				
				+ "\t-fx-min-height: "+this.height+"px;"
				+ "\t-fx-max-height: "+this.height+"px;"
				
				+ "-fx-background-radius: 10 0 0 10;-fx-border-width: 1px 1px 1px 1px;"
				+ "-fx-border-color: "+this.borderColor+" "+this.borderColor+" "+this.borderColor+" "+this.borderColor+";"
				+ "-fx-border-style: solid solid solid solid;"
				+ "-fx-border-radius: 10px 0px 0px 10px;"
				+ "-fx-text-fill: #ffffff;"
				+ "-fx-font-size:14px;"
				+ "-fx-font-family: 'Poppins';"
				
			);
			// Highlighted button: bordered on top, right and bottom with a transparent, hidden
			// left edge, so the field's right border is the divider; pref width equals height,
			// giving e.g. a 32 by 32 px square for height 32.
			this.button.setStyle(
					"-fx-background-color: "+this.background+";"
					
					+ "\t-fx-pref-height: "+this.height+"px;"
					
					+ "\t-fx-min-height: "+this.height+"px;"
					+ "\t-fx-max-height: "+this.height+"px;"
					
					+ "\t-fx-pref-width: "+this.height+"px;"+"-fx-font-size: 17;-fx-padding: 0 0 0 0;-fx-border-width: 1px 1px 1px 0px;"
					+ "-fx-border-color: "+this.borderColor+" "+this.borderColor+" "+this.borderColor+" transparent;"
					+ "-fx-border-style: solid solid solid hidden;"
					+ "-fx-background-radius: 0 10 10 0;"
					+ "-fx-border-radius: 0 10 10 0;"
					+ "-fx-text-fill: #ffffff;"
					);
		}
		
		// not highlighted
		else
		{
			// Plain field: no border and 13 px text, with no height in the CSS.
			this.field.setStyle(""
				+ "-fx-background-color: "+this.background+";"
				+ "-fx-background-radius: 10 0 0 10;-fx-border-width: 0px;"
				+ "-fx-text-fill: #ffffff;"
				+ "-fx-font-size:13px;"
				
			);
			// Plain button: a fixed 26 px square with only a left border, whatever height was
			// given.
			this.button.setStyle(
					"-fx-background-color: "+this.background+";"
					
					+ "\t-fx-pref-height: 26px;"
					
					+ "\t-fx-min-height: 26px;"
					+ "\t-fx-max-height: 26px;"
					
					+ "\t-fx-pref-width: 26px;"+"-fx-font-size: 16;-fx-padding: 0 0 0 0;-fx-border-width: 0px 0px 0px 1px;"
					+ "-fx-border-color: white white white "+this.borderColor+";"
					+ "-fx-border-style: hidden hidden hidden solid;"
					+ "-fx-background-radius: 0 10 10 0;"
					+ "-fx-text-fill: #ffffff;"
					);
		}
		
		// Applied after either style, with the field at 27 px and the button at 26 px.
		StageControls.setControlHeight(this.field, 27);
		StageControls.setControlHeight(this.button, 26);
	}
//--------------------------------------------------------------------------------------
	public void enableHighlight()
	{
		// Has no visible effect until setColors runs applyStyle.
		this.highlighted = true;
	}
//--------------------------------------------------------------------------------------
}
