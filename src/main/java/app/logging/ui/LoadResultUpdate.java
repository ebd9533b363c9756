package app.logging.ui;

/**
 * Runnable that updates the log view UI with the loaded log contents.
 * Clears existing text and starts tailing the log file for new entries.
 */
class LoadResultUpdate implements Runnable {
    private final String text;
    final LoadTask owner;

    /**
     * Constructs a LoadResultUpdate with the given text and owner LoadTask.
     *
     * @param o   The LoadTask instance.
     * @param txt The log file contents to display.
     */
    LoadResultUpdate(LoadTask o, final String txt) {
        owner = o;
        text = txt;
    }

    /**
     * Updates the log area UI with the loaded contents and starts tailing.
     */
    public void run() {
        // update the log text
        if (owner.owner.logArea!=null) {
            owner.owner.logArea.clear();
            owner.owner.logArea.setText(text);
            // Same trick as the filter update: moves the caret and the scroll to the end.
            owner.owner.logArea.appendText(" ");
            owner.owner.logArea.setScrollTop(Double.MAX_VALUE);

            // Tailing starts only if the view is still open, so a closed view never gets a reader
            // thread.
            owner.owner.startTailing();
        }
    }
}
