package app.main;

import static app.action.ButtonPress.onFx;
import static app.action.ButtonPress.answerDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.action.ButtonPress;
import app.core.controls.AppPaths;
import app.core.dialogs.NotificationWindow;
import app.core.folderdialog.PageSelector;
import app.core.model4.ButtonConfig;
import app.core.model4.Page;
import app.core.pages.PageManager;
import app.frames.Messages;
import app.options.ButtonGridPane;
import app.options.PageEditorPanel;
import app.options.PageTab;
import app.options.pages.PageSelectorActions;
import app.options.pages.PageSettingsChangeListener;
import app.settings.SettingsPane;
import app.ui.guides.GuidesHelpTabs;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Parent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Window;

import app.customstate.ui.AddCustomStateStage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The main window of a normal run: its settings tab opens the settings, and a page renamed or
 * duplicated to a name that is taken shows the error and leaves the window usable, and a page
 * setting changed after a new folder is made is kept in the page the phone is sent.
 */
class MainStageTest {

    @TempDir
    static Path dataDir;

    static MainStage main;

    @BeforeAll
    static void startApp() throws Exception {
        ButtonPress.startApp(dataDir);
        for (String name : new String[]{"Alpha", "Beta"}) {
            new Page().setupPage(name, new File(AppPaths.getPagesFolder() + File.separator + name + ".tml"), false);
        }
        PageManager.getInstance().reload();
        main = onFx(() -> new MainStage(false));
    }

    @Test
    void settingsTabOpensTheSettings() throws Exception {
        Node center = onFx(() -> {
            TabPane tabs = (TabPane) main.getScene().getRoot().lookup(".MainMenuTabPane");
            for (Tab tab : tabs.getTabs()) {
                if (tab.getText().equals(Messages.getMessage("SettingsFrame.Screen_Title"))) {
                    tabs.getSelectionModel().select(tab);
                    return ((BorderPane) tab.getContent()).getCenter();
                }
            }
            return null;
        });
        assertTrue(center instanceof SettingsPane, "no settings tab in the main window");
    }

    private static boolean labelShown(Parent root, String text) {
        return root.lookupAll(".label").stream().anyMatch(n -> text.equals(((Label) n).getText()));
    }

    /**
     * Gives the page name dialog a taken name, then waits for an error window with this message
     * and for the busy overlay with this text to go.
     */
    private static void enterTakenName(String taken, String messageKey, String busyText) throws Exception {
        answerDialog(ButtonType.OK, taken);

        String message = Messages.getMessage(messageKey);
        boolean errorShown = false;
        boolean busy = true;
        for (int i = 0; i < 50 && (!errorShown || busy); i++) {
            Thread.sleep(100);
            errorShown = onFx(() -> Window.getWindows().stream()
                    .anyMatch(w -> w instanceof NotificationWindow && w.isShowing() && labelShown(w.getScene().getRoot(), message)));
            busy = onFx(() -> labelShown(main.getScene().getRoot(), busyText));
        }
        assertTrue(errorShown, "no error shown");
        assertFalse(busy, "the busy overlay still covers the main window");
    }

    @Test
    void renameToATakenNameShowsTheErrorAndFreesTheWindow() throws Exception {
        Page beta = PageManager.getInstance().getPage(File.separator + "Beta.tml");
        Platform.runLater(() -> beta.renamePage(beta.getPath(), newPath -> { }));

        answerDialog(ButtonType.YES, null);
        enterTakenName("Alpha", "MainFrame.Message_could_not_rename_page_name_already_exists", "Renaming Page and references...");
        assertTrue(new File(AppPaths.getPagesFolder() + File.separator + "Beta.tml").exists());
    }

    /** The page tab's editor, showing this page (called on the FX thread). */
    private static PageEditorPanel pageEditorShowing(String path) {
        main.show();
        ((TabPane) main.getScene().getRoot().lookup(".MainMenuTabPane")).getSelectionModel().select(0);
        PageEditorPanel editor = (PageEditorPanel) ((PageTab) main.currentTabContent()).getChildren().get(0);
        editor.showPage(path);
        return editor;
    }

    @Test
    void duplicateToATakenNameShowsTheErrorAndFreesTheWindow() throws Exception {
        PageEditorPanel editor = onFx(() -> pageEditorShowing(File.separator + "Alpha.tml"));
        Platform.runLater(editor::duplicatePage);

        enterTakenName("Beta", "MainFrame.Message_could_not_duplicate_page_new_name_exists", "Duplicating Page...");
    }

    @Test
    void valuesTabRefusesAnUnpaidUserANewValue() throws Exception {
        Platform.runLater(() -> {
            main.show();
            TabPane tabs = (TabPane) main.getScene().getRoot().lookup(".MainMenuTabPane");
            for (Tab tab : tabs.getTabs()) {
                if (tab.getText().equals(Messages.getMessage("MainStage.title_global_states"))) {
                    tabs.getSelectionModel().select(tab);
                    for (Node n : tab.getContent().lookupAll(".workspaceButton")) {
                        if (n instanceof Button b && b.getTooltip() != null
                                && b.getTooltip().getText().equals(Messages.getMessage("ValueScreen.tooltip.add_value_or_folder"))) {
                            b.fire();
                        }
                    }
                }
            }
        });
        MenuItem addValue = null;
        for (int i = 0; i < 50 && addValue == null; i++) {
            Thread.sleep(100);
            addValue = onFx(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof ContextMenu menu && menu.isShowing()) {
                        for (MenuItem item : menu.getItems()) {
                            if (item.getText() != null && item.getText().endsWith("_value!")) {
                                return item;
                            }
                        }
                    }
                }
                return null;
            });
        }
        assertNotNull(addValue, "no add value item in the values tab's add menu");
        MenuItem item = addValue;
        Platform.runLater(item::fire);

        DialogPane refusal = null;
        for (int i = 0; i < 50 && refusal == null; i++) {
            Thread.sleep(100);
            refusal = onFx(() -> {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane pane) {
                        return pane;
                    }
                }
                return null;
            });
        }
        boolean valueDialog = onFx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof AddCustomStateStage && w.isShowing()));
        if (refusal != null) {
            DialogPane shown = refusal;
            onFx(() -> {
                shown.getScene().getWindow().hide();
                return null;
            });
        }
        assertFalse(valueDialog, "an unpaid user got the new value dialog");
        assertNotNull(refusal, "no upgrade notice");
    }

    static ButtonGridPane gridOf(Node node) {
        if (node instanceof ButtonGridPane grid) {
            return grid;
        }
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                ButtonGridPane grid = gridOf(child);
                if (grid != null) {
                    return grid;
                }
            }
        }
        return null;
    }

    @Test
    void selectAllCopyPasteKeysCopyEveryButtonOfThePage() throws Exception {
        onFx(() -> {
            main.show();
            ((TabPane) main.getScene().getRoot().lookup(".MainMenuTabPane")).getSelectionModel().select(0);
            return null;
        });
        assertTrue(main.selectPage(File.separator + "Alpha.tml"));
        onFx(() -> {
            ButtonGridPane grid = gridOf(main.getScene().getRoot());
            int[][] cells = {{0, 0}, {3, 1}}; // the second comes after six blank cells
            for (int[] cell : cells) {
                ButtonConfig button = new ButtonConfig();
                button.setTitle("Key");
                grid.setButton(cell[0], cell[1], button);
            }
            for (KeyCode key : new KeyCode[]{KeyCode.A, KeyCode.C, KeyCode.V}) {
                Event.fireEvent(main, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", key, false, true, false, false));
            }
            return null;
        });

        Page saved = new Page();
        saved.loadFromFile(AppPaths.getPagesFolder() + File.separator + "Alpha.tml");
        int copies = 0;
        for (int x = 0; x < saved.getColumns(); x++) {
            for (int y = 0; y < saved.getRows(); y++) {
                copies += "Key".equals(saved.getButton(x, y).getTitle()) ? 1 : 0;
            }
        }
        assertEquals(4, copies);
    }

    @Test
    void pageSettingChangedAfterANewFolderIsInThePageSentToThePhone() throws Exception {
        String alpha = File.separator + "Alpha.tml";
        boolean grow = onFx(() -> {
            PageEditorPanel editor = pageEditorShowing(alpha);
            new PageSelectorActions(editor).onNewPage();
            Parent dialog = Window.getWindows().stream().filter(w -> w instanceof PageSelector && w.isShowing())
                    .findFirst().get().getScene().getRoot();
            for (Node n : dialog.lookupAll(".button")) {
                if (n instanceof Button b && Messages.getMessage("General.folder").equals(b.getText())) {
                    b.fire();
                }
            }
            ((TextField) dialog.lookup(".StandardTextfield")).setText("Folder");
            for (Node n : dialog.lookupAll(".button")) {
                if (n instanceof Button b && Messages.getMessage("General_add").equals(b.getText())) {
                    b.fire();
                }
            }
            boolean value = !editor.currentPage.isMaximized();
            new PageSettingsChangeListener(editor).onGrowButtonsChanged(value);
            return value;
        });

        assertTrue(new File(AppPaths.getPagesFolder() + File.separator + "Folder").isDirectory());
        // The phone is sent, and a reopened page shows, the manager's page
        assertEquals(grow, PageManager.getInstance().getPage(alpha).isMaximized());
    }

    /** Leaving the guides tab before its web views are built still clears the panel. */
    @Test
    void hideBeforeWebViewsAreBuiltClearsThePanel() throws Exception {
        CompletableFuture<GuidesHelpTabs> hidden = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                GuidesHelpTabs panel = new GuidesHelpTabs();
                panel.onHide();
                hidden.complete(panel);
            } catch (Throwable t) {
                hidden.completeExceptionally(t);
            }
        });

        assertTrue(hidden.get(10, TimeUnit.SECONDS).getChildren().isEmpty());
    }
}
