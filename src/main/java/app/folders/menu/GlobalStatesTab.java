/*
 * Shows the values and folders of one folder of global states in a three-column table, with a
 * breadcrumb bar, multi-selection and right-click menus to set a value or color, rename, move,
 * duplicate and delete. Almost every user action ends in reloadItems, which refills the table from
 * ValueManager.listFolder(currentPath), recomputes the table and column widths and margins, and
 * rebuilds the breadcrumb bar. currentPath, selectedItems, lastSelectedIndex and openMenu are
 * shared by the table handlers, the menus and the cell and handler classes that receive this tab.
 * The tab registers on the event bus when built and unregisters in onHide, and bus messages
 * schedule reloads on the JavaFX thread.
 */
package app.folders.menu;

import app.core.dialogs.ConfirmAlert;
import app.core.dialogs.ConfirmWindow;
import app.core.dialogs.NotificationWindow;
import app.core.model4.ChoiceItem;
import app.core.state.StateAwarenessEvent;
import app.core.state.StateSystem;
import app.core.theme.ThemeManager;
import app.folders.menu.events.GlobalEventRemovedMsg;
import app.state.StateDef;
import app.state.StateNode;
import app.customstate.ui.AddCustomStateStage;
import app.customstate.ui.CustomStateListener;
import app.customstate.ui.MoveFolderDialog;
import app.customstate.ui.UsageWindow;
import app.frames.Messages;
import app.main.MainStage;
import app.main.UpgradePanel;
import app.util.EventBusHolder;
import app.util.ImageCache;
import app.util.MouseUtils;
import app.util.StageControls;
import app.util.ThreadUtils;

import com.google.common.eventbus.Subscribe;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Optional;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public class GlobalStatesTab extends UpgradePanel
{	
	/**
	 * Computed once when the class loads, so later changes to MainStage.windowWidth do not affect
	 * it; with a window width of 1280 it is 1030.
	 */
	public static final int TABLE_MIN_WIDTH = (int) MainStage.windowWidth - 250;
	
    private TableView<StateNode> table;
	private HBox pathBox = null;
	private HBox toolbar = null;
	/**
	 * Kept as a field so reloadItems can give this column whatever width is left after subtracting
	 * 570 from the computed table width.
	 */
	private TableColumn<StateNode, String> valueColumn;
	
	/**
	 * Seeded in the constructor before the toolbar is built, because createToolbar reads it for
	 * the toolbar margin; reloadItems overwrites it on every reload.
	 */
	private int sideMargin = 0;
	/**
	 * Empty for the root folder, otherwise a slash-led path such as "/a/b", built by appending "/"
	 * plus the folder name on each step down.
	 */
	String currentPath = "";
	/**
	 * Holds the nodes picked by Ctrl-click, select-all or cell toggling; it is cleared on every
	 * folder change, because delete builds folder paths from currentPath plus each selected node's
	 * name.
	 */
	ArrayList<StateNode> selectedItems = new ArrayList();
	/**
	 * Row index of the most recently added selection, reset to -1 when the selection is cleared or
	 * when that same row is deselected.
	 */
	private int lastSelectedIndex = -1;
	/**
	 * The context menu opened by the last right-click; the row handler hides it before opening
	 * another, so only one menu from that handler is shown at a time.
	 */
	ContextMenu openMenu = null;
	
	/**
	 * Order matters: sideMargin is set before createToolbar reads it, and reloadItems runs last
	 * because it needs the table, valueColumn and toolbar to exist.
	 */
	public GlobalStatesTab()
	{
		// Registered first so the @Subscribe methods below receive bus messages for as long as the
		// tab lives.
		EventBusHolder.getBus().register(this);
		getStyleClass().add("generalTabBackground");
    	setStyle(ThemeManager.getInstance().getPaletteDescription());
		// The table is given the window width minus 44 and centered, for example a stage 1300 wide
		// with a window width of 1280 gives a table 1236 wide and side margins of 32.
		double tableWidth = MainStage.windowWidth - 40 - 4;
		sideMargin = (int) ((MainStage.instance.getWidth() - tableWidth) * 0.5);
		
		getChildren().add(createToolbar());
		table = createTable();
		VBox.setVgrow(table, Priority.ALWAYS);
		VBox.setMargin(table, new Insets(20, sideMargin, 20, sideMargin));
		getChildren().add(table);
		reloadItems();
	}

	
	@Override
	public void cancel()
	{
		super.cancel();
		
		// Only reloads when something was selected, so cancelling with an empty selection does not
		// refill the table.
		if(selectedItems.size() > 0)
		{
			clearSelection();
			reloadItems();
		}
	}

	@Override
	public void delete()
	{
		super.delete();
		
		// With nothing selected the base handling runs but no confirmation is shown.
		if(selectedItems.size() > 0)
		{
			confirmDeleteSelected();
		}
	}

	@Override
	public void selectAll()
	{
		super.selectAll();
		selectAllItems();
	}
	
	/**
	 * Adds every row of the current folder that is not already selected, so no node is added
	 * twice, and leaves existing selections in place; the reload then redraws the cells.
	 */
	private void selectAllItems()
	{
		for(StateNode node : table.getItems())
		{
			if(!selectedItems.contains(node))
			{
				// The ".." row stands for the parent folder and is never selected, so it cannot be
				// moved, duplicated or deleted as part of a selection.
				if(node.getName().equalsIgnoreCase(".."))
				{
					continue;
				}
				selectedItems.add(node);
			}
		}
		
		reloadItems();
	}
	
	private HBox createToolbar()
	{
		// Toolbar holds the add button followed by the breadcrumb bar;
		// GlobalStatesTabAddMenuHandler receives this tab and the button.
		toolbar = new HBox(10);
		Button addButton = new Button("");
		addButton.setGraphic(new ImageView(ImageCache.getInstance().getSizedImage("ic_plus.png", 32,32)));
		addButton.getStyleClass().add("workspaceButton");
		StageControls.setControlHeight(addButton, 42);
        Tooltip tt = new Tooltip(Messages.getMessage("ValueScreen.tooltip.add_value_or_folder"));
        // A one-millisecond delay makes the tooltip appear almost as soon as the pointer rests on
        // the button.
        tt.setShowDelay(Duration.millis(1));
        tt.setStyle("-fx-font-size: 12px;");
        addButton.setTooltip(tt);
        addButton.setOnAction(new GlobalStatesTabAddMenuHandler(this, addButton));
        
        toolbar.getChildren().add(addButton);
		
        rebuildPathBar();
		toolbar.getChildren().add(pathBox);
		VBox.setMargin(toolbar, new Insets(30, sideMargin, 0, sideMargin));
		
		return toolbar;
	}
	
	/**
	 * Reuses the same HBox on each rebuild so the reference the toolbar already holds stays valid,
	 * and only its buttons are replaced.
	 */
	private void rebuildPathBar()
	{
		if(pathBox == null)
		{
			pathBox = new HBox();
		}
		
		pathBox.getChildren().clear();
		
        HBox.setMargin(pathBox, new Insets(5, 0, 0, 30));

		// The root button counts as the current folder when currentPath has fewer than two
		// characters, which covers the empty root path.
		pathBox.getChildren().add(createPathButton("root", "", currentPath.length() < 2));
		
		String fullPath = "";
		if(!currentPath.isBlank())
		{
			// For "/a/b" the split gives three parts: the empty leading part is skipped, "a" gets
			// the path "/a", and "b" gets "/a/b" and is marked last because its index 3 equals the
			// part count.
			String[] parts = currentPath.split("/");
			
			int partIndex = 0;
			for(String part : parts)
			{
				// Counted before the blank check so the leading empty part still counts, keeping
				// the last-part test aligned with the array length.
				partIndex++;
				if(part.isBlank())
				{
					continue;
				}
				
				fullPath += "/" + part;
				pathBox.getChildren().add(createPathButton(part, fullPath, partIndex == parts.length));
			}
		}
	}

	/**
	 * Every button except root gets a ">" separator in front of it; the last button has no action,
	 * so clicking the current folder does nothing.
	 */
	private HBox createPathButton(String name, String path, boolean last)
	{
		HBox buttonBox = new HBox();
		
		if(!name.equalsIgnoreCase("root") && path.length() > 1)
		{
			Label arrow = new Label(">");
			arrow.setStyle("\t-fx-text-fill: #ffffff; -fx-font-weight: bold; -fx-font-family: 'Poppins'; -fx-font-size: 12pt;");
			buttonBox.getChildren().add(arrow);
			HBox.setMargin(arrow, new Insets(6, 0, 0, 0));
		}
		
		Button button = new Button(name);
		
		if(last)
		{
			button.getStyleClass().add("GeneralFolderPathButtonLast");
		}
		else
		{
			button.setOnAction(new EventHandler<ActionEvent>()
	        {
	            @Override
				public void handle(ActionEvent event)
				{
					// Selection is cleared before jumping to the ancestor path, since the selected
					// nodes belong to the folder being left.
					clearSelection();
					currentPath = path;
					reloadItems();
	            }
	        });
			
			button.getStyleClass().add("GeneralFolderPathButton");
		}
		
		buttonBox.getChildren().add(button);
		HBox.setMargin(button, new Insets(0, 0, 0, 0));
		return buttonBox;
	}
	
    /**
     * Builds Name, Count and Value columns whose cells receive this tab, adds Ctrl or Cmd+A
     * select-all, and installs rows that style folders and states and handle the mouse.
     */
    private TableView<StateNode> createTable()
    {
        TableView<StateNode> table = new TableView<>();
        
        TableColumn<StateNode, String> nameColumn = new TableColumn<>("Name");
        
        // Each cell is given this tab so it can read the selection and call the package-level
        // methods such as setItemValue and toggleItemSelection.
        nameColumn.setCellFactory(col -> new GlobalStatesTabNameCell(this));
        
        nameColumn.setMinWidth(400.0);
        table.getColumns().add(nameColumn);
        TableColumn<StateNode, String> valueColumn2 = new TableColumn<>("Count");
        valueColumn2.setCellFactory(col -> new GlobalStatesTabCountCell(this));
        
        valueColumn2.setMinWidth(100.0);
        table.getColumns().add(valueColumn2);
        
        
        valueColumn = new TableColumn<>("Value");
        valueColumn.setCellFactory(col -> new GlobalStatesTabValueCell(this));
        
        // This starting minimum is replaced by reloadItems, which sizes the column from the
        // computed table width.
        valueColumn.setMinWidth(530.0);
        table.getColumns().add(valueColumn);
        
		table.setPlaceholder(new Label(Messages.getMessageWithArgs("general.label_no_x_created_list_is_empty", Messages.getMessage("MainStage.title_global_states"))));
		table.getStyleClass().add("GenericFolderTableView");
		table.setStyle(ThemeManager.getInstance().getPaletteDescription());
        
		table.setOnKeyPressed(new EventHandler<KeyEvent>()
		{
			@Override
			public void handle(KeyEvent ke)
			{
				// Checking Meta as well as Control lets the shortcut work with the Command key on
				// macOS.
				if (ke.isControlDown() || ke.isMetaDown())
		        {
		            if (ke.getCode() == KeyCode.A)
		            {
		            	selectAllItems();
		            }
		        }
			}
		});
		
        table.setRowFactory(tableView ->
        {
            TableRow<StateNode> row = new TableRow<StateNode>()
            {
                // Rows are reused for different items, so both style classes are removed before
                // one is added; otherwise a recycled row could carry the folder and state styles
                // together, and empty rows end up with neither.
                protected void updateItem(StateNode item, boolean empty)
                {
                    super.updateItem(item, empty);
                    getStyleClass().removeAll("ValuesTableFolderRow", "ValuesTableStateRow");
                    if (getItem() != null)
                    {
                        if(getItem().isFolder())
                        {
                            getStyleClass().add("ValuesTableFolderRow");
                        }
                        else
                        {
                            getStyleClass().add("ValuesTableStateRow");
                        }

                    }
                }
            };
            
            row.setOnMouseClicked(event ->
            {
                // A double-click with any button other than the right one takes this branch,
                // including a Ctrl double-click, which therefore never reaches the selection
                // toggle below.
                if (event.getClickCount() == 2 && (!row.isEmpty()) && event.getButton() != MouseButton.SECONDARY)
                {
                    StateNode item = row.getItem();
                    if(row.getItem() == null)
                    {
                    	return;
                    }
                    
                    if(item.isFolder())
                    {
                        if(item.getName().equalsIgnoreCase(".."))
						{
							clearSelection();
							// Going up cuts at the last slash, so "/a/b" becomes "/a" and "/a"
							// becomes the empty root path.
							int lastIndex = currentPath.lastIndexOf("/");
							currentPath = currentPath.substring(0, lastIndex);
							reloadItems();
						}
						else
						{
							clearSelection();
							// Entering a folder from the root turns "" into "/name", keeping the
							// leading-slash form the path bar splits on.
							currentPath += "/" + item.getName();
							reloadItems();
						}
                    }
                    else
                    {
                        // A value row opens the value editor as an application-modal window
                        // preloaded with that value's definition; saving reloads the table, and
                        // cancelling changes nothing here.
                        AddCustomStateStage stage = new AddCustomStateStage(null, new CustomStateListener()
						{
							@Override
							public void onSave(StateDef def)
							{
								reloadItems();
							}
							@Override
							public void onCancel()
							{
							}
						}, currentPath);
						stage.initOwner(MainStage.instance);
						stage.initModality(Modality.APPLICATION_MODAL);
						stage.loadState(item.getStateDef());
						stage.show();
                    }
                }

                else
                {
                    if(event.getButton() == MouseButton.SECONDARY)
                    {
                        StateNode stateNode = row.getItem();
                        if(row.getItem() == null)
                        {
                            return;
                        }
                        
                        // The previous menu is hidden before the ".." check, so right-clicking the
                        // parent row still closes an open menu.
                        if(openMenu != null)
                        {
                            openMenu.hide();
                            openMenu = null;
                        }
                        if (stateNode.isFolder() && stateNode.getName().equalsIgnoreCase(".."))
                        {
                            return;
                        }
                        
                        
						// Any non-empty selection wins: the multi-select menu opens even if the
						// clicked row is not one of the selected nodes.
						if(selectedItems.size() > 0)
							{
							ContextMenu menu = createMultiSelectMenu();
                            menu.show(row, event.getScreenX(), event.getScreenY());
                            openMenu = menu;
                        }
						else if(stateNode.isFolder())
                        {
                            ContextMenu menu = createFolderMenu(row);
                            menu.show(row, event.getScreenX(), event.getScreenY());
                            openMenu = menu;
                        }
                        else
                        {
                            ContextMenu menu = createValueMenu(row);
                            menu.show(row, event.getScreenX(), event.getScreenY());
                            openMenu = menu;
                        }
                        
                        
                    }
                    else if(event.getButton() == MouseButton.PRIMARY && (event.isControlDown() || event.isMetaDown()))
                    {
                    	StateNode node = row.getItem();
                    	if(node == null)
                    	{
                    		return;
                    	}
                        if(node.getName() != null && node.getName().equalsIgnoreCase(".."))
                        {
                            return;
                        }
                        
                        
                        if (selectedItems.contains(node))
                        {
                            selectedItems.remove(node);
                            // lastSelectedIndex is reset only when the row being deselected is the
                            // one that was last selected.
                            if(row.getIndex() == lastSelectedIndex)
                            {
                                lastSelectedIndex = -1;
                            }
                            
                        }
                        else
                        {
                            selectedItems.add(node);
                            lastSelectedIndex = row.getIndex();
                        }
                        
                        // Refills the table so the cells are redrawn after the selection change.
                        reloadItems();
                    }
                }
            });
            
            return row ;
        });
        
        return table;
    }
    
    
    
    @Override
    public void onShow()
    {
    	// Reloads each time the tab is shown, so changes made in other screens are listed.
    	reloadItems();
    }
    
    /**
     * Clears the selection and the last-selected index together so the two never disagree.
     */
    final void clearSelection()
	{
		selectedItems.clear();
		lastSelectedIndex = -1;
	}

	final void reloadItems()
	{
		// Replaces all rows with the current folder's listing rather than updating rows in place.
		table.getItems().clear();
		table.getItems().addAll(ValueManager.getInstance().listFolder(currentPath));
		
		double tableWidth = TABLE_MIN_WIDTH - 4;
		// Worked case with a window width of 1280 (table 1026) and a stage 1400 wide: padding is
		// 1400 - 1026 - 242 = 132, above 40, so the table becomes min(1158, 1276) - 40 = 1118,
		// padding becomes 40 and each margin 20.
		int sidePadding = (int) (MainStage.instance.getWidth() - tableWidth - 242);
		
		// When the padding is 40 or less the table keeps its base width; a stage 1280 wide gives
		// padding 12, margins of 6 and a value column of 456.
		if(sidePadding > 40)
		{
			tableWidth = (TABLE_MIN_WIDTH - 4) + sidePadding;
			tableWidth = Math.min(tableWidth, MainStage.windowWidth - 4);
			tableWidth = tableWidth - 40;
			
			sidePadding = (int) (MainStage.instance.getWidth() - tableWidth - 242);
		}
		
		sideMargin = (int) (sidePadding * 0.5);
		
		VBox.setMargin(table, new Insets(20, sideMargin, 20, sideMargin));
		// Setting preferred, maximum and minimum width to the same value pins the table to the
		// computed width instead of letting the VBox stretch it.
		table.setPrefWidth(tableWidth);
		table.setMaxWidth(tableWidth);
		table.setMinWidth(tableWidth);

		// The toolbar is indented 20 pixels more on the left than the table.
		VBox.setMargin(toolbar, new Insets(30, sideMargin, 0, sideMargin + 20));

		valueColumn.setMinWidth(tableWidth - 570);
		valueColumn.setPrefWidth(tableWidth - 570);
				System.err.println("Value Column width: " + (tableWidth - 570));
		// Rebuilt last so the breadcrumb always matches currentPath after any navigation.
		rebuildPathBar();
	}
    
    @Subscribe
	public void onGlobalEventRemovedMsg(GlobalEventRemovedMsg msg)
	{
		// Guava's EventBus calls subscribers on the posting thread, so the reload is handed to the
		// JavaFX thread, where table changes must be made.
		Platform.runLater(new Runnable()
		{

			@Override
			public void run()
			{
				reloadItems();
			}
		});
	}
    
    /**
     * The folder check runs on the posting thread, and only the table refresh is deferred to the
     * JavaFX thread.
     */
    @Subscribe
	public void onStateAwareChangeEvent(StateAwarenessEvent msg)
	{
		//Only reload when the current folder contains the changed value
    	if(ValueManager.getInstance().containsValueNamed(currentPath, msg.getStateKey()))
    	{
    		Platform.runLater(() ->
            {
            	reloadItems();
            });
    	}
	}
    
    @Override
    public void onHide()
    {
    	// Unregistering stops the bus from calling this tab after it is hidden; the children are
    	// removed before the base class runs its own hide handling.
    	EventBusHolder.getBus().unregister(this);
    	getChildren().clear();
    	super.onHide();
    }
    
	/**
	 * Builds the menu used while a selection exists: a color submenu, then move, duplicate and
	 * delete, with the item count fixed into each label when the menu is built.
	 */
	private ContextMenu createMultiSelectMenu()
	{
		ContextMenu menu = new ContextMenu();
		menu.getStyleClass().add("GenericContextMenu");
		menu.setStyle(ThemeManager.getInstance().getPaletteDescription());
		
		Menu colorMenu = new Menu();
		colorMenu.setText(Messages.getMessage("Values.options_label_set_color"));
		menu.getItems().add(colorMenu);
		
		// colorNames and colorHexes are read with the same index, so the name shown and the color
		// stored stay paired.
		for(int i = 0; i < ValueManager.colorNames.length; i++)
		{
			// Copied into an effectively final local so the anonymous handler can use the index of
			// this pass.
			int currentIdx = i;
			MenuItem item = new MenuItem(ValueManager.colorNames[currentIdx]);
			item.setOnAction(new EventHandler<ActionEvent>() {
				public void handle(ActionEvent event)
				{
					for(StateNode node : selectedItems)
					{
						// Folders have no color of their own and are skipped.
						if(node.isFolder())
						{
							continue;
						}
						ValueManager.getInstance().setColorOf(node.getStateDef().getStateId(), ValueManager.colorHexes[currentIdx]);
					}
					
					reloadItems();
				}
			});
			
			colorMenu.getItems().add(item);
		}
				
		menu.getItems().add(new SeparatorMenuItem());
		
		MenuItem moveAction = new MenuItem();
		moveAction.setText(Messages.getMessage("General_move") + " " + selectedItems.size() + " " + Messages.getMessage("General.postfix_items"));
		moveAction.setOnAction(new EventHandler<ActionEvent>()
		{
			public void handle(ActionEvent event)
			{
				showMoveDialog(null);
			}
		});

		menu.getItems().add(moveAction);
		
		MenuItem duplicateAction = new MenuItem();
		duplicateAction.setText(Messages.getMessage("General.duplicate") + " " + selectedItems.size() + " " + Messages.getMessage("General.postfix_items"));
		duplicateAction.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent arg0)
			{
				// Folders are skipped, and each value gets a fresh id: "score" first tries
				// "score-copy", then "score-copy0", "score-copy1" and so on until the root folder
				// reports no state with that id.
				for(StateNode node : selectedItems)
				{
					if(node.isFolder())
					{
						continue;
					}
					String prettyName = node.getStateDef().getPrettyName();
					
					String defaultValue = node.getStateDef().getDefaultValue();
					String color = node.getStateDef().getColor();
					String stateId = node.getStateDef().getStateId() + "-copy";
					
					boolean hasCollision = true;
					int counter = 0;
					String idToTry = stateId;
					while(hasCollision)
					{
						hasCollision = false;
						if(ValueManager.getInstance().getRootFolder().hasState(idToTry))
						{
							hasCollision = true;
							idToTry = stateId + counter;
							counter++;
						}
					}
					
					// Each copy is added through the root folder object with the original's
					// display name, default value and color.
					ValueManager.getInstance().getRootFolder().addStateWithColor(idToTry, prettyName, defaultValue, color);
				}
				
				// The selection is cleared because the copies are new nodes and the old selection
				// should not carry on to them.
				clearSelection();
				reloadItems();
			}
		});

		menu.getItems().add(duplicateAction);
		
		menu.getItems().add(new SeparatorMenuItem());
		MenuItem deleteAction = new MenuItem();
		deleteAction.setText(Messages.getMessage("ActionsMenu_delete_action") + " " + selectedItems.size() + " " + Messages.getMessage("General.postfix_items"));
		deleteAction.setOnAction(new EventHandler<ActionEvent>()
		{
			public void handle(ActionEvent event)
			{
				confirmDeleteSelected();
			}
		});

		menu.getItems().add(deleteAction);
		return menu;
	}
    
	/**
	 * Lists each selected node in the question, folders by name and values by display name, and
	 * deletes only after the user confirms.
	 */
	private void confirmDeleteSelected()
	{
		String message = Messages.getMessage("AddCustomStateStage.delete_are_you_sure") + "\n\n";
		
		for(StateNode node : selectedItems)
		{
			if(node.isFolder())
			{
				message += Messages.getMessage("General.folder") + ": " + node.getName() + "\n";
			}
			else
			{
				message += Messages.getMessage("General.value") + ": " + node.getStateDef().getPrettyName() + "\n";
			}
		}
		
		new ConfirmWindow(MainStage.instance, Messages.getMessage("General_msg_question_title"), message, new Runnable()
		{
			@Override
			public void run()
			{
				for(StateNode node : selectedItems)
				{
					if(node.isFolder())
					{
						// Folder paths are rebuilt from the current folder, so with currentPath
						// "/a" and folder "b" the removed path is "/a/b", and at the root it is
						// "/b".
						ValueManager.getInstance().removeFolder(currentPath + "/" + node.getName());
					}
					else
					{
						ValueManager.getInstance().removeValue(node.getStateDef().getStateId());
					}
				}
				// Cleared after deleting so the selection never holds nodes that no longer exist.
				clearSelection();
				reloadItems();
			}
		}, null).show();
	}
	
	/**
	 * Returns null for an empty row, which the right-click handler never passes because it returns
	 * early on a null item.
	 */
	private ContextMenu createFolderMenu(TableRow<StateNode> row)
    {
        StateNode item = row.getItem();
        if(item == null)
        {
            return null;
        }
        
        ContextMenu menu = new ContextMenu();
        menu.getStyleClass().add("GenericContextMenu");
        menu.setStyle(ThemeManager.getInstance().getPaletteDescription());
        
        MenuItem editAction = new MenuItem();
        editAction.setText(Messages.getMessage("GlobalEventView.btn_rename_folder"));
        editAction.setOnAction(new EventHandler<ActionEvent>()
        {
            public void handle(ActionEvent event)
            {
            	// The rename dialog starts with the current name, has no window decorations, is
            	// fixed at 500 wide and is centered on the main window.
            	TextInputDialog dialog = new TextInputDialog(item.getName());
    			dialog.initStyle(StageStyle.UNDECORATED);
    			dialog.setContentText(Messages.getMessage("Generic.rename_folder_content"));
    			dialog.setHeaderText(Messages.getMessage("Generic.rename_folder_title"));
    			
    			DialogPane pane = dialog.getDialogPane();
    			dialog.getDialogPane().getStylesheets().add("dialogs.css");
    			pane.setPrefWidth(500);
    			pane.setMinWidth(500);
    			pane.setMaxWidth(500);
    			
    			Stage window = (Stage) dialog.getDialogPane().getScene().getWindow();
        		window.getIcons().add(ImageCache.getInstance().getImage("androidicon.png"));
        		Point location = ThreadUtils.getCenteredLocation(MainStage.instance, 500, 200);
        		window.setX(location.x);
        		window.setY(location.y);
        		
        		// showAndWait blocks until the dialog closes, and on cancel the Optional is empty
        		// so nothing is renamed.
        		Optional<String> result = dialog.showAndWait();
        		result.ifPresent(newFolderName ->
        		{
        			// The name is sanitized before the duplicate check, so the check compares the
        			// name that would actually be stored.
        			newFolderName = ThreadUtils.sanitizeName(newFolderName);
        			if(ValueManager.getInstance().hasFolder(currentPath, newFolderName))
        			{
        				NotificationWindow.showError(MainStage.instance, Messages.getMessage("general.msg_folder_already_exists"));
        				return;
        			}
        			
        			// The node is renamed in memory and the value manager is then saved so the
        			// change persists.
        			item.setName(newFolderName);
        			ValueManager.getInstance().save();
        			reloadItems();
        		});
            }
        });

        menu.getItems().add(editAction);
        
        MenuItem moveAction = new MenuItem();
        moveAction.setText(Messages.getMessage("General_move") + "...");
        moveAction.setOnAction(new EventHandler<ActionEvent>()
        {
            public void handle(ActionEvent event)
            {
            	showMoveDialog(item);
            }
        });

        menu.getItems().add(moveAction);
        
        menu.getItems().add(new SeparatorMenuItem());
        MenuItem deleteAction = new MenuItem();
        deleteAction.setText(Messages.getMessage("GlobalEventView.btn_delete"));
        deleteAction.setOnAction(new EventHandler<ActionEvent>()
        {
            public void handle(ActionEvent event)
            {
                ConfirmAlert deleteConfim = new ConfirmAlert(Messages.getMessage("Values.are_you_sure_delete_folder_plus_contents") + "\n\n" + Messages.getMessage("General.folder") + ": " + item.getName());
                // Removes the folder and everything in it only when the user confirms, then saves
                // and reloads.
                if(deleteConfim.ask())
                {
                	ValueManager.getInstance().removeFolder(currentPath + "/" + item.getName());
                	ValueManager.getInstance().save();
                	reloadItems();
                }
            }
        });

        menu.getItems().add(deleteAction);
        
        
        return menu;
    }
    
    /**
     * Builds the single-value menu: set value, color, edit, move, duplicate, usage and delete.
     */
    private ContextMenu createValueMenu(TableRow<StateNode> row)
    {
        StateNode item = row.getItem();
        if (item == null)
        {
            return null;
        }
        
        ContextMenu menu = new ContextMenu();
        menu.getStyleClass().add("GenericContextMenu");
        menu.setStyle(ThemeManager.getInstance().getPaletteDescription());
        
        MenuItem quickValue = new MenuItem();
        quickValue.setText(Messages.getMessage("Values.option_set_value"));
        quickValue.setOnAction(new EventHandler<ActionEvent>()
        {
            public void handle(ActionEvent event)
            {
                String oldValue = "";
                // The dialog is prefilled with the value's current runtime state when one exists,
                // otherwise it starts empty.
                if (item != null && !item.isFolder() && StateSystem.getInstance().getState(item.getStateDef().getStateId()) != null)
                {
                    oldValue = (String) StateSystem.getInstance().getState(item.getStateDef().getStateId()).getValue();
                    
                }
                
                TextInputDialog dialog = new TextInputDialog(oldValue);
                dialog.setContentText(Messages.getMessage("Values.msg_title_set_Value"));
                dialog.initStyle(StageStyle.UNDECORATED);
                dialog.setHeaderText(Messages.getMessage("Values.msg_body_set_Value"));
                
                DialogPane pane = dialog.getDialogPane();
                dialog.getDialogPane().getStylesheets().add("dialogs.css");
                pane.setPrefWidth(500);
                pane.setMinWidth(500);
                pane.setMaxWidth(500);
                
                Stage window = (Stage) dialog.getDialogPane().getScene().getWindow();
                window.getIcons().add(ImageCache.getInstance().getImage("androidicon.png"));
                Point location = ThreadUtils.getCenteredLocation(MainStage.instance, 500, 200);
                window.setX(location.x);
                window.setY(location.y);
                
                Optional<String> result = dialog.showAndWait();
                result.ifPresent(newState ->
                {                   
                    // The typed text becomes the new state; cancelling the dialog skips this, but
                    // the reload below runs either way.
                    StateSystem.getInstance().setState(item.getStateDef().getStateId(), newState);
                });
                
                reloadItems();
            }
        });

        menu.getItems().add(quickValue);
        
        Menu colorMenu = new Menu();
        colorMenu.setText(Messages.getMessage("Values.options_label_set_color"));
        menu.getItems().add(colorMenu);
        for(int i = 0; i < ValueManager.colorNames.length; i++)
        {
            int currentIdx = i;
            MenuItem colorItem = new MenuItem(ValueManager.colorNames[currentIdx]);
            colorItem.setOnAction(new EventHandler<ActionEvent>() {
                public void handle(ActionEvent event)
                {
                	// The color is applied through setItemValue, which updates the stored value
                	// and reloads later on the JavaFX thread.
                	setItemValue(row, ValueManager.colorHexes[currentIdx]);
                }
            });
            
            colorMenu.getItems().add(colorItem);
        }
        
        MenuItem valueSettingsAction = new MenuItem();
        valueSettingsAction.setText(Messages.getMessage("GlobalEventView.btn_edit"));
        valueSettingsAction.setOnAction(new EventHandler<ActionEvent>()
        {
            public void handle(ActionEvent event)
            {
                showEditDialog(item.getStateDef());
            }
        });

        menu.getItems().add(valueSettingsAction);
        
        MenuItem moveAction = new MenuItem();
        moveAction.setText(Messages.getMessage("General_move") + "...");
        moveAction.setOnAction(new EventHandler<ActionEvent>()
        {
            public void handle(ActionEvent event)
            {
            	showMoveDialog(item);
            }
        });

        menu.getItems().add(moveAction);
        
        
        MenuItem duplicateAction = new MenuItem();
        duplicateAction.setText(Messages.getMessage("General.duplicate"));
        duplicateAction.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent arg0)
			{
				String prettyName = item.getStateDef().getPrettyName();
				String defaultValue = item.getStateDef().getDefaultValue();
				String color = item.getStateDef().getColor();
				String stateId = item.getStateDef().getStateId() + "-copy";
				// Unlike the multi-select copy, this copy keeps the value type, wraps it in a
				// ChoiceItem and places the new value in the current folder.
				int type = item.getStateDef().getType();
				
				boolean hasCollision = true;
				int counter = 0;
				String idToTry = stateId;
				// Same id scheme as the multi-select duplicate: append "-copy", then a counter
				// starting at 0 while the root folder reports a clash.
				while(hasCollision)
				{
					hasCollision = false;
					if(ValueManager.getInstance().getRootFolder().hasState(idToTry))
					{
						hasCollision = true;
						idToTry = stateId + counter;
						counter++;
					}
				}
				
				ValueManager.getInstance().addValueWithId(idToTry, prettyName, defaultValue, color, new ChoiceItem(type, ""), currentPath);
				
				clearSelection();
				reloadItems();
			}
		});

		menu.getItems().add(duplicateAction);
		
        menu.getItems().add(new SeparatorMenuItem());
        MenuItem usageAction = new MenuItem();
        usageAction.setText(Messages.getMessage("Values.options_label_see_usage"));
        usageAction.setOnAction(new EventHandler<ActionEvent>()
        {
            public void handle(ActionEvent event)
            {
            	UsageWindow wdw = new UsageWindow(item.getStateDef());
            	wdw.show();
            }
        });

        menu.getItems().add(usageAction);
        
        menu.getItems().add(new SeparatorMenuItem());
        MenuItem deleteAction = new MenuItem();
        deleteAction.setText(Messages.getMessage("GlobalEventView.btn_delete"));
        // Gives the delete entry a red hover style to mark it as destructive.
        deleteAction.getStyleClass().add("menuItemRedHover");
        deleteAction.setOnAction(new EventHandler<ActionEvent>()
        {
            public void handle(ActionEvent event)
            {
            	ConfirmAlert deleteConfim = new ConfirmAlert(Messages.getMessage("AddCustomStateStage.delete_are_you_sure") + "\n\n" + Messages.getMessage("General.value") + ": " + item.getStateDef().getPrettyName());
                // The value is removed only when the user confirms.
                if(deleteConfim.ask())
                {
                	ValueManager.getInstance().removeValue(item.getStateDef().getStateId());
                	reloadItems();
                }
            }
        });

        menu.getItems().add(deleteAction);
        return menu;
    }
    
    /**
     * Shows the move dialog for one node, or for every selected node when gameObject is null.
     * Cancelling the dialog moves nothing and keeps the selection.
     */
    private void showMoveDialog(StateNode gameObject)
	{
		// The dialog is centered on the mouse pointer: for example a dialog 400 wide with the
		// mouse at x 900 is placed at x 700.
		MoveFolderDialog dialog = new MoveFolderDialog(1, new GlobalStatesTabMoveListener(this, gameObject));
		ThreadUtils.setWindowBounds(dialog, MouseUtils.getMouseX() - (dialog.width * 0.5), MouseUtils.getMouseY() - (dialog.height * 0.5), dialog.width, dialog.height);
		dialog.show();
	}
    
    /**
     * Opens the same modal value editor as a double-click on a value; with a null definition
     * nothing is preloaded, and saving reloads the table.
     */
    private void showEditDialog(StateDef def)
    {
        AddCustomStateStage stage = new AddCustomStateStage(null, new CustomStateListener()
		{
			@Override
			public void onSave(StateDef def)
			{
				reloadItems();
			}
			@Override
			public void onCancel()
			{
			}
		}, currentPath);
        stage.initOwner(MainStage.instance);
		stage.initModality(Modality.APPLICATION_MODAL);
        if(def != null)
        {
        	stage.loadState(def);
        }
        
		stage.show();
    }
    
    
    
    /**
     * Applies a color to the value in the given row and stores it.
     * @param row
     * @param colorCode
     */
    final void setItemValue(TableRow<StateNode> row, String colorCode)
    {
        // An empty row has nothing to color, so the call returns without changes.
        StateNode item = row.getItem();
        if(item == null)
        {
        	return;
        }
        
        // The color is set on the definition and then passed to the value manager by id so it is
        // stored; the reload is deferred to a later pass of the JavaFX thread.
        item.getStateDef().setColor(colorCode);

        ValueManager.getInstance().setColorOf(item.getStateDef().getStateId(), item.getStateDef().getColor());
        Platform.runLater(new Runnable()
        {
        	@Override
			public void run()
        	{
        		reloadItems();
        	}
        });
    }

	final void toggleItemSelection(TableRow<StateNode> row)
	{
		System.err.println("Select item by dragging");
        // Toggles one row like a Ctrl-click, but instead of reloading the whole table it restyles
        // only this row on the JavaFX thread.
        @SuppressWarnings("unchecked")
		StateNode item = row.getItem();
        if (selectedItems.contains(item))
        {
            selectedItems.remove(item);
            if(row.getIndex() == lastSelectedIndex)
            {
                lastSelectedIndex = -1;
            }
        }
        else
        {
            selectedItems.add(item);
            lastSelectedIndex = row.getIndex();
        }
        
        Platform.runLater(new Runnable()
        {

			@Override
			public void run()
			{
				if(item != null)
				{
		        	if (selectedItems.contains(item))
			        {
		        		// A translucent white background marks the row as selected, and the empty
		        		// style removes the mark when the node is deselected.
		        		row.setStyle("-fx-background-color: #ffffff44;");
			        }
					else
					{
						row.setStyle("");
					}
				}
				else
				{
					System.err.println("Item is null?");
					row.setStyle("");
				}
			
			}
        	
        });
    
	}
}
