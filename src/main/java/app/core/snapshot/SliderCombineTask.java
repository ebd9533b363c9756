/*
 * Wraps CardBuilder.renderScaled() in a Task so that runSliderSnapshot can render the slider card
 * on the FX thread and wait for it. A null image is reported as failure 998.
 */
package app.core.snapshot;

import app.core.utilities.CardBuilder;

import javafx.concurrent.Task;
import javafx.scene.image.WritableImage;

class SliderCombineTask extends Task<WritableImage> {
    private final CardBuilder card;
    final SnapshotDialog owner;

    SliderCombineTask(SnapshotDialog owner, CardBuilder card) {
        this.owner = owner;
        this.card = card;
    }

    ;

    protected WritableImage capture() {
        return card.renderScaled();
    }

    @Override
    protected WritableImage call() {
        return capture();
    }
}
