package app.core.device.model;

/**
    IntPair is a simple datatype for a pair of integers.
 */
public class IntPair {
    /**
     * Both values are overwritten by the only constructor, so the 100 defaults are never seen.
     */
    private int first = 100;
    private int second = 100;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }
}
