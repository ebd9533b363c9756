package app.core.snapshot;

import app.core.utilities.CardBuilder;

import javafx.concurrent.Task;
import javafx.scene.image.WritableImage;

/**
 * Renders the finished slider card; the dialog treats a null result as failure.
 */
class SliderCombineTask extends Task<WritableImage> {
    private final CardBuilder dialog;
    final SnapshotDialog owner;

    SliderCombineTask(SnapshotDialog owner, CardBuilder dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    ;

    protected WritableImage capture() {
        return dialog.renderScaled();
    }

    @Override
    protected WritableImage call() {
        return capture();
    }
}
