package app.frames.httpput;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Hides the popup when Escape is pressed.
 */
class PutEscapeKeyHandler implements EventHandler<KeyEvent> {
    final HttpPutActionStage owner;

    PutEscapeKeyHandler(HttpPutActionStage thePopup) {
        owner = thePopup;
    }

    public void onKeyPressed(KeyEvent keyEvent) {
        if (keyEvent.getCode() == KeyCode.ESCAPE) {
        	owner.self.hide();
        }
        // Every key is consumed, including keys other than Escape, so none reach handlers above
        // the scene.
        keyEvent.consume();
    }

    @Override
    public void handle(KeyEvent event) {
        onKeyPressed(event);
    }
}
