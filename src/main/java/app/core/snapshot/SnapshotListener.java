/*
 * Callback for SnapshotDialog results: onSnapshotDone receives the combined image, and
 * onSnapshotFailed receives 998 for a null render or 999 for an exception.
 */
package app.core.snapshot;

import javafx.scene.image.WritableImage;

public interface SnapshotListener {
    public void onSnapshotDone(SnapshotDialog source, WritableImage image);

    public void onSnapshotFailed(SnapshotDialog source, int errorCode);
}
