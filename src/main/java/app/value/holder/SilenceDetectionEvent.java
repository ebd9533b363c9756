package app.value.holder;

/**
 * Bus event: turn XSplit silence detection on or off.
 *
 */
public class SilenceDetectionEvent {
    /**
     * Set once by the constructor; the class offers no way to change it later.
     */
    private boolean enabled;

    /**
     * Constructs a SilenceDetectionEvent with the specified enabled state.
     *
     * @param enabled the enabled flag to store
     */
    public SilenceDetectionEvent(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns whether silence detection is to be enabled.
     *
     * @return true if enabled, false otherwise
     */
    public boolean isEnabled() {
        return enabled;
    }
}
