/*
 * Shows one form field as a rounded chip: a label naming the tag, a small editable field that
 * holds only the variable part of the tag text, and a close button. The constructor splits the tag
 * text by removing its hint and description, and getValueText joins the hint, the current field
 * text and the description back together. Edits reach the TagListener only when the field loses
 * focus. The close button only asks the listener for removal; the chip does not remove itself.
 */
package app.core.ui;

import app.core.model4.FormField;
import app.core.variables.DynamicVariable;
import app.frames.Messages;
import app.util.ImageCache;
import app.util.StageControls;
import app.util.ThreadUtils;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;

public class DynamicTagField extends HBox {
		
	private DynamicVariable tagSource;
	private String text = "";
	private int tagId = 0;
	private FormField tag;
	private Image icon = null;
	private Label label = new Label();
	private Button removeButton = new Button();
	private TextField valueField = new TextField();
	
	/**
	 * For callers that only want the committed text; removal requests are ignored.
	 */
	public DynamicTagField(FormField tag, int tagId, ValueListener listener, String bgColor) {
		this(tag, tagId, new TagListener() {
			@Override
			public void onRemoveRequested(DynamicTagField tagChip) {
			}

			@Override
			public void onValueCommitted(DynamicTagField tagChip, Object value) {
				// String.valueOf turns the committed Object into text; removal requests from this
				// adapter are dropped.
				listener.onValueChanged(String.valueOf(value));
			}
		}, bgColor);
	}

	/**
	 * tag must be non-null, since its hint, text and description are read during construction.
	 */
	public DynamicTagField(FormField tag, int tagId, TagListener listener, String bgColor) {
		this.tag = tag;
		
		this.tagId = tagId;
		
		// Only a hint equal to $DateTimeCustom{, ignoring case, gets the localized label; every
		// other hint is labeled Unknown Tag.
		this.text = tag.getHint().equalsIgnoreCase("$DateTimeCustom{") ? Messages.getMessage("DynamicText.lbl_current_date_in_format") : "Unknown Tag" ;

		this.setStyle(
			"-fx-background-radius: 10;" +
			"-fx-cursor: hand;" +
			"-fx-background-color: " + bgColor + ";"
		);
		
		label.setUserData(301); // marker value stored on the label
		label.setText(text);
		label.setStyle("-fx-text-fill: #ffffff;");

		label.setFont(new Font("Roboto", 13));
		label.setPadding(new Insets(0, 0, 2, 10));
		
		valueField = new TextField();
		
		// Example: a tag text of hint, then yyyy, then description shows yyyy. String.replace
		// removes every occurrence, so hint or description text inside the value is removed as
		// well.
		valueField.setText(tag.getText().replace(tag.getHint(), "").replace(tag.getDescription(), ""));
		
		StageControls.setControlHeight(valueField, 16);
		
		HBox.setMargin(valueField, new Insets(3,0,3,4));
		valueField.setStyle("-fx-background-color: #00000044; " + "-fx-font-family: monospace; " + 
				"-fx-font-size: 11px;" +
                "-fx-text-fill: #ffffff; "
                );
		
		valueField.setPadding(new Insets(0,4,1,4));
		
		valueField.focusedProperty().addListener((obs, oldV, newV) -> {
		    // The condition is true only on the change from focused to unfocused, so keystrokes
		    // are not committed one by one; the value passed on is the bare field text, without
		    // hint and description.
		    if (oldV && !newV) { // focus lost
				    listener.onValueCommitted(this, valueField.getText());
		    		ThreadUtils.moveCaretToEnd(valueField);
		    	}
		});
		
		// The caret is moved to the end after text changes made while the field is not focused.
		valueField.textProperty().addListener((o, oldV, newV) -> {
		    if (!valueField.isFocused()) {
		        ThreadUtils.moveCaretToEnd(valueField);
		    }
		});
		
		// Applies the caret rule to the initial text too, because the listeners above react only
		// to later changes.
		ThreadUtils.moveCaretToEnd(valueField);
		
		// Entfernen-Button
		removeButton.setOnAction(e -> {
			if (listener != null) {
				listener.onRemoveRequested(this);
			}
		});

		removeButton.setStyle("-fx-background-color: transparent;");
		removeButton.setGraphic(new ImageView(ImageCache.getInstance().getSizedImage("icon_close.png", 14, 14)));
		removeButton.setPadding(new Insets(0, 0, 2, 0));
		
		StageControls.setPaneHeight(this, 22);
		StageControls.setControlHeight(label, 22);
		StageControls.setButtonSize(removeButton, 22, 22);

		if (icon != null)
			this.getChildren().add(new ImageView(icon));
		this.getChildren().addAll(label, valueField, removeButton);
		
	}
	
	public String getValueText() {
		if (tag != null) {
			String vf = valueField.getText();
			// Rebuilds the full tag text, for example hint + yyyy + description, mirroring the
			// split in the constructor. The later branches run only when tag is null.
			return tag.getHint() + vf + tag.getDescription();
		}
		if (tagSource != null) {
			return tagSource.getToken();
		}
		return text;
	}
}
