/*
 * Builds and runs the application's undecorated main window: a custom title bar, a tab pane of
 * eight sections that are built only when selected, and a bottom bar with the network-interface
 * selector and the device connection indicator. The constructor wires these in a fixed order,
 * registers the instance on the shared Guava event bus and publishes it through the static
 * instance field. The @Subscribe handlers then react to connection, progress, settings, deep-link
 * and exit events, mostly moving UI work onto the JavaFX thread with Platform.runLater. Only the
 * selected tab holds built panes: selectTab clears the old tab and fillTab builds the new one, and
 * the field selectedTab records which index is live. Window geometry is read from and written back
 * to preferences under the key "main", and restore and shutdown stop plugins before touching the
 * data folder or exiting.
 */
package app.main;

import app.core.MainJavaFXApp;
import app.core.actions2.ActionDispatcher;
import app.core.model.BooleanValue;
import app.core.connection.events.ConnectedDeviceDataChangedEvent;
import app.core.model.StringPair;
import app.core.model.StringValue;
import app.core.connection.ClientConnection;
import app.core.connection.ConnectionManager;
import app.core.device.model.DeviceModelBase;
import app.core.device.model.DeviceAuthenticatedEvent;
import app.core.device.ui.DeviceInfoPopup;
import app.core.controls.AppPaths;
import app.core.controls.premade.events.ControlIconReceivedEvent;
import app.core.dialogs.Dialogs;
import app.core.dialogs.InfoAlert;
import app.core.association.FileImportManager;
import app.core.log.Logger;
import app.core.messages.AppClosingEvent;
import app.core.messages.BackupDoneEvent;
import app.core.messages.GracefulExitEvent;
import app.core.messages.HideBusyScreenEvent;
import app.core.model3.ProgressMessage;
import app.core.messages.RestoreFailedEvent;
import app.core.messages.RestoreStageEvent;
import app.core.model3.TargetHolder;
import app.core.model4.ButtonConfig;
import app.core.model4.Coordinate;
import app.core.model4.LocatedItem;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.core.model4.TitledEntry;
import app.core.model4.WindowState;
import app.core.notification.Notification;
import app.core.notification.NotificationBuilder;
import app.core.notification.NotificationManager;
import app.core.pages.PageManager;
import app.core.state.StateSystem;
import app.core.theme.ThemeManager;
import app.core.theme.ThemeSchemes;
import app.core.updater2.UpdateCheckThread;
import app.core.updater2.UpdateManager;
import app.core.updater2.Version;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.twitch.TwitchApi;
import app.twitch.TwitchPubSub;
import app.twitch.ObservableStates;
import app.twitch.event2.RaidEvent;
import app.tutorial.TutorialManager;
import app.tutorial.TutorialStep;
import app.apple.BouncingWindow;
import app.apple.VoiceManager;
import app.keymap.spare.ServicesQuitEvent;
import app.plugin.PluginManager;
import app.automation.AutomationTests;
import app.automation.MouseTracker;
import app.assets.AssetGalleryTab;
import app.assets.AssetsMarketPane;
import app.event.EventManager;
import app.event.EventsInfoPane;
import app.event.GlobalEventView;
import app.ui.events.messages.EventsReloadedEvent;
import app.flow.browser.FlowsInfoPane;
import app.flow.browser.FolderView;
import app.ui.guides.GuidesHelpSidebar;
import app.ui.guides.GuidesHelpTabs;
import app.logging.ui.LogSettingsTab;
import app.logging.ui.LogView;
import app.options.OptionsPanel;
import app.options.PageTab;
import app.options.PlugAndPlayPanel;
import app.settings.SettingsPane;
import app.settings.SettingsWindow;
import app.ui.settings.events.AppReloadEvent;
import app.settings.events2.RefreshEvent;
import app.settings.events2.SettingsChangedEvent;
import app.folders.menu.GlobalStatesTab;
import app.folders.menu.ValuesInfoPane;
import app.upgrades.UpgradeDialogs;
import app.border.upgrade.ProUpgrade;
import app.image.adjustment.ImageAdjustment;
import app.util.DocsGenerator;
import app.util.EventBusHolder;
import app.util.FontLoader;
import app.util.ImageCache;
import app.util.OsUtils;
import app.util.Settings;
import app.util.StageControls;
import app.util.StageResizeSupport;
import app.util.ThreadUtils;

import com.google.common.eventbus.Subscribe;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.apache.commons.io.FileUtils;
import org.openjdk.jmh.Main;

/**
 * The single main window of the application; other code reaches it through the static instance
 * field, which the constructor sets before anything else.
 */
public class MainStage extends Stage {


    /**
     * Default width, used as the fallback size for WindowState when no saved state exists, and
     * also passed to StageResizeSupport when resize handlers are installed.
     */
    public static double windowWidth = 1143;

    /**
     * Default height, used the same way as windowWidth for WindowState and StageResizeSupport.
     */
    static double windowHeight = 670;

    /**
     * Set by the constructor before any child window is created, so code that runs during
     * construction (the macOS BouncingWindow owner, restoreWindow) can already use it.
     */
    public static MainStage instance = null;
    /**
     * Distance between the mouse press point and the window's top-left corner, recorded on press
     * in makeDraggable and subtracted on each drag.
     */
    double dragOffsetX = 0, dragOffsetY = 0;

    private ComboBox<String> ipSelector;
    private BorderPane titleBar;
    private StackPane connectionIndicator = new StackPane();
    private Label connectionLabel;
    private StackPane rootPane = new StackPane();
    private BorderPane mainPane = new BorderPane();
    private StackPane busyOverlay;
    private String pendingText = null;
    /**
     * Saved position and size of the window, loaded in the constructor and updated by
     * saveWindowState; restoreWindow puts the stage back to these values.
     */
    WindowState windowState;

    /**
     * 15 by 15 grids that initWindow resets on start: every flag to false and every cell to the
     * coordinate (-1, -1).
     */
    private boolean[][] gridFlags = new boolean[15][15];
    private Coordinate[][] gridCells = new Coordinate[15][15];

    public AtomicBoolean stateFlag = new AtomicBoolean(false);
    public String statusText = "";
    private TabPane mainTabs;

    /**
     * Index of the tab whose panes are currently built, 0 to 7 as added in buildTabs; selectTab
     * and refreshTab use it to know which tab to clear.
     */
    int selectedTab = 0; // pages
    double restoreWidth = 100;
    private ArrayList<ImageAdjustment> controlList = new ArrayList<>();
    private DeviceInfoPopup connectionPopup = null;

    /**
     * Construction order matters: the instance is published, implicit exit is turned off, core
     * defaults are set, the stage style is fixed before the window can be shown, then the window,
     * the scene and the handlers are created.
     */
    public MainStage(boolean isFirstRun) {
        instance = this;

        Logger.getInstance().logInfo("Initializing TP", "Main screen start");

        app.core.MainJavaFXApp.lastCheckTime = System.currentTimeMillis();

        // With implicit exit off, closing or hiding the last window does not stop the JavaFX
        // runtime, so the process ends only through exitApplication.
        Platform.setImplicitExit(false);
        // SystemTrayRunner is queued on the AWT event thread, not the JavaFX thread, because
        // java.awt tray classes belong to AWT.
        EventQueue.invokeLater(new SystemTrayRunner(this));
        this.initCoreService();

        // JavaFX requires initStyle before the stage is first shown; UNDECORATED removes the
        // native frame, which is why buildTitleBar and makeDraggable provide title, buttons and
        // dragging.
        initStyle(StageStyle.UNDECORATED);
        Logger.getInstance().logInfo("Initializing TP", "Initializing general app settings...");
        // initWindow registers this object on the event bus and creates the data folders, so this
        // must run before the tabs are built and before anything below posts an event.
        this.initWindow();

        // Scene
        Logger.getInstance().logInfo("Initializing TP", "Creating main window...");

        rootPane = new StackPane();
        StageControls.applyBaseStyle(rootPane, this);
        Logger.getInstance().logInfo("Initializing TP", "Initializing fonts...");
        FontLoader.loadFonts(this);

        Logger.getInstance().logInfo("Initializing TP", "Initializing controls...");
        // The title bar is built before the tabs; the Ctrl+D handler below fires its mouse event
        // into this same node.
        titleBar = buildTitleBar();
        makeDraggable(titleBar);
        mainPane.setTop(titleBar);
        mainPane.setCenter(buildTabs());
        mainPane.setBottom(buildConnectionBar());
        mainPane.setStyle("-fx-background-color: #1e1e1e;");
        // On macOS the app menu goes into the system menu bar; Close posts AppClosingEvent and
        // then GracefulExitEvent, and the second reaches onRequestGracefullyExit, which calls
        // exitApplication.
        if (OsUtils.isMac()) {
            MenuBar menuBar = new MenuBar();
            Menu appMenu = new Menu("Touch Portal");
            MenuItem restoreItem = new MenuItem("Open");
            restoreItem.setOnAction(e -> restoreWindow());
            appMenu.getItems().add(restoreItem);
            MenuItem exitItem = new MenuItem("Close");
            exitItem.setOnAction(e -> {
                EventBusHolder.getBus().post(new AppClosingEvent());
                EventBusHolder.getBus().post(new GracefulExitEvent());
            });
            appMenu.getItems().add(exitItem);
            menuBar.getMenus().add(appMenu);

            menuBar.setUseSystemMenuBar(true);
            rootPane.getChildren().addAll(menuBar, mainPane);
        } else {
            rootPane.getChildren().add(mainPane);

        }


        Logger.getInstance().logInfo("Initializing TP", "Initializing main scene...");
        // Saved state is read from preferences under "main", the same key saveWindowState writes;
        // windowWidth and windowHeight are given as defaults for when nothing is stored.
        windowState = new WindowState(Pref.getInstance().getWindowState("main"), windowWidth, windowHeight);
        Scene scene = new Scene(rootPane, windowState.getWidth(), windowState.getHeight());
        scene.setFill(Color.valueOf("#1e1e1e"));
        this.setX(windowState.getLeft());
        this.setY(windowState.getTop());
        this.setScene(scene);
        scene.setOnKeyPressed(new javafx.event.EventHandler<KeyEvent>() {

            public void handle(KeyEvent ke) {
                // Ctrl+D fires a synthetic primary-button click with click count 2 at the title
                // bar; the title bar's click handler sees PRIMARY and count 2 and calls
                // toggleMaximize, so this shortcut acts like a double-click on the title.
                KeyCombination kc1 = new KeyCodeCombination(KeyCode.D, KeyCombination.CONTROL_DOWN);
                if (kc1.match(ke)) {

                    Event.fireEvent(titleBar, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                        MouseButton.PRIMARY, 2, true, true, true, true, true, true, true, true, true, true, null));

                }
                KeyCombination kc2 = new KeyCodeCombination(KeyCode.I, KeyCombination.CONTROL_DOWN);
                if (kc2.match(ke)) {
                    mainTabs.getSelectionModel().select(Pref.getInstance().isExpertMode() ? 1 : 1);
                }

            }
        });
        // A second key listener on the stage itself, in addition to the scene's handler above.
        this.addEventHandler(KeyEvent.KEY_PRESSED, new StageKeyHandler(this));


        focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> arg0, Boolean oldPropertyValue,
                                Boolean newPropertyValue) {
                // Gaining focus queues a refresh of the state lists on the ordered worker thread.
                if (newPropertyValue) {
                    ThreadUtils.runOnThreadInOrder(() -> {
                        StateSystem.getInstance().refreshStateLists();
                    });

                }
            }


        });
        focusedProperty().addListener(new FocusBadgeListener(this));


        // On Linux a width change of the scene schedules a forced refresh of the current tab,
        // which is why toggleMaximize skips its own refresh on Linux; the window close request
        // there also ends the whole application.
        if (OsUtils.isLinux()) {
            scene.widthProperty()
                .addListener((observable, oldValue, newValue) -> Platform.runLater(() -> refreshCurrentTab(true)));
            this.setOnCloseRequest(e -> {
                exitApplication();
            });
        }
        // On macOS an application-modal BouncingWindow owned by this stage is shown at screen
        // position (100, 100) during startup.
        if (OsUtils.isMac()) {
            BouncingWindow bouncingWindow = new BouncingWindow();
            bouncingWindow.initOwner(MainStage.instance);
            bouncingWindow.initModality(Modality.APPLICATION_MODAL);
            bouncingWindow.setX(100);
            bouncingWindow.setY(100);
            bouncingWindow.show();
        }


        StageResizeSupport.installResizeHandlers(this, MainStage.windowWidth, MainStage.windowHeight,
            Double.MAX_VALUE, Double.MAX_VALUE);

         // The returned value is discarded; the call only makes sure the EventManager singleton is
         // created during startup.
         EventManager.getInstance();

        UpdateManager.getInstance().checkForUpdates();


         // After a 5000 ms delay an EventsReloadedEvent is posted, and if any file association is
         // registered, the first one is imported on the JavaFX thread.
         ThreadUtils.runDelayed(5000, () -> {
             EventBusHolder.getBus().post(new EventsReloadedEvent());
             if(FileImportManager.getInstance().getAssociations().size()>0) {
                 Platform.runLater(() -> FileImportManager.getInstance().importFirstAssociation());
             }
         });

        Logger.getInstance().logInfo("Initializing TP", "Main Stage Initialized");

        // On first run the dimming overlay is added before the tutorial, because showTutorial
        // hands busyOverlay to the TutorialManager as its host.
        if (isFirstRun) {
            addBusyOverlay();
            showTutorial();
        }

    }

    /**
     * Builds the first-run walkthrough: the manager is reset, then six steps are added in the
     * order they are meant to be shown, each with a message-key title and body, a screen point,
     * and for the middle steps a side and anchor value.
     */
    private void showTutorial() {
        TutorialManager.getInstance().reset();

        TutorialStep step1 = new TutorialStep();
        step1.setTitle(Messages.getMessage("Tutorial.step_welcome_title"));
        step1.setDescription(Messages.getMessage("Tutorial.step_welcome_body"));
        step1.setPosition(new Point2D(-1, -1));
        TutorialManager.getInstance().addStep(step1);

        TutorialStep step2 = new TutorialStep();
        step2.setTitle(Messages.getMessage("MainStage.title_pages"));
        step2.setDescription(Messages.getMessage("Tutorial.step_pages_control"));
        step2.setPosition(new Point2D(100, 130));
        step2.setSide(1);
        step2.setAnchor(10);
        TutorialManager.getInstance().addStep(step2);

        TutorialStep step22 = new TutorialStep();
        step22.setTitle(Messages.getMessage("MainStage.title_pages"));
        step22.setDescription(Messages.getMessage("Tutorial.step_pages_field"));
        step22.setPosition(new Point2D(300, 300));
        step22.setSide(3);
        step22.setAnchor(11);
        TutorialManager.getInstance().addStep(step22);

        TutorialStep step3 = new TutorialStep();
        step3.setTitle(Messages.getMessage("Tutorial.title_premade_buttons"));
        step3.setDescription(Messages.getMessage("Tutorial.step_premade_buttons_body"));
        step3.setPosition(new Point2D(550, 200));
        step3.setSide(4);
        step3.setAnchor(10);
        TutorialManager.getInstance().addStep(step3);

        TutorialStep step4 = new TutorialStep();
        step4.setTitle(Messages.getMessage("Tutorial.title_update"));
        step4.setDescription(Messages.getMessage("Tutorial.step_update_body"));
        step4.setPosition(new Point2D(610, 38));
        step4.setSide(1);
        step4.setAnchor(12);
        TutorialManager.getInstance().addStep(step4);

        TutorialStep step5 = new TutorialStep();
        step5.setTitle(Messages.getMessage("Tutorial.step_done_title"));
        step5.setDescription(Messages.getMessage("Tutorial.step_done_body"));
        step5.setPosition(new Point2D(-1, -1));
        TutorialManager.getInstance().addStep(step5);


        TutorialManager.getInstance().show(busyOverlay);
    }

    /**
     * Adds a semi-transparent black StackPane on top of the main pane; it is the last child of
     * rootPane, so it covers everything else.
     */
    private void addBusyOverlay() {
        busyOverlay = new StackPane();
        busyOverlay.setStyle("-fx-background-color: #00000088;");
        rootPane.getChildren().add(busyOverlay);
    }

    /*******************************************
     * MAIN UI COMPONENTS
     ******************************************/
    private Node buildTabs() {
        // Eight tabs are added in a fixed order, and each handler passes its own position to
        // selectTab; the indices 0 to 7 must stay in step with the switch statements in fillTab
        // and updateTabPopups and with the logs check (6) in the minimize button.
        mainTabs = new TabPane();
        addTab(mainTabs, Messages.getMessage("MainStage.title_pages"), new EventHandler<Event>() {
            @Override
            public void handle(Event e) {
                selectTab(0);
            }
        });

        addTab(mainTabs, Messages.getMessage("MainStage.title_global_states"), new EventHandler<Event>() {
            @Override
            public void handle(Event e) {
                selectTab(1);
            }
        });

        addTab(mainTabs, Messages.getMessage("MainStage.title_global_events"), new EventHandler<Event>() {
            @Override
            public void handle(Event e) {
                selectTab(2);
            }
        });


        addTab(mainTabs, Messages.getMessage("MainStage.title_flow_templates"), new EventHandler<Event>() {
            @Override
            public void handle(Event e) {
                selectTab(3);
            }
        });
        addTab(mainTabs, Messages.getMessage("MainStage.title_asset_gallery"), new EventHandler<Event>() {
            @Override
            public void handle(Event e) {
                selectTab(4);
            }
        });
        addTab(mainTabs, Messages.getMessage("MainStage.title_guides_and_help"), new EventHandler<Event>() {
            @Override
            public void handle(Event e) {
                selectTab(5);
            }
        });
        addTab(mainTabs, Messages.getMessage("MainStage.title_logs"), new EventHandler<Event>() {
            @Override
            public void handle(Event e) {
                selectTab(6);
            }
        });

        // The settings tab (index 7).
        addTab(mainTabs, Messages.getMessage("SettingsFrame.Screen_Title"), new EventHandler<Event>() {
            @Override
            public void handle(Event e) {
                selectTab(7);
            }
        });

        // Only the pages tab (index 0) is built at start, matching the initial value of
        // selectedTab.
        fillTab(0);

        mainTabs.setPrefHeight(8000);

        mainTabs.getStyleClass().add("MainMenuTabPane");
        mainTabs.setStyle(ThemeManager.getInstance().getPaletteDescription());
        return mainTabs;
    }

    /**
     * Swaps the built content from the current tab to tab idx. A call with the index that is
     * already current does nothing, so repeated selection events do not rebuild anything.
     */
    private void selectTab(int idx) {
        if (this.selectedTab != idx) {
            clearTab(this.selectedTab);
            this.selectedTab = idx;
            fillTab(this.selectedTab);
        }
    }

    /**
     * Rebuilds the current tab from scratch even though its index has not changed, unlike
     * selectTab.
     */
    public void refreshTab() {
        clearTab(selectedTab);
        fillTab(selectedTab);
    }

    /**
     * Builds fresh panes for tab idx after refreshing the state lists; a failed refresh is only
     * logged and the tab is still built. The index must be 0 to 7, because getTabs().get throws
     * for any other value. Since clearTab leaves the tab's content null, a new BorderPane is
     * created here when needed.
     */
    private void fillTab(int idx) {

        try {
            StateSystem.getInstance().refreshStateLists();
        } catch (Exception ex) {
            Logger.getInstance().logInfoOrError("System",
                "Loading tabs has issues - reloading states partly unsuccesfull", true);
        }
        Tab tab = mainTabs.getTabs().get(idx);
        if (tab != null) {

            BorderPane cnt = (BorderPane) tab.getContent();

            // set content here :)
            if (cnt == null) {
                cnt = new BorderPane();
                tab.setContent(cnt);
            }

            switch (idx) {
                case 0:


                    // For the pages tab, expert mode pairs the page view with a PlugAndPlayPanel
                    // set as its overlay; otherwise an OptionsPanel is registered as its page
                    // listener. In both cases the panel sits on the right.
                    PageTab pageTab = new PageTab(instance);
                    if (Pref.getInstance().isExpertMode()) {
                        PlugAndPlayPanel optionsPanel = new PlugAndPlayPanel();
                        pageTab.setOverlay(optionsPanel);
                        cnt.setRight(optionsPanel);

                    } else {
                        OptionsPanel optionsPanel = new OptionsPanel();
                        pageTab.setPageListener(optionsPanel);
                        cnt.setRight(optionsPanel);

                    }
                    cnt.setCenter(pageTab);
                    break;
                case 1:
                    cnt.setRight(new ValuesInfoPane());
                    cnt.setCenter(new GlobalStatesTab());
                    break;
                case 2:
                    cnt.setRight(new EventsInfoPane());
                    cnt.setCenter(new GlobalEventView());
                    break;
                case 3:
                    cnt.setRight(new FlowsInfoPane());
                    cnt.setCenter(new FolderView());
                    break;
                case 4:
                    cnt.setRight(new AssetsMarketPane());
                    cnt.setCenter(new AssetGalleryTab());
                    break;
                case 5:
                    cnt.setRight(new GuidesHelpSidebar());
                    cnt.setCenter(new GuidesHelpTabs());
                    break;
                case 6:
                    cnt.setRight(new LogSettingsTab());
                    cnt.setCenter(new LogView());
                    break;
                case 7:
                    cnt.setCenter(new SettingsPane());
                    break;
                default:
                    break;
            }

        }

        // Runs after the switch, so the panes just built get their first refresh or onShow call;
        // if the center is still empty, refreshCurrentTab falls back to selecting tab 0.
        refreshCurrentTab(false);


    }

    /**
     * Gives the current center panel its onHide call, then drops the tab's whole BorderPane, so
     * fillTab starts from an empty tab next time. Background work in ThreadUtils is stopped after
     * every clear.
     */
    private void clearTab(int idx) {

        Tab tab = mainTabs.getTabs().get(idx);
        if (tab != null) {
            BorderPane cnt = (BorderPane) tab.getContent();
            // get content here :)
            if (cnt != null) {
                UpgradePanel panel = (UpgradePanel) cnt.getCenter();
                if (panel != null) {
                    panel.onHide();
                }
                // unset here all nodes :)

                tab.setContent(null);
            }
        }

        ThreadUtils.stopBackgroundWork();

    }

    /**
     * Creates one non-closable tab with an empty themed BorderPane as its content and attaches the
     * handler that runs when the tab's selection changes.
     */
    private BorderPane addTab(TabPane tabPane, String label, EventHandler<Event> evt) {
        Tab tab = new Tab(label);
        tab.setClosable(false);
        tab.setOnSelectionChanged(evt);
        tabPane.getTabs().add(tab);
        BorderPane panel = new BorderPane();
        panel.getStyleClass().add("MainMenuTabPaneContent");
        panel.setStyle(ThemeManager.getInstance().getPaletteDescription());
        tab.setContent(panel);

        return panel;
    }

    public boolean isCompact() {
        return false;
    }

    /**
     * Sets the state system to its defaults; the constructor calls this before the tabs are built,
     * and fillTab reads those state lists.
     */
    private void initCoreService() {
        StateSystem.getInstance().initDefaults();
    }

    /**
     * Moves the window with the mouse: the press stores the offset and each drag places the window
     * at the mouse position minus that offset, with x and y never below 0. Example: a press at
     * (500, 300) with the window at (400, 280) stores (100, 20); a drag to (90, 10) gives (-10,
     * -10), which becomes (0, 0).
     */
    public void makeDraggable(BorderPane p) {

        p.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                dragOffsetX = event.getScreenX() - getX();
                dragOffsetY = event.getScreenY() - getY();
            }
        });

        p.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                setX(Math.max(event.getScreenX() - dragOffsetX, 0));
                setY(Math.max(event.getScreenY() - dragOffsetY, 0));
            }
        });
    }

    /**
     * Stores "WIFI" as the last connection type and posts the full combo text, including the port
     * suffix, as a StringValue on the event bus.
     */
    private void selectNetworkInterface(String iface) {
        Pref.getInstance().setLastUsedConnectionType("WIFI");
        EventBusHolder.getBus().post(new StringValue(iface));
    }

    /**
     * Builds the bottom bar: the interface selector on the left and, aligned right, the status
     * label and a 16-pixel round indicator that shows a device popup while the mouse is over it.
     */
    private HBox buildConnectionBar() {
        HBox connectionPanel = new HBox();
        connectionPanel.getStyleClass().add("ipContainer");
        connectionPanel.setStyle(ThemeManager.getInstance().getPaletteDescription());
        List<TitledEntry> interfaces = new ArrayList<>();
        Logger.getInstance().logInfo("Initializing TP", "Get local ips...");
        ArrayList<TitledEntry> ips = ThreadUtils.getLocalIpAddresses();

        ipSelector = new ComboBox<>();
        connectionPanel.getChildren().add(ipSelector);
        ipSelector.getStyleClass().add("StandardComboBox");
        StageControls.setControlWidth(ipSelector, 250);
        // Each local address is shown as the entry text followed by the second port in
        // parentheses, for example "entry (port)"; the last used value below is formatted the same
        // way so it can match an item.
        for (TitledEntry ipIter : ips) {
            ipSelector.getItems()
                .add(ipIter.toString() + " (" + Pref.getInstance().getPortTwo() + ")");

        }

        Logger.getInstance().logInfo("Initializing TP", "Loading last connection value...");

        TitledEntry preferredNetwork = ThreadUtils.getLastConnection();
        // When no last connection is stored, a fixed placeholder text with the port suffix becomes
        // the visible value.
        String lastUsedNetworkValue = "Something went wrong...";
        if (preferredNetwork != null) {
            lastUsedNetworkValue = preferredNetwork.toString();
        }

        ipSelector.setValue(lastUsedNetworkValue + " (" + Pref.getInstance().getPortTwo() + ")");

        Logger.getInstance().logInfo("Initializing TP", "Setup selection model...");
        // Handle selection
        ipSelector.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {

                // A change that differs only in letter case is ignored; otherwise the text is
                // parsed back into an entry and used only when parsing succeeds, being saved as
                // the setting "usedNetworkInterface" before the interface is selected.
                if (newVal.equalsIgnoreCase(oldVal))
                    return;
                String networkInterface = newVal;
                TitledEntry ipIter = TitledEntry.parse(networkInterface);
                if (ipIter != null) {
                    Settings.getInstance().save("usedNetworkInterface", ipIter.toString());
                    selectNetworkInterface(networkInterface);
                }
            }
        );

        Logger.getInstance().logInfo("Initializing TP", "Creating simple controls...");


        HBox.setMargin(ipSelector, new Insets(5, 0, 0, 5));

        HBox mainConnectionContainer = new HBox();
        HBox.setHgrow(mainConnectionContainer, Priority.ALWAYS);
        mainConnectionContainer.setAlignment(Pos.CENTER_RIGHT);
        HBox connectionPanelContainer = new HBox();


        connectionPanelContainer.setAlignment(Pos.CENTER);
        connectionPanelContainer.setPadding(new Insets(0, 0, 0, 0));

        HBox.setMargin(connectionPanelContainer, new Insets(6, 10, 6, 0));

        connectionLabel = new Label("");
        connectionLabel.getStyleClass().add("whiteLabel");
        connectionPanelContainer.getChildren().add(connectionLabel);

        connectionIndicator = new StackPane();
        StageControls.setPaneHeight(connectionIndicator, 16);
        StageControls.setPaneWidth(connectionIndicator, 16);

        connectionIndicator.setStyle("-fx-background-color: red; -fx-background-radius: 8px;");

        connectionPanelContainer.getChildren().add(connectionIndicator);
        HBox.setMargin(connectionIndicator, new Insets(0, 0, 0, 10));


        // A new popup is created on every mouse entry, after any earlier one is closed, and placed
        // relative to the container's screen position at that moment.
        connectionPanelContainer.setOnMouseEntered(event -> {
            if (connectionPopup != null) {
                connectionPopup.close();
            }

            Point2D location = connectionPanelContainer.localToScreen(0, 0);
            connectionPopup = new DeviceInfoPopup(location);

            // - Align right edge with container
            connectionPopup.setX(location.getX() - (connectionPopup.getPopupWidth() - connectionPanelContainer.getWidth()) + 10);

            // - Position above the container
            connectionPopup.setY(location.getY() - connectionPopup.getPopupHeight() - 6);

            // - Show the popup
            connectionPopup.show();
        });

        // Leaving the container closes the popup and clears the field, so the next entry starts
        // without a popup.
        connectionPanelContainer.setOnMouseExited(event -> {
            if (connectionPopup != null) {
                connectionPopup.close();
                connectionPopup = null;
            }
        });

        mainConnectionContainer.getChildren().add(connectionPanelContainer);

        connectionPanel.getChildren().add(mainConnectionContainer);


        Logger.getInstance().logInfo("Initializing TP", "Update connection indicator...");
        // The label and indicator exist only from this point, so the first status update has to
        // come after they are created.
        refreshConnectionIndicator();

        Logger.getInstance().logInfo("Initializing TP", "Done loading main screen...");
        return connectionPanel;
    }



    /**
     * Redraws the bottom-right status. A lock image is added when ActionDispatcher.isPrefEnabled
     * is true. Each connection counts as full when its state is 3 and the device is ready, as
     * partial when only the device is ready, and is skipped otherwise.
     */
    public void refreshConnectionIndicator() {
        connectionIndicator.getChildren().clear();

        if (ActionDispatcher.isPrefEnabled()) {
            ImageView img = new ImageView(ImageCache.getInstance().getImage("locked10px.png"));
            connectionIndicator.getChildren().add(img);
        }

        if (ConnectionManager.getInstance().getConnections().size() > 0) {
            int deviceConnected = 0;
            int deviceHalfConnected = 0;
            for (ClientConnection con : ConnectionManager.getInstance().getConnections()) {

                if (con.getState() == 3 && con.isDeviceReady()) {
                    deviceConnected++;
                } else {
                    if (con.isDeviceReady()) {
                        deviceHalfConnected++;
                    }
                }
            }

            String text = "";
            // The indicator turns green when at least one device is counted as full or partial.
            // Example: one connection in state 3 and ready plus one ready in another state gives 1
            // full and 1 partial, so the combined message and green are used. Connections with no
            // ready device show the not-connected text in red.
            if (deviceConnected > 0 && deviceHalfConnected > 0) {
                text = Messages.getMessageWithArgs("MultiConnection.label_amount_connected_devices_and_partial", "" + deviceConnected, "" + deviceHalfConnected);
                connectionIndicator.setStyle("-fx-background-color: green; -fx-background-radius: 8px;");
            } else
                if (deviceConnected > 0) {
                    text = Messages.getMessageWithArgs("MultiConnection.label_amount_connected_devices", "" + deviceConnected);
                    connectionIndicator.setStyle("-fx-background-color: green; -fx-background-radius: 8px;");
                } else
                    if (deviceHalfConnected > 0) {
                        text = Messages.getMessageWithArgs("MultiConnection.label_amount_partial_connected_devices", "" + deviceHalfConnected);
                        connectionIndicator.setStyle("-fx-background-color: green; -fx-background-radius: 8px;");
                    } else {
                        text = Messages.getMessage("MainStage.connection_label_device_not_connected");
                        connectionIndicator.setStyle("-fx-background-color: red; -fx-background-radius: 8px;");
                    }


            connectionLabel.setText(text);
        } else {
            connectionIndicator.setStyle("-fx-background-color: red; -fx-background-radius: 8px;");
            connectionLabel.setText(Messages.getMessage("MainStage.connection_label_device_not_connected"));
        }
    }

    /**
     * PageTab content is told to redraw its page, with optForce passed on; any other panel gets
     * onShow. When the current tab has no center, tab 0 is selected, which rebuilds the pages tab
     * through its selection handler.
     */
    public void refreshCurrentTab(boolean optForce) {
        UpgradePanel panel = currentTabContent();
        if (panel != null) {
            if (panel instanceof PageTab) {
                ((PageTab) panel).refreshPage(optForce);
            } else {
                panel.onShow();

            }
        } else {
            mainTabs.getSelectionModel().select(0);
        }

    }

    /**
     * Adds a button at row and col only when the selected tab's center is a PageTab; on any other
     * tab the call does nothing.
     */
    public void dispatchCellEvent(int row, int col, ButtonConfig cellData) {
        BorderPane pane = (BorderPane) mainTabs.getSelectionModel().getSelectedItem().getContent();
        if (pane != null && pane.getCenter() instanceof PageTab) {
            PageTab content = (PageTab) pane.getCenter();
            content.addButtonAt(row, col, cellData);
        }
    }



    private void initWindow() {

        for (int x = 0; x < 15; x++) {
            for (int y = 0; y < 15; y++) {
                gridFlags[x][y] = false;
                gridCells[x][y] = new Coordinate(-1, -1);
            }
        }
        EventBusHolder.getBus().register(this);

        java.io.File folder = new java.io.File(AppPaths.getIconsFolder());
        folder.mkdirs();
        java.io.File folderPages = new java.io.File(AppPaths.getPagesFolder());
        folderPages.mkdirs();
        folder = new java.io.File(AppPaths.getExportFolder());
        folder.mkdirs();
        folder = new java.io.File(AppPaths.getIconPacksFolder());
        folder.mkdirs();
        // Bundled icon packs are imported only after the icon-packs folder has been created on the
        // line above.
        AppPaths.importBundledPacks();
        folder = new java.io.File(AppPaths.getButtonsFolder());
        folder.mkdirs();
        folder = new java.io.File(AppPaths.getMiscFolder());
        folder.mkdirs();
        folder = new java.io.File(AppPaths.getPmcFolder());
        folder.mkdirs();
        folder = new java.io.File(AppPaths.getMiscPath("lightroom"));
        folder.mkdirs();

        setTitle("Touch Portal");
        getIcons().add(ImageCache.getInstance().getImage("androidicon.png"));

        new Thread(new Runnable() {
            public void run() {

            }
        }).start();
        // The colour scheme is applied here, before buildTabs and the other builders read the
        // theme palette in the constructor.
        ThemeSchemes.applyScheme();

        if (OsUtils.isMac()) {
            VoiceManager.getInstance().loadVoices();
        }

    }

    /**
     * Creates a backup of the data folder; safe to call from any thread.
     */
    public void createBackup() {
        // The backup runs through Platform.runLater, so it happens later on the JavaFX thread
        // whichever thread calls this; onBackupDoneMessage reloads the settings view when a
        // BackupDoneEvent arrives.
        Platform.runLater(() -> ThreadUtils.createBackup(this));
    }

    /**
     * Opens the folder of a backup in the system file browser.
     */
    public void showBackup(File backup) {
        try {
            Desktop.getDesktop().open(backup);
        } catch (IOException e) {
            Logger.getInstance().logError("Auto-Backup", "Cannot open the backup folder: " + e.getMessage());
        }
    }

    /**
     * Replaces the data folder with the given backup; plugins and the plugin server stop first.
     */
    public void restoreBackup(File backup) {
        // The order matters: plugins and the communication server are stopped and settings are
        // reset before the base folder is deleted and the backup is copied over it. Any
        // IOException in the delete or the copy is logged and shown as a fatal error, because the
        // folder may then be partly removed.
        File folder = new File(AppPaths.getBaseFolder());
        try {
            PluginManager.getInstance().stopAllPlugins();
            PluginManager.getInstance().stopCommunicationServer();
            Settings.getInstance().reset();
            FileUtils.deleteDirectory(folder);
            FileUtils.copyDirectory(backup, folder);
        } catch (IOException e) {
            Logger.getInstance().logError("Auto-Backup", "Restore backup failed: " + e.getMessage());
            Dialogs.showFatalError("Restoring the backup failed and the data folder may be incomplete. Please restore the backup manually, visit our websites FAQ for a guide.");
        }
    }

    /**
     * Removes the backup directory and its contents; a failure is only logged with the backup's
     * absolute path.
     */
    public void deleteBackup(File backup) {
        try {
            FileUtils.deleteDirectory(backup);
        } catch (IOException e) {
            Logger.getInstance().logError("Auto-Backup", "Cannot remove the backup " + backup.getAbsolutePath());
        }
    }

    /**
     * Reloads the pages from disk and redraws the current tab.
     */
    public void refreshPage() {
        PageManager.getInstance().reload();
        refreshCurrentTab(true);
    }

    /**
     * Opens the Twitch authorisation page in the browser; the scope name is only logged.
     */
    public void openTwitchAuthWindow(String scope) {
        Logger.getInstance().logInfo("Twitch", "Opening Twitch authorisation (" + scope + ")");
        ThreadUtils.openUrl(TwitchApi.getAuthUrl());
    }

    /**
     * Reached when GracefulExitEvent is posted, for example from the macOS menu's Close item.
     */
    @Subscribe
    public void onRequestGracefullyExit(GracefulExitEvent evt) {
        exitApplication();
    }

    @Subscribe
    public void onRestoreFailed(RestoreFailedEvent evt) {
        // Shows a fixed error dialog about the communication port being in use; the event itself
        // is not read.
        Dialogs.showError(
            "The port that has been set for communication is already in use by a different application. Please use a different port for Touch Portal in the settings. Communication is not possible at this moment because the port is already in use.");
    }

    @Subscribe
    public void onRestoreStage(RestoreStageEvent evt) {
        this.restoreWindow();
    }


    /**
     * Each progress message first removes any earlier overlay from rootPane, so at most one
     * overlay is shown, then adds a new one with a spinner and the message text 80 pixels below
     * the top.
     */
    @Subscribe
    public void onShowBusyScreenMsg(ProgressMessage evt) {



        // Each progress message detaches any earlier overlay before adding a new one and
        // replacing the reference.
        Platform.runLater(() -> {

            if (busyOverlay != null) {
                rootPane.getChildren().remove(busyOverlay);
            }
            busyOverlay = new StackPane();
            busyOverlay.setStyle("-fx-background-color: #00000088;");
            rootPane.getChildren().add(busyOverlay);
            ProgressIndicator spinner = new ProgressIndicator();
            busyOverlay.getChildren().add(spinner);
            Label lblText = new Label(evt.getMessage());
            lblText.setPadding(new Insets(80, 0, 0, 0));
            lblText.setStyle("-fx-text-fill: white;");
            busyOverlay.getChildren().add(lblText);
        });

    }

    @Subscribe
    public void onHideBusyScreenMsg(HideBusyScreenEvent evt) {
        // Empties and hides the overlay and removes it from rootPane; the field keeps the old
        // node, and the next progress message removes it again (a no-op) before creating a new
        // one.
        Platform.runLater(() -> {

            if (busyOverlay != null) {
                busyOverlay.getChildren().clear();
                busyOverlay.setMouseTransparent(true);
                busyOverlay.setVisible(false);
                busyOverlay.setManaged(true);
                rootPane.getChildren().remove(busyOverlay);
            }

        });

    }

    /**
     * Runs the shutdown on the JavaFX thread in a fixed order: on macOS a ServicesQuitEvent is
     * posted, then all plugins and the communication server are stopped, background services are
     * killed, and finally JavaFX and the JVM exit with status 0.
     */
    public void exitApplication() {
        Platform.runLater(() -> {
            if (OsUtils.isMac()) {
                // On macOS a ServicesQuitEvent is posted first, before plugins are stopped.
                EventBusHolder.getBus().post(new ServicesQuitEvent());
            }
            PluginManager.getInstance().stopAllPlugins();
            PluginManager.getInstance().stopCommunicationServer();

            OsUtils.killServices();
            Platform.exit();
            System.exit(0);
        });


    }

    /**
     * Device data, authentication and device model events all do the same two steps on the JavaFX
     * thread: redraw the connection indicator, then force a refresh of the current tab.
     */
    @Subscribe
    public void onConnectedDeviceDataHasChangedEvent(ConnectedDeviceDataChangedEvent evt) {
        Platform.runLater(() -> {
            refreshConnectionIndicator();
            refreshCurrentTab(true);

        });


    }

    @Subscribe
    public void onMultiConnectionDeviceHandschakeFinished(DeviceAuthenticatedEvent event) {
        Platform.runLater(() -> {
            refreshConnectionIndicator();
            refreshCurrentTab(true);

        });

    }


    @Subscribe
    public void onConnectionStatesChangedMsg(DeviceModelBase devModel) {
        Platform.runLater(() -> {
            refreshConnectionIndicator();
            refreshCurrentTab(true);
        });

    }

    /*******************************************
     * FRAME ACTIONS
     *******************************************/
    public void restoreWindow() {
        Logger.getInstance().logInfoOrError("System", "Restoring Touch Portal window", true);
        Platform.runLater(new Runnable() {
            @Override
            public void run() {

                instance.setX(windowState.getLeft());
                instance.setY(windowState.getTop());
                instance.setWidth(windowState.getWidth());
                instance.setHeight(windowState.getHeight());

                if (!instance.isShowing()) {
                    instance.show();
                }

                Platform.setImplicitExit(false);
                instance.toFront();

            }
        });
    }

    /**
     * Takes the current geometry into windowState and stores its string form under "main", the key
     * the constructor reads. Left and top are truncated to int, so a position of 120.7 is saved as
     * 120.
     */
    public void saveWindowState() {

        windowState.setMaximized(this.isMaximized());
        windowState.setWidth(this.getWidth());
        windowState.setHeight(this.getHeight());
        windowState.setLeft((int) this.getX());
        windowState.setTop((int) this.getY());
        Pref.getInstance().setWindowState("main", windowState.toString());
    }

    /**
     * Opens the page named by filter, but only when the current tab shows a PageTab.
     */
    public void applyTabFilter(String filter) {
        UpgradePanel panel = currentTabContent();
        if (panel != null && panel instanceof PageTab) {
            ((PageTab) panel).openPage(filter);
        }
    }

    /*******************************************
     * UTILITIES
     ******************************************/
    private BorderPane buildTitleBar() {
        BorderPane titlePanel = new BorderPane();
        titlePanel.getStyleClass().add("generalTitleBar");
        titlePanel.setStyle(ThemeManager.getInstance().getPaletteDescription());

        // A double primary-button click anywhere on the title bar toggles maximize; the Ctrl+D
        // shortcut in the constructor fires exactly this kind of click.
        titlePanel.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
                toggleMaximize();

            }
        });
        // The version text in the title comes from parsing MainJavaFXApp.version.
        Version version = Version.parse(MainJavaFXApp.version);
        Label l = new Label("TOUCH PORTAL - v" + version.getDisplayName());
        l.getStyleClass().add("generalTitleBarText");

        HBox buttons = new HBox();
        HBox leftButtons = new HBox();

        Button b = new Button();
        b.getStyleClass().add("exitButton");

        if (OsUtils.isMac()) {
            b.getStyleClass().add("exitButtonMac");
        } else {
            b.getStyleClass().add("exitButtonWin");
        }

        // On macOS the close button only iconifies the window; on other systems it shuts the
        // application down.
        b.setOnAction(e -> {
            if (OsUtils.isMac()) {
                setIconified(true);
            } else {
                exitApplication();
            }
        });

        Button b2 = new Button();
        b2.getStyleClass().add("maxButton");
        if (OsUtils.isMac()) {
            b2.getStyleClass().add("maxButtonMac");
        } else {
            b2.getStyleClass().add("maxButtonWin");

        }
        b2.setOnAction(e -> {
            toggleMaximize();
        });

        final Button b3 = new Button();
        b3.getStyleClass().add("minButton");
        if (OsUtils.isMac()) {
            b3.getStyleClass().add("minButtonMac");
        } else {
            b3.getStyleClass().add("minButtonWin");

        }
        b3.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent e) {
                // While the logs tab (index 6) is selected and shows a LogView, the minimize
                // button minimizes the log view instead of iconifying the window.
                if (selectedTab == 6) {
                    UpgradePanel panel = currentTabContent();
                    if (panel != null && panel instanceof LogView) {
                        ((LogView) panel).minimize();
                    }
                } else {
                    MainStage.this.setIconified(true);

                }
            }
        });

        Button b4 = new Button();
        b4.getStyleClass().add("settingsButton");
        final Tooltip tooltipQuickAction = new Tooltip(Messages.getMessage("MainScreen.tooltip.quick_actions"));
        tooltipQuickAction.setShowDelay(Duration.millis(1));
        tooltipQuickAction.setStyle("-fx-font-size: 12px;");
        b4.setTooltip(tooltipQuickAction);
        // The quick-actions menu is rebuilt on every click, so the legacy settings entry appears
        // only while the setting "enabledLegacySettings" is true.
        b4.setOnAction(e -> {
            ContextMenu settingsMenu = new ContextMenu();


            if (Settings.getInstance().getBoolean("enabledLegacySettings", false)) {
                MenuItem item0 = new MenuItem();
                item0.setText(Messages.getMessage("SettingsFrame.Screen_Title") + "...");
                item0.setOnAction(action -> {
                    SettingsWindow settingsWindow = new SettingsWindow();
                    settingsWindow.initOwner(this);
                    settingsWindow.initModality(Modality.APPLICATION_MODAL);
                    settingsWindow.show();

                });

                settingsMenu.getItems().add(item0);
                settingsMenu.getItems().add(new SeparatorMenuItem());
            }




            // Others

            MenuItem item10 = new MenuItem();
            item10.setText(Messages.getMessage("MainFrame.MenuItem_import_icon_pack"));
            item10.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(final ActionEvent e) {
                    new IconPackImportHandler(MainStage.this).handle(e);

                }
            });

            settingsMenu.getItems().add(item10);

            MenuItem item11 = new MenuItem();
            item11.setText(Messages.getMessage("MainFrame.MenuItem_import_plugin"));
            item11.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(final ActionEvent e) {
                    new GoProHandler(MainStage.this).handle(e);
                }
            });

            settingsMenu.getItems().add(item11);

            settingsMenu.getItems().add(new SeparatorMenuItem());
            MenuItem item12 = new MenuItem();
            item12.setText(Messages.getMessage("MainFrame.MenuItem_create_backup"));
            item12.setOnAction((ActionEvent e2) -> {
                createBackup();
            });

            settingsMenu.getItems().add(item12);

            settingsMenu.getItems().add(new SeparatorMenuItem());

            MenuItem item40 = new MenuItem();
            item40.setText(Messages.getMessage("General_faq"));
            item40.setOnAction(action -> {
                ThreadUtils.openUrl("https://www.vendor.example/faq.php");
            });

            settingsMenu.getItems().add(item40);

            MenuItem item42 = new MenuItem();
            item42.setText(Messages.getMessage("GuidesAndHelp.tab_label_guides"));
            item42.setOnAction(action -> {
                ThreadUtils.openUrl("https://www.vendor.example/blog/post/tutorials/get_started_with_touch_portal.php");
            });

            settingsMenu.getItems().add(item42);

            MenuItem item41 = new MenuItem();
            item41.setText("Discord");
            item41.setOnAction(action -> {
                ThreadUtils.openUrl("https://discord.gg/example-invite");
            });

            settingsMenu.getItems().add(item41);
            settingsMenu.getItems().add(new SeparatorMenuItem());

            MenuItem item2 = new MenuItem();
            item2.setText(Messages.getMessage("SettingsStage.button_label_check_for_update"));
            item2.setOnAction(action -> {
                // The cursor is set to WAIT before the update check thread starts and back to
                // DEFAULT in its callback. A newer version shows the update notification and an
                // "available" alert; otherwise a "not available" alert is shown, with both alerts
                // created through runLater.
                this.getScene().setCursor(Cursor.WAIT);
                new UpdateCheckThread((hasUpdate, version1, notes) -> {
                    this.getScene().setCursor(Cursor.DEFAULT);
                    if (hasUpdate) {

                        UpdateManager.getInstance().showMainUpdateNotification(version1, notes);
                        javafx.application.Platform.runLater(() -> {
                            InfoAlert alert = new InfoAlert(
                                "Update",
                                Messages.getMessage("SettingsStage.msg_update_available_check_criteria"));
                            alert.showCentered();
                        });

                    } else {
                        javafx.application.Platform.runLater(() -> {
                            InfoAlert alert = new InfoAlert(
                                "Update",
                                Messages.getMessage("SettingsStage.msg_update_not_available"));
                            alert.showCentered();
                        });

                    }
                }).start();
            });

            settingsMenu.getItems().add(item2);


            // The menu is placed under the button: x adds the button's and its parent's layout x
            // to the window's screen x, and y is the window's top plus the button's height.
            settingsMenu.show(b4, b4.getLayoutX() + getX() + b4.getParent().getLayoutX(),
                this.getY() + b4.getHeight());


        });
        // The badge shows the unread count as read at build time; the button is handed to
        // NotificationManager so it can be reached from there.
        int notificationCount = NotificationManager.getInstance().countUnread();
        Button b5 = new Button("" + notificationCount);
        b5.setGraphic(new ImageView(ImageCache.getInstance().getSizedImage("ic_message.png", 18, 18)));
        b5.setGraphicTextGap(8);
        b5.getStyleClass().add("notificationButton");
        b5.setOnAction(e -> {
            StageControls.showPopupBelowMainWindow();
        });

        NotificationManager.getInstance().setBadgeButton(b5);
        Tooltip tooltip = new Tooltip(Messages.getMessage("MainScreen.tooltip.notification_center"));
        tooltip.setShowDelay(Duration.millis(1));
        tooltip.setStyle("-fx-font-size: 12px;");
        b5.setTooltip(tooltip);
        Button b6 = new Button("Discord");
        b6.getStyleClass().add("discardButton");
        b6.setOnAction(e -> {
            ThreadUtils.openUrl("https://discord.gg/example-invite");
        });
        Label l2 = new Label("");
        l2.getStyleClass().add("emptyWidth20");
        Label l3 = new Label("");
        l3.getStyleClass().add("emptyWidth20");

        // The developer menu button is added first, only when developer tools are enabled, so it
        // sits to the left of the other right-hand buttons.
        if (Pref.getInstance().isDevToolsEnabled()) {
            buttons.getChildren().add(createDevToolsButton());
        }

        buttons.getChildren().add(b6);
        buttons.getChildren().add(b5);
        buttons.getChildren().add(b4);

        // On macOS close and minimize go on the left before the title, like native window
        // controls; elsewhere the title is on the left and minimize, maximize (Windows only) and
        // close follow the other buttons on the right.
        if (OsUtils.isMac()) {
            leftButtons.getChildren().add(b);
            leftButtons.getChildren().add(b3);
            leftButtons.getChildren().add(l3);
            leftButtons.getChildren().add(l);

        } else {
            leftButtons.getChildren().add(l);
            buttons.getChildren().add(b3);
            if (OsUtils.isWindows()) {
                buttons.getChildren().add(b2);
            }
            buttons.getChildren().add(b);
        }

        titlePanel.setLeft(leftButtons);
        titlePanel.setRight(buttons);

        return titlePanel;

    }

    private MenuItem createMenuItem(String label, EventHandler<ActionEvent> handler) {
        MenuItem item = new MenuItem(label);
        item.setOnAction(handler);
        return item;
    }

    /**
     * Builds the developer menu when clicked: a benchmark run, Twitch sample events, a docs
     * generator, automation test runs and a mouse location tool.
     */
    private Button createDevToolsButton() {
        Button devToolsButton = new Button();
        devToolsButton.getStyleClass().add("devToolsButton");
        devToolsButton.setOnAction(event -> {
            ContextMenu devMenu = new ContextMenu();
            Menu triggerMenu = new Menu("Trigger");
            Menu clearMenu = new Menu("Clear");
            Menu docsMenu = new Menu("Docs");

            Menu testsMenu = new Menu("Tests");
            devMenu.getItems().addAll(clearMenu, triggerMenu, docsMenu, testsMenu);

            MenuItem benchmarkMenu = new MenuItem("Banchmarks");
            benchmarkMenu.setOnAction((evt) -> {
                try {
                    // Runs JMH inside this JVM with -f 0 (no forked process), 5 measurement
                    // iterations and 1 warmup iteration, plus one benchmark parameter for the
                    // named benchmark class; any exception is only printed.
                    Main.main(new String[]{
                        "-f", "0",
                        "-i", "5",
                        "-wi", "1",
                        "-p", "jmh.server.port=12662",
                        "app._benchmarks.MainBenchmark"
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
            triggerMenu.getItems().add(benchmarkMenu);

            Menu eventsMenu = new Menu("Events");
            triggerMenu.getItems().add(eventsMenu);

            // TWITCH
            eventsMenu.getItems().add(createMenuItem("Twitch Subriber event 1", evt -> {TwitchApi.postEvent(TwitchPubSub.SAMPLE_SUB_GIFT);}));
            eventsMenu.getItems().add(createMenuItem("Twitch Subriber event 2", evt -> {TwitchApi.postEvent(TwitchPubSub.SAMPLE_SUB);}));
            eventsMenu.getItems().add(createMenuItem("Twitch Subriber event 3", evt -> {TwitchApi.postEvent(TwitchPubSub.SAMPLE_ANON_SUB_GIFT);}));
            eventsMenu.getItems().add(createMenuItem("Twitch Subriber event 4", evt -> {TwitchApi.postEvent(TwitchPubSub.SAMPLE_RESUB_GIFT);}));
            eventsMenu.getItems().add(createMenuItem("Twitch Subriber event 5", evt -> {TwitchApi.postEvent(TwitchPubSub.SAMPLE_SUB_GIFT_ALT);}));

            eventsMenu.getItems().add(new SeparatorMenuItem());
            eventsMenu.getItems().add(createMenuItem("Twitch Channel Points (Headpats)", evt -> {TwitchApi.postEvent(TwitchPubSub.SAMPLE_REDEEM_HEADPATS);}));
            eventsMenu.getItems().add(createMenuItem("Twitch Channel Points (Chocobo Rush!)", evt -> {TwitchApi.postEvent(TwitchPubSub.SAMPLE_REDEEM_CHOCOBO);}));

            eventsMenu.getItems().add(new SeparatorMenuItem());
            eventsMenu.getItems().add(createMenuItem("Twitch Bits (5)", evt -> {TwitchApi.postEvent(TwitchPubSub.SAMPLE_BITS);}));

            eventsMenu.getItems().add(new SeparatorMenuItem());
            eventsMenu.getItems().add(createMenuItem("Twitch Whisper (Touch_Portal)", evt -> {TwitchApi.postEvent(TwitchPubSub.SAMPLE_WHISPER);}));

            // Twitch Raids
            eventsMenu.getItems().add(new SeparatorMenuItem());
            // The two raid samples fill the same keys as mirror images: here the broadcaster id is
            // the raid target, and in the next item it is the raid source; both post a RaidEvent
            // with 30 viewers and the same label on the event bus.
            eventsMenu.getItems().add(createMenuItem("Twitch Raid to me", evt -> {
                StringMap map = new StringMap();
                map.put(ObservableStates.RaidToUserId.key, TwitchApi.getBroadcasterId());
                map.put(ObservableStates.RaidToUserLogin.key, "exampledevchannel");
                map.put(ObservableStates.RaidToUserName.key, "ExampleDevChannel");
                map.put(ObservableStates.RaidFromUserId.key, "1234567890");
                map.put(ObservableStates.RaidFromUserLogin.key, "testlogin");
                map.put(ObservableStates.RaidFromUserName.key, "TestLogin");
                map.put(ObservableStates.RaidViewers.key, "30");

                RaidEvent tcv = new RaidEvent("ExampleDevChannel", "30");
                tcv.setLabel("ON_TWITCH_NEW_RAID_EVENT");
                tcv.setInfo(map);
                EventBusHolder.getBus().post(tcv);
            }));

            eventsMenu.getItems().add(createMenuItem("Twitch Raid from me", evt -> {
                StringMap map = new StringMap();
                map.put(ObservableStates.RaidFromUserId.key, TwitchApi.getBroadcasterId());
                map.put(ObservableStates.RaidFromUserLogin.key, "exampledevchannel");
                map.put(ObservableStates.RaidFromUserName.key, "ExampleDevChannel");
                map.put(ObservableStates.RaidToUserId.key, "1234567890");
                map.put(ObservableStates.RaidToUserLogin.key, "testlogin");
                map.put(ObservableStates.RaidToUserName.key, "TestLogin");
                map.put(ObservableStates.RaidViewers.key, "30");

                RaidEvent tcv = new RaidEvent("ExampleDevChannel", "30");
                tcv.setLabel("ON_TWITCH_NEW_RAID_EVENT");
                tcv.setInfo(map);
                EventBusHolder.getBus().post(tcv);
            }));

            docsMenu.getItems().add(createMenuItem("Generate Action Docs", evt -> {
                DocsGenerator.writeOverview();
            }));



            Menu testsToolMenu = new Menu("Tools");
            testsMenu.getItems().add(testsToolMenu);
            testsMenu.getItems().add(new SeparatorMenuItem());

            testsMenu.getItems().add(createMenuItem("Prepare Standard", evt -> {
                AutomationTests.setupWindow();
            }));
            testsMenu.getItems().add(createMenuItem("Run All Tests", evt -> {
                AutomationTests.runTests();
            }));
            testsMenu.getItems().add(new SeparatorMenuItem());
            testsMenu.getItems().add(createMenuItem("Run 4.3 Tests", evt -> {
                AutomationTests.runTestSuite();
            }));

            testsToolMenu.getItems().add(createMenuItem("Mouse Location Popup", eventCallback -> {
                MouseTracker tracker = new MouseTracker();
                tracker.show();
                tracker.start();
            }));

            devMenu.show(devToolsButton, devToolsButton.getLayoutX() + MainStage.this.getX()
                + devToolsButton.getParent().getLayoutX(), MainStage.this.getY() + devToolsButton.getHeight());
        });
        return devToolsButton;
    }

    /**
     * On Linux only the maximized flag is toggled, and the scene width listener handles the
     * refresh. Elsewhere maximizing first sizes the window to the visual bounds of the first
     * screen that its current rectangle touches, so taskbars stay uncovered, and then refreshes
     * the current tab.
     */
    final void toggleMaximize() {
        // restore
        if (OsUtils.isLinux()) {

            if (this.isMaximized()) {
                this.setMaximized(false);
            } else {
                // maximize
                this.setMaximized(true);
            }
        } else {
            if (this.isMaximized()) {
                this.setMaximized(false);
            } else {
                // maximize
                restoreWidth = this.getWidth();

                Rectangle2D bounds = Screen
                    .getScreensForRectangle(new Rectangle2D(getX(), getY(), getWidth(), getHeight())).get(0)
                    .getVisualBounds();
                this.setX(bounds.getMinX());
                this.setY(bounds.getMinY());
                this.setWidth(bounds.getWidth());
                this.setHeight(bounds.getHeight());
                this.setMaximized(true);

            }

            this.refreshCurrentTab(false);
        }

    }

    /**
     * Returns the center node of the selected tab's BorderPane as an UpgradePanel, or null when
     * the tab has no content or no center, as happens after clearTab.
     */
    final UpgradePanel currentTabContent() {
        Tab s = mainTabs.getSelectionModel().getSelectedItem();
        BorderPane cnt = (BorderPane) s.getContent();

        if (cnt != null && cnt.getCenter() != null) {
            return (UpgradePanel) cnt.getCenter();
        }
        return null;
    }


    /**
     * The pair carries the code first and the device name second. When AppPaths.isPrefUnset is
     * true for them, Windows also gets a tray balloon from the first tray icon, so a tray icon
     * must already be installed there, and every system gets a pinned notification.
     */
    @Subscribe
    public void onUnsecureCommunicationEvent(StringPair pair) {
        String code = pair.first();
        String device = pair.second();
        Platform.runLater(() -> {
            if (AppPaths.isPrefUnset(device, code)) {
                if (OsUtils.isWindows()) {
                    SystemTray tray = SystemTray.getSystemTray();
                    TrayIcon icon = tray.getTrayIcons()[0]; // Use existing tray icon
                    icon.displayMessage("Touch Portal", "Blocked connection from device '" + pair.second() + "' with code " + pair.first() + ". Click to open Touch Portal.", TrayIcon.MessageType.INFO);
                }
                showSecureCodeNotification(code, device);
            }
        });
    }

    /**
     * The id joins the code and device name, so a code "1234" from device "Tablet" gives
     * "SECURE_CODE_1234Tablet" and one notification per code and device. A null name or code is
     * replaced in the message only, and the single "allow" action carries both values.
     */
    private void showSecureCodeNotification(String code, String deviceName) {

        Date date = new Date();
        Notification notification = new Notification();
        notification.setId("SECURE_CODE_" + code + deviceName);
        notification.setTitle(Messages.getMessage("SecureConnection.title"));
        notification.setMessage(Messages.getMessageWithArgs("SecureConnection.message", deviceName != null ? deviceName : "Device", code != null ? code : "Unknown Code"));
        notification.setDateCreated(date);
        notification.setDateLastUpdated(date);
        notification.setLevel(2);
        notification.setRead(false);
        notification.setPinnedToTop(true);
        notification.setSource("TP");

        notification.addAction(new NotificationBuilder()
            .withId("1")
            .withName(Messages.getMessage("Generic_allow"))
            .withType(60)
            .withData(code, deviceName)
            .withCloseNotificationCenter(true)
            .build());


        NotificationManager.getInstance().addNotification(notification);
    }

    /**
     * Any BooleanValue on the bus triggers this; the value itself is not read, and the upgrade
     * panels are updated on the JavaFX thread.
     */
    @Subscribe
    public void onVersionPopup(BooleanValue state) {
        Platform.runLater(() -> {
            updateTabPopups();
        });
    }

    /**
     * The version popup is shown while the connection manager is not ready. Only tabs 0 to 4 have
     * a right panel with an upgrade area; tabs 5 to 7 are left alone. The local variable
     * selectedTab here is the Tab object, not the index field.
     */
    private void updateTabPopups() {
        boolean shouldShowVersionPopup = !ConnectionManager.getInstance().getReady();
        int selectedIndex = mainTabs.getSelectionModel().getSelectedIndex();
        Tab selectedTab = mainTabs.getSelectionModel().getSelectedItem();
        BorderPane content = (BorderPane) selectedTab.getContent();

        if (content != null) {
            switch (selectedIndex) {
                case 0:
                    // In expert mode the right panel is a PlugAndPlayPanel, which is updated and
                    // then given onShow in a further runLater; otherwise it is an OptionsPanel,
                    // which is only updated.
                    if (Pref.getInstance().isExpertMode()) {
                        Optional.ofNullable((PlugAndPlayPanel) content.getRight()).ifPresent(panel -> {
                            Platform.runLater(() -> {
                                panel.updateUpgradePanel(shouldShowVersionPopup);
                                panel.onShow();
                            });
                        });
                    } else {
                        Optional.ofNullable((OptionsPanel) content.getRight())
                            .ifPresent(panel -> panel.updateUpgradePanel(shouldShowVersionPopup));
                    }
                    break;
                case 1:
                    Optional.ofNullable((ValuesInfoPane) content.getRight())
                        .ifPresent(panel -> panel.updateUpgradePanel(shouldShowVersionPopup));
                    break;
                case 2:
                    Optional.ofNullable((EventsInfoPane) content.getRight())
                        .ifPresent(panel -> panel.updateUpgradePanel(shouldShowVersionPopup));
                    break;
                case 3:
                    Optional.ofNullable((FlowsInfoPane) content.getRight())
                        .ifPresent(panel -> panel.updateUpgradePanel(shouldShowVersionPopup));
                    break;
                case 4:
                    Optional.ofNullable((AssetsMarketPane) content.getRight())
                        .ifPresent(panel -> panel.updateUpgradePanel(shouldShowVersionPopup));
                    break;
            }
        }
    }

    @Subscribe
    public void onShowMessageNeedMobileUpdateEvent(TargetHolder target) {

        Date date = new Date();
        Notification notification = new Notification();
        // The id ends with Date.getDay, the day of the week from 0 to 6, so a second notice on the
        // same weekday reuses the same id.
        notification.setId("MOBILE_VERSION_DEPRECATED_"+ date.getDay());
        notification.setTitle("Old not supported version detected");
        notification.setMessage("The device ( "+target.getTarget().getDeviceName()+" ) you have connected runs on an old version of Touch Portal. Please update the mobile app to have full functionality. If you do not update you may experience issues while using Touch Portal.");
        notification.setDateCreated(date);
        notification.setDateLastUpdated(date);
        notification.setLevel(2);
        notification.setRead(false);
        notification.setPinnedToTop(true);
        notification.setSource("TP");
        NotificationManager.getInstance().addNotification(notification);
    }

    @Subscribe
    public void onDeepLink(LocatedItem item) {
       // Deep link 1001 opens the pages tab and the named page, then picks an upgrade prompt. With
       // 3 or more pages and upgrade dialog 1 not yet shown, or a 4 by 2 page, the multi-page
       // prompt appears only when there are more than 2 pages; any other case shows the grid-size
       // prompt. Example: 2 pages and a 5 by 3 page give the grid-size prompt, while 1 page with a
       // 4 by 2 grid shows nothing.
       if( item.getId() == 1001) {
           Platform.runLater(() -> {

               selectTab(0);
               applyTabFilter(item.getLabel());
               Page page = PageManager.getInstance().getPage(item.getLabel());
               if((PageManager.getInstance().getPageCount() >=3 && !UpgradeDialogs.isShown(1, ProUpgrade.getProductIdA())) ||  (page.getColumns() == 4 && page.getRows() == 2)) {
                   if(PageManager.getInstance().getPageCount() > 2) {
                       UpgradeDialogs.handleUpgrade(3, ProUpgrade.createPromoPage(ProUpgrade.getProductIdA()).withMessage(Messages.getMessage("ProUpgrade.msg_multiple_pages_needs_pro")), false, false);
                   }
               } else {
                   UpgradeDialogs.handleUpgrade(3, ProUpgrade.createPromoPage(ProUpgrade.getProductIdB()).withMessage(Messages.getMessage("ProUpgrade.msg_change_grid_size_needs_pro")), false, false);
               }

           });

       } else if (item.getId() == 1002) {
           // Deep link 1002 switches to the pages tab, opens the named page and opens the editor
           // at the item's position.
           Platform.runLater(() -> {
               selectTab(0);

               UpgradePanel panel = currentTabContent();
               if (panel != null && panel instanceof PageTab pageTab) {
                   pageTab.openPage(item.getLabel());
                   // openEditorAt is given the x and y of the item's position after the page has
                   // been opened.
                   pageTab.openEditorAt(item.getPosition().x, item.getPosition().y);
               }
           });
       }

    }

    /**
     * Returns false for an unknown page id or when the current tab is not a PageTab; true only
     * means the page opening has been queued on the JavaFX thread, not that it has already
     * happened.
     */
    public boolean selectPage(String pageId) {
        if(PageManager.getInstance().getPage(pageId) == null) {
            return false;
        }
        UpgradePanel panel = currentTabContent();
        if(panel != null && panel instanceof PageTab pageTab) {
            Platform.runLater(() -> pageTab.openPage(pageId));
            return true;
        }
        return false;
    }

    /**
     * Returns the live list itself, so changes by the caller change this stage's list.
     */
    public ArrayList<ImageAdjustment> getControls() {
        return controlList;
    }

    /**
     * Copies the given items into the existing list instead of replacing it, so references handed
     * out earlier by getControls see the new contents.
     */
    public void setControls(ArrayList<ImageAdjustment> controlList) {
        this.controlList.clear();
        this.controlList.addAll(controlList);
    }

    /**
     * Only in expert mode, and only when the selected tab's right panel is a PlugAndPlayPanel, is
     * that panel's content refreshed.
     */
    @Subscribe
    public void onPremadeControlsIconReceivedMsg(ControlIconReceivedEvent evt) {
        if (!Pref.getInstance().isExpertMode()) {
            return;
        }
        BorderPane pane = (BorderPane) mainTabs.getSelectionModel().getSelectedItem().getContent();
        if (pane != null && pane.getRight() instanceof PlugAndPlayPanel) {
            ((PlugAndPlayPanel) pane.getRight()).refreshContent();

        }
    }



    /**
     * A settings change only marks the settings pane dirty, and only while the settings tab is
     * current.
     */
    @Subscribe
    public void onSettingsItemChangedEvent(SettingsChangedEvent evt) {

        if (this.currentTabContent() instanceof SettingsPane op) {
            if (op != null) {
                op.markDirty();
            }

        }

    }

    /**
     * The checks run in priority order: a non-blank message selects that settings entry by id;
     * otherwise a full refresh rebuilds the menu; otherwise only the current entry is reloaded.
     */
    @Subscribe
    public void onNotifySettingsRequiresRefresh(RefreshEvent evt) {
        if (this.currentTabContent() instanceof SettingsPane op) {
            if (op != null) {
                Platform.runLater(() -> {

                    if (!evt.getMessage().isBlank()) {
                        op.selectById(evt.getMessage());
                    } else
                    if (evt.getFullRefresh()) {
                        op.refreshMenu();
                    } else {
                        op.reloadCurrent();
                    }

                });
            }

        }

    }

    @Subscribe
    public void onNotifyAppRequiresFullReload(AppReloadEvent evt) {

    }


    /**
     * After a backup the current settings entry is reloaded when the settings tab is open; on
     * other tabs the event has no effect.
     */
    @Subscribe
    public void onBackupDoneMessage(BackupDoneEvent evt) {
        if (this.currentTabContent() instanceof SettingsPane op) {
            if (op != null) {

                op.reloadCurrent();

            }
        }
    }
}
