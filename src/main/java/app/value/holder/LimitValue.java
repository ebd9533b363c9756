package app.value.holder;

/**
 * A simple wrapper for an int limit.
 *
 */
public class LimitValue {
    /**
     * The default of 100 is always replaced by the constructor argument, which is not range
     * checked.
     */
    private int limit = 100;

    /**
     * Constructs a LimitValue with the specified limit.
     *
     * @param limit the limit to store
     */
    public LimitValue(int limit) {
        this.limit = limit;
    }

    /**
     * Gets the limit.
     *
     * @return the limit value
     */
    public int getLimit() {
        return limit;
    }
}
