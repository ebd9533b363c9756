package app.value.holder;

/**
 * Bus event: turn XSplit noise suppression on or off.
 *
 */
public class NoiseSuppressionEvent {
    /**
     * Set once in the constructor, with no setter, so the state never changes afterwards.
     */
    private boolean enabled;

    /**
     * Constructs a NoiseSuppressionEvent with the specified enabled state.
     *
     * @param enabled
     *            the enabled flag to store
     */
    public NoiseSuppressionEvent(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns whether noise suppression is to be enabled.
     *
     * @return true if enabled, false otherwise
     */
    public boolean isEnabled() {
        return enabled;
    }
}
