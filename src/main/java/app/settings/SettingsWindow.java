/*
 * Builds an undecorated, draggable settings window. A tree of categories on the left swaps the
 * page shown in the center of one BorderPane. Values are read once from Pref into working fields,
 * and each page fills its controls from those fields. captureFormValues copies control state back
 * on every category change and at the start of saving, so unsaved edits survive page switches.
 * saveSettings validates the ports, writes each group through Pref, notifies the subsystems
 * affected and hides the window, while Cancel and Escape only hide it. Plugin options and premade
 * control themes are kept in memory until saving, but backups, bridges, plugin state and
 * authorized devices change at once through their managers or Pref, partly on worker threads that
 * redraw the page through Platform.runLater.
 */
package app.settings;

import app.core.MainJavaFXApp;
import app.core.controls.AppPaths;
import app.core.dialogs.Dialogs;
import app.core.dialogs.InfoAlert;
import app.core.dialogs.NotificationWindow;
import app.core.log.Logger;
import app.core.messages.BackupDoneMessage;
import app.core.model4.ChoiceItem;
import app.core.model4.CreditEntry;
import app.core.model4.DocWindow;
import app.core.pages.PageManager;
import app.core.connection.ConnectionManager;
import app.core.theme.ThemeManager;
import app.core.theme.ThemeSchemes;
import app.core.ui.DocLinkCell;
import app.core.ui.MessageDialog;
import app.core.ui.StyledField;
import app.core.ui.ToggleSwitch;
import app.core.updater2.UpdateCheckThread;
import app.core.updater2.UpdateManager;
import app.core.utilities.Pref;
import app.frames.ChangelogWindow;
import app.frames.CleanDataDialog;
import app.frames.Messages;
import app.hue.Bridge;
import app.hue.BridgeManager;
import app.hue.PhilipsHueConnectingStage;
import app.lightroom.LightroomConnector;
import app.obs2.ObsManager;
import app.photoshop.ActionSender;
import app.twitch.TwitchApi;
import app.twitch.event2.ChatDisconnectedEvent;
import app.twitch.event2.EventSubDisconnectedEvent;
import app.twitch.event2.MessageText;
import app.twitch.event2.ReasonText;
import app.twitch.event2.ReconnectEvent;
import app.main.MainStage;
import app.plugin.Plugin;
import app.plugin.PluginManager;
import app.plugin.option.PluginOption;
import app.upgrades.UpgradeDialogs;
import app.border.upgrade.ProUpgrade;
import app.util.BlowfishCipher;
import app.util.DesktopUtils;
import app.util.EventBusHolder;
import app.util.ImageCache;
import app.util.LocaleUtils;
import app.util.MouseUtils;
import app.util.RuntimeState;
import app.util.Settings;
import app.util.StageControls;
import app.util.ThreadUtils;

import com.google.common.eventbus.Subscribe;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;
import javafx.util.Duration;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A stage that keeps two copies of most settings: a working value that the pages edit, and a
 * saved* value taken when preferences load. The save methods compare the two to decide whether a
 * restart notice, reconnect or reset is needed. Page controls are held in fields that stay null
 * until their page is first built, and captureFormValues and saveSettings use that null state to
 * tell which pages the user opened.
 */
public class SettingsWindow extends Stage {
    /**
     * Anonymous handler classes below use this reference, because inside them the keyword this
     * means the handler and not the window.
     */
    SettingsWindow settingsStage = this;
    /**
     * Distance from the window's top-left corner to the pointer, stored on mouse press by
     * attachMouseDragging and subtracted on each drag event.
     */
    double dragOffsetX = 0, dragOffsetY = 0;
    /**
     * Matches only the full eight-group colon form, with one to four hex digits per group, or a
     * text that is just ":" or "::". Compressed forms with a "::" between groups do not match.
     * showObs uses it to reject a pasted address of that shape.
     */
    private static final Pattern IPV6_PATTERN = Pattern.compile("^(([0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}|:|::)$");
    /**
     * ROW_WIDTH sets the width of each labeled row built by the create* helpers, and FIELD_WIDTH
     * sets the width of the input control on its right-hand side.
     */
    private int ROW_WIDTH = 380, FIELD_WIDTH = 150;
    private TextField portField, usbPortField, obsPortField, obsIpField, xsplitPortField;
    private PasswordField obsPasswordField;
    private ComboBox<String> languageBox, colorSchemeBox, themeBox;
    /**
     * port and usbPort are the working values, and savedPort and savedUsbPort are the values read
     * in buildLayout, which savePortSettings compares against. xsplitDefaultPort is also read in
     * buildLayout, and saveXSplitSettings uses it both as a fallback and as the baseline for its
     * restart notice. The literal defaults apply only until loadPreferences overwrites them.
     */
    private int port = 0, usbPort = 0, savedPort, savedUsbPort, obsPort = 4455, xsplitDefaultPort, xsplitPort = 8889;
    private String obsHost = "localhost", obsPassword = "", savedObsHost = "localhost", savedObsPassword = "", language = "English", colorScheme = "", themeName = "";
    private String twitchChatToken = "", twitchAccessToken = "", savedChatToken = "", savedAccessToken = "";
    private String photoshopIp = "127.0.0.1", photoshopPassword = "", savedPhotoshopIp = "127.0.0.1", savedPhotoshopPassword = "";
    private int photoshopPort = 49494;
    /**
     * Each saved* flag holds the value read in loadPreferences. saveStartupSettings reapplies boot
     * behavior only when startAtBoot or minimizeOnBoot differs from its copy, and saveSettings
     * refreshes the current tab only when showCounters changed.
     */
    private boolean startAtBoot = false, savedStartAtBoot, minimizeOnBoot = false, secureMode = false, skipFirewallCheck = false, obsServerEnabled = false, savedMinimizeOnBoot, autoCreateButtons = false, showCodesAsTags = true, showCounters = false, savedShowCounters, lightroomEnabled = false;
    /**
     * connectionMode uses the ids built in showGeneral: 0 is the reject option and 1 is the accept
     * option for incoming connections. Both ints are written back to Pref in saveMiscSettings.
     */
    private int pageEditingMode = 0, connectionMode = 0; // page editing: 0 = off, 1 = edit only, 2 = always
    private StyledField backupFolderButton;
    /**
     * buildLayout later replaces dataFolder with Pref's base dir. loadPreferences sets
     * backupFolder and savedBackupFolder to the same stored location, so the backup folder is
     * moved at save only when the two differ.
     */
    private String dataFolder = AppPaths.getBaseFolder(), backupFolder = AppPaths.getBackupFolder(), savedBackupFolder = AppPaths.getBackupFolder();
    private ArrayList<CreditEntry> infoItems = new ArrayList<>();
    /**
     * Shared by the credits page and the info page. Whichever of the two was built last owns the
     * list this field points to.
     */
    ListView<CreditEntry> creditsList;
    private ToggleSwitch startAtBootCheck, minimizeOnBootCheck, secureModeCheck, firewallCheck, showTagsCheck, autoCreateButtonsCheck, showCountersCheck, lightroomCheck;
    private ComboBox<ChoiceItem> pageEditingBox, connectionModeBox;
    private TreeItem<String> categoryTree;
    private BorderPane contentPane;
    /**
     * Names of plugins with at least one option edited on the plugin page. Each name appears once,
     * because every listener checks contains before adding. saveSettings passes the list to
     * PluginManager.savePluginSettings.
     */
    private ArrayList<String> changedPlugins = new ArrayList<>();
    /**
     * Premade control themes parsed from Pref in loadPreferences. They are edited in place by the
     * theme editor and serialized by themesToJson at save.
     */
    private ArrayList<Theme> themes = new ArrayList<>();
    /**
     * Both containers are created once and reused by refreshThemeControls. themesContainer is
     * first set when the visual page opens, and saveSettings writes the themes only when it is
     * non-null.
     */
    private VBox themesContainer = null, themeSettingsContainer = null;
    private ComboBox<String> themeSelector = null;
    /**
     * Name of the theme whose editor is open, or "" after a click on the selector. The selector's
     * action handler compares against it so that setting the selector to the current theme's name
     * does not rebuild the editor.
     */
    private String lastSelectedTheme = "";
    /**
     * Stays -1 unless a page number was passed in. buildLayout stores the page it opened with, and
     * saveTwitchSettings forces both reconnect events when the value is 21.
     */
    private int initialPage = -1;

    /**
     * Passes the field's initial -1, which the switch in buildLayout sends to the general page.
     */
    public SettingsWindow() {
        this.buildLayout(this.initialPage);
    }

    public SettingsWindow(int initialPage) {
        this.buildLayout(initialPage);
    }

    /**
     * The order matters. The Pref reads and loadPreferences must run before any page is built,
     * because the pages fill their controls from the working fields. The first page must be shown
     * only after contentPane exists.
     */
    private void buildLayout(int initialPage) {
        this.initStyle(StageStyle.UNDECORATED);
        // Registration lets onBackupDoneMessage redraw the backup list when a backup finishes.
        // Only saveSettings calls unregisterEventBus, so a window closed with Cancel or Escape
        // stays registered.
        EventBusHolder.getBus().register(this);
        // These baselines are read only here. loadPreferences, which also runs after a reset, does
        // not touch them.
        this.savedPort = Pref.getInstance().getPortTwo();
        this.savedUsbPort = Pref.getInstance().getPortUsb();
        this.xsplitDefaultPort = Pref.getInstance().getXsplitPort();
        this.dataFolder = Pref.getInstance().getBaseDir();

        StackPane base = new StackPane();
        StageControls.applyBaseStyle(base, this);
        base.getStylesheets().add("frames.css");
        base.getStyleClass().add("baseStageV2");
        base.setStyle(ThemeManager.getInstance().getPaletteDescription());
        // Loaded before the category tree and pages are created, since every show* method reads
        // the working fields that this fills.
        this.loadPreferences();

        BorderPane titleBar = StageControls.createTitleBar(this, Messages.getMessage("SettingsFrame.Screen_Title"));
        this.attachMouseDragging(titleBar);

        this.contentPane = new BorderPane();
        // Top holds the title bar, left holds the category tree, bottom holds Cancel and Save, and
        // right holds an empty box. Every show* method replaces only the center.
        this.contentPane.setBottom(this.createButtonBar());
        this.contentPane.setTop(titleBar);
        this.contentPane.setLeft(this.createCategoryPane());
        this.contentPane.setRight(this.createRightPane());
        base.getChildren().add(this.contentPane);

        // The scene is 700 by 690. The window is placed with centeredPosition using 678 by 690.
        Scene scene = new Scene(base, 700, 690);
        scene.setFill(Color.valueOf("#1e1e1e"));
        this.setScene(scene);

        // Escape hides the window without saving. Values typed so far remain only in this object's
        // fields and controls.
        scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (event.getCode().equals(KeyCode.ESCAPE)) {
                    settingsStage.hide();
                }
            }
        });

        Point point = ThreadUtils.centeredPosition(MainStage.instance, 678, 690);
        this.setX(point.x);
        this.setY(point.y);

        this.changedPlugins.clear();

        // 20 opens the obs page and 21 opens the Twitch page. Any other value, including the
        // default -1, opens the general page.
        switch (initialPage) {
            case 20:
                this.showObs();
                break;
            case 21:
                this.showTwitch();
                break;
            default:
                this.showGeneral();
        }

        // Stored after the first page is shown. The value is read again only by
        // saveTwitchSettings.
        this.initialPage = initialPage;
    }

    /**
     * Example: the mouse is pressed at screen x 500 while the window is at x 300, so the offset is
     * 200. Dragging to x 650 then moves the window to 650 - 200 = 450, which keeps the grab point
     * under the pointer.
     */
    public void attachMouseDragging(BorderPane root) {
        root.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                settingsStage.dragOffsetX = event.getScreenX() - settingsStage.getX();
                settingsStage.dragOffsetY = event.getScreenY() - settingsStage.getY();
            }
        });

        root.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                settingsStage.setX(event.getScreenX() - settingsStage.dragOffsetX);
                settingsStage.setY(event.getScreenY() - settingsStage.dragOffsetY);
            }
        });
    }

    /**
     * Both buttons get a large preferred width and ALWAYS horizontal growth so that together they
     * stretch across the bottom bar, with Cancel on the left and Save on the right.
     */
    public HBox createButtonBar() {
        HBox box = new HBox();
        box.setAlignment(Pos.BOTTOM_RIGHT);

        Button cancel = new Button(Messages.getMessage("General_cancel"));
        cancel.setPrefWidth(2500);
        cancel.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                settingsStage.hide();
            }
        });
        cancel.getStyleClass().add("tertiaryButton");

        Button save = new Button(Messages.getMessage("General_save"));
        save.setPrefWidth(2500);
        save.getStyleClass().add("primaryButton");
        save.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // saveSettings can return early after showing an error, and in that case the
                // window stays open with its edits intact.
                saveSettings();
            }
        });

        box.getChildren().add(cancel);
        box.getChildren().add(save);

        HBox.setHgrow(cancel, Priority.ALWAYS);
        HBox.setHgrow(save, Priority.ALWAYS);
        HBox.setMargin(cancel, new Insets(5, 5, 5, 10));
        HBox.setMargin(save, new Insets(5, 10, 5, 5));
        return box;
    }

    /**
     * Runs only when the general page has been built. portField and usbPortField are created
     * together in showGeneral, so the second field is non-null whenever the first is. The texts
     * are compared after trimming and ignoring case: for example, "8080 " and "8080" count as the
     * same port and block saving.
     */
    protected boolean validatePorts() {
        if (this.portField != null) {
            if (this.portField.getText().trim().equalsIgnoreCase(this.usbPortField.getText().trim())) {
                NotificationWindow.showError(MainStage.instance, Messages.getMessage("SettingsFrame.ErrMessage_portnumber_same"));
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the fixed list of categories under a hidden root. The xsplit entry exists only on
     * Windows, so showXSplit cannot be reached from the tree on other systems.
     */
    private VBox createCategoryPane() {
        VBox categoryPane = new VBox(0);
        categoryPane.prefHeight(Double.MAX_VALUE);

        Label title = new Label(Messages.getMessage("Settings.menu_title").toUpperCase());
        title.getStyleClass().add("titleAddActions");
        title.getStyleClass().add("whiteLabel");
        title.setPrefHeight(60);
        title.setMaxHeight(60);
        title.setMinHeight(60);
        categoryPane.getChildren().add(title);

        this.categoryTree = new TreeItem<String>("Settings");

        ImageView generalIcon = new ImageView(ImageCache.getInstance().getImage("cat_general.png"));
        ImageView visIcon = new ImageView(ImageCache.getInstance().getImage("cat_visuals.png"));
        ImageView obsIcon = new ImageView(ImageCache.getInstance().getImage("cat_obs.png"));
        ImageView securityIcon = new ImageView(ImageCache.getInstance().getImage("cat_security.png"));
        ImageView xsSplitIcon = new ImageView(ImageCache.getInstance().getImage("cat_xsplit.png"));
        ImageView twitchIcon = new ImageView(ImageCache.getInstance().getImage("cat_twitch.png"));
        ImageView hueIcon = new ImageView(ImageCache.getInstance().getImage("cat_hue.png"));
        ImageView photoshopIcon = new ImageView(ImageCache.getInstance().getImage("cat_photoshop.png"));
        ImageView lightroomIcon = new ImageView(ImageCache.getInstance().getImage("cat_lightroom.png"));
        ImageView infoIcon = new ImageView(ImageCache.getInstance().getImage("cat_info.png"));
        ImageView creditsIcon = new ImageView(ImageCache.getInstance().getImage("cat_credits.png"));
        ImageView backupIcon = new ImageView(ImageCache.getInstance().getImage("cat_backup.png"));
        ImageView pluginIcon = new ImageView(ImageCache.getInstance().getImage("cat_plugin.png"));

        // The tree labels are localized messages, and showCategory matches a clicked label against
        // the same message keys. The key used for each item here must stay in step with that
        // dispatch.
        this.categoryTree.getChildren().add(new TreeItem<String>(Messages.getMessage("Settings.option.general"), generalIcon));
        this.categoryTree.getChildren().add(new TreeItem<String>(Messages.getMessage("Settings.option.security"), securityIcon));
        this.categoryTree.getChildren().add(new TreeItem<String>(Messages.getMessage("Settings.option.visual"), visIcon));
        this.categoryTree.getChildren().add(new TreeItem<String>(Messages.getMessage("Settings.option.obs"), obsIcon));
        if (DesktopUtils.isWindows()) {
            this.categoryTree.getChildren().add(new TreeItem<String>(Messages.getMessage("Settings.option.xsplit"), xsSplitIcon));
        }
        this.categoryTree.getChildren().add(new TreeItem<String>(Messages.getMessage("Settings.option.photoshop"), photoshopIcon));
        this.categoryTree.getChildren().add(new TreeItem<String>(Messages.getMessage("Settings.option.lightroom"), lightroomIcon));
        this.categoryTree.getChildren().add(new TreeItem<String>(Messages.getMessage("Settings.option.twitch"), twitchIcon));
        this.categoryTree.getChildren().add(new TreeItem<String>(Messages.getMessage("Settings.option.philips_hue"), hueIcon));
        this.categoryTree.getChildren().add(new TreeItem<String>(Messages.getMessage("Settings.option.plugin"), pluginIcon));
        this.categoryTree.getChildren().add(new TreeItem<String>(Messages.getMessage("Settings.option.backup"), backupIcon));
        this.categoryTree.getChildren().add(new TreeItem<String>(Messages.getMessage("Settings.option.info"), infoIcon));
        this.categoryTree.getChildren().add(new TreeItem<String>(Messages.getMessage("Settings.option.credits"), creditsIcon));

        this.categoryTree.setExpanded(true);
        TreeView<String> categoryView = new TreeView<>(this.categoryTree);

        categoryView.setShowRoot(false);
        categoryView.setPrefHeight(558);
        // Reacts to any click on the tree, so clicking empty space while an item is still selected
        // shows that category again. Because captureFormValues runs first, this redraw does not
        // lose typed values.
        categoryView.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                TreeItem<String> selectedItem = categoryView.getSelectionModel().getSelectedItem();
                if (selectedItem != null) {
                    showCategory(selectedItem.getValue());
                }
            }
        });

        categoryPane.getChildren().add(categoryView);
        return categoryPane;
    }

    /**
     * captureFormValues runs before the new page is built, while the old page's controls still
     * hold the user's input. The earlier categories are matched with equals and the last three
     * with equalsIgnoreCase. Any label that matches none of them, including the general label,
     * falls through to showGeneral.
     */
    protected void showCategory(String category) {
        captureFormValues();
        if (category.equals(Messages.getMessage("Settings.option.visual"))) {
            this.showVisualisation();
        } else if (category.equals(Messages.getMessage("Settings.option.obs"))) {
            this.showObs();
        } else if (category.equals(Messages.getMessage("Settings.option.xsplit"))) {
            this.showXSplit();
        } else if (category.equals(Messages.getMessage("Settings.option.photoshop"))) {
            this.showPhotoshop();
        } else if (category.equals(Messages.getMessage("Settings.option.lightroom"))) {
            this.showLightroomSettings();
        } else if (category.equals(Messages.getMessage("Settings.option.twitch"))) {
            this.showTwitch();
        } else if (category.equals(Messages.getMessage("Settings.option.philips_hue"))) {
            this.showPhilipsHue();
        } else if (category.equals(Messages.getMessage("Settings.option.info"))) {
            this.showInfo();
        } else if (category.equals(Messages.getMessage("Settings.option.plugin"))) {
            this.showPlugins("");
        } else if (category.equalsIgnoreCase(Messages.getMessage("Settings.option.credits"))) {
            this.showCredits();
        } else if (category.equalsIgnoreCase(Messages.getMessage("Settings.option.backup"))) {
            // Settings.settingsChanged is set by saveSettings just before moveBackupFolder starts,
            // and the move thread clears it. The list is blocked during that time because its
            // files may be in the middle of a move.
            if (Settings.settingsChanged.get()) {
                NotificationWindow.showInfo(MainStage.instance, Messages.getMessage("SettingsFrame.msgs.cannot_access_because_moving_folder"));
            } else {
                // showBackups lists the backup folder and starts one thread per entry, so the call
                // is wrapped in ThreadUtils.runWithWaitCursor together with the scene.
                ThreadUtils.runWithWaitCursor(this.getScene(), new Runnable() {
                    @Override
                    public void run() {
                        showBackups();
                    }
                });
            }
        } else if (category.equalsIgnoreCase(Messages.getMessage("Settings.option.security"))) {
            this.showSecurity();
        } else { // Default, general
            this.showGeneral();
        }
    }

    /**
     * The toggle starts from lightroomEnabled. captureFormValues later reads it back, and
     * saveLightroomSettings passes the value to both Pref and LightroomConnector.
     */
    private void showLightroomSettings() {
        VBox box = new VBox(15);
        this.addCategoryTitle(box, Messages.getMessage("Settings.lightroom.title"));
        Label explain = new Label(Messages.getMessage("Settings.lightroom.explain"));
        explain.getStyleClass().add("SettingsExplanation");
        explain.setWrapText(true);
        box.getChildren().add(explain);
        this.addSpacer(box, 1);
        this.lightroomCheck = this.createCheckBox(box, Messages.getMessage("Settings.lightroom.label_switch_turn_onoff"), ROW_WIDTH);
        this.lightroomCheck.setOn(this.lightroomEnabled);
        this.contentPane.setCenter(box);
    }

    /**
     * A plugin whose first category icon path is an existing .png file gets that file tinted white as
     * its icon. Otherwise the bundled plugin icon is used.
     */
    private void addPluginHeader(VBox listBox, Plugin plugin) {
        HBox header = new HBox(20);

        ImageView image = null;
        // A null or blank icon path falls back to the bundled resource image. The File below is
        // built from the untrimmed path, while the suffix test trims it and ignores case, so
        // "ICON.PNG" passes that test.
        if (plugin.getFirstCategoryIconPath() == null || plugin.getFirstCategoryIconPath().trim().isEmpty()) {
            image = new ImageView(new Image(this.getClass().getResourceAsStream("/resources/" + "cat_plugin.png")));
        } else {
            File imageFile = new File(plugin.getFirstCategoryIconPath());
            if (imageFile.exists() && plugin.getFirstCategoryIconPath().trim().toLowerCase().endsWith(".png")) {
                image = new ImageView(ImageCache.getInstance().getTintedFileImage(imageFile, 24, 24, Color.WHITE));
            } else {
                image = new ImageView(new Image(this.getClass().getResourceAsStream("/resources/" + "cat_plugin.png")));
            }
        }

        header.getChildren().add(image);
        HBox.setMargin(image, new Insets(5, 0, 0, 0));

        VBox vbox = new VBox();
        Label name = new Label(plugin.getName());
        name.getStyleClass().add("SettingsListItemText");
        StageControls.setControlWidth(name, 180);
        vbox.getChildren().add(name);
        Label version = new Label("version " + plugin.getVersion());
        version.getStyleClass().add("SettingsListItemSubText");
        StageControls.setControlWidth(version, 180);
        vbox.getChildren().add(version);
        header.getChildren().add(vbox);
        HBox.setHgrow(name, Priority.ALWAYS);

        // A running plugin shows the revoke text and tooltip, and a stopped one shows the allow
        // text and tooltip. The label is chosen once here, when the header is built.
        String btnText = Messages.getMessage("SettingsFrame.plugin_revoke_btn");
        String btnToolTip = Messages.getMessage("SettingsFrame.plugin_revoke_tooltip");
        if (!plugin.isRunning()) {
            btnToolTip = Messages.getMessage("SettingsFrame.plugin_allow_tooltip");
            btnText = Messages.getMessage("SettingsFrame.plugin_allow_btn");
        }
        Button enable = new Button(btnText);
        Tooltip tooltip = new Tooltip(btnToolTip);
        tooltip.setShowDelay(Duration.millis(1));
        tooltip.setStyle("-fx-font-size: 12px;");
        enable.setTooltip(tooltip);
        enable.getStyleClass().add("SettingsButton");
        // Disabling takes effect at once, but the button text is not updated in this branch.
        // Enabling first shows the restart warning. A worker thread then sleeps 2000 ms, restarts
        // the plugin and rebuilds the page with this plugin selected, doing the rebuild through
        // runLater because it touches FX controls.
        enable.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                if (plugin.isRunning()) {
                    plugin.disable();
                } else {
                    enable.setText(Messages.getMessage("SettingsFrame.plugin_restart_warning"));
                    NotificationWindow.showInfo(MainStage.instance, Messages.getMessage("SettingsFrame.plugin_restart_necessary"));
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ThreadUtils.sleep(2000);
                            plugin.restart();
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    showPlugins(plugin.getName());
                                }
                            });
                        }
                    }).start();
                }
            }
        });
        header.getChildren().add(enable);

        Image tabImage = new Image(this.getClass().getResourceAsStream("/resources/bckup_delete.png"), 16, 16, true, true);
        Button remove = new Button();
        remove.setGraphic(new ImageView(tabImage));
        tooltip = new Tooltip(Messages.getMessage("SettingsFrame.plugin_remove_tooltip"));
        tooltip.setShowDelay(Duration.millis(1));
        tooltip.setStyle("-fx-font-size: 12px;");
        remove.setTooltip(tooltip);
        remove.getStyleClass().add("SettingsButton");
        // The removal runs on a new thread. The page is rebuilt afterwards on the FX thread with
        // no plugin selected, since the removed plugin has left the list.
        remove.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PluginManager.getInstance().removePlugin(plugin);
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                showPlugins("");
                            }
                        });
                    }
                }).start();
            }
        });
        header.getChildren().add(remove);
        HBox.setMargin(remove, new Insets(5, 0, 0, 0));

        HBox.setMargin(enable, new Insets(5, 0, 0, 0));

        // Developer Options
        if (Pref.getInstance().isPluginDevToolsEnabled() || Pref.getInstance().isDevToolsEnabled()) {
            Button options = new Button("...");
            options.getStyleClass().add("SettingsButton");
            options.setOnAction(event -> {
                ContextMenu context = new ContextMenu();

                MenuItem opt = new MenuItem();
                opt.setText("Remove All Plugin Settings");
                opt.setOnAction((evt) -> {
                    // Empties the plugin's option list in memory and deletes its stored settings
                    // under the plugin's name. The page is then rebuilt for the same plugin so the
                    // emptied options show.
                    plugin.getSettings().clear();
                    Pref.getInstance().clearPluginSettings(plugin.getName());
                    Platform.runLater(() -> {
                        showPlugins(plugin.getName());
                    });
                });
                context.getItems().addAll(opt);

                opt = new MenuItem();
                opt.setText("Reset All Plugin Settings to default");
                opt.setOnAction((evt) -> {
                    // This item calls the plugin's own saveSettings method and then rebuilds the
                    // page for the same plugin.
                    plugin.saveSettings();
                    Platform.runLater(() -> {
                        showPlugins(plugin.getName());
                    });
                });
                context.getItems().addAll(opt);

                opt = new MenuItem();
                opt.setText("Detach & Kill Process");
                opt.setOnAction((evt) -> {
                    plugin.forceCloseForDeveloper();
                });
                context.getItems().addAll(opt);

                opt = new MenuItem();
                opt.setText("Reload Entry.tp");
                opt.setOnAction((evt) -> {
                    plugin.reload();
                });
                context.getItems().addAll(opt);

                // The menu is placed at the current pointer position and owned by this window.
                context.setX(MouseUtils.getMouseX());
                context.setY(MouseUtils.getMouseY());
                context.show(this);
            });
            header.getChildren().add(options);
            HBox.setMargin(options, new Insets(5, 0, 0, 0));
        }

        listBox.getChildren().add(header);
        VBox.setMargin(header, new Insets(15, 20, 0, 20));
    }

    /**
     * Fills a picker with the name of every plugin not marked deleted. When selectedItem is
     * non-blank, the plugin with that name, compared ignoring case, is preselected and its header
     * and options are built at once. The shown value starts as a localized prompt text that is not
     * one of the items.
     */
    public void showPlugins(String selectedItem) {
        VBox listBox = new VBox(15);

        Label title = new Label(Messages.getMessage("Settings.option.plugin"));
        title.getStyleClass().add("SettingCategoryTitle");
        Label explain = new Label(Messages.getMessage("SettingsFrame.plugin_explain"));
        explain.getStyleClass().add("SettingsExplanation");
        explain.setWrapText(true);

        VBox contentBox = new VBox();
        HBox picker = new HBox(10);
        ComboBox<String> option = new ComboBox<>();
        option.getStyleClass().add("StandardComboBox");
        // Counts the plugins that are not deleted. When the count is zero, only the import button
        // and a no-plugins message are shown.
        int found = 0;
        option.setValue(Messages.getMessage("Settings.plugins.label_select_plugin") + "...");
        // A selection is matched against the current plugin list, not a snapshot. Each match
        // clears contentBox and rebuilds the header and options for that plugin.
        option.setOnAction(e -> {
            String selection = option.getValue();
            for (Plugin plugin : PluginManager.getInstance().getPlugins()) {
                if (!plugin.isDeleted()) {
                    if (plugin.getName().equalsIgnoreCase(selection)) {
                        contentBox.getChildren().clear();
                        addPluginHeader(contentBox, plugin);
                        addPluginSettings(contentBox, plugin);
                    }
                }
            }
        });
        VBox.setMargin(option, new Insets(5, 20, 0, 20));
        for (Plugin plugin : PluginManager.getInstance().getPlugins()) {
            if (!plugin.isDeleted()) {
                option.getItems().add(plugin.getName());
                found++;
                if (selectedItem != null && !selectedItem.trim().isEmpty() && selectedItem.equalsIgnoreCase(plugin.getName())) {
                    option.setValue(selectedItem);
                    contentBox.getChildren().clear();
                    addPluginHeader(contentBox, plugin);
                    addPluginSettings(contentBox, plugin);
                }
            }
        }
        Button addButton = new Button(Messages.getMessage("MainFrame.MenuItem_import_plugin"));
        addButton.getStyleClass().add("SettingsButton");
        // loadPlugins runs on the FX thread inside the click handler. The page is rebuilt through
        // runLater afterwards so that the picker includes any newly loaded plugin.
        addButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                PluginManager.getInstance().loadPlugins();
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        showPlugins("");
                    }
                });
            }
        });
        VBox.setMargin(picker, new Insets(0, 0, 0, 20));
        if (found < 1) {
            picker.getChildren().add(addButton);
            Label msg = new Label(Messages.getMessage("SettingsFrame.no_plugins_message"));
            msg.getStyleClass().add("SettingsExplanation");
            msg.setWrapText(true);
            listBox.getChildren().addAll(title, explain, picker, msg);
        } else {
            picker.getChildren().addAll(option, addButton);
            listBox.getChildren().addAll(title, explain, picker, contentBox);
        }

        this.contentPane.setCenter(listBox);
    }

    /**
     * Builds one row per PluginOption, with a label and a control chosen by getType. Edits write
     * straight into the option's default value and record the plugin name in changedPlugins, and
     * nothing reaches storage until saveSettings. A plugin with no settings adds nothing, not even
     * the title.
     */
    private void addPluginSettings(VBox contentBox, Plugin plugin) {
        if (!plugin.hasSettings()) {
            return;
        }
        ScrollPane pane = new ScrollPane();
        pane.setStyle("-fx-background: transparent; -fx-background-color:transparent;");
        VBox.setVgrow(pane, Priority.ALWAYS);

        VBox box = new VBox(15);
        pane.setContent(box);

        Label title = new Label(plugin.getName() + " " + Messages.getMessage("SettingsFrame.Screen_Title"));
        title.getStyleClass().add("SettingCategoryTitle");
        contentBox.getChildren().add(title);
        VBox.setMargin(title, new Insets(20, 10, 10, 10));

        for (PluginOption pOption : plugin.getSettings()) {
            HBox setting = new HBox(10);
            Label introduction = new Label(pOption.getName());
            introduction.getStyleClass().add("SettingsListItemText");
            StageControls.setControlWidth(introduction, 180);
            introduction.setWrapText(true);
            setting.getChildren().add(introduction);

            // Option types without a case below, and type 0, get only the name label in their row.
            switch (pOption.getType()) {
                case 1: // text
                    if (pOption.isPassword()) {
                        PasswordField extraField = new PasswordField();
                        extraField.getStyleClass().add("StandardTextfield");

                        extraField.setText(pOption.getDefaultValue());
                        setting.getChildren().add(extraField);
                        extraField.textProperty().addListener((observable, oldValue, newValue) -> {
                            // Text longer than getMaxLength stays in the field, but the option
                            // keeps the last value that fit. Example: with a max length of 5,
                            // typing "abcdef" leaves the stored value at "abcde".
                            if (pOption.getMaxLength() >= newValue.length()) {
                                pOption.setDefaultValue(newValue);
                                if (!this.changedPlugins.contains(plugin.getName())) {
                                    this.changedPlugins.add(plugin.getName());
                                }
                            }
                        });
                    } else {
                        TextField extraField = new TextField();
                        extraField.getStyleClass().add("StandardTextfield");

                        extraField.setText(pOption.getDefaultValue());
                        setting.getChildren().add(extraField);
                        if (pOption.isReadOnly()) {
                            extraField.setDisable(true);
                        } else {
                            // Read-only text options get a disabled field and no listener, so
                            // their value cannot change from this page.
                            extraField.textProperty().addListener((observable, oldValue, newValue) -> {
                                if (pOption.getMaxLength() >= newValue.length()) {
                                    pOption.setDefaultValue(newValue);
                                    if (!this.changedPlugins.contains(plugin.getName())) {
                                        this.changedPlugins.add(plugin.getName());
                                    }
                                }
                            });
                        }
                    }
                    break;
                case 2: // number
                    TextField numField = new TextField();
                    numField.getStyleClass().add("StandardTextfield");
                    numField.setText(pOption.getDefaultValue());
                    setting.getChildren().add(numField);
                    // Text that is not a number, including an empty field, is ignored silently,
                    // and so is any value outside the min and max bounds. Example: with min 0 and
                    // max 100, typing "150" keeps the last accepted value, such as "15".
                    numField.textProperty().addListener((observable, oldValue, newValue) -> {
                        try {
                            double newInput = Double.parseDouble(newValue);
                            if (newInput <= pOption.getMaxValue() && newInput >= pOption.getMinValue()) {
                                pOption.setDefaultValue(newValue);
                                if (!this.changedPlugins.contains(plugin.getName())) {
                                    this.changedPlugins.add(plugin.getName());
                                }
                            }
                        } catch (Exception e) {
                        }
                    });
                    break;
                case 3: // switch
                    // The switch stores the strings "on" and "off". Its starting state compares
                    // the stored value with "on" ignoring case, so any other stored text starts
                    // the switch off.
                    ToggleSwitch control = new ToggleSwitch((newValue) -> {
                        pOption.setDefaultValue(newValue ? "on" : "off");
                        if (!this.changedPlugins.contains(plugin.getName())) {
                            this.changedPlugins.add(plugin.getName());
                        }
                    });
                    HBox.setMargin(control, new Insets(0, 0, 0, 104));
                    control.setOn(pOption.getDefaultValue().equalsIgnoreCase("on"));
                    setting.getChildren().add(control);
                    break;
                case 4: // choice list
                    ComboBox<String> newBox = new ComboBox<>();
                    newBox.getStyleClass().add("RightSectionComboBox");
                    newBox.setPrefWidth(144);
                    newBox.setMaxWidth(144);
                    newBox.setMinWidth(144);
                    newBox.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
                        @Override
                        public ListCell<String> call(ListView<String> listView) {
                            return new ListCell<String>() {
                                @Override
                                protected void updateItem(String item, boolean empty) {
                                    super.updateItem(item, empty);

                                    // Only items starting with "Notification." are looked up as
                                    // message keys, and all other items are shown as they are. The
                                    // cell factory affects the dropdown cells only, not the
                                    // combo's button area.
                                    if (item != null && !empty) {
                                        String value = Messages.getMessage(item);
                                        if (!item.startsWith("Notification.")) {
                                            value = item;
                                        }
                                        setText(value);
                                    }
                                }
                            };
                        }

                    });

                    newBox.getItems().addAll(pOption.getChoices());
                    // The listener is registered before setValue below, so selecting the stored
                    // default can itself run the listener and list this plugin in changedPlugins.
                    newBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                        pOption.setDefaultValue(newValue);
                        if (!this.changedPlugins.contains(plugin.getName())) {
                            this.changedPlugins.add(plugin.getName());
                        }
                    });
                    newBox.setValue(pOption.getDefaultValue());
                    setting.getChildren().add(newBox);
                    break;
                case 5: // file
                    StyledField picker = new StyledField("...");
                    // The chooser's result is written into the option and shown through
                    // setTextSilently. The text-field listener below handles text typed directly
                    // and records the plugin in changedPlugins.
                    picker.setAction(event -> {
                        FileChooser chooser = new FileChooser();
                        chooser.setTitle("Select file");
                        chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("All files", "*.*"));

                        File file = chooser.showOpenDialog(null);
                        if (file != null) {
                            pOption.setDefaultValue(file.getAbsolutePath());
                            picker.setTextSilently(pOption.getDefaultValue());
                        }
                    });
                    picker.setTextSilently(pOption.getDefaultValue());
                    picker.setColors("#333333", "#666666");
                    picker.getTextField().setPrefWidth(113);
                    picker.getTextField().textProperty().addListener((observable, oldValue, newValue) -> {
                        pOption.setDefaultValue(newValue);
                        if (!this.changedPlugins.contains(plugin.getName())) {
                            this.changedPlugins.add(plugin.getName());
                        }
                    });
                    picker.setPrefWidth(144);
                    StageControls.setControlWidth(picker.getButton(), 30);
                    setting.getChildren().add(picker);
                    break;
                case 6: // folder
                    StyledField pickerDir = new StyledField("...");
                    pickerDir.setAction(event -> {
                        DirectoryChooser chooser = new DirectoryChooser();
                        chooser.setTitle(Messages.getMessage("SettingsFrame.labels.select_folder"));
                        File file = chooser.showDialog(null);
                        if (file != null) {
                            pOption.setDefaultValue(file.getAbsolutePath());
                            pickerDir.setTextSilently(pOption.getDefaultValue());
                        }
                    });
                    pickerDir.setTextSilently(pOption.getDefaultValue());
                    pickerDir.setColors("#333333", "#666666");
                    pickerDir.getTextField().setPrefWidth(113);
                    pickerDir.getTextField().textProperty().addListener((observable, oldValue, newValue) -> {
                        pOption.setDefaultValue(newValue);
                        if (!this.changedPlugins.contains(plugin.getName())) {
                            this.changedPlugins.add(plugin.getName());
                        }
                    });
                    pickerDir.setPrefWidth(144);
                    StageControls.setControlWidth(pickerDir.getButton(), 30);
                    setting.getChildren().add(pickerDir);
                    break;
                default:
                    break;
            }

            // The "?" badge shares one DocWindow whose reference count limits the help popup to a
            // single open instance. Example: entering the badge with a count of 0 opens a
            // MessageDialog at the pointer and raises the count to 1. Leaving releases it to 0,
            // which closes the popup.
            DocWindow window = pOption.getTooltip();
            if (window != null) {
                Label question = new Label("?");
                StageControls.setControlHeight(question, 24);
                StageControls.setControlWidth(question, 24);
                question.setStyle("-fx-background-color: #484848; -fx-text-fill: #ffffff; -fx-background-radius: 12px; ");
                question.setAlignment(Pos.CENTER);
                question.setOnMouseEntered(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent mouseEvent) {
                        if (window.getRefCount() < 1) {
                            MessageDialog messageDialog = new MessageDialog(window, MouseUtils.getMouseX(), MouseUtils.getMouseY());
                            window.setStage(messageDialog);
                            messageDialog.show();
                            window.retain();
                        }
                    }
                });
                question.setOnMouseExited(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent mouseEvent) {
                        window.release();
                        if (window.getRefCount() < 1) {
                            window.close();
                        }
                    }
                });
                setting.getChildren().add(question);
            }

            box.getChildren().add(setting);
            VBox.setMargin(setting, new Insets(0, 20, 0, 20));
        }
        contentBox.getChildren().add(pane);
    }

    /**
     * Lists each subdirectory of the backup folder, skipping plain files. Every row is inserted at
     * index 0, so rows appear in the reverse of the listing order. The folder named "auto",
     * compared ignoring case, is shown as "Auto Backups" and gets only the view button.
     */
    final void showBackups() {
        VBox listBox = new VBox(15);

        Label title = new Label(Messages.getMessage("SettingsFrame.Title_backup_settings"));
        title.getStyleClass().add("SettingCategoryTitle");
        Label explain = new Label(Messages.getMessage("SettingsFrame.backups_explain"));
        explain.getStyleClass().add("SettingsExplanation");
        explain.setWrapText(true);
        StageControls.setControlHeight(explain, 64);
        listBox.getChildren().addAll(title, explain);

        Button createBackup = new Button(Messages.getMessage("SettingsStage.button_create_backup"));
        createBackup.getStyleClass().add("SettingsButton");
        createBackup.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                // createBackup runs on its own thread. When it finishes, a BackupDoneMessage on
                // the event bus reaches onBackupDoneMessage, which redraws this list.
                Thread backupThread = new Thread(() -> MainStage.instance.createBackup());
                backupThread.start();
            }
        });
        listBox.getChildren().add(createBackup);
        VBox.setMargin(createBackup, new Insets(20, 20, 20, 20));

        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setStyle("-fx-background: transparent; -fx-background-color:transparent;");

        listBox.getChildren().add(scrollPane);
        VBox.setVgrow(scrollPane, Priority.SOMETIMES);

        VBox backupBox = new VBox(15);
        backupBox.setPadding(new Insets(5, 0, 30, 0));
        scrollPane.setContent(backupBox);

        File backupFolder = new File(AppPaths.getBackupFolder());
        // set for the automatic backups folder, which gets no restore or delete buttons
        boolean firstBackup = false;
        for (final File backup : backupFolder.listFiles()) {
            if (!backup.isDirectory()) {
                continue;
            }

            String backupName = backup.getName();

            if (backupName.equalsIgnoreCase("auto")) {
                backupName = "Auto Backups";
                firstBackup = true;
            }

            HBox holder = new HBox(15);

            ImageView iconHolder = new ImageView(new Image(this.getClass().getResourceAsStream("/resources/cat_backup.png")));
            holder.getChildren().add(iconHolder);
            Label label = new Label(backupName);
            label.getStyleClass().add("SettingsListItemText");
            StageControls.setControlWidth(label, 110);

            HBox.setMargin(label, new Insets(4, 0, 0, 0));
            holder.getChildren().add(label);

            Label backupDate = new Label(Messages.getMessage("Backups.label_reading_indicator"));
            backupDate.getStyleClass().add("SettingsListItemText");
            StageControls.setControlWidth(backupDate, 60);
            HBox.setMargin(backupDate, new Insets(4, 0, 0, 0));
            holder.getChildren().add(backupDate);

            // The label shows the reading placeholder until this thread formats the folder's
            // last-modified time and posts it back through runLater.
            Thread readDate = new Thread(new Runnable() {
                @Override
                public void run() {
                    String date = ThreadUtils.getDateStampString("MM/dd/yyyy HH:mm", backup.lastModified());
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            backupDate.setText(date);
                        }
                    });
                }
            });
            readDate.start();

            Image tabImage = new Image(this.getClass().getResourceAsStream("/resources/bckup_view.png"));
            Button view = new Button();
            view.setGraphic(new ImageView(tabImage));
            Tooltip tooltip = new Tooltip(Messages.getMessage("SettingsFrame.view_backup"));
            tooltip.setShowDelay(Duration.millis(1));
            tooltip.setStyle("-fx-font-size: 12px;");
            view.setTooltip(tooltip);
            view.getStyleClass().add("SettingsButton");
            view.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent actionEvent) {
                    MainStage.instance.showBackup(backup);
                }
            });
            holder.getChildren().add(view);

            if (!firstBackup) {

                Image tabImageB = new Image(this.getClass().getResourceAsStream("/resources/bckup_restore.png"));
                Button restore = new Button();
                restore.setGraphic(new ImageView(tabImageB));
                tooltip = new Tooltip(Messages.getMessage("SettingsFrame.restore_backup"));
                tooltip.setShowDelay(Duration.millis(1));
                tooltip.setStyle("-fx-font-size: 12px;");
                restore.setTooltip(tooltip);
                restore.getStyleClass().add("SettingsButton");
                // Restoring asks for confirmation, then runs restoreBackup through
                // ThreadUtils.runOnThread. When it is done, the main page is refreshed and this
                // list is rebuilt on the FX thread.
                restore.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent actionEvent) {
                        if (Dialogs.confirm("Are you sure you want to restore the backup?<br><br>All current information will get lost.<br>In case you want to preserve it create a new backup first.")) {
                            ThreadUtils.runOnThread(new Runnable() {
                                @Override
                                public void run() {
                                    MainStage.instance.restoreBackup(backup);
                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            MainStage.instance.refreshPage();
                                            showBackups();
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
                holder.getChildren().add(restore);

                Image tabImage2 = new Image(this.getClass().getResourceAsStream("/resources/bckup_delete.png"), 16, 16, true, true);
                Button delete = new Button();
                delete.setGraphic(new ImageView(tabImage2));
                tooltip = new Tooltip(Messages.getMessage("SettingsFrame.delete_backup"));
                tooltip.setShowDelay(Duration.millis(1));
                tooltip.setStyle("-fx-font-size: 12px;");
                delete.setTooltip(tooltip);
                delete.getStyleClass().add("SettingsButton");
                // Unlike restore, deleting runs on the FX thread inside the click handler, and the
                // list is rebuilt right after deleteBackup returns.
                delete.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent actionEvent) {
                        if (Dialogs.confirm("Are you sure you want to delete the backup?")) {
                            MainStage.instance.deleteBackup(backup);
                            showBackups();
                        }
                    }
                });
                holder.getChildren().add(delete);
            }

            // Inserting at the top reverses the order returned by listFiles.
            backupBox.getChildren().add(0, holder);
            VBox.setMargin(holder, new Insets(5, 10, 0, 10));
            firstBackup = false;
        }
        contentPane.setCenter(listBox);
    }

    /**
     * Shows a fixed list of translator entries. Entries with two empty strings act as blank
     * separators between language groups. The list height is pinned at 450 by setting pref, min
     * and max to the same value.
     */
    private void showCredits() {
        VBox listBox = new VBox(15);

        Label title = new Label(Messages.getMessage("SettingsFrame.Title_credit_settings"));
        title.getStyleClass().add("SettingCategoryTitle");
        Label explain = new Label(Messages.getMessage("SettingsFrame.credits_explain"));
        explain.getStyleClass().add("SettingsExplanation");
        explain.setWrapText(true);
        listBox.getChildren().addAll(title, explain);

        this.creditsList = new ListView<>();
        this.creditsList.getStyleClass().add("ActionListView");
        this.creditsList.setStyle("-fx-background: transparent; -fx-background-color:transparent;");

        this.creditsList.setPrefHeight(450);
        this.creditsList.setMaxHeight(450);
        this.creditsList.setMinHeight(450);

        this.creditsList.setCellFactory(new Callback<ListView<CreditEntry>, ListCell<CreditEntry>>() {
            @Override
            public ListCell<CreditEntry> call(ListView<CreditEntry> listView) {
                DocLinkCell cell = new DocLinkCell();
                cell.setStyle("-fx-background: transparent; -fx-background-color:transparent;");
                return cell;
            }
        });
        this.creditsList.getItems().clear();
        this.creditsList.getItems().add(new CreditEntry("Spanish Translator", "Sample Translator A", "https://translator-a.example"));
        this.creditsList.getItems().add(new CreditEntry("", ""));
        this.creditsList.getItems().add(new CreditEntry("German Translator", "Sample Translator B", "https://translator-b.example"));
        this.creditsList.getItems().add(new CreditEntry("German Translator", "Sample Translator C", "https://translator-c.example"));
        this.creditsList.getItems().add(new CreditEntry("German Translator", "Sample Translator D", "https://translator-d.example"));
        this.creditsList.getItems().add(new CreditEntry("", ""));
        this.creditsList.getItems().add(new CreditEntry("French Translator", "Sample Translator E", "https://translator-e.example"));
        this.creditsList.getItems().add(new CreditEntry("French Translator", "Sample Translator F", "https://translator-f.example"));
        this.creditsList.getItems().add(new CreditEntry("French Translator", "Sample Translator G", "https://translator-g.example"));
        this.creditsList.getItems().add(new CreditEntry("", ""));
        this.creditsList.getItems().add(new CreditEntry("Portuguese Translator", "Sample Translator H", "https://translator-h.example"));
        this.creditsList.getItems().add(new CreditEntry("", ""));
        this.creditsList.getItems().add(new CreditEntry("Dutch Translator", "Sample Translator I", "https://translator-i.example"));
        this.creditsList.getItems().add(new CreditEntry("", ""));
        this.creditsList.getItems().add(new CreditEntry("Turkish Translator", "Sample Translator J", "https://translator-j.example"));
        this.creditsList.getItems().add(new CreditEntry("", ""));
        listBox.getChildren().add(this.creditsList);
        VBox.setVgrow(this.creditsList, Priority.ALWAYS);
        this.contentPane.setCenter(listBox);
    }

    /**
     * Takes over creditsList for the info page. populateInfo runs after the list is placed and
     * clears it first, so the infoItems added here are replaced by the version and path entries.
     */
    private void showInfo() {
        VBox listBox = new VBox(15);

        Label title = new Label(Messages.getMessage("SettingsFrame.Title_info_settings"));
        title.getStyleClass().add("SettingCategoryTitle");
        Label explain = new Label(Messages.getMessage("SettingsFrame.info_explain"));
        explain.getStyleClass().add("SettingsExplanation");
        explain.setWrapText(true);
        listBox.getChildren().addAll(title, explain);

        this.creditsList = new ListView<>();
        this.creditsList.getStyleClass().add("ActionListView");
        this.creditsList.setStyle("-fx-background: transparent; -fx-background-color:transparent;");

        this.creditsList.getItems().addAll(this.infoItems);

        this.creditsList.setCellFactory(new Callback<ListView<CreditEntry>, ListCell<CreditEntry>>() {
            @Override
            public ListCell<CreditEntry> call(ListView<CreditEntry> listView) {
                DocLinkCell cell = new DocLinkCell();
                cell.setStyle("-fx-background: transparent; -fx-background-color:transparent;");
                return cell;
            }
        });
        listBox.getChildren().add(this.creditsList);

        // the button is created but not added to the layout
        Button copyClipboard = new Button("Copy to clipboard");
        copyClipboard.getStyleClass().add("SettingsButton");
        copyClipboard.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                ClipboardContent content = new ClipboardContent();
                content.putString(creditsList.getItems().get(0).getName() + ": " + creditsList.getItems().get(0).getValue());
                Clipboard.getSystemClipboard().setContent(content);
                NotificationWindow.showInfo(settingsStage, "Copied to clipboard");
            }
        });

        this.contentPane.setCenter(listBox);
        // Must run after creditsList points at the new list built above, because populateInfo
        // writes into whichever list that field holds.
        this.populateInfo();
    }

    //hue
    public void showPhilipsHue() {
        // Lists every bridge in the static BridgeManager.bridges, or a no-bridges message when
        // there are none. Disconnecting removes the bridge by IP at once and redraws the page.
        VBox listBox = new VBox(15);

        Label title = new Label(Messages.getMessage("SettingsFrame.Title_philips_hue_settings"));
        title.getStyleClass().add("SettingCategoryTitle");
        Label explain = new Label(Messages.getMessage("SettingsFrame.philips_hue_explain"));
        explain.getStyleClass().add("SettingsExplanation");
        explain.setWrapText(true);
        listBox.getChildren().addAll(title, explain);
        VBox.setMargin(explain, new Insets(0, 0, 20, 0));

        if (BridgeManager.bridges.size() > 0) {
            for (Bridge bridge : BridgeManager.bridges) {

                HBox bridgeHolder = new HBox(30);

                ImageView iconHolder = new ImageView(new Image(this.getClass().getResourceAsStream("/resources/cat_hue.png")));
                bridgeHolder.getChildren().add(iconHolder);

                Label connectedTo = new Label(Messages.getMessage("SettingsFrame.lbl_hue_bridge"));
                connectedTo.getStyleClass().add("SettingsListItemText");
                bridgeHolder.getChildren().add(connectedTo);

                HBox.setMargin(connectedTo, new Insets(4, 0, 0, 0));

                Label ip = new Label(bridge.getIp());
                ip.getStyleClass().add("SettingsListItemText");
                bridgeHolder.getChildren().add(ip);

                HBox.setMargin(ip, new Insets(4, 0, 0, 0));

                Button deactivate = new Button(Messages.getMessage("SettingsFrame.disconnect_philips_hue"));
                deactivate.getStyleClass().add("SettingsButton");
                deactivate.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent actionEvent) {
                        BridgeManager.removeBridge(bridge.getIp());
                        showPhilipsHue();
                    }
                });
                bridgeHolder.getChildren().add(deactivate);

                listBox.getChildren().add(bridgeHolder);
                VBox.setMargin(bridgeHolder, new Insets(5, 20, 0, 20));
            }
        } else {
            Label lblNoBridgesFound = new Label(Messages.getMessage("SettingsFrame.lbl_no_bridges_found"));
            lblNoBridgesFound.getStyleClass().add("SettingsExplanation");
            lblNoBridgesFound.setWrapText(true);
            listBox.getChildren().add(lblNoBridgesFound);
            VBox.setMargin(lblNoBridgesFound, new Insets(20, 20, 20, 20));
        }

        HBox createRow = new HBox();

        Button create = new Button(Messages.getMessage("SettingsFrame.Label_philips_hue_connect"));
        create.getStyleClass().add("SettingsButtonBlue");
        // openHueConnectDialog uses show, which returns at once. The redraw therefore runs while
        // the dialog is still open, and a bridge added through the dialog appears only on a later
        // redraw.
        create.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                openHueConnectDialog();
                showPhilipsHue();
            }
        });
        createRow.getChildren().add(create);
        listBox.getChildren().addAll(createRow);
        VBox.setMargin(createRow, new Insets(20, 20, 20, 20));

        this.contentPane.setCenter(listBox);
    }

    /**
     * Null until showTwitch first runs. captureFormValues reads them only when set, so the working
     * tokens keep their loaded values if the Twitch page was never opened.
     */
    TextField twitchChatTokenField, twitchAccessTokenField;

    /**
     * Both buttons start the main window's authorization flow, each with its own scope key. The
     * two token fields show the working tokens, which are written to Pref in saveTwitchSettings.
     */
    private void showTwitch() {
        VBox listBox = new VBox(15);

        Label title = new Label(Messages.getMessage("SettingsFrame.Title_twitch_settings"));
        title.getStyleClass().add("SettingCategoryTitle");
        Label explain = new Label(Messages.getMessage("SettingsFrame.twitch_explain"));
        explain.getStyleClass().add("SettingsExplanation");
        explain.setWrapText(true);

        HBox behavior = new HBox();
        Label introductionTwitch = new Label(Messages.getMessage("SettingsFrame.Label_twitch_connect"));
        introductionTwitch.getStyleClass().add("SettingsLabel");
        behavior.getChildren().add(introductionTwitch);

        Button connectTwitch = new Button(Messages.getMessage("General_connect"));
        connectTwitch.getStyleClass().add("SettingsButton");
        connectTwitch.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                MainStage.instance.openTwitchAuthWindow("twitch_connect_access_chat");
            }
        });
        behavior.getChildren().add(connectTwitch);

        HBox behaviorToken = new HBox();
        Label introductionTwitchToken = new Label(Messages.getMessage("SettingsFrame.Twitch_access_token"));
        introductionTwitchToken.getStyleClass().add("SettingsLabel");
        behaviorToken.getChildren().add(introductionTwitchToken);
        this.twitchAccessTokenField = new TextField();
        this.twitchAccessTokenField.getStyleClass().add("StandardTextfield");
        this.twitchAccessTokenField.setText(this.twitchAccessToken);
        // Consuming the context menu request removes the right-click menu on this field. The same
        // filter is added to every field built by createTextField and createPasswordField.
        this.twitchAccessTokenField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
            event.consume();
        });
        behaviorToken.getChildren().add(this.twitchAccessTokenField);

        HBox behaviorTokenChat = new HBox();
        Label introductionTwitchChatToken = new Label(Messages.getMessage("SettingsFrame.Label_twitch_get_chat_token"));
        introductionTwitchChatToken.getStyleClass().add("SettingsLabel");
        behaviorTokenChat.getChildren().add(introductionTwitchChatToken);

        Button getTwitchChatTokenButton = new Button(Messages.getMessage("SettingsFrame.button_get_chat_token"));
        getTwitchChatTokenButton.getStyleClass().add("SettingsButton");
        getTwitchChatTokenButton.setOnAction((event) -> {
            MainStage.instance.openTwitchAuthWindow("twitch_connect_chat");
        });
        behaviorTokenChat.getChildren().add(getTwitchChatTokenButton);

        HBox behaviorChatToken = new HBox();
        Label introductionTwitchChat = new Label(Messages.getMessage("SettingsFrame.Twitch_chat_token"));
        introductionTwitchChat.getStyleClass().add("SettingsLabel");
        behaviorChatToken.getChildren().add(introductionTwitchChat);
        this.twitchChatTokenField = new TextField();
        this.twitchChatTokenField.getStyleClass().add("StandardTextfield");
        this.twitchChatTokenField.setText(this.twitchChatToken);
        this.twitchChatTokenField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
            event.consume();
        });
        behaviorChatToken.getChildren().add(this.twitchChatTokenField);

        listBox.getChildren().add(title);
        listBox.getChildren().add(explain);
        listBox.getChildren().add(behavior);
        listBox.getChildren().add(behaviorToken);
        listBox.getChildren().add(behaviorTokenChat);
        listBox.getChildren().add(behaviorChatToken);
        this.contentPane.setCenter(listBox);
    }

    /**
     * Copies the state of every page that has been built into the working fields. Detached
     * controls keep their values after a page switch, so capturing a page that is no longer shown
     * still reads what the user last entered. Controls that were never built leave their field
     * unchanged.
     */
    private void captureFormValues() {
        // Keep the values of the shown form in memory when switching to another category, so they don't get lost.
        if (this.portField != null) {
            try {
                int port = Integer.parseInt(this.portField.getText());
                // Keeps a port only when it lies between 2 and 65535. Example: "70000" or "abc"
                // leaves the previous port in place. saveSettings separately rejects such text
                // through isValidPort before anything is written.
                if (port > 1 && port < 65536) {
                    this.port = port;
                }
            } catch (NumberFormatException ex) {
                // Ignore
            }
        }

        if (this.usbPortField != null) {
            try {
                int port = Integer.parseInt(this.usbPortField.getText());
                if (port > 1 && port < 65536) {
                    this.usbPort = port;
                }
            } catch (NumberFormatException ex) {
                // Ignore
            }
        }

        if (this.startAtBootCheck != null) {
            this.startAtBoot = this.startAtBootCheck.isOn();
        }
        if (this.minimizeOnBootCheck != null) {
            this.minimizeOnBoot = this.minimizeOnBootCheck.isOn();
        }
        if (this.autoCreateButtonsCheck != null) {
            this.autoCreateButtons = this.autoCreateButtonsCheck.isOn();
        }
        if (this.showTagsCheck != null) {
            this.showCodesAsTags = this.showTagsCheck.isOn();
        }
        if (this.lightroomCheck != null) {
            this.lightroomEnabled = this.lightroomCheck.isOn();
        }

        if (this.firewallCheck != null) {
            this.skipFirewallCheck = this.firewallCheck.isOn();
        }

        if (this.showCountersCheck != null) {
            this.showCounters = this.showCountersCheck.isOn();
        }

        // The id of the selected ChoiceItem is stored, not its label. createLabeledComboBox
        // preselected the item whose id matched the loaded mode.
        if (this.pageEditingBox != null) {
            this.pageEditingMode = this.pageEditingBox.getValue().getId();
        }

        if (this.connectionModeBox != null) {
            this.connectionMode = this.connectionModeBox.getValue().getId();
        }

        if (this.languageBox != null) {
            this.language = this.languageBox.getValue();
        }

        if (this.colorSchemeBox != null) {
            this.colorScheme = this.colorSchemeBox.getValue();
        }

        if (this.themeBox != null) {
            this.themeName = this.themeBox.getValue();
        }

        if (this.obsPortField != null) {
            try {
                int port = Integer.parseInt(this.obsPortField.getText());
                if (port > 1 && port < 65536) {
                    this.obsPort = port;
                }
            } catch (NumberFormatException ex) {
                // Ignore
            }
        }

        if (this.obsIpField != null) {
            this.obsHost = this.obsIpField.getText();
        }

        if (this.obsPasswordField != null) {
            this.obsPassword = this.obsPasswordField.getText();
        }

        if (this.photoshopIpField != null) {
            this.photoshopIp = this.photoshopIpField.getText();
        }

        if (this.photoshopPasswordField != null) {
            this.photoshopPassword = this.photoshopPasswordField.getText();
        }

        if (this.twitchChatTokenField != null) {
            this.twitchChatToken = this.twitchChatTokenField.getText();
        }

        if (this.twitchAccessTokenField != null) {
            this.twitchAccessToken = this.twitchAccessTokenField.getText();
        }

        if (this.secureModeCheck != null) {
            this.secureMode = this.secureModeCheck.isOn();
        }
    }

    /**
     * The port field is not read by captureFormValues. saveXSplitSettings reads its text directly
     * when saving.
     */
    private void showXSplit() {
        VBox listBox = new VBox(15);

        this.addCategoryTitle(listBox, Messages.getMessage("SettingsFrame.Title_xsplit_settings"));
        this.xsplitPortField = this.createTextField(listBox, Messages.getMessage("SettingsFrame.Label_xsplit_plugin_port"), ROW_WIDTH);
        this.xsplitPortField.setText("" + this.xsplitPort);
        this.contentPane.setCenter(listBox);
    }

    private PasswordField photoshopPasswordField;
    private TextField photoshopIpField;

    /**
     * Only the address and password can be edited here. photoshopPort keeps the value loaded from
     * Pref and is written back unchanged.
     */
    private void showPhotoshop() {
        VBox listBox = new VBox(15);
        this.addCategoryTitle(listBox, Messages.getMessage("SettingsFrame.Photoshop_Settings"));

        Label explain = new Label(Messages.getMessage("SettingsFrame.photoshop_explain"));
        explain.getStyleClass().add("SettingsExplanation");
        explain.setWrapText(true);
        listBox.getChildren().add(explain);
        this.addSpacer(listBox, 1);

        this.photoshopIpField = this.createTextField(listBox, Messages.getMessage("General.ip_address"), ROW_WIDTH);
        this.photoshopPasswordField = this.createPasswordField(listBox, Messages.getMessage("General.password"), ROW_WIDTH);
        this.photoshopIpField.setText(this.photoshopIp);
        this.photoshopPasswordField.setText(this.photoshopPassword);
        this.contentPane.setCenter(listBox);
    }

    private void showObs() {
        VBox listBox = new VBox(15);
        this.addCategoryTitle(listBox, Messages.getMessage("SettingsFrame.Title_OBS_Settings"));

        Label myOBSIntegration = new Label(Messages.getMessage("SettingsFrame.obs_explain"));
        myOBSIntegration.getStyleClass().add("SettingsExplanation");
        myOBSIntegration.setWrapText(true);
        listBox.getChildren().add(myOBSIntegration);
        this.addSpacer(listBox, 1);

        this.obsIpField = this.createTextField(listBox, Messages.getMessage("SettingsFrame.Label_OBS_websocket_ip"), ROW_WIDTH);
        // Checks the address only after a shortcut+V key release. When ConnectionManager is not
        // ready, any address other than blank or "localhost" gets an info notice. Otherwise an
        // address matching IPV6_PATTERN is rejected and cleared, one specific fixed address gets
        // an error but is kept, and the numeric loopback form is rewritten to "localhost". Text
        // typed by hand is not checked here.
        this.obsIpField.setOnKeyReleased(event -> {
            if (event.isShortcutDown() && event.getCode().toString().equals("V")) {
                String ip = this.obsIpField.getText();
                if (!ConnectionManager.getInstance().getReady()) {
                    if (!ip.isBlank() && !ip.trim().equalsIgnoreCase("localhost")) {
                        NotificationWindow.showInfo(MainStage.instance, Messages.getMessage("Obs.settings.msg.free_tp_use_localhost"));
                    }
                } else if (IPV6_PATTERN.matcher(ip).matches()) {
                    NotificationWindow.showError(MainStage.instance, Messages.getMessage("Obs.settings.msg.ipv6_is_not_supported"));
                    this.obsIpField.clear();
                } else if (ip.trim().equalsIgnoreCase("192.168.56.1")) {
                    NotificationWindow.showError(MainStage.instance, Messages.getMessage("Obs.settings.msg.virtual_address_might_not_be_correct"));
                } else if (ip.trim().equalsIgnoreCase("127.0.0.1")) {
                    this.obsIpField.setText("localhost");
                }
            }
        });
        this.obsPortField = this.createTextField(listBox, Messages.getMessage("SettingsFrame.Label_OBS_websocket_port"), ROW_WIDTH);
        this.obsPasswordField = this.createPasswordField(listBox, Messages.getMessage("SettingsFrame.Label_OBS_websocket_password"), ROW_WIDTH);
        // A shortcut+V paste into the password field is cleared with a notice. Typed characters
        // are kept.
        this.obsPasswordField.setOnKeyReleased(event -> {
            if (event.isShortcutDown() && event.getCode().toString().equals("V")) {
                NotificationWindow.showInfo(MainStage.instance, Messages.getMessage("Obs.settings.msg.cannot_paste_password"));
                this.obsPasswordField.clear();
            }
        });

        this.obsPortField.setText("" + this.obsPort);
        this.obsIpField.setText(this.obsHost);
        this.obsPasswordField.setText(this.obsPassword);
        this.contentPane.setCenter(listBox);
    }

    /**
     * The populate methods set both combos from Pref. The working values are applied after them,
     * so a choice made earlier in this session and not yet saved wins over the stored one.
     */
    private void showVisualisation() {
        VBox listBox = new VBox(15);
        this.addCategoryTitle(listBox, Messages.getMessage("SettingsFrame.Title_visualisation"));

        this.themeBox = this.createComboBox(listBox, Messages.getMessage("SettingsFrame.Label_Action_theme"), new ArrayList<String>(), ROW_WIDTH, null);
        this.colorSchemeBox = this.createComboBox(listBox, Messages.getMessage("SettingsFrame.Label_Action_colors"), new ArrayList<String>(), ROW_WIDTH, null);
        this.populateColorOptions();
        this.populateThemeOptions();

        if (this.colorScheme != null) {
            this.colorSchemeBox.setValue(this.colorScheme);
        }

        if (this.themeName != null) {
            this.themeBox.setValue(this.themeName);
        }

        this.addCategoryTitle(listBox, Messages.getMessage("SettingsFrame.Title_themes_premade_controls"));
        this.themesContainer = new VBox(10);
        listBox.getChildren().add(this.themesContainer);
        VBox.setMargin(this.themesContainer, new Insets(20, 0, 50, 0));

        // Must run after themesContainer is added to listBox, so that the controls it builds land
        // inside the visible page.
        this.refreshThemeControls();

        VBox scrollBox = new VBox();
        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setStyle("-fx-background: transparent; -fx-background-color:transparent;");
        scrollBox.getChildren().add(scrollPane);
        VBox.setVgrow(scrollPane, Priority.SOMETIMES);
        scrollPane.setContent(listBox);

        this.contentPane.setCenter(scrollBox);
    }

    /**
     * Rebuilds the contents of themesContainer. With no themes it shows only the New button.
     * Otherwise it shows the selector, the New button and the editor container. The selector and
     * the editor container are created once and reused, so the editor open for a theme survives a
     * rebuild.
     */
    private void refreshThemeControls() {
        if (this.themesContainer == null) {
            this.themesContainer = new VBox(10);
            this.themesContainer.setPadding(new Insets(0, 0, 50, 0));
        }
        this.themesContainer.getChildren().clear();

        Button createNewTheme = new Button(Messages.getMessage("General.new"));
        createNewTheme.getStyleClass().add("SettingsButton");
        // Cancelling the dialog skips ifPresent, so no theme is added. A blank name becomes
        // "Unnamed Theme" before ensureUniqueName runs against the current list. The redraw and
        // selection run through runLater, and by then refreshThemeControls has created the
        // selector even for the first theme.
        createNewTheme.setOnAction(event -> {
            System.err.println("New Pressed");
            TextInputDialog dialog = new TextInputDialog("");
            dialog.initStyle(StageStyle.UNDECORATED);
            dialog.setContentText(Messages.getMessage("PremadeControls.create_new_inputbox_lbl_content"));
            dialog.setHeaderText(Messages.getMessage("PremadeControls.create_new_inputbox_lbl_title"));
            dialog.getDialogPane().getStylesheets().add("dialogs.css");
            dialog.getDialogPane().setPrefWidth(500);
            dialog.getDialogPane().setMinWidth(500);
            dialog.getDialogPane().setMaxWidth(500);

            // The dialog's own window is fetched so that it gets the app icon and is centered over
            // the main stage for a 500 by 200 box.
            Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
            stage.getIcons().add(ImageCache.getInstance().getImage("androidicon.png"));
            Point point = ThreadUtils.centeredPosition(MainStage.instance, 500, 200);
            stage.setX(point.x);
            stage.setY(point.y);

            dialog.showAndWait().ifPresent(name -> {
                if (name == null || name.isBlank()) {
                    name = "Unnamed Theme";
                }

                Theme theme = new Theme();
                theme.setName(name);
                theme.ensureUniqueName(this.themes);
                this.themes.add(theme);

                Platform.runLater(() -> {
                    refreshThemeControls();
                    if (this.themeSelector != null) {
                        this.themeSelector.setValue(theme.getName());
                        this.showTheme(theme.getName());
                    }
                });
            });
        });

        if (this.themes.size() == 0) {
            this.themesContainer.getChildren().add(createNewTheme);
            VBox.setMargin(createNewTheme, new Insets(0, 0, 0, 20));
        } else {
            HBox pair = new HBox(10);
            if (this.themeSelector == null) {
                this.themeSelector = new ComboBox<>();
                this.themeSelector.getStyleClass().add("SettingsComboBox");
                this.themeSelector.setPrefWidth(300);
                this.themeSelector.setMaxWidth(300);
                this.themeSelector.setMinWidth(300);
                System.err.println("Set Value: default|");
                this.themeSelector.setValue(Messages.getMessage("PremadeControls.lbl_select_premade_controls_theme"));
                // Null values and the name already stored in lastSelectedTheme are ignored, which
                // stops the rename listener's setValue from reopening the editor. A mouse click
                // clears lastSelectedTheme, so choosing the same theme again reopens its editor.
                this.themeSelector.setOnAction((event) -> {
                    if (this.themeSelector.getValue() == null) {
                        return;
                    }
                    if (this.lastSelectedTheme.equalsIgnoreCase(this.themeSelector.getValue())) {
                        return;
                    }
                    showTheme(this.themeSelector.getValue());
                });
                this.themeSelector.setOnMouseClicked(event -> {
                    this.lastSelectedTheme = "";
                });
            }
            this.refreshThemeList();
            pair.getChildren().addAll(this.themeSelector, createNewTheme);
            this.themesContainer.getChildren().add(pair);
            if (this.themeSettingsContainer == null) {
                this.themeSettingsContainer = new VBox(10);
            }
            this.themesContainer.getChildren().add(this.themeSettingsContainer);
            VBox.setMargin(pair, new Insets(0, 0, 0, 20));
        }
    }

    /**
     * Replaces the selector items with the current theme names in list order. Clearing the items
     * does not clear the selector's shown value.
     */
    private void refreshThemeList() {
        if (this.themeSelector != null) {
            ArrayList<String> items = new ArrayList<>();
            for (Theme theme : this.themes) {
                items.add(theme.getName());
            }
            this.themeSelector.getItems().clear();
            this.themeSelector.getItems().addAll(items);
            System.err.println("Readded all themes event");
        }
    }

    /**
     * Opens the editor for the first theme whose name matches ignoring case, and does nothing when
     * no theme matches. The break at the end stops the search after that one match.
     */
    private void showTheme(String name) {
        for (Theme theme : this.themes) {
            if (theme.getName().equalsIgnoreCase(name)) {
                this.themeSettingsContainer.getChildren().clear();
                this.addCategorySubTitle(this.themeSettingsContainer, Messages.getMessage("PremadeControls.title_theme_settings"));
                TextField nameField = this.createTextField(this.themeSettingsContainer, Messages.getMessage("General.name"), ROW_WIDTH);
                // A rename is accepted only when no theme already has that name ignoring case, and
                // the theme being edited counts too. Example: renaming "Dark" to "Dark2" sets the
                // name, records it in lastSelectedTheme and reselects it, while "dark" matches the
                // theme's own name and is ignored.
                nameField.textProperty().addListener((observable, oldValue, newValue) -> {
                    if (newValue == null) {
                        return;
                    }
                    if (this.lastSelectedTheme.equalsIgnoreCase(newValue)) {
                        return;
                    }

                    if (!this.hasTheme(newValue)) {
                        theme.setName(newValue);
                        this.lastSelectedTheme = newValue;
                        Platform.runLater(() -> {
                            refreshThemeList();
                            this.themeSelector.setValue(newValue);
                        });
                    }
                });
                // Set after the listener is attached. The listener then sees the theme's existing
                // name, which hasTheme finds, so no rename happens.
                nameField.setText(theme.getName());

                this.addCategorySubTitle(this.themeSettingsContainer, Messages.getMessage("PremadeControls.title_default_button_theme"));
                // Three button states are edited in turn: default, off and on-hold. Each adds the
                // same sequence of preview and style controls, and only the on-hold state starts
                // with a toggle for whether it applies at all.
                theme.getDefaultButton().addPreview(this.themeSettingsContainer);
                theme.getDefaultButton().addBackgroundVisibleToggle(this.themeSettingsContainer);
                theme.getDefaultButton().addBackgroundColor1Picker(this.themeSettingsContainer);
                theme.getDefaultButton().addBackgroundColor2Picker(this.themeSettingsContainer);
                theme.getDefaultButton().addRoundedCornersToggle(this.themeSettingsContainer);
                theme.getDefaultButton().addTextColorPicker(this.themeSettingsContainer);
                theme.getDefaultButton().addFontCombo(this.themeSettingsContainer);
                theme.getDefaultButton().addTextSizeCombo(this.themeSettingsContainer);
                theme.getDefaultButton().addTextAlignmentCombo(this.themeSettingsContainer);
                theme.getDefaultButton().addTextPositionCombo(this.themeSettingsContainer);
                theme.getDefaultButton().addTextVerticalOffsetSlider(this.themeSettingsContainer);
                theme.getDefaultButton().addTextHorizontalOffsetSlider(this.themeSettingsContainer);

                this.addCategorySubTitle(this.themeSettingsContainer, Messages.getMessage("PremadeControls.title_off_state_button_theme"));
                theme.getDisabledButton().addPreview(this.themeSettingsContainer);
                theme.getDisabledButton().addBackgroundVisibleToggle(this.themeSettingsContainer);
                theme.getDisabledButton().addBackgroundColor1Picker(this.themeSettingsContainer);
                theme.getDisabledButton().addBackgroundColor2Picker(this.themeSettingsContainer);
                theme.getDisabledButton().addRoundedCornersToggle(this.themeSettingsContainer);
                theme.getDisabledButton().addTextColorPicker(this.themeSettingsContainer);
                theme.getDisabledButton().addFontCombo(this.themeSettingsContainer);
                theme.getDisabledButton().addTextSizeCombo(this.themeSettingsContainer);
                theme.getDisabledButton().addTextAlignmentCombo(this.themeSettingsContainer);
                theme.getDisabledButton().addTextPositionCombo(this.themeSettingsContainer);
                theme.getDisabledButton().addTextVerticalOffsetSlider(this.themeSettingsContainer);
                theme.getDisabledButton().addTextHorizontalOffsetSlider(this.themeSettingsContainer);

                this.addCategorySubTitle(this.themeSettingsContainer, Messages.getMessage("PremadeControls.title_on_hold_state_button_theme"));
                theme.getOnHoldButton().addShouldApplyToggle(this.themeSettingsContainer);
                theme.getOnHoldButton().addPreview(this.themeSettingsContainer);
                theme.getOnHoldButton().addBackgroundVisibleToggle(this.themeSettingsContainer);
                theme.getOnHoldButton().addBackgroundColor1Picker(this.themeSettingsContainer);
                theme.getOnHoldButton().addBackgroundColor2Picker(this.themeSettingsContainer);
                theme.getOnHoldButton().addRoundedCornersToggle(this.themeSettingsContainer);
                theme.getOnHoldButton().addTextColorPicker(this.themeSettingsContainer);
                theme.getOnHoldButton().addFontCombo(this.themeSettingsContainer);
                theme.getOnHoldButton().addTextSizeCombo(this.themeSettingsContainer);
                theme.getOnHoldButton().addTextAlignmentCombo(this.themeSettingsContainer);
                theme.getOnHoldButton().addTextPositionCombo(this.themeSettingsContainer);
                theme.getOnHoldButton().addTextVerticalOffsetSlider(this.themeSettingsContainer);
                theme.getOnHoldButton().addTextHorizontalOffsetSlider(this.themeSettingsContainer);

                // After confirmation, the theme is removed from the list, the controls and
                // selector items are rebuilt, and both the selector value and the editor are
                // emptied. The change reaches Pref only when the window is saved.
                Button removeTheme = this.createRedButton(this.themeSettingsContainer, Messages.getMessage("PremadeControls.button_remove_current_button_theme"), ROW_WIDTH, (eventHandler) -> {
                    if (Dialogs.confirm(Messages.getMessage("PremadeControls.msg.are_you_sure_to_remove_the_theme"))) {
                        Iterator<Theme> it = this.themes.iterator();
                        while (it.hasNext()) {
                            // The theme shown on this page is removed by identity, so a rename in
                            // the meantime does not matter.
                            if (it.next() == theme) {
                                it.remove();
                                break;
                            }
                        }
                        this.refreshThemeControls();
                        this.refreshThemeList();
                        System.err.println("Set Value (del): |");
                        this.themeSelector.setValue("");
                        this.themeSettingsContainer.getChildren().clear();
                    }
                });
                BorderPane.setMargin(removeTheme, new Insets(20, 0, 0, 0));
                break;
            }
        }
    }

    /**
     * Compares names ignoring case. It returns true for the theme being edited as well, which is
     * why a change of letter case alone is not treated as a rename.
     */
    private boolean hasTheme(String name) {
        for (Theme theme : this.themes) {
            if (theme.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the list order, so themes load back in the same order through loadPreferences.
     */
    private JSONArray themesToJson() {
        JSONArray jsonThemes = new JSONArray();
        for (Theme theme : this.themes) {
            jsonThemes.put(theme.toJson());
        }
        return jsonThemes;
    }

    /**
     * Builds the general page: ports, language, app behavior, connection handling, backup
     * location, Windows-only boot and firewall options, and the maintenance buttons. Port texts
     * come from the working fields, but the language box is refilled from Pref each time this page
     * is built.
     */
    private void showGeneral() {
        VBox listBox = new VBox(15);
        this.addCategoryTitle(listBox, Messages.getMessage("SettingsFrame.Title_General_Settings"));

        // Ports
        this.portField = this.createTextField(listBox, Messages.getMessage("SettingsFrame.Label_Port"), ROW_WIDTH);
        this.usbPortField = this.createTextField(listBox, Messages.getMessage("SettingsFrame.Label_Port_usb"), ROW_WIDTH);
        this.languageBox = this.createComboBox(listBox, Messages.getMessage("SettingsFrame.Label_language"), new ArrayList<String>(), ROW_WIDTH, null);

        // APPLICATION SETTINGS
        this.addSpacer(listBox, 20);
        this.addCategoryTitle(listBox, Messages.getMessage("SettingsFrame.Title_tp_application_Settings"));
        this.autoCreateButtonsCheck = this.createCheckBox(listBox, Messages.getMessage("SettingsFrame.Checkbox_auto_create_buttons"), ROW_WIDTH);
        this.autoCreateButtonsCheck.setOn(this.autoCreateButtons);
        this.showCountersCheck = this.createCheckBox(listBox, Messages.getMessage("SettingsFrame.Checkbox_show_button_content_counters"), ROW_WIDTH);
        this.showCountersCheck.setOn(this.showCounters);
        this.showTagsCheck = this.createCheckBox(listBox, Messages.getMessage("SettingsFrame.Checkbox_show_codes_as_tags"), ROW_WIDTH);
        this.showTagsCheck.setOn(this.showCodesAsTags);

        ArrayList<ChoiceItem> choices = new ArrayList<>();
        choices.add(new ChoiceItem(0, Messages.getMessage("General_off")));
        choices.add(new ChoiceItem(1, Messages.getMessage("Navigate.Auto.when_page_editting_edit_only")));
        if (DesktopUtils.isWindows()) {
            choices.add(new ChoiceItem(2, Messages.getMessage("Navigate.Auto.when_page_editting_always")));
        }
        // The third choice exists only on Windows. createLabeledComboBox preselects the choice
        // whose id equals pageEditingMode.
        this.pageEditingBox = this.createLabeledComboBox(listBox, "", choices, this.pageEditingMode, Messages.getMessage("Navigate.Auto.when_page_editting_description"), ROW_WIDTH, null);

        // COMMUNICATION
        this.addCategoryTitle(listBox, Messages.getMessage("SettingsFrame.Title_communication_settings"));
        ArrayList<ChoiceItem> modeChoices = new ArrayList<>();
        modeChoices.add(new ChoiceItem(0, Messages.getMessage("Settings.incoming_connection_handler_option_reject")));
        modeChoices.add(new ChoiceItem(1, Messages.getMessage("Settings.incoming_connection_handler_option_accept")));

        this.connectionModeBox = this.createLabeledComboBox(listBox, "", modeChoices, this.connectionMode, Messages.getMessage("Settings.incoming_connection_handler_explanation"), ROW_WIDTH, null);

        // FILES AND FOLDERS
        this.addCategoryTitle(listBox, Messages.getMessage("SettingsFrame.Title_files_and_folders"));
        // The chooser starts in the working backup folder when that folder exists. A choice
        // updates only the working path and the field, and records the parent folder in Pref at
        // once. The files are moved only after Save and a confirmation.
        this.backupFolderButton = this.createPickerButton(listBox, Messages.getMessage("SettingsFrame.option.folders.backup_location_explanation"), (event) -> {
            DirectoryChooser chooser = new DirectoryChooser();
            File folder = new File(this.backupFolder);
            if (folder.exists()) {
                chooser.setInitialDirectory(folder);
            }
            chooser.setTitle(Messages.getMessage("SettingsFrame.labels.select_folder"));
            File file = chooser.showDialog(null);
            if (file != null) {
                this.backupFolder = file.getAbsolutePath();
                this.backupFolderButton.getTextField().setText(this.backupFolder);
                if (file.getParent() != null) {
                    Pref.getInstance().setLastFolderPath(file.getParent());
                }
            }
        });
        this.backupFolderButton.getTextField().setText(this.backupFolder);

        // WINDOWS
        if (DesktopUtils.isWindows()) {
            this.addSpacer(listBox, 20);
            this.addCategoryTitle(listBox, Messages.getMessage("SettingsFrame.Title_Windows_boot_Settings"));
            this.startAtBootCheck = this.createCheckBox(listBox, Messages.getMessage("SettingsFrame.Checkbox_start_at_windows_boot"), ROW_WIDTH);
            this.startAtBootCheck.setOn(this.startAtBoot);
            this.minimizeOnBootCheck = this.createCheckBox(listBox, Messages.getMessage("SettingsFrame.Checkbox_start_at_windows_boot_minimize"), ROW_WIDTH);
            this.minimizeOnBootCheck.setOn(this.minimizeOnBoot);

            this.addSpacer(listBox, 20);
            this.addCategoryTitle(listBox, Messages.getMessage("SettingsFrame.Title_Windows_firewall_Settings"));
            this.firewallCheck = this.createCheckBox(listBox, Messages.getMessage("SettingsFrame.Checkbox_dont_do_firewall_check"), ROW_WIDTH);
            this.firewallCheck.setOn(this.skipFirewallCheck);
        }

        //OTHER
        this.addSpacer(listBox, 30);
        this.createBigButton(listBox, Messages.getMessage("SettingsFrame.version_history_button"), ROW_WIDTH, new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                showVersionHistory();
            }
        });

        // The wait cursor is set before the check thread starts and reset in its callback. Either
        // result is reported with an InfoAlert posted to the FX thread. When an update exists, the
        // main update notification is also raised.
        this.createBigButton(listBox, Messages.getMessage("SettingsStage.button_label_check_for_update"), this.ROW_WIDTH, new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                getScene().setCursor(Cursor.WAIT);
                new UpdateCheckThread((updateAvailable, updateInfo, updateText) -> {
                    getScene().setCursor(Cursor.DEFAULT);
                    if (updateAvailable) {
                        UpdateManager.getInstance().showMainUpdateNotification(updateInfo, updateText);
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                InfoAlert alert = new InfoAlert("Update", Messages.getMessage("SettingsStage.msg_update_available_check_criteria"));
                                alert.showCentered();
                            }
                        });
                    } else {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                InfoAlert alert = new InfoAlert("Update", Messages.getMessage("SettingsStage.msg_update_not_available"));
                                alert.showCentered();
                            }
                        });
                    }
                }).start();
            }
        });
        this.addSpacer(listBox, 10);
        this.createYellowButton(listBox, Messages.getMessage("SettingsFrame.btn_clean_data"), this.ROW_WIDTH, new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                new CleanDataDialog(settingsStage).show();
            }
        });
        // After confirmation, Pref is reset, the working fields are reloaded from the reset
        // values, a restart notice is shown and the app shuts down through ThreadUtils.shutdown,
        // without going through saveSettings.
        this.createRedButton(listBox, Messages.getMessage("SettingsFrame.btn_reset_to_defaults"), this.ROW_WIDTH, new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                if (Dialogs.confirm(Messages.getMessage("SettingsFrame.are_you_sure_to_reset_settings"))) {
                    Pref.getInstance().resetSettings();
                    loadPreferences();
                    NotificationWindow.showInfo(MainStage.instance, Messages.getMessage("SettingsFrame.please_restart_touch_portal"));
                    ThreadUtils.shutdown();
                }
            }
        });
        this.addSpacer(listBox, 50);

        VBox scrollBox = new VBox();
        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setStyle("-fx-background: transparent; -fx-background-color:transparent;");
        scrollBox.getChildren().add(scrollPane);
        VBox.setVgrow(scrollPane, Priority.SOMETIMES);

        scrollPane.setContent(listBox);
        this.contentPane.setCenter(scrollBox);

        if (DesktopUtils.isWindows()) {
            this.startAtBootCheck.setOn(this.startAtBoot);
        }
        // The port fields always show the working values, so a port typed on an earlier visit
        // survives when the page is built again.
        this.portField.setText(Integer.toString(this.port));
        this.usbPortField.setText(Integer.toString(this.usbPort));
        this.populateLanguageOptions();
    }

    /**
     * The changelog window is modal for the whole application and owned by this window.
     */
    protected void showVersionHistory() {
        ChangelogWindow changelog = new ChangelogWindow();
        changelog.initOwner(this);
        changelog.initModality(Modality.APPLICATION_MODAL);
        changelog.show();
    }

    /**
     * Reads the device list in one of two stored forms. When the secure connection data is empty,
     * each non-blank code in the pipe-separated allowed list becomes an object named "Mobile
     * Device". The four replace calls collapse runs of pipes: "A||||B" shrinks to "A||B" and then
     * to "A|B", and split drops trailing empty parts.
     */
    private JSONArray loadAuthorizedDevices() {
        JSONArray authList;
        String deviceList = Pref.getInstance().getSecureConnectionData();

        authList = new JSONArray();

        if (deviceList == null || deviceList.trim().isEmpty()) {
            // Build the list from the plain list of allowed codes
            String oldList = Pref.getInstance().getSecureAllowed();

            oldList = oldList.replace("||", "|");
            oldList = oldList.replace("||", "|");
            oldList = oldList.replace("||", "|");
            oldList = oldList.replace("||", "|");

            String[] entries = oldList.split("\\|");
            for (String entry : entries) {
                if (entry != null && !entry.trim().isEmpty() && !entry.equalsIgnoreCase("|")) {
                    JSONObject newDevice = new JSONObject();
                    newDevice.put("name", "Mobile Device");
                    newDevice.put("code", entry);
                    authList.put(newDevice);
                }
            }
            return authList;
        }

        // A failed decrypt leaves the stored text as it is. Either way, the text parsed next has
        // to be a JSON array of objects with "name" and "code".
        try {
            deviceList = BlowfishCipher.decrypt(deviceList);
        } catch (Exception ex) {
            // Ignore, keep the stored value as it is
        }
        authList = new JSONArray(deviceList);

        return authList;
    }

    /**
     * Lists each device with a non-blank code. Revoking removes the device from both stored lists,
     * then rebuilds this page. The no-codes message appears only when the array is empty, so an
     * array whose codes are all blank shows an empty list with no message.
     */
    final void showSecurity() {
        VBox listBox = new VBox(15);
        this.addCategoryTitle(listBox, Messages.getMessage("SettingsFrame.Title_Security"));

        this.secureModeCheck = this.createCheckBox(listBox, Messages.getMessage("SettingsFrame.Checkbox_is_secure"), ROW_WIDTH);
        this.secureModeCheck.setOn(this.secureMode);

        this.addCategoryTitle(listBox, Messages.getMessage("SettingsSecurity.title_authorized_devices"));

        JSONArray authList = this.loadAuthorizedDevices();
        ScrollPane pane = new ScrollPane();
        VBox.setVgrow(pane, Priority.ALWAYS);

        pane.setStyle("-fx-background: #1e1e1e; -fx-border-color: #1e1e1e;");
        VBox box = new VBox(20);
        box.setStyle("-fx-background-color: #1e1e1e;");
        pane.setContent(box);
        if (authList.length() != 0) {
            for (int inc = 0; inc < authList.length(); inc++) {
                String code = authList.getJSONObject(inc).optString("code");
                String deviceName = authList.getJSONObject(inc).optString("name");

                if (!code.isBlank()) {
                    HBox gui = new HBox();

                    VBox text = new VBox();
                    Label device = new Label(deviceName);
                    device.getStyleClass().add("SettingsLabel");
                    Label codeLabel = new Label(code);
                    codeLabel.getStyleClass().add("SettingsSubLabel");
                    text.getChildren().addAll(device, codeLabel);
                    VBox.setMargin(codeLabel, new Insets(0, 0, 0, 20));
                    Button revoke = new Button(Messages.getMessage("Generic_revoke_code_access"));
                    revoke.getStyleClass().add("SettingsButton");
                    revoke.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent actionEvent) {
                            revokeDevice(deviceName, code);
                            showSecurity();
                        }
                    });
                    gui.getChildren().add(text);
                    gui.getChildren().add(revoke);
                    HBox.setMargin(revoke, new Insets(3, 0, 0, 0));
                    box.getChildren().add(gui);
                }
            }
        } else {
            Label errorMsg = new Label(Messages.getMessage("Settings_no_codes_to_revoke"));
            errorMsg.setStyle("-fx-text-fill: #fff");
            listBox.getChildren().add(errorMsg);
            VBox.setMargin(errorMsg, new Insets(0, 20, 0, 20));
        }
        listBox.getChildren().add(pane);
        VBox.setMargin(pane, new Insets(20, 0, 0, 0));
        this.contentPane.setCenter(listBox);
    }

    /**
     * Removes the code from the encrypted JSON list and from the pipe-separated allowed list, both
     * written to Pref at once. Example: the allowed list "A|B|C" with B revoked becomes "A|C|". An
     * encrypt failure is ignored, and then the JSON list is not saved.
     */
    protected void revokeDevice(String deviceName, String code) {
        int item = -1;
        String deviceList = Pref.getInstance().getSecureConnectionData();

        JSONArray authList = new JSONArray();

        if (deviceList != null && !deviceList.trim().isEmpty()) {
            try {
                deviceList = BlowfishCipher.decrypt(deviceList);
            } catch (Exception ex) {
                // Ignore, keep the stored value as it is
            }
            authList = new JSONArray(deviceList);
            for (int inc = 0; inc < authList.length(); inc++) {
                JSONObject entry = authList.getJSONObject(inc);
                if (entry.getString("code").equalsIgnoreCase(code)) {
                    // The loop does not stop at a match, so item ends at the last entry whose code
                    // matches ignoring case. It stays -1 when nothing matches.
                    item = inc;
                }
            }
            authList.remove(item);
            // Save it!
            try {
                Pref.getInstance().setSecureConnectionData(BlowfishCipher.encrypt(authList.toString()));
            } catch (Exception ex) {
                // ignore
            }
        }

        // Also remove the code from the plain list of allowed codes
        String allowList = Pref.getInstance().getSecureAllowed();
        String revokedList = "";

        String[] entries = allowList.split("\\|");
        for (String entry : entries) {
            if (!entry.equalsIgnoreCase(code)) {
                revokedList += entry + "|";
            }
        }
        Pref.getInstance().setSecureAllowed(revokedList);
    }


    /**
     * Returns an empty box that only fills the right-hand region of contentPane.
     */
    private VBox createRightPane() {
        VBox rightPane = new VBox(10);

        return rightPane;
    }


    /**
     * Fills every working field and its saved* copy from Pref, TwitchApi and ThemeSchemes.
     * buildLayout calls it once, and the reset button calls it again. The themes list is cleared
     * and rebuilt from the stored JSON array text, one Theme.fromJson per element.
     */
    private void loadPreferences() {
        this.port = Pref.getInstance().getPortTwo();
        this.usbPort = Pref.getInstance().getPortUsb();
        this.colorScheme = ThemeSchemes.schemeNameFromId(Pref.getInstance().getColorScheme());
        this.themeName = ThemeSchemes.getLayoutStyle(Pref.getInstance().getActionTheme()).getLabel();
        this.obsPort = Pref.getInstance().getObsWebsocketPort();
        this.obsHost = Pref.getInstance().getObsWebsocketIp();
        this.obsPassword = Pref.getInstance().getObsWebsocketPassword();
        this.savedObsHost = this.obsHost;
        this.savedObsPassword = this.obsPassword;
        this.obsServerEnabled = Pref.getInstance().isObsAutoConnect();
        this.startAtBoot = Pref.getInstance().getStartAtBoot();
        this.savedStartAtBoot = this.startAtBoot;
        this.minimizeOnBoot = Pref.getInstance().getStartAtBootMinimized();
        this.skipFirewallCheck = Pref.getInstance().getDoNotCheckFirewall();
        this.savedMinimizeOnBoot = this.minimizeOnBoot;
        this.secureMode = Pref.getInstance().isSecured();
        this.xsplitPort = Pref.getInstance().getXsplitPort();
        this.twitchChatToken = TwitchApi.getChatToken();
        this.twitchAccessToken = TwitchApi.getAccessToken();
        this.savedChatToken = this.twitchChatToken;
        this.savedAccessToken = this.twitchAccessToken;
        this.photoshopPort = Pref.getInstance().getPhotoshopPort();
        this.photoshopIp = Pref.getInstance().getPhotoshopIp();
        this.photoshopPassword = Pref.getInstance().getPhotoshopPassword();
        this.savedPhotoshopIp = this.photoshopIp;
        this.savedPhotoshopPassword = this.photoshopPassword;
        this.lightroomEnabled = Pref.getInstance().isLrEnabled();

        this.autoCreateButtons = Pref.getInstance().getAutoCreateBackButtons();
        this.showCounters = Pref.getInstance().getShowButtonCounters();
        this.savedShowCounters = this.showCounters;
        this.showCodesAsTags = Pref.getInstance().getShowCodesAsTags();
        this.pageEditingMode = Pref.getInstance().getVelneTiaWhenEditMode();
        this.connectionMode = Pref.getInstance().getHandleIncomingConnectionMode();

        this.backupFolder = Pref.getInstance().getBackupFolderLocation();
        // A null or blank stored location falls back to AppPaths' default backup folder, which
        // then also becomes the saved baseline.
        if (this.backupFolder == null || this.backupFolder.isBlank()) {
            this.backupFolder = AppPaths.getBackupFolder();
        }
        this.savedBackupFolder = this.backupFolder;

        this.themes.clear();
        String jsonThemes = Pref.getInstance().getPmcThemes();
        JSONArray themesArray = new JSONArray(jsonThemes);
        for (int inc = 0; inc < themesArray.length(); inc++) {
            Theme theme = Theme.fromJson(themesArray.getJSONObject(inc));
            this.themes.add(theme);
        }
    }

    /**
     * The order is fixed: capture, port validation, each settings group, the scheme applied,
     * themes, plugin settings, event bus unregister, then the counter refresh, page mode, the
     * optional backup move and hiding the window. A validation failure returns before anything is
     * written.
     */
    final void saveSettings() {
        this.captureFormValues();

        // Checks the raw field text rather than the captured values. Example: "abc" in either
        // field fails isValidPort, shows the error and leaves the window open. When the general
        // page was never built, the ports are not checked and the loaded values are saved again.
        if (this.portField != null && this.usbPortField != null) {
            if (!isValidPort(this.portField.getText())) {
                NotificationWindow.showError(MainStage.instance, Messages.getMessage("SettingsFrame.ErrMessage_portnumber_incorrect"));
                return;
            }
            if (!isValidPort(this.usbPortField.getText())) {
                NotificationWindow.showError(MainStage.instance, Messages.getMessage("SettingsFrame.ErrMessage_portnumber_incorrect"));
                return;
            }
            if (!validatePorts()) {
                return;
            }
        }

        Logger.getInstance().logInfo("Settings", "Saving color scheme...");
        this.saveTheme();

        Logger.getInstance().logInfo("Settings", "Saving language...");
        this.saveLanguage();

        Logger.getInstance().logInfo("Settings", "Saving port information...");
        this.savePortSettings();

        Logger.getInstance().logInfo("Settings", "Saving OBS settings...");
        this.saveObsSettings();

        Logger.getInstance().logInfo("Settings", "Saving Photoshop settings...");
        this.savePhotoshopSettings();

        Logger.getInstance().logInfo("Settings", "Saving Lightroom settings...");
        this.saveLightroomSettings();

        if (DesktopUtils.isWindows()) {
            Logger.getInstance().logInfo("Settings", "Saving windows startup information...");
            this.saveStartupSettings();

            Logger.getInstance().logInfo("Settings", "Saving XSplit settings...");
            this.saveXSplitSettings();
        }

        Logger.getInstance().logInfo("Settings", "Saving Twitch settings...");
        this.saveTwitchSettings();

        Logger.getInstance().logInfo("Settings", "Saving misc settings...");
        this.saveMiscSettings();

        Logger.getInstance().logInfo("Settings", "Updating current theme...");
        ThemeSchemes.applyScheme();

        // Save Premade Controls themes
        if (this.themesContainer != null) {
            Pref.getInstance().setPmcThemes(this.themesToJson());
        }

        Logger.getInstance().logInfo("Settings", "Updating plugin settings...");
        PluginManager.getInstance().savePluginSettings(this.changedPlugins);

        Logger.getInstance().logInfo("Settings", "Exiting...");
        // Unregistered before hiding, so a backup finishing later no longer redraws this window.
        this.unregisterEventBus();
        if (this.savedShowCounters != this.showCounters) {
            MainStage.instance.refreshCurrentTab(false);
        }
        PageManager.getInstance().setMode(this.pageEditingMode);
        // The paths are compared ignoring case. Declining the confirmation keeps the old location
        // and leaves the files where they are. On acceptance, the flag that blocks the backup page
        // is raised before the move thread starts.
        if (!this.savedBackupFolder.equalsIgnoreCase(this.backupFolder)) {
            if (Dialogs.confirm(Messages.getMessage("SettingsFrane.options.ask_if_user_is_sure_to_change_backup_locations"))) {
                Settings.settingsChanged.set(true);
                moveBackupFolder(this.savedBackupFolder, this.backupFolder);
            }
        }
        settingsStage.hide();
    }

    private void saveLightroomSettings() {
        Pref.getInstance().setLrEnabled(this.lightroomEnabled);
        LightroomConnector.getInstance().setCommunicationEnabled(this.lightroomEnabled);
    }

    private void saveMiscSettings() {
        Pref.getInstance().setSecured(this.secureMode);
        Pref.getInstance().setDoNotCheckFirewall(this.skipFirewallCheck);
        Pref.getInstance().setAutoCreateBackButtons(this.autoCreateButtons);
        Pref.getInstance().setShowCodesAsTags(this.showCodesAsTags);
        Pref.getInstance().setShowButtonCounters(this.showCounters);
        Pref.getInstance().setVelneTiaWhenEditMode(this.pageEditingMode);
        Pref.getInstance().setHandleIncomingConnectionMode(this.connectionMode);
    }

    /**
     * Writes both tokens and fetches user info, then posts reconnect events when a token changed.
     * Java groups A && B || C as (A && B) || C, so the events also fire whenever the window opened
     * on page 21. Example: a saved token "abc" replaced by "" differs and not both are blank, so
     * the access events fire.
     */
    private void saveTwitchSettings() {
        Pref.getInstance().setTwitchAccessToken(this.twitchAccessToken);
        Pref.getInstance().setTwitchChatToken(this.twitchChatToken);
        TwitchApi.fetchAndStoreUserInfo();

        int restart = 0;
        if (!this.savedAccessToken.equalsIgnoreCase(this.twitchAccessToken)
                && !(this.twitchAccessToken.trim().isEmpty() && this.savedAccessToken.trim().isEmpty())
                || this.initialPage == 21) {
            EventBusHolder.getBus().post(new ReasonText("-999"));
            EventBusHolder.getBus().post(new ReconnectEvent());
            EventBusHolder.getBus().post(new EventSubDisconnectedEvent());
        }
        if (!this.savedChatToken.equalsIgnoreCase(this.twitchChatToken)
                && !(this.twitchChatToken.trim().isEmpty() && this.savedChatToken.trim().isEmpty()) || this.initialPage == 21) {
            EventBusHolder.getBus().post(new MessageText("-999"));
            EventBusHolder.getBus().post(new ChatDisconnectedEvent());
        }
    }

    /**
     * Accepts 1 to 65535. The text is checked for blank after trimming but parsed untrimmed, so "
     * 80" fails parseInt and returns false.
     */
    private boolean isValidPort(String sPort) {
        if (sPort == null || sPort.trim().isEmpty()) {
            return false;
        }
        int port = 0;
        try {
            port = Integer.parseInt(sPort);
            if (port < 1 || port > 65535) {
                return false;
            }
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Both ports are always written. A single restart notice is shown when either port differs
     * from the value read when the window opened, and the else-if keeps it to one notice even when
     * both changed.
     */
    private void savePortSettings() {
        Pref.getInstance().setPortTwo(this.port);
        Pref.getInstance().setPortUsb(this.usbPort);
        if (this.savedPort != this.port) {
            NotificationWindow.showError(MainStage.instance, Messages.getMessage("SettingsFrame.Message_restart_app_after_port_number_change"));
        } else if (this.savedUsbPort != this.usbPort) {
            NotificationWindow.showError(MainStage.instance, Messages.getMessage("SettingsFrame.Message_restart_app_after_port_number_change"));
        }
    }

    /**
     * The field text is used when the xsplit page was opened, and otherwise the port read from
     * Pref at open. Unparsable text falls back to 8889. The restart notice compares against the
     * value read at open, so with an unopened page it never shows.
     */
    private void saveXSplitSettings() {
        try {
            if (this.xsplitPortField != null) {
                this.xsplitPort = Integer.parseInt(this.xsplitPortField.getText());
            } else {
                this.xsplitPort = this.xsplitDefaultPort;
            }
        } catch (NumberFormatException exc) {
            this.xsplitPort = 8889;
        }
        Pref.getInstance().setXsplitPort(this.xsplitPort);
        if (this.xsplitDefaultPort != this.xsplitPort) {
            NotificationWindow.showInfo(MainStage.instance, Messages.getMessage("SettingsFrame.Message_restart_app_after_port_number_change_of_xsplit"));
        }
    }

    /**
     * The scheme name is mapped back to its id. The layout label is looked up among ThemeSchemes'
     * layout styles, and a label that is not found leaves the stored action theme unchanged.
     */
    private void saveTheme() {
        if (this.colorScheme != null) {
            Pref.getInstance().setColorScheme(ThemeSchemes.schemeIdFromName(this.colorScheme));
        }

        if (this.themeName != null) {
            ChoiceItem layoutStyle = ChoiceItem.findByLabel(ThemeSchemes.getLayoutStyles(), this.themeName);
            if (layoutStyle != null) {
                Pref.getInstance().setActionTheme(layoutStyle.getId());
            }
        }
    }

    /**
     * Besides storing the language tag, this sets Messages.defaultLocale at once, so messages
     * fetched after saving use the new locale.
     */
    private void saveLanguage() {
        String languageTag = LocaleUtils.localeForName(this.language).toLanguageTag();
        Messages.defaultLocale = LocaleUtils.localeForName(this.language);
        Pref.getInstance().setLanguage(languageTag);
    }

    /**
     * "localhost" and the numeric loopback form are always stored. Any other host is stored only
     * when ConnectionManager is ready, and otherwise the upgrade dialog opens and "localhost" is
     * stored instead. The reset compares the working host, so in that fallback case ObsManager is
     * still reset because the host differs from the loaded one.
     */
    private void saveObsSettings() {
        Pref.getInstance().setObsAutoConnect(this.obsServerEnabled);
        Pref.getInstance().setObsWebsocketPassword(this.obsPassword);
        Pref.getInstance().setObsWebsocketPort(this.obsPort);
        if (this.obsHost.equalsIgnoreCase("localhost") || this.obsHost.equalsIgnoreCase("127.0.0.1")) {
            Pref.getInstance().setObsWebsocketIp(this.obsHost);
        } else if (ConnectionManager.getInstance().getReady()) {
            Pref.getInstance().setObsWebsocketIp(this.obsHost);
        } else {
            UpgradeDialogs.handleUpgrade(2, ProUpgrade.defaultPromoPage().setMessage(Messages.getMessage("ProUpgrade.msg_remote_obs_needs_pro")), true, true);
            Pref.getInstance().setObsWebsocketIp("localhost");
        }

        if (!this.obsPassword.equalsIgnoreCase(this.savedObsPassword) || !this.obsHost.equalsIgnoreCase(this.savedObsHost)) {
            // Reset OBS Connection
            ObsManager.getInstance().reset();
        }
    }

    /**
     * The restart decision is made before any write, by comparing address and password with the
     * loaded values ignoring case. Remote addresses follow the same ConnectionManager rule as the
     * obs settings, with the numeric loopback address as the fallback. ActionSender restarts only
     * when one of those two values changed.
     */
    private void savePhotoshopSettings() {
        boolean restart = false;
        if (!this.savedPhotoshopIp.equalsIgnoreCase(this.photoshopIp)
                || !this.savedPhotoshopPassword.equalsIgnoreCase(this.photoshopPassword)) {
            restart = true;
        }

        Pref.getInstance().setPhotoshopPassword(this.photoshopPassword);
        Pref.getInstance().setPhotoshopPort(this.photoshopPort);
        if (this.photoshopIp.equalsIgnoreCase("localhost") || this.photoshopIp.equalsIgnoreCase("127.0.0.1")) {
            Pref.getInstance().setPhotoshopIp(this.photoshopIp);
        } else if (ConnectionManager.getInstance().getReady()) {
            Pref.getInstance().setPhotoshopIp(this.photoshopIp);
        } else {
            UpgradeDialogs.handleUpgrade(2, ProUpgrade.defaultPromoPage().setMessage(Messages.getMessage("ProUpgrade.msg_remote_photoshop_needs_pro")), true, true);
            Pref.getInstance().setPhotoshopIp("127.0.0.1");
        }

        if (restart) {
            Logger.getInstance().logInfo("Settings", "Restarting Photoshop integration...");
            ActionSender.getInstance().restart();
        }
    }

    /**
     * Pref is always written. ThreadUtils.applyStartup runs only when either value changed since
     * loading. A failure shows an error notice, but the new values stay in Pref.
     */
    private void saveStartupSettings() {
        Pref.getInstance().setStartAtBoot(this.startAtBoot);
        Pref.getInstance().setStartAtBootMinimized(this.minimizeOnBoot);
        if (this.savedStartAtBoot != this.startAtBoot || this.minimizeOnBoot != this.savedMinimizeOnBoot) {
            // If changed apply again
            this.savedStartAtBoot = this.startAtBoot;
            try {
                ThreadUtils.applyStartup(this.startAtBoot, this.minimizeOnBoot);
            } catch (Exception e) {
                NotificationWindow.showError(MainStage.instance, Messages.getMessage("SettingsFrame.ErrMessage_failed_to_change_startup_Setting"));
            }
        }
    }

    /**
     * The six names must be ones ThemeSchemes.schemeNameFromId and schemeIdFromName map, because
     * saveTheme turns the chosen name back into an id. The shown value comes from the stored id.
     */
    private void populateColorOptions() {
        this.colorSchemeBox.getItems().clear();
        this.colorSchemeBox.getItems().add("Multi-Colored");
        this.colorSchemeBox.getItems().add("Blue");
        this.colorSchemeBox.getItems().add("Green");
        this.colorSchemeBox.getItems().add("Grey");
        this.colorSchemeBox.getItems().add("Pastels");
        this.colorSchemeBox.getItems().add("Purple");

        int colorId = Pref.getInstance().getColorScheme();
        this.colorSchemeBox.setValue(ThemeSchemes.schemeNameFromId(colorId));
    }

    /**
     * The items are the labels of ThemeSchemes' layout styles, and saveTheme finds the id again by
     * the same label.
     */
    private void populateThemeOptions() {
        this.themeBox.getItems().clear();
        for (ChoiceItem choice : ThemeSchemes.getLayoutStyles()) {
            this.themeBox.getItems().add(choice.getLabel());
        }

        int themeId = Pref.getInstance().getActionTheme();
        this.themeBox.setValue(ThemeSchemes.getLayoutStyle(themeId).getLabel());
    }

    /**
     * The shown value comes from the stored language tag through LocaleUtils.nameForLanguageTag,
     * so unsaved language choices are not kept when the general page is rebuilt. saveLanguage
     * turns the chosen name back into a locale.
     */
    private void populateLanguageOptions() {
        this.languageBox.getItems().clear();
        this.languageBox.getItems().add("Deutsch");
        this.languageBox.getItems().add("English");
        this.languageBox.getItems().add("Espanol");
        this.languageBox.getItems().add("Francais");
        this.languageBox.getItems().add("Nederlands");
        this.languageBox.getItems().add("Portugu\u00eas");
        this.languageBox.getItems().add("T\u00fcrk\u00e7e");
        this.languageBox.getItems().add("Italiano");
        this.languageBox.getItems().add("Suomalainen");

        String languageTag = Pref.getInstance().getLanguage();
        this.languageBox.setValue(LocaleUtils.nameForLanguageTag(languageTag));
    }

    /**
     * Rebuilds the info list from the app version, with a marker added for custom builds, the
     * runtime's Java details and executable path, the data folder and the last device background
     * size.
     */
    private void populateInfo() {
        this.creditsList.getItems().clear();

        String info = MainJavaFXApp.appVersion.getVersionString();

        if (MainJavaFXApp.customBuild) {
            info += " (Custom Build)";
        }

        this.creditsList.getItems().add(new CreditEntry(Messages.getMessage("Info.label_desktop_version"), info));
        this.creditsList.getItems().add(new CreditEntry(Messages.getMessage("Info.label_java_version"), RuntimeState.getInstance().getJavaVersion()));
        this.creditsList.getItems().add(new CreditEntry(Messages.getMessage("Info.label_java_location"), RuntimeState.getInstance().getJavaLocation()));
        this.creditsList.getItems().add(new CreditEntry(Messages.getMessage("Info.label_javaw_firewall_entry"), RuntimeState.getInstance().getExecutablePath()));
        this.creditsList.getItems().add(new CreditEntry(Messages.getMessage("Info.label_data_folder"), AppPaths.getBaseFolder()));
        this.creditsList.getItems().add(new CreditEntry(Messages.getMessage("Info.label_last_device_background_width"), "" + RuntimeState.getInstance().getDeviceBackgroundWidth()));
        this.creditsList.getItems().add(new CreditEntry(Messages.getMessage("Info.label_last_device_background_height"), "" + RuntimeState.getInstance().getDeviceBackgroundHeight()));
    }

    /**
     * The dialog is modal for the whole application but shown without waiting, so the caller
     * continues right away.
     */
    protected void openHueConnectDialog() {
        PhilipsHueConnectingStage connectDialog = new PhilipsHueConnectingStage();
        connectDialog.initOwner(this);
        connectDialog.initModality(Modality.APPLICATION_MODAL);
        connectDialog.show();
    }

    /**
     * Called by the event bus on the thread that posted the message, so the list is rebuilt
     * through Platform.runLater.
     */
    @Subscribe
    public void onBackupDoneMessage(BackupDoneMessage model) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                showBackups();
            }
        });
    }

    public void unregisterEventBus() {
        EventBusHolder.getBus().unregister(this); // Event Bus
    }

    // Helpers for settings controls
    public TextField createTextField(Pane pane, String label, int paneWidth) {
        // Builds one row with the label on the left and a fixed-width field on the right. The
        // right-click menu is blocked, the row is appended to the pane and the field is returned
        // for the caller to fill and read.
        BorderPane holder = new BorderPane();
        StageControls.setPaneWidth(holder, paneWidth);
        Label lbl = new Label(label);
        lbl.setStyle("-fx-text-fill: #ffffff;-fx-padding: 0 0 0 0;");
        holder.setLeft(lbl);
        BorderPane.setMargin(lbl, new Insets(5, 0, 0, 0));

        TextField field = new TextField();
        field.setStyle("\t-fx-text-fill: #ffffff;"
                + "\t-fx-border-width: 1px;"
                + "\t-fx-border-color: #666666; "
                + "\t-fx-background-radius: 10; "
                + "\t-fx-border-radius: 10;"
                + "\t-fx-background-color: #2a2a2a;");
        field.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
            event.consume();
        });
        StageControls.setControlWidth(field, FIELD_WIDTH);

        holder.setRight(field);
        VBox.setMargin(holder, new Insets(0, 20, 0, 20));
        pane.getChildren().add(holder);

        return field;
    }

    /**
     * Same row layout and filters as createTextField, but with a masked field. The photoshop and
     * obs password rows use it.
     */
    private PasswordField createPasswordField(Pane pane, String label, int paneWidth) {
        BorderPane holder = new BorderPane();
        StageControls.setPaneWidth(holder, paneWidth);
        Label lbl = new Label(label);
        lbl.setStyle("-fx-text-fill: #ffffff;-fx-padding: 0 0 0 0;");
        holder.setLeft(lbl);
        BorderPane.setMargin(lbl, new Insets(5, 0, 0, 0));

        PasswordField field = new PasswordField();
        field.setStyle("\t-fx-text-fill: #ffffff;"
                + "\t-fx-border-width: 1px;"
                + "\t-fx-border-color: #666666; "
                + "\t-fx-background-radius: 10; "
                + "\t-fx-border-radius: 10;"
                + "\t-fx-background-color: #2a2a2a;");
        field.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
            event.consume();
        });
        StageControls.setControlWidth(field, FIELD_WIDTH);

        holder.setRight(field);
        VBox.setMargin(holder, new Insets(0, 20, 0, 20));
        pane.getChildren().add(holder);

        return field;
    }

    /**
     * The combo starts with the given options. The optional listener watches the selected item.
     * Each caller here passes an empty list and fills the items afterwards through a populate
     * method.
     */
    public ComboBox<String> createComboBox(Pane pane, String label, ArrayList<String> options, int paneWidth, ChangeListener<String> listener) {
        BorderPane holder = new BorderPane();
        StageControls.setPaneWidth(holder, paneWidth);
        Label lbl = new Label(label);
        lbl.getStyleClass().add("StandardLabel");
        holder.setLeft(lbl);
        BorderPane.setMargin(lbl, new Insets(4, 10, 0, 0));

        ComboBox<String> field = new ComboBox<>();
        field.getStyleClass().add("SettingsComboBox");
        field.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
            @Override
            public ListCell<String> call(ListView<String> listView) {
                return new ListCell<String>() {
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);

                        if (item != null && !empty) {
                            String value = Messages.getMessage(item);
                            if (!item.startsWith("Notification.")) {
                                value = item;
                            }
                            setText(value);
                        }
                    }
                };
            }

        });

        StageControls.setControlWidth(field, FIELD_WIDTH);
        VBox.setMargin(holder, new Insets(0, 20, 0, 20));
        field.getItems().addAll(options);
        if (listener != null) {
            field.getSelectionModel().selectedItemProperty().addListener(listener);
        }
        holder.setRight(field);

        pane.getChildren().add(holder);

        return field;
    }

    /**
     * The explanation sits above the row as wrapped, justified text. The preselect loop takes the
     * last option whose id equals selectedId, and when none matches the combo starts with no
     * value.
     */
    private ComboBox<ChoiceItem> createLabeledComboBox(Pane pane, String label, ArrayList<ChoiceItem> options,
            int selectedId, String explanation, int paneWidth, ChangeListener<ChoiceItem> listener) {
        BorderPane holder = new BorderPane();
        StageControls.setPaneWidth(holder, paneWidth);
        Label lbl = new Label(label);
        lbl.getStyleClass().add("StandardLabel");
        holder.setLeft(lbl);
        BorderPane.setMargin(lbl, new Insets(4, 10, 0, 0));

        ComboBox<ChoiceItem> field = new ComboBox<>();
        field.getStyleClass().add("SettingsComboBox");
        field.setCellFactory(new Callback<ListView<ChoiceItem>, ListCell<ChoiceItem>>() {
            @Override
            public ListCell<ChoiceItem> call(ListView<ChoiceItem> listView) {
                return new ListCell<ChoiceItem>() {
                    @Override
                    protected void updateItem(ChoiceItem item, boolean empty) {
                        super.updateItem(item, empty);

                        if (item != null && !empty) {
                            setText(item.getLabel());
                        }
                    }
                };
            }
        });
        field.setMinWidth(FIELD_WIDTH);
        VBox.setMargin(holder, new Insets(0, 20, 0, 20));
        field.getItems().addAll(options);

        for (ChoiceItem item : options) {
            if (item.getId() == selectedId) {
                field.setValue(item);
            }
        }

        if (listener != null) {
            field.getSelectionModel().selectedItemProperty().addListener(listener);
        }
        holder.setRight(field);

        Label txtLabel = new Label(explanation);
        txtLabel.setTextAlignment(TextAlignment.JUSTIFY);
        txtLabel.getStyleClass().add("StandardLabel");
        txtLabel.setWrapText(true);
        holder.setTop(txtLabel);
        BorderPane.setMargin(txtLabel, new Insets(4, 0, 10, 0));

        pane.getChildren().add(holder);

        return field;
    }

    /**
     * The switch's callback is empty. Callers read the state later through isOn, in
     * captureFormValues.
     */
    public ToggleSwitch createCheckBox(Pane pane, String label, int paneWidth) {
        BorderPane holder = new BorderPane();
        StageControls.setPaneWidth(holder, paneWidth);

        Label lbl = new Label(label);
        lbl.getStyleClass().add("StandardLabel");
        holder.setLeft(lbl);
        BorderPane.setMargin(lbl, new Insets(4, 10, 0, 0));

        ToggleSwitch field = new ToggleSwitch((isOn) -> {
        });
        HBox.setMargin(field, new Insets(2, 0, 0, 0));

        holder.setRight(field);

        pane.getChildren().add(holder);
        VBox.setMargin(holder, new Insets(0, 20, 0, 20));
        return field;
    }

    /**
     * Builds a full-width path field whose "..." button runs the given handler, with the
     * explanation text placed above it. The caller sets the initial text.
     */
    private StyledField createPickerButton(Pane pane, String label, EventHandler<ActionEvent> event) {
        BorderPane holder = new BorderPane();
        VBox.setMargin(holder, new Insets(0, 20, 0, 20));
        StageControls.setPaneWidth(holder, ROW_WIDTH);
        StyledField field = new StyledField(event, "...");
        field.setColors("#333333", "#666666");
        field.getTextField().setPrefWidth(9999);
        field.setPrefWidth(9999);
        StageControls.setControlWidth(field.getButton(), 30);
        holder.setRight(field);

        Label txtLabel = new Label(label);
        txtLabel.setTextAlignment(TextAlignment.JUSTIFY);
        txtLabel.getStyleClass().add("StandardLabel");
        txtLabel.setWrapText(true);
        holder.setTop(txtLabel);
        BorderPane.setMargin(txtLabel, new Insets(4, 0, 10, 0));

        pane.getChildren().add(holder);
        return field;
    }

    /**
     * Adds an empty box of the given height as vertical space.
     */
    public void addSpacer(Pane pane, int space) {
        HBox spacer = new HBox();
        StageControls.setPaneHeight(spacer, space);
        pane.getChildren().add(spacer);
    }

    /**
     * Builds a right-aligned button in a row of the given width. The red, yellow and big variants
     * differ only in their style class.
     */
    private Button createRedButton(Pane pane, String label, int paneWidth, EventHandler<ActionEvent> listener) {
        BorderPane holder = new BorderPane();
        StageControls.setPaneWidth(holder, paneWidth);
        Button field = new Button(label);
        field.getStyleClass().add("SettingsButtonRed");
        field.setOnAction(listener);

        holder.setRight(field);
        pane.getChildren().add(holder);
        VBox.setMargin(holder, new Insets(0, 20, 0, 20));
        return field;
    }

    private Button createYellowButton(Pane pane, String label, int paneWidth, EventHandler<ActionEvent> listener) {
        BorderPane holder = new BorderPane();
        StageControls.setPaneWidth(holder, paneWidth);
        Button field = new Button(label);
        field.getStyleClass().add("SettingsButtonYellow");
        field.setOnAction(listener);

        holder.setRight(field);
        pane.getChildren().add(holder);
        VBox.setMargin(holder, new Insets(0, 20, 0, 20));
        return field;
    }

    private Button createBigButton(Pane pane, String label, int paneWidth, EventHandler<ActionEvent> listener) {
        BorderPane holder = new BorderPane();
        StageControls.setPaneWidth(holder, paneWidth);
        Button field = new Button(label);
        field.getStyleClass().add("SettingsButtonBig");
        field.setOnAction(listener);

        holder.setRight(field);
        pane.getChildren().add(holder);
        VBox.setMargin(holder, new Insets(0, 20, 0, 20));
        return field;
    }

    /**
     * Appends a title label. The subtitle helper below uses a smaller style class.
     */
    private void addCategoryTitle(Pane pane, String label) {
        Label lbl = new Label(label);
        lbl.getStyleClass().add("SettingCategoryTitle");
        pane.getChildren().add(lbl);
    }

    private void addCategorySubTitle(Pane pane, String label) {
        Label lbl = new Label(label);
        lbl.getStyleClass().add("SettingCategorySubTitle");
        pane.getChildren().add(lbl);
    }

    /**
     * Runs off the FX thread. Each entry of the source is moved into the destination directory;
     * entries already at the destination are kept, and a name clash stops the move. If the
     * destination does not exist, nothing is moved and the preference is not changed, yet the flag
     * is cleared and completion is logged.
     */
    private void moveBackupFolder(String from, String to) {
        new Thread(() -> {
            File destination = new File(to);
            File source = new File(from);
            // Entries are moved only when the destination already exists. moveToDirectory is
            // called with false, so it does not create the destination.
            if (destination != null && destination.exists()) {
                try {
                    // listFiles returns null when the source cannot be read, and that case is
                    // turned into an IOException handled by the catch below.
                    File[] children = source.listFiles();
                    if (children == null) {
                        throw new IOException("Cannot list " + source.getAbsolutePath());
                    }
                    for (File child : children) {
                        // Moves one entry at a time. After a failure, the entries moved before it
                        // stay at the destination and the rest stay at the source.
                        FileUtils.moveToDirectory(child, destination, false); // Move content
                    }
                    // Reached only when every entry moved, so a partial move leaves Pref pointing
                    // at the old location.
                    Pref.getInstance().setBackupFolderLocation(to); // Set new location
                } catch (IOException e) {
                    Logger.getInstance().logError("Settings", "Failed to move the backup folders, error: " + e.getMessage());
                    e.printStackTrace();
                    // The flag is cleared on failure too, so the backup page opens again even
                    // though the move did not finish.
                    Settings.settingsChanged.set(false);
                    return;
                }
            }
            // Clearing the flag allows showCategory to open the backup page again.
            Settings.settingsChanged.set(false);
            Logger.getInstance().logInfo("Settings", "Moving the backup folder from '" + source.getAbsolutePath() + "' to '" + destination.getAbsolutePath() + "' is done!");
        }).start();
    }

}
