package app.value.holder;

/**
 * A simple wrapper class for an integer count.
 *
 */
public class CountValue {
    /**
     * The zero initializer is always overwritten by the constructor, the only one declared.
     */
    private int count = 0;

    /**
     * Constructs a CountValue with the specified number.
     *
     * @param number the count value to be stored
     */
    public CountValue(int number) {
        // Any int is accepted, including negative values.
        this.count = number;
    }

    /**
     * Gets the stored count value.
     *
     * @return the count
     */
    public int getCount() {
        return count;
    }
}
