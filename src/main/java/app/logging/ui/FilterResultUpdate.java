package app.logging.ui;

/**
 * Runnable that updates the log view UI with the result of the filtering operation.
 * Clears the old text and appends the filtered result.
 */
class FilterResultUpdate implements Runnable {
    private final String text;
    final FilterTask owner;

    /**
     * Constructs a FilterResultUpdate with the given filtered text and owner FilterTask.
     *
     * @param o   The FilterTask instance.
     * @param txt The filtered log text to display.
     */
    FilterResultUpdate(FilterTask o, final String txt) {
        owner = o;
        text = txt;
    }

    /**
     * Updates the log area UI with the filtered result.
     */
    public void run() {
        // update the log text
        if (owner.owner.logArea!=null) {
            owner.owner.logArea.clear();
            owner.owner.logArea.setText(text);
            // Appending a space after setText moves the caret to the end, and the large scroll
            // value keeps the view pinned to the newest lines.
            owner.owner.logArea.appendText(" ");
            owner.owner.logArea.setScrollTop(Double.MAX_VALUE);
        }
    }
}
