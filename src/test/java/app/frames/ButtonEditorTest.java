package app.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.action.ButtonPress;
import app.action.input.LowLevelKeyPressAction;
import app.action.input.WriteTextAction;
import app.core.actions.Action;
import app.core.actions.ActionManager;
import app.core.actions.ActionRepository;
import app.core.controls.AppPaths;
import app.core.model4.ButtonConfig;
import app.core.model4.Page;
import app.core.pages.PageManager;
import app.keypress.frame.KeyPressActionFrame2;
import app.main.MainStage;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Editing a button's actions as the button editor does: an action chosen from the catalogue goes
 * into the press list and is saved with the page; a key press dialog's Add writes its fields into
 * the new action.
 */
class ButtonEditorTest {

    @TempDir
    static Path dataDir;

    static MainStage main;

    /** Exceptions the FX thread reports instead of throwing, e.g. from selection listeners. */
    static final List<Throwable> fxErrors = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startApp() throws Exception {
        ButtonPress.startApp(dataDir);
        Page page = new Page();
        page.setupPage("Work", new File(AppPaths.getPagesFolder() + File.separator + "Work.tml"), false);
        PageManager.getInstance().reload();
        main = onFx(() -> new MainStage(false));
        assertTrue(main.selectPage(page.getPath()));
        onFx(() -> {
            Thread.currentThread().setUncaughtExceptionHandler((t, e) -> fxErrors.add(e));
            return null;
        });
    }

    static <T> T onFx(java.util.concurrent.Callable<T> work) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    /** The first catalogue entry offered on the press list whose class is the given one. */
    static Action catalogueEntry(Class<?> actionClass) {
        ActionManager.getInstance().initialize();
        for (Action a : ActionRepository.forCategory(0, "").getActions()) {
            if (a.getActionClass() == actionClass) {
                return a;
            }
        }
        return null;
    }

    @Test
    void actionChosenFromTheCatalogueIsSavedWithThePage() throws Exception {
        Action entry = catalogueEntry(WriteTextAction.class);
        assertNotNull(entry);
        onFx(() -> {
            ButtonEditorFrame editor = new ButtonEditorFrame(main);
            editor.load(1, 0, new ButtonConfig(), 100, 100);
            editor.getControl().applyAction(entry);
            editor.save();
            return null;
        });

        Page saved = new Page();
        saved.loadFromFile(AppPaths.getPagesFolder() + File.separator + "Work.tml");
        assertEquals(1, saved.getButton(1, 0).getPressActions().size());
        assertTrue(saved.getButton(1, 0).getPressActions().get(0) instanceof WriteTextAction);
        assertEquals(List.of(), fxErrors);
    }

    @Test
    void keyPressDialogAddWritesKeysAndDurationIntoTheAction() throws Exception {
        Action entry = catalogueEntry(KeyPressActionFrame2.class);
        assertNotNull(entry);
        ButtonEditorFrame editor = onFx(() -> {
            ButtonEditorFrame e = new ButtonEditorFrame(main);
            e.load(2, 0, new ButtonConfig(), 100, 100);
            e.show();
            e.getControl().applyAction(entry);
            return e;
        });
        LowLevelKeyPressAction action = onFx(() -> {
            KeyPressActionFrame2 dialog = null;
            for (Window w : Window.getWindows()) {
                if (w instanceof KeyPressActionFrame2) {
                    dialog = (KeyPressActionFrame2) w;
                }
            }
            assertNotNull(dialog);
            Node root = dialog.getScene().getRoot();
            ((javafx.scene.control.TextField) root.lookup(".StandardTextfield")).setText("250");
            Button key = (Button) root.lookup(".KeyPressButtonContainer .StandardInframeButton");
            key.fire();
            ((ButtonBase) root.lookup(".primaryButton")).fire();
            assertEquals(1, editor.getPrimaryList().getActions().size());
            return (LowLevelKeyPressAction) editor.getPrimaryList().getActions().get(0);
        });
        assertEquals(250, action.getDuration());
        assertEquals(1, action.getKeyStrokes().size());
    }
}
