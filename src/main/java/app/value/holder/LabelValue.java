package app.value.holder;

/**
 * A simple wrapper class for a String.
 */
public class LabelValue {
    /**
     * No constructor or setter assigns this, so getText always returns null.
     */
    private String text;

    /**
     * Gets the stored text.
     *
     * @return the text
     */
    public String getText() {
        return text;
    }
}
