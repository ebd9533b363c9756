package app.keypress.frame;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Empties the list in place and shows noKeysLabel again, which refreshSelected does not do.
 */
class ClearHandler2 implements EventHandler<ActionEvent> {
    final KeyPressActionFrame2 frame;

    ClearHandler2(KeyPressActionFrame2 frame) {
        this.frame = frame;
    }

    public void clearSelection(ActionEvent event) {
        frame.selectedKeys.clear();
        frame.selectedBox.getChildren().clear();
        frame.selectedBox.getChildren().add(frame.noKeysLabel);
    }

    @Override
    public void handle(ActionEvent event) {
        clearSelection(event);
    }
}
