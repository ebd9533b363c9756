package app.action;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import app.core.actions.Action2;
import app.core.controls.ActionFlowRunner;
import app.core.controls.AppPaths;
import app.core.model4.StringMap;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Window;

/**
 * What the tests of the actions need: the app's data folder and JavaFX toolkit, running actions
 * as a button press runs them, work on the JavaFX thread and the dialogs it shows.
 */
public final class ButtonPress {

    private ButtonPress() {
    }

    /**
     * Points the data folder at dataDir and starts the JavaFX toolkit the app always runs (the
     * values registry loads images).
     */
    public static void startApp(Path dataDir) {
        AppPaths.dataFolder = dataDir.toString();
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
        }
    }

    /** Runs the actions as one button press with these variables and returns them. */
    public static StringMap run(StringMap variables, Action2... actions) {
        new ActionFlowRunner(new ArrayList<>(List.of(actions)), "test", null, false, "test", variables, null, "test").run();
        return variables;
    }

    /** Runs the work on the JavaFX thread and returns its result, or throws what it threw. */
    public static <T> T onFx(Callable<T> work) throws Exception {
        return onFx(work, 30);
    }

    /** As onFx(work), waiting at most this many seconds. */
    public static <T> T onFx(Callable<T> work, int seconds) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(seconds, TimeUnit.SECONDS);
    }

    /** The showing dialog pane that has this button, or null. */
    private static DialogPane dialogWith(ButtonType type) throws Exception {
        return onFx(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane pane && pane.lookupButton(type) != null) {
                    return pane;
                }
            }
            return null;
        });
    }

    /** Waits up to 10 s for a showing dialog pane that has this button, or null. */
    private static DialogPane waitForDialogWith(ButtonType type) throws Exception {
        DialogPane pane = null;
        for (int i = 0; i < 100 && pane == null; i++) {
            Thread.sleep(100);
            pane = dialogWith(type);
        }
        return pane;
    }

    /** Waits for a dialog with this button, types the text into its field if given and presses it. */
    public static void answerDialog(ButtonType type, String text) throws Exception {
        DialogPane pane = waitForDialogWith(type);
        assertNotNull(pane, "no dialog with " + type.getText());
        onFx(() -> {
            if (text != null) {
                ((TextField) pane.lookup(".text-field")).setText(text);
            }
            ((Button) pane.lookupButton(type)).fire();
            return null;
        });
    }
}
