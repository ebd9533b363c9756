/*
 * Pairs a text field with a "+" button that pops up a menu of options gathered by
 * ThreadUtils.collectOptions for this row. Picking an option inserts its token into the field at a
 * saved caret position and then refits the field width. The caret position is saved whenever the
 * field gains or loses focus, so the position from before focus moved to the button is the one
 * used.
 */
package app.core.ui;

import app.util.StageControls;
import app.util.ThreadUtils;

import java.awt.MouseInfo;

import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;

import app.core.updater.ContextMenuBuilder;

public class InputRow extends HBox {

	private TextField input = new TextField();
	private Button addButton = new Button("+");
	private String accentColor = "#aa4466";
	private String borderColor = "#aa6688";

	private int caretPosition = 0;

	public InputRow() {
		setPrefHeight(26);
		setMaxHeight(26);
		setMinHeight(26);

		addButton.setOnAction(e -> {
			showSuggestions();
		});

		// Consuming the request stops the field's default text-editing context menu from
		// appearing.
		input.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, e -> e.consume());
		// Fires on both focus gain and focus loss, so the saved position is the caret as it stood
		// when focus last changed.
		input.focusedProperty().addListener((observable, oldValue, newValue) -> {
			caretPosition = input.getCaretPosition();
		});

		getChildren().addAll(input, addButton);

	}

	private void showSuggestions() {
		ContextMenuBuilder.buildContextMenu(ThreadUtils.collectOptions(this), option -> {
			// caretPosition can be larger than the text if the text was shortened after it was
			// saved, so it is limited to the text length; it then moves past the token so a next
			// token follows it.
			caretPosition = Math.min(caretPosition, input.getLength());
			input.insertText(caretPosition, option.getToken());
			// For example, a saved position of 5 and a token of length 3 leave the position at 8.
			caretPosition += option.getToken().length();
			updateWidth();
		}, true).show(addButton.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x,
				MouseInfo.getPointerInfo().getLocation().y);
	}

	public TextField getInput() {
		return input;
	}

	/**
	 * Called after setInputText and after each inserted token, so every text change made through
	 * this class refits the field.
	 */
	public void updateWidth() {
		ThreadUtils.setFieldWidth(input, 80);
	}

	public void setInputText(String value) {
		input.setText(value);
		updateWidth();
	}

	/**
	 * applyStyle runs only from here, so the field and button get their styles only once this is
	 * called.
	 */
	public void setColors(String accentColor, String borderColor) {
		this.accentColor = accentColor;
		this.borderColor = borderColor;
		applyStyle();
	}

	private void applyStyle() {
		
		input.setStyle("-fx-background-color: " + accentColor
				+ ";" + "-fx-background-radius: 10 0 0 10;" + "-fx-border-width: 0px;"
				+ "-fx-text-fill: #ffffff;" + "-fx-font-size: 13px;");
		
		// Only the button's left border is drawn, in borderColor, as a divider; its right corners
		// are rounded to match the field's rounded left corners so the two read as one control.
		addButton.setStyle("-fx-background-color: " + accentColor + ";"
				+ "	-fx-pref-height: 26px;" + "	-fx-min-height: 26px;" + "	-fx-max-height: 26px;"
				+ "	-fx-pref-width: 26px;" + "-fx-font-size: 16;" + "-fx-padding: 0 0 0 0;"
				+ "-fx-border-width: 0px 0px 0px 1px;" + "-fx-border-color: white white white " + borderColor + ";"
				+ "-fx-border-style: hidden hidden hidden solid;" + "-fx-background-radius: 0 10 10 0;"
				+ "-fx-text-fill: #ffffff;");

		StageControls.setControlHeight(input, 27);
		StageControls.setControlHeight(addButton, 26);
		
	}

}
