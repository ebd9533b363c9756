package app.frames;

import app.core.model4.TypedItem;
import app.util.ImageCache;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;

/**
 * Tree cell: an array row has an editable index field, and other rows show their name.
 */
class JsonSelector$2 extends TreeCell<TypedItem> {
	final JsonSelector selector;

	JsonSelector$2(JsonSelector jsonSelector) {
		this.selector = jsonSelector;
	}

	@Override
	public void updateItem(TypedItem item, boolean empty) {
		super.updateItem(item, empty);
		if (empty) {
			setText("");
			setGraphic(null);
		} else if (item.isKindOne()) {
			HBox box = new HBox();
			Node icon = new ImageView(ImageCache.getInstance().getSizedImage("ic_array_20.png", 20, 20));
			box.getChildren().add(icon);
			Label objectLabel = new Label(Messages.getMessage("General.object"));
			objectLabel.setStyle("-fx-text-fill: #ffffff;  ");
			box.getChildren().add(objectLabel);
			HBox.setMargin(objectLabel, new Insets(3.0D, 0.0D, 0.0D, 4.0D));
			TextField indexField = new TextField();
			indexField.setMinWidth(40.0D);
			indexField.setPrefWidth(40.0D);
			// The context menu is blocked on the index field.
			indexField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, menuEvent -> menuEvent.consume());

			indexField.textProperty()
					.addListener((observable, oldText, newText) -> {
						// Text that does not parse sets the tag to 0. An item's tag is only
						// written when its text actually changes.
						if (!oldText.equalsIgnoreCase(newText)) {
							int i = 0;
							try {
								i = Integer.parseInt(newText.trim());
							} catch (Exception e) {
							}
							item.setTag(i);
						}
					});

			// Setting the text after the listener is added also runs it, so the tag is parsed back
			// once.
			indexField.setText("" + item.getTag());
			box.getChildren().add(indexField);
			HBox.setMargin(indexField, new Insets(0.0D, 0.0D, 0.0D, 4.0D));
			Label fromLabel = new Label(Messages.getMessage("General.from") + " " + item.getName());
			fromLabel.setStyle("-fx-text-fill: #ffffff;  ");
			box.getChildren().add(fromLabel);
			HBox.setMargin((Node) fromLabel, new Insets(3.0D, 0.0D, 0.0D, 4.0D));
			setGraphic(box);
			setText("");
		} else if (item.isKindTwo()) {
			setGraphic(new ImageView(ImageCache.getInstance().getSizedImage("ic_folder_closed_light.png", 20, 20)));
			setText(item.getName());
		} else {
			setGraphic(null);
			setText(item.getName());
		}
	}
}
