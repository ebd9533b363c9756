/*
 * Shows a reference as a rounded chip with a readable label and a close button, and keeps the
 * token to write back. The constructor first asks StateRegistry for a state matching the text and
 * falls back to a ValueManager entry. Whichever source is found decides both the label and what
 * getValueText returns. The close button only passes the chip to its TagRemoveListener.
 */
package app.core.ui;

import app.core.variables.DynamicVariable;
import app.core.variables.StateRegistry;
import app.folders.menu.ValueManager;
import app.state.StateDef;
import app.util.ImageCache;
import app.util.StageControls;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;

public class TagChip extends HBox {
	
	private DynamicVariable tagSource;
	private String text = "";
	private int tagId = 0;
	private String resolvedText = "";
	private Image icon = null;
	private Label label = new Label();
	private Button removeButton = new Button();
	
	public TagChip(String text, int tagId, TagRemoveListener listener, String bgColor) {
		this.tagId = tagId;
		this.text = text;
		// The lookup uses the raw text as given, before any label replaces this.text.
		this.tagSource = StateRegistry.getInstance().findState(text);		
		
		if (tagSource != null) {
			this.text = tagSource.getLabel();
		} else {
			// Strips ${value: and every } to get the id. Example: ${value:speed} looks up speed;
			// if it is found, the label reads Value: plus its pretty name and resolvedText keeps
			// the original text; if not, the raw text is both shown and returned.
			StateDef value = ValueManager.getInstance().getValueById(text.replace("${value:", "").replace("}", ""));
			if (value != null) {
				this.text = "Value: " + value.getPrettyName();
				this.resolvedText = text;
			}
		}

		this.setStyle(
			"-fx-background-radius: 10;" +
			"-fx-cursor: hand;" +
			"-fx-background-color: " + bgColor + ";"
		);
		
		label.setUserData(301); // marker value stored on the label
		label.setText(this.text);
		label.setStyle("-fx-text-fill: #ffffff;");

		label.setFont(new Font("Roboto", 13));
		label.setPadding(new Insets(0, 0, 2, 10));
		
		// Entfernen-Button
		removeButton.setOnAction(e -> {
			if (listener != null) {
				listener.onRemoveClicked(this);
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
		this.getChildren().addAll(label, removeButton);
		
	}
	
	public String getValueText() {
		if (tagSource != null) {
			return tagSource.getToken();
		}
		// Order of precedence: the state token first, then the original value reference, then the
		// plain text.
		if (!resolvedText.isBlank()) {
			return resolvedText;
		}
		return text;
	}
}
