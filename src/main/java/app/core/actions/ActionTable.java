/*
 * A JavaFX table that shows and edits an ordered list of actions for one ActionContext. The
 * private `actions` list is the working copy. Drag and drop, paste, context-menu commands,
 * insertAction and removeSelected change that list and then call reloadItems, though some leave
 * that call to their caller. reloadItems copies the list into the table items, recomputes the
 * per-row layout extras and may append a footer SpacerAction. Each row is drawn by createActionRow
 * through the current RowRendererBase. New actions arrive as descriptors through addDescriptorAt,
 * which can park one in pendingAction until flushPendingAction. snapshotAll renders every row
 * offscreen and stacks the results into one image.
 */
package app.core.actions;

import app.action.writetofile.EndFileIfAction;
import app.action.writetofile.IfFileAction;
import app.obs.event.AutoUpdateEvent;
import app.obs.event.OnStateChangeEvent;
import app.obs.event.StateChangeAction;
import app.actions.ExtendedIfStatement;
import app.actions.IfStatementAction;
import app.actions.LogicElseAction;
import app.actions.LogicEmptyAction;
import app.actions.LogicIfEndAction;
import app.actions.LogicRepeatAmountAction;
import app.actions.LogicRepeatAmountEndAction;
import app.action.handlers.ChangeButtonVisualsAction;
import app.action.handlers.KeepIconAsFileAction;
import app.actions2.StartApplicationAction;
import app.core.context.ActionContext;
import app.core.controls.AppPaths;
import app.core.controls.EntryUpdater;
import app.core.actions.ui.render.RowRendererBase;
import app.core.dialogs.Dialogs;
import app.core.log.Logger;
import app.core.model4.SortState;
import app.core.theme.ThemeManager;
import app.core.theme.ThemeSchemes;
import app.core.ui.InlineTextArea;
import app.core.utilities.MessageBuffer;
import app.core.utilities.Pref;
import app.frames.DialogLauncher;
import app.frames.Messages;
import app.frames.MovableStage;
import app.integration.onboarding.IntegrationOnboarder;
import app.plugin.PluginAction;
import app.plugin.PluginEventAction;
import app.hue.BridgeManager;
import app.lightroom.LightroomConnector;
import app.obs2.ObsManager;
import app.obs.conditions.ObsCpuEvent;
import app.obs.conditions.ObsSourceOutputToIcon;
import app.photoshop.ActionSender;
import app.twitch.TwitchApi;
import app.util.Colors;
import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.skin.TableViewSkin;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.transform.Transform;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Pair;

/**
 * The table has one very wide column, and resize collapses its header, so the table reads as a
 * plain vertical list of action rows.
 */
public class ActionTable extends TableView<Action2>  {

	/**
	 * Pixels of extra height, padding and border width given to a row while a drag hovers over it,
	 * to draw the drop line. Drag-entered adds this amount and drag-exited subtracts it again.
	 */
	private final int rowGap = 4;
	
	/**
	 * Built from the action theme preference when the table is created. createActionRow reads this
	 * field each time it builds a row, so setRenderer affects only rows built after the change.
	 */
	private RowRendererBase renderer = ThemeSchemes.createRenderer(Pref.getInstance().getActionTheme());
	
	/**
	 * Holds one SortState per table item, produced by ActionLayout.layoutBlocks and handed to
	 * buildColorBar for indentation. reloadItems appends an empty SortState for the spacer so this
	 * list stays index-aligned with the items. It stays null until reloadItems runs with a
	 * non-null action list.
	 */
	ArrayList<SortState> rowExtras=null;
	
	/**
	 * The editable list. The table items are rebuilt from it, so indices match the items except
	 * for a trailing spacer row, which has no entry here. It is null until setActions runs, and
	 * most editing methods use it without a null check.
	 */
	private ArrayList<Action2> actions=null;
	
	// Integrations 
	protected Action pendingAction;
	/**
	 * The drop position saved together with pendingAction when addDescriptorAt defers a
	 * descriptor. flushPendingAction replays the descriptor at this index and resets the field to
	 * 0.
	 */
	private int pendingIndex = 0;	
	
	/**
	 * Row index where an internal drag began, or -1 for a drag that started outside the table.
	 * Drag-entered uses it to decide whether the drop line goes above or below a row. Every row
	 * drop resets it to -1.
	 */
	private int dragSourceIndex=-1;	
	
	/**
	 * Throttles drag auto-scroll to at most one row step per 250 ms.
	 */
	private long lastAutoScrollTime = System.currentTimeMillis();
	/**
	 * Row the auto-scroll steps from. It is seeded from the first visible row when the pointer
	 * enters a scroll zone, moves by one per step, and is reset to -1 once the pointer leaves the
	 * zone.
	 */
	private int autoScrollRow = -1;
	
	/**
	 * Decides which pasted actions are accepted (through ThreadUtils.isAllowedIn) and which
	 * descriptors addDescriptorAt rejects. It is also passed to layoutBlocks and to the renderer.
	 */
	private ActionContext mode=ActionContext.FOR_BUTTON_PRESSED;
	
	public ActionTable(ActionContext mode) {
		this.mode=mode;
		initialize();
	}
	
	@Override
	public void resize(double x, double y) {
		// The default layout runs first. Each resize then collapses the header row to zero height
		// and hides it. This relies on the skin having created the header row by then, because the
		// lookup result is cast and used directly.
		super.resize(x, y);
		
		Pane header = ((Pane)lookup("TableHeaderRow"));
		
		header.setMinHeight(0.0);
		header.setPrefHeight(0.0);
		header.setMaxHeight(0.0);
		header.setVisible(false);
	}
	
	private void initialize() {		
		
		setPadding(new Insets(10, 10, 10, 10));
		
		getStyleClass().add("ActionsTableView");
		setStyle(ThemeManager.getInstance().getPaletteDescription());
		
		getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

		// Row handlers consume drags over rows, so this table-level handler only sees drags over
		// areas outside rows, such as the placeholder.
		setOnDragOver(event -> {
			if (event.getDragboard().hasContent(DataFormat.PLAIN_TEXT)) {
				event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
				event.consume();
			}
		});

		setOnDragDropped(event -> {
			Dragboard db = event.getDragboard();
			if (db.hasContent(DataFormat.PLAIN_TEXT)) {
				// A descriptor dropped outside any row is added at the top of the list.
				addDescriptorAt(Action.fromJson(db.getString()), 0);
				event.setDropCompleted(true);
				event.consume();
				reloadItems();
			}
		});

		setupColumns();
		setupRowFactory();

		setupKeyHandling();
		
		// When the list has rows, their own click handler opens the menu. This handler covers the
		// empty table only. With a null item and index -1, the menu can hold at most a paste entry
		// and its separator, so an empty menu is not shown at all.
		setOnMouseClicked(e -> {

			if (actions == null || actions.size() == 0) {
				if (e.getButton() == MouseButton.SECONDARY) {
					ContextMenu menu = buildContextMenu(null,-1);

					if (menu.getItems().size() > 0) {										
						menu.show(getScene().getWindow(), e.getScreenX(), e.getScreenY());
					}
				}
			}
		});
	}

	private void setupRowFactory() {
		setRowFactory(tv -> {
			TableRow<Action2> row = new TableRow<Action2>() {
				@Override
				protected void updateItem(Action2 item, boolean empty) {
					// The "Dragover" style class marks selected items, but spacer rows never
					// receive it. Empty rows drop it, because rows are reused for different items.
					super.updateItem(item, empty); // REQUIRED for default rendering!
					
					// Fixed row height. The column's cell (ActionTableCell) builds the visible content
					// with createActionRow; the row builds no second copy, which would take the
					// action's shared nodes out of the cell's graphic.
					setHeight(50);

					if (item != null) {

						if (!(item instanceof SpacerAction)) {
							if (item.isSelected()) {
								getStyleClass().add("Dragover");
							} else {
								getStyleClass().remove("Dragover");
							}
						}
					} else {
						getStyleClass().remove("Dragover");
					}
				}
			};

			// The drag payload is the sorted list of selected indices, not the actions themselves.
			// If nothing is selected, it is the dragged row alone. With three rows selected, for
			// example, the drag image is the row snapshot plus a 36 px strip reading "+ 2 other
			// actions", drawn at row height + 18.
			row.setOnDragDetected(event -> {
				if (!row.isEmpty()) {
					dragSourceIndex = row.getIndex();
					Dragboard db = row.startDragAndDrop(TransferMode.MOVE);

					ArrayList<Integer> selIndices = new ArrayList<Integer>();
					selIndices.addAll(getSelectionModel().getSelectedIndices());
					
					if(selIndices.size()==0) {
						selIndices.add(dragSourceIndex);
					}
					
					// The drop handler computes its index offsets on the assumption that indices
					// come in ascending order.
					Collections.sort(selIndices);
					
					WritableImage image = row.snapshot(null, null);
					int height = 0;					
					if(selIndices.size()>1) {
						height = 36;
					}

					Canvas canvas = new Canvas(image.getWidth(), image.getHeight() + height);
					GraphicsContext g2d = canvas.getGraphicsContext2D();
					g2d.drawImage(image,0,0);
					
					if(selIndices.size()>1) {
						g2d.fillText("+ " + (selIndices.size()-1) + " other actions", 5, image.getHeight()+18);
					}
					
					db.setDragView(canvas.snapshot(null, null));

					ClipboardContent content = new ClipboardContent();
					content.put(AppPaths.serializedFormat, selIndices);
					db.setContent(content);
					event.consume();
				}
			});
			
			row.setOnDragOver(event -> {
				Dragboard db = event.getDragboard();
				
				// Both payload kinds are accepted over a row: index lists from internal drags and
				// JSON descriptors as plain text.
				if (db.hasContent(AppPaths.serializedFormat)) {
					event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
					event.consume();
				}else if(db.hasContent(DataFormat.PLAIN_TEXT)) {
					event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
					event.consume();									
				}
				
				Bounds bounds = localToScene(getBoundsInLocal());

				double headerHeight = 36;
				double footerHeight = 40;
				// The pointer's distance from the table's top edge, less 20. Auto-scroll starts
				// when this distance falls below the 36 px header zone or rises above height − 76.
				// For a 500 px tall table, that means below 36 or above 424.
				double scroll = event.getSceneY()-bounds.getMinY()-20;
				
				if(scroll > getHeight()-footerHeight-headerHeight || scroll < headerHeight) { // scroll			
					// Auto Scroll if close to limit
					if(lastAutoScrollTime < System.currentTimeMillis()-250) { // Don't scroll too often
						lastAutoScrollTime = System.currentTimeMillis(); 
						
						if(autoScrollRow==-1) {
							// The first visible row becomes the starting point for stepping.
							autoScrollRow = getVisibleRange()[0];
						}
						
						if(scroll<headerHeight) { // scroll up
							scrollTo(autoScrollRow-1);
							
							autoScrollRow-=1;
						}else { // scroll down
							scrollTo(autoScrollRow+1);
							
							autoScrollRow+=1;
						}
						
						reloadItems();
					}
				}else {
					autoScrollRow=-1;
				}
			});
			
			row.setOnDragEntered(event -> {
				// The source row gets no marker. Drops from outside and upward moves draw the line
				// above the target row; downward moves draw it below, matching where the drop
				// handler puts the moved rows.
				if (row.getIndex() != dragSourceIndex) {					
					if (dragSourceIndex == -1) {
						// Dropping new			
						row.setMinHeight(row.getHeight()+rowGap);
						row.setPadding(new Insets(rowGap, 0, 0, 0));
						row.setStyle("-fx-border-color: #ffffff88 transparent transparent transparent;"+
								"-fx-border-width: "+rowGap+"px 0px 0px 0px;"+
								"-fx-border-style: solid, none, none, none;");
					} else if (dragSourceIndex < row.getIndex()) {
						// When dragging downwards
						row.setMinHeight(row.getHeight()+rowGap);
						row.setPadding(new Insets(0, 0, rowGap, 0));
						row.setStyle("-fx-border-color: transparent transparent #ffffff88 transparent;"+
								"-fx-border-width: 0px 0px "+rowGap+"px 0px;"+
								"-fx-border-style: none, none, solid, none;");
					} else {
						// When dragging upwards
						row.setMinHeight(row.getHeight()+rowGap);
						row.setPadding(new Insets(rowGap, 0, 0, 0));						
						row.setStyle("-fx-border-color: #ffffff88 transparent transparent transparent;"+
								"-fx-border-width: "+rowGap+"px 0px 0px 0px;"+
								"-fx-border-style: solid, none, none, none;");
					}
				}
			});
			
			row.setOnDragExited(event -> {
				// Undoes what drag-entered did. The same source-row test applies, so the height
				// and padding changes stay balanced.
				if (row.getIndex() != dragSourceIndex) {
					row.setPadding(new Insets(0, 0, 0, 0));
					row.setMinHeight(row.getHeight()-rowGap);
					row.setStyle("");
				}
			});

			row.setOnDragDropped(event -> {
				Dragboard db = event.getDragboard();

				if (db.hasContent(AppPaths.serializedFormat)) {
					// A drop on an empty row, below the last item, targets the end of the list.
					int index = row.getIndex();
					boolean dropToBottom = false;

					if (row.isEmpty()) {
						index = getItems().size() - 1;
						dropToBottom = true;
					}

					@SuppressWarnings("unchecked")
					ArrayList<Integer> selectedIndices = (ArrayList<Integer>)db.getContent(AppPaths.serializedFormat);
					
					int shuffles = 0;
					
					if (selectedIndices != null) {
						// The shuffles counter corrects for earlier removals. Moving down:
						// [A,B,C,D,E] with rows 0 and 1 dropped on row 3 gives [C,D,A,B,E]. Moving
						// up: rows 3 and 4 dropped on row 1 give [A,D,E,B,C]. Dropping at the
						// bottom: rows 0 and 1 of [A,B,C] give [C,A,B]. Indices past the list,
						// such as the spacer row, are skipped.
						for(int i=0;i<selectedIndices.size();i++) {
							if(selectedIndices.get(i) >= actions.size()) {
								continue;
							}
							if(dropToBottom) {
								Action2 desc = actions.remove(selectedIndices.get(i)-shuffles);								
								actions.add(actions.size(), desc);
								
								shuffles++;
							}else if(index > selectedIndices.get(i)){		
								Action2 desc = actions.remove(selectedIndices.get(i) - shuffles);
								shuffles++;
								actions.add(Math.min(index+(i+1)-shuffles, actions.size()), desc);
							}else{
								Action2 desc = actions.remove(selectedIndices.get(i).intValue());
								actions.add(index+i-shuffles, desc);
							}
						}
						
					}

					event.setDropCompleted(true);
					getSelectionModel().select(index);
					event.consume();

					reloadItems();
				} else if (db.hasContent(DataFormat.PLAIN_TEXT)) {
					Action descriptor = Action.fromJson(db.getString());					

					int dropIndex=-1;
					
					if (row.isEmpty()) {
						// getItems().size() can count the spacer, but insertAction clamps the
						// position to the list size, so the action is still appended.
						dropIndex = getItems().size();
					} else {
						dropIndex=row.getIndex();
					}

					addDescriptorAt(descriptor, dropIndex);

					event.setDropCompleted(true);
					getSelectionModel().select(dropIndex);
					event.consume();

					reloadItems();
				}

				// Cleared after every row drop, so the next drag from outside the table is
				// recognised as new.
				dragSourceIndex = -1;
			});
			
			row.setOnMouseEntered(e->{
				if(row.getItem()!=null) {
					// Hovering over a row reveals that action's widget, and leaving the row hides
					// it again.
					row.getItem().showWidget();
				}
			});
			
			row.setOnMouseExited(e->{
				if(row.getItem()!=null) {
					row.getItem().hideWidget();
				}
			});
			
			row.setOnMouseClicked(e -> {
				// A right-click opens the menu for this row's item and index. A plain left click
				// clears the selection while at most one row is selected, so a single click does
				// not leave a row highlighted.
				if(e.getButton()==MouseButton.SECONDARY) {
					ContextMenu menu = buildContextMenu(row.getItem(),row.getIndex());
					
					menu.show(getScene().getWindow(), e.getScreenX(), e.getScreenY());
				}else if(e.getButton()==MouseButton.PRIMARY && !e.isControlDown() && getSelectionModel().getSelectedIndices().size()<2) {
					getSelectionModel().clearSelection();					
				}else if(e.getButton()==MouseButton.PRIMARY && e.isControlDown()) {
					
				}	
				
				// A primary double-click opens the action's edit dialog, but only when the table
				// sits in a Stage.
				if(e.getClickCount()>1 && e.getButton()==MouseButton.PRIMARY) {
											
					if(getScene().getWindow() instanceof Stage) {
						DialogLauncher.open(row.getItem(), (Stage)getScene().getWindow());						
					}
				}
			});
			
			// Consume left click
			row.setOnMousePressed(e -> {
				// The plain left press is consumed here, so it does not bubble up to the table.
				if(e.getButton()==MouseButton.PRIMARY && !e.isControlDown()) {
					e.consume();
					
					if(getSelectionModel().getSelectedIndices().size()<2) {
						getSelectionModel().clearSelection();					
					}
				}
			});
			
			// The right-button press is consumed during capture. The row's menu still opens from
			// the MOUSE_CLICKED handler above.
			row.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
				if(e.getButton()==MouseButton.SECONDARY) {
					e.consume(); // Prevent context menu 
				}else if(e.getButton()==MouseButton.PRIMARY && e.isControlDown()) {
				}
			});

			return row;
		});
	}

	private void setupKeyHandling() {
		setOnKeyPressed(e -> {
			// A paste position of 99999 is clamped by pasteActionsAt to the list size, so the
			// shortcut always appends. The isConsumed check skips presses that an inner control
			// has already handled.
			if ((e.isControlDown() || e.isMetaDown()) && e.getCode() == KeyCode.V && !e.isConsumed()) {
				e.consume();
				pasteActionsAt(99999);
				reloadItems();
			}
		});
	}

	/**
	 * Rebuilds the items from the working list, recomputes rowExtras and optionally appends a
	 * footer spacer. Every edit path ends here so that rows are redrawn with up-to-date neighbours
	 * and layout extras.
	 */
	public void reloadItems(){
		getItems().clear();
		
		
		if(actions != null) {
			getItems().addAll(actions);
			
			rowExtras = ActionLayout.layoutBlocks(actions, mode.ordinal());
		}
							
		boolean spacer = false;
		
		boolean last_was_disabled=false;
				
		// Only the last event in the list decides the outcome, because each later event overwrites
		// both flags. For [EventX, A, B], where EventX is not one of the four excluded types, a
		// spacer carrying EventX's disabled state is appended. If the last event is an
		// AutoUpdateEvent, no spacer is added. createActionRow excludes the same four types from
		// its footers, so the two lists must agree.
		for(int i = 0;i  < getItems().size();i++) {		
			//For every start add spacer
			if(getItems().get(i).isEvent()) {
				if(getItems().get(i) instanceof AutoUpdateEvent || getItems().get(i) instanceof ObsSourceOutputToIcon || getItems().get(i) instanceof ObsCpuEvent || getItems().get(i) instanceof KeepIconAsFileAction) {
					spacer = false;
				}else {
					spacer = true;
				}
				
				if(getItems().get(i).isDisabled()) {
					last_was_disabled=true;						
				}else {
					last_was_disabled=false;
				}
			}
		}
		
		if(spacer) {
			getItems().add(new SpacerAction(last_was_disabled));
			// Keeps rowExtras the same length as the items, so the spacer row has layout data too.
			rowExtras.add(new SortState());
		}
					
		refresh();
		
		// Refresh every cell				
		getColumns().get(0).setVisible(false);
		getColumns().get(0).setVisible(true);
	}
	
	public void pasteActionsAt( int index) {
		
		int count = 0;
		
		if(index==-1) {
			// An index of -1 comes from the menu opened on an empty table, and maps to the top of
			// the list.
			index=0;
		}
			
		for(String str : MessageBuffer.getInstance().getMessages()) {
			Action2 act = ActionFactory.createAction(str);
			
			if(ThreadUtils.isAllowedIn(act, mode)) {
						
				// Update image data								
				if(act instanceof ChangeButtonVisualsAction) {
					((ChangeButtonVisualsAction) act).recreateIconImage();
				}
				// Get addpos
				actions.add(Math.min(actions.size(),index+count), act);
				
				count++;
			}
		}
	}
		
	public void copyActions(Action2 action) {

		MessageBuffer.getInstance().clearMessages();
		
		if(getSelectionModel().getSelectedIndices().size()>0) {			
			for(Integer index : getSelectionModel().getSelectedIndices()) {
				if(actions.size()>index) {			
					MessageBuffer.getInstance().addMessage(actions.get(index).toJsonString());
				}
			}
			getSelectionModel().clearSelection();
		}else if(action!=null){
			MessageBuffer.getInstance().addMessage(action.toJsonString());				
		}
	}

	public void selectAll2() {
		// Deferred with runLater, so the selection is applied after the current event handling
		// finishes.
		Platform.runLater(()->{
			getSelectionModel().selectAll();
		});
	}
	
	/**
	 * A table that may not be selected in drops its current selection.
	 */
	public void setLeftSelectEnabled(boolean enabled) {
		// Passing true leaves the selection unchanged.
		if (!enabled) {
			getSelectionModel().clearSelection();
		}
	}

	public boolean clearSelectionIfAny() {
		// Reports whether anything was selected while deferring the actual clear with runLater.
		// clearSelection2 clears immediately instead.
		if(getSelectionModel().getSelectedItems().size()>0) {
			Platform.runLater(()->{
				getSelectionModel().clearSelection();
			});
			
			return true;
		}
		
		return false;
	}

	private void setupColumns() {
		// The column has no value factory. Each ActionTableCell receives this table so that it can
		// build its content. A minimum width of 8000 keeps the column wider than any row, so the
		// row content is never clipped.
		TableColumn<Action2, String> actionColumn = new TableColumn<>("Action");

		actionColumn.setCellFactory(col -> new ActionTableCell(this));

		actionColumn.setMinWidth(8000);
		getColumns().add(actionColumn);

		setupPlaceholder();
	}

	public HBox createActionRow(Action2 action, int index,Action2 before,Action2 after,ArrayList<SortState> extras,boolean eventDisabled) {
		// Builds one visual row. It uses the predecessor to decide whether a footer goes above an
		// event, and the layout extras (the given list, or rowExtras when null) for the indent
		// bar. An index of -1 skips the indent bar; snapshot callers rely on that to draw a row
		// outside the table.
		final HBox hb = new HBox();

		hb.setStyle("-fx-background-color: transparent;"+
				"-fx-background-insets: 0 0 0 0;"+
				"-fx-border-style: none, none, none, none;"+
				"-fx-table-cell-border-color: #0000FF;"+
				"-fx-background-insets: 0;"+
				"-fx-padding: 0;");
		
		// Actions without nodes for this mode get only the pane from createPaneWithLink, with no
		// colors or indent.
		if(action.getNodes(mode) == null) {
			Pane pane = action.createPaneWithLink(0,0, 0, 0, 0, null, 0);

			hb.getChildren().add(pane);
		}else {
			// Create action container	
			String color = "",alt_color = "";
			
			// A stored kColorIndex picks the colour pair from the theme palette. Otherwise the
			// action's own colours are used. Both paths produce colour strings for the renderer.
			if(action.hasProperty("kColorIndex")) {
				color = Colors.fromFxColor(ThemeSchemes.ThemeColors.colorAt((int)action.getProperty("kColorIndex")));
				alt_color = Colors.fromFxColor(ThemeSchemes.ThemeColors.altColorAt((int)action.getProperty("kColorIndex")));
			}else{			
				color = Colors.fromFxColor(action.getColor());
				alt_color = Colors.fromFxColor(action.getAltColor());
			}
			
		
			HBox indentBox = null;			
		
			if(index != -1) {
				indentBox = renderer.buildColorBar(extras==null?rowExtras:extras,index,hb,before,action,after);
			}else {
				indentBox = new HBox();
			}
	
			HBox content = renderer.buildRow(action,color,alt_color,this,mode);
							
			// Add color header for events
			if(action.isEvent() && before != null) {
				// An event that follows another row closes the previous block. After one of the
				// four icon and auto-update event types, only a 40 px gap is inserted. After any
				// other row, the renderer's footer is placed above the event row.
				if(before instanceof ObsCpuEvent || before instanceof AutoUpdateEvent || before instanceof KeepIconAsFileAction || before instanceof ObsSourceOutputToIcon) {
					// No header, add bottom margin to create space
					VBox actionBox = new VBox();
											
					// Add spacer
					HBox spacer = new HBox();
					
					actionBox.getChildren().add(spacer);
					
					VBox.setMargin(spacer, new Insets(0, 0, 40, 0));
					
					HBox actionInner = new HBox();
					
					actionInner.getChildren().addAll(indentBox,content);
					
					actionBox.getChildren().add(actionInner);// Add the row
					
					hb.getChildren().addAll(actionBox);
					
				}else {				
					VBox actionBox = new VBox();
					
					// Display header
					HBox header = renderer.buildFooter(color, alt_color,eventDisabled);
					
					actionBox.getChildren().add(header);
			
					HBox actionInner = new HBox();
					
					actionInner.getChildren().addAll(indentBox,content);
					
					actionBox.getChildren().add(actionInner);// Add the row
					
					hb.getChildren().addAll(actionBox);
					 					
				}
			}else if(action instanceof SpacerAction){
				// A spacer shows only a footer, styled with the disabled flag that reloadItems
				// copied from the last event.
				VBox actionBox = new VBox();
				
				// Display header
				HBox header = renderer.buildFooter(color, alt_color,action.isDisabled());
				
				actionBox.getChildren().add(header);
						
				hb.getChildren().addAll(actionBox);
			}else {
				hb.getChildren().addAll(indentBox,content);
			}												
		}
		
		return hb;
	}
	
	private void setupPlaceholder() {
		// Shown by the table whenever it has no items.
		Label placeholderLabel = new Label();
		
		placeholderLabel.setText(Messages.getMessage("TouchButtonStage.no_actions_added"));
		
		placeholderLabel.setStyle("-fx-text-fill: #cccccc;" +
				"-fx-font-size: 16px;" +
				"-fx-font-family: 'Oswald';" +
				"-fx-border-color: #777777;" +
				"-fx-border-width: 4px;" +
				"-fx-border-style: dashed;" +
				"-fx-border-radius: 10px;");
		placeholderLabel.setPadding(new Insets(20, 40, 20, 40));
		placeholderLabel.setWrapText(true);
		
		setPlaceholder(placeholderLabel);
	}
	

	//
	// Public interface
	//
	
	public void setRenderer(RowRendererBase renderer) {
		// Rows already built keep the previous renderer's output until they are rebuilt.
		this.renderer=renderer;
	}
	
	public void setActions(ArrayList<Action2> actions) {

		// The caller's actions are copied into a list the table owns, so later edits here do not
		// change the caller's list. A null or empty argument leaves the list empty. No reload
		// happens here.
		if(this.actions==null) {
			this.actions = new ArrayList<Action2>();
		}
		
		this.actions.clear();
		
		if(actions!=null && actions.size()>0) {
			this.actions.addAll(actions);
		}
	}

	public void addDescriptor(Action descriptor) {
		// getItems().size() may include the spacer, but insertAction clamps the position, so the
		// action is appended either way.
		addDescriptorAt(descriptor, getItems().size());
	}
	
	private void addDescriptorAt(Action descriptor, int dropIndex) {
		// Turns a descriptor into actions at dropIndex. Descriptors without an action class are
		// ignored. Classes that are windows open an edit window instead of inserting directly.
		if (descriptor.getActionClass() != null) {
		
			@SuppressWarnings("unchecked")
			Class<Action2> clz = (Class<Action2>) descriptor.getActionClass();
			
			if (descriptor.getActionClass().getSuperclass() == Stage.class || descriptor.getActionClass().getSuperclass() == MovableStage.class) {
				openEditWindow(descriptor.getActionClass(), descriptor.getArgs(), descriptor.getParams(),
						dropIndex);
			}else {
						
				
				// For each listed category, readiness of the matching integration is checked. If
				// it is not ready, the descriptor and index are parked, onboarding is shown and
				// nothing is inserted. flushPendingAction replays the whole method later.
				switch(descriptor.getCategory()) {
				case 6:
					if(!ObsManager.getInstance().isActive()) {
						pendingAction = descriptor;
						pendingIndex = dropIndex;
						IntegrationOnboarder.show(6);
						return;
					}
					
					break;
				case 11:
					if(!TwitchApi.isReady()) {
						pendingAction = descriptor;
						pendingIndex = dropIndex;
						IntegrationOnboarder.show(11);
						return;
					}
					
					break;
				case 15:
					if(!BridgeManager.hasBridges()) {
						pendingAction = descriptor;
						pendingIndex = dropIndex;
						IntegrationOnboarder.show(15);
						return;
					}
					
					break;
				case 19:
					if(!ActionSender.getInstance().isReady()) {
						pendingAction = descriptor;
						pendingIndex = dropIndex;
						IntegrationOnboarder.show(19);
						return;
					}
					
					break;
				case 20:
					if(!LightroomConnector.getInstance().isEnabled()) {
						pendingAction = descriptor;
						pendingIndex = dropIndex;
						IntegrationOnboarder.show(20);
						return;
						
					}
					
					break;
				
				}
				
				// Tables for button presses reject event descriptors. Event tables reject a
				// non-event as their first action, since every block there must start with an
				// event.
				if(mode==ActionContext.FOR_BUTTON_PRESSED && descriptor.isEvent()) {
					Platform.runLater(()->{
						Dialogs.showErrorNotification(Messages.getMessage("Actions.error_msg.cannot_add_this_type_of_action_title"), Messages.getMessage("Actions.error_msg.cannot_add_this_type_of_action_body"));							
					});
					
					return;
				}else if(mode==ActionContext.FOR_BUTTON_EVENT && !descriptor.isEvent() && actions.size()==0) {
					Platform.runLater(()->{
						Dialogs.showErrorNotification(Messages.getMessage("Actions.error_msg.cannot_add_action_without_event_title"), Messages.getMessage("Actions.error_msg.cannot_add_action_without_event_body"));
					});
					
					return;
				}
			
					
				instantiateAction(descriptor.getActionClass(), descriptor.getArgs(), descriptor.getParams(), dropIndex);
			
				// For if Statement blocks add an end
				if(descriptor.getActionClass() == IfStatementAction.class) {
					instantiateAction(LogicIfEndAction.class, descriptor.getArgs(), descriptor.getParams(), dropIndex+1);
				}else if(descriptor.getActionClass() == ExtendedIfStatement.class) {
					instantiateAction(LogicIfEndAction.class, descriptor.getArgs(), descriptor.getParams(), dropIndex+1);
				}else if(descriptor.getActionClass() == LogicEmptyAction.class) {
					instantiateAction(LogicElseAction.class, descriptor.getArgs(), descriptor.getParams(), dropIndex+1);
					instantiateAction(LogicIfEndAction.class, descriptor.getArgs(), descriptor.getParams(), dropIndex+2);	
				}else if(descriptor.getActionClass() == IfFileAction.class) {
					instantiateAction(EndFileIfAction.class, descriptor.getArgs(), descriptor.getParams(), dropIndex+1);			
				}else if(descriptor.getActionClass() == LogicRepeatAmountAction.class) {
					instantiateAction(LogicRepeatAmountEndAction.class, descriptor.getArgs(), descriptor.getParams(), dropIndex+1);			
				}
			}
		}
	}
		
	private void openEditWindow(Class<?> descriptionClass,Object[] parameters,ArrayList<Pair<String,Object>> params,int position){	
		// The window class must have a constructor taking (Stage, Object[]). The drop position is
		// appended as the last argument: arguments [a, b] with position 4 become [a, b, 4], and
		// null arguments become [4]. The window is modal to its owner. On failure, the message,
		// the exception text and the method name of each stack frame except the last are logged.
		try {
			Object[] extendedParameters;
			
			if (parameters == null) {
				parameters = new Object[] {};
			}
			
			extendedParameters = Arrays.copyOf(parameters, parameters.length + 1);
			extendedParameters[extendedParameters.length - 1] = position;
			
			Window owner = getOwnerWindow();
			
			Object instance = descriptionClass.getConstructor(Stage.class, Object[].class)
					.newInstance(owner, extendedParameters);
			
			Stage stage = ((Stage)instance);
			stage.initOwner(owner);
			stage.initModality(Modality.WINDOW_MODAL);
			stage.show();
			
		}catch(Exception e) {

			Logger.getInstance().logInfo("Edit Button",
					"Failed to create action edit window: " + e.getLocalizedMessage());

			Logger.getInstance().logInfo("Edit Button", "Failed to create action edit window: " + e.toString());

			StackTraceElement[] methodHistory = e.getStackTrace();

			Logger.getInstance().logInfo("Edit Button", "Method history:");
			for (int i = 0; i < methodHistory.length - 1; i++) {
				Logger.getInstance().logInfo("Edit Button", "[" + i + "] " + methodHistory[i].getMethodName());
			}														
		}	
	}	
		
	private Window getOwnerWindow() {
		return getScene().getWindow();
	}
	

	private void instantiateAction(Class<?> classz,Object[] parameters,ArrayList<Pair<String,Object>> params, int position) {
		// Requires a public no-argument constructor. Only the first parameter is interpreted, and
		// how depends on the action type. For StateChangeAction, the strings "-1" and "-2" select
		// a custom or plugin state instead of a state id. Any exception, including a wrong
		// parameter type, is logged and no action is added.
		try {		
			// An empty logic descriptor is created as an ExtendedIfStatement. addDescriptorAt also
			// adds the matching else and end.
			if(classz == LogicEmptyAction.class)classz = ExtendedIfStatement.class;				
		
			Action2 action = (Action2) classz.getConstructor().newInstance();
			
			// Set extracted data
			if(parameters != null && parameters.length>0) {
				// Set action parameters
				
				if(action instanceof OnStateChangeEvent) {
					((OnStateChangeEvent) action).setStateId((String) parameters[0]);
					
				}else if(action instanceof StateChangeAction) {
					if(((String)parameters[0]).equalsIgnoreCase("-1")) {
						((StateChangeAction) action).setCustomState();						
					}else if(((String)parameters[0]).equalsIgnoreCase("-2")){
						((StateChangeAction) action).setPluginState();		
					}else {
						((StateChangeAction) action).setStateId((String)parameters[0]);
					}
				}else if(action instanceof PluginAction) {
					
					ActionBuilder.populateAction((PluginAction)action, parameters, params);
				}else if(action instanceof PluginEventAction) {
					ActionBuilder.populatePluginAction((PluginEventAction)action, parameters);				
				}else if(action instanceof StartApplicationAction) {
					((StartApplicationAction)action).setRunType((Integer) parameters[0]);						
				}						
			}
			
			insertAction(action, position);
			
		}catch(Exception e) {
			Logger.getInstance().logError("Actions", "Could not add action: " + e.getLocalizedMessage());
		}		
	}
	
	public void insertAction( Action2 e, int position) {
		// -1 appends. Any other position is clamped to the list size, so oversized indices also
		// append.
		if(position == -1) {
			actions.add(e);
		}else {		
			actions.add(Math.min(position, actions.size()), e);
		}
		
		reloadItems();
	}
	
	// Events
	
	private ContextMenu buildContextMenu(Action2 item,int selectedIndex) {
		// Which entries appear depends on the clicked item, the selection and the paste buffer.
		// Each command acts on the current selection if there is one, and otherwise on the clicked
		// row's selectedIndex.
		ContextMenu contextMenu = new ContextMenu();
		contextMenu.getStyleClass().add("GenericContextMenu");
		contextMenu.setStyle(ThemeManager.getInstance().getPaletteDescription());
		
		if(item!=null) {
			
			MenuItem moveTop = new MenuItem();
			moveTop.setText(Messages.getMessage("ActionsMenu_move_to_top")); 
			// Each selected action is removed and reinserted at the next slot from the top.
			// Removing an index later in the list does not shift the slots already filled. For
			// ascending selection [2,4] of [A,B,C,D,E], the result is [C,E,A,B,D].
			moveTop.setOnAction(event->{
				// Move to top
				
				if(getSelectionModel().getSelectedIndices().size()>0) {
					int shuffles = 0;
				
					for(Integer index : getSelectionModel().getSelectedIndices()) {
						if(index < actions.size()) {
							Action2 desc = actions.remove(index.intValue());						
							actions.add(shuffles,desc);
							shuffles++;
						}
					}
					
				}else {
					Action2 desc = actions.remove(selectedIndex);
					actions.add(0,desc);					
				}
				
				reloadItems();
			});

			
			contextMenu.getItems().add(moveTop);
			
			MenuItem moveBottom = new MenuItem();
			moveBottom.setText(Messages.getMessage("ActionsMenu_move_to_bottom")); 
			// Removals shift the later indices, hence index − shuffles. Selection [1,3] of
			// [A,B,C,D,E] gives [A,C,E,B,D]. Indices past the list, such as the spacer row, are
			// skipped.
			moveBottom.setOnAction(event->{
				// Move to bottom
				
				if(getSelectionModel().getSelectedIndices().size()>0) {
					int shuffles = 0;
				
					for(Integer index : getSelectionModel().getSelectedIndices()) {
						if(index < actions.size()) {
							Action2 desc = actions.remove(index - shuffles);						
							actions.add(actions.size(),desc);
							shuffles++;
						}
					}
					
				}else {
					Action2 desc = actions.remove(selectedIndex);
					actions.add(actions.size(), desc);
				}
				
				reloadItems();
				
			});
						
			contextMenu.getItems().add(moveBottom);
			
			contextMenu.getItems().add(new SeparatorMenuItem());
			
			MenuItem copy = new MenuItem();
			copy.setText(Messages.getMessage("General_copy")); 
			copy.setOnAction(event->copyActions(item));
			
			contextMenu.getItems().add(copy);
		}
		
		
		
		// Paste
		if(MessageBuffer.getInstance().getMessages().size()>0) {
			MenuItem paste = new MenuItem();
			paste.setText(Messages.getMessage("ActionsMenu_paste_all_actions")); 
			paste.setOnAction(event->{
				pasteActionsAt(selectedIndex);
				reloadItems();
			});
			
			
			contextMenu.getItems().add(paste);
		}
		
		// Copy (duplicate)
		
		if(item!=null) {
			MenuItem copyAction = new MenuItem();
			copyAction.setText(Messages.getMessage("ActionsMenu_duplicate_all_actions"));
			// Each copy is inserted just before its original. shuffles accounts for the copies
			// already added. Selection [0,2] of [A,B,C] gives [A′,A,B,C′,C]. The size − shuffles
			// bound leaves out the spacer index.
			copyAction.setOnAction(event->{
				int shuffles = 0;
				
				if(getSelectionModel().getSelectedIndices().size()>0) {
					for(Integer index : getSelectionModel().getSelectedIndices()) {
						if(index < actions.size() - shuffles) {
							copyActionAt(actions.get(index+shuffles), index+shuffles);
							shuffles++;
						}
					}
					
				}else {
					copyActionAt(item, selectedIndex);					
				}
				
				reloadItems();
			});
					
					
			contextMenu.getItems().add(copyAction);
		}
		
		
		if(item!=null || getSelectionModel().getSelectedIndices().size()>0) {		
			
			contextMenu.getItems().add(new SeparatorMenuItem());
			
			MenuItem enableAction = new MenuItem();
			enableAction.setText(Messages.getMessage("ActionsMenu_enable_all_selected_actions"));
		
			enableAction.setOnAction(event->{
				
				// The index bound skips the spacer row, which has no action behind it.
				if(getSelectionModel().getSelectedIndices().size()>0) {
					
					for(Integer index : getSelectionModel().getSelectedIndices()) {
						if(index < actions.size()) {
							actions.get(index).setEnabled(true);
						}
					}
					
				}else {
					actions.get(selectedIndex).setEnabled(true);

				}
				
				reloadItems();
			});			
					
			contextMenu.getItems().add(enableAction);
			
			// Disable
			
			MenuItem disableAction = new MenuItem();
			disableAction.setText(Messages.getMessage("ActionsMenu_disable_all_selected_actions"));
			
			disableAction.setOnAction(event->{
			
				// Mirrors the enable entry, with false.
				if(getSelectionModel().getSelectedIndices().size()>0) {					

					for(Integer index : getSelectionModel().getSelectedIndices()) {
						if(index < actions.size()) {
							actions.get(index).setEnabled(false);
						}
											
					}
					
				}else {
					actions.get(selectedIndex).setEnabled(false);
				}
				
				reloadItems();
			});	
			
			contextMenu.getItems().add(disableAction);
		}
	
					

		// Delete all selected actions
		
		if(contextMenu.getItems().size()>0)contextMenu.getItems().add(new SeparatorMenuItem());
		
		// The label names either the whole selection or the single clicked row. Deletion runs only
		// after the user confirms.
		if(item!=null || getSelectionModel().getSelectedIndices().size()>0) {
			MenuItem deleteItem = new MenuItem();
			
			if(getSelectionModel().getSelectedIndices().size()>0) {
				deleteItem.setText(Messages.getMessage("ActionsMenu_remove_all_actions"));
			}else {
				deleteItem.setText(Messages.getMessage("ActionsMenu_delete_action"));
			}
			
			deleteItem.getStyleClass().add("menuItemRedHover");
			
			deleteItem.setOnAction(event->{
				// delete item from table view
				if(Dialogs.confirm(Messages.getMessage("MainFrame.really_want_to_delete_all_selected_actions"))) {
					
					int deletes = 0;
					
					if(getSelectionModel().getSelectedIndices().size()>0) {
						for(Integer index : getSelectionModel().getSelectedIndices()) {
							// Ascending indices shift down by one for each earlier removal, hence
							// index − deletes.
							if(index-deletes < actions.size()) {
								actions.remove(index-deletes);
								deletes++;
							}
						}
										
					}else {
						// Delete the intended item
						actions.remove(selectedIndex);
					}
					
					reloadItems();
				}						
			});				
			
			contextMenu.getItems().add(deleteItem);
		}
		

		// Delete all actions
		
		if(actions.size()>0) {
			// "Delete all" is offered only when nothing is selected and the list is not empty. It
			// clears the list after confirmation.
			if(getSelectionModel().getSelectedIndices().size()<1) {
				MenuItem delAll = new MenuItem();
				delAll.setText(Messages.getMessage("ActionsMenu_delete_all_action")); 
				delAll.getStyleClass().add("menuItemRedHover");
						
				delAll.setOnAction(event->{
					if(Dialogs.confirm(Messages.getMessage("MainFrame.really_want_to_delete_all_actions"))) {									
						actions.clear();
						reloadItems();
					}															
			});
					
				contextMenu.getItems().add(delAll);
			}
		}
		
		
		return contextMenu;
	}
	
	private void copyActionAt(Action2 action, int index) {
		// The copy is made by a JSON round trip through ActionFactory, which gives an independent
		// action. It is inserted before the original, without a reload.
		Action2 copy = ActionFactory.createAction(action.toJsonString());
		
		if(copy instanceof ChangeButtonVisualsAction) {
			((ChangeButtonVisualsAction)copy).recreateIconImage();
		}
		
		actions.add(index,copy);
	}
	
	public ArrayList<Action2> getActions() {
		// Returns the live working list, so changes made through it show up only after
		// reloadItems. When the list is null, a fresh empty list is returned and not stored.
		if(actions == null)return new ArrayList<Action2>();
		
		return actions;
	}
	
	public int[] getVisibleRange() {
		
		// Get visible indices
		TableViewSkin<?> tvs = ((TableViewSkin<?>)getSkin());
		
		if(tvs == null)return new int[2];
		
		// Takes the VirtualFlow as the skin's second child, so this depends on the skin's child
		// order. Without a skin, the result is {0, 0}.
		VirtualFlow<?> vf = (VirtualFlow<?>)tvs.getChildren().get(1);	
		
		int firstIndex=0;
		int lastIndex=0;
		
		if(vf != null && vf.getFirstVisibleCell() != null && vf.getLastVisibleCell() != null) {
			firstIndex = vf.getFirstVisibleCell().getIndex();
			
			// Visible cells can extend past the items. Both ends are clamped to the last item
			// index.
			if(firstIndex >= getItems().size()) {
				firstIndex = getItems().size() - 1;
			}

			lastIndex = vf.getLastVisibleCell().getIndex();
			
			if(lastIndex >= getItems().size()) {
				lastIndex = getItems().size() - 1;
			}
		}
			
		return new int[] {
			firstIndex,
			lastIndex
		};
	}
		
	public void applyStyles(Node node) {
		
		if(node instanceof Pane) {
			for(Node child : ((Pane)node).getChildren()) {
				applyStyles(child);
			}	
			
			if(node instanceof InlineTextArea) {
				((InlineTextArea)node).updateSize();
			}
					
			((Pane)node).applyCss();					
		
			((Pane)node).layout();
		}else if(node instanceof Control) {
			// Enable the editing controls
			if (node instanceof TextArea) {
				((TextArea) node).setDisable(false);
			}else if(node instanceof ComboBox<?>) {
				((ComboBox<?>)node).setDisable(false);
			}
			
			if(node instanceof TextArea) {
				ThreadUtils.fixTextAreaStyle(((TextArea)node));
			}
			
			((Control)node).applyCss();

			((Control)node).layout();
		}else if(node instanceof ImageView) {
			((ImageView)node).applyCss();
		}else {
			node.applyCss();
		}

	}
	
	public WritableImage snapshotAction(Action2 action,int index,Action2 previous,Action2 next,ArrayList<SortState> extras) {
		// Create temporary parent
		VBox root = new VBox();
		root.getStylesheets().add("frames.css");
		root.getStylesheets().add("/resources/colorpicker.css");
		
		HBox row = createActionRow(action, index, previous, next, extras,false);
		
		root.getChildren().add(row);
		
		// Init preferred size	
		Scene scene = new Scene(root, 2000, 2000);		
		applyStyles(root);
		
		// Determine width
		double width = 0;
		
		for(Node n : row.getChildren()) {
			if(n instanceof Pane) {
				width+=((Pane)n).getWidth();
			}
		}
		
		root.getChildren().clear();
					
		VBox real = new VBox();
		real.getStylesheets().add("frames.css");
		real.getStylesheets().add("/resources/colorpicker.css");
		
		real.getChildren().add(row);
		
		scene = new Scene(real, width, row.getHeight());		
		applyStyles(real);
		
		SnapshotParameters params = new SnapshotParameters();
		
		params.setFill(Color.web("#2a2a2a"));
		params.setTransform(Transform.scale(4, 4));
				
		return row.snapshot(params, null);
	}
	
	public WritableImage snapshotAll(boolean highQuality) {
		
		ArrayList<WritableImage> snapshots = new ArrayList<WritableImage>();
		
		// Generate snapshots
		for(int i = 0;i < getItems().size();i++) {
		
			Action2 action = getItems().get(i);
			
			Action2 next = null;
			Action2 before = null;
			
			if(getItems().size() > i+1) {
				next = getItems().get(i+1);
			}
			
			if(i > 0) {
				before = getItems().get(i-1);
			}
			
			snapshots.add(snapshotAction(action, i, before, next,rowExtras));									
		}		
			
		double y=0;
		
		double width = 0;

		for(WritableImage s : snapshots) {
			y+=s.getHeight();
			
			width = Math.max(width, s.getWidth());
		}
		
		// Add margin
		width+=40;
		
		// Draw images
		SnapshotParameters params = new SnapshotParameters();
		params.setFill(Color.web("#2a2a2a"));
		
		int x=0;
		
		Canvas canvas = new Canvas(width, y);
		
		GraphicsContext g = canvas.getGraphicsContext2D();
		g.setFill(Color.web("#2a2a2a"));
		g.fillRect(0, 0, width, y);
		
		g.setFill(Color.web("#ffffff"));
		g.setFont(new Font("Roboto",32));
		
		y=0;
		for(WritableImage s : snapshots) {		
			g.drawImage(s,0,y);
			
			y+=s.getHeight();
		}
		
		try {
			if(highQuality)return renderImage(snapshots,width,y);
			
			params.setTransform(Transform.scale(0.25, 0.25));
		
			return canvas.snapshot(params, null);
		}catch(Exception e) {
			// Fall back to writing the pixels directly when the image can't be rasterized
			if(e.getMessage().contains("Unrecognized image loader")) {
				return renderImage(snapshots,width,y);
			}
			
			Logger.getInstance().logError("Image SnapShot", "Failed to create snapshot from tableview: "+e.getMessage());
			e.printStackTrace();
			
			return null;
		}
			
	}
	
	private WritableImage renderImage(ArrayList<WritableImage> snapshots,double width,double y) {
		// The integer is the same opaque #2a2a2a used for the canvas fill. Snapshots are copied at
		// x = 40, stacked top to bottom, and the float sizes are truncated to whole pixels.
		WritableImage writableImage = new WritableImage((int)width, (int)y);
		PixelWriter pixelWriter = writableImage.getPixelWriter();

		// Background color
		int bgColor = (255 << 24) | (42 << 16) | (42 << 8) | 0x2a;

		// Set the background
		int[] pixels = new int[(int)width * (int)y];
		Arrays.fill(pixels, bgColor);
		pixelWriter.setPixels(0, 0, (int)width, (int)y, PixelFormat.getIntArgbInstance(), pixels, 0, (int)width);

		// Write the snapshots
		y=0;
		
		for (WritableImage snapshot : snapshots) {
			writableImage.getPixelWriter().setPixels(40, (int)y, (int) snapshot.getWidth(), (int) snapshot.getHeight(),
					snapshot.getPixelReader(), 0, 0);
		
			y+=snapshot.getHeight();
		}
		return writableImage;
	}


	public void sortActions() { 
		// Only reorders the working list. The caller must reload for the change to show.
		ActionLayout.pairBlocks(actions);
	}
	
	// Key handling
	public boolean clearSelection2() {
		// Clears immediately and reports whether anything was selected, unlike the deferred
		// clearSelectionIfAny.
		if(getSelectionModel().getSelectedItems().size()>0) {					
			getSelectionModel().clearSelection();
			
			return true;
		}
		
		return false;
	}
	
	public boolean hasSelection() {
		if(getSelectionModel().getSelectedItems().size()>0) {					
			return true;
		}
		
		return false;
	}

	public void removeSelected() {
		// Ascending indices shift by one for each earlier removal, hence index − deletes. A failed
		// removal, such as the spacer index, is skipped, and the counter still advances.
		int deletes = 0;
		
		if(getSelectionModel().getSelectedIndices().size()>0) {
			for(Integer index : getSelectionModel().getSelectedIndices()) {
				try {
					actions.remove(index-deletes);
				}catch(Exception e) {
					
				}
				deletes++;
			}						
		}
		
		reloadItems();
	}

	public void flushPendingAction() {
		// Replays the parked descriptor at its saved index, then clears both fields.
		if(pendingAction != null) {
			addDescriptorAt(pendingAction, pendingIndex);		
			
			pendingAction = null;
			pendingIndex = 0;
		}				
	}

	public void replaceInActions(String oldValue,String newValue) {
		// Reloads only when EntryUpdater reports that it changed at least one action.
		if(EntryUpdater.updateAll(actions, oldValue, newValue)) {
			reloadItems();
		}
	}
}
