package app.logging.ui;

import app.core.log.Logger;
import app.util.FileUtil;

import java.io.IOException;
import java.nio.charset.Charset;

import javafx.application.Platform;
import javafx.concurrent.Task;

/**
 * Task class responsible for reading the log file and filtering its contents based on the current filter.
 * Extends JavaFX Task to allow background processing.
 */
class FilterTask extends Task<String> {
    /**
     * Reads the log file, applies the filter and shows the filtered lines in the log area.
     *
     * @return Always null (result not used).
     */
    protected String readAndFilter() throws IOException {

        // Splitting on the platform separator assumes the log was written with the same separator.
        final var allLogLines = FileUtil.readFileText(Logger.logFile.toFile().getAbsolutePath(), Charset.forName("UTF-8")).split(System.lineSeparator());
        final var resultText = new StringBuilder("");
        for (final var line: allLogLines) {

            if (owner.regexMode) {
                try {
                    // A blank filter keeps every line.
                    if (owner.matchesFilter(line, owner.filterText) || owner.filterText.isBlank()) {
                        resultText.append(line).append(System.lineSeparator());
                    }
                } catch (Exception e) {
                    // keep the line when matching fails
                    System.err.println("REGEX ERROR: " + e.getMessage());
                    resultText.append(line).append(System.lineSeparator());
                }
            } else {
                // Plain mode compares in lower case, so matching ignores case.
                if (line.toLowerCase().contains(owner.filterText.toLowerCase())) {
                    resultText.append(line).append(System.lineSeparator());
                }
            }

        }


        // The text widget can only be changed on the UI thread.
        Platform.runLater(new FilterResultUpdate(this, resultText.toString()));

        return null;
    }

    /**
     * Runs the filtering operation on a background thread.
     *
     * @return Always null (result not used).
     */
    @Override
    protected String call() throws Exception {
        return readAndFilter();
    }

    final LogView owner;

    FilterTask(LogView o) {
        super();
        owner = o;
    }
}
