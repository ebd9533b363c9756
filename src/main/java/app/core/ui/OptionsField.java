/*
 * Lays out a text field, a "+" button and a browse button whose label and action come from the
 * caller. The "+" button opens a context menu of DynamicVariable options, and the chosen token is
 * inserted at a caret index saved on the field's focus changes, after which the field width is
 * refitted through ThreadUtils.fitWidth. Colors are applied only when setColors is called; until
 * then the default color fields are stored but never used. setText refits the width, while text
 * set directly through getTextField is not refitted.
 */
package app.core.ui;

import java.awt.MouseInfo;

import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;

import app.core.variables.DynamicVariable;
import app.core.variables.OptionClickListener;
import app.core.updater.ContextMenuBuilder;
import app.util.StageControls;
import app.util.ThreadUtils;

public class OptionsField extends HBox
{
	private TextField field = new TextField();
	private Button browseButton = new Button("...");
	private Button addButton = new Button("+");
	
	private String background = "#aa4466";
	private String borderColor = "#aa6688";
	
	/**
	 * Caret index saved on the field's last focus change and moved forward after each insertion;
	 * it can exceed the text length if the text was shortened in between, which is why the click
	 * handler limits it.
	 */
	private int caretPos = 0;
//--------------------------------------------------------------------------------------
	public OptionsField(String buttonText)
	{
		init(buttonText);
	}
//--------------------------------------------------------------------------------------
	public OptionsField(EventHandler<ActionEvent> handler, String buttonText)
	{
		init(buttonText);
		
		// Only the browse button takes the caller's handler; the "+" button is already wired in
		// init.
		this.browseButton.setOnAction(handler);
	}
//--------------------------------------------------------------------------------------
	private void init(String buttonText)
	{
		// The row's preferred, minimum and maximum heights are all fixed at 26 px.
		setPrefHeight(26);
		setMaxHeight(26);
		setMinHeight(26);
		
		this.browseButton.setText(buttonText);
		this.addButton.setOnAction(event ->
		{
			showOptions();
		});
		
		this.field.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> 
		{
		    // kill the event so its never passed on to parent nodes
		    event.consume();      
		});
		
		// newValue is ignored, so the caret is saved both when the field gains focus and when it
		// loses it.
		this.field.focusedProperty().addListener((final ObservableValue<? extends Boolean> observable, 
		final Boolean oldValue, final Boolean newValue) ->
		{
			this.caretPos = this.field.getCaretPosition();
		});
		
		// The browse button is last, which is why applyStyle gives it the rounded right corners
		// while the "+" button between them has square ones.
		getChildren().addAll(this.field, this.addButton, this.browseButton);
	}
//--------------------------------------------------------------------------------------
	private void showOptions()
	{
		ContextMenuBuilder.buildContextMenu(ThreadUtils.getMenuItems(this), new OptionClickListener()
		{
			@Override
			public void onClickedOption(DynamicVariable option) 
			{
				// caretPos is limited to the current text length for insertText to succeed, and
				// moved past the token so a next token follows it.
				caretPos = Math.min(caretPos, field.getLength());
				field.insertText(caretPos, option.getToken()); 
				// For example, with caretPos 3 and a five-character token, the token fills indices
				// 3 to 7 and the next one is inserted at 8.
				caretPos += option.getToken().length();
				resizeField();
			}
		}, true).show(addButton.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
		
	}
//--------------------------------------------------------------------------------------
	public void setBrowseAction(EventHandler<ActionEvent> handler)
	{
		this.browseButton.setOnAction(handler);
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
		ThreadUtils.fitWidth(this.field, 50);
	}
//--------------------------------------------------------------------------------------
	public void setText(String t)
	{
		this.field.setText(t);
		// Unlike text set through getTextField, this path refits the width.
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
		// The field has no border and rounded left corners, so together with the buttons it forms
		// one pill shape.
		this.field.setStyle(""
				+ "-fx-background-color: "+this.background+";"
				+ "-fx-background-radius: 10 0 0 10;-fx-border-width: 0px;"
				+ "-fx-text-fill: #ffffff;"
				+ "-fx-font-size: 13px;"
		);
		
		this.browseButton.setStyle(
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
		
		// Identical to the browse button's style except for zero corner radius, since it sits in
		// the middle of the row.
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
				+ "-fx-background-radius: 0 0 0 0;"
				+ "-fx-text-fill: #ffffff;"
				);
		
		// The field gets 27 px and both buttons 26 px.
		StageControls.setControlHeight(this.field, 27);
		StageControls.setControlHeight(this.browseButton, 26);
		StageControls.setControlHeight(this.addButton, 26);
	}
//--------------------------------------------------------------------------------------
}
