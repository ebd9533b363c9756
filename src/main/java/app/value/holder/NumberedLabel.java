package app.value.holder;

/**
 * A simple data holder combining a number and a caption.
 *
 */
public class NumberedLabel {
    /**
     * Both initializers are always overwritten, since the only constructor assigns both fields.
     */
    private int number = 0;
    private String caption = "";

    /**
     * Constructs a NumberedLabel with the specified number and caption.
     *
     * @param number  the number to store
     * @param caption the caption to store
     */
    public NumberedLabel(int number, String caption) {
        this.number = number;
        // A null caption replaces the empty default, so getCaption can return null.
        this.caption = caption;
    }

    /**
     * Gets the stored number.
     *
     * @return the number
     */
    public int getNumber() {
        return number;
    }

    /**
     * Gets the stored caption.
     *
     * @return the caption
     */
    public String getCaption() {
        return caption;
    }
}
