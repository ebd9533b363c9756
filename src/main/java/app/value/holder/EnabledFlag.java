package app.value.holder;

/**
 * A simple wrapper for a boolean flag indicating if something is enabled.
 *
 */
public class EnabledFlag {
    /**
     * Set once in the constructor, with no setter, so the state never changes afterwards.
     */
    private boolean enabled;

    /**
     * Constructs a EnabledFlag with the specified enabled state.
     *
     * @param enabled
     *            the enabled flag to store
     */
    public EnabledFlag(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns whether the flag is enabled.
     *
     * @return true if enabled, false otherwise
     */
    public boolean isEnabled() {
        return enabled;
    }
}
