package app.main;

import javafx.event.EventHandler;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * Toggles maximize only on a primary-button event whose click count is exactly 2, so a third quick
 * click does not toggle again.
 */
class MaximizeOnDoubleClick implements EventHandler<MouseEvent> {

    final MainStage stage;

    MaximizeOnDoubleClick(MainStage mf) {
        stage = mf;
    }

    @Override
    public void handle(MouseEvent t) {
        if (t.getButton().equals(MouseButton.PRIMARY) && t.getClickCount() == 2) {
            stage.toggleMaximize();
        }
    }
}
