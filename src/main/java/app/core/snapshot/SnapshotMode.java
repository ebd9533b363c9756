/*
 * Picks the snapshot pipeline; SnapshotDialog tests only SNAPSHOT_FOR_SLIDER.
 */
package app.core.snapshot;

public enum SnapshotMode {
    SNAPSHOT_FOR_BUTTON,
    SNAPSHOT_FOR_SLIDER,
    SNAPSHOT_FOR_EVENT,
    SNAPSHOT_FOR_FLOW
}
