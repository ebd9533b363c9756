package app.image.adjustment;

/**
 * Told whenever an image adjustment's settings change, so the preview can be redrawn.
 */
public interface AdjustmentListener {
    void onAdjustmentChanged();
}
