/*
 * Builds and runs an editor for one touch-button configuration. It has a settings column with five
 * icon tabs (text, icon, background, misc and graphics upgrade) and a side column with a live
 * preview, snapshot buttons and three action tabs (on press, on event, on hold). Control callbacks
 * write straight into the inherited target and then call updatePreview, while onReady works the
 * other way: it loads every control from target, reloads both action tables and redraws the
 * on-hold boxes. bindTarget gives the target's press and event lists to the two ActionTable
 * instances, and refresh writes those tables back along with any imported icon file. The selected
 * action tab decides what createEditor, applyAction, save and the table commands act on, and the
 * @Subscribe methods receive Guava event bus posts for as long as the pane stays registered.
 */
package app.core.button.edit;

import app.action.handlers.ChangeButtonVisualsAction;
import app.keyboard.KeyEntry;
import app.action.input.HoldKeyPressEndAction;
import app.core.panels.PanelBuilder;
import app.core.ui.base.BaseComponent;
import app.core.view.panel.ToolPanel;
import app.core.context.ActionContext;
import app.core.controls.AppPaths;
import app.core.actions.Action2;
import app.core.actions.ActionBuilder;
import app.core.actions.Action;
import app.core.actions.ActionTable;
import app.core.model.flags.Tag;
import app.core.dialogs.Dialogs;
import app.core.dialogs.NotificationWindow;
import app.core.fonts.FontRegistry;
import app.core.log.Logger;
import app.core.messages.ActionColorSchemaChangedMsg;
import app.core.model3.ValueHolder;
import app.core.model4.ButtonConfig;
import app.core.model4.MultiButtonBox;
import app.core.pages.PageManager;
import app.core.theme.ThemeManager;
import app.core.theme.ThemeSchemes;
import app.core.ui.NumericSpinner;
import app.core.ui.TileView;
import app.core.ui.ToggleSwitch;
import app.core.utilities.MessageBuffer;
import app.core.utilities.Pref;
import app.frames.IconPackSelectorFrame;
import app.frames.MovableStage;
import app.frames.Messages;
import app.main.MainStage;
import app.upgrades.GraphicsUpgradeModel;
import app.upgrades.UpgradeDialogs;
import app.upgrades.UpgradePanels;
import app.iconedit.IconEditor;
import app.upgrades.util.IntHolder;
import app.border.upgrade.IconEditorGraphicsUpgrade;
import app.util.Colors;
import app.util.EventBusHolder;
import app.util.ImageCache;
import app.util.MouseUtils;
import app.util.ScreenUtils;
import app.util.StageControls;

import com.google.common.eventbus.Subscribe;
import com.google.common.io.Files;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.control.skin.ComboBoxListViewSkin;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;
import javafx.util.Pair;

import net.coobird.thumbnailator.Thumbnails;

/**
 * Controller for Edit Button feature
 */
public class TouchButtonEditPane extends ToolPanel {

    /**
     * Looked up once when the class loads through the localized message table, and shared by every
     * instance.
     */
    public static final String TOUCH_BUTTON_NAME = Messages.getMessage("controls.name_touchbutton");

    /**
     * Preferred width of the compact combo boxes and selectors
     */
    int controlWidth = 103;

    /**
     * Holds the yellow alert and the scrollable upgrade settings. Its managed property is bound to
     * its visibility, and the upgrade combo listener shows the promo dialog only while this pane
     * is visible.
     */
    private VBox upgradesPane;
    /**
     * Filled by the selected GraphicsUpgradeModel through addControls. It is cleared whenever the
     * upgrade is removed, and onReady clears it before adding the controls again.
     */
    private VBox upgradeBox;
    /**
     * Width and height in grid cells; their listeners write target's columns and rows and redraw
     * the preview.
     */
    private NumericSpinner gridWidthSlider;
    private NumericSpinner gridHeightSlider;

    /**
     * Pixel offsets for the title text, written to target's vertical and horizontal text offset.
     */
    private NumericSpinner verticalOffsetSlider;
    private NumericSpinner horizontalOffsetSlider;

    private TextArea textArea;
    private ColorPicker beginColorPicker;
    private ColorPicker endColorPicker;
    private ColorPicker textColorPicker;
    private ComboBox<String> textSizeCombo;
    /**
     * Offers only "On" and "Off", which map to target's in-bar flag; onReady selects one from that
     * flag.
     */
    private ComboBox<String> initialStateCombo;
    /**
     * Uses the literal "No Upgrade" as its empty choice. updateTabs and onReady depend on that
     * exact text.
     */
    private ComboBox<String> upgradeCombo;
    private ComboBox<String> fontCombo;

    private ToggleSwitch shadowSwitch;
    /**
     * These selectors use zero-based indices, while target stores shifted values: text position is
     * index + 1, text alignment is index + 4 and gradient direction is index + 1.
     */
    private MultiButtonBox verticalAlignSlider;
    private MultiButtonBox gradientOrientationSlider;
    private MultiButtonBox horizontalAlignSlider;
    /**
     * The inverse of target's transparent-background flag. updateTabs reads it to choose the
     * height of the background tab.
     */
    private ToggleSwitch backgroundVisibilitySwitch;
    private VBox backgroundBox;
    private ToggleSwitch roundedCornerSwitch;
    private ToggleSwitch fullSizeIconSwitch;

    private TextField idField;

    /**
     * Tab 0 is on press, tab 1 is on event and tab 2 is on hold; selectedTabIndex, createEditor
     * and applyAction all rely on this order.
     */
    private TabPane actionTabs;

    /**
     * Visible only while the on-hold tab is selected; the press and event selection handlers hide
     * it.
     */
    private ScrollPane onHoldScroll;

    /**
     * Press and event tables. bindTarget fills them from target and refresh copies their actions
     * back into target.
     */
    private ActionTable pressedActionList;
    private ActionTable eventActionList;

    /**
     * Stays null until createSidePane has run, so onReady and refreshActiveList check it before
     * redrawing the on-hold boxes.
     */
    private VBox onHoldContent;
    private HBox onHoldActionBox;
    private HBox onHoldVisualBox;

    /**
     * Live rendering of target; updatePreview sets its width and rebinds it after every edit.
     */
    private TileView previewPane;

    /**
     * The upgrade whose controls are in upgradeBox, or null when none is chosen. Its id is
     * compared with target's guid to decide whether the controls must be rebuilt.
     */
    private GraphicsUpgradeModel currentUpgrade;

    /**
     * Pixel size of the tab icons, read by the icon field initializers below.
     */
    private static int ICON_SIZE = 16;

    /**
     * Its height is reset for each tab by updateTabs, so every page gets a fixed height of its
     * own.
     */
    private TabPane settingsTabs;

    private Tab miscTab;
    private Tab textTab;
    private Tab backgroundTab;
    private Tab iconTab;
    private Tab upgradesTab;

    /**
     * Each settings tab has a normal icon and a dark icon. updateTabs gives the normal icon to the
     * selected tab and the dark one to all the others; only the text tab starts out with its
     * normal icon.
     */
    private ImageView upgradeIcon = new ImageView(ImageCache.getInstance().getSizedImage("ic_option_gu.png", ICON_SIZE, ICON_SIZE));
    private ImageView upgradeIconDark = new ImageView(ImageCache.getInstance().getSizedImage("ic_option_gu_dark.png", ICON_SIZE, ICON_SIZE));

    private ImageView miscIcon = new ImageView(ImageCache.getInstance().getSizedImage("ic_button_settings.png", ICON_SIZE, ICON_SIZE));
    private ImageView miscIconDark = new ImageView(ImageCache.getInstance().getSizedImage("ic_button_settings_dark.png", ICON_SIZE, ICON_SIZE));

    private ImageView backgroundIcon = new ImageView(ImageCache.getInstance().getSizedImage("ic_option_bg.png", ICON_SIZE, ICON_SIZE));
    private ImageView backgroundIconDark = new ImageView(ImageCache.getInstance().getSizedImage("ic_option_bg_dark.png", ICON_SIZE, ICON_SIZE));

    private ImageView textIcon = new ImageView(ImageCache.getInstance().getSizedImage("ic_text_settings.png", ICON_SIZE, ICON_SIZE));
    private ImageView textIconDark = new ImageView(ImageCache.getInstance().getSizedImage("ic_text_settings_dark.png", ICON_SIZE, ICON_SIZE));

    private ImageView imageIcon = new ImageView(ImageCache.getInstance().getSizedImage("ic_icon_settings.png", ICON_SIZE, ICON_SIZE));
    private ImageView imageIconDark = new ImageView(ImageCache.getInstance().getSizedImage("ic_icon_settings_dark.png", ICON_SIZE, ICON_SIZE));

    /**
     * Set to true by the constructor and to false by reset.
     */
    AtomicBoolean active = new AtomicBoolean(false);

    /**
     * Creates the pane and registers it on the event bus
     */
    public TouchButtonEditPane(Stage targetStage) {
        super(targetStage);

        // Registration lets the @Subscribe methods below receive posts; init removes it again.
        EventBusHolder.getBus().register(this);
        active.set(true);
    }

    @Override
    public void init() {
        // Unregisters from the bus, so no @Subscribe handler here runs after init until the pane
        // is registered again.
        EventBusHolder.getBus().unregister(this);
    }

    @Override
    public Pane createTopPane() {
        // Transparent outer box with 16 px padding on top, right and bottom, holding the 290 px
        // wide settings panel.
        VBox mainContent = new VBox(0);
        mainContent.setStyle("-fx-background-color: transparent;");
        mainContent.setPadding(new Insets(16, 16, 16, 0));

        VBox settingsBox = new VBox(0);
        settingsBox.getStyleClass().add("panel");
        settingsBox.setStyle(ThemeManager.getInstance().getPaletteDescription());
        settingsBox.setPrefWidth(290);
        settingsBox.setFocusTraversable(false);

        // The tab pane must exist before this box is returned, because updateTabs and onReady
        // resize settingsTabs directly.
        buildTabs(settingsBox);

        mainContent.getChildren().add(settingsBox);

        return mainContent;
    }

    /**
     * Adds the five settings tabs in a fixed order. Each selection handler passes its own position
     * to updateTabs, so the indices 0 to 4 used there must match the order in which the tabs are
     * added here.
     */
    private void buildTabs(VBox settingsBox) {
        // Settings tabs
        settingsTabs = new TabPane();
        settingsTabs.getStyleClass().add("ButtonOptionsTabPane");
        settingsTabs.setStyle(ThemeManager.getInstance().getPaletteDescription());

        textTab = new Tab();
        textTab.setClosable(false);
        textTab.setGraphic(textIcon);
        textTab.setOnSelectionChanged((e) -> {
            // Selection handlers can fire while tabs are still being added, before all five tab
            // fields are assigned; updateTabs returns early in that case.
            updateTabs(0);
        });
        Tooltip tt = new Tooltip(Messages.getMessage("TouchObjectFrame.Label_title"));
        tt.setShowDelay(Duration.millis(1));
        textTab.setTooltip(tt);

        settingsTabs.getTabs().add(textTab);
        // Content is built after the tab is added, and the builders assign the control fields that
        // updateTabs and onReady use later.
        textTab.setContent(buildTextTab());

        iconTab = new Tab();
        iconTab.setClosable(false);
        iconTab.setGraphic(imageIconDark);
        iconTab.setOnSelectionChanged((e) -> {
            updateTabs(1);
        });
        tt = new Tooltip(Messages.getMessage("TouchObjectFrame.Label_icon"));
        tt.setShowDelay(Duration.millis(1));
        iconTab.setTooltip(tt);

        settingsTabs.getTabs().add(iconTab);
        iconTab.setContent(buildIconTab());

        backgroundTab = new Tab();
        backgroundTab.setClosable(false);
        backgroundTab.setGraphic(backgroundIconDark);
        backgroundTab.setOnSelectionChanged((e) -> {
            updateTabs(2);
        });
        tt = new Tooltip(Messages.getMessage("TouchObjectFrame.Label_background_settings"));
        tt.setShowDelay(Duration.millis(1));
        backgroundTab.setTooltip(tt);

        settingsTabs.getTabs().add(backgroundTab);
        backgroundTab.setContent(buildBackgroundTab());


        miscTab = new Tab();
        miscTab.setClosable(false);
        miscTab.setGraphic(miscIconDark);
        miscTab.setOnSelectionChanged((e) -> {
            updateTabs(3);
        });
        tt = new Tooltip("Button Misc settings");
        tt.setShowDelay(Duration.millis(1));
        miscTab.setTooltip(tt);

        settingsTabs.getTabs().add(miscTab);
        miscTab.setContent(buildMiscTab());

        upgradesTab = new Tab();
        upgradesTab.setClosable(false);
        upgradesTab.setGraphic(upgradeIconDark);
        upgradesTab.setOnSelectionChanged((e) -> {
            updateTabs(4);
        });
        tt = new Tooltip(Messages.getMessage("TouchObjectFrame.Label_graphic_upgrades"));
        tt.setShowDelay(Duration.millis(1));
        upgradesTab.setTooltip(tt);

        settingsTabs.getTabs().add(upgradesTab);
        upgradesTab.setContent(buildUpgradesTab());

        settingsBox.getChildren().add(settingsTabs);

        // Starting height of 480 matches the text tab, which is the tab selected first.
        StageControls.setControlHeight(settingsTabs, 480);
    }

    /**
     * Swaps icons and sets the settings tab pane height for the chosen tab: 0 gives 480, 1 gives
     * 270, 2 gives 330 with the background shown or 160 without it, and 3 gives 320. For index 4,
     * for example, a stage 900 px high with an upgrade selected gives 900 - 124 = 776.
     */
    protected void updateTabs(int i) {
        // Any tab that is still null means buildTabs has not finished; returning here keeps the
        // graphic calls from running on a missing tab.
        if (miscTab == null || upgradesTab == null || textTab == null || iconTab == null || backgroundTab == null) {
            // not initialized yet
            return;
        }

        if (i == 0) {
            textTab.setGraphic(textIcon);
            StageControls.setControlHeight(settingsTabs, 480);
        } else {
            textTab.setGraphic(textIconDark);
        }

        if (i == 1) {
            iconTab.setGraphic(imageIcon);
            StageControls.setControlHeight(settingsTabs, 270);
        } else {
            iconTab.setGraphic(imageIconDark);
        }

        if (i == 2) {
            backgroundTab.setGraphic(backgroundIcon);
            // Follows the same heights as the visibility switch callback, so both paths leave the
            // background tab the same size.
            if (backgroundVisibilitySwitch.isOn()) {
                StageControls.setControlHeight(settingsTabs, 330);
            } else {
                StageControls.setControlHeight(settingsTabs, 160);
            }
        } else {
            backgroundTab.setGraphic(backgroundIconDark);
        }

        if (i == 3) {
            miscTab.setGraphic(miscIcon);
            StageControls.setControlHeight(settingsTabs, 320);
        } else {
            miscTab.setGraphic(miscIconDark);
        }

        if (i == 4) {

            upgradesTab.setGraphic(upgradeIcon);
            // With no upgrade chosen a fixed 400 px is enough. Otherwise the page grows with the
            // stage: anything above 724 px leaves 124 px for the rest of the window, and smaller
            // stages get 550.
            if (upgradeCombo.getValue().equalsIgnoreCase("No Upgrade") || upgradeCombo.getValue().isBlank()) {
                StageControls.setControlHeight(settingsTabs, 400);
            } else if (stage.getHeight() > 724) {
                StageControls.setControlHeight(settingsTabs, (int) (stage.getHeight() - 124));
            } else {
                StageControls.setControlHeight(settingsTabs, 550);
            }
        } else {
            upgradesTab.setGraphic(upgradeIconDark);
        }
    }

    /**
     * Builds the preview area with two snapshot buttons and the three action tabs. The tables are
     * created here, so this must run before onReady, bindTarget or any table command.
     */
    @Override
    public Pane createSidePane() {
        // Preview with snapshot buttons and action tabs
        BorderPane borderPane = new BorderPane();
        StackPane snapPane = new StackPane();

        StageControls.setPaneHeight(snapPane, 250);
        StageControls.setPaneWidth(snapPane, 250);

        previewPane = new TileView();
        previewPane.setPrefSize(150, 150);
        StageControls.setPaneHeight(previewPane, 150);
        StageControls.setPaneWidth(previewPane, 150);

        snapPane.getChildren().add(previewPane);

        HBox buttons = new HBox();
        StageControls.setPaneWidth(buttons, 64);
        StageControls.setPaneHeight(buttons, 32);

        Button b = new Button("");
        b.getStyleClass().add("btnSnapshotToClipboard");

        Tooltip tt = new Tooltip(Messages.getMessage("Snapshot.to_clipboard"));
        b.setTooltip(tt);
        b.setOnAction(new EventHandler<>() {
            @Override
            public void handle(ActionEvent e) {
                // Both snapshot handlers work on the bound button, so clicks are ignored until a
                // target is set.
                if (target != null) {
                    new TouchButtonEditPaneCopySnapshotHandler(TouchButtonEditPane.this).handle(e);
                }
            }
        });
        buttons.getChildren().add(b);

        Button b2 = new Button("");
        b2.getStyleClass().add("btnSnapshotToFile");

        tt = new Tooltip(Messages.getMessage("Snapshot.to_file"));
        b2.setTooltip(tt);
        b2.setOnAction(new EventHandler<>() {
            @Override
            public void handle(ActionEvent e) {
                if (target != null) {
                    new TouchButtonEditPaneSaveSnapshotHandler(TouchButtonEditPane.this).handle(e);
                }
            }
        });
        buttons.getChildren().add(b2);

        StackPane.setAlignment(buttons, Pos.TOP_RIGHT);
        snapPane.getChildren().add(buttons);

        borderPane.setTop(snapPane);
        BorderPane.setAlignment(snapPane, Pos.CENTER);

        VBox controlBox = new VBox(10);

        actionTabs = new TabPane();

        Tab tab1 = new Tab(Messages.getMessage("TouchButtons.on_press"));
        tab1.setClosable(false);
        // Only the table of the selected tab gets left-click selection; on press also hides the
        // on-hold view.
        tab1.setOnSelectionChanged(new EventHandler<Event>() {
            @Override
            public void handle(Event event) {
                if (tab1.isSelected()) {
                    pressedActionList.setLeftSelectEnabled(true);
                    eventActionList.setLeftSelectEnabled(false);
                    onHoldScroll.setVisible(false);
                } else {
                    pressedActionList.setLeftSelectEnabled(false);
                }
            }
        });
        // A second, separate handler class also reacts to the same selection change, along with
        // the setOnSelectionChanged handler above.
        tab1.addEventHandler(Tab.SELECTION_CHANGED_EVENT, new TouchButtonEditPanePressTabHandler(this, tab1));


        Tab tab2 = new Tab(Messages.getMessage("TouchButtons.on_event"));
        tab2.setClosable(false);
        tab2.setOnSelectionChanged(new EventHandler<Event>() {
            @Override
            public void handle(Event event) {
                if (tab2.isSelected()) {
                    pressedActionList.setLeftSelectEnabled(false);
                    eventActionList.setLeftSelectEnabled(true);
                    onHoldScroll.setVisible(false);
                } else {
                    eventActionList.setLeftSelectEnabled(false);
                }
            }
        });
        tab2.addEventHandler(Tab.SELECTION_CHANGED_EVENT, new TouchButtonEditPaneEventTabHandler(this, tab2));

        Tab tab3 = new Tab(Messages.getMessage("TouchButtons.on_hold"));
        tab3.setClosable(false);
        tab3.setOnSelectionChanged(new EventHandler<Event>() {
            @Override
            public void handle(Event event) {
                // No branch runs on deselection here, because selecting tab 1 or 2 already hides
                // onHoldScroll in their own handlers.
                if (tab3.isSelected()) {
                    pressedActionList.setLeftSelectEnabled(false);
                    eventActionList.setLeftSelectEnabled(false);
                    onHoldScroll.setVisible(true);
                }
            }
        });
        tab3.addEventHandler(Tab.SELECTION_CHANGED_EVENT, new TouchButtonEditPaneHoldTabHandler(this, tab3));

        actionTabs.setPrefHeight(8000);

        actionTabs.getStyleClass().add("ButtonEditTabPane");
        actionTabs.setStyle(ThemeManager.getInstance().getPaletteDescription());

        // A non-null table here means createSidePane has already run once. The message goes to
        // standard error, and new tables replace the old ones either way.
        if (pressedActionList != null) {
            System.err.println("Old tableview is still in memory???");
        }

        pressedActionList = new ActionTable(ActionContext.FOR_BUTTON_PRESSED);
        tab1.setContent(pressedActionList);

        eventActionList = new ActionTable(ActionContext.FOR_BUTTON_EVENT);
        tab2.setContent(eventActionList);


        onHoldScroll = new ScrollPane();
        onHoldScroll.getStyleClass().add("ActionListPane");
        onHoldScroll.setStyle(ThemeManager.getInstance().getPaletteDescription());

        onHoldContent = new VBox();
        // Background color comes from the current theme palette, so the on-hold page matches the
        // table pages.
        onHoldContent.setStyle("-fx-background-color: " + ThemeManager.getInstance().getPalette().getBackgroundColor() + ";");

        Label onHoldTitle = new Label(Messages.getMessage("TouchButtonStage.on_hold_action_title"));
        onHoldTitle.setStyle("-fx-text-fill: #ffffff;-fx-font-size: 16px;-fx-font-family: 'Oswald';");

        onHoldActionBox = new HBox();
        onHoldActionBox.setStyle("-fx-border-color: #777777;-fx-border-width: 4px;-fx-border-style: dashed;-fx-border-radius: 10px;");
        onHoldActionBox.setAlignment(Pos.CENTER);

        Label noOnHoldActionLabel = new Label(Messages.getMessage("TouchButtonStage.no_on_hold_action"));
        noOnHoldActionLabel.setStyle("-fx-text-fill: #cccccc;-fx-padding: 10px 20px 10px 20px;-fx-font-size: 16px;-fx-font-family: 'Oswald';");
        onHoldActionBox.getChildren().add(noOnHoldActionLabel);

        // Drag payloads are plain-text action descriptors in JSON, as parsed by
        // Action.fromJson on drop.
        onHoldActionBox.setOnDragOver(event -> {
            if (event.getDragboard().hasContent(DataFormat.PLAIN_TEXT)) {
                event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                event.consume();
            }
        });

        // Both on-hold boxes use the same drop handling, and applyAction picks the slot. A
        // ChangeButtonVisualsAction becomes the hold visual and every other action becomes the
        // hold action, whichever box it lands on.
        onHoldActionBox.setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            if (db.hasContent(DataFormat.PLAIN_TEXT)) {
                Action a = Action.fromJson(db.getString());
                applyAction(a);
                event.setDropCompleted(true);
                event.consume();
            }
        });

        Label onHoldVisualsTitle = new Label(Messages.getMessage("TouchButtonStage.on_hold_visuals_title"));
        onHoldVisualsTitle.setStyle("-fx-text-fill: #ffffff;-fx-font-size: 16px;-fx-font-family: 'Oswald';");

        onHoldVisualBox = new HBox();
        onHoldVisualBox.setStyle("-fx-border-color: #777777;-fx-padding: 10px 20px 10px 20px;-fx-border-width: 4px;-fx-border-style: dashed;-fx-border-radius: 10px;");
        onHoldVisualBox.setAlignment(Pos.CENTER);

        onHoldVisualBox.setOnDragOver(event -> {
            if (event.getDragboard().hasContent(DataFormat.PLAIN_TEXT)) {
                event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                event.consume();
            }
        });

        // Same as the action box: the descriptor type, not the drop target, decides whether the
        // hold action or the hold visual is set.
        onHoldVisualBox.setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            if (db.hasContent(DataFormat.PLAIN_TEXT)) {
                Action a = Action.fromJson(db.getString());
                applyAction(a);
                event.setDropCompleted(true);
                event.consume();
            }
        });

        Label noOnHoldVisualsLabel = new Label(Messages.getMessage("TouchButtonStage.no_on_hold_visuals"));
        noOnHoldVisualsLabel.setStyle("-fx-text-fill: #cccccc;-fx-font-size: 16px;-fx-font-family: 'Oswald';");
        onHoldVisualBox.getChildren().add(noOnHoldVisualsLabel);

        // Margins put the titles above each dashed drop box; refreshOnHoldViews later narrows the
        // box margins to 30 px on the sides once a row is shown.
        VBox.setMargin(onHoldTitle, new Insets(30, 20, 10, 20));
        VBox.setMargin(onHoldVisualsTitle, new Insets(10, 20, 10, 20));
        VBox.setMargin(onHoldActionBox, new Insets(20, 30, 20, 30));
        VBox.setMargin(onHoldVisualBox, new Insets(20, 30, 20, 30));

        onHoldContent.getChildren().addAll(
                onHoldTitle,
                onHoldActionBox,
                onHoldVisualsTitle,
                onHoldVisualBox);
        onHoldScroll.setContent(onHoldContent);

        tab3.setContent(onHoldScroll);

        // Added once the tables and the on-hold view exist, since adding selects tab1 and runs its
        // selection handler.
        actionTabs.getTabs().add(tab1);
        actionTabs.getTabs().add(tab2);
        actionTabs.getTabs().add(tab3);

        controlBox.getChildren().add(actionTabs);

        VBox.setMargin(actionTabs, new Insets(0, 20, 20, 20));

        borderPane.setCenter(controlBox);

        return borderPane;
    }

    /**
     * Falls back to 0 when the tab pane or its selection model is missing. JavaFX reports -1 when
     * no tab is selected, and that value is passed on as it is.
     */
    private int selectedTabIndex() {
        int selectedIndex = 0;

        if (actionTabs != null) {
            if (actionTabs.getSelectionModel() != null) {
                selectedIndex = actionTabs.getSelectionModel().getSelectedIndex();
            }
        }

        return selectedIndex;
    }

    @Override
    public void onReady() {
        // Nothing to load without a bound button.
        if (target == null) {
            return;
        }

        // refresh later compares this path with the icons folder to decide whether the image must
        // be imported.
        imagePath = target.getIconPath();
        textArea.setText(target.getTitle());
        fontCombo.setValue(target.getFontFamily());

        if (beginColorPicker != null) {
            beginColorPicker.setValue(Colors.parseArgb(target.getBackgroundStart()));
        }

        if (endColorPicker != null) {
            // The gradient end color is optional; when target has none, the picker keeps its
            // current value.
            if (target.getBackgroundEnd() != null) {
                endColorPicker.setValue(Colors.parseArgb(target.getBackgroundEnd()));
            }
        }

        if (textColorPicker != null) {
            textColorPicker.setValue(Colors.parseArgb(target.getTextColor()));
        }

        // One flag drives three things: the switch, and both the visibility and the layout space
        // of the color controls.
        backgroundVisibilitySwitch.setOn(!target.isTransparentBackground());
        backgroundBox.setVisible(!target.isTransparentBackground());
        backgroundBox.setManaged(!target.isTransparentBackground());
        fullSizeIconSwitch.setOn(target.isIconStretched());
        idField.setText(target.getButtonId());
        shadowSwitch.setOn(target.isTextShadow());
        roundedCornerSwitch.setOn(target.isRoundedBackground());

        // For example, text position 2 selects index 1 (middle), text alignment 5 selects index 1
        // (center image) and background direction 3 selects index 2 (diagonal image).
        verticalAlignSlider.setSelected(target.getTextPosition() - 1);
        horizontalAlignSlider.setSelected(target.getTextAlignment() - 4);

        gradientOrientationSlider.setSelected(target.getBackgroundDirection() - 1);

        verticalOffsetSlider.setValue((double) target.getTextOffset());
        horizontalOffsetSlider.setValue((double) target.getTextHorizontalOffset());
        gridWidthSlider.setValue((double) target.getColumns());
        gridHeightSlider.setValue((double) target.getRows());

        int textSize = target.getTextSize();

        // -1 stands for automatic sizing and maps to "Auto"; any other size, for example 14, is
        // shown as "14".
        if (textSize == -1) {
            textSizeCombo.setValue("Auto");
        } else {
            textSizeCombo.setValue("" + textSize);
        }

        initialStateCombo.setValue(target.isInBar() ? "On" : "Off");

        if (target != null) {
            // A guid of -1 means the button has no graphics upgrade.
            int id = target.getGuid();

            if (id != -1) {
                // The model is looked up again only when it changed. The combo listener skips its
                // own setup when the resolved id already equals target's guid, so the controls are
                // rebuilt just below instead.
                if (currentUpgrade == null || currentUpgrade.getId() != id) {
                    currentUpgrade = UpgradePanels.getUpgrade(id);
                    upgradeCombo.setValue(currentUpgrade.getName());
                }

                // Controls are rebuilt, then the saved upgrade data from target is loaded and
                // applied, so the panel shows this button's stored settings.
                upgradeBox.getChildren().clear();
                currentUpgrade.addControls(upgradeBox, 1, stage);
                currentUpgrade.loadState(target.getGuData());
                currentUpgrade.applyValues();
            } else if (currentUpgrade != null) {
                upgradeBox.getChildren().clear();
                currentUpgrade = null;
                upgradeCombo.setValue("No Upgrade");
                updateTabs(settingsTabs.getSelectionModel().getSelectedIndex());
            }
        }
        // Tables redraw from their current action lists; which lists they hold is decided by
        // bindTarget.
        pressedActionList.reloadItems();
        eventActionList.reloadItems();

        if (onHoldContent != null) {
            // The on-hold boxes are rebuilt only while their tab is showing; refreshActiveList and
            // the tab handlers cover the other cases.
            if (actionTabs.getSelectionModel().getSelectedIndex() == 2) {
                refreshOnHoldViews();
            }
        }

        // Keeps the open upgrades tab sized to the stage, using the same 724 / 124 / 550 rule as
        // updateTabs.
        if (settingsTabs.getSelectionModel().getSelectedIndex() == 4) {
            if (stage.getHeight() > 724) {
                StageControls.setControlHeight(settingsTabs, (int) (stage.getHeight() - 124));
            } else {
                StageControls.setControlHeight(settingsTabs, 550);
            }
        }

        if (Pref.getInstance().isDevToolsEnabled()) {
            Logger.getInstance().logInfo("Edit Button", "Icon Image: " + target.getIconFile());
        }
    }

    @Override
    public int getDefaultSize() {
        // Returns the inherited imageSize value unchanged.
        return imageSize;
    }

    private VBox buildTextTab() {
        VBox content = new VBox(10);
        content.setStyle("-fx-background-color:  transparent;" +
                "-fx-focus-color: transparent;" +
                "-fx-faint-focus-color: transparent;" +
                "-fx-border-width: 0px;");

        content.setPrefWidth(268);
        content.setPadding(new Insets(10, 0, 30, 0));
        content.setFocusTraversable(false);

        PanelBuilder.createSubtitle(content, Messages.getMessage("TouchObjectFrame.Label_title"), 210);

        // Each edit writes the title into target at once and redraws the preview.
        textArea = PanelBuilder.createTextArea(content, Messages.getMessage("Global.text"), 0, 280, 3, (observable, oldValue, newValue) -> {
            target.setTitle(newValue);
            updatePreview();
        });

        fontCombo = PanelBuilder.createComboBox(content, Messages.getMessage("Global.font"), FontRegistry.listFontNames(), "Default", 280, true, (observable, oldValue, newValue) -> {
            // Reads the combo's current value rather than the listener's newValue.
            target.setFontFamily(fontCombo.getValue());
            updatePreview();
        });
        fontCombo.setPrefWidth(controlWidth);

        textColorPicker = PanelBuilder.createColorPicker(content, 280, Messages.getMessage("Slider.label_text_color"), (event) -> {
            target.setTextColor(Colors.fromFxColor(textColorPicker.getValue()));
            updatePreview();
        }, stage);

        ArrayList<String> images = new ArrayList<>();

        images.add("text_left.png");
        images.add("text_center.png");
        images.add("text_right.png");
        // Index 0, 1 or 2 is stored as alignment 4, 5 or 6. onReady then reloads every control
        // from target before the preview is redrawn.
        horizontalAlignSlider = PanelBuilder.createSingleSelector(content, 0, Messages.getMessage("Slider.label_text_alignment"), 280, controlWidth, images, 1, (index, image) -> {
            target.setTextAlignment(index + 4);
            onReady();
            updatePreview();
        });

        ArrayList<String> verticalImages = new ArrayList<>();

        verticalImages.add("text_top.png");
        verticalImages.add("text_middle.png");
        verticalImages.add("text_bottom.png");
        // Any index other than 0 to 2 falls through the switch without changing target.
        verticalAlignSlider = PanelBuilder.createSingleSelector(content, 0, Messages.getMessage("Global.location"), 280, controlWidth, verticalImages, 1, (index, image) -> {
            // text positions are 1 (top), 2 (middle) and 3 (bottom)
            switch (index) {
                case 0:
                    setTextLocation(1);
                    break;
                case 1:
                    setTextLocation(2);
                    break;
                case 2:
                    setTextLocation(3);
                    break;
            }
        });

        verticalOffsetSlider = PanelBuilder.createIntField(content, Messages.getMessage("Global.text_vertical_offset"), 280, 0, 50, 1, 0, 1, (newValue, oldValue) -> {
            // The listener value is a double and is truncated to int before being stored.
            target.setTextOffset((int) newValue);
            updatePreview();
        });

        horizontalOffsetSlider = PanelBuilder.createIntField(content, Messages.getMessage("Global.text_horizontal_offset"), 280, 0, 50, 1, 0, 1, (newValue, oldValue) -> {
            target.setTextHorizontalOffset((int) newValue);
            updatePreview();
        });

        // The list holds "Auto" followed by 6 to 100, so it has 96 entries; "12", for example,
        // sits at index 7.
        ArrayList<String> textSizes = new ArrayList<>();
        textSizes.add("Auto");
        for (int i = 6; i < 101; i++) {
            textSizes.add("" + i);
        }
        textSizeCombo = PanelBuilder.createComboBox(content, Messages.getMessage("SettingsFrame.Label_text_size"), textSizes, "Auto", 280, true,
                (observable, oldValue, newValue) -> {
                    int textSize = 0;
                    // Any value containing "Auto" stores -1. Every other entry in the list is a
                    // plain number, so Integer.parseInt succeeds for it.
                    if (newValue.contains("Auto")) {
                        textSize = -1;
                    } else {
                        textSize = Integer.parseInt(newValue);
                    }
                    target.setTextSize(textSize);
                    updatePreview();
                });
        textSizeCombo.setPrefWidth(controlWidth);

        // When the popup opens, the list scrolls to the current size so that, for example, 72 is
        // visible without scrolling. The skin can still be null before it is first created, and -1
        // means nothing is selected.
        textSizeCombo.setOnShown(event -> {
            ComboBoxListViewSkin skin = (ComboBoxListViewSkin) textSizeCombo.getSkin();

            if (skin != null) {
                ListView listView = (ListView) skin.getPopupContent();

                int currentIndex = textSizeCombo.getSelectionModel().getSelectedIndex();

                if (currentIndex != -1) {
                    listView.scrollTo(currentIndex);
                }
            }
        });

        shadowSwitch = PanelBuilder.createCustomRow(content, 280, Messages.getMessage("Slider.shadow_switch"), (value) -> {
            target.setTextShadow(value);
            updatePreview();
        });

        return content;
    }

    private VBox buildBackgroundTab() {
        VBox content = new VBox(10);
        content.setStyle("-fx-background-color:  transparent;" +
                "-fx-focus-color: transparent;" +
                "-fx-faint-focus-color: transparent;" +
                "-fx-border-width: 0px;");

        content.setPrefWidth(268);
        content.setPadding(new Insets(10, 0, 30, 0));
        content.setFocusTraversable(false);

        PanelBuilder.createSubtitle(content, Messages.getMessage("General.background_settings"), 210);

        // The switch turns the background on, so target is marked transparent when it is off. The
        // tab is resized to 330 or 160 px to match the rule in updateTabs.
        backgroundVisibilitySwitch = PanelBuilder.createCustomRow(content, 280, Messages.getMessage("Slider.label_background_visibility"), (value) -> {
            target.setTransparentBackground(!value);
            backgroundBox.setVisible(value);
            backgroundBox.setManaged(value);
            updatePreview();
            if (value) {
                StageControls.setControlHeight(settingsTabs, 330);
            } else {
                StageControls.setControlHeight(settingsTabs, 160);
            }
        });

        backgroundBox = new VBox(10);

        beginColorPicker = PanelBuilder.createColorPicker(backgroundBox, 280, Messages.getMessage("General.begin"), (event) -> {
            target.setBackgroundStart(Colors.fromFxColor(beginColorPicker.getValue()));
            updatePreview();
        }, stage);

        endColorPicker = PanelBuilder.createColorPicker(backgroundBox, 280, Messages.getMessage("General.end"), (event) -> {
            target.setBackgroundEnd(Colors.fromFxColor(endColorPicker.getValue()));
            updatePreview();
        }, stage);

        ArrayList<String> images = new ArrayList<>();
        images.add(Messages.getMessage("Button.Swap_colors"));
        images.add(Messages.getMessage("Button.Sync_colors"));
        // Two buttons act on the gradient colors: index 0 swaps them and index 1 copies the begin
        // color over the end color.
        PanelBuilder.createMultiSelector(backgroundBox, 0, " ", 280, controlWidth, images, 1, (i, spacerImage) -> {
            switch (i) {
                case 0: // swap begin and end colors
                    // Colors are read from target rather than from the pickers, and the pickers
                    // and target are then both set so they stay in step.
                    Color nowBegin = Colors.parseArgb(target.getBackgroundStart());
                    Color nowEnd = Colors.parseArgb(target.getBackgroundEnd());

                    beginColorPicker.setValue(nowEnd);
                    endColorPicker.setValue(nowBegin);
                    target.setBackgroundEnd(Colors.fromFxColor(nowBegin));
                    target.setBackgroundStart(Colors.fromFxColor(nowEnd));
                    updatePreview();
                    break;
                case 1: // use the begin color as end color
                    Color colorBegin = Colors.parseArgb(target.getBackgroundStart());

                    endColorPicker.setValue(colorBegin);
                    target.setBackgroundEnd(Colors.fromFxColor(colorBegin));
                    updatePreview();
                    break;
            }
        });

        ArrayList<String> images2 = new ArrayList<>();

        images2.add("bg_gradient_vertical.png");
        images2.add("bg_gradient_horizontal.png");
        images2.add("bg_gradient_diagonal.png");

        // Index 0, 1 or 2 is stored as direction 1, 2 or 3, and onReady then reselects the
        // matching button from target.
        gradientOrientationSlider = PanelBuilder.createSingleSelector(backgroundBox, 0, Messages.getMessage("General.Orientation"), 280, controlWidth, images2, 1, (i, spacerImage) -> {
            target.setBackgroundDirection(i + 1);
            onReady();
            updatePreview();
        });

        roundedCornerSwitch = PanelBuilder.createCustomRow(backgroundBox, 280, Messages.getMessage("TouchObjectFrame.Checkbox_label_rounded_corner"), (value) -> {
            target.setRoundedBackground(value);
            updatePreview();
        });

        content.getChildren().add(backgroundBox);

        return content;
    }

    private VBox buildIconTab() {
        VBox content = new VBox(10);
        content.setStyle("-fx-background-color:  transparent;" +
                "-fx-focus-color: transparent;" +
                "-fx-faint-focus-color: transparent;" +
                "-fx-border-width: 0px;");

        content.setPrefWidth(268);
        content.setPadding(new Insets(10, 0, 30, 0));
        content.setFocusTraversable(false);

        PanelBuilder.createSubtitle(content, Messages.getMessage("TouchObjectFrame.Label_icon"), 210);

        ArrayList<String> images = new ArrayList<>();
        images.add(Messages.getMessage("TouchObjectFrame.MenuItem_from_file"));
        images.add(Messages.getMessage("TouchObjectFrame.MenuItem_from_icon_pack"));
        images.add(Messages.getMessage("TouchObjectFrame.MenuItem_edit_icon") + "...");
        images.add(Messages.getMessage("Button.Remove"));

        // Four icon commands: from file, from icon pack, edit and remove.
        PanelBuilder.createMultiSelector(content, 10, "", 280, 270, images, 1, (i, spacerImage) -> {
            switch (i) {
                case 0: // choose icon from file
                    chooseImage();
                    updatePreview();
                    break;
                case 1:
                    showSourceDialog();
                    break;
                case 2:
                    // Only icon names containing ".png" or ".jpg" can be edited; for anything else
                    // this choice does nothing.
                    if (target.getIconFile().contains(".png") || target.getIconFile().contains(".jpg")) {

                        // The editor opens only when the upgrade dialog returns RESULT_SHOW.
                        int ok = UpgradeDialogs.handleUpgrade(2, IconEditorGraphicsUpgrade.getPromoPage(), true, true);

                        if (ok == UpgradeDialogs.RESULT_SHOW) {
                            IconEditor editor = new IconEditor(target.getIconPath(), stage, target, null, (source1, image1) -> {
                                // Only the file name of the path returned by the editor is stored,
                                // not the full path.
                                target.setIconFile(new File(source1).getAbsoluteFile().getName());
                            });
                            editor.initOwner(stage);
                            editor.show();
                        }
                    }
                    break;
                case 3: // remove icon
                    // Clearing imagePath as well keeps refresh from importing the old image again.
                    target.setIconFile("");
                    imagePath = "";
                    updatePreview();
                    break;
            }
        });

        fullSizeIconSwitch = PanelBuilder.createCustomRow(content, 280, Messages.getMessage("TouchObjectFrame.Checkbox_label_icon_full_button_size"), (value) -> {
            target.setIconStretched(value);
            updatePreview();
        });

        return content;
    }

    private VBox buildMiscTab() {
        VBox content = new VBox(10);
        content.setStyle("-fx-background-color:  transparent;" +
                "-fx-focus-color: transparent;" +
                "-fx-faint-focus-color: transparent;" +
                "-fx-border-width: 0px;");

        content.setPrefWidth(268);
        content.setPadding(new Insets(10, 0, 30, 0));
        content.setFocusTraversable(false);

        PanelBuilder.createSubtitle(content, Messages.getMessage("TouchObjectFrame.Label_size_on_grid"), 270);

        // build grid width x height spinners
        HBox sliderBox = new HBox();
        sliderBox.setSpacing(10);

        Label filler = new Label("");
        StageControls.setNodeWidth(filler, 0);

        Label multiplyLabel = new Label("x");
        multiplyLabel.getStyleClass().add("whiteLabel");
        multiplyLabel.setAlignment(Pos.CENTER);
        multiplyLabel.setPrefWidth(80);
        HBox.setMargin(multiplyLabel, new Insets(4, 0, 0, 0));

        // The tab may be built before any target is bound, so the spinners then start at 1.
        int value = 1;

        if (target != null) {
            value = target.getColumns();
        }

        // Built with 1, 15, 1 and the current column count; the listener writes the new value into
        // target's columns.
        gridWidthSlider = new NumericSpinner(1, 15, 1, value);
        gridWidthSlider.setValueListener((newValue, oldValue) -> {
            target.setColumns((int) newValue);
            updatePreview();
        });
        gridWidthSlider.setColors(ThemeManager.getInstance().getPalette().getPrimaryColor(), ThemeManager.getInstance().getPalette().getSecondaryColor());

        value = 1;

        if (target != null) {
            value = target.getRows();
        }

        gridHeightSlider = new NumericSpinner(1, 15, 1, value);
        gridHeightSlider.setValueListener((newValue, oldValue) -> {
            target.setRows((int) newValue);
            updatePreview();
        });
        gridHeightSlider.setColors(ThemeManager.getInstance().getPalette().getPrimaryColor(), ThemeManager.getInstance().getPalette().getSecondaryColor());

        sliderBox.getChildren().addAll(filler, gridWidthSlider, multiplyLabel, gridHeightSlider);

        content.getChildren().add(sliderBox);

        PanelBuilder.createSubtitle(content, Messages.getMessage("TouchObjectFrame.Label_button_logic_info"), 270);

        idField = PanelBuilder.createTextField(content, "Id", "", 280);

        // The field's built-in context menu is suppressed, so only the custom menu below appears.
        idField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> event.consume());

        // Any mouse click on the field, not only a right click, opens a new menu with copy and
        // edit.
        idField.setOnMouseClicked(mce -> {
            ContextMenu cm = new ContextMenu();

            MenuItem mi = new MenuItem();
            mi.setText(Messages.getMessage("General_copy"));

            mi.setOnAction(event -> {
                // Copies the id to the AWT system clipboard, with the same StringSelection acting
                // as its own clipboard owner.
                StringSelection selection = new StringSelection(target.getButtonId());
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
            });

            cm.getItems().add(mi);

            MenuItem mi2 = new MenuItem();
            mi2.setText("Edit");

            mi2.setOnAction(event -> {
                // Renaming takes two steps: the user confirms first, and then a text dialog
                // proposes the current id.
                boolean ok = Dialogs.confirm(Messages.getMessage("ButtonEditor.do_you_want_to_change_the_id"));

                if (ok) {
                    String oldId = target.getButtonId();

                    TextInputDialog dialog = new TextInputDialog(target.getButtonId());
                    dialog.setContentText(Messages.getMessage("ButtonEditor.message_change_id"));
                    dialog.initStyle(StageStyle.UNDECORATED);
                    dialog.setHeaderText(Messages.getMessage("ButtonEditor.title_change_id"));

                    dialog.getDialogPane().getStylesheets().add("dialogs.css");
                    dialog.getDialogPane().setPrefWidth(500);
                    dialog.getDialogPane().setMinWidth(500);
                    dialog.getDialogPane().setMaxWidth(500);

                    // This local stage is the dialog's own window and hides the inherited stage
                    // field inside this handler.
                    Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();

                    stage.getIcons().add(ImageCache.getInstance().getImage("androidicon.png"));

                    // Places the 500 px wide dialog at the center point computed for the main
                    // stage.
                    Point location = ScreenUtils.centerPoint(MainStage.instance, 500, 200);

                    stage.setX(location.x);
                    stage.setY(location.y);

                    Optional<String> result = dialog.showAndWait();
                    result.ifPresent(newId -> {
                        // A blank id or an id that PageManager already knows is rejected with a
                        // notice, and target keeps its old id.
                        if (newId.trim().isEmpty()) {
                            NotificationWindow.showInfo(MainStage.instance, Messages.getMessage("ButtonEditor.message_not_change_because_empty"));
                        } else if (PageManager.getInstance().hasButtonId(newId)) {
                            NotificationWindow.showInfo(MainStage.instance, Messages.getMessage("ButtonEditor.message_not_change_because_already_in_use"));
                        } else {
                            target.setButtonId(newId);

                            boolean ok2 = Dialogs.confirm(Messages.getMessage("ButtonEditor.do_you_want_to_update_all_references"));

                            if (ok2) {
                                // Runs only when the user confirms the reference update, and
                                // passes both the old and the new id.
                                PageManager.getInstance().isImageInUse(oldId, newId);
                            }

                            // Reloads all controls so the id field shows the new value.
                            onReady();
                        }
                    });
                }
            });

            cm.getItems().add(mi2);

            // Here stage is the inherited field again, because the local one exists only in the
            // edit handler.
            cm.show(stage, MouseUtils.getMouseX(), MouseUtils.getMouseY());

            mce.consume();
        });

        Tooltip tt = new Tooltip(Messages.getMessage("General.tooltip.click_for_options"));
        tt.setShowDelay(Duration.millis(1));
        tt.setStyle("-fx-font-size: 12px;");

        idField.setTooltip(tt);

        ArrayList<String> onOff = new ArrayList<>();
        onOff.add("On");
        onOff.add("Off");
        initialStateCombo = PanelBuilder.createComboBox(content, Messages.getMessage("SettingsFrame.Label_Initial_state_boolean"), onOff, "Default", 280, true,
                (observable, oldValue, newValue) -> {
                    // Any value other than "On", compared without case, stores false.
                    target.setInBar(newValue.equalsIgnoreCase("ON"));
                });
        initialStateCombo.setPrefWidth(controlWidth);
        return content;
    }

    private Node buildUpgradesTab() {

        upgradesPane = new VBox(10);
        // Binding managed to visible means a hidden upgrades pane takes no layout space.
        upgradesPane.managedProperty().bind(upgradesPane.visibleProperty());
        VBox.setVgrow(upgradesPane, Priority.ALWAYS);
        upgradesPane.setStyle("-fx-background-color: transparent;");
        upgradesPane.setPrefWidth(226);
        upgradesPane.setPadding(new Insets(0, 0, 16, 0));

        buildUpgradeContent(upgradesPane);

        return upgradesPane;
    }

    /**
     * Adds the alert, a scroll pane with an explanation, the upgrade combo and upgradeBox. The
     * combo listener writes the chosen upgrade's id into target.
     */
    private void buildUpgradeContent(VBox parent) {
        VBox content;

        // Alert
        Label alert = new Label(Messages.getMessage("TouchObjectFrame.graphic_upgrades_no_full_representation"));
        alert.setStyle("-fx-text-fill: #000000;-fx-pref-width:270;-fx-background-color: #ffea00;-fx-padding: 15;-fx-background-radius: 10;");
        alert.setMinHeight(120);
        alert.setWrapText(true);
        VBox.setMargin(alert, new Insets(10, 10, 0, 10));
        VBox.setVgrow(alert, Priority.ALWAYS);

        parent.getChildren().add(alert);

        ScrollPane playBox = new ScrollPane();
        VBox.setVgrow(playBox, Priority.SOMETIMES);
        playBox.getStyleClass().add("PanelScrollBar");
        playBox.setStyle(ThemeManager.getInstance().getPaletteDescription());
        playBox.setBorder(null);
        playBox.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);

        parent.getChildren().add(playBox);
        VBox.setMargin(playBox, new Insets(0, 0, 16, 0));

        content = new VBox(10);
        VBox.setVgrow(content, Priority.ALWAYS);
        content.setStyle("-fx-background-color: " + ThemeManager.getInstance().getPalette().getBackgroundColor() + ";");
        content.setPrefWidth(266);
        content.setPadding(new Insets(0, 0, 30, 0));
        playBox.setContent(content);

        PanelBuilder.createSubtitle(content, Messages.getMessage("TouchObjectFrame.Label_graphic_upgrades"), 210);

        Label upgradesLabel = new Label(Messages.getMessage("SettingsFrame.Label_graphics_upgrade_explain"));
        upgradesLabel.getStyleClass().add("StandardLabel");
        upgradesLabel.setWrapText(true);
        content.getChildren().add(upgradesLabel);

        VBox.setMargin(upgradesLabel, new Insets(0, 10, 10, 10));

        // An existing upgradeBox is reused so that currentUpgrade's controls keep their container.
        if (upgradeBox == null) {
            upgradeBox = new VBox(5);
        }

        upgradeCombo = new ComboBox();
        upgradeCombo.getStyleClass().add("StandardComboBox");
        upgradeCombo.setPrefWidth(180);
        upgradeCombo.setMaxWidth(180);
        upgradeCombo.setMinWidth(180);

        UpgradePanels.populateComboBox(upgradeCombo, 1);

        // Set after populating, so the combo starts on the empty choice until onReady selects
        // target's upgrade.
        upgradeCombo.setValue("No Upgrade");

        upgradeCombo.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // A name that findUpgradeByName does not resolve, such as the empty choice, goes
                // to the else branch and clears the upgrade from target.
                GraphicsUpgradeModel upgrade = UpgradePanels.findUpgradeByName(newValue);

                if (upgrade != null) {
                    // When the resolved id already equals target's guid, for example when onReady
                    // sets the combo to target's own upgrade, nothing is rebuilt here.
                    if (upgrade.getId() != target.getGuid()) {
                        currentUpgrade = upgrade;
                        currentUpgrade.clearSelection();
                        currentUpgrade.addControls(upgradeBox, 1, stage);

                        target.setGuid(upgrade.getId());

                        if (upgradesPane.isVisible()) {
                            // The promo dialog appears only while the upgrades pane is visible.
                            UpgradeDialogs.handleUpgrade(2, upgrade.getProUpgradePromo(), false, false);
                        }

                        if (stage.getHeight() > 724) {
                            StageControls.setControlHeight(settingsTabs, (int) (stage.getHeight() - 124));
                        } else {
                            StageControls.setControlHeight(settingsTabs, 550);
                        }
                    }
                } else {
                    upgradeBox.getChildren().clear();

                    // -1 together with empty data is how target records that it has no upgrade,
                    // which onReady checks.
                    target.setGuid(-1);
                    target.setGuData("");

                    currentUpgrade = null;

                    StageControls.setControlHeight(settingsTabs, 400);
                }
            }
        });

        content.getChildren().add(upgradeCombo);

        VBox.setMargin(upgradeCombo, new Insets(0, 0, 0, 10));

        content.getChildren().add(upgradeBox);
    }

    /**
     * Scales the button's grid size into a box of at most 450 by 150 px. For example, an aspect of
     * 100 with 2 columns and 1 row gives 200 by 100; the bias is max(0.444, 0.667) = 0.667, so the
     * preview is 300 px wide and 150 px high.
     */
    public void updatePreview() {
        double maxHeight = 150;
        double maxWidth = 450;

        double widthScreenAspect = offsetX / cellWidth;
        double heightScreenAspect = offsetY / cellHeight;

        // Each aspect is truncated to a whole number before it is multiplied by the column or row
        // count.
        double effectiveWidth = (int) (widthScreenAspect) * target.getColumns();
        double effectiveHeight = (int) (heightScreenAspect) * target.getRows();

        double bias = Math.max(effectiveWidth / maxWidth, effectiveHeight / maxHeight);

        int bheight = (int) (effectiveHeight / bias);
        int bwidth = (int) (effectiveWidth / bias);

        StageControls.setPaneWidth(previewPane, bwidth);

        // The bias and the truncated width aspect are passed on so the preview can draw at the
        // same scale.
        previewPane.bind(target, bwidth, bheight, -1, -1, false, bias, (int) widthScreenAspect, 0);
    }

    /**
     * Shared by the three vertical selector choices. Reloading through onReady keeps the selector
     * and the other controls in step with target.
     */
    protected void setTextLocation(int textPosition) {
        target.setTextPosition(textPosition);
        onReady();
        updatePreview();
    }

    /**
     * Clears the MessageBuffer objects, makes every press and event action writable again, then
     * reloads the whole pane.
     */
    protected void updateImage() {
        MessageBuffer.getInstance().clearObjects();

        if (target != null) {
            for (Action2 i : target.getPressActions()) {
                i.setReadOnly(false);
            }

            for (Action2 i : target.getEventActions()) {
                i.setReadOnly(false);
            }
        }

        onReady();
    }

    /**
     * Rebuilds both on-hold boxes from target: a row for each action that is set, or a dashed
     * placeholder with a message when none is set. A right click on a row offers deletion.
     */
    public void refreshOnHoldViews() {
        if (onHoldActionBox != null) {
            onHoldActionBox.getChildren().clear();

            if (target.getHoldAction() != null) {
                Object actionController = null;

                // The action's extra pane is used when it provides one, otherwise a label pane.
                Pane row = target.getHoldAction().createExtraPane();

                if (row == null) {
                    row = target.getHoldAction().createLabelPane(10, 2, 2, 10, 10);
                }

                row.setOnMouseClicked(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
                        if (event.getButton() == MouseButton.SECONDARY) {
                            createDeleteMenu(false).show(stage, MouseUtils.getMouseX(), MouseUtils.getMouseY());
                        }
                    }
                });
                onHoldActionBox.getChildren().add(row);
                // Clearing the style removes the dashed placeholder border once a real action is
                // shown.
                onHoldActionBox.setStyle("");

                onHoldActionBox.setAlignment(Pos.CENTER_LEFT);

                VBox.setMargin(onHoldActionBox, new Insets(0, 30, 0, 30));
            } else {
                Label noOnHoldActionLabel = new Label(Messages.getMessage("TouchButtonStage.no_on_hold_action"));
                noOnHoldActionLabel.setStyle("-fx-text-fill: #cccccc;-fx-font-size: 16px;-fx-font-family: 'Oswald';");
                onHoldActionBox.getChildren().add(noOnHoldActionLabel);

                // Restores the dashed placeholder with a 100 px preferred height and a 480 px
                // minimum width.
                onHoldActionBox.setStyle("-fx-border-color: #777777;-fx-border-width: 4px;-fx-border-style: dashed;-fx-border-radius: 10px;-fx-pref-height: 100px;-fx-min-width: 480px;");
                onHoldActionBox.setAlignment(Pos.CENTER);
            }
        }

        if (onHoldVisualBox != null) {
            onHoldVisualBox.getChildren().clear();

            if (target.getHoldValueAction() != null) {
                // The visual action is shown as a standard action row in the on-hold context,
                // without the extra arguments passed as null.
                HBox row = ActionBuilder.buildActionRow(target.getHoldValueAction(), null, null, ActionContext.FOR_BUTTON_ONHOLD);

                row.setOnMouseClicked(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
                        if (event.getButton() == MouseButton.SECONDARY) {
                            createDeleteMenu(true).show(stage, MouseUtils.getMouseX(), MouseUtils.getMouseY());
                        }
                    }
                });
                onHoldVisualBox.getChildren().add(row);
                // Clears the dashed placeholder border once a visual action is shown.
                onHoldVisualBox.setStyle("-fx-max-width: auto;");

                onHoldVisualBox.setAlignment(Pos.CENTER_LEFT);
                VBox.setMargin(onHoldVisualBox, new Insets(0, 30, 0, 30));
            } else {
                Label noOnHoldVisualsLabel = new Label(Messages.getMessage("TouchButtonStage.no_on_hold_visuals"));
                noOnHoldVisualsLabel.setStyle("-fx-text-fill: #cccccc;-fx-font-size: 16px;-fx-font-family: 'Oswald';");
                onHoldVisualBox.getChildren().add(noOnHoldVisualsLabel);

                onHoldVisualBox.setStyle("-fx-border-color: #777777;-fx-border-width: 4px;-fx-border-style: dashed;-fx-border-radius: 10px;-fx-pref-height: 100px;-fx-min-width: 480px;");
                onHoldVisualBox.setAlignment(Pos.CENTER);
            }
        }
    }

    /**
     * On the on-hold tab the boxes are redrawn at once. Otherwise the table of the active tab is
     * reloaded later on the FX thread.
     */
    public void refreshActiveList() {
        if (onHoldContent != null) {
            if (actionTabs.getSelectionModel().getSelectedIndex() == 2) {
                refreshOnHoldViews();
                return;
            }
        }
        Platform.runLater(() -> {
            createEditor().reloadItems();
        });
    }

    /**
     * Builds a one-item menu that clears either the hold visual (when visuals is true) or the hold
     * action, after the user confirms.
     */
    private ContextMenu createDeleteMenu(boolean visuals) {
        ContextMenu cm = new ContextMenu();

        MenuItem mi = new MenuItem();
        mi.setText(Messages.getMessage("ActionsMenu_delete_action"));

        mi.setOnAction(actionEvent -> {
            boolean confirmed = Dialogs.confirm(Messages.getMessage("MainFrame.really_want_to_delete_action"));
            if (confirmed) {
                if (visuals) {
                    // The cast picks the Action2 overload of the setter for a null argument.
                    target.setHoldValueAction((Action2) null);
                } else {
                    target.setHoldAction((Action2) null);
                }

                // onReady rebuilds the on-hold boxes when their tab is showing, so the placeholder
                // reappears.
                onReady();
            }
        });
        cm.getItems().add(mi);

        return cm;
    }

    @Subscribe
    public void onContinueAddActionMsg(BaseComponent source) {
        pressedActionList.flushPendingAction();
        eventActionList.flushPendingAction();
    }

    @Subscribe
    public void onSaveGraphicsUpgradeSettingsMessage(IntHolder source) {
        if (target != null && currentUpgrade != null) {
            target.setGuData(currentUpgrade.saveState());
            updatePreview();
        }
    }

    /**
     * Asks for confirmation, then removes the selected actions from the active table; on the
     * on-hold tab there is no table and nothing is removed.
     */
    @Override
    public void onShow() {
        boolean confirmed = Dialogs.confirm(Messages.getMessage("MultiActionSelection.sure_to_delete_all_selected"));
        ActionTable table = createEditor();

        if (confirmed && table != null) {
            table.removeSelected();
        }
    }

    /**
     * Returns true only when the active table reports that it cleared a selection; the on-hold tab
     * always gives false.
     */
    @Override
    public boolean isChanged() {
        ActionTable table = createEditor();
        return table != null && table.clearSelectionIfAny();
    }

    /**
     * Passes null to copyActions on the active table, then runs updateImage, which reloads the
     * pane.
     */
    @Override
    public void onHide() {
        ActionTable table = createEditor();
        if (table != null) {
            table.copyActions((Action2) null);
            updateImage();
        }
    }

    /**
     * After confirmation, pastes into the active table at the fixed index 99999 and redraws it.
     */
    @Override
    public void onResize() {
        boolean confirmed = Dialogs.confirm(Messages.getMessage("MultiActionSelection.sure_to_paste_the_selected_actions"));
        if (confirmed) {
            ActionTable table = createEditor();

            if (table != null) {
                table.pasteActionsAt(99999);
                table.reloadItems();
            }
        }
    }

    /**
     * Selects all rows in the active table, then reloads the pane.
     */
    @Override
    public void save() {
        if (actionTabs.getSelectionModel().getSelectedIndex() == 2) {
            // the on-hold tab has no action table
            return;
        }

        if (target != null) {
            // The on-hold case has already returned, so createEditor gives a table here.
            createEditor().selectAll2();
        }

        onReady();
    }

    /**
     * Imports an image from outside the icons folder and copies both action tables into target.
     */
    @Override
    public void refresh() {
        boolean isPng = true;

        // Nothing is copied for an empty path or one already inside the icons folder. For
        // "C:/pics/Photo.JPG" the lowercase check picks ".jpg"; paths matching neither test keep
        // ".png".
        if (!imagePath.isEmpty() && !imagePath.contains(AppPaths.getIconsFolder())) {

            String extension = ".png";

            if (imagePath.toLowerCase().contains(".jpg")) {
                extension = ".jpg";
            }

            // Tested after ".jpg", so a path containing both ends up as ".gif" and is copied
            // rather than resized.
            if (imagePath.toLowerCase().contains(".gif")) {
                extension = ".gif";
                isPng = false;
            }

            // The current time in milliseconds becomes the file name, for example "<millis>.png",
            // inside the icons folder.
            String newFileName = "" + new Date().getTime() + extension;
            String s = AppPaths.getIconsFolder() + File.separator + newFileName;
            try {
                if (isPng) {
                    // Resized with Thumbnailator to fit within 128 by 128 px, keeping the aspect
                    // ratio, and written as ARGB.
                    Thumbnails.of(imagePath).size(128, 128).
                            imageType(BufferedImage.TYPE_INT_ARGB).toFile(s);
                } else {
                    // GIF files are copied byte for byte with Guava's Files.copy, without
                    // resizing.
                    Files.copy(new File(imagePath), new File(s));
                }
                target.setIconFile(newFileName);
            } catch (IOException e) {
                String oldImagePath = "";
                Logger.getInstance().logInfo("Edit Button", "Failed to copy icon image: " + e.getLocalizedMessage());
            }
        }

        // Runs even when no image was imported, so the table contents always end up in target.
        target.setPressActions(pressedActionList.getActions());
        target.setEventActions(eventActionList.getActions());
    }

    /**
     * Replaces the key list of every press action that is a HoldKeyPressEndAction whose key id
     * matches categoryId, ignoring case. Other actions are left alone.
     */
    public void setCategoryActions(String categoryId, ArrayList<KeyEntry> keys) {
        // apply the changed keys to the press actions for this category key

        for (Action2 h : target.getPressActions()) {
            if (h instanceof HoldKeyPressEndAction) {
                HoldKeyPressEndAction keyAction = (HoldKeyPressEndAction) h;

                if (keyAction.getKeyId().equalsIgnoreCase(categoryId)) {
                    keyAction.getKeys().clear();

                    // The list is cleared and then refilled in the order given, so duplicates in
                    // keys stay duplicated.
                    for (KeyEntry k : keys) {
                        keyAction.addKey(k);
                    }
                }
            }
        }
    }

    /**
     * Routes an action descriptor by its type and the selected tab. Event descriptors always go to
     * the event table, and other descriptors go to the press table, the event table or the on-hold
     * slots.
     */
    @Override
    public void applyAction(Action desc) {
        if (desc.isEvent()) {
            eventActionList.addDescriptor(desc);

            // An event dropped while the press tab is open switches to the event tab so the new
            // row can be seen.
            if (selectedTabIndex() == 0) {
                if (actionTabs != null) {
                    if (actionTabs.getSelectionModel() != null) {
                        actionTabs.getSelectionModel().select(1); // select second tab
                    }
                }
            }
        } else {
            if (selectedTabIndex() == 0) {
                pressedActionList.addDescriptor(desc);
            } else if (selectedTabIndex() == 1) {
                eventActionList.addDescriptor(desc);
            } else {
                // Outside tabs 0 and 1, including -1, a visuals change action becomes the hold
                // visual.
                if (desc.getActionClass() == ChangeButtonVisualsAction.class) {
                    target.setHoldValueAction(ActionBuilder.createAction(desc, desc.getArgs()));
                } else if (desc.getActionClass() != null) {

                    // Only a direct subclass of Stage or MovableStage counts as an editor window;
                    // it is opened instead of being stored, and onReady is skipped.
                    if (desc.getActionClass().getSuperclass() == Stage.class || desc.getActionClass().getSuperclass() == MovableStage.class) {
                        openActionEditor(desc.getActionClass(), desc.getArgs(), desc.getParams(), -1);
                        return;
                    }

                    target.setHoldAction(ActionBuilder.createAction(desc, desc.getArgs()));
                } else {
                    target.setHoldAction(ActionBuilder.createAction(desc, desc.getArgs()));
                }
                onReady();
            }
        }
    }

    /**
     * Sets the hold action directly and reloads the pane.
     */
    public void setAction(Action2 action) {
        target.setHoldAction(action);
        onReady();
    }

    public boolean isOnHoldTabSelected() {
        if (selectedTabIndex() == 2) {
            return true;
        }

        return false;
    }

    /**
     * Opens an action editor window by reflection through its (Stage, Object[]) constructor, with
     * selectedIndex appended to the arguments. For example, {a, b} with -1 becomes {a, b, -1}, and
     * null args become {-1}.
     */
    private void openActionEditor(Class actionWindow, Object[] args, ArrayList<Pair<String, Object>> params, int selectedIndex) {
        try {
            if (args == null) {
                args = new Object[0];
            }
            args = Arrays.copyOf(args, args.length + 1);
            args[args.length - 1] = selectedIndex;

            Stage stage = this.stage;

            Constructor ct = actionWindow.getConstructor(new Class[]{Stage.class, Object[].class});
            Stage i = (Stage) ct.newInstance(stage, args);
            i.initOwner(stage);
            // Window-modal: the owner stage is blocked while the editor stays open.
            i.initModality(Modality.WINDOW_MODAL);
            i.show();

        } catch (Exception ex) {
            Logger.getInstance().logInfo("Edit Button", "Failed to create action edit window: " + ex.getLocalizedMessage());
            Logger.getInstance().logInfo("Edit Button", "Failed to create action edit window: " + ex.toString());

            // Let's trace what code has gone into creating this
            StackTraceElement[] elements = ex.getStackTrace();

            Logger.getInstance().logInfo("Edit Button", "Method history:");
            // Logs the method name of every stack frame except the last one.
            for (int c = 0; c < elements.length - 1; c++) {
                Logger.getInstance().logInfo("Edit Button", "[" + c + "] " + elements[c].getMethodName());
            }
        }
    }

    @Override
    public int getRowCount() {
        return selectedTabIndex();
    }

    @Override
    protected void bindTarget(ButtonConfig newTarget) {
        pressedActionList.setActions(newTarget.getPressActions());
        eventActionList.setActions(newTarget.getEventActions());
    }

    @Subscribe
    public void onActionColorSchemaHasChangedMsg(ActionColorSchemaChangedMsg source) {
        // Posts may come from any thread, so reloading is done on the FX thread, and tables that
        // were never built are skipped.
        Platform.runLater(() -> {
            if (pressedActionList != null) {
                pressedActionList.reloadItems();
            }

            if (eventActionList != null) {
                eventActionList.reloadItems();
            }
        });
    }

    @Subscribe
    public void onActionThemeHasChangedMsg(ValueHolder id) {
        // Each table gets a renderer built from the posted value and is then reloaded on the FX
        // thread.
        Platform.runLater(() -> {
            if (pressedActionList != null) {
                pressedActionList.setRenderer(ThemeSchemes.createRenderer(id.getValue()));
                pressedActionList.reloadItems();
            }

            if (eventActionList != null) {
                eventActionList.setRenderer(ThemeSchemes.createRenderer(id.getValue()));
                eventActionList.reloadItems();
            }
        });
    }

    @Subscribe
    public void onCategoryExpandedEventMsg(Tag source) {
        // Does nothing when the inherited pane is null; otherwise it calls refreshUnlessSearching
        // on it.
        if (pane != null) {
            pane.refreshUnlessSearching();
        }
    }

    public ActionTable getPressedActionList() {
        return pressedActionList;
    }

    public ActionTable getEventActionList() {
        return eventActionList;
    }

    @Override
    public ActionTable createEditor() {
        if (selectedTabIndex() == 0) {
            return pressedActionList;
        } else if (selectedTabIndex() == 1) {
            return eventActionList;
        }

        return null; // this is special case on hold
    }

    public Node getPreview() {
        return previewPane;
    }

    protected void clearIconFileName() {
        // Clears only target's icon file; imagePath keeps its value.
        target.setIconFile("");
    }

    @Override
    protected void showSourceDialog() {
        {
            // The lambda's imagePath parameter hides the field; the chosen path goes through
            // processImage before the preview is redrawn.
            IconPackSelectorFrame p = new IconPackSelectorFrame(stage, (imagePath) -> {
                processImage(imagePath);
                updatePreview();
            });
            p.showCenteredOnScreen();
        }
    }

    @Override
    public void reset() {
        // Only the active flag changes; the event bus registration and the controls stay as they
        // are.
        active.set(false);
    }
}
