package app.logging.ui;

import app.core.log.Logger;
import app.util.FileUtil;

import java.io.IOException;
import java.nio.charset.Charset;

import javafx.application.Platform;
import javafx.concurrent.Task;

/**
 * Task responsible for loading the log file on the background thread.
 * When completed, schedules update to the log view UI.
 */
class LoadTask extends Task<String> {

    /**
     * Reads the log file and schedules a UI update.
     *
     * @return Always null (result not used).
     */
    protected String readLogFile() throws IOException {

        final var logContents = FileUtil.readFileText(Logger.logFile.toFile().getAbsolutePath(), Charset.forName("UTF-8"));

        // The tail reader seeks by bytes, so the offset is the encoded byte length of the text read.
        owner.readOffset = logContents.getBytes(Charset.forName("UTF-8")).length;

        Platform.runLater(new LoadResultUpdate(this, logContents));

        return null;
    }

    /**
     * Executes the log reading operation on a background thread.
     *
     * @return Always null (result not used).
     */
    protected String call() throws Exception {
        return readLogFile();
    }

    final LogView owner;

    /**
     * Constructs a LoadTask for the given LogView owner.
     *
     * @param o The LogView instance.
     */
    LoadTask(LogView o) {
        super();
        owner = o;
    }
}
