/*
 * A borderless 500 by 300 splash window that shows startup progress, then opens the first-run
 * wizard or the main window and closes itself. Once shown, it lays out its scene and starts
 * runStartup on a new thread. That method works through file checks, singleton creation and
 * service threads, and reports each step through setStatus, which logs the text and posts it to
 * the label on the FX thread. Plugins and other services load on their own threads, while
 * waitForRefresh blocks until the pages are loaded. The final window choices run on the FX thread
 * through Platform.runLater.
 */
package app.frames;

import app.core.MainJavaFXApp;
import app.core.controls.AppPaths;
import app.core.dialogs.Dialogs;
import app.core.dialogs.WarningAlert;
import app.core.variables.StateRegistry;
import app.core.log.Logger;
import app.core.pages.PageManager;
import app.core.audio.AudioPlayer;
import app.core.premade.PremadeControls;
import app.core.state.StateActionThread;
import app.core.updater.TrackerUpdater;
import app.core.watch.WatchManager;
import app.core.utilities.AutoBackupThread;
import app.core.utilities.Pref;
import app.firewall.FirewallCheck;
import app.firewall.InstalledAppScanner;
import app.folders.menu.ValueManager;
import app.hue.BridgeManager;
import app.lightroom.LightroomConnector;
import app.main.MainStage;
import app.onboarding.OnboardingWizard;
import app.plugin.PluginManager;
import app.upgrades.UpgradePanels;
import app.util.OsUtils;
import app.util.FileUtil;
import app.util.Settings;
import app.util.StageControls;
import app.util.ThreadUtils;

import java.io.File;
import java.util.Locale;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

public class SplashStage extends Stage
{
    /**
     * Shared by the scene width and by the arithmetic that centres the logo and labels.
     */
    private static int splashWidth = 500;

    private boolean minimizeOnStart = false;
    private MainJavaFXApp mainApp = null;
    private Label loadingLabel = null;

    public SplashStage(MainJavaFXApp mainApp, boolean minimizeOnStart)
    {
        // Honoured only on Windows when the main stage is created.
        this.minimizeOnStart = minimizeOnStart;
        this.mainApp = mainApp;

        initStyle(StageStyle.UNDECORATED);

        StackPane wrapperPane = new StackPane();
        StageControls.applyBaseStyle(wrapperPane, this);

        BorderPane bp = new BorderPane();
        bp.setLeft(createLogoPane());
        bp.setCenter(createCenterPane());
        bp.setRight(createRightPane());

        wrapperPane.getChildren().add(bp);

        Scene s = new Scene(wrapperPane, splashWidth, 300);
        s.setFill(Color.valueOf("#2a2a2a"));

        setScene(s);

        // once shown, lay out the splash and run the startup steps off the FX thread
        setOnShown((WindowEvent we) -> Platform.runLater(new Runnable()
        {
            @Override
            public void run()
            {
                // Laying out the root here sizes the nodes before status updates start arriving.
                Parent root = getScene().getRoot();
                root.layout();

                // runStartup runs on a plain thread so that blocking steps such as waitForRefresh
                // leave the FX thread free to repaint the splash.
                new Thread(() -> runStartup()).start();
            }
        }));
    }

    private VBox createLogoPane()
    {
        VBox pane = new VBox(20);

        Image img = new Image(getClass().getResourceAsStream("/resources/androidicon.png"), 128, 128, true, true);
        ImageView imageView = new ImageView(img);
        pane.getChildren().add(imageView);
        // The left margin centres the 128-pixel icon: (500 - 128) * 0.5 = 186.
        VBox.setMargin(imageView, new Insets(40, 0, 0, (splashWidth - 128) * 0.5));

        Label label = new Label("Touch Portal");
        // A near-full width with centred alignment puts the text in the middle of the window.
        StageControls.setControlWidth(label, splashWidth - 2);
        label.setAlignment(Pos.CENTER);
        label.setStyle("-fx-text-fill: white;-fx-font-size: 30;");
        pane.getChildren().add(label);
        VBox.setMargin(label, new Insets(0, 0, 0, 0));

        loadingLabel = new Label("Loading...");
        StageControls.setControlWidth(loadingLabel, splashWidth - 2);
        loadingLabel.setAlignment(Pos.CENTER);
        loadingLabel.setStyle("-fx-text-fill: white");
        pane.getChildren().add(loadingLabel);
        VBox.setMargin(loadingLabel, new Insets(10, 0, 0, 0));

        return pane;
    }

    private void setStatus(String s)
    {
        // Logged on the calling thread; the label may only change on the FX thread, so the text
        // change is posted there.
        Logger.getInstance().logInfo("Initializing TP", s);

        Platform.runLater(() ->
        {
            loadingLabel.setText(s);
            ThreadUtils.sleep(1);
        });
        // Pauses the calling thread after each status so every message has a chance to appear.
        ThreadUtils.sleep(50);
    }

    private VBox createCenterPane()
    {
        VBox box = new VBox(10);

        return box;
    }

    private VBox createRightPane()
    {
        VBox box = new VBox(10);

        return box;
    }

    final void runStartup()
    {
        // Set before the main window exists, so menus stay inside the window instead of the macOS
        // screen menu bar.
        if (OsUtils.isMac()) System.setProperty("apple.laf.useScreenMenuBar", "false");

        setStatus("Checking config file...");
        String propertiesFilePath = AppPaths.getBaseFolder() + File.separator + "config.properties";
        File propertiesFile = new File(propertiesFilePath);
        // An absent file passes; only an existing but unreadable file raises a fatal error, and
        // the return skips every later step.
        if (propertiesFile.exists() && !propertiesFile.canRead())
        {
            String msg = Messages.getMessage("InitMessage.properties_file_locked");
            Logger.getInstance().logError("Initializing TP", msg);
            Dialogs.showFatalError(msg);
            return;
        }

        setStatus("Checking main page integrity file...");
        String mainPageFilePath = AppPaths.getPagesFolder() + AppPaths.mainFileName;
        File mainPageFile = new File(mainPageFilePath);
        if (mainPageFile.exists() && !mainPageFile.canRead())
        {
            String msg = Messages.getMessage("InitMessage.main_page_file_locked");
            Logger.getInstance().logError("Initializing TP", msg);
            Dialogs.showFatalError(msg);
            return;
        }

        setStatus("Auto backup...");
        new AutoBackupThread().start();

        setStatus("Initializing Page Manager...");
        // Each getInstance call is made only for its side effect: the singleton is created here,
        // on this thread, in this order.
        StateRegistry.getInstance();
        PageManager.getInstance();
        WatchManager.getInstance();

        setStatus("Checking language settings...");
        // From here on, Messages uses the locale built from the saved language tag.
        Messages.defaultLocale = Locale.forLanguageTag(Pref.getInstance().getLanguage());

        setStatus("Checking settings file...");
        Settings.getInstance().initialize();

        // initServices runs alongside the remaining steps, and nothing waits for it to finish.
        new Thread(() -> initServices(this)).start();

        setStatus("Starting State Services v1...");
        new StateActionThread().start();

        setStatus("Initializing Auto Text Updater system...");
        startTextUpdater();

        setStatus("Initializing upgrades...");
        UpgradePanels.registerDefaults();

        setStatus("Initializing Custom state system services...");
        ValueManager.getInstance();

        setStatus("Start Loading plug-ins & dynamic var system...");
        // Plugin loading is not awaited, so the servers below can start before it ends.
        new Thread(() -> PluginManager.getInstance().loadPlugins()).start();

        setStatus("Loading Pages...");
        // Blocks this background thread until the page manager finishes its refresh.
        PageManager.getInstance().waitForRefresh();

        setStatus("Starting Communication services...");
        mainApp.startServers();

        setStatus("Loading complete!");

        // The steps below create and show stages, so they run on the FX thread.
        Platform.runLater(() ->
        {
            // On the first run only the wizard opens; the firewall check, the main-page check and
            // the main window are skipped.
            if (Pref.getInstance().getFirstTimeStart())
            {
                OnboardingWizard onboarding = new OnboardingWizard(mainApp);
                onboarding.initModality(Modality.APPLICATION_MODAL);
                onboarding.show();
            }
            else
            {
                setStatus("Checking firewall sanity...");
                if (OsUtils.isWindows())
                {
                    FirewallCheck firewallCheck = new FirewallCheck();
                    firewallCheck.start();
                }

                // Checked again because the earlier check let a missing file through and only
                // stopped on an unreadable one.
                if (FileUtil.isMissingOrLocked(mainPageFile))
                {
                    String msg = "It seems the (main) page has been removed or is locked. If you have not yet created a (main) page you can do so with the option below. " +
                            "If you have a (main) page already, it is probably locked by the system. You need to unlock it first (pc restart). If you still want to " +
                            "create a new page, it will overwrite the existing (main) page.";

                    Logger.getInstance().logError("Initializing TP", msg);

                    // The result of ask() is read as true for Create (main); any other answer
                    // leads to the exit path below.
                    boolean createMain = new WarningAlert("(main) could not be found", msg,
                            new ButtonType("Exit", ButtonBar.ButtonData.CANCEL_CLOSE), () ->
                    {
                        // exit was clicked
                    },
                            new ButtonType("Create (main)", ButtonBar.ButtonData.OK_DONE), () ->
                    {
                        // create main was clicked
                        PageManager.getInstance().createPage("(main)", new File(AppPaths.getPagesFolder() + AppPaths.mainFileName));
                        PageManager.getInstance().reload();
                    }).ask();

                    if (!createMain)
                    {
                        // Exit path: drop the app reference, close the splash, then stop the FX
                        // runtime and the JVM with status 1.
                        mainApp = null;
                        close();
                        Platform.exit();
                        System.exit(1);
                        return;
                    }
                }

                MainStage mainStage = new MainStage(false);
                // Application-modal by default; on macOS this is replaced with no modality and an
                // undecorated style.
                mainStage.initModality(Modality.APPLICATION_MODAL);

                // The main stage is still built but stays hidden; clearing the flag stops a later
                // use of this stage from minimizing again.
                if (minimizeOnStart && OsUtils.isWindows())
                {
                    mainStage.setIconified(true);
                    mainStage.hide();
                    minimizeOnStart = false;
                }
                else
                {
                    if (OsUtils.isMac())
                    {
                        mainStage.initModality(Modality.NONE);
                        mainStage.initStyle(StageStyle.UNDECORATED);
                    }
                    mainStage.show();
                    mainStage.refreshCurrentTab(false);
                }

                // Records the current build number.
                Pref.getInstance().setFirstTimeNewVersion(MainJavaFXApp.buildNumber);
            }

            // Both branches end here: the splash closes and the wizard or the main stage is left
            // open.
            mainApp = null;
            close();
        });
    }

    private void initServices(Stage splashStage)
    {
        AudioPlayer.getInstance();

        Logger.getInstance().logInfo("Initializing TP", "Checking Philips Hue configuration...");
        // The splash stage is handed to the bridge setup.
        BridgeManager.init(splashStage);

        LightroomConnector.getInstance();
        PremadeControls.getInstance();

        if (OsUtils.isWindows())
        {
            // The installed-application scan runs only on Windows.
            InstalledAppScanner.scanAll();
        }
    }

    private void startTextUpdater()
    {
        // Runs once during runStartup, after the state action thread has been started.
        TrackerUpdater updater = new TrackerUpdater();
        updater.start();
    }
}
