package app.core.folderdialog;

import static app.action.ButtonPress.onFx;
import static app.action.ButtonPress.answerDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import app.action.ButtonPress;
import app.core.controls.AppPaths;
import app.core.dialogs.ConfirmWindow;
import app.core.model4.Page;
import app.core.pages.PageManager;
import app.core.pages.PageRule;
import app.frames.Messages;
import app.main.MainStage;
import app.options.PageEditorPanel;
import app.options.PageTab;
import app.options.pages.PageSettingsChangeListener;

import java.io.File;
import java.nio.file.Path;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.BorderPane;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The pages toolbar's page browser: after another page than the one in the editor is removed,
 * renamed or moved from it (its move dialog stays open to pick the folder), a page setting changed
 * next is in the page the phone is sent.
 */
class PageBrowserTest {

    @TempDir
    static Path dataDir;

    static final String SHOWN = File.separator + "Shown.tml";

    static PageEditorPanel editor;

    @BeforeAll
    static void startApp() throws Exception {
        ButtonPress.startApp(dataDir);
        for (String name : new String[]{"Shown", "Gone", "Named", "Moved"}) {
            new Page().setupPage(name, new File(AppPaths.getPagesFolder() + File.separator + name + ".tml"), false);
        }
        new File(AppPaths.getPagesFolder() + File.separator + "Folder").mkdirs();
        PageManager.getInstance().reload();
        editor = onFx(() -> {
            MainStage main = new MainStage(false);
            main.show();
            TabPane tabs = (TabPane) main.getScene().getRoot().lookup(".MainMenuTabPane");
            tabs.getSelectionModel().select(0);
            PageTab tab = (PageTab) ((BorderPane) tabs.getTabs().get(0).getContent()).getCenter();
            PageEditorPanel panel = (PageEditorPanel) tab.getChildren().get(0);
            panel.showPage(SHOWN);
            return panel;
        });
    }

    /**
     * Opens the page browser from the editor's page button and this page's menu in it, then closes
     * the menu and fires its item with this message key on the FX thread, as a click there does.
     * Returns the shown page's object from before.
     */
    private static Page fireMenuItem(String target, String itemKey) throws Exception {
        Page before = PageManager.getInstance().getPage(SHOWN);
        onFx(() -> {
            for (Node n : editor.pageSelector.lookupAll(".button")) {
                if (n instanceof Button b && "Shown".equals(b.getText())) {
                    b.fire();
                }
            }
            PageSelector2 browser = (PageSelector2) Window.getWindows().stream().filter(w -> w instanceof PageSelector2 && w.isShowing()).findFirst().get();
            for (TreeItem<PageRule> item : browser.root.getChildren()) {
                if (item.getValue().getTarget().equals(target)) {
                    browser.showPageMenu(item.getValue());
                }
            }
            MenuItem item = Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing()).flatMap(w -> ((ContextMenu) w).getItems().stream())
                    .filter(i -> Messages.getMessage(itemKey).equals(i.getText())).findFirst().get();
            Platform.runLater(() -> {
                item.getParentPopup().hide();
                item.fire();
            });
            return null;
        });
        return before;
    }

    /** Fires the button with this text in the showing window of this type. */
    private static void fireIn(Class<? extends Window> type, String text) throws Exception {
        Button button = null;
        for (int i = 0; i < 50 && button == null; i++) {
            Thread.sleep(100);
            button = onFx(() -> Window.getWindows().stream().filter(w -> type.isInstance(w) && w.isShowing())
                    .flatMap(w -> w.getScene().getRoot().lookupAll(".button").stream())
                    .filter(n -> n instanceof Button b && text.equals(b.getText())).map(n -> (Button) n).findFirst().orElse(null));
        }
        assertNotNull(button, "no " + text + " button");
        Platform.runLater(button::fire);
    }

    /**
     * Waits for the pages to be reloaded after an operation that started with this shown page,
     * and for the editor to take the reloaded one; then checks that grow buttons is kept.
     */
    private static void growIsKept(Page before) throws Exception {
        for (int i = 0; i < 100 && PageManager.getInstance().getPage(SHOWN) == before; i++) {
            Thread.sleep(100);
        }
        for (int i = 0; i < 30 && onFx(() -> editor.currentPage != PageManager.getInstance().getPage(SHOWN)); i++) {
            Thread.sleep(100);
        }
        boolean grow = onFx(() -> {
            boolean value = !editor.currentPage.isMaximized();
            new PageSettingsChangeListener(editor).onGrowButtonsChanged(value);
            return value;
        });
        // The phone is sent, and a reopened page shows, the manager's page
        assertEquals(grow, PageManager.getInstance().getPage(SHOWN).isMaximized());
    }

    @Test
    void removingAnotherPageKeepsTheShownPageEditable() throws Exception {
        Page before = fireMenuItem(File.separator + "Gone.tml", "General.remove");
        fireIn(ConfirmWindow.class, Messages.getMessage("Global.yes"));
        growIsKept(before);
        assertNull(PageManager.getInstance().getPage(File.separator + "Gone.tml"));
    }

    @Test
    void renamingAnotherPageKeepsTheShownPageEditable() throws Exception {
        Page before = fireMenuItem(File.separator + "Named.tml", "MainFrame.MenuItem_rename_page");
        answerDialog(ButtonType.YES, null);
        answerDialog(ButtonType.OK, "Renamed");
        growIsKept(before);
        assertNotNull(PageManager.getInstance().getPage(File.separator + "Renamed.tml"));
    }

    @Test
    void movingAnotherPageKeepsTheShownPageEditable() throws Exception {
        Page before = fireMenuItem(File.separator + "Moved.tml", "MainFrame.MenuItem_move_page");
        MoveFolderDialog move = null;
        for (int i = 0; i < 50 && move == null; i++) {
            Thread.sleep(100);
            move = onFx(() -> (MoveFolderDialog) Window.getWindows().stream().filter(w -> w instanceof MoveFolderDialog && w.isShowing()).findFirst().orElse(null));
        }
        assertNotNull(move, "no move dialog");
        move.parentPath = File.separator + "Folder";
        fireIn(MoveFolderDialog.class, Messages.getMessage("General_move"));
        growIsKept(before);
        assertNotNull(PageManager.getInstance().getPage(File.separator + "Folder" + File.separator + "Moved.tml"));
    }
}
