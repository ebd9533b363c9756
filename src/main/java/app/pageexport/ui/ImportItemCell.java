/*
 * Renders one import item as a tree cell. A type 99 item becomes a gradient header showing its
 * name in capitals and a count. Any other type becomes a white name label. When that item is
 * disabled, a choice combo box is added on the right. The combo writes its selection back into the
 * item's choice, so the cell edits the item as well as showing it.
 */
package app.pageexport.ui;

import app.core.model4.ChoiceItem;

import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TreeCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

class ImportItemCell extends TreeCell<ImportItem> {

	final PageImportStage stage;

	ImportItemCell(PageImportStage stage) {
		super();
		this.stage = stage;
	}

	public void renderItem(ImportItem item, boolean empty) {

		// Calling the superclass first keeps the cell's item and empty state current. Clearing
		// style, text and graphic next stops a reused cell from keeping an earlier item's header
		// look or combo.
		super.updateItem(item, empty);
		setStyle("");
		setText("");
		setGraphic(null);

		if (item != null) {

			// Type 99 is a section header showing its item count
			if (item.getType() == 99) {

				// A null or non-Integer value makes the cast throw, and the exception is
				// swallowed. The count then stays 0 and shows as ?; a value of 7 on an item named
				// Files gives FILES  ( 7 ).
				int count = 0;
				try {
					count = (int)item.getValue();
				} catch (Exception e) {}
				String countStr = count > 0 ? "" + count : "?";

				Label header = new Label(item.getName().toUpperCase() + "  ( " + countStr + " )");
				header.setStyle("-fx-font-family: 'Oswald';-fx-font-size: 16px;-fx-text-fill:white;");
				setStyle("-fx-background-color: linear-gradient(from 0px 0px to 500px 0px, #708090, #1a1a1a);");
				setGraphic(header);
				setText("");

			} else {

				BorderPane cellPane = new BorderPane();
				cellPane.setPadding(new Insets(0,20,4,0));
				final HBox nameBox = new HBox();
				// Every type other than 99, unknown ones included, falls through default into this
				// one branch.
				switch (item.getType()) {
				default:
				case 2:
				case 1:
				case 0:
					final Label label = new Label(item.getName());
					label.setStyle("-fx-text-fill: white; -fx-font-size: 14px;");
					HBox.setMargin(label, new Insets(3,0,0,0));
					nameBox.getChildren().add(label);

					cellPane.setLeft(nameBox);

					if (
						(item.getType() == 1 || item.getType() == 0 || item.getType() == 2)
						&& item.isEnabled() == false
					) {

						final ComboBox<ChoiceItem> combo = new ComboBox<>();
						combo.getStyleClass().add("SettingsComboBox");

						// The chosen option's id is stored in the item's choice field.
						combo.setOnAction(event -> {
							if (combo.getValue() != null) item.setChoice(combo.getValue().getId());
						});

						// A type 0 item named (main), in any letter case, gets the rename-only
						// options.
						if (item.getType() == 0 && item.getName().equalsIgnoreCase("(main)")) {
							combo.getItems().addAll(PageImportStage.renameOnlyOptions);
						} else {
							combo.getItems().addAll(
									item.isEnabled() ? PageImportStage.newAssetOptions : PageImportStage.existingAssetOptions
							);
						}
						// The initial value is looked up among existing-asset options by the
						// stored choice, whatever list was filled.
						combo.setValue(ChoiceItem.findById(item.getChoice(), PageImportStage.existingAssetOptions));
						combo.setMinWidth(180);
						cellPane.setRight(combo);

					}
					break;
				}

				setGraphic(cellPane);
			}
		}

	}

	@Override
	public void updateItem(ImportItem item, boolean empty) {
		renderItem(item, empty);
	}
}
