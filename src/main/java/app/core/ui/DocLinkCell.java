/*
 * Renders each CreditEntry in a list as a fixed-width name label beside a wrapping hyperlink.
 * Clicking the link opens the entry's URL, or, when the entry has no URL, copies the link text to
 * the system clipboard. Each cell builds its row of controls once and reuses it as the cell is
 * recycled for other entries.
 */
package app.core.ui;

import app.core.model4.CreditEntry;
import app.util.ThreadUtils;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;

public class DocLinkCell extends ListCell<CreditEntry> {
	private Label nameLabel;
	private Hyperlink docLink;
	private HBox row;

	public DocLinkCell() {
		setPrefWidth(300);
		nameLabel = new Label();
		// Pinning min, pref and max to 150 keeps every name the same width, so the links line up
		// in one column.
		nameLabel.setPrefWidth(150);
		nameLabel.setMaxWidth(150);
		nameLabel.setMinWidth(150);
		nameLabel.setStyle("-fx-text-fill: #ffffff; height: 36px;");
		docLink = new Hyperlink();
		docLink.setStyle("-fx-text-fill: #ffffff; height: 36px;");
		docLink.setWrapText(true);
		row = new HBox(nameLabel, docLink);
		HBox.setMargin(nameLabel, new Insets(3, 0, 0, 0));
	}

	@Override
	protected void updateItem(CreditEntry entry, boolean empty) {
		super.updateItem(entry, empty);
		if (entry != null && !empty) {
			nameLabel.setText(entry.getName());
			docLink.setText(entry.getLinkText());
			// The handler is replaced on every update, so a recycled cell never keeps the action
			// of the entry it showed before.
			if (entry.getUrl() != null && !entry.getUrl().isEmpty()) {
				docLink.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {
						ThreadUtils.openUrl(entry.getUrl());
					}
				});
			} else {
				docLink.setOnAction(new EventHandler<ActionEvent>() {

					@Override
					public void handle(ActionEvent event) {
						final String text = entry.getLinkText();
						StringSelection stringSelection = new StringSelection(text);
						java.awt.datatransfer.Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
						clpbrd.setContents(stringSelection, stringSelection);
					}
				});
			}
			setGraphic(row);
		} else {
			// Empty or null items clear the graphic so a recycled cell shows no stale row.
			setGraphic(null);
		}
	}
}
