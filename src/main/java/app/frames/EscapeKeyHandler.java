/*
 * Closes the changelog window by hiding it when Escape is pressed.
 */
package app.frames;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

class EscapeKeyHandler implements EventHandler<KeyEvent> {
    final ChangelogWindow window;

    EscapeKeyHandler(ChangelogWindow window) {
        this.window = window;
    }

    /**
     * Handle keystrokes on the window
     */
    public void onKeyPressed(KeyEvent event) {
        if (event.getCode() == KeyCode.ESCAPE) {
            window.stage.hide();
        }
        // Every key event is consumed, not only Escape, so none goes on to other handlers.
        event.consume();
    }

    @Override
    public void handle(KeyEvent event) {
        onKeyPressed(event);
    }
}
