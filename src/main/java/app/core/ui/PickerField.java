/*
 * Lays out a text field with a "+" button to its right that opens a context menu of
 * DynamicVariable options and inserts the chosen token at a caret index saved on the field's focus
 * changes. After each insertion or setText, the field width is refitted through
 * ThreadUtils.fitWidth with 80. Colors take effect only through setColors.
 */
package app.core.ui;

import java.awt.MouseInfo;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;

import app.core.variables.DynamicVariable;
import app.core.variables.OptionClickListener;
import app.core.updater.ContextMenuBuilder;
import app.util.StageControls;
import app.util.ThreadUtils;

public class PickerField extends HBox
{
	private TextField field = new TextField();
	private Button addButton = new Button("+");
	
	private String background = "#aa4466";
	private String borderColor = "#aa6688";
	
	/**
	 * Saved on focus changes and moved forward past each inserted token; it can be stale if the
	 * text changed in between, hence the limit in the click handler.
	 */
	private int caretPos = 0;
//--------------------------------------------------------------------------------------
	public PickerField()
	{
		setPrefHeight(26);
		setMaxHeight(26);
		setMinHeight(26);
		
		// Clicking "+" opens the option menu.
		this.addButton.setOnAction(event ->
		{
			showOptions();
		});
		
		this.field.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> 
		{
		    // kill the event so its never passed on to parent nodes
		    event.consume();      
		});
		
		// newValue is ignored, so the caret is captured on both focus gain and focus loss.
		this.field.focusedProperty().addListener((final ObservableValue<? extends Boolean> observable, 
		final Boolean oldValue, final Boolean newValue) ->
		{
			this.caretPos = this.field.getCaretPosition();
		});
		
		getChildren().addAll(this.field, this.addButton);
	}
//--------------------------------------------------------------------------------------
	private void showOptions()
	{
		ContextMenuBuilder.buildContextMenu(ThreadUtils.getMenuItems(this), new OptionClickListener()
		{
			@Override
			public void onClickedOption(DynamicVariable option) 
			{
				// Inserts the token at the saved caret, limited to the text length, then refits the
				// width.
				caretPos = Math.min(caretPos, field.getLength());
				field.insertText(caretPos, option.getToken()); 
				// For example, with caretPos 2 and a four-character token, the next token goes in
				// at 6.
				caretPos += option.getToken().length();
				resizeField();
			}
		}, true).show(addButton.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
		
	}
//--------------------------------------------------------------------------------------
	public TextField getTextField()
	{
		return this.field;
	}
//--------------------------------------------------------------------------------------
	public void resizeField()
	{
		// adjust size of field given padding and font
		ThreadUtils.fitWidth(this.field, 80);
	}
//--------------------------------------------------------------------------------------
	public void setText(String t)
	{
		this.field.setText(t);
		// The width is refitted after each whole-text replacement, and text set through
		// getTextField is not.
		resizeField();
	}
//--------------------------------------------------------------------------------------
	public void setColors(String baseColor, String borderColor)
	{
		this.background = baseColor;
		this.borderColor = borderColor;
		applyStyle();
	}
//--------------------------------------------------------------------------------------
	private void applyStyle()
	{
		// Borderless field with rounded left corners that meets the button's rounded right
		// corners.
		this.field.setStyle(""
				+ "-fx-background-color: "+this.background+";"
				+ "-fx-background-radius: 10 0 0 10;-fx-border-width: 0px;"
				+ "-fx-text-fill: #ffffff;"
				+ "-fx-font-size: 13px;"
		);
		
		// The only button in the row, so it takes the rounded right corners.
		this.addButton.setStyle(
				"-fx-background-color: "+this.background+";"
				+ "\t-fx-pref-height: 26px;"
				+ "\t-fx-min-height: 26px;"
				+ "\t-fx-max-height: 26px;"
				+ "\t-fx-pref-width: 26px;"
				+ "\t-fx-min-width: 26px;"
				+ "-fx-font-size: 16;-fx-padding: 0 0 0 0;-fx-border-width: 0px 0px 0px 1px;"
				+ "-fx-border-color: white white white "+this.borderColor+";"
				+ "-fx-border-style: hidden hidden hidden solid;"
				+ "-fx-background-radius: 0 10 10 0;"
				+ "-fx-text-fill: #ffffff;"
				);
		
		// The field gets 27 px and the button 26 px.
		StageControls.setControlHeight(this.field, 27);
		StageControls.setControlHeight(this.addButton, 26);
	}
//--------------------------------------------------------------------------------------
}
