/*
 * Undecorated popup stage that shows a JSON descriptor as a tree and reports a chosen leaf as a
 * dotted path. The constructor builds a fixed-height explanation header and a tree pane.
 * rebuildTree turns the JSON into TreeItems through recursive addNodes calls, and JsonTreeCell
 * renders each item, giving array items an editable index. A single click on a leaf walks up to
 * the root to build the path, passes it to the SelectionListener and closes the stage. Losing
 * focus hides the stage.
 */
package app.frames;

import app.core.model4.TypedItem;
import app.util.ImageCache;
import app.util.StageControls;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonSelector extends Stage {
	protected TreeView<TypedItem> treeView;
	protected TreeItem<TypedItem> rootItem;
	/**
	 * The header's height; the tree pane gets the rest of the stage height, so a height of 300
	 * leaves 300 - 72 = 228 px for the tree.
	 */
	private final int headerHeight = 72;
	private int width = 300;
	private int height = 300;
	/**
	 * Receives the built path when a leaf is clicked; it may be null, and then no path is
	 * reported.
	 */
	private SelectionListener listener;
	private String backgroundColor = "#444444";
	private String borderColor = "#2a2a2a";
	private boolean closing = false;
	private JSONObject json = null;

	public JsonSelector(int width, int height, String backgroundColor, String borderColor, JSONObject json,
			SelectionListener listener) {
		this.width = width;
		this.height = height;
		this.listener = listener;
		this.backgroundColor = backgroundColor;
		this.borderColor = borderColor;
		this.json = json;
		initStyle(StageStyle.UNDECORATED);
		StackPane stackPane = new StackPane();
		StageControls.applyBaseStyle(stackPane, this);
		BorderPane borderPane = new BorderPane();
		borderPane.setTop(createHeader(width));
		borderPane.setCenter(createTreePane());
		stackPane.getChildren().add(borderPane);
		Scene scene = new Scene(stackPane, width, height);
		scene.setFill(Color.valueOf("#2a2a2a"));
		setScene(scene);
		// Hides the stage once it loses focus, so clicking elsewhere dismisses it.
		focusedProperty().addListener(new FocusLossHider(this));
	}

	protected void hideLater() {
		// Deferring the hide lets the focus-change notification finish before the stage is hidden.
		Platform.runLater(() -> hide());
	}

	private Node createTreePane() {
		VBox box = new VBox();
		StageControls.setPaneSize(box, width, this.height - headerHeight);

		rebuildTree();

		if (null == treeView) {
			treeView = new TreeView(rootItem);
		}

		treeView.setShowRoot(false);
		treeView.setPrefHeight(5000.0D);
		treeView.setCellFactory(view -> new JsonTreeCell(JsonSelector.this));

		treeView.setOnMouseClicked(event -> {
			if (event.getClickCount() == 1) {
				int level = 1;
				StringBuilder builder = new StringBuilder();
				TreeItem item = (TreeItem) JsonSelector.this.treeView.getSelectionModel().getSelectedItem();
				if (null == item) {
					event.consume();
					return;
				}
				// Only a leaf, or an item without a value, yields a path; clicking an array row
				// consumes the event and nothing else happens.
				if ((null == item.getValue()) || (((TypedItem) item.getValue()).isLeaf())) {
					// Build the selected path from the leaf up to the root
					while (item != null) {
						if ((item instanceof TreeItem)) {
							if (item.getValue() != null) {
								TypedItem typedItem = (TypedItem) item.getValue();
								// Each segment is prepended. Arrays add description[index].,
								// objects add description. and the leaf adds its bare description.
								// The hidden root has no value and adds nothing. A leaf name under
								// an array items with tag 2 gives items[2].name.
								if (typedItem.isArray()) {
									int index = 0;
									// The tag holds the index typed in the cell's field; a tag of
									// zero or below gives index 0.
									if (typedItem.getTag() > 0) {
										index = typedItem.getTag();
									}
									builder.insert(0, typedItem.getDescription() + "[" + index + "].");
								} else if (typedItem.isObject()) {
									builder.insert(0, typedItem.getDescription() + ".");
								} else if (typedItem.isLeaf()) {
									builder.insert(0, typedItem.getDescription());
								}
							}
						}
						item = item.getParent();
					}
					if (null != JsonSelector.this.listener) {
						JsonSelector.this.listener.onSelected(builder.toString());
					}
					JsonSelector.this.treeView.getSelectionModel().clearSelection();
					JsonSelector.this.close();
				} else {
					event.consume();
					return;
				}
				return;
			}
		});
		box.getChildren().add(treeView);
		return box;
	}

	private Node createHeader(int headerWidth) {
		HBox box = new HBox();
		StageControls.setPaneHeight(box, headerHeight);
		box.setStyle(
				"-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;-fx-background-insets: 0, 1, 2;-fx-background-color: "
						+ this.backgroundColor + ";" + "-fx-border-color: " + this.borderColor
						+ ";" + "-fx-border-width: 0px 0px 1px 0px;"
						+ "-fx-border-style: hidden hidden solid hidden;");

		Label label = new Label(Messages.getMessage("JsonSelector.tree_structure_explanation"));
		label.setMnemonicParsing(false);
		label.setWrapText(true);
		label.setStyle("-fx-text-fill:white;");
		HBox.setMargin(label, new Insets(10.0D, 10.0D, 10.0D, 10.0D));
		box.getChildren().add(label);
		return box;
	}

	private void rebuildTree() {
		if (rootItem != null) {
			rootItem.getChildren().clear();
		}

		rootItem = new TreeItem();
		if (treeView == null) {
			treeView = new TreeView(rootItem);
		}
		// lightColor and darkColor are defined as CSS looked-up colours, taken from the stage's
		// background and border colours, for the ColorizedTreeView style class.
		treeView.getStyleClass().add("ColorizedTreeView");
		treeView.setStyle("lightColor: " + this.backgroundColor + "; darkColor: " + this.borderColor + ";");

		rootItem.setExpanded(true);
		addNodes(rootItem, this.json);
		if (treeView != null) {
			treeView.setRoot(rootItem);
		}
	}

	/**
	 * Adds the item that object describes under parent. Only the types arr and leaf are handled.
	 * Any other type adds nothing and its children are skipped, including a missing type, which
	 * optString returns as an empty string.
	 */
	private void addNodes(TreeItem<TypedItem> parent, JSONObject object) {
		String type = object.optString("type");
		String title = object.optString("title");
		String key = object.optString("key");
		JSONArray children;
		// This is a string switch written as hashCode plus equals: a matching hash alone is not
		// enough, and the equals check must also pass.
		switch (type.hashCode()) {
		case 96865:
			if (type.equals("arr")) {
			} else {
				break;
			}
			children = object.optJSONArray("children");
			// Arrays without children are dropped. Otherwise an expanded array row is added and
			// each child is added beneath it recursively, so the tree's nesting follows the JSON.
			if ((children != null) && (children.length() > 0)) {
				TypedItem arrayItem = new TypedItem(TypedItem.KIND_ARRAY, key, title);
				TreeItem arrayTreeItem = new TreeItem(arrayItem);
				arrayTreeItem.setExpanded(true);
				parent.getChildren().add(arrayTreeItem);

				for (int i = 0; i < children.length(); i++) {
					addNodes(arrayTreeItem, children.optJSONObject(i));
				}
			}
			break;
		case 3317598:
			if (type.equals("leaf")) {
			} else {
				break;
			}
			TypedItem leafItem = new TypedItem(TypedItem.KIND_LEAF, key, title);
			TreeItem leafTreeItem = new TreeItem(leafItem);
			leafTreeItem.setExpanded(true);
			parent.getChildren().add(leafTreeItem);
		}
	}

	static class FocusLossHider implements ChangeListener<Boolean> {
		final JsonSelector selector;

		FocusLossHider(JsonSelector jsonSelector) {
			this.selector = jsonSelector;
		}

		@Override
		public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
			// changed fires only when the value differs, so an old value of true means focus was
			// just lost.
			if (oldValue.booleanValue())
				this.selector.hideLater();
		}
	}

	/**
	 * Renders tree items; cells are reused, so every branch sets both the text and the graphic.
	 */
	static class JsonTreeCell extends TreeCell<TypedItem> {
		final JsonSelector selector;

		JsonTreeCell(JsonSelector jsonSelector) {
			this.selector = jsonSelector;
		}

		@Override
		public void updateItem(TypedItem item, boolean empty) {
			super.updateItem(item, empty);
			if (empty) {
				setText("");
				setGraphic(null);
			} else if (item.isArray()) {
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
				indexField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, menuEvent -> menuEvent.consume());

				indexField.textProperty()
						.addListener((observable, oldText, newText) -> {
							// The tag updates on each text change; text that is not an integer,
							// empty text included, sets tag 0, so 3 sets 3 and abc sets 0.
							if (!oldText.equalsIgnoreCase(newText)) {
								int i = 0;
								try {
									i = Integer.parseInt(newText.trim());
								} catch (Exception e) {
								}
								item.setTag(i);
							}
						});

				// The text is set after the listener is attached, so the listener fires with the
				// current tag and writes the same value back.
				indexField.setText("" + item.getTag());
				box.getChildren().add(indexField);
				HBox.setMargin(indexField, new Insets(0.0D, 0.0D, 0.0D, 4.0D));
				Label fromLabel = new Label(Messages.getMessage("General.from") + " " + item.getName());
				fromLabel.setStyle("-fx-text-fill: #ffffff;  ");
				box.getChildren().add(fromLabel);
				HBox.setMargin((Node) fromLabel, new Insets(3.0D, 0.0D, 0.0D, 4.0D));
				setGraphic(box);
				setText("");
			} else if (item.isObject()) {
				setGraphic(new ImageView(ImageCache.getInstance().getSizedImage("ic_folder_closed_light.png", 20, 20)));
				setText(item.getName());
			} else {
				setGraphic(null);
				setText(item.getName());
			}
		}
	}
}
