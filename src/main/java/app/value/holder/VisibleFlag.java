package app.value.holder;

/**
 * A simple wrapper for a boolean visibility flag.
 *
 */
public class VisibleFlag {
    /**
     * Set once by the constructor; the class offers no way to change it later.
     */
    private boolean visible;

    /**
     * Constructs a VisibleFlag with the specified visibility.
     *
     * @param visible the visibility flag to store
     */
    public VisibleFlag(boolean visible) {
        this.visible = visible;
    }

    /**
     * Returns whether the value is visible.
     *
     * @return true if visible, false otherwise
     */
    public boolean isVisible() {
        return visible;
    }
}
