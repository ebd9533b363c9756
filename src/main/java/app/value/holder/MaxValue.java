package app.value.holder;

/**
 * A simple wrapper for an int maximum value.
 *
 */
public class MaxValue {
    private int max = 100;

    /**
     * Constructs a MaxValue with the specified max.
     *
     * @param number the maximum to store
     */
    public MaxValue(int number) {
        // Any int is accepted, so a maximum below zero is stored unchanged.
        this.max = number;
    }

    /**
     * Gets the max number.
     *
     * @return the max value
     */
    public int getMax() {
        return max;
    }
}
