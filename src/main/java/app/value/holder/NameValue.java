package app.value.holder;

/**
 * A simple wrapper class for a String.
 */
public class NameValue {
    /**
     * Stays null when constructed through the implicit constructor, because no constructor or
     * setter assigns it.
     */
    private String text;

    /**
     * Constructs a NameValue with the specified text.
     *
     * @param text the text to be stored
     */
    public NameValue(String text) {
        // Stores the reference as given, so a null text is accepted and returned later.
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
