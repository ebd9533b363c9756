/*
 * Shows the global events of one folder in a table, with a path bar for moving between folders,
 * right-click menus for single events and folders, and a bulk menu for a Ctrl/Cmd-click
 * multi-selection. Each refreshTable call refills the table from
 * EventManager.listFolder(currentPath), resizes it to the stage and rebuilds the path bar. Nearly
 * every user action changes the store and then calls refreshTable. selectedItems and
 * lastSelectedIndex are shared by the mouse handlers, the row styling and the bulk actions, and
 * are cleared whenever the folder changes. Event-bus messages about execution and cooldown set a
 * row state that drives the animated status column.
 */
package app.event;

import app.core.context.ActionContext;
import app.core.dialogs.ConfirmAlert;
import app.core.dialogs.NotificationWindow;
import app.actions.LogicEmptyAction;
import app.core.actions.Action2;
import app.core.actions.ActionFactory;
import app.core.theme.ThemeManager;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.customstate.ui.MoveFolderDialog;
import app.globalevents.values.GlobalEventCoolingDownMsg;
import app.folders.menu.events.GlobalEventRemovedMsg;
import app.globalevents.values.GlobalEventExecutedMsg;
import app.globalevents.values.GlobalEventToggledMsg;
import app.main.MainStage;
import app.main.UpgradePanel;
import app.plugin.PluginEventAction;
import app.util.EventBusHolder;
import app.util.ImageCache;
import app.util.MouseUtils;
import app.util.StageControls;
import app.util.ThreadUtils;

import com.google.common.eventbus.Subscribe;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Optional;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

/**
 * Overrides cancel, delete and selectAll so they act on the multi-selection kept here, and
 * subscribes to bus messages while shown.
 */
public class GlobalEventView extends UpgradePanel {

	/**
	 * Static, so it is computed once when the class initialises, from whatever
	 * MainStage.windowWidth holds at that moment.
	 */
	public static final int contentWidth = (int) MainStage.windowWidth - 250;
	private EventManager store = EventManager.getInstance();
	/**
	 * Starts at 1; in this file it is only read, by the condition in onGlobalEventRemovedMsg.
	 */
	int state = 1;
	private int sideMargin = 0;
	/**
	 * "" means the root folder, and deeper paths start with "/": double-clicking folder x at root
	 * gives "/x", and x's subfolder y gives "/x/y".
	 */
	String currentPath = "";
	private TableView<EventNode> table;
	private HBox pathBar = null;
	ContextMenu openMenu = null;
	/**
	 * Holds the EventNodes picked by Ctrl/Cmd-click or select-all, so contains and remove rely on
	 * EventNode equality. The ".." up-row is kept out of it by every handler here.
	 */
	ArrayList<EventNode> selectedItems = new ArrayList<EventNode>();
	/**
	 * Row index of the item most recently added to the selection, or -1 when there is none or that
	 * row was deselected.
	 */
	private int lastSelectedIndex = -1;
	private HBox toolbar = null;
	private TableColumn<EventNode, String> summaryColumn;

	public GlobalEventView() {
		EventBusHolder.getBus().register(this);
		// Example: with windowWidth 1000 and a stage 1100 wide, newWidth is 1000 - 40 - 4 = 956
		// and sideMargin is (1100 - 956) * 0.5 = 72. refreshTable recomputes this margin later.
		double newWidth = MainStage.windowWidth - (20 * 2) - 4;
		sideMargin = (int) ((MainStage.instance.getWidth() - newWidth) * 0.5);
		getStyleClass().add("generalTabBackground");
		setStyle(ThemeManager.getInstance().getPaletteDescription());

		// createAddBar sets toolbar and createTable sets summaryColumn, and refreshTable uses
		// both, so these calls must come before the first refreshTable.
		getChildren().add(createAddBar());
		table = createTable();
		VBox.setVgrow(table, Priority.ALWAYS);
		VBox.setMargin(table, new Insets(20.0, sideMargin, 20.0, sideMargin));

		getChildren().add(table);
		refreshTable();
	}

	@Override
	public void cancel() {
		super.cancel();
		// The table is only redrawn when something was selected, so cancelling with an empty
		// selection costs nothing.
		if (selectedItems.size() > 0) {
			clearSelection();
			refreshTable();
		}
	}

	final void clearSelection() {
		selectedItems.clear();
		lastSelectedIndex = -1;
	}

	@Override
	public void delete() {
		super.delete();
		// With nothing selected, delete does nothing beyond the superclass call. Otherwise it asks
		// before removing anything.
		if (selectedItems.size() > 0) {
			confirmDeleteSelected();
		}
	}

	@Override
	public void selectAll() {
		super.selectAll();
		selectAllItems();
	}

	/**
	 * Adds every row in the current folder except "..", folders included, and skips items already
	 * present so none is listed twice. The refresh makes the row factory repaint the highlight.
	 */
	private void selectAllItems() {
		for (EventNode item : table.getItems()) {
			if (!selectedItems.contains(item) && !item.getName().equalsIgnoreCase("..")) {
				selectedItems.add(item);
			}
		}
		refreshTable();
	}

	private HBox createAddBar() {
		toolbar = new HBox(10);
		Button addButton = new Button("");
		ImageView addIcon = new ImageView(ImageCache.getInstance().getSizedImage("ic_plus.png", 32, 32));
		addButton.setGraphic(addIcon);
		addButton.getStyleClass().add("workspaceButton");
		Tooltip addTooltip = new Tooltip(Messages.getMessage("ValueScreen.tooltip.add_event_or_folder"));
		// A one-millisecond delay makes the tooltip appear almost at once on hover.
		addTooltip.setShowDelay(Duration.millis(1.0));
		addTooltip.setStyle("-fx-font-size: 12px;");
		addButton.setTooltip(addTooltip);

		StageControls.setControlHeight(addButton, 42);

		// The add menu checks the global events upgrade before each entry.
		addButton.setOnAction(new AddMenuHandler(this, addButton));
		toolbar.getChildren().add(addButton);
		// rebuildPathBar creates pathBar on its first call, so it has to run before pathBar is
		// added to the toolbar.
		rebuildPathBar();
		toolbar.getChildren().add(pathBar);
		VBox.setMargin(toolbar, new Insets(30.0, sideMargin, 0.0, sideMargin));
		return toolbar;

	}

	@Override
	public void onShow() {
		refreshTable();
	}

	/**
	 * Reuses one HBox so the toolbar keeps pointing at it. Each call clears it, then adds a root
	 * button and one button per non-blank segment of currentPath, each carrying the path up to
	 * that segment.
	 */
	private void rebuildPathBar() {
		if (pathBar == null) {
			pathBar = new HBox();
		}
		pathBar.getChildren().clear();
		HBox.setMargin(pathBar, new Insets(5.0, 0.0, 0.0, 30.0));
		// At the root, currentPath is "" (shorter than 2), so the root button is the last button
		// and gets no click action.
		pathBar.getChildren().add(createPathButton("root", "", currentPath.length() < 2));
		String path = "";
		if (!currentPath.isBlank()) {
			// A leading "/" produces an empty first element, which the isBlank check skips. index + 1
			// == split.length marks the final segment, so "/a/b" gives buttons root, a, b with b
			// marked last.
			String[] split = currentPath.split("/");
			int n = 0;
			for (String part : split) {
				int index = n++;
				if (!part.isBlank()) {
					path = path + "/" + part;
					pathBar.getChildren().add(createPathButton(part, path, index + 1 == split.length));
				}

			}
		}
	}

	/**
	 * Every button except the last navigates: clicking "a" on the bar for "/a/b" clears the
	 * selection, sets currentPath to "/a" and refreshes. The last button only gets a different
	 * style class.
	 */
	private HBox createPathButton(String name, String path, boolean last) {
		HBox holder = new HBox();
		// The ">" separator goes in front of every segment button but not in front of the root
		// button.
		if (!name.equalsIgnoreCase("root") && path.length() > 1) {
			Label arrow = new Label(">");
			arrow.setStyle(
					"\t-fx-text-fill: #ffffff; -fx-font-weight: bold; -fx-font-family: 'Poppins'; -fx-font-size: 12pt;");
			holder.getChildren().add(arrow);
			HBox.setMargin(arrow, new Insets(6.0, 10.0, 0.0, 0.0));
		}
		Button ret = new Button(name);
		if (last) {
			ret.getStyleClass().add("GeneralFolderPathButtonLast");
		} else {
			ret.setOnAction(e -> {
				clearSelection();
				currentPath = path;
				refreshTable();
			});
			ret.getStyleClass().add("GeneralFolderPathButton");
		}
		holder.getChildren().add(ret);
		HBox.setMargin(ret, new Insets(0.0, 10.0, 0.0, 0.0));
		return holder;
	}

	/**
	 * Toggles one row's item in the selection and repaints only that row's style on the FX thread,
	 * without refreshing the table. The ".." row is ignored.
	 */
	private void toggleRowSelection(TableRow<EventNode> row) {
		EventNode item = row.getItem();
		if (item.getName().equalsIgnoreCase("..")) {
			return;
		}
		if (selectedItems.contains(item)) {
			selectedItems.remove(item);
			if (row.getIndex() == lastSelectedIndex) {
				lastSelectedIndex = -1;
			}
		} else {
			selectedItems.add(item);
			lastSelectedIndex = row.getIndex();// track last clicked index
		}
		Platform.runLater(() -> {
			if (item != null) {
				if (selectedItems.contains(item)) {
					row.setStyle("-fx-background-color: #ffffff44;");// mark as selected
				} else {
					row.setStyle(""); // reset to default row style
				}
			} else {
				row.setStyle(""); // clear style for empty row
			}
		});
	}

	/**
	 * Builds four columns: name, session status, action count and event summary. No cell value
	 * factory is set, so each cell ignores its String item and reads the EventNode from its row.
	 */
	private TableView<EventNode> createTable() {
		TableView<EventNode> table = new TableView<>();
		TableColumn<EventNode, String> c1 = new TableColumn<>(Messages.getMessage("AddCustomStateStage.label_custom_state_pretty_name"));
		c1.setCellFactory(col -> new TableCell<EventNode, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if (empty) {
					setText(null);
					setGraphic(null);
					setStyle("");
				} else {
					// The row's item can be null while cells are being laid out. In that case the
					// cell is left as it is.
					EventNode node = getTableRow().getItem();
					if (node != null) {
						if (node.isFolder()) {
							ImageView imageView = new ImageView(ImageCache.getInstance().getImage("folder.png"));
							imageView.setFitHeight(16.0);
							imageView.setFitWidth(16.0);
							this.setGraphic(imageView);
							this.setContentDisplay(ContentDisplay.LEFT);
							setTextAlignment(TextAlignment.LEFT);
							setAlignment(Pos.CENTER_LEFT);
							// The leading spaces push the folder name away from its 16-pixel icon.
							setText("    " + node.getName());
						} else {
							Action2 eventAction = node.getEvent().getEventAction();
							// Only plugin event actions provide an icon. A null name or the
							// literal string "null" both mean the event is drawn as text only.
							String icon = (eventAction instanceof PluginEventAction) ? ((PluginEventAction) eventAction).getIconName() : null;
							String eventName = node.getEvent().getName();
							eventName = (eventName == null) ? "" : eventName;
							if (icon == null || icon.equals("null")) {
								setGraphic(null);
								setText(eventName);
							} else {
								ImageView graphic = new ImageView(
										ImageCache.getInstance().getSizedImage(icon, 24, 24));
								graphic.setFitHeight(24.0);
								graphic.setFitWidth(24.0);
								this.setGraphic(graphic);
								this.setContentDisplay(ContentDisplay.LEFT);
								setText("   " + eventName);
							}
							setTextAlignment(TextAlignment.LEFT);
							setAlignment(Pos.CENTER_LEFT);
						}
					}
				}
			}
		});

		// The name, status and actions columns have fixed minimums of 300, 100 and 120. The
		// summary column's width is set from the table width in refreshTable.
		c1.setMinWidth(300.0);
		table.getColumns().add(c1);

		TableColumn<EventNode, String> c2 = new TableColumn<>(Messages.getMessage("GlobalEventView.summary_desc_executed_this_session"));
		c2.setCellFactory(col -> new TableCell<EventNode, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if (empty) {
					setText(null);
					setGraphic(null);
					setStyle("");
				} else {
					EventNode node = getTableRow().getItem();
					// Folder rows and the ".." row get an empty status cell.
					if (node != null && !node.isFolder()) {
						// rowState is the row's display state, set from outside: 1 = just executed
						// (pulse, then a timer), 2 = rejected by cooldown (pulse, then a timer), 0
						// = resting summary, 3 = execution count. Any other value leaves the
						// cell's previous text and style in place.
						switch (node.getRowState()) {
						case 1: {
							setText(Messages.getMessage("GlobalEventView.row_status_just_executed"));
							setStyle("-fx-text-fill: #000000; -fx-font-family: 'Poppins'; -fx-font-size: 10.5pt;");
							pulseGlow(this, Color.DODGERBLUE);
							Platform.runLater(() -> {
								// after a short while fall back to the session summary
								Timeline timeline1 = new Timeline();
								// Runs two seconds after the "just executed" flash: an event that
								// has run at least once falls to row state 3, the count view;
								// otherwise to row state 0. refreshTable rebuilds every cell, so the
								// cell must not keep row state 1, or each redraw would start the glow
								// and the timer again.
								KeyFrame key = new KeyFrame(Duration.seconds(2), event -> {
									if (node.getEvent().getExecCount() > 0)
										node.setRowState(3);
									else
										node.setRowState(0);
									refreshTable();
								});
								timeline1.getKeyFrames().add(key);
								timeline1.play();
							});
							break;
						}
						case 2: {
							setText(Messages.getMessage("GlobalEventView.row_status_rejected_cooldown_running"));
							setStyle("-fx-text-fill: #800000; -fx-font-family: 'Poppins'; -fx-font-size: 10.5pt;");
							pulseGlow(this, Color.DARKRED);
							Platform.runLater(() -> {
								Timeline timeline = new Timeline();
								// After a cooldown rejection the row always falls to row state 3, even
								// when getExecCount() is 0, so a rejected event that never ran
								// shows "0" followed by the executed-times text.
								KeyFrame key = new KeyFrame(Duration.seconds(2), event -> {
										node.setRowState(3);
										refreshTable();
									});
								timeline.getKeyFrames().add(key);
								timeline.play();
							});
							break;

						}
						case 0: {
							if (node.getEvent().getExecCount() > 0) {
								// Only the EXECUTED and REJECTED_COOLDOWN results write text here.
								// Any other result keeps the cell's previous text, though the
								// dimmed style below is still applied.
								switch (node.getEvent().getLastExecutionState()) {
								case GlobalEvent.EXECUTED: {
									setText("(" + node.getEvent().getExecCount() + ") Executed at least once in current session");
									break;
								}
								case GlobalEvent.REJECTED_COOLDOWN: {
									setText("(" + node.getEvent().getExecCount() + ") Execution cancelled by cooldown");
									break;
								}
								}

							} else {
								setText(Messages.getMessage("GlobalEventView.row_status_never_executed"));
							}
							setStyle("-fx-text-fill: #000000; -fx-opacity: 0.5; -fx-font-family: 'Poppins'; -fx-font-size: 10.5pt;");
							break;
						}
						case 3: {
							// For example, an event run three times shows "3 " followed by the
							// localised times-executed text.
							setText(node.getEvent().getExecCount() + " " + Messages.getMessage("GlobalEventView.times_executed_this_session"));
							setStyle("-fx-text-fill: #00008B; -fx-font-family: 'Poppins'; -fx-font-size: 10.5pt;");
							break;
						}
						default:
						}
						this.setTextAlignment(TextAlignment.LEFT);
					} else {
						setText(null);
						setGraphic(null);
						setStyle("");
					}
				}
			}
		});
		c2.setMinWidth(100.0);
		table.getColumns().add(c2);
		// The colon is stripped from the shared message so it reads as a column header.
		TableColumn<EventNode, String> c3 = new TableColumn<>(Messages.getMessage("General.actions").replace(":", ""));
		c3.setCellFactory(col -> new TableCell<EventNode, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if (empty) {
					setText(null);
					setGraphic(null);
					setStyle("");
				} else {
					EventNode node = getTableRow().getItem();
					if (node != null && !node.isFolder()) {
						GlobalEvent event = node.getEvent();
						// The count covers both lists: 2 actions and 1 cooldown action pass "3" as
						// the message argument.
						this.setText(Messages.getMessageWithArgs("general.num_actions", "" + (event.getActions().size() + event.getCooldownActions().size())));
						setStyle("-fx-text-fill: #000000; -fx-font-family: 'Poppins'; -fx-font-size: 10.5pt;");
						this.setTextAlignment(TextAlignment.LEFT);
					} else {
						setText(null);
						setGraphic(null);
						setStyle("");
					}
				}

			}
		});
		c3.setMinWidth(120.0);
		table.getColumns().add(c3);

		summaryColumn = new TableColumn<>(Messages.getMessage("GlobalEventView.summary_desc_event").replace(":", ""));
		summaryColumn.setCellFactory(col -> new TableCell<EventNode, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if (empty) {
					setText(null);
					setGraphic(null);
					setStyle("");
				} else {
					EventNode node = getTableRow().getItem();
					if (node != null && !node.isFolder()) {
						GlobalEvent event = node.getEvent();
						// The summary is the default name of the event's trigger action, not the
						// event's own name.
						this.setText(event.getEventAction().getDefaultName());
						setStyle("-fx-text-fill: #000000; -fx-font-family: 'Poppins'; -fx-font-size: 10.5pt;");
						this.setTextAlignment(TextAlignment.LEFT);
					} else {
						setText(null);
						setGraphic(null);
						setStyle("");
					}
				}
			}
		});
		summaryColumn.setMinWidth(440.0);
		table.getColumns().add(summaryColumn);
		// Shown whenever listFolder returns nothing for the current folder.
		table.setPlaceholder(new Label(Messages.getMessageWithArgs("general.label_no_x_created_list_is_empty", Messages.getMessage("MainStage.title_global_events"))));

		table.getStyleClass().add("GenericFolderTableView");
		table.setStyle(ThemeManager.getInstance().getPaletteDescription());
		// Ctrl+A, or Cmd+A through the meta key, selects every row. No other keys are handled
		// here.
		table.setOnKeyPressed(e -> {
			if (e.isControlDown() || e.isMetaDown()) {
				if (e.getCode() == KeyCode.A) {
					selectAllItems();
				}
			}

		});

		// The selection highlight is applied only in updateItem. That is why selection changes go
		// through refreshTable, which clears and re-adds the items so every row updates again.
		table.setRowFactory(tv -> {
			TableRow<EventNode> row = new TableRow<EventNode>() {
				@Override
				public void updateItem(EventNode item, boolean empty) {
					super.updateItem(item, empty);
					if (item == null || empty) {
						setStyle("");
					} else {
						if (selectedItems.contains(item)) {
							setStyle("-fx-background-color: #ffffff44;");
						} else {
							setStyle("");
						}
					}
				}
			};
			row.setOnMouseClicked(e -> {
				// A double-click with any button except the right one opens things: folders are
				// entered, ".." goes up one level, and an event opens its runs editor.
				if (e.getClickCount() == 2 && !row.isEmpty() && e.getButton() != MouseButton.SECONDARY) {
					if (row.getItem() != null) {
						EventNode node = row.getItem();
						if (node.isFolder()) {
							if (node.getName().equalsIgnoreCase("..")) {
								clearSelection();
								// Going up cuts currentPath at its last "/": "/a/b" becomes "/a",
								// and "/a" becomes "", the root.
								int from = currentPath.lastIndexOf("/");
								currentPath = currentPath.substring(0, from);
								refreshTable();
							} else {
								clearSelection();
								currentPath = currentPath + "/" + node.getName();
								refreshTable();
							}
						}else {	
							showRuns(node.getEvent());
						}
					}
				} else if (e.getButton() == MouseButton.SECONDARY) {
					EventNode node = row.getItem();
					if (row.getItem() != null) {
						if (openMenu != null) {
							openMenu.hide();
							openMenu = null;
						}
						if (!(node.isFolder() && node.getName().equalsIgnoreCase(".."))) {
							if (selectedItems.size() > 0) {
								ContextMenu menu = createBulkMenu();
								menu.show(row, e.getScreenX(), e.getScreenY());
								openMenu = menu;

							} else {
								if (node.isFolder()) {
									ContextMenu menu = createFolderMenu(row);
									menu.show(row, e.getScreenX(), e.getScreenY());
									openMenu = menu;
								} else {
									ContextMenu menu = createItemMenu(row);
									menu.show(row, e.getScreenX(), e.getScreenY());
									openMenu = menu;
								}
							}
						}

					}
				} else if (e.getButton() == MouseButton.PRIMARY && (e.isControlDown() || e.isMetaDown())) {
					EventNode item = row.getItem();
					if (item == null || (item.getName() != null && item.getName().equalsIgnoreCase(".."))) {
						return;
					}
					// Toggle the selection status
					if (selectedItems.contains(item)) {
						selectedItems.remove(item);
						if (row.getIndex() == lastSelectedIndex) {
							lastSelectedIndex = -1; // reset last
						}
					} else {
						selectedItems.add(item);
						lastSelectedIndex = row.getIndex();
					}

					refreshTable();// update selection display
				}

			});
			return row;
		});
		return table;
	}

	/**
	 * Persists every event after the flag changes, then redraws so the row reflects the change.
	 */
	private void setItemEnabled(EventNode node, boolean enabled) {
		node.getEvent().setEnabled(enabled);
		EventManager.getInstance().saveEvents();
		refreshTable();

	}

	/**
	 * Refills the table and resizes it. Example: windowWidth 1000 gives contentWidth 750 and
	 * newWidth 746. With a 1200-wide stage, increase is 1200 - 746 - 242 = 212, which is above 40,
	 * so newWidth becomes min(958, 996) - 40 = 918. increase is then 40, giving a sideMargin of
	 * 20.
	 */
	final void refreshTable() {
		table.getItems().clear();
		table.getItems().addAll(EventManager.getInstance().listFolder(currentPath));
		double newWidth = contentWidth - 4;
		int increase = (int) (MainStage.instance.getWidth() - newWidth - 200 - 42);
		// When the stage is only slightly wider, for example 1000 with increase 12, the table
		// keeps its base width and gets a margin of 6.
		if (increase > 40) {
			newWidth = Math.min(newWidth + increase, MainStage.windowWidth - 4) - 40;
			increase = (int) (MainStage.instance.getWidth() - newWidth - 200 - 42);
		}
		sideMargin = (int) (increase * 0.5);
		VBox.setMargin(table, new Insets(20.0, sideMargin, 20.0, sideMargin));
		table.setPrefWidth(newWidth);
		table.setMaxWidth(newWidth);
		table.setMinWidth(newWidth);
		VBox.setMargin(toolbar, new Insets(30.0, sideMargin, 0.0, sideMargin + 20));
		// The summary column takes what the other columns leave: 918 - 590 = 328 in the example
		// above.
		summaryColumn.setMinWidth(newWidth - 590);
		summaryColumn.setPrefWidth(newWidth - 590);
		// Rebuilt on every refresh so the breadcrumbs always match currentPath after any
		// navigation.
		rebuildPathBar();
	}

	@Subscribe
	public void onGlobalEventRemovedMsg(GlobalEventRemovedMsg msg) {
		// Bus messages can arrive off the FX thread, so the work is posted with runLater.
		// MainStage.refreshTab replaces the plain table refresh only when the root count and state
		// both match the values tested.
		Platform.runLater(() -> {
			if (EventManager.getInstance().getRootFolder().countEvents() == 4 && state == 5) {
				MainStage.instance.refreshTab();
			} else {
				refreshTable();
			}
		});
	}


	@Override
	public void onHide() {
		// Children are added only in the constructor, so after this the instance shows nothing and
		// stops receiving bus messages.
		EventBusHolder.getBus().unregister(this);
		getChildren().clear();
		super.onHide();
	}

	/**
	 * Opens the flow editor for one event as a window modal to the whole application. Both the OK
	 * and the save callbacks persist all events through EventManager.saveEvents.
	 */
	private void showRuns(GlobalEvent localEv) {
		FlowEditorStage stage = new FlowEditorStage(localEv, ActionContext.FOR_GLOBAL_EVENT_RUNS,
				new EventRunsHook() {
					@Override
					public void onOk(GlobalEvent event) {
						EventManager.getInstance().saveEvents();
					}

					@Override
					public void save(GlobalEvent event) {
						EventManager.getInstance().saveEvents();
					}
				});
		stage.initOwner(MainStage.instance);
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.show();
	}

	/**
	 * Builds the bulk menu. Its labels hold the selection size at the time the menu is built.
	 * Enable and disable skip folders, clear the selection, save and refresh.
	 */
	private ContextMenu createBulkMenu() {
		ContextMenu menu = new ContextMenu();
		menu.getStyleClass().add("GenericContextMenu");
		menu.setStyle(ThemeManager.getInstance().getPaletteDescription());
		MenuItem enableAll = new MenuItem();
		enableAll.setText(
				Messages.getMessage("General.turn_on") + " " + selectedItems.size() + " " + Messages.getMessage("General.postfix_items"));
		enableAll.setOnAction(e -> {
			for (EventNode ev : selectedItems) {
				if (ev.isFolder()) {
					continue;
				}
				ev.getEvent().setEnabled(true);
			}
			clearSelection();
			EventManager.getInstance().saveEvents();
			refreshTable();
		});
		menu.getItems().add(enableAll);
		MenuItem disableAll = new MenuItem();
		disableAll.setText(
				Messages.getMessage("General.turn_off") + " " + selectedItems.size() + " " + Messages.getMessage("General.postfix_items"));
		disableAll.setOnAction(e -> {
			for (EventNode ev : selectedItems) {
				if (ev.isFolder()) {
					continue;
				}
				ev.getEvent().setEnabled(false);
			}
			clearSelection();
			EventManager.getInstance().saveEvents();
			refreshTable();
		});

		menu.getItems().add(disableAll);
		menu.getItems().add(new SeparatorMenuItem());
		MenuItem moveItems = new MenuItem();
		moveItems.setText(
				Messages.getMessage("General_move") + " " + selectedItems.size() + " " + Messages.getMessage("General.postfix_items"));
		moveItems.setOnAction(e -> {
			// Passing null makes showMoveDialog move every selected item instead of one.
			showMoveDialog(null);
		});
		menu.getItems().add(moveItems);
		MenuItem duplicateAll = new MenuItem();
		duplicateAll.setText(
				Messages.getMessage("General.duplicate") + " " + selectedItems.size() + " " + Messages.getMessage("General.postfix_items"));
		// Each event copy keeps the same name and takes the first free id counting up from the
		// original: with id 7, and 7 and 8 taken, it gets 9. Actions are copied by round-tripping
		// them through toJson and ActionFactory.
		duplicateAll.setOnAction(e -> {
			for (EventNode ev : selectedItems) {
				if (ev.isFolder()) {
					continue;
				}
				String newName = ev.getEvent().getName();
				int ID = ev.getEvent().getId();
				while (EventManager.getInstance().getRootFolder().containsEventId(ID)) {
					ID++;
				}
				ArrayList<Action2> actions = new ArrayList<>();
				for (Action2 a : ev.getEvent().getActions()) {
					actions.add(ActionFactory.createAction(a.toJson().toString()));
				}
				ArrayList<Action2> cooldowns = new ArrayList<>();
				for (Action2 a : ev.getEvent().getCooldownActions()) {
					cooldowns.add(ActionFactory.createAction(a.toJson().toString()));
				}
				GlobalEvent copy = new GlobalEvent(ID, newName,
						ActionFactory.createAction(ev.getEvent().getEventAction().toJson().toString()), actions,
						cooldowns);
				copy.setCbeText(ev.getEvent().getCbeText());
				// Copies are inserted into the folder being viewed. That is the folder the
				// selection came from, because navigating clears the selection.
				EventManager.getInstance().insertEvent(copy, currentPath);
			}
			clearSelection();
			refreshTable();
		});
		menu.getItems().add(duplicateAll);
		menu.getItems().add(new SeparatorMenuItem());
		MenuItem exportItems = new MenuItem();
		exportItems.setText(
				Messages.getMessage("General.export") + " " + selectedItems.size() + " " + Messages.getMessage("General.postfix_items"));
		exportItems.setOnAction(e -> {
			// Folders in the selection are passed to exportEvents along with events, and the
			// selection is not cleared afterwards.
			EventManager.getInstance().exportEvents(selectedItems);
		});
		menu.getItems().add(exportItems);
		menu.getItems().add(new SeparatorMenuItem());
		MenuItem removeAll = new MenuItem();
		removeAll.setText(
				Messages.getMessage("ActionsMenu_delete_action") + " " + selectedItems.size() + " " + Messages.getMessage("General.postfix_items"));
		removeAll.setOnAction(e -> confirmDeleteSelected());
		menu.getItems().add(removeAll);
		return menu;
	}

	/**
	 * Returns null for an empty row. The click handler only calls it for a non-null event row.
	 */
	private ContextMenu createItemMenu(TableRow<EventNode> row) {
		EventNode node = row.getItem();
		if (node == null) {
			return null;
		}
		ContextMenu menu = new ContextMenu();
		menu.getStyleClass().add("GenericContextMenu");
		menu.setStyle(ThemeManager.getInstance().getPaletteDescription());
		MenuItem open = new MenuItem();
		open.setText(Messages.getMessage("GlobalEventView.btn_edit"));
		open.setOnAction(e -> {
			showRuns(node.getEvent());
		});
		menu.getItems().add(open);
		MenuItem move = new MenuItem();
		move.setText(Messages.getMessage("General_move") + "...");
		move.setOnAction(e -> showMoveDialog(node));
		menu.getItems().add(move);
		MenuItem duplicate = new MenuItem();
		duplicate.setText(Messages.getMessage("General.duplicate"));
		duplicate.setOnAction(e -> {
			String newName = node.getEvent().getName();
			int ID = node.getEvent().getId();
			while (EventManager.getInstance().getRootFolder().containsEventId(ID)) {
				ID++;
			}
			ArrayList<Action2> actions = new ArrayList<>();
			for (Action2 a : node.getEvent().getActions()) {
				actions.add(ActionFactory.createAction(a.toJson().toString()));
			}
			ArrayList<Action2> cooldowns = new ArrayList<>();
			// A null cooldown list produces a copy with an empty cooldown list.
			if (node.getEvent() != null)
				if (node.getEvent().getCooldownActions() != null) {
					for (Action2 a : node.getEvent().getCooldownActions()) {
						cooldowns.add(ActionFactory.createAction(a.toJson().toString()));
					}
				}
			GlobalEvent copy = new GlobalEvent(ID, newName, ActionFactory.createAction(node.getEvent().getEventAction().toJson().toString()),
					actions, cooldowns);
			copy.setCbeText(node.getEvent().getCbeText());
			EventManager.getInstance().insertEvent(copy, currentPath);
			refreshTable();
		});
		menu.getItems().add(duplicate);
		menu.getItems().add(new SeparatorMenuItem());
		MenuItem export = new MenuItem();
		export.setText(Messages.getMessage("General.export") + "...");
		export.setOnAction(e -> {
			ArrayList<EventNode> items = new ArrayList<EventNode>();
			items.add(row.getItem());
			EventManager.getInstance().exportEvents(items);
		});
		menu.getItems().add(export);
		menu.getItems().add(new SeparatorMenuItem());
		MenuItem remove = new MenuItem();
		remove.setText(Messages.getMessage("GlobalEventView.btn_delete"));
		remove.getStyleClass().add("menuItemRedHover");
		remove.setOnAction(e -> {
			ConfirmAlert a = new ConfirmAlert(Messages.getMessage("AddCustomStateStage.delete_are_you_sure") + "\n\n" + Messages.getMessage("General.global_event")
					+ ": " + node.getEvent().getName());
			// The event is removed only when the user confirms, and the table is redrawn from the
			// store afterwards.
			if (a.ask()) {
				EventManager.getInstance().removeEvent(node.getEvent());
				refreshTable();
			}
		});
		menu.getItems().add(remove);
		return menu;
	}

	/**
	 * The hook's currentPath parameter is the destination folder and hides the field, which is why
	 * the field is reached through GlobalEventView.this.
	 */
	private void showMoveDialog(EventNode itemToMove) {
		MoveFolderDialog mfd = new MoveFolderDialog(2, new MoveFolderHook() {

			@Override
			public void onOk(String currentPath) {
				if (itemToMove !=  null) {
					// A single item moves only when its name differs, ignoring case, from the
					// destination path string. After a move the view switches to the destination
					// folder.
					if (!itemToMove.getName().equalsIgnoreCase(currentPath)) {
						new MoveEventListener(GlobalEventView.this, itemToMove).onMove(currentPath);
						GlobalEventView.this.currentPath = currentPath;
						refreshTable();
						NotificationWindow.showSuccess(MainStage.instance, Messages.getMessageWithArgs("general.SUCCESS_moved_x_to_x", Messages.getMessage("General.global_event"),
								currentPath));
					}
				} else {
					for (EventNode o : GlobalEventView.this.selectedItems) {
						new MoveEventListener(GlobalEventView.this, o).onMove(currentPath);
					}
					refreshTable();
					// The notification reads selectedItems.size() before clearSelection, so it
					// reports the number of items moved.
					NotificationWindow.showSuccess(MainStage.instance, Messages.getMessageWithArgs(
							"general.move_elements_success",
								Integer.toString(GlobalEventView.this.selectedItems.size()),
								Messages.getMessage("General.global_event"), currentPath));
					GlobalEventView.this.clearSelection();
					refreshTable();		
				}
			}

		});
		// Centres the dialog on the mouse pointer using its own width and height.
		ThreadUtils.setStageBounds(mfd, MouseUtils.getMouseX() - (mfd.width * 0.5),
				MouseUtils.getMouseY() - (mfd.height * 0.5), mfd.width, mfd.height);
		mfd.show();
	}

	/**
	 * Builds the menu for a folder row: rename, move and delete. It returns null when the row is
	 * empty.
	 */
	private ContextMenu createFolderMenu(TableRow<EventNode> row) {

		EventNode node = row.getItem();
		if (node == null) {
			return null;
		}
		ContextMenu menu = new ContextMenu();
		menu.getStyleClass().add("GenericContextMenu");
		menu.setStyle(ThemeManager.getInstance().getPaletteDescription());
		MenuItem rename = new MenuItem();
		rename.setText(Messages.getMessage("GlobalEventView.btn_rename_folder"));
		rename.setOnAction(e -> {
			TextInputDialog td = new TextInputDialog(node.getName());

			td.initStyle(StageStyle.UNDECORATED);
			td.setContentText(Messages.getMessage("Generic.rename_folder_content"));
			td.setHeaderText(Messages.getMessage("Generic.rename_folder_title"));

			DialogPane dialogPane = td.getDialogPane();
			dialogPane.getStylesheets().add("dialogs.css");
			dialogPane.setPrefWidth(500);
			dialogPane.setMinWidth(500);
			dialogPane.setMaxWidth(500);

			// The dialog's scene already exists before showAndWait, so its window can be given an
			// icon and centred on the main stage for a 500x200 box.
			Stage window = (Stage) td.getDialogPane().getScene().getWindow();
			window.getIcons().add(ImageCache.getInstance().getImage("androidicon.png"));
			Point point = ThreadUtils.getCenteredPoint(MainStage.instance, 500, 200);
			window.setX(point.x);
			window.setY(point.y);

			Optional<String> response = td.showAndWait();
			if (response.isPresent()) {
				// The entered name is passed through cleanFolderName before the duplicate check. A
				// name already used in the current folder shows an error and leaves the folder
				// unchanged.
				String name = ThreadUtils.cleanFolderName(response.get());
				if (!EventManager.getInstance().hasSubfolder(currentPath, name)) {
					node.setName(name);
					EventManager.getInstance().saveEvents();
					refreshTable();
				} else
					NotificationWindow.showError(MainStage.instance,
									Messages.getMessage("general.msg_folder_already_exists"));
			}
		});


		menu.getItems().add(rename);
		menu.getItems().add(new SeparatorMenuItem());
		MenuItem move = new MenuItem();
		move.setText(Messages.getMessage("General_move") + "...");
		move.setOnAction(e -> showMoveDialog(node));
		menu.getItems().add(move);
		menu.getItems().add(new SeparatorMenuItem());
		MenuItem remove = new MenuItem();
		remove.setText(Messages.getMessage("GlobalEventView.btn_delete"));
		remove.setOnAction(e -> {
			ConfirmAlert a = new ConfirmAlert(
					Messages.getMessage("Values.are_you_sure_delete_folder_plus_contents") + "\n\n" + Messages.getMessage("General.folder")
					+ ": " + node.getName());
			if (a.ask()) {
				// The folder path is built from the current folder: at "/a", deleting folder "b"
				// removes "/a/b" and everything it contains.
				EventManager.getInstance().deleteFolder(currentPath + "/" + node.getName());
				EventManager.getInstance().saveEvents();
				refreshTable();
			}

		});
		menu.getItems().add(remove);
		return menu;
	}

	/**
	 * Searches only the rows of the folder being shown, skipping nodes without an event. It
	 * returns null when the id is not found there, so the bus handlers ignore events in other
	 * folders.
	 */
	private EventNode findItemById(int eventId) {
		for (int i = 0; i < table.getItems().size(); i++) {
			EventNode ex = table.getItems().get(i);
			if (ex != null)
				if (ex.getEvent() != null)
					if (ex.getEvent().getId() == eventId)
						return ex;
		}
		return null;
	}

	/**
	 * Bus handlers may be called off the FX thread. The lookup reads table.getItems() right away,
	 * but the row state change and the refresh are posted with runLater. The event is matched only
	 * when it is in the folder being shown.
	 */
	@Subscribe
	public void onGlobalEventExecutedMsg(GlobalEventExecutedMsg msg) {
		EventNode e = findItemById(msg.getEventId());
		if (e != null) {
			Platform.runLater(() -> {
				e.setRowState(1);
				refreshTable();
			});
		}

	}

	/**
	 * Same flow as the executed handler, but sets row state 2 so the status cell pulses red and
	 * shows the cooldown rejection.
	 */
	@Subscribe
	public void onGlobalEventTriggeredButStillCoolingDownMsg(GlobalEventCoolingDownMsg msg) {
		EventNode e = findItemById(msg.getEventId());
		if (e != null) {
			Platform.runLater(() -> {
				e.setRowState(2);
				refreshTable();
			});
		}
	}

	@Subscribe
	public void onGlobalEventToggledMsg(GlobalEventToggledMsg toggleMsg) {
		// Only a toggle for an event in the visible folder triggers a refresh.
		EventNode s = findItemById(toggleMsg.getEventId());
		if (s != null) {
			Platform.runLater(() -> {
				refreshTable();
			});
		}

	}

	/**
	 * Gives the node a 70-pixel drop-shadow glow and shrinks its height and width to 0 over one
	 * second with ease-in-out. The second key frame, at the same moment, removes the effect once
	 * the shrink is finished.
	 */
	private void pulseGlow(Node node, Color color) {
		int maxRadius = 70; // initial size of the glow
		DropShadow glow = new DropShadow();
		glow.setOffsetY(0f);
		glow.setOffsetX(0f);
		glow.setColor(color);
		glow.setWidth(maxRadius);
		glow.setHeight(maxRadius);
		node.setEffect(glow);

		Timeline timeline = new Timeline();
		KeyValue kv = new KeyValue(glow.heightProperty(), 0, Interpolator.EASE_BOTH);
		KeyFrame kf = new KeyFrame(Duration.millis(1000), kv);
		timeline.getKeyFrames().add(kf);

		KeyValue kv2 = new KeyValue(glow.widthProperty(), 0, Interpolator.EASE_BOTH);
		KeyFrame kf2 = new KeyFrame(Duration.millis(1000), t -> {
			node.setEffect(null);
		}, kv2);
		timeline.getKeyFrames().add(kf2);

		timeline.play();
	}

	/**
	 * Lists every selected folder and event in one confirmation message. On confirm, folders are
	 * deleted by path under the current folder and events through removeEvent. Cancelling keeps
	 * the selection.
	 */
	private void confirmDeleteSelected() {
		String message = Messages.getMessage("AddCustomStateStage.delete_are_you_sure") + "\n\n";
		for (EventNode s : selectedItems) {
			if (s.isFolder()) {
				message = message + Messages.getMessage("General.folder") + ": " + s.getName() + "\n";
			} else {
				message = message + Messages.getMessage("General.global_event") + ": " + s.getEvent().getName() + "\n";
			}
		}
		ConfirmAlert a = new ConfirmAlert(message);
		if (a.ask()) {
			for (EventNode s : selectedItems) {
				if (s.isFolder()) {
					EventManager.getInstance().deleteFolder(currentPath + "/" + s.getName());
				} else {
					EventManager.getInstance().removeEvent(s.getEvent());
				}
			}
			clearSelection();
			refreshTable();
		}
	}

}
