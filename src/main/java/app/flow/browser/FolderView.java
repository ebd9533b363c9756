/*
 * Shows the flows and folders stored under one folder path in a three-column table, with a
 * breadcrumb bar and an add button above it. Navigation, selection and the context menus all share
 * the current path, the selected-node list and the single open popup menu. Every change of folder
 * clears the selection, sets the path and then calls refreshTable, which reloads the rows from
 * FlowManager, resizes the table and rebuilds the breadcrumbs. Edits go to FlowManager first and
 * the table is reloaded afterwards.
 */
package app.flow.browser;

import app.core.actions.Action;
import app.core.actions.Action2;
import app.core.actions.ActionFactory;
import app.core.dialogs.ConfirmAlert;
import app.core.dialogs.NotificationWindow;
import app.core.flow.FlowNode;
import app.core.flow.ui.UsageWindow;
import app.core.context.ActionContext;
import app.core.theme.ThemeManager;
import app.customstate.ui.MoveFolderDialog;
import app.action.handlers.ChangeButtonVisualsAction;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.ResultListener;
import app.main.MainStage;
import app.main.UpgradePanel;
import app.flow.browser.events.FlowTemplateRemovedEvent;
import app.util.EventBusHolder;
import app.util.ImageCache;
import app.util.MouseUtils;
import app.util.StageControls;
import app.util.ThreadUtils;

import com.google.common.eventbus.Subscribe;

import java.awt.Point;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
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

/**
 * Overrides the cancel, delete and selectAll hooks and the onShow and onHide hooks from
 * UpgradePanel, so that keyboard and panel commands act on the folder selection here.
 */
public class FolderView extends UpgradePanel {

    /**
     * Static final, so this is computed once, when the class is loaded, from the window width at
     * that moment; resizing the window later does not change it.
     */
    public static final int TABLE_WIDTH = ((int) MainStage.windowWidth) - 250;

    private TableView<FlowNode> table;

    /**
     * Created lazily by the first rebuildPathBar call; the same HBox is then refilled in place, so
     * the toolbar keeps holding the current crumbs.
     */
    private HBox pathBar = null;

    /**
     * Half of the horizontal space left over beside the table; refreshTable recomputes it on every
     * reload.
     */
    private int sideMargin = 0;

    /**
     * An empty string is the root folder; deeper folders are written with a leading slash, such as
     * "/a/b". Entering folder c appends "/c", and ".." cuts at the last slash, so "/a/b" becomes
     * "/a" and "/a" becomes "".
     */
    String currentPath = "";

    private double minWidth = 100;

    /**
     * Holds the popup that is currently open, if any; each new menu hides this one first, so at
     * most one menu is showing.
     */
    ContextMenu contextMenu = null;

    /**
     * Nodes picked by ctrl or meta clicks or by select-all. Every path that adds to it skips the
     * ".." row, and changing folder empties it.
     */
    ArrayList<FlowNode> selectedItems = new ArrayList<>();

    /**
     * Row index of the most recent node added to the selection; it is reset to -1 when that row is
     * deselected or the selection is cleared.
     */
    private int anchorRow = -1;

    private HBox toolBar = null;


    public FolderView() {
        super();
        // Registers this panel for bus events so onFlowTemplateRemovedMsg is called; onHide undoes
        // this.
        EventBusHolder.getBus().register(this);
        this.getStyleClass().add("generalTabBackground");
        this.setStyle(ThemeManager.getInstance().getPaletteDescription());

        // Example: with windowWidth 1200 and a stage 1200 wide, w is 1156 and sideMargin is 22;
        // refreshTable later replaces this value.
        double w = MainStage.windowWidth - 40 - 4;

        // center the table on the page
        sideMargin = (int) (0.5 * (MainStage.instance.getWidth() - w));

        // The toolbar must exist before refreshTable runs, because refreshTable sets the toolbar's
        // margin.
        getChildren().add(createToolBar());

        table = createTable();
        VBox.setVgrow(table, Priority.ALWAYS);
        VBox.setMargin(table, new Insets(20, sideMargin, 20, sideMargin));

        getChildren().add(table);

        // Runs only after both the table and the toolbar exist, since refreshTable uses both.
        refreshTable();
    }

    @Override
    public void cancel() {
        super.cancel();

        // Cancelling with nothing selected does nothing more than the parent's cancel.
        if (selectedItems.size() > 0) {
            clearSelection();

            refreshTable();
        }
    }

    final void clearSelection() {
        selectedItems.clear();
        anchorRow = -1;
    }

    @Override
    public void delete() {
        super.delete();

        // With an empty selection the delete command does nothing here; otherwise the user
        // confirms first.
        if (selectedItems.size() > 0) {
            confirmDeleteSelected();
        }
    }

    @Override
    public void selectAll() {
        super.selectAll();

        selectAllRows();
    }

    private void selectAllRows() {

        for (FlowNode node : table.getItems()) {
            // Skips nodes that are already selected, so repeated select-all never adds duplicates,
            // and never selects the ".." entry.
            if (!selectedItems.contains(node) && !node.getName().equalsIgnoreCase("..")) {
                selectedItems.add(node);
            }
        }

        // Reloads the table so the rows are redrawn against the updated selection list.
        refreshTable();
    }

    private HBox createToolBar() {

        toolBar = new HBox(10);

        // The plus button opens a two-entry menu for adding a flow or a folder in the current
        // folder.
        Button b = new Button("");
        b.setGraphic(new ImageView(ImageCache.getInstance().getSizedImage("ic_plus.png", 32, 32)));
        b.getStyleClass().add("workspaceButton");

        Tooltip tooltip = new Tooltip(Messages.getMessage("ValueScreen.tooltip.add_flows_or_folder"));
        // A one-millisecond delay makes the tooltip appear almost at once on hover.
        tooltip.setShowDelay(new Duration(1));
        tooltip.setStyle("-fx-font-size: 12px;");
        b.setTooltip(tooltip);
        StageControls.setControlHeight(b, 42);

        b.setOnAction(new EventHandler<ActionEvent>() {
            
            void showAddMenu(ActionEvent event) {
                
                // Hides any menu already open, whether it came from this button or from a
                // right-click on a row.
                if(contextMenu != null) {
                    contextMenu.hide();
                    contextMenu = null;
                }
                
                ContextMenu menu = new ContextMenu();
                menu.getStyleClass().add("GenericContextMenu");
                menu.setStyle(ThemeManager.getInstance().getPaletteDescription());
                
                MenuItem mi = new MenuItem();
                mi.setText(Messages.getMessage("Flows.label_add_flow"));
                mi.setOnAction(new EventHandler<ActionEvent>() {
                
                void showNewFlowDialog(ActionEvent event) {

                    // Passing null instead of a flow opens the editor for a new flow, modal over
                    // the main stage.
                    FlowEditorStage dialog = new FlowEditorStage(null, ActionContext.FOR_FLOWS, new ResultListener() {
                        @Override
                        public void onResult(
                                int xactionTemplateId,
                                String xactionTemplateName,
                                Action2 anchorAction,
                                ArrayList<Action2> mainItems,
                                ArrayList<Action2> controlsItems,
                                Action lastSavedAction,
                                long lastSavedTime,
                                int queueLane) {
                                
                            // Only the main items, id and name from the editor result go into the
                            // new flow; the other result values are not used here.
                            Flow newFlow = new Flow();
                            newFlow.setFlowItems(mainItems);
                            newFlow.setId(xactionTemplateId);
                            newFlow.setName(xactionTemplateName);
                            
                            // add to the currentPath 
                            FlowManager.getInstance().addFlow(newFlow, currentPath);

                            // currentPath is read when the result arrives; the editor is
                            // application-modal, so the folder cannot be changed while it is open.
                            refreshTable();
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                    dialog.initOwner(MainStage.instance);
                    dialog.initModality(Modality.APPLICATION_MODAL);
                    dialog.show();
                }

                        @Override
                        public void handle(ActionEvent event) {
                            showNewFlowDialog(event);
                        }
                });
                menu.getItems().add(mi);
                
                mi = new MenuItem();
                mi.setText(Messages.getMessage("Generic.label_add_folder"));
                mi.setOnAction(new EventHandler<ActionEvent>() {
                
                void showCreateFolderDialog(ActionEvent event) {
                
        // Starts the folder-name prompt empty and fixes its width at 500 pixels.
        TextInputDialog dialog = new TextInputDialog("");

        dialog.initStyle(StageStyle.UNDECORATED);
        dialog.setContentText(Messages.getMessage("Generic_create_folder_content"));
        dialog.setHeaderText(Messages.getMessage("Generic_create_folder_title"));

        dialog.getDialogPane().getStylesheets().add("dialogs.css");

        dialog.getDialogPane().setPrefWidth(500);
        dialog.getDialogPane().setMinWidth(500);
        dialog.getDialogPane().setMaxWidth(500);

        // Get the Stage.
        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();

        // Add a custom icon.
        stage.getIcons().add(ImageCache.getInstance().getImage("androidicon.png"));

        // Centres the 500 by 200 prompt over the main stage.
        Point p = ThreadUtils.getCenteredPoint(MainStage.instance, 500, 200);
        stage.setX(p.x);
        stage.setY(p.y);
        
        // showAndWait blocks until the dialog closes; the lambda runs only when a value comes
        // back, so cancelling creates nothing.
        dialog.showAndWait().ifPresent(s -> {
            // The name is normalized before the duplicate check, so the check and the new folder
            // both use the normalized name.
            String func = ThreadUtils.normalizeName(s);

            // A sibling folder with the same name gets an error notice and no change; otherwise
            // the folder is added, saved and the table reloaded.
            if (FlowManager.getInstance().hasSubFolder(currentPath, func)) {
                NotificationWindow.showError(MainStage.instance, Messages.getMessage("general.msg_folder_already_exists"));
            } else {
                FlowManager.getInstance().addFolder(currentPath, func);
                FlowManager.getInstance().save();
                refreshTable();
            }
        });
    }

                    @Override
                    public void handle(ActionEvent event) {
                        showCreateFolderDialog(event);
                    }
                });
                menu.getItems().add(mi);
                
                // Shows the menu at the mouse pointer and remembers it so the next menu can close
                // it.
                menu.show(b, MouseUtils.getMouseX(), MouseUtils.getMouseY());
                contextMenu = menu;
            }

            @Override
            public void handle(ActionEvent event) {
                showAddMenu(event);
            }
        });

        toolBar.getChildren().add(b);

        // Creates the path bar before it is added to the toolbar, so later rebuilds only change
        // its children.
        rebuildPathBar();

        toolBar.getChildren().add(pathBar);
        
        // Temporary margin; refreshTable replaces it with one that has 20 extra pixels on the
        // right.
        VBox.setMargin(toolBar, new Insets(30, sideMargin, 0, sideMargin));
        return toolBar;
    }

    /**
     * Reloads on every show, so changes made while the panel was hidden appear.
     */
    @Override
    public void onShow() {
        refreshTable();
    }

    /**
     * Replaces all rows with FlowManager's listing for currentPath, then sets the table width and
     * margins and rebuilds the breadcrumbs.
     */
    final void refreshTable() {

        // reload the list
        ArrayList<FlowNode> flows = FlowManager.getInstance().listFolderContents(currentPath);

        table.getItems().clear();
        table.getItems().addAll(flows);

        // The base width is the class-load window width minus 254, and margin is whatever the
        // stage has left after that width and 242 more pixels.
        double w = TABLE_WIDTH - 4;
        
        int margin =  (int) (MainStage.instance.getWidth() - w - 242);
        
        // if we have space for bigger size
        if(margin > 40) {            
            // When more than 40 pixels are spare, the table widens, capped at windowWidth minus 4,
            // then loses 40. Example: windowWidth 1200 and a stage 1600 wide give w 946 and margin
            // 412, so w becomes min(1358, 1196) minus 40, which is 1156, and margin becomes 202.
            w = Math.min(w + margin, MainStage.windowWidth - 4) - 40;            
            margin =  (int) (MainStage.instance.getWidth() - w - 242);
        }
        
        // Half the margin goes on each side; in the example above that is 101 pixels.
        sideMargin = (int) (0.5 * margin);
        VBox.setMargin(table, new Insets(20, sideMargin, 20, sideMargin));
        // Setting the preferred, minimum and maximum widths to the same value pins the table at
        // exactly w.
        table.setPrefWidth(w);
        table.setMaxWidth(w);
        table.setMinWidth(w);
        
        VBox.setMargin(toolBar, new Insets(30, sideMargin, 0, sideMargin+20));
        
        // Rebuilt on every reload because the current folder may have changed.
        rebuildPathBar();
    }

    /**
     * Refills the shared path bar with a root crumb and one crumb per non-blank path segment; each
     * crumb carries the full path up to and including that segment.
     */
    private void rebuildPathBar() {

        if (pathBar == null) {
            pathBar = new HBox();
        }

        pathBar.getChildren().clear();

        // Offsets the crumbs 30 pixels from the add button and 5 pixels down.
        HBox.setMargin(pathBar, new Insets(5, 0, 0, 30));

        // Root is marked last only when currentPath is shorter than two characters, so at the root
        // it is not clickable.
        HBox cont = createPathCrumb("root", "", (currentPath.length() < 2));

        pathBar.getChildren().add(cont);

        String append = "";
        if (!currentPath.isBlank()) {

            // Example: "/a/b" splits into "", "a" and "b"; the blank first part is skipped, giving
            // crumbs "a" with path "/a" and "b" with path "/a/b".
            String[] parts = currentPath.split("/");
            int i = 0;
            for (String part : parts) {
                // The counter also counts blank parts, so the final segment still matches
                // parts.length and is the one marked last.
                i++;
                if (!part.isBlank()) {
                    
                    // Builds each crumb's path in the same leading-slash form that currentPath
                    // uses.
                    append += "/" + part;
                    
                    cont = createPathCrumb(part, append, (i == parts.length));
                    pathBar.getChildren().add(cont);
                }
            }

        }
    }

    private HBox createPathCrumb(String name, String path, boolean last) {
        HBox cont = new HBox();

        // Every crumb except one named root, in any letter case, gets a ">" separator before its
        // button.
        if (!name.equalsIgnoreCase("root") && path.length() > 1) {
            Label sep = new Label(">");
            sep.setStyle("\t-fx-text-fill: #ffffff;"
                    + " -fx-font-weight: bold;"
                    + " -fx-font-family: 'Poppins';"
                    + " -fx-font-size: 12pt;");
            cont.getChildren().add(sep);
            HBox.setMargin(sep, new Insets(6, 10, 0, 0));
        }

        Button b = new Button(name);

        // The crumb for the current folder only gets a different style and no click handler, so
        // clicking it does nothing.
        if (last) {
            b.getStyleClass().add("GeneralFolderPathButtonLast");
        } else {

            // if not last, set handler to change path to this
            b.setOnAction(event -> {
                // Jumping to another crumb drops the selection first, because the selected nodes
                // belong to the folder being left.
                clearSelection();
                currentPath = path;
                refreshTable();
            });
            b.getStyleClass().add("GeneralFolderPathButton");
        }

        cont.getChildren().add(b);
        HBox.setMargin(b, new Insets(0, 10, 0, 0));

        return cont;
    }

    /**
     * Toggles one row's node in the selection, keeping anchorRow in step, and restyles only that
     * row instead of reloading the whole table.
     */
    private void toggleRowSelection(TableRow<FlowNode> row) {
        FlowNode item = row.getItem();

        // The ".." row can never be selected.
        if (item.getName() != null && item.getName().equalsIgnoreCase("..")) {
            return;
        }

        if (selectedItems.contains(item)) {
            selectedItems.remove(item);

            // Deselecting the anchor row clears the anchor; deselecting any other row leaves it
            // unchanged.
            if (row.getIndex() == anchorRow) {
                anchorRow = -1;
            }
        } else {
            selectedItems.add(item);

            anchorRow = row.getIndex();
        }
        // set/reset style of a row
        Platform.runLater(() -> {
            // Runs later on the JavaFX thread; the row gets a translucent white background while
            // its node is selected and no inline style otherwise.
            if (item != null) {
                if (selectedItems.contains(item)) {
                    row.setStyle("-fx-background-color: #ffffff44;");
                } else {
                    row.setStyle("");
                }
            } else {
                row.setStyle("");
            }
        });
    }

    private TableView<FlowNode> createTable() {
        TableView<FlowNode> table = new TableView<>();

        // on refresh, we get the items from the system
        // on click, we add them to this list
        // if user ctrl-a, we check the row and add the flow item to the list. 
        // if the item is already in the list, we remove it
        TableColumn col = new TableColumn("Name");
        // Each cell factory gets this view, so the cells can reach its state and methods.
        col.setCellFactory(column -> new NameCell(this));
        col.setMinWidth(400);
        table.getColumns().add(col);

        col = new TableColumn("Items");
        col.setCellFactory(column -> new ItemsCell(this));
        col.setMinWidth(100);
        table.getColumns().add(col);

        col = new TableColumn("Actions in Flow ");
        col.setCellFactory(column -> new ActionsCell(this));
        col.setMinWidth(230);
        table.getColumns().add(col);

        // Shown in place of rows when the current folder lists nothing.
        table.setPlaceholder(
                new Label(Messages.getMessageWithArgs(
                        "general.label_no_x_created_list_is_empty",
                        Messages.getMessage("MainStage.title_flow_templates"))
                )
        );

        table.getStyleClass().add("GenericFolderTableView");
        table.setStyle(ThemeManager.getInstance().getPaletteDescription());

        // Ctrl+A, or Cmd+A on macOS, selects every row except "..", the same as the selectAll
        // command.
        table.setOnKeyPressed((KeyEvent event) -> {

            if (event.isControlDown() || event.isMetaDown()) {
                if (event.getCode() == KeyCode.A) {
                    selectAllRows();
                }
            }

        });

        // Each row handles clicks: a double-click opens the node, a right-click shows a menu, and
        // a ctrl or meta click toggles selection.
        table.setRowFactory(tv -> {
            FolderViewSelectionRow row = new FolderViewSelectionRow(this);
            row.setOnMouseClicked((MouseEvent event) -> {
                // Checked first, so a double-click on a filled row always opens the node, whatever
                // button or modifier is down.
                if (event.getClickCount() == 2 && (!row.isEmpty())) {

                    if (row.getItem() != null) {

                        FlowNode flow = row.getItem();

                        if (flow.isFolder()) {
                            // set path 
                            if (flow.getName().equalsIgnoreCase("..")) {

                                clearSelection();

                                // remove last crumb
                                int last_slash = currentPath.lastIndexOf("/");
                                // Keeps everything before the last slash, so "/a/b" becomes "/a"
                                // and "/a" becomes the root "".
                                currentPath = currentPath.substring(0, last_slash);

                                refreshTable();

                            } else {
                                clearSelection();
                                // Entering a subfolder appends its name, so "/a" plus folder "b"
                                // becomes "/a/b", and "" plus "b" becomes "/b".
                                currentPath = currentPath + "/" + flow.getName();
                                refreshTable();
                            }
                        } else {
                            // edit flow
                            showEditFlowDialog(flow.getFlowObject());
                        }

                    }
                } else if (event.getButton() == MouseButton.SECONDARY) {
                    // Which menu opens depends on the selection: with any node selected the
                    // multi-select menu appears, whichever row was clicked; otherwise the clicked
                    // node's folder or flow menu does.
                    FlowNode item = row.getItem();
                    if (row.getItem() != null) {
                        
                        if(contextMenu != null) {
                            contextMenu.hide();
                            contextMenu = null;
                        }
                        
                        if(selectedItems.size() > 0) {
                            ContextMenu menu = createMultiSelectMenu();                            
                            menu.show(row, event.getScreenX(), event.getScreenY());
                            contextMenu = menu;
                        } else if (item.isFolder()) {                            
                            ContextMenu menu = createFolderMenu(row);
                            menu.show(row, event.getScreenX(), event.getScreenY());
                            contextMenu = menu;
                        } else {                            
                            ContextMenu menu = createItemMenu(row);
                            menu.show(row, event.getScreenX(), event.getScreenY());
                            contextMenu = menu;
                        }

                    }
                } else if (event.getButton() == MouseButton.PRIMARY) {
                    // add to selected items                    

                    if (event.isControlDown() || event.isMetaDown()) {
                        // Same toggle rules as toggleRowSelection, but the whole table is reloaded
                        // afterwards to redraw the selection; a plain click without a modifier
                        // changes nothing here.
                        FlowNode item = row.getItem();

                        // empty rows have no item
                        if (item == null) {
                            return;
                        }

                        if (item.getName() != null && item.getName().equalsIgnoreCase("..")) {
                            return;
                        }

                        if (selectedItems.contains(item)) {
                            selectedItems.remove(item);

                            if (row.getIndex() == anchorRow) {
                                anchorRow = -1;
                            }
                        } else {
                            selectedItems.add(item);

                            anchorRow = row.getIndex();
                        }
                        refreshTable();

                    } 
                }
            });

            return row;
        }
        );

        return table;
    }

    /**
     * Builds the menu for acting on every selected node at once; the counts in its labels are
     * fixed when the menu is built.
     */
    private ContextMenu createMultiSelectMenu() {

        ContextMenu menu = new ContextMenu();
        menu.getStyleClass().add("GenericContextMenu");
        menu.setStyle(ThemeManager.getInstance().getPaletteDescription());

        MenuItem mi = new MenuItem();
        mi.setText(Messages.getMessage("General_move") + " " + selectedItems.size() + " " + Messages.getMessage("General.postfix_items"));
        mi.setOnAction(event -> {
            // Passes no single node, unlike the row menus, which pass the clicked node.
            showMoveDialog((FlowNode)null);
        });
        menu.getItems().add(mi);

        mi = new MenuItem();
        mi.setText(Messages.getMessage("General.duplicate") + " " + selectedItems.size() + " " + Messages.getMessage("General.postfix_items"));
        mi.setOnAction(event -> {
            // Each selected node is duplicated into the current folder under its original name.
            // Folders in the selection are skipped, since they carry no flow object.
            for(FlowNode node : selectedItems) {
            // Folders carry no flow object, so they are skipped and only selected flows are
            // copied.
            if(node.isFolder()) {
                continue;
            }

            // generate new IDs and work with them. 
            String newName = node.getFlowObject().getName();
            // The copy keeps the original name; its id starts at the original's and counts up
            // until no flow anywhere under the root folder uses it. Example: original id 7 with 7
            // and 8 taken gives 9.
            int newId = node.getFlowObject().getId();

            while (FlowManager.getInstance().getRootFolder().containsFlowObjectId(newId)) {
                newId++;
            }

            // Clone each action as a new instance
            ArrayList<Action2> newActions = new ArrayList<>();
            for(Action2 action: node.getFlowObject().getFlowItems()) {
                // Each action is cloned by writing it to JSON and reading it back, so the copy
                // shares no action instances with the original.
                Action2 clonedInstance = ActionFactory.createAction(action.toJson().toString());
                newActions.add(clonedInstance);
            }
            
            Flow flow = new Flow(newId, newName, newActions);
            // Inserted into the folder being viewed, not the folder the original came from.
            FlowManager.getInstance().insertFlow(flow, currentPath);
            }
            
            clearSelection();
            
            // Everything is saved once, after all copies are inserted and the selection is
            // cleared.
            FlowManager.getInstance().save();
            refreshTable();

        });
        menu.getItems().add(mi);
        
        menu.getItems().add(new SeparatorMenuItem());

        mi = new MenuItem();
        mi.setText(Messages.getMessage("ActionsMenu_delete_action") + " " + selectedItems.size() + " " + Messages.getMessage("General.postfix_items"));
        mi.setOnAction(event -> {
            confirmDeleteSelected();            
        });
        menu.getItems().add(mi);       

        return menu;
    }

    /**
     * Returns null for an empty row; the right-click handler only calls it for rows that hold a
     * node.
     */
    private ContextMenu createItemMenu(TableRow<FlowNode> row) {

        FlowNode item = row.getItem();

        if (item == null) {
            return null;
        }

        ContextMenu menu = new ContextMenu();
        menu.getStyleClass().add("GenericContextMenu");
        menu.setStyle(ThemeManager.getInstance().getPaletteDescription());

        MenuItem mi = new MenuItem();
        mi.setText(Messages.getMessage("GlobalEventView.btn_edit"));
        mi.setOnAction(event -> {
            showEditFlowDialog(item.getFlowObject());
        });
        menu.getItems().add(mi);

         mi = new MenuItem();
        mi.setText(Messages.getMessage("General_move")+ "...");
        mi.setOnAction(event -> {
            showMoveDialog(item);            
        });
        menu.getItems().add(mi);
        
         mi = new MenuItem();
        mi.setText(Messages.getMessage("General.duplicate"));
        mi.setOnAction(event -> {
            // generate new IDs and work with them. 
            String newName = item.getFlowObject().getName();
            // Same copy rules as the multi-select duplicate: same name, the first free id at or
            // above the original's, and actions cloned through JSON.
            int newId = item.getFlowObject().getId();

            while (FlowManager.getInstance().getRootFolder().containsFlowObjectId(newId)) {
                newId++;
            }

            // Clone each action as a new instance
            ArrayList<Action2> newActions = new ArrayList<>();
            for(Action2 action: item.getFlowObject().getFlowItems()) {
                Action2 clonedInstance = ActionFactory.createAction(action.toJson().toString());
                
                 // After cloning, a button-visuals action rebuilds its icon image, so the copy has
                 // its own image.
                 if(clonedInstance instanceof ChangeButtonVisualsAction) {
                     ((ChangeButtonVisualsAction)clonedInstance).recreateIconImage();
                 }
                newActions.add(clonedInstance);
            }
            
            Flow flow = new Flow(newId, newName, newActions);
            // The copy goes into the current folder, then everything is saved and the table
            // reloaded.
            FlowManager.getInstance().insertFlow(flow, currentPath);
            
            FlowManager.getInstance().save();
            refreshTable();

        });
        menu.getItems().add(mi);
        
        menu.getItems().add(new SeparatorMenuItem());

          mi = new MenuItem();
        mi.setText(Messages.getMessage("Values.options_label_see_usage"));
        mi.setOnAction(event -> {            
            // Opens a window for this flow object.
            new UsageWindow(item.getFlowObject()).show();
        });
        menu.getItems().add(mi);
        
        menu.getItems().add(new SeparatorMenuItem());
        
        mi = new MenuItem();
        mi.setText(Messages.getMessage("GlobalEventView.btn_delete"));
        mi.setOnAction(event -> {
            // The prompt names the flow; the flow is deleted only if the user confirms.
            ConfirmAlert alert = new ConfirmAlert(Messages.getMessage("AddCustomStateStage.delete_are_you_sure") + "\n\n" 
                    + Messages.getMessage("General.flow") + ": " + 
                    item.getFlowObject().getName());
           if(alert.ask()) {
                FlowManager.getInstance().deleteItem(item);
                refreshTable();
           }                    
            
        });
        menu.getItems().add(mi);

        return menu;
    }

    /**
     * Builds the move dialog with this view and the given node, or null for the current selection,
     * and centres it on the mouse pointer by subtracting half its width and height.
     */
    private void showMoveDialog(FlowNode item) {
        // allow user to select path to move to
         MoveFolderDialog dialog = new MoveFolderDialog(3, new FolderViewMoveListener(this, item));
        
        // Position the dialog.
        ThreadUtils.placeWindow(dialog, MouseUtils.getMouseX()- dialog.width*0.5, MouseUtils.getMouseY()- dialog.height*0.5, dialog.width, dialog.height);
        dialog.show();
    }

    /**
     * The folder menu offers rename, move and delete; returns null for an empty row.
     */
    private ContextMenu createFolderMenu(TableRow<FlowNode> row) {

        FlowNode item = row.getItem();

        if (item == null) {
            return null;
        }

        ContextMenu menu = new ContextMenu();
        menu.getStyleClass().add("GenericContextMenu");
        menu.setStyle(ThemeManager.getInstance().getPaletteDescription());

        MenuItem mi = new MenuItem();
        mi.setText(Messages.getMessage("GlobalEventView.btn_rename_folder"));
        mi.setOnAction(event -> {
            // The rename prompt starts with the folder's current name and is styled, sized and
            // centred the same way as the new-folder prompt.
            TextInputDialog dialog = new TextInputDialog(item.getName());

        dialog.initStyle(StageStyle.UNDECORATED);
        dialog.setContentText(Messages.getMessage("Generic.rename_folder_content"));
        dialog.setHeaderText(Messages.getMessage("Generic.rename_folder_title"));

        dialog.getDialogPane().getStylesheets().add("dialogs.css");

        dialog.getDialogPane().setPrefWidth(500);
        dialog.getDialogPane().setMinWidth(500);
        dialog.getDialogPane().setMaxWidth(500);

        // Get the Stage.
        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();

        // Add a custom icon.
        stage.getIcons().add(ImageCache.getInstance().getImage("androidicon.png"));

        Point p = ThreadUtils.getCenteredPoint(MainStage.instance, 500, 200);
        stage.setX(p.x);
        stage.setY(p.y);
        
        dialog.showAndWait().ifPresent(s -> {
            // The new name is normalized and checked against the other folders in the current
            // folder before the node is renamed in place.
            String func = ThreadUtils.normalizeName(s);

            if (FlowManager.getInstance().hasSubFolder(currentPath, func)) {
                NotificationWindow.showError(MainStage.instance, Messages.getMessage("general.msg_folder_already_exists"));
            } else {
                // set the new name
                item.setName(func);
                
                // The rename changes the node object directly, so it is saved before the table is
                // reloaded.
                FlowManager.getInstance().save();                
                refreshTable();
            }
        });
        });
        menu.getItems().add(mi);
        
        menu.getItems().add(new SeparatorMenuItem());

        mi = new MenuItem();
        mi.setText(Messages.getMessage("General_move")+"...");
        mi.setOnAction(event -> {
            showMoveDialog(item);
        });
        menu.getItems().add(mi);
        
        mi = new MenuItem();
        mi.setText(Messages.getMessage("GlobalEventView.btn_delete"));
        mi.getStyleClass().add("menuItemRedHover");
        mi.setOnAction(event -> {
            // The prompt warns that the folder and its contents will go, naming the folder.
            ConfirmAlert alert = new ConfirmAlert(Messages.getMessage("Values.are_you_sure_delete_folder_plus_contents") + "\n\n" +                     
                    Messages.getMessage("General.folder") + ": " + 
                    item.getName());
            
            if(alert.ask()) {
                // Builds the folder's full path in the currentPath format, for example "/a" plus
                // "b" gives "/a/b", and the root gives "/b".
                FlowManager.getInstance().removeFolder(currentPath + "/" + item.getName());
                FlowManager.getInstance().save();
                refreshTable();
            }
        });
        menu.getItems().add(mi);

        return menu;
    }

    @Subscribe
    public void onFlowTemplateRemovedMsg(FlowTemplateRemovedEvent event) {
        // Bus events may arrive off the JavaFX thread, so the work is queued with runLater and
        // runs where scene changes are allowed.
        Platform.runLater(new FolderViewRefresher(this));
    }

    @Override
    public void onHide() {
        // Registration happens only in the constructor, and onShow does not register again, so
        // removal events stop reaching this instance after its first hide.
        EventBusHolder.getBus().unregister(this);

        super.onHide();
    }

    /**
     * Opens the flow editor for an existing flow, modal over the main stage, with a listener that
     * gets this view and the flow.
     */
    private void showEditFlowDialog(Flow flow) {
        // open dialog for edit
        FlowEditorStage dialog
                = new FlowEditorStage(
                        flow,
                        ActionContext.FOR_FLOWS,
                        new FolderViewFlowEditListener(this, flow));
        dialog.initOwner(MainStage.instance);
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.show();
    }


    private void confirmDeleteSelected() {
            String msg = Messages.getMessage("AddCustomStateStage.delete_are_you_sure") + "\n\n";
            
            // Lists every selected node in the prompt: folders by node name, flows by their flow
            // object's name, one per line.
            for(FlowNode node : selectedItems) {
                if(node.isFolder()) {
                    msg += Messages.getMessage("General.folder") + ": " + node.getName() + "\n";
                } else {
                    msg += Messages.getMessage("General.flow") + ": " + node.getFlowObject().getName() + "\n";
                }
            }
            
            ConfirmAlert alert = new ConfirmAlert(msg);
           if(alert.ask()) {
               // Each selected node is passed to deleteItem only after the user confirms; then the
               // selection is emptied and the table reloaded.
               for(FlowNode node : selectedItems) {
                    FlowManager.getInstance().deleteItem(node);                    
                }
               
               // deselect all
               clearSelection();
                
                // refresh table
                refreshTable();
           }
    }


}
