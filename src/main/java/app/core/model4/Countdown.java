package app.core.model4;

/**
 * Simple countdown counter.
 */
public class Countdown {

    /** The remaining count. */
    private int remaining = 0;
    
    /** The limit. */
    private int limit = -1;

    /** The initial value. */
    private int initial = 0;

    /**
     * Gets the remaining count.
     *
     * @return remaining count.
     */
    public int getRemaining() {
        return remaining;
    }

    /**
     * Sets the remaining count, which also becomes the initial value.
     *
     * @param remaining
     *            the new remaining
     */
    public void setRemaining(int remaining) {
        this.remaining = remaining;
        // Setting remaining also records it as the initial value, so getInitial reports the last
        // value set and not the starting count after consumes.
        this.initial = remaining;
    }
    
    public int getInitial() {
        return initial;
    }

    /**
     * Consume one count.
     *
     * @return true, if there is still something remaining
     */
    public boolean consume() {
        // Decrements even when already zero or below, so remaining can go negative. The result is
        // false once the count reaches zero: with remaining 1, a single consume returns false.
        remaining--;
        if (remaining <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Gets the limit.
     *
     * @return the limit
     */
    public int getLimit() {
        return limit;
    }

    /**
     * Sets the limit value.
     *
     * @param limit
     *            the new limit
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }
}
