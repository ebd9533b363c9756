/*
 * Shows two tabs, guides and FAQ, each holding a WebView that loads a page from the vendor site.
 * The web views are built later on the JavaFX application thread through Platform.runLater, so
 * both engine fields stay null until then and each use of them checks for null. Load-state
 * listeners log every finished page and send the engine back to its start page when it lands
 * outside the vendor site. onHide blanks both engines, installs a new default cookie store and
 * detaches all content.
 */
package app.ui.guides;

import app.core.log.Logger;
import app.core.theme.ThemeManager;
import app.frames.Messages;
import app.main.UpgradePanel;
import app.util.ThreadUtils;

import java.net.CookieHandler;
import java.net.CookieManager;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

public class GuidesHelpTabs
extends UpgradePanel {
    /**
     * Both tabs exist from construction; their content is set only when the deferred WebView
     * creation succeeds.
     */
    Tab guidesTab = null;
    Tab faqTab = null;
    /**
     * Null until the runLater task creates the web views and set back to null by onHide; the
     * listeners and onHide check for this.
     */
    private WebEngine faqEngine = null;
    private WebEngine guidesEngine = null;

    public GuidesHelpTabs() {
        this.getStyleClass().add("generalTabBackground");
        this.setStyle(ThemeManager.getInstance().getPaletteDescription());
        TabPane tabPane = new TabPane();
        this.guidesTab = new Tab(Messages.getMessage("GuidesAndHelp.tab_label_guides"));
        this.guidesTab.setClosable(false);
        this.guidesTab.setOnSelectionChanged(new EventHandler<Event>(){

            public void handle(Event event) {
                if (GuidesHelpTabs.this.guidesTab.isSelected()) {
                }
            }
        });
        this.faqTab = new Tab(Messages.getMessage("GuidesAndHelp.tab_label_help"));
        this.faqTab.setClosable(false);
        this.faqTab.setOnSelectionChanged(new EventHandler<Event>(){

            public void handle(Event event) {
                if (GuidesHelpTabs.this.faqTab.isSelected()) {
                }
            }
        });
        this.addTabsTo(tabPane);
        // A very large preferred height lets the tab pane take as much vertical space as its
        // parent allows.
        tabPane.setPrefHeight(8000.0);
        tabPane.getStyleClass().add("AssetsTabPane");
        this.getChildren().add(tabPane);
        // WebView creation runs later on the FX application thread, and each view is built in its
        // own try so that a failure leaves the other tab still filled.
        Platform.runLater(() -> {
            try {
                WebView webView = new WebView();
                webView.setStyle("\t-fx-background-radius: 15 15 15 15;\t-fx-border-radius: 15 15 15 15;");
                webView.setContextMenuEnabled(false);
                this.guidesEngine = webView.getEngine();
                this.guidesEngine.setUserAgent("ExampleAppInternal");
                // A maximum history size of zero keeps no back or forward entries for the guides
                // engine; the FAQ engine keeps the default history.
                this.guidesEngine.getHistory().setMaxSize(0);
                // The listener is added before any load call so that the first completed page also
                // goes through the vendor-site check.
                this.guidesEngine.getLoadWorker().stateProperty().addListener((observableValue, oldState, newState) -> this.onGuidesLoadStateChanged(observableValue, oldState, newState));
                this.guidesTab.setContent(webView);
            } catch (Exception exception) {
                Logger.getInstance().logError("System", "Could not create webview for Guide page: " + exception.getMessage());
            }
            try {
                WebView webView = new WebView();
                webView.setContextMenuEnabled(false);
                this.faqEngine = webView.getEngine();
                this.faqEngine.setUserAgent("ExampleAppInternal");
                this.faqEngine.getLoadWorker().stateProperty().addListener((observableValue, oldState, newState) -> this.onFaqLoadStateChanged(observableValue, oldState, newState));
                this.faqTab.setContent(webView);
            } catch (Exception exception) {
                Logger.getInstance().logError("System", "Could not create webview for FAQ page: " + exception.getMessage());
            }
            // Skipped when the creation above threw and left the engine null.
            if (this.guidesEngine != null) {
                this.guidesEngine.load("https://www.vendor.example/blog/post/tutorials/get_started.php");
                ThreadUtils.sleep(100L);
                this.guidesEngine.load("https://www.vendor.example/blog/post/tutorials/get_started.php");
                ThreadUtils.sleep(100L);
                this.guidesEngine.load("https://www.vendor.example/blog/post/tutorials/get_started.php");
            }
            if (this.faqEngine != null) {
                this.faqEngine.load("https://www.vendor.example/faq.php");
                ThreadUtils.sleep(100L);
                this.faqEngine.load("https://www.vendor.example/faq.php");
                ThreadUtils.sleep(100L);
                this.faqEngine.load("https://www.vendor.example/faq.php");
            }
        });
        VBox.setMargin(tabPane, new Insets(26.0, 20.0, 20.0, 20.0));
    }

    /**
     * Adding guides first makes it the first tab, which the TabPane selects initially.
     */
    private void addTabsTo(TabPane tabPane) {
        tabPane.getTabs().add(this.guidesTab);
        tabPane.getTabs().add(this.faqTab);
    }

    @Override
    public void onHide() {
        if (this.faqEngine != null) {
            // Loading about:blank replaces the page that is showing before the engine reference is
            // dropped.
            this.faqEngine.load("about:blank");
        }
        if (this.guidesEngine != null) {
            this.guidesEngine.load("about:blank");
        }
        // Replaces the JVM-wide default cookie handler with an empty CookieManager, which drops
        // stored cookies for the whole application, not only for these views.
        CookieHandler.setDefault(new CookieManager());
        this.faqEngine = null;
        this.guidesEngine = null;
        // After this the panel is empty, and since onShow does nothing, this class does not refill
        // the tabs.
        this.guidesTab.setContent(null);
        this.faqTab.setContent(null);
        this.getChildren().clear();
        super.onHide();
    }

    @Override
    public void onShow() {
    }

    /**
     * Called on every load-state change of the guides engine but acts only on SUCCEEDED; the null
     * check covers a state change that arrives after onHide has cleared the field.
     */
    private void onGuidesLoadStateChanged(ObservableValue<? extends Worker.State> observableValue, Worker.State oldState, Worker.State newState) {
        if (Worker.State.SUCCEEDED.equals(newState) && this.guidesEngine != null) {
            Logger.getInstance().logInfo("HTTP Request", "[Guides URL Loaded]" + this.guidesEngine.getLocation());
            // pages outside the vendor site are replaced by the start page
            if (!this.guidesEngine.getLocation().contains("https://www.vendor.example")) {
                // Loading the start page ends in another SUCCEEDED, which passes the check and so
                // stops the redirect.
                this.guidesEngine.load("https://www.vendor.example/blog/post/tutorials/get_started.php");
            }
        }
    }

    /**
     * Same pattern as the guides handler, but pages outside the vendor site are sent back to the
     * FAQ page.
     */
    private void onFaqLoadStateChanged(ObservableValue<? extends Worker.State> observableValue, Worker.State oldState, Worker.State newState) {
        if (Worker.State.SUCCEEDED.equals(newState) && this.faqEngine != null) {
            Logger.getInstance().logInfo("HTTP Request", "[FAQ URL Loaded]" + this.faqEngine.getLocation());
            // pages outside the vendor site are replaced by the FAQ page
            if (!this.faqEngine.getLocation().contains("https://www.vendor.example")) {
                this.faqEngine.load("https://www.vendor.example/faq.php");
            }
        }
    }

}
