package app.value.holder;

/**
 * A simple wrapper class for a String.
 */
public class TitleValue {
    /**
     * Stays null for the life of the object if null is passed to the constructor.
     */
    private String text;

    /**
     * Constructs a TitleValue with the specified text.
     *
     * @param text the text to be stored
     */
    public TitleValue(String text) {
        // Stores the reference as given, with no null or blank check.
        this.text = text;
    }

    /**
     * Gets the stored text.
     *
     * @return the text
     */
    public String getText() {
        return text;
    }
}
