package app.util;

import javafx.application.Platform;
import javafx.scene.Cursor;
import javafx.scene.Scene;

class WaitCursorTask implements Runnable {
    private final Scene scene;
    private final Runnable action;

    WaitCursorTask(Scene scene, Runnable action) {
        this.scene = scene;
        this.action = action;
    }

    @Override
    public void run() {
        // Sets the wait cursor, then pauses 100 ms so it can show before the action occupies the
        // FX thread.
        Platform.runLater(() -> scene.getRoot().setCursor(Cursor.WAIT));
        ThreadUtils.pause(100);
        Platform.runLater(() -> {
            // The action runs on the FX thread, and the cursor is reset only if it returns
            // normally.
            action.run();
            scene.getRoot().setCursor(Cursor.DEFAULT);
        });
    }
}
