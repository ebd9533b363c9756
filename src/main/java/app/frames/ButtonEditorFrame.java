/*
 * Hosts an undecorated editing window for one button cell: load keeps the given ButtonConfig as
 * the saved state and edits a copy, and the left-hand selector picks the ToolPanel editor (type 1
 * button, 2 slider, 6 web view) that works on that copy. Save copies the working config back over
 * the saved one, dispatches it to the controller's cell at the stored position and resends the
 * page when the type changed. The frame registers on the shared event bus in its constructor and
 * leaves it in cleanup. Each close path runs saveWindowSize, refreshEditor, clears controller,
 * then hide, releaseModels and cleanup in that order.
 */
package app.frames;

import app.core.connection.ClientConnection;
import app.core.connection.ConnectionManager;
import app.core.controls.AppPaths;
import app.core.actions.Action2;
import app.core.actions.ActionPanel;
import app.core.actions.ActionTable;
import app.core.model.flags.Binding;
import app.core.actions.editor.events.RedrawEvent;
import app.core.dialogs.Dialogs;
import app.core.log.Logger;
import app.core.messages.ColorSchemaChangedMsg;
import app.core.model4.ButtonConfig;
import app.core.model4.Coordinate;
import app.core.theme.ThemeManager;
import app.core.utilities.MessageBuffer;
import app.core.utilities.Pref;
import app.core.button.edit.TouchButtonEditPane;
import app.core.view.panel.TitleBar;
import app.core.view.panel.ToolPanel;
import app.core.slider.editor.SliderEditor;
import app.core.ui.tile.WebViewOptionsPane;
import app.keyboard.KeyEntry;
import app.main.MainStage;
import app.obs.events.ObsNamePair;
import app.plugin.PluginManager;
import app.util.DevEnv;
import app.util.EventBusHolder;
import app.util.FileUtil;
import app.util.OsUtils;
import app.util.StageControls;
import app.util.StageResizeSupport;
import app.util.ThreadUtils;

import com.google.common.eventbus.Subscribe;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;

import org.json.JSONObject;

public class ButtonEditorFrame extends MovableStage {

	/**
	 * Owning main stage, used for centering, cell dispatch and the device name. It is set to null
	 * on every close path, so save and getDeviceName only work before the frame closes.
	 */
	MainStage controller;

	/**
	 * originalButton is the last saved state and currentButton the working copy the editors
	 * change; comparing their JSON tells whether edits are pending.
	 */
	private ButtonConfig originalButton;
	private ButtonConfig currentButton;

	/**
	 * Cell position and viewport given to load; switchControl hands them to each new editor's
	 * setup, so load must run before the selector changes.
	 */
	private Coordinate position;
	private double viewportX;
	private double viewportY;
	private Scene scene;
	private BorderPane layout;

	/**
	 * The Escape and button bar handlers skip their work while busy is set and reset it to false
	 * afterwards.
	 */
	public AtomicBoolean busy = new AtomicBoolean(false);
	public AtomicBoolean closing = new AtomicBoolean(false);
	public boolean suppressed = false;

	TitleBar titleBar = new TitleBar(this, Messages.getMessage("TouchObjectFrame.Title"));
	ToolPanel controlPanel = null;
	private VBox contentBox = new VBox();
	private ComboBox<String> controlSelector = null;

	/**
	 * Type recorded by load; save compares it with the current type to decide whether the whole
	 * page must be resent.
	 */
	private int initialType = 1;
	public long openedTime = 0;
	public boolean modified = false;
	/**
	 * Null whenever no timer runs, which is what keeps startRefresh from scheduling a second one.
	 */
	private Timer refreshTimer;

	/**
	 * The scene is built before load is called, so createLeftPanel sees currentButton as null and
	 * starts with the button editor; load later switches editors if the model's type differs.
	 */
	public ButtonEditorFrame(MainStage controller) {
		modified = false;

		setInitialSize(1182.0, 667.0);
		this.controller = controller;

		// Register the ButtonEditor with the event bus
		EventBusHolder.getBus().register(this);
		MessageBuffer.getInstance().clearObjects();

		initStyle(StageStyle.UNDECORATED);
		StackPane content = new StackPane();
		StageControls.applyBaseStyle(content, this);
		content.getStylesheets().add("frames.css");
		content.getStyleClass().add("baseStageV2");
		String colorScheme = ThemeManager.getInstance().getPaletteDescription();
		content.setStyle(colorScheme);
		content.getStylesheets().add("/resources/colorpicker.css");

		layout = new BorderPane();

		layout.setBottom(createButtonBar());
		makeDraggable(titleBar);

		layout.setTop(titleBar);
		// createLeftPanel also creates controlPanel, which the Escape handler and the center and
		// right panes set below depend on.
		layout.setLeft(createLeftPanel());

		openedTime = System.currentTimeMillis();

		// The stored size is capped to the usable screen height and then raised to the 1182 by 667
		// minimum, so the minimum wins: on a 600 px high screen a stored height of 900 becomes 600
		// and then 667.
		double screenHeight = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds()
				.getHeight();
		double windowWidth = Pref.getInstance().getDouble("TouchButtonWidth", 1182);
		double windowHeight = Pref.getInstance().getDouble("TouchButtonHeight", 667);

		windowHeight = Math.min(windowHeight, screenHeight);

		if (windowWidth < 1182) {
			windowWidth = 1182;
		}
		if (windowHeight < 667) {
			windowHeight = 667;
		}

		content.getChildren().add(layout);

		scene = new Scene(content, windowWidth, windowHeight);
		scene.setFill(Color.valueOf("#1e1e1e"));
		this.setScene(scene);

		Point p = ThreadUtils.centerPosition(this.controller, windowWidth, windowHeight);

		setX(p.x);
		setY(p.y);

		// Escape closes only when the panel reports no change and the frame is not busy, offering
		// to save first if hasUnsavedChanges is true; the other keys are passed to the panel's
		// methods.
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				if ((event.getCode() == KeyCode.ESCAPE) && !controlPanel.isChanged()) {
					if (!busy.get()) {
						if (hasUnsavedChanges()) {
							if (Dialogs.confirm(
									Messages.getMessage("ButtonEditor.message.you_have_unsaved_changes_do_you_want_to_save"))) {
								save();
							}
						}
						controlPanel.getPane().setSearchText("");
						saveWindowSize();
						refreshEditor();
						ButtonEditorFrame.this.controller = null;
						hide();
						releaseModels();
						cleanup();
					}
					if (ButtonEditorFrame.this != null) {
						busy.set(false);
					}
				}
				// On macOS the value is overwritten by the Command key state, so Ctrl alone does
				// not trigger the shortcuts there.
				boolean control = event.isControlDown();
				if (OsUtils.isMac()) {
					// Meta key is the Command key on Mac
					control = event.isMetaDown();
				}
				if (event.getCode() == KeyCode.DELETE) {
					controlPanel.onShow();
				} else if (control) {
					if (event.getCode() == KeyCode.C) {
						controlPanel.onHide();
					} else if (event.getCode() == KeyCode.V) {
						if (!event.isConsumed()) {
							controlPanel.onResize();
						}
					} else if (event.getCode() == KeyCode.A) {
						controlPanel.save();
					}
				}
				// Every key event is consumed here, so none reaches handlers further along the
				// event chain.
				event.consume();
			}
		});

		// The resize minimum matches the 1182 by 667 floor applied to the stored size above.
		StageResizeSupport.installResizeHandlers(this, 1182, 667, Double.MAX_VALUE, Double.MAX_VALUE);
		layout.setCenter(controlPanel.createSidePane());
		layout.setRight(controlPanel.createTopPane());

		setTitle("Touch Portal Control Edit");

		if (PluginManager.getInstance().isAnyPluginChanged())
			PluginManager.getInstance().publishPlugins();

		// The title bar refresh timer runs only while the window is showing.
		setOnShowing(e -> startRefresh());
		setOnHidden(e -> stopRefresh());
		controlPanel.reset();
	}

	/**
	 * Resets and drops the panel, leaves the event bus so the subscribers stop firing, and
	 * detaches the scene; layout and scene are null afterwards, so switchControl and
	 * updateLeftPanel must not rebuild anything after this.
	 */
	public void cleanup() {
		if (controlPanel != null) {
			controlPanel.init();
			controlPanel = null;
		}

		titleBar.detachWindow();

		EventBusHolder.getBus().unregister(this);
		controller = null;

		ThreadUtils.release(layout);

		layout = null;
		scene = null;
		setScene(null);
	}

	/**
	 * Runs refreshActions on each config that is set; a null one is skipped.
	 */
	public void releaseModels() {
		if (currentButton != null) {
			currentButton.refreshActions();
		}
		if (originalButton != null) {
			originalButton.refreshActions();
		}
	}

	/**
	 * Skipped when maximized, so the stored size stays the last windowed size; the constructor
	 * reads these keys back and applies the minimum.
	 */
	public void saveWindowSize() {
		if (isMaximized())
			return;
		double width = getWidth();
		double height = getHeight();
		Pref.getInstance().setDouble("TouchButtonWidth", width);
		Pref.getInstance().setDouble("TouchButtonHeight", height);
	}

	public void refreshEditor() {
		controlPanel.getPane().refreshUnlessSearching();
	}

	/**
	 * The selector value follows currentButton's type: 2 gives the slider, 6 the web view,
	 * anything else or no button the button editor. An existing controlPanel is reused, so only
	 * the first call creates one; the web view entry is only offered when DevEnv.isReady is true.
	 */
	private VBox createLeftPanel() {

		VBox box = new VBox(16);
		box.prefHeight(Double.MAX_VALUE);
		box.setPadding(new Insets(16, 0, 16, 16));

		controlSelector = new ComboBox<>();
		controlSelector.getStyleClass().add("ControlSelectComboBox");

		String colorScheme = ThemeManager.getInstance().getPaletteDescription();

		controlSelector.setStyle(colorScheme);
		controlSelector.getItems().add(TouchButtonEditPane.TOUCH_BUTTON_NAME);
		
		controlSelector.getItems().add(SliderEditor.NAME_KEY);
		if (DevEnv.isReady()) {
			controlSelector.getItems().add(WebViewOptionsPane.webviewName);
		}

		if ((currentButton != null) && (currentButton.getType() == 2)) {

			if (controlPanel == null) {
				controlPanel = new SliderEditor(this);
			}
			controlSelector.setValue(SliderEditor.NAME_KEY);
		} else if ((currentButton != null) && (currentButton.getType() == 6)) {
			if (controlPanel == null) {
				controlPanel = new WebViewOptionsPane(this);
			}
			controlSelector.setValue(WebViewOptionsPane.webviewName);
		} else {
			if (controlPanel == null) {
				controlPanel = new TouchButtonEditPane(this);

			}
			controlSelector.setValue(TouchButtonEditPane.TOUCH_BUTTON_NAME);

		}
		if (controlPanel != null) {

			StageControls.setControlSize(controlSelector, controlPanel.getDefaultSize(), 50);

		} else {
			StageControls.setControlSize(controlSelector, 250, 50);
		}

		// Reselecting the same item or clearing the selection is ignored; any other change
		// rebuilds the editor through switchControl.
		controlSelector.getSelectionModel().selectedItemProperty().addListener((obs, old, newVal) -> {
			if ((old == newVal) || (newVal == null)) {
				return;
			}
			switchControl(newVal);
		});
		box.getChildren().add(controlSelector);
		
		// contentBox is a field reused across rebuilds, so its old pane is removed before the new
		// one is added.
		contentBox.getChildren().clear();


		Pane pane = controlPanel.createPane(controlPanel.getRowCount());
    	// The selector takes the pane's preferred, max and min widths so both stay the same width.
    	controlSelector.prefWidthProperty().bind(pane.prefWidthProperty());
    	controlSelector.maxWidthProperty().bind(pane.maxWidthProperty());
    	controlSelector.minWidthProperty().bind(pane.minWidthProperty());
		contentBox.getChildren().add(pane);

		box.getChildren().add(contentBox);
		if( pane instanceof ActionPanel) {
			((ActionPanel)pane).setSearchText( controlPanel.getText());
		}
		return box;
	}

	/**
	 * Resets the old editor via init, creates the one whose name matches case-insensitively
	 * (unknown names fall back to the button editor) and sets currentButton's type to 2, 6 or 1 to
	 * match. Its panes then fill the left, center and right areas before setup receives the
	 * position, button and viewport, so load must have run first.
	 */
	private void switchControl(String id) {
		System.out.println("Switch control to: " + id);
		if (controlPanel != null) {
			controlPanel.init();
		}

		if (id.equalsIgnoreCase(SliderEditor.NAME_KEY)) {
			controlPanel = new SliderEditor(this);
			currentButton.setType(2);
		} else if (id.equalsIgnoreCase(WebViewOptionsPane.webviewName)) {
			controlPanel = new WebViewOptionsPane(this);
			currentButton.setType(6);
		} else {
			controlPanel = new TouchButtonEditPane(this);
			currentButton.setType(1);
		}
		contentBox.getChildren().clear();
		Pane pane = controlPanel.createPane(controlPanel.getRowCount());
    	controlSelector.prefWidthProperty().bind(pane.prefWidthProperty());
    	controlSelector.maxWidthProperty().bind(pane.maxWidthProperty());
    	controlSelector.minWidthProperty().bind(pane.minWidthProperty());
		contentBox.getChildren().add(pane);
		layout.setCenter(controlPanel.createSidePane());
		layout.setRight(controlPanel.createTopPane());
		
		controlPanel.setup(position.x, position.y, currentButton, viewportX, viewportY);
	}

	/**
	 * Changing the selector to slider or web view fires its listener, which calls switchControl
	 * and thus setup. For the button type the selector already shows that value after
	 * construction, so no listener fires and setup is called directly.
	 */
	public void load(int x, int y, ButtonConfig button, double viewportX, double viewportY) {
		originalButton = button;
		this.currentButton = button.copy( false);
		initialType = currentButton.getType();
		this.position = new Coordinate(x, y);
		this.viewportX = viewportX;
		this.viewportY = viewportY;

		updateLeftPanel(false);

		if (this.currentButton.getType() == 2) {
			controlSelector.setValue(SliderEditor.NAME_KEY);
		} else if (this.currentButton.getType() == 6) {
			controlSelector.setValue(WebViewOptionsPane.webviewName);
		} else {
			controlSelector.setValue(TouchButtonEditPane.TOUCH_BUTTON_NAME);
			controlPanel.setup(x, y, this.currentButton, viewportX, viewportY);
		}
	}

	/**
	 * With updateLeft the left panel is rebuilt, as the color scheme handler does to apply the new
	 * palette; onReady runs on the current editor either way.
	 */
	public void updateLeftPanel(boolean updateLeft) {
		if (updateLeft && (layout != null)) {
			layout.setLeft(createLeftPanel());
		}
		
		if (controlPanel != null) {
			controlPanel.onReady();
		}
		
		
	}

	public void clearSelection() {
		if ((controlPanel != null) && (controlPanel instanceof TouchButtonEditPane)) {
			((TouchButtonEditPane) controlPanel).updatePreview();
		}
	}

	public void undo() {
		if (controlPanel instanceof TouchButtonEditPane) {
			((TouchButtonEditPane) controlPanel).refreshActiveList();
		}
	}

	/**
	 * Only the button editor accepts actions: with the on-hold tab selected the action is set
	 * there, otherwise it is inserted at insertPosition into the table from createEditor; other
	 * editors ignore it.
	 */
	public void handleAction(Action2 action, int insertPosition) {
		if (controlPanel instanceof TouchButtonEditPane) {
			if (((TouchButtonEditPane) controlPanel).isOnHoldTabSelected()) {
				((TouchButtonEditPane) controlPanel).setAction(action);
			} else {
				ActionTable list = controlPanel.createEditor();
				if (list != null) {
					list.insertAction(action, insertPosition);
				}
			}
		}
	}

	/**
	 * Drops always go into the button editor's event action list, whichever tab is selected.
	 */
	public void handleDrop(Action2 action, int insertPosition) {
		if (controlPanel instanceof TouchButtonEditPane) {
			ActionTable list = ((TouchButtonEditPane) controlPanel).getEventActionList();
			list.insertAction(action, insertPosition);
		}
	}

	/**
	 * The type change is measured first and the panel's refresh runs before copying. When the icon
	 * file name differs from the saved one, the old icon file is deleted. Example: loaded as type
	 * 1 and switched to slider, initialType 1 differs from 2, so the page is resent to the device
	 * named by statusText. A fresh copy becomes the saved state, so later edits do not change it.
	 * Always returns true.
	 */
	public boolean save() {
		if (originalButton == null) {
			originalButton = new ButtonConfig();
		}

		boolean needsPageRefresh = initialType != currentButton.getType();

		controlPanel.refresh();

		if (!originalButton.getIconFile().equalsIgnoreCase(currentButton.getIconFile())) {
			File deleteFile = new File(originalButton.getIconPath());
			if( deleteFile.exists()) {
				deleteFile.delete();
			}
		}

		originalButton = currentButton.copy( false);
		controller.dispatchCellEvent(position.x, position.y, originalButton);

		if (needsPageRefresh) {
			ConnectionManager.getInstance().sendPageToDevice(controller.statusText);
		}
		modified = false;

		return true;
	}

	/**
	 * Unsaved changes are detected first by a cheap count of list rows against the model's
	 * actions. Then the JSON of both configs is compared exactly.
	 */
	public boolean hasUnsavedChanges() {

		// The first two count checks apply only to the button editor and the third only to the
		// slider, since the other getters return null.
		if ((getPrimaryList() != null) && (getPrimaryList().getActions().size() != currentButton.getPressActions().size())) {
			return true;
		}

		if ((getSecondaryList() != null) && (getSecondaryList().getActions().size() != currentButton.getEventActions().size())) {
			return true;
		}

		if ((getThirdList() != null) && (getThirdList().getActions().size() != currentButton.getChangeActions().size())) {
			return true;
		}

		return !originalButton.toJsonString( false).equals( currentButton.toJsonString(false));
	}

	/**
	 * The preview is redrawn for the button and slider editors; the web view editor only receives
	 * the file.
	 */
	public void loadImage(File file) {
		controlPanel.setImageFile(file);
		if (controlPanel instanceof TouchButtonEditPane) {
			((TouchButtonEditPane) controlPanel).updatePreview();
		} else if (controlPanel instanceof SliderEditor) {
			((SliderEditor) controlPanel).updatePreview();
		}

	}

	public void setActionList(String source, ArrayList<KeyEntry> actions) {
		if (controlPanel instanceof TouchButtonEditPane) {
			((TouchButtonEditPane) controlPanel).setCategoryActions(source, actions);
		}
	}

	/**
	 * Same statusText that save passes as the device name; only valid until a close clears
	 * controller.
	 */
	public String getDeviceName() {
		return controller.statusText;
	}

	public Coordinate getPosition() {
		return position;
	}

	/**
	 * Uploads the main icon from the icons folder to every connection, then always calls
	 * sendSavedImage. A blank or null name skips the upload, a missing file is logged and a
	 * directory is skipped.
	 */
	public void sendImage() {
		String iconFileName = currentButton.getIconFile();

		if( (iconFileName != null) && !iconFileName.isBlank()) {
			String iconPath = AppPaths.getIconsFolder() + java.io.File.separator + currentButton.getIconFile();
			File file = new java.io.File(iconPath);

			if (file.exists()) {
				if (!file.isDirectory()) {
					String encoded = FileUtil.encodeBase64(file);
					JSONObject event = new JSONObject();
					event.put("COMMUNICATION_RESULT_IMAGE_NAME", currentButton.getIconFile());
					event.put("COMMUNICATION_RESULT_IMAGE", encoded);
					event.put("x", position.x);
					event.put("y", position.y);
		
					for (ClientConnection conn : ConnectionManager.getInstance().getConnections()) {
						conn.sendImageUpload(MainStage.instance.statusText, position.x, position.y, file, currentButton.getIconFile(), false);
					}
				}
			}
			else {
				Logger.getInstance().logError("Connection", "Could not send image to mobile because it does not exist: " + file.getAbsolutePath());
			}
		}
		sendSavedImage();

	}

	/**
	 * The alternate name defaults to "ia_" plus the icon file name, so "a.png" gives "ia_a.png".
	 * It is uploaded with the last flag true, where the main icon uses false, and only when it
	 * exists as a regular file.
	 */
	public void sendSavedImage() {
		String savedIconFileName = null;
		String iconFolder = AppPaths.getIconsFolder();
		
		String altFileName = currentButton.getAltIconFileName();
		if( (altFileName == null) || altFileName.isBlank()) {
			altFileName = "ia_" + currentButton.getIconFile();
		}
		
		savedIconFileName = altFileName;
		String savedIconPathAndName = iconFolder + java.io.File.separator + savedIconFileName;
		File file = new java.io.File(savedIconPathAndName);

		if (file.exists() && !file.isDirectory()) {
			String encoded = FileUtil.encodeBase64(file);
			JSONObject event = new JSONObject();
			event.put("COMMUNICATION_RESULT_IMAGE_NAME", savedIconFileName);
			event.put("COMMUNICATION_RESULT_IMAGE", encoded);
			event.put("x", position.x);
			event.put("y", position.y);

			for (ClientConnection conn : ConnectionManager.getInstance().getConnections()) {
				conn.sendImageUpload(MainStage.instance.statusText, position.x, position.y, file, savedIconFileName, true);
			}

		}
	}

	/**
	 * Cancel closes without saving, Apply saves and stays open, and Save & Close closes when save
	 * returns true. The large preferred widths with ALWAYS grow stretch the three buttons across
	 * the bar.
	 */
	private HBox createButtonBar() {
		HBox buttonBar = new HBox();
		buttonBar.setAlignment(Pos.BOTTOM_RIGHT);

		Button cancelButton = new Button(Messages.getMessage("General_cancel"));
		cancelButton.setPrefWidth(2500);
		cancelButton.getStyleClass().add("tertiaryButton");
		cancelButton.setStyle("-fx-background-radius: 8px;");
		cancelButton.setOnAction(e -> {
			if (!busy.get()) {
				closeFrame();
			}
			if (this != null) {
				busy.set(false);
			}
		});
		Button applyButton = new Button(Messages.getMessage("General.apply"));
		applyButton.setPrefWidth(2500);
		applyButton.getStyleClass().add("secundaryButton");
		applyButton.setStyle("-fx-background-radius: 8px;");
		applyButton.setOnAction(e -> {
			if (!busy.get()) {
				save();
				saveWindowSize();
				refreshEditor();
			}
			if (this != null) {
				busy.set(false);
			}
		});
		Button okButton = new Button(Messages.getMessage("General_save") + " & " + Messages.getMessage("General.close"));
		okButton.setPrefWidth(2500);
		okButton.getStyleClass().add("primaryButton");
		okButton.setStyle("-fx-background-radius: 8px;");
		okButton.setOnAction(e -> {
			if (!busy.get()) {
				boolean stopEditing = save();
				saveWindowSize();
				refreshEditor();
				if (stopEditing) {
					controller = null;
					hide();
					releaseModels();
					cleanup();
				}

			}
			if (this != null) {
				busy.set(false);
			}
		});

		buttonBar.getChildren().add(cancelButton);
		buttonBar.getChildren().add(applyButton);
		buttonBar.getChildren().add(okButton);
		HBox.setHgrow(cancelButton, Priority.ALWAYS);
		HBox.setHgrow(applyButton, Priority.ALWAYS);
		HBox.setHgrow(okButton, Priority.ALWAYS);

		HBox.setMargin(okButton, new Insets(0, 8, 8, 4)); // top, right, bottom, left
		HBox.setMargin(applyButton, new Insets(0, 4, 8, 4));
		HBox.setMargin(cancelButton, new Insets(0, 4, 8, 8));
		return buttonBar;

	}

	/**
	 * Same close sequence as the Escape and Save & Close paths, without saving.
	 */
	private void closeFrame() {
		saveWindowSize();
		refreshEditor();
		controller = null;
		hide();
		releaseModels();
		cleanup();
	}
	
	/**
	 * Rebuilds the left panel so the selector picks up the new palette; the current controlPanel
	 * is kept.
	 */
	@Subscribe
	public void onActionColorSchemaHasChangedMsg(ColorSchemaChangedMsg msg) {
	   updateLeftPanel(true);
	}
	
	/**
	 * This handler and the two below do nothing when the current editor returns no action table
	 * from createEditor.
	 */
	@Subscribe
	public void onRedrawActionsLists(RedrawEvent event){
		if( (controlPanel != null) && (controlPanel.createEditor() != null)) {
			controlPanel.createEditor().reloadItems();
		}
	}

	/**
	 * Passes the renamed pair's label and identifier to the open editor's replaceInActions.
	 */
	@Subscribe
	public void onUpdateActionsListsWithObsSceneRenameMsg(ObsNamePair event) {
		if( (controlPanel != null) && (controlPanel.createEditor() != null)) {
			controlPanel.createEditor().replaceInActions( event.getLabel(), event.getIdentifier());
		}
	}
	
	/**
	 * Re-sorts the open editor's actions whenever a Binding event arrives.
	 */
	@Subscribe
	public void onActionEnabledChanged(Binding event) {
		if( (controlPanel != null) && (controlPanel.createEditor() != null)) {
			controlPanel.createEditor().sortActions();
		}
	}	

	public ButtonConfig getButton() {
		return currentButton;
	}

	/**
	 * Any editor that is neither the button nor the web view editor is treated as the slider.
	 */
	public Node getContentNode() {
	
		if (controlPanel instanceof TouchButtonEditPane) {
			return ((TouchButtonEditPane) controlPanel).getPreview();
		} else if (controlPanel instanceof WebViewOptionsPane) {
			return ((WebViewOptionsPane) controlPanel).getNode();
		} else {
			return ((SliderEditor) controlPanel).getPreview();
		}
	}

	/**
	 * Each list getter returns null unless its matching editor is active, which hasUnsavedChanges
	 * relies on to skip that count check.
	 */
	public ActionTable getPrimaryList() {
		if (controlPanel instanceof TouchButtonEditPane) {
			return ((TouchButtonEditPane) controlPanel).getPressedActionList();
		} else {
			return null;
		}
	}

	public ActionTable getSecondaryList() {
		if (controlPanel instanceof TouchButtonEditPane) {
			return ((TouchButtonEditPane) controlPanel).getEventActionList();
		} else {
			return null;
		}
	}

	public ActionTable getThirdList() {
		if (controlPanel instanceof SliderEditor) {
			return ((SliderEditor) controlPanel).getConnectorEditor();
		} else {
			return null;
		}
	}

	/**
	 * Unlike hasUnsavedChanges, this runs the panel's refresh first and then compares only the
	 * JSON of the saved and working configs.
	 */
	public boolean isModified() {
		controlPanel.refresh();
		return !originalButton.toJsonString( false).equals(currentButton.toJsonString( false));
	}

	/**
	 * Defers closeFrame to the JavaFX application thread, so it can be called from other threads.
	 */
	public void closeLater() {
		Platform.runLater(() -> {
			closeFrame();
		});
	}

	public ToolPanel getControl() {
		return controlPanel;
	}

	// Updates the title bar every 100 ms while the window is showing
	private void startRefresh() {
		// The null check stops a repeated showing event from starting a second timer; each tick
		// hops onto the FX thread because java.util.Timer runs its own thread.
		if (refreshTimer == null) {
			refreshTimer = new Timer();
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					Platform.runLater(() -> {
						titleBar.updateMousePosition();
					});
				}
			};
			refreshTimer.schedule(timerTask, 0, 100);
		}
	}

	/**
	 * Clearing the field lets the next showing create a new timer, since a cancelled Timer cannot
	 * schedule tasks again.
	 */
	private void stopRefresh() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

}
