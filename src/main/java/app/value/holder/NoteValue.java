package app.value.holder;

/**
 * A simple wrapper class for a String.
 */
public class NoteValue {
    /**
     * Nothing in this class ever assigns this, so getText always returns null.
     */
    private String text;

    /**
     * Gets the stored note text.
     *
     * @return the note text
     */
    public String getText() {
        return text;
    }
}
