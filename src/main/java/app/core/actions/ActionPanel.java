/*
 * Builds a side panel with a title, a search bar and a tree of Action items, which the constructor
 * adds to this VBox in that order. Mode 7 skips the search bar and tree and shows only warning
 * text at a fixed width of 250. Each change to the search text rebuilds the tree: rebuildTree
 * swaps in a new root, initTreeView points the tree at it and reinstalls the cell factory and
 * handlers, and ActionManager fills it. The expanded state of branches is stored in Pref as
 * control flags keyed by mode and item name. ResizeHandler, TreeClickHandler and
 * SettingsButtonHandler read this panel's package-private fields directly.
 */
package app.core.actions;

import app.core.model4.ObservableItem;
import app.core.theme.ThemeManager;
import app.core.utilities.Pref;
import app.frames.CategoryFilterStage;
import app.frames.Messages;
import app.util.ImageCache;
import app.util.StageControls;

import java.awt.MouseInfo;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.Duration;

public class ActionPanel extends VBox {

	/**
	 * Panel kind. Mode 6 uses the connector title, Connect badges and the slider visibility
	 * setting, and mode 7 shows only warnings.
	 */
	int mode = 0;
	ActionPanelListener listener = null;
	/**
	 * Index under which Pref stores this panel's width. It is read in loadPanel and written by
	 * ResizeHandler on mouse release.
	 */
	int slot = 0;
	private Stage stage = null;
	// Time the panel was built; clicks on the tree arriving shortly after are ignored
	long lastToggleTime = System.currentTimeMillis();

	/**
	 * A single ResizeHandler receives all six registered mouse event types, so its drag state is
	 * shared between press, drag and release.
	 */
	private EventHandler<MouseEvent> mouseHandler;

	private TextField searchField;
	TreeView<Action> categoryTree;

	/**
	 * Hidden root whose children are the top-level categories. Every rebuild replaces it with a
	 * new item.
	 */
	private TreeItem<Action> rootItem;

	/**
	 * Icon for the placeholder row shown when a rebuild finds nothing. Every rebuild reuses this
	 * same ImageView.
	 */
	private ImageView emptyIcon = new ImageView(ImageCache.getInstance().getImage("bckup_view.png"));

	public ActionPanel(int mode, int slot, Stage stage, ActionPanelListener listener) {
		this.mode = mode;
		this.listener = listener;
		this.slot = slot;
		this.stage = stage;
		mouseHandler = new ResizeHandler(this);
		getStyleClass().add("panel");
		setStyle(ThemeManager.getInstance().getPaletteDescription());
		setPadding(new Insets(1, 5, 1, 5));
		// Each builder appends to this VBox, so this call order fixes the layout from top to
		// bottom.
		buildTitle();
		buildSearchBar();
		buildTree();
		// In mode 7 the builders above add nothing, so the panel holds only these stacked, wrapped
		// warning labels.
		if (mode == 7) {
			VBox noActionsAvailable = new VBox();
			noActionsAvailable.setPrefHeight(5000);
			Label noActions = new Label(Messages.getMessage("WebView.editor.label_no_actions_available"));
			noActions.setStyle(
					"-fx-text-fill: white; -fx-font-size: 14px; -fx-font-family: 'Poppins';");
			noActions.setWrapText(true);
			VBox.setMargin(noActions, new Insets(50, 20, 0, 20));
			noActionsAvailable.getChildren().add(noActions);
			Label important = new Label(Messages.getMessage("Generic.important"));
			important.setStyle(
					"-fx-text-fill: white; -fx-font-size: 14px; -fx-font-family: 'Poppins'; -fx-font-weight: bold;");
			important.setWrapText(true);
			important.setUnderline(true);
			VBox.setMargin(important, new Insets(25, 20, 0, 20));
			noActionsAvailable.getChildren().add(important);
			Label android5 = new Label(Messages.getMessage("WebView.editor.warning_android_5_6_updating_webview"));
			android5.setStyle(
					"-fx-text-fill: white; -fx-font-size: 14px; -fx-font-family: 'Poppins';");
			android5.setWrapText(true);
			VBox.setMargin(android5, new Insets(25, 20, 0, 20));
			noActionsAvailable.getChildren().add(android5);
			Label android4 = new Label(Messages.getMessage("WebView.editor.warning_android_4"));
			android4.setStyle(
					"-fx-text-fill: white; -fx-font-size: 14px; -fx-font-family: 'Poppins';");
			android4.setWrapText(true);
			VBox.setMargin(android4, new Insets(25, 20, 0, 20));
			noActionsAvailable.getChildren().add(android4);
			getChildren().add(noActionsAvailable);
			VBox.setVgrow(noActionsAvailable, Priority.ALWAYS);
			// loadPanel is skipped here, so this panel keeps a fixed width and gets no resize
			// handlers.
			StageControls.setPaneWidth(ActionPanel.this, 250);
		} else {
			loadPanel(slot);
		}
		// Reset after building so that TreeClickHandler drops clicks landing within 400 ms of
		// construction finishing.
		lastToggleTime = System.currentTimeMillis();
	}

	private void buildTree() {
		// Don't build category list on mode 7 (WebView).
		if (mode == 7)
			return;

		// A blank query skips the forced expansion in rebuildTree.
		String filterText = "";
		rebuildTree(filterText);
		// categoryTree only exists after rebuildTree has run initTreeView, so this add must come
		// after that call.
		getChildren().add(categoryTree);
	}

	private void buildSearchBar() {
		// Don't build search bar on mode 7 (WebView).
		if (mode == 7)
			return;

		HBox searchbarWrapper = new HBox();
		searchbarWrapper.setPadding(new Insets(0, 10, 0, 10));
		VBox.setMargin(searchbarWrapper, new Insets(16, 0, 8, 0));
		StackPane searchbar = new StackPane();

		searchField = new TextField();
		searchField.setPromptText(Messages.getMessage("TouchButtonStage.search_prompt"));
		searchField.getStyleClass().add("panelTextFieldWithSearchIcon");
		searchField.setStyle(ThemeManager.getInstance().getPaletteDescription());
		// Every keystroke rebuilds the whole tree from ActionManager and then reports the text to
		// the listener.
		searchField.textProperty().addListener((observable, oldValue, newValue) -> {
			rebuildTree(newValue);
			if (listener != null)
				listener.onSearchChanged(newValue);
		});

		// Handle changes to searchbar width
		HBox.setHgrow(searchbar, Priority.SOMETIMES);
		searchbar.getChildren().add(searchField);

		searchbarWrapper.getChildren().add(searchbar);
		HBox.setMargin(searchbar, new Insets(0, 10, 0, 0));

		Button clearSearch = new Button("x");
		clearSearch.setStyle("-fx-background-color:transparent;-fx-text-fill: #dddddd;-fx-font-size: 14px;");
		// Clearing the field fires the text listener above, so the tree is rebuilt without a
		// filter.
		clearSearch.setOnAction(event -> {
			searchField.clear();
		});
		searchbar.getChildren().add(clearSearch);
		StackPane.setAlignment(clearSearch, Pos.CENTER_RIGHT);

		Button showHideCategories = new Button();
		showHideCategories.setStyle(
				"-fx-pref-height: 30px; -fx-border: none;-fx-border-width: 0;-fx-pref-width: 24px;-fx-background-color: transparent;-fx-background-size: 20px 20px;-fx-background-repeat: no-repeat;-fx-background-position: center;-fx-background-image: url('resources/icon_settings.png');");
		Tooltip showHideCategoriesTooltip = new Tooltip(Messages.getMessage("Tooltip.show_hide_categories"));
		showHideCategoriesTooltip.setShowDelay(Duration.millis(1));
		showHideCategories.setTooltip(showHideCategoriesTooltip);
		showHideCategories.setOnAction(new SettingsButtonHandler(this));
		searchbarWrapper.getChildren().add(showHideCategories);

		Button expand = new Button();
		expand.setStyle(
				"-fx-pref-height: 30px; -fx-border: none;-fx-border-width: 0;-fx-pref-width: 24px;-fx-background-color: transparent;-fx-background-size: 16px 16px;-fx-background-repeat: no-repeat;-fx-background-position: center;-fx-background-image: url('resources/icon_expand.png');");
		Tooltip expandTooltip = new Tooltip(Messages.getMessage("Tooltip.expand_categories"));
		expandTooltip.setShowDelay(Duration.millis(1));
		expand.setTooltip(expandTooltip);
		// Expansion is saved after each step so the Pref flags match what is shown.
		expand.setOnAction(event -> {
			expandOneLevel();
			saveExpansion();
		});
		searchbarWrapper.getChildren().add(expand);

		Button collapse = new Button();
		collapse.setStyle(
				"-fx-pref-height: 30px; -fx-border: none;-fx-border-width: 0;-fx-pref-width: 24px;-fx-background-color: transparent;-fx-background-size: 16px 16px;-fx-background-repeat: no-repeat;-fx-background-position: center;-fx-background-image: url('resources/icon_collapse.png');");
		Tooltip collapseTooltip = new Tooltip(Messages.getMessage("Tooltip.collapse_categories"));
		collapseTooltip.setShowDelay(Duration.millis(1));
		collapse.setTooltip(collapseTooltip);
		collapse.setOnAction(event -> {
			collapseOneLevel();
			saveExpansion();
		});
		searchbarWrapper.getChildren().add(collapse);

		getChildren().add(searchbarWrapper);
	}

	protected void saveExpansion() {
		// Starts at the current root, so it saves whatever the last rebuild produced.
		saveExpansionRecursive(rootItem);
	}

	/**
	 * Walks all branches depth first and stores each one's expanded state; leaves are skipped.
	 * Branches that share a name under one mode share one flag, and the last one visited wins.
	 */
	private void saveExpansionRecursive(TreeItem<Action> parent) {
		for (TreeItem<Action> item : parent.getChildren()) {
			if (!item.isLeaf()) {
				Pref.getInstance().setControlFlag(mode, item.getValue().getName(), item.isExpanded());
				saveExpansionRecursive(item);
			}
		}
	}

	protected void showVisibilityDialog(int mode) {
		// The mode parameter hides the field of the same name; the settings button passes the
		// field's value.
		ArrayList<ObservableItem> list = ActionRepository.getItemsForCategory(mode);
		String visibilities;
		// Mode 6 keeps its hidden list in a separate slider setting, and every other mode shares a
		// single setting.
		switch (mode) {
			case 6:
				visibilities = Pref.getInstance().getCategoryVisibilitiesSliders();
				break;
			default:
				visibilities = Pref.getInstance().getCategoryVisibilities();
				break;
		}
		// The setting is a comma-separated list of hidden names matched without regard to case.
		// For example, alpha,beta disables items named Alpha and BETA, and each name is checked
		// against every item.
		if (!visibilities.isEmpty()) {
			String[] split = visibilities.split(",");
			for (String hide : split) {
				for (ObservableItem item : list) {
					if (hide.equalsIgnoreCase(item.getName()))
						item.setEnabled(false);
				}
			}
		}
		// The callback receives the new hidden list, stores it under the setting chosen above and
		// rebuilds with the current search text.
		CategoryFilterStage dlg = new CategoryFilterStage(list, newValue -> {
			switch (mode) {
				case 6:
					Pref.getInstance().setCategoryVisibilitiesSliders(newValue);
					break;
				default:
					Pref.getInstance().setCategoryVisibilities(newValue);
					break;
			}
			// This is only reachable from the settings button, which exists only outside mode 7,
			// so searchField is set here.
			rebuildTree(searchField.getText());
		});
		// The dialog is modal to the whole application and placed at the mouse pointer's screen
		// position, which is read through AWT.
		dlg.initOwner(stage);
		dlg.initModality(Modality.APPLICATION_MODAL);
		dlg.setX(MouseInfo.getPointerInfo().getLocation().x);
		dlg.setY(MouseInfo.getPointerInfo().getLocation().y);
		dlg.show();
	}

	private void rebuildTree(String query) {
		if (rootItem != null) {
			rootItem.getChildren().clear();
		}

		rootItem = new TreeItem<Action>(new Action("", -1, ""));

		rootItem.setExpanded(true);

		// The tree must point at the new root before ActionManager fills it; populateTree also
		// receives the tree itself.
		initTreeView(mode);
		ActionManager.getInstance().populateTree(rootItem, query, mode, categoryTree);
		// With a search, the first three levels are forced open so that matches below the
		// categories show. For example, a hit two levels down is visible without any clicks.
		if (!query.isBlank())
			for (TreeItem<Action> category : rootItem.getChildren()) {
				category.setExpanded(true);
				for (TreeItem<Action> first : category.getChildren()) {
					first.setExpanded(true);
					for (TreeItem<Action> second : first.getChildren())
						second.setExpanded(true);
				}
			}
		// Adds a single placeholder row when nothing was populated, so the tree is never blank.
		if (rootItem.getChildren().size() < 1) {
			rootItem.getChildren().add(new TreeItem<Action>(new Action("No actions found...", 1, emptyIcon)));
		}
	}

	protected void initTreeView(int mode) {
		// The TreeView is built once, on the first rebuild; later calls only swap its root.
		if (categoryTree == null) {
			categoryTree = new TreeView<Action>(rootItem);
			categoryTree.getStyleClass().add("ActionCategoryList");
			categoryTree.setStyle(ThemeManager.getInstance().getPaletteDescription());
			VBox.setMargin(categoryTree, new Insets(0, 0, 16, 0));
		} else {
			categoryTree.setRoot(rootItem);
		}
		categoryTree.setShowRoot(false);
		categoryTree.setPrefHeight(5000);
		// The cell factory, click handler and move handler are set again on every rebuild, each
		// replacing the previous one. New cells capture the mode passed in.
		categoryTree.setCellFactory(new Callback<TreeView<Action>, TreeCell<Action>>() {
			public TreeCell<Action> call(TreeView<Action> tv) {
				TreeCell<Action> cell = new ActionCell(ActionPanel.this, mode);

				cell.setOnDragDetected(event -> {
					// Only rows with neither icon flag can be dragged.
					if (!cell.isEmpty() && !cell.getItem().isIconOnly() && !cell.getItem().isIconVisible()) {
						Integer index = cell.getIndex();
						// The drag is a move whose image is a snapshot of the cell and whose
						// payload is the action as JSON in plain text. Consuming the event keeps
						// it from reaching parent nodes.
						Dragboard db = cell.startDragAndDrop(TransferMode.MOVE);
						db.setDragView(cell.snapshot(null, null));
						ClipboardContent cc = new ClipboardContent();
						String actionJSON = cell.getItem().toJson();
						cc.put(DataFormat.PLAIN_TEXT, (Object) actionJSON);
						db.setContent(cc);
						event.consume();
					}
				});

				return cell;
			}
		});
		categoryTree.setOnMouseClicked(new TreeClickHandler(ActionPanel.this));
		// Moves over the tree set the panel's own cursor back to default, because setCursor here
		// resolves to ActionPanel.
		categoryTree.setOnMouseMoved(new EventHandler<MouseEvent>() {
			public void handle(MouseEvent event) {
				setCursor(Cursor.DEFAULT);
			}
		});
		restoreExpansion();
	}

	/**
	 * Reads the flags for the top two levels only; a name with no flag ends up collapsed.
	 */
	private void restoreExpansion() {
		for (TreeItem<Action> child : categoryTree.getRoot().getChildren()) {
			child.setExpanded(Pref.getInstance().hasControlFlag(mode, child.getValue().getName()));
			for (TreeItem<Action> grandChild : child.getChildren())
				grandChild.setExpanded(Pref.getInstance().hasControlFlag(mode, grandChild.getValue().getName()));
		}
	}

	/**
	 * Returns the deepest level, from 0 to 3, that holds an expanded item under an expanded chain
	 * of parents. For example, one open category with one open subcategory gives 2, and an open
	 * third-level item returns 3 at once.
	 */
	private int expandedDepth() {
		int result = 0;
		for (TreeItem<Action> child : categoryTree.getRoot().getChildren()) {
			if (child.isExpanded()) {
				if (result < 1) result = 1;
				for (TreeItem<Action> grandChild : child.getChildren()) {
					if (grandChild.isExpanded()) {
						if (result < 2) result = 2;
						for (TreeItem<Action> greatGrandChild : grandChild.getChildren()) {
							if (greatGrandChild.isExpanded()) {
								return 3;
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * For example, depth 1 becomes expandTo(2), which opens every category and subcategory and
	 * closes the third level. At depth 3 nothing changes.
	 */
	private void expandOneLevel() {
		int depth = expandedDepth();
		if (depth < 3) {
			depth++;
			expandTo(depth);
		}
	}

	private void collapseOneLevel() {
		int depth = expandedDepth();
		// At depth 0 nothing is open, so there is nothing to collapse.
		if (depth > 0) {
			depth--;
			collapseTo(depth);
		}
	}

	/**
	 * Collapses only the level just below depth and leaves shallower levels alone. Depth 0 closes
	 * categories, 1 closes second-level items, 2 closes third-level items, and 3 changes nothing.
	 * For example, a depth of 3 from expandedDepth becomes collapseTo(2).
	 */
	private void collapseTo(int depth) {
		for (TreeItem<Action> child : categoryTree.getRoot().getChildren()) {
			if (depth == 0) {
				child.setExpanded(false);
			} else {
				for (TreeItem<Action> grandChild : child.getChildren()) {
					if (depth > 1) {
						for (TreeItem<Action> greatGrandChild : grandChild.getChildren()) {
							if (depth < 3) {
								greatGrandChild.setExpanded(false);
							}
						}
					} else {
						grandChild.setExpanded(false);
					}
				}
			}
		}
	}

	/**
	 * Opens every level down to depth and closes the next one, up to the third level. Depth 0
	 * closes all categories.
	 */
	private void expandTo(int depth) {
		for (TreeItem<Action> child : categoryTree.getRoot().getChildren()) {
			if (depth == 0) {
				child.setExpanded(false);
			} else {
				child.setExpanded(true);
				for (TreeItem<Action> grandChild : child.getChildren()) {
					if (depth > 1) {
						grandChild.setExpanded(true);
						for (TreeItem<Action> greatGrandChild : grandChild.getChildren()) {
							if (depth > 2)
								greatGrandChild.setExpanded(true);
							else
								greatGrandChild.setExpanded(false);
						}
					} else {
						grandChild.setExpanded(false);
					}
				}
			}
		}
	}

	private void buildTitle() {
		String title = Messages.getMessage("TouchButtonStage.add_actions_title");
		// Mode 6 gets the connector title, and mode 7 returns early with no title at all.
		if (mode == 6) {
			title = Messages.getMessage("TouchButtonStage.add_connector_title");
		} else if (mode == 7) {
			String topText = "";
			return;
		}
		Label label = new Label(title);
		label.getStyleClass().add("panelSubTitle");
		label.setStyle(ThemeManager.getInstance().getPaletteDescription());
		VBox.setMargin(label, new Insets(4, 0, 0, 0));
		getChildren().add(label);
	}

	protected void showItemMenu(Action item) {
		// The menu offers removal if the action's name is already a favorite, and adding
		// otherwise; favorites are keyed by name.
		ContextMenu menu = new ContextMenu();
		if (Pref.getInstance().isFavorite(item.getName())) {
			MenuItem removeFav = new MenuItem();
			removeFav.setText(Messages.getMessage("Favorites.remove_from_favorites"));
			removeFav.setOnAction(new RemoveFavoriteHandler(ActionPanel.this, item));
			menu.getItems().add(removeFav);
		} else {
			MenuItem addFav = new MenuItem();
			addFav.setText(Messages.getMessage("Favorites.add_to_favorites"));
			addFav.setOnAction(new AddFavoriteHandler(ActionPanel.this, item));
			menu.getItems().add(addFav);
		}
		// Shown at the mouse pointer's screen position and owned by the panel's stage.
		menu.show(stage, MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
	}

	public void setMode(int mode) {
		// This needs the search bar, so it must not be called on a mode 7 panel. The rebuild
		// reinstalls the cell factory with the new mode.
		this.mode = mode;
		rebuildTree(searchField.getText());
	}

	public void refreshUnlessSearching() {
		// While ActionManager is filling a tree this returns without touching Pref; otherwise it
		// only saves the current expansion.
		if (ActionManager.getInstance().isTreeBuilding().get()) {
			return;
		}
		saveExpansion();
	}

	private void loadPanel(int slot) {
		// The starting width is the value saved for this slot; ResizeHandler clamps later drags to
		// between 250 and 600.
		StageControls.setPaneWidth(this, Pref.getInstance().getCatListWidth(slot));
		this.addEventHandler(MouseEvent.MOUSE_MOVED, mouseHandler);
		this.addEventHandler(MouseEvent.MOUSE_PRESSED, mouseHandler);
		this.addEventHandler(MouseEvent.MOUSE_DRAGGED, mouseHandler);
		this.addEventHandler(MouseEvent.MOUSE_EXITED, mouseHandler);
		this.addEventHandler(MouseEvent.MOUSE_EXITED_TARGET, mouseHandler);
		this.addEventHandler(MouseEvent.MOUSE_RELEASED, mouseHandler);
	}

	public void setSearchText(String query) {
		// Deferred to the JavaFX thread. Setting the text fires the search listener, so the tree
		// is rebuilt and onSearchChanged is called back with the same text. A mode 7 panel has no
		// field and ignores the call.
		Platform.runLater(()->{
			if (searchField != null)
				searchField.setText(query);
		});
	}
}
