/*
 * Provides the editor window for either a global event or a flow, chosen by the ActionContext
 * passed in, which decides whether the event, cooldown and queue-lane controls and the cooldown
 * tab exist. The constructor builds the title bar, the left action panel and the center pane in
 * that order. It then fills the name, fields and action tables from the edited item, or sets
 * defaults for a new one. Save checks and parses the fields and hands them to the ResultListener.
 * Every close path unregisters the stage from the shared event bus, whose Binding and RedrawEvent
 * posts re-sort or reload the table on the selected tab. takeSnapshot assembles an image card of
 * the settings, the event setup and the actions.
 */
package app.frames;

import app.action.handlers.CommentAction;
import app.action.handlers.KeepIconAsFileAction;
import app.keyboard.KeyEntry;
import app.action.input.HoldKeyPressAction;
import app.action.input.HoldKeyPressEndAction;
import app.obs.event.AutoUpdateEvent;
import app.obs.event.OnStateChangeEvent;
import app.obs.event.StateChangeAction;
import app.actions.ExecuteTemplateAction;
import app.actions.ExtendedIfStatement;
import app.actions.IfStatementAction;
import app.actions.LogicElseAction;
import app.actions.LogicEmptyAction;
import app.actions.LogicIfEndAction;
import app.actions.LogicRepeatAmountAction;
import app.actions.LogicRepeatAmountEndAction;
import app.actions2.StartApplicationAction;
import app.action.writetofile.EndFileIfAction;
import app.action.writetofile.IfFileAction;
import app.core.actions.Action;
import app.core.actions.Action2;
import app.core.actions.ActionPanel;
import app.core.actions.ActionRepository;
import app.core.actions.ActionTable;
import app.core.model.flags.Binding;
import app.core.actions.editor.events.RedrawEvent;
import app.core.context.ActionContext;
import app.core.dialogs.Dialogs;
import app.core.log.Logger;
import app.core.model4.SortState;
import app.core.theme.ThemeManager;
import app.core.ui.StyledTextField;
import app.core.utilities.CardBuilder;
import app.core.utilities.MessageBuffer;
import app.flow.browser.Flow;
import app.flow.browser.FlowManager;
import app.event.GlobalEvent;
import app.main.MainStage;
import app.obs.conditions.ObsCpuEvent;
import app.obs.conditions.ObsSourceOutputToIcon;
import app.plugin.PluginAction;
import app.plugin.PluginEventAction;
import app.core.actions.ActionBuilder;
import app.util.OsUtils;
import app.util.EventBusHolder;
import app.util.Settings;
import app.util.StageControls;
import app.util.StageResizeSupport;
import app.util.ThreadUtils;

import com.google.common.eventbus.Subscribe;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;
import javafx.util.Pair;

@SuppressWarnings("unchecked")
public class FlowEditorStage extends MovableStage {
	
	/**
	 * Used as the initial size and as the lower bound for a stored size. Both are also passed to
	 * StageResizeSupport with Double.MAX_VALUE for the other two bounds. Being public, static and
	 * non-final, they can be changed from outside.
	 */
	public static double DEFAULT_WIDTH = 1142;
	public static double DEFAULT_HEIGHT = 667;
	
	private Scene scene;
	private BorderPane mainPane;
	/**
	 * Save goes ahead only while this is false. Both the cancel and the save handler set it back
	 * to false when they finish, but a save that fails validation returns before that reset.
	 */
	public AtomicBoolean saving = new AtomicBoolean(false);

	/**
	 * Any value other than FOR_FLOWS adds the event box, the cooldown and queue-lane controls, the
	 * actions box and the cooldown tab. The window title instead compares against
	 * FOR_GLOBAL_EVENT_RUNS.
	 */
	ActionContext editorType = ActionContext.FOR_GLOBAL_EVENT_RUNS;
	
	private StyledTextField nameField;
	private StyledTextField cooldownField;
	private ComboBox<String> queueLaneBox;
	
	/**
	 * The configured trigger-event instance sent to the callback on save. It is taken from an
	 * edited GlobalEvent, or replaced with a fresh instance by refreshEventSetup whenever the
	 * event type changes.
	 */
	private Action2 eventAction;
	private ComboBox<Action> eventBox;
	/**
	 * Holds a GlobalEvent or a Flow, or null for a new entry; isNew mirrors the null case.
	 */
	private Object editedItem = null;
	private boolean isNew = false;
	private Label titleLabel;
	/**
	 * refreshEventSetup replaces this box on each event selection. refreshActionsView clears and
	 * refills the current box instead of creating a new one.
	 */
	private VBox eventSetupBox = new VBox();
	
	private ActionPanel sidebar;
	private ActionTable mainActionList;
	private ActionTable cooldownActionList;
	
	private VBox actionsBox;
	
	private TabPane tabPane;
	
	private ResultListener callback = null;

	/**
	 * Tab index 0 is always the main list. Any other index maps to the cooldown list, which is
	 * only created outside FOR_FLOWS, so a flow editor with its single tab always gets the main
	 * list.
	 */
	protected ActionTable getSelectedActionList() {
		
		if (tabPane.getSelectionModel().getSelectedIndex() == 0) {
			return mainActionList;
		}else {
			return cooldownActionList;
		}
	}

	/**
	 * A null item means a new entry. The action lists, name, cooldown and queue lane are filled
	 * from an GlobalEvent or Flow. The stage registers on the event bus here; cleanup must run on every
	 * close path to unregister it.
	 */
	public FlowEditorStage(Object editedItem, ActionContext editorType, ResultListener callback) {
		
		// Set first. It is overridden further down by setSize with the stored or default size.
		setInitialSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);
		this.editorType = editorType;
		this.editedItem = editedItem;
		
		if (editedItem == null) {
			isNew = true;
		}
		
		this.callback = callback;
		// Registered before any controls exist. The cancel, save and title-bar exit handlers all
		// call cleanup, which unregisters the stage again.
		EventBusHolder.getBus().register(this);
		MessageBuffer.getInstance().clearObjects();
		
		this.initStyle(StageStyle.UNDECORATED);
		
		StackPane pane = new StackPane();
		
		StageControls.applyBaseStyle(pane, this);
		
		pane.getStylesheets().add("frames.css");
		pane.getStyleClass().add("baseStage");
		pane.getStylesheets().add("/resources/colorpicker.css");
		pane.setStyle(ThemeManager.getInstance().getPaletteDescription());
		
		mainPane = new BorderPane();
		
		mainPane.setBottom(createButtonBar());
		
		String title = Messages.getMessage("FlowEditor.Title_for_Events");
		if (this.editorType != ActionContext.FOR_GLOBAL_EVENT_RUNS) {
			title = Messages.getMessage("FlowEditor.Title_for_Flows");
		}
		
		BorderPane titleBar = createTitleBar(this, title);
		makeDraggable(titleBar);
		mainPane.setTop(titleBar);
		// The left panel must be built before the center pane, because createCenterPane binds its
		// content heights to the sidebar field set here.
		mainPane.setLeft(createLeftPanel());
		mainPane.setCenter(createCenterPane());
		
		// The stored height is capped to the usable screen height but then raised to
		// DEFAULT_HEIGHT if it is smaller. Width is only raised, never capped. Example: a stored
		// 1200 on a 1040-high screen gives 1040, and a stored 500 gives 667.
		double maxScreenHeight = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getHeight();
		
		double previousSizeX = Settings.getInstance().getDouble("FlowEditorWidth", DEFAULT_WIDTH);
		
		double previousSizeY = 
				Math.min(	
						Settings.getInstance().getDouble("FlowEditorHeight", DEFAULT_HEIGHT), 
						maxScreenHeight);

		if (previousSizeX < DEFAULT_WIDTH) {
			previousSizeX = DEFAULT_WIDTH;
		}
		if (previousSizeY < DEFAULT_HEIGHT) {
			previousSizeY = DEFAULT_HEIGHT;
		}
		this.setSize(previousSizeX,previousSizeY);
		
		pane.getChildren().add(mainPane);
		scene = new Scene(pane, previousSizeX, previousSizeY);
		scene.setFill(Color.valueOf("#1e1e1e"));
		
		setScene(scene);
		
		// The position is derived from the main stage's placement and the chosen size, so the size
		// has to be settled before this call.
		Point frameSettingPoint = ThreadUtils.computePosition(MainStage.instance, previousSizeX, previousSizeY);

		this.setX(frameSettingPoint.x);
		this.setY(frameSettingPoint.y);
		
		// Ctrl+M copies a snapshot to the clipboard and Ctrl+P writes one to a file. Other keys
		// are left to the handler added next.
		scene.setOnKeyPressed(new EventHandler<javafx.scene.input.KeyEvent>() {
			
			public void handle(javafx.scene.input.KeyEvent ev) {
				
				if (ev.getCode() == KeyCode.M) {
					
					if (ev.isControlDown()) {
						ev.consume();
						snapshotToClipboard();
					}
				}else if (ev.getCode() == KeyCode.P) {
					
					if (ev.isControlDown()) {
						ev.consume();
						snapshotToFile();
					}
				}
			}
		});
		scene.addEventHandler(javafx.scene.input.KeyEvent.KEY_PRESSED, new FlowEditorStageKeyHandler(this));
		
		StageResizeSupport.installResizeHandlers(
				this,
				DEFAULT_WIDTH,
				DEFAULT_HEIGHT,
				Double.MAX_VALUE,
				Double.MAX_VALUE
				);
		
		mainPane.setLeft(createLeftPanel());

		// An existing GlobalEvent fills both tables, the name, the cooldown in text form and the
		// queue lane, where -1 shows as not queued. A Flow only fills the main table and the name.
		if (editedItem != null) {
			
			if (editedItem instanceof GlobalEvent) {
				mainActionList.setActions(((GlobalEvent) editedItem).getActions());
				cooldownActionList.setActions(((GlobalEvent) editedItem).getCooldownActions());
				
				if (nameField != null) {
					nameField.setText(((GlobalEvent) editedItem).getName());
				}
				if (cooldownField != null) {
					cooldownField.setText(""+((GlobalEvent) editedItem).getCooldown());
				}
				
				if (queueLaneBox != null) {
					
					int qLane = ((GlobalEvent) editedItem).getExtraId();
					
					if (qLane == -1) {
						queueLaneBox.setValue("Not Queued");
					}else {
						queueLaneBox.setValue(""+qLane);
					}
				}

				// The matching uses toString, ignoring case, against the saved event text; if
				// several match, the last one wins. Setting the box value fires the selection
				// listener, which builds a fresh eventAction. The assignment after the loop must
				// therefore stay after it, or the saved event configuration would be replaced.
				for (Action a : getEventTypes()) {
					if (a.toString().equalsIgnoreCase(((GlobalEvent) editedItem).getCbeText())) {
						eventBox.setValue(a);
					}
				}
				
				eventAction = ((GlobalEvent) editedItem).getEventAction();
			}else if (editedItem instanceof Flow) {
				mainActionList.setActions(((Flow) editedItem).getFlowItems());
				if (nameField != null) {
					nameField.setText(((Flow) editedItem).getName());
				}
			}
		}else {
			if (editedItem instanceof GlobalEvent) {
				cooldownActionList.setActions(new ArrayList<Action2>());
			}

			// A new entry starts with an empty main list, a cooldown of "0" and no queue lane.
			mainActionList.setActions(new ArrayList<Action2>());
			
			if (queueLaneBox != null) {
				queueLaneBox.setValue("Not Queued");
			}
			
			if (cooldownField != null) {
				cooldownField.setText("0");
			}
		}
		
		// Queued on the FX thread, so the refresh runs after the constructor and the first layout
		// of the scene have finished.
		Platform.runLater(new FlowEditorStageRefreshTask(this));
		
		this.setTitle("Control Deck Flow Editor");
		
	};
	
	private HBox createButtonBar() {
		
		HBox hBox = new HBox();
		hBox.setAlignment(Pos.BOTTOM_RIGHT);
		
		Button cancelButton = new Button(Messages.getMessage("General_cancel"));
		cancelButton.setPrefWidth(2500);
		// Cancel notifies the listener, stores the window size, unregisters from the bus and
		// hides, in that order. No data is passed back.
		cancelButton.setOnAction(ev -> {
			if(callback != null) {
				callback.onCancel();
			}
			saveWindowSize();
			cleanup();
			hide();
			saving.set(false);
		});
		
		cancelButton.getStyleClass().add("tertiaryButton");
		
		Button saveButton = new Button(Messages.getMessage("General_save"));
		saveButton.setPrefWidth(2500);
		saveButton.getStyleClass().add("primaryButton");
		
		// Validation failures show a notification and return, leaving the window open. A blank or
		// whitespace-only name is rejected in every context. A duplicate name is checked only for
		// new flows, so renaming an existing flow to a taken name is not caught here.
		saveButton.setOnAction(ev -> {
			
			if (!saving.get()) {
				
				String title = "No Title...";
				
				if (this.nameField != null && this.nameField.getText() != null) {
					title = nameField.getText().trim();
				}
				
				if (ThreadUtils.isBlank(title)) {
					Dialogs.showErrorNotification(Messages.getMessage("Editor.title_you_forgot_something"), 
							"You did not specify a name. Please fill in a unique name."
							);
					return;
				}else if (this.editorType == ActionContext.FOR_FLOWS && isNew && FlowManager.getInstance().hasFlowNamed(title)) {
					Dialogs.showErrorNotification(Messages.getMessage("Editor.title_this_name_is_already_taken"), 
							Messages.getMessage("Editor.msg_flow_name_already_exists"));
					return;
				}
				
				// Text that is not a whole number falls back to 0: "250" gives 250, while "1.5" or
				// "abc" give 0. The flow editor has no cooldown field, so it always sends 0.
				long cooldown = 0;
				
				if (this.cooldownField != null && this.cooldownField.getText() != null) {
					
					try {
						cooldown = Long.parseLong(cooldownField.getText());
					}catch (NumberFormatException ex) {
						cooldown = 0;
					}
				}
				
				// A new entry gets a random id from 0 to 99998, and so does any item that is not a
				// GlobalEvent, including an existing Flow. An existing GlobalEvent keeps its id.
				int eventId = new Random().nextInt(99999);
				
				if (editedItem != null && editedItem instanceof GlobalEvent) {
					eventId = ((GlobalEvent) this.editedItem).getId();
				}
				
				Action eventType = null;
				
				if (this.eventBox != null) {
					eventType = this.eventBox.getValue();
				}
				// The not-queued entry or any unparsable text maps to -1; "3" maps to 3. Without a
				// queue box, as in the flow editor, the lane stays -1.
				int qLane = -1;
				if (queueLaneBox != null) {
					String v = queueLaneBox.getValue();
					if (v.equalsIgnoreCase("Not Queued")) {
						qLane = -1;
					}else {
						try {
							qLane = Integer.parseInt(v);
						}catch(Exception ex) {
							qLane = -1;
						}
					}
				}
				
				// The flow editor has no cooldown table, so an empty list is sent in its place.
				// eventType and eventAction may be null there.
				if(callback != null) {
					callback.onResult(
							eventId, title, this.eventAction,  
							this.mainActionList.getActions(), 
							(cooldownActionList != null) ? cooldownActionList.getActions() : new ArrayList<Action2>(), 
							eventType,cooldown, qLane
							);
				}
				
				// A successful save ends like cancel: the size is stored, the bus registration is
				// removed and the window is hidden.
				FlowEditorStage.this.saveWindowSize();
				FlowEditorStage.this.cleanup();
				FlowEditorStage.this.hide();

			}
			saving.set(false);
		});
		
		hBox.getChildren().add(cancelButton);
		hBox.getChildren().add(saveButton);
		
		
		HBox.setHgrow(cancelButton, Priority.ALWAYS);
		HBox.setHgrow(saveButton, Priority.ALWAYS);

		HBox.setMargin(cancelButton, new Insets(0,4,8,8));
		HBox.setMargin(saveButton, new Insets(0,8,8,4));

		return hBox;
	}
	
	/**
	 * On Mac the exit button and the title sit on the left and no maximize button is added.
	 * Elsewhere the title is on the left and the maximize and exit buttons are on the right.
	 */
	private BorderPane createTitleBar(FlowEditorStage flowEditorStage, String sTitle) {
		
		BorderPane titlePane = new BorderPane();
		titlePane.getStyleClass().add("generalTitleBar");
		Label titleLabel = new Label(sTitle.toUpperCase());
		titleLabel.getStyleClass().add("generalTitleBarText");
		
		HBox buttonsBox = new HBox(10);
		Button exitButton = new Button();
		exitButton.getStyleClass().add("exitButton");
		
		if(OsUtils.isMac()) {
			exitButton.getStyleClass().add("exitButtonMac");
		}else {
			exitButton.getStyleClass().add("exitButtonWin");
		}
		// The title-bar exit unregisters and hides without calling the listener and without
		// storing the window size.
		exitButton.setOnAction(new EventHandler<ActionEvent>() {
			
			@Override
			public void handle(ActionEvent event) {
				FlowEditorStage.this.cleanup();
				flowEditorStage.hide();
				
			}
		});
		
		Button maxButton = new Button();
		maxButton.getStyleClass().add("maxButton");
		maxButton.setOnAction(new EventHandler<ActionEvent>() {
			
			@Override
			public void handle(ActionEvent event) {
				flowEditorStage.toggleMaximized();
			}
		});
		
		if(OsUtils.isMac()) {
			HBox windowsButtonBox = new HBox(10);
			windowsButtonBox.getChildren().add(exitButton);
			
			windowsButtonBox.getChildren().add(titleLabel);
			titlePane.setLeft(windowsButtonBox);
			titlePane.setRight(buttonsBox);
		}else {
			buttonsBox.getChildren().add(maxButton);
			buttonsBox.getChildren().add(exitButton);
			titlePane.setRight(buttonsBox);
			titlePane.setLeft(titleLabel);
		}
		

		return titlePane;
	}
	

	/**
	 * Must run before the stage is dropped so the bus stops delivering events to it. Only the
	 * fields are nulled; the stage keeps the Scene it was given via setScene.
	 */
	public void cleanup() {
		EventBusHolder.getBus().unregister(this);
		
		mainPane = null;
		scene = null;
	}	
	
	
	/**
	 * Skipped while maximized, so the stored values stay at the last non-maximized size.
	 */
	public void saveWindowSize() {
		if (isMaximized()) {
			return;
		}
		double width = this.getWidth();
		double height = this.getHeight();

		Settings.getInstance().saveDouble("FlowEditorWidth", width);
		Settings.getInstance().saveDouble("FlowEditorHeight", height);
	}
	
	
	/**
	 * Replaces the sidebar field with a new ActionPanel built from the context's ordinal, and
	 * wires it through a listener back to this stage.
	 */
	private VBox createLeftPanel() {

		VBox sideBar = new VBox(16);
		sideBar.prefHeight(Double.MAX_VALUE);
		sideBar.setPadding(new Insets(16,0,16,16));
		
		sidebar = new ActionPanel(editorType.ordinal(), 1, this, new FlowEditorStageActionPanelListener(this));
		
		sideBar.getChildren().add(sidebar);
		
		return sideBar;
	}
	
	/**
	 * Uses the same tab-index rule as getSelectedActionList: index 0 goes to the main table,
	 * anything else to the cooldown table.
	 */
	protected void addToActiveList(Action action) {
		
		if (tabPane.getSelectionModel().getSelectedIndex() == 0) {
			mainActionList.addDescriptor(action);
		}else {
			cooldownActionList.addDescriptor(action);
		}
	}

	/**
	 * Builds the header, the name row, the event-only rows when not FOR_FLOWS, and the tab pane
	 * holding one ActionTable per tab.
	 */
	private Pane createCenterPane() {
		VBox vBox = new VBox(16);

		vBox.prefHeight(Double.MAX_VALUE);
		vBox.setPadding(new Insets(16));
		
		BorderPane content = new BorderPane();
		content.setStyle("-fx-background-color: #2a2a2a;-fx-background-radius: 10px;");

		VBox toolbarBox = new VBox();
		HBox nameBarBox = new HBox();
		
		String editingStr = Messages.getMessage("FlowEditorStage.title_flow_template_settings");
		if (this.editorType != ActionContext.FOR_FLOWS) {
			editingStr = Messages.getMessage("FlowEditorStage.title_global_event_settings");
		}
		titleLabel = new Label(editingStr);
		titleLabel.getStyleClass().add("MainScreenTitleText");
		
		nameBarBox.getChildren().add(titleLabel);
		HBox.setMargin(titleLabel, new Insets(10,0,10,0));

		toolbarBox.getChildren().add(nameBarBox);
		
		Button snapToClipboard = new Button("");
		snapToClipboard.getStyleClass().add("btnSnapshotToClipboard");
		snapToClipboard.setTooltip(new Tooltip(Messages.getMessage("Snapshot.to_clipboard")));
		snapToClipboard.setOnAction(ev -> {
			
			snapshotToClipboard();
		});
		
		nameBarBox.getChildren().add(snapToClipboard);
		
		Button snapToFile = new Button("");
		snapToFile.getStyleClass().add("btnSnapshotToFile");
		snapToFile.setTooltip(new Tooltip(Messages.getMessage("Snapshot.to_file")));
		snapToFile.setOnAction(ev -> {

			snapshotToFile();
		});
		
		nameBarBox.getChildren().add(snapToFile);
		
		HBox.setMargin(snapToClipboard, new Insets(20,0,0,40));
		HBox.setMargin(snapToFile, new Insets(20,0,0,0));

		HBox nBox = new HBox();
		nBox.setStyle("-fx-padding: 10 10 10 10");
		
		Label nameLabel = new Label(Messages.getMessage("FlowEditorStage.label_name"));
		nameLabel.setStyle("-fx-text-fill: white;");
		StageControls.setControlWidth(nameLabel, 150);
		HBox.setMargin(nameLabel, new Insets(4,20,0,10));
		
		nameField = new StyledTextField();
		StageControls.setControlWidth(nameField, 300);
		
		nBox.getChildren().addAll(nameLabel,nameField);
		
		toolbarBox.getChildren().add(nBox);
		
		if (this.editorType != ActionContext.FOR_FLOWS) {
			
			HBox triggerEventBox = new HBox();
			triggerEventBox.setStyle("-fx-padding: 0 10 10 10");
			
			Label triggerLabel = new Label(Messages.getMessage("FlowEditorStage.label_event"));
			triggerLabel.setStyle("-fx-text-fill: white;");
			StageControls.setControlWidth(triggerLabel, 150);
			HBox.setMargin(triggerLabel, new Insets(4,20,0,10));
			
			eventBox = new ComboBox<>();
			eventBox.getStyleClass().add("StandardComboBox");
			
			// Event types in category 999 are left out of the box, although the constructor's
			// matching loop still considers them.
			for (Action action : getEventTypes()) {
				
				if(action.getCategory() != 999) {
					eventBox.getItems().add(action);
				}

			}
			
			// Each selection change rebuilds the event-setup row with a new event instance,
			// discarding the previous configuration.
			eventBox.getSelectionModel().selectedItemProperty().addListener((o,oldValue,newValue)->{
				refreshEventSetup(newValue);
			});

			triggerEventBox.getChildren().addAll(triggerLabel,eventBox);
			
			toolbarBox.getChildren().add(triggerEventBox);
			
			HBox cooldownBox = new HBox();
			cooldownBox.setStyle("-fx-padding: 0 10 10 10");
			
			Label cdLabel = new Label(Messages.getMessage("FlowEditorStage.label_cooldown_time"));
			cdLabel.setStyle("-fx-text-fill: white;");
			StageControls.setControlWidth(cdLabel, 150);
			HBox.setMargin(cdLabel, new Insets(4,20,0,10));
			
			cooldownField = new StyledTextField();
			
			Label msLabel = new Label(Messages.getMessage("FlowEditorStage.label_cooldown_time_postfix_milliseconds"));
			msLabel.setStyle("-fx-text-fill: white;");
			HBox.setMargin(msLabel, new Insets(4,0,0,10));
			
			cooldownBox.getChildren().addAll(cdLabel,cooldownField,msLabel);
			
			toolbarBox.getChildren().add(cooldownBox);
			
			HBox queueBox = new HBox();
			queueBox.setStyle("-fx-padding: 0 10 10 10");
			Label lblQueueBox = new Label(Messages.getMessage("FlowEditorStage.label_queue_lane"));
			lblQueueBox.setStyle("-fx-text-fill: white;");
			StageControls.setControlWidth(lblQueueBox, 150);
			HBox.setMargin(lblQueueBox, new Insets(4,20,0,10));
			
			// The box offers the not-queued label followed by "0" to "11", 13 entries in all.
			this.queueLaneBox = new ComboBox<>();
			this.queueLaneBox.getStyleClass().add("StandardComboBox");
			this.queueLaneBox.getItems().add(Messages.getMessage("FlowEditorStage.option_not_queued"));
			StageControls.setControlWidth(this.queueLaneBox, 150);
			
			for (int i = 0 ; i < 12;i++) {
				this.queueLaneBox.getItems().add(""+i);
			}
			
			queueBox.getChildren().addAll(lblQueueBox, this.queueLaneBox);
			
			// Assumes editedItem is an GlobalEvent whenever this section is built for an existing item;
			// a Flow here would fail the cast.
			if (editedItem != null) {
				int qLane = ((GlobalEvent) editedItem).getExtraId();
				if (qLane == -1) {
					queueLaneBox.setValue(Messages.getMessage("FlowEditorStage.option_not_queued"));
				}else {
					queueLaneBox.setValue(""+qLane);
				}
			}
			
			toolbarBox.getChildren().add(queueBox);

			// Created only for event editors. refreshActionsView returns early and takeSnapshot
			// skips the event-setup section when this is null.
			actionsBox = new VBox();

			toolbarBox.getChildren().add(actionsBox);
		}
		
		content.setTop(toolbarBox);
		
		VBox contentBox = new VBox(10);
		contentBox.setPrefHeight(9999);
		contentBox.setPadding(new Insets(30,10,10,10));
		
		tabPane = new TabPane();

		Tab mainTab = new Tab(Messages.getMessage("General.on_trigger"));
		mainTab.setClosable(false);
		// Switching to a tab re-sorts and reloads its table, so changes made while another tab was
		// showing are picked up.
		mainTab.setOnSelectionChanged(new EventHandler<Event>() {
			
			@Override
			public void handle(Event event) {
				
			    if (mainTab.isSelected()) {
			    	mainActionList.sortActions();
			    	mainActionList.reloadItems();
			    }
			}
		});
		
		mainActionList = new ActionTable(this.editorType);
		mainTab.setContent(mainActionList);
		
		tabPane.getTabs().add(mainTab);
		
		if (this.editorType != ActionContext.FOR_FLOWS) {
			Tab cooldownTab = new Tab(Messages.getMessage("Events.on_cooldown"));
			cooldownTab.setClosable(false);
			
			cooldownTab.setOnSelectionChanged(new EventHandler<Event>() {
				
				@Override
				public void handle(Event event) {
					
				    if (cooldownTab.isSelected()) {
				    	cooldownActionList.sortActions();
				    	cooldownActionList.reloadItems();
				    }
				}
			});
			
			cooldownActionList = new ActionTable(this.editorType);
			
			cooldownTab.setContent(cooldownActionList);
			tabPane.getTabs().add(cooldownTab);
		}
		
		tabPane.setPrefHeight(8000);
		tabPane.getStyleClass().add("FlowEditTabPane");
		tabPane.setStyle(ThemeManager.getInstance().getPaletteDescription());
		contentBox.getChildren().add(tabPane);
		VBox.setVgrow(tabPane, Priority.ALWAYS);
		content.setCenter(contentBox);

		// All three heights follow the sidebar, which must already exist when this runs; it is set
		// by createLeftPanel.
		content.prefHeightProperty().bind(sidebar.prefHeightProperty());
		content.maxHeightProperty().bind(sidebar.maxHeightProperty());
		content.minHeightProperty().bind(sidebar.minHeightProperty());

		vBox.getChildren().add(content);
		
		return vBox;
	}

	/**
	 * The chosen entry is turned into a real event instance through createAction, and its editable
	 * row is shown inside a new eventSetupBox under actionsBox.
	 */
	private void refreshEventSetup(Action action) {
		actionsBox.getChildren().clear();
		eventAction = createAction(action.getActionClass(), action.getArgs(), action.getParams());
		eventSetupBox = new VBox();
		eventSetupBox.getChildren().add(mainActionList.createActionRow(eventAction, 0, null, null,null, false));
		actionsBox.getChildren().add(eventSetupBox);
		VBox.setMargin(eventSetupBox, new Insets(10,0,0,20));
	}

	/**
	 * Redraws the row of the current eventAction without creating a new instance, so settings
	 * already made on it are kept. Without an eventAction the box is left empty.
	 */
	private void refreshActionsView() {
		
		if (actionsBox == null) {
			return;
		}
		
		actionsBox.getChildren().clear();

		eventSetupBox.getChildren().clear();
		
		if(this.eventAction != null) {

			eventSetupBox.getChildren().add(mainActionList.createActionRow(this.eventAction, 0, null, null,null, false));
		}
		actionsBox.getChildren().add(eventSetupBox);
		VBox.setMargin(eventSetupBox, new Insets(10,0,0,20));
		
	}

	/**
	 * Each of these three methods delegates to a handler object, calling it with a null event.
	 */
	void snapshotToClipboard() {
		new FlowEditorStageSnapshotToClipboardHandler(this).handle(null);
	}

	void snapshotToFile() {
		new FlowEditorStageSnapshotToFileHandler(this).handle(null);
	}

	void toggleMaximized() {
		new FlowEditorStageMaximizeHandler(this, this).handle(null);
	}

	/**
	 * Card order: the banner, the name and, for events, the event, cooldown and queue lane, then
	 * the closing banner. Next come the event setup when actionsBox exists, the "Flow" title with
	 * an image of all main actions, and finally the flows referenced through ExecuteTemplateAction
	 * rows.
	 */
	final WritableImage takeSnapshot() {
		
		SnapshotParameters snapshotParameters = new SnapshotParameters();
		snapshotParameters.setFill(Color.web("#2a2a2a"));
		
		javafx.scene.image.Image img = new javafx.scene.image.Image(this.getClass().getResourceAsStream("/resources/snapshot_banner_generic.png"));
		javafx.scene.image.Image imgClose = new javafx.scene.image.Image(this.getClass().getResourceAsStream("/resources/snapshot_banner_close_generic_.png"));
		
		WritableImage wImg = mainActionList.snapshotAll(true);
		CardBuilder builder = new CardBuilder().addImage(img);
		builder.addKeyValue("Name:", nameField.getText());

		if (editorType != ActionContext.FOR_FLOWS) {
			
			String eventName = "";
			if (eventBox.getValue() != null) {
				eventName = eventBox.getValue().toString();
			}
			
			builder.addKeyValue("Event:", eventName);
			builder.addKeyValue("Cooldown time:", cooldownField.getText()+"ms");
			builder.addKeyValue("Queue Lane:", queueLaneBox.getValue());

		}
		
		builder.addImageResizing(imgClose, false);
		
		if (this.actionsBox != null) {
			WritableImage imgTree = this.actionsBox.snapshot(snapshotParameters, null);
			builder.addTitle("Event setup");
			builder.addWritableImage(imgTree);
			builder.addSpacer(35);
		}
		
		builder.addTitle("Flow");
		builder.addWritableImageAt(wImg,10,0);
		
		
		// Each ExecuteTemplateAction adds its flow and then lets that flow append the flows it
		// references, so the same flow can appear several times.
		ArrayList<Flow> flowsToDraw = new ArrayList<Flow>();
		
		for (Action2 a : mainActionList.getActions()) {
			
			if (a instanceof ExecuteTemplateAction) {
				// A referenced flow id that no longer resolves is skipped.
				Flow f = FlowManager.getInstance().findFlowById(((ExecuteTemplateAction) a).getFlowId());
				if (f != null) {
					flowsToDraw.add(f);
					f.addReferencedFlows(flowsToDraw);
				}
			}
		}
		
		
		if(flowsToDraw.size() > 0) {
			
			builder.addTitle("Flows");
		}
	
		// Flows are drawn once per id: a repeat found later in flowsToDraw is skipped.
		ArrayList<Integer> flowsAdded = new ArrayList<Integer>();
		
		for (Flow flow : flowsToDraw) {
			
			if(flowsAdded.contains(flow.getId())) {
				continue;
			}
			flowsAdded.add(flow.getId());
			builder.addHeader(flow.getName());
			
			layoutActions(flow.getFlowItems(),-1);

			
			// For each flow item an image of an empty VBox is added at x offset 20.
			for (int i = 0; i < flow.getFlowItems().size() ; i++){
				
				
				VBox emptyDescriptor = new VBox();
				
				WritableImage wIA = CardBuilder.snapshotPane(emptyDescriptor);
				builder.addWritableImageAt(wIA, 20 , 0);
				
			}
		}
		return builder.render();
		
	}
	
	final void updateActions() {
		refresh();
	}
	
	/**
	 * Redraws the event setup and reloads both tables; the cooldown table is skipped in the flow
	 * editor, where it is null.
	 */
	public void refresh() {
		refreshActionsView();
		mainActionList.reloadItems();
		
		if (cooldownActionList != null) {
			cooldownActionList.reloadItems();
		}
		
	}

	/**
	 * Computes one SortState per child: nesting level as level, a copy-free shared indent
	 * list as theme ids, and markers as block marker. Openers record the level before increasing
	 * it, closers decrease first, so a block's start and end rows sit on the same level. Example:
	 * If, Log, End gives levels 0, 1, 0.
	 */
	private ArrayList<SortState> layoutActions(ArrayList<Action2> children, int incomingStartLevel) {
		
		int ifLevel = 0;

		ArrayList<SortState> sortStates = new ArrayList<SortState>();
		
		for (int i = 0 ; i < children.size(); i++) {
			sortStates.add(new SortState());
		}

		// IfLevel decides what level we are at...
		ArrayList<Integer> columns = new ArrayList<Integer>();
		
		// Openers record the current level and push an indent value: 0 for if, extended if and
		// repeat; 6 for a file-if; 4 for a key hold. Closers pop one indent value. The same list
		// object is handed to each SortState through setThemeIds.
		for (int i = 0 ; i < children.size() ; i++) {
			
			if (children.get(i) instanceof IfStatementAction) {
				
				sortStates.get(i).setLevel(ifLevel);
				sortStates.get(i).setThemeIds(columns);
				
				ifLevel++;
				columns.add(0);
				
				sortStates.get(i).setPlainRow(false);
				continue;
			
			}else if (children.get(i) instanceof ExtendedIfStatement) {
				
				sortStates.get(i).setLevel(ifLevel);
				sortStates.get(i).setThemeIds(columns);
				
				ifLevel++;
				columns.add(0);
				
				sortStates.get(i).setPlainRow(false);
				continue;
			
			} else if (children.get(i) instanceof IfFileAction) {

				sortStates.get(i).setLevel(ifLevel);
				sortStates.get(i).setThemeIds(columns);

				ifLevel++;
				columns.add(6);

				sortStates.get(i).setPlainRow(false);
				continue;

			}else if (children.get(i) instanceof LogicIfEndAction) {
				
				ifLevel--;
				sortStates.get(i).setLevel(ifLevel);
				sortStates.get(i).setPlainRow(false);
				removeLastIndent(columns);

				sortStates.get(i).setThemeIds(columns);
				continue;
			
			} else if (children.get(i) instanceof EndFileIfAction) {

				ifLevel --;
				sortStates.get(i).setLevel(ifLevel);
				sortStates.get(i).setPlainRow(false);
				removeLastIndent(columns);

				sortStates.get(i).setThemeIds(columns);
				continue;

			}else if (children.get(i) instanceof LogicElseAction) {

				// An else with no open block is flagged with block marker 10; the level then drops to
				// -1 before being restored to 0.
				if (ifLevel == 0) {
					sortStates.get(i).setBlockMarker(10);
				}
				
				
				// The else row is placed one level up, at its if's level, and then reopens the
				// block. Example: If, Log, Else, Log, End gives levels 0, 1, 0, 1, 0.
				ifLevel = ifLevel -1 ;
				sortStates.get(i).setLevel(ifLevel);
				removeLastIndent(columns);
				sortStates.get(i).setThemeIds(columns);
				columns.add(0);
				
				ifLevel++;

				sortStates.get(i).setPlainRow(false);
				continue;
			
			}else if (children.get(i) instanceof LogicRepeatAmountAction) {
				
				sortStates.get(i).setLevel(ifLevel);
				sortStates.get(i).setThemeIds(columns);
				ifLevel++;
				columns.add(0);
				sortStates.get(i).setPlainRow(false);
				continue;
			
			}else if (children.get(i) instanceof LogicRepeatAmountEndAction) {
				
				ifLevel--;
				sortStates.get(i).setLevel(ifLevel);
				sortStates.get(i).setPlainRow(false);
				removeLastIndent(columns);

				sortStates.get(i).setThemeIds(columns);
				continue;
				
			}else if (children.get(i) instanceof HoldKeyPressAction) {
				
				sortStates.get(i).setLevel(ifLevel);
				sortStates.get(i).setThemeIds(columns);

				ifLevel++;
				columns.add(4);
				
				sortStates.get(i).setPlainRow(false);

				// A key hold with no matching end anywhere in the list gets block marker 30,
				// otherwise 0. The match is by key id, ignoring case, and may be before or after
				// this row.
				if (!hasLinkedAction(((HoldKeyPressAction)children.get(i)).getKeyId(),children)) {
					sortStates.get(i).setBlockMarker(30);
				}else {
					sortStates.get(i).setBlockMarker(0);
				}

				continue;
				
			}else if (children.get(i) instanceof HoldKeyPressEndAction) {
				
				ifLevel--;
				sortStates.get(i).setLevel(ifLevel);
				sortStates.get(i).setPlainRow(false);
				removeLastIndent(columns);
				sortStates.get(i).setThemeIds(columns);
				continue;
			
			} else if (children.get(i) instanceof CommentAction && children.size() > (i+1) && children.get(i+1).isEvent()) {

				// This is a comment directly above an event, so it belongs to the event.

				ifLevel--;
				sortStates.get(i).setLevel(0);
				sortStates.get(i).setPlainRow(false);
				removeLastIndent(columns);
				continue;

			}else if (children.get(i).isEvent()) {

				// An event row pops only one indent and resets the level to 0. Most events open a
				// block, so following rows sit at level 1: Event, Log, Event gives 0, 1, 0. The
				// four listed types do not open a block and keep the SortState's default plain-row
				// value.
				removeLastIndent(columns);

				ifLevel = 0;
				sortStates.get(i).setLevel(ifLevel);
				
				if (children.get(i) instanceof AutoUpdateEvent || children.get(i) instanceof ObsCpuEvent || children.get(i) instanceof KeepIconAsFileAction|| children.get(i) instanceof ObsSourceOutputToIcon) {
					
				}else {
					ifLevel++;
					sortStates.get(i).setPlainRow(false);
					columns.add(0);
				}
				continue;
			
			}else {

				
				// Plain actions are the only rows with plainRow true; every block row has it set to
				// false.
				sortStates.get(i).setLevel(ifLevel);
				sortStates.get(i).setPlainRow(true);
				sortStates.get(i).setThemeIds(columns);
				continue;
			}
			
		}
		
		// Find the last non closed if
		if (ifLevel > 0) {
			// Runs only when blocks were left open. Walks from the top and marks the first
			// unclosed IfStatementAction entries with block marker 11, one per open level. With
			// ifLevel 2 and no ends, the first two IfStatementAction rows are marked. Only
			// IfStatementAction counts here, not repeat, key-hold or file-if blocks.
			for (int i = 0; i < sortStates.size() ; i++) {
				
				if (children.get(i) instanceof  IfStatementAction) {
					sortStates.get(i).setBlockMarker(11);
					ifLevel--;
					
					if (ifLevel == 0) { break;}
				}
			}	
		}
		
		return sortStates;
	}

	/**
	 * Scans the whole list, not just the rows after the hold, and returns on the first end action
	 * whose key id equals keyId ignoring case. It returns false when there is none.
	 */
	private boolean hasLinkedAction(String keyId, ArrayList<Action2> children) {
		
		for (Action2 a : children) {
			
			if (a instanceof HoldKeyPressEndAction) {
				if (((HoldKeyPressEndAction)a).getKeyId().equalsIgnoreCase(keyId)) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * An empty list is left as is, so an unmatched closer does not throw, although ifLevel can
	 * still go below 0.
	 */
	private void removeLastIndent(ArrayList<Integer> columns) {
		if (columns.size() > 0) {
			columns.remove(columns.size()-1);
		}
	}

	/**
	 * Creates the action through its public no-arg constructor, replacing LogicEmptyAction with
	 * ExtendedIfStatement. The positional args are then interpreted by the resulting type. A
	 * PluginAction needs at least 9 args; indexes 9 to 13 are optional, and a missing hold flag
	 * means false. A missing constructor, a bad cast or a too-short array is logged and yields
	 * null.
	 */
	private Action2 createAction(Class<?> clazz, Object[] args, ArrayList<Pair<String, Object>> params) {
		try {
			
			if (clazz == LogicEmptyAction.class) {
				clazz = ExtendedIfStatement.class;
			}
			
			Action2 action = (Action2) clazz.getConstructor().newInstance();

			if (args != null && args.length > 0) {
				
				if (action instanceof OnStateChangeEvent) {
					((OnStateChangeEvent)action).setStateId((String)args[0]);
				}else if (action instanceof StateChangeAction) {
					// Argument "-1" selects a custom state and "-2" a plugin state; any other value
					// is used as the state id.
					if (((String)args[0]).equalsIgnoreCase("-1")) {
						((StateChangeAction)action).setCustomState();
					}else if (((String)args[0]).equalsIgnoreCase("-2")) {
						((StateChangeAction)action).setPluginState();
					}else {
						((StateChangeAction)action).setStateId((String)args[0]);
					}
				}else if (action instanceof PluginAction) {
					((PluginAction) action).setActionId((String)args[0]);
					((PluginAction) action).setPluginId((String)args[1]);
					((PluginAction) action).setName((String)args[2]);
					((PluginAction) action).setPrefix((String)args[3]);
					((PluginAction) action).setType((int)args[4]);
					((PluginAction) action).setCommand((String)args[5]);
					((PluginAction) action).setLightColor((java.awt.Color)args[6]);
					((PluginAction) action).setDarkColor((java.awt.Color)args[7]);
					((PluginAction) action).setExecutionType((Integer)args[8]);
					
					if (args.length > 9 && args[9] != null) {
						((PluginAction) action).setHoldEnabled((Boolean)args[9]);
					}else {
						((PluginAction) action).setHoldEnabled(false);
					}
					
					if (args.length > 10 && args[10] != null) {
						((PluginAction) action).setFormat((String)args[10]);
					}

					if (args.length > 11 && args[11] != null) {
						((PluginAction) action).setData((ArrayList)args[11]);
					}
					
					if (args.length > 12 && args[12] != null) {
						((PluginAction) action).setValues((ArrayList)args[12]);
					}
					if (args.length > 13 && args[13] != null) {
						((PluginAction) action).setDescription((String)args[13]);
					}

				}else if (action instanceof PluginEventAction) {
					ActionBuilder.populatePluginAction((PluginEventAction) action, args);
				}else if (action instanceof StartApplicationAction) {
					((StartApplicationAction) action).setRunType((int)args[0]);
				}
			}
			
			return action;
		}catch (Exception ex) {
			Logger.getInstance().logError("Actions", "Could not add action: "+ex.getLocalizedMessage());
		}
		return null;
	}

	/**
	 * In the global-event context the action is made visible before it is appended to the table on
	 * the selected tab. All views are then redrawn.
	 */
	public void addAction(Action2 a) {
		
		
		if (editorType == ActionContext.FOR_GLOBAL_EVENT_RUNS) {
			a.setHidden(false);
		}
		
		getSelectedActionList().getActions().add(a);
		updateActions();
	}

	
	/**
	 * Event types are the actions of repository category 3 with an empty filter string.
	 */
	public ArrayList<Action> getEventTypes() {
		return ActionRepository.forCategory(3,"").getActions();
	}

	/**
	 * Has no effect in this class.
	 */
	public void onFlowListChanged(String lastFlowId, ArrayList<KeyEntry> keyEntryList) {
		
	}
	
	public ActionContext getEditorType() {
		return this.editorType;
	}

	/**
	 * Returns "" only when the name field has not been built yet.
	 */
	public String getName() {
		if (nameField != null) {
			
			return nameField.getText();
			
		}
		return "";
	}

	public ActionTable getMainList() {
		return mainActionList;
	}

	/**
	 * Needs eventBox, which exists only outside FOR_FLOWS. It returns "" when no event is chosen.
	 */
	public String getEventName() {
		if (eventBox.getValue() != null) {
			
			return eventBox.getValue().toString();
		}
		
		return "";
	}

	/**
	 * Returns "?ms" in the flow editor, where no cooldown field exists.
	 */
	public String getCooldownText() {
		if (cooldownField != null && cooldownField.getText() != null) {
			
			return cooldownField.getText()+"ms";
			
		}
		return "?ms";
	}
	
	/**
	 * Needs queueLaneBox, which exists only outside FOR_FLOWS. It returns "-" when nothing is
	 * selected.
	 */
	public String getQueueLane() {
		if (queueLaneBox.getValue() != null) {
			return queueLaneBox.getValue();
		}
		return "-";

	}

	public ActionTable getCooldownList() {
		return cooldownActionList;
	}

	public Node getActionsBox() {
		return actionsBox;
	}
	
	
	/**
	 * Called for each Binding posted on the shared bus while this stage is registered. It re-sorts
	 * only the table on the selected tab.
	 */
	@Subscribe
	public void onActionEnabledChanged(Binding binding) {
		
		if (getSelectedActionList() != null) {				
			getSelectedActionList().sortActions();
		}
	}
	/**
	 * A RedrawEvent reloads only the table on the selected tab; the other table is refreshed when
	 * its tab is next selected.
	 */
	@Subscribe
	public void onRedrawActionsLists(RedrawEvent binding) {
		
		if (getSelectedActionList() != null) {					
			getSelectedActionList().reloadItems();
		}
	}

}
