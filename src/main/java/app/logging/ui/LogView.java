package app.logging.ui;

import app.core.dialogs.NotificationWindow;
import app.core.log.Logger;
import app.core.theme.ThemeManager;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.logging.ui.events.RefreshLogEvent;
import app.main.MainStage;
import app.main.UpgradePanel;
import app.util.EventBusHolder;
import app.util.FileUtil;
import app.util.OsUtils;
import app.util.StageControls;
import app.util.ThreadUtils;

import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * The {@code LogView} class represents the panel for displaying application logs.
 * Name: LogView
 * Possible Utility: Displays application logs and allows browsing, filtering, and clearing logs.
 *
 * Operation:
 * - Starts a task to load the log data asynchronously when the panel is initialized.
 * - Tails the log file in real-time and appends new log entries to the display.
 * - Provides functionality to filter logs based on a search term.
 * - Allows the user to clear all logs and refresh the displayed log data.
 */
public class LogView extends UpgradePanel {

    TextArea logArea;
    private Button regexButton;
    private TextField filterField;
    String filterText = "";
    boolean regexMode = false;

    private String initialText = "";
    private long startTime = System.currentTimeMillis();
    long readOffset = 0;
    private Thread tailThread = null;

    private AtomicBoolean tailing = new AtomicBoolean(true);
    private java.util.regex.Pattern filterPattern = java.util.regex.Pattern.compile("");

    /**
     * Constructor for the {@code LogView} class.
     *
     * Utility/Real Life:
     * - Sets up the user interface for displaying application logs.
     * - Initializes log display areas, buttons for clearing/copying logs, and a filter field for searching logs.
     * - Starts loading and tailing the log file asynchronously.
     */
    public LogView() {
        EventBusHolder.getBus().register(this);

        this.getStyleClass().add("generalTabBackground");
        this.setStyle(ThemeManager.getInstance().getPaletteDescription());

        // text area for logs
        logArea = new TextArea();

        // set monospaced font & light color for contrast
        if (OsUtils.isWindows()) {
            logArea.setStyle("-fx-text-fill: #eeeeee;-fx-font-family: Consolas;");
        } else {
            logArea.setStyle("-fx-text-fill: #eeeeee;-fx-font-family: Monospaced;");
        }

        // add to the vBox
        getChildren().add(logArea);
        VBox.setVgrow(logArea, Priority.ALWAYS);

        // set initial text
        logArea.setText("Loading the log file... Please wait...");

        // set margin
        VBox.setMargin(logArea, new Insets(26, 20, 0 , 20));

        // bottom panel with clear button
        final var bottomPanel = new BorderPane();

        // add to the vBox
        getChildren().add(bottomPanel);

        // set margin
        VBox.setMargin(bottomPanel, new Insets(8, 20, 8 , 20));

        final var leftRow = new HBox(16);
        bottomPanel.setLeft(leftRow);


        // clear button
        final var clearButton = new Button(Messages.getMessage("Logs.button_label_clear_log"));
        clearButton.setStyle("-fx-font-size: 12;" +
                "-fx-background-radius: 0 0 0 0;" +
                "-fx-text-fill: #ffffff;" +
                "-fx-background-repeat: no-repeat;" +
                "-fx-background-position: center;" +
                "-fx-focus-color: transparent;" +
                "-fx-faint-focus-color: transparent;" +
                " -fx-border-color: #666666;" +
                "-fx-border-width: 1px 1px 1px 1px;" +
                "-fx-border-style: solid solid solid solid;" +
                "-fx-border-radius: 10 10 10 10;" +
                "-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;" +
                "-fx-background-insets: 0, 1, 2;" +
                "-fx-background-color: #666666;" +
                "-fx-background-radius: 10 10 10 10;");
        clearButton.setOnAction((e) -> {
            Logger.getInstance().clearLog();
            // The refresh event reaches onRefreshLogMsg, which empties the area; the tail sees
            // the shorter file and reads again from its start.
            EventBusHolder.getBus().post(new RefreshLogEvent());
        });

        // add to the left control
        leftRow.getChildren().add(clearButton);

        final var copyButton = new Button(Messages.getMessage("Logs.button_label_copy_log"));
        copyButton.setStyle("-fx-font-size: 12;" +
                "-fx-background-radius: 0 0 0 0;" +
                "-fx-text-fill: #ffffff;" +
                "-fx-background-repeat: no-repeat;" +
                "-fx-background-position: center;" +
                "-fx-focus-color: transparent;" +
                "-fx-faint-focus-color: transparent;" +
                " -fx-border-color: #666666;" +
                "-fx-border-width: 1px 1px 1px 1px;" +
                "-fx-border-style: solid solid solid solid;" +
                "-fx-border-radius: 10 10 10 10;" +
                "-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;" +
                "-fx-background-insets: 0, 1, 2;" +
                "-fx-background-color: #666666;" +
                "-fx-background-radius: 10 10 10 10;");
        copyButton.setOnAction((e) -> {
            // Reading runs on the UI thread, so copying a large log briefly blocks the window.
            Platform.runLater(() -> {
                try {
                    final var logText = FileUtil.readFileText(Logger.logFile.toFile().getAbsolutePath(), Charset.forName("UTF-8"));

                    Clipboard clipboard = Clipboard.getSystemClipboard();

                    ClipboardContent content = new ClipboardContent();
                    content.putString(logText);

                    clipboard.setContent(content);

                    NotificationWindow.showInfo(MainStage.instance, Messages.getMessage("Logs.msg_log_copied_clipboard"));

                } catch (IOException e2) {
                    Logger.getInstance().logError("System", "Could not copy log to clipboard, reason: " + e2.getMessage());
                    NotificationWindow.showError(MainStage.instance, Messages.getMessageWithArgs("Logs.err_cannot_copy", Logger.logFile.toFile().getAbsolutePath()));
                }
            });
        });

        // add to the left control
        leftRow.getChildren().add(copyButton);




        final var rightRow = new HBox();

        // add to the bottom panel
        bottomPanel.setRight(rightRow);

     // regex toggle button
        regexButton = new Button("(.*)");
        StageControls.setControlSize(regexButton, 36, 28);
        regexButton.setOnAction((e) -> {
            // The field is cleared before switching modes so text typed for one mode is never
            // compiled under the other.
            filterText = "";
            // Setting the text fires the field listener, which runs applyFilter with an empty
            // string once before the explicit call below.
            filterField.setText("");
            toggleRegex();
            applyFilter(filterText);
        });

        // add tooltip to explain what this button does
        final var regexTooltip = new Tooltip(Messages.getMessage("LogScreen.tooltip.toggle_regex"));
        regexTooltip.setShowDelay(Duration.millis(1));
        regexTooltip.setStyle("-fx-font-size: 12px;");

        // set a tooltip on the regex button
        regexButton.setTooltip(regexTooltip);

        // The saved mode is restored before the field exists; updateRegexStyle defers its work
        // with runLater and checks for null, so the prompt is set once the field is in place.
        regexMode = Pref.getInstance().isLogsFilterRegex();
        updateRegexStyle();

        // regex button left of the filter field
        rightRow.getChildren().add(regexButton);

        // set margin
        HBox.setMargin(regexButton, new Insets(0, 6, 0 , 0));

        // filter field right of the regex button
        filterField = new TextField();
        StageControls.setControlSize(filterField, 170, 28);
        filterField.setPromptText(Messages.getMessage("Logs.filter_label") + "...");
        filterField.setStyle("-fx-text-fill: #ffffff;" +
                "-fx-background-color: #313131; " +
                " -fx-background-repeat: no-repeat; " +
                " -fx-background-position: 5 5;" +
                "-fx-background-radius: 10;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-prompt-text-fill: derive(-fx-control-inner-background, -10%);");

        // add to the bottom panel
        bottomPanel.getChildren().add(filterField);
        filterField.textProperty().addListener((obs, oldVal, newVal) -> {
            applyFilter(newVal);
        });

        // add filter field to row
        rightRow.getChildren().add(filterField);


        // run the loader when this window initialized
        Platform.runLater(() -> {
            // Deferred so loading starts only after the constructor has finished building the
            // controls.
            loadLogAsync();
        });

    }

    /**
     * Method: toggleRegex
     * Parameters: None
     * Return Value: None (void)
     *
     * Operation:
     * - Toggles between regex and plain text filtering for logs.
     * - Calls updateRegexStyle to refresh the UI elements based on the current regex mode.
     * - Saves the regex mode preference setting to the application preferences.
     */
    private void toggleRegex() {
        regexMode = !regexMode;
        Pref.getInstance().setLogsFilterRegex(regexMode);
        updateRegexStyle();
    }

    /**
     * Method: updateRegexStyle
     * Parameters: None
     * Return Value: None (void)
     *
     * Operation:
     * - Visually highlights the regex button and updates the filter field prompt text to reflect the current filter mode (regex or plain text).
     * - Styles the regex button differently when regex mode is active.
     * - Updates the filter field prompt text accordingly.
     */
    private void updateRegexStyle() {
        Platform.runLater(()-> {
            if (regexMode) {
                if (regexButton != null) {
                    regexButton.setStyle(
                            "-fx-background-color: #5a5a5a;" +
                                    "-fx-background-radius: 10;" +
                                    "-fx-text-fill: #ffffff; "

                    );
                }

                // update filter text field prompt text
                if (filterField != null) {
                    filterField.setPromptText(Messages.getMessage("Logs.filter_label") + " (Regex)...");
                }
            } else {
                if (regexButton != null) {
                    regexButton.setStyle(
                            "-fx-background-color: #313131;" +
                                    "-fx-background-radius: 10;" +
                                    "-fx-text-fill: #ffffff; "
                    );
                }

                // update filter text field prompt text
                if (filterField != null) {
                    filterField.setPromptText(Messages.getMessage("Logs.filter_label") + "...");
                }
            }
        });
    }

    /**
     * Method: applyFilter
     * Parameters:
     *   - filter (String): The filter string to apply to the logs.
     * Return Value: None (void)
     *
     * Operation:
     * - Applies the given filter to the logs and updates the displayed log entries.
     * - Starts an asynchronous Task for filtering the log content to maintain UI responsiveness.
     */
    private void applyFilter(final String filter) {
        this.filterText = filter;

        // plain text filters are quoted so they never fail to compile
        try {
            this.filterPattern = Pattern.compile(regexMode ? filter : Pattern.quote(filter));
        } catch (java.util.regex.PatternSyntaxException ex) {
            return;
        }

        // Each keystroke starts its own thread, and whichever finishes last decides what the area
        // shows.
        final var task = new FilterTask(this);
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();

    }


    /**
     * Method: onHide
     * Parameters: None
     * Return Value: None (void)
     *
     * Operation:
     * - Cleans up resources when the LogView panel is hidden.
     * - Unregisters from the event bus, stops tailing log files, clears log area, and removes all child nodes from the panel.
     */
    @Override
    public void onHide() {
        // unregister from event bus
        EventBusHolder.getBus().unregister(this);

        // stop tailing
        tailing.set(false);
        // logArea is set to null here; later callbacks test for null before touching it.
        logArea.clear();
        logArea = null;

        // remove from parent
        this.getChildren().clear();

        super.onHide();
    }

    /**
     * Minimizes the window that shows the log view.
     */
    public void minimize() {
        if (getScene() != null && getScene().getWindow() instanceof Stage) {
            ((Stage) getScene().getWindow()).setIconified(true);
        }
    }

    @Override
    /**
     * Nothing to do when shown; loading starts in the constructor.
     */
    public void onShow() {

    }


    @Subscribe
    /**
     * Method: onRefreshLogMsg
     * Parameters:
     *   - event (RefreshLogEvent): The event object indicating that the log view should be refreshed.
     * Return Value: None (void)
     *
     * Operation:
     * - Clears the current log display when a RefreshLogEvent is received.
     */
    public void onRefreshLogMsg(RefreshLogEvent event) {
        // Runs on whichever thread posted the event; the clear button posts it from the UI thread.
        logArea.clear();
    }

    /**
     * Method: loadLogAsync
     * Parameters: None
     * Return Value: None (void)
     *
     * Operation:
     * - Initializes and starts an asynchronous task to load the contents of the log file.
     * - Sets up a new Thread to run the LoadTask in the background, ensuring that reading large log files doesn't block the UI thread.
     */
    private void loadLogAsync() {
        System.err.println("init log");
        final var task = new LoadTask(this);
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Method: startTailing
     * Parameters: None
     * Return Value: None (void)
     *
     * Operation:
     * - Starts a new thread to continuously read and display new log content in real-time.
     * - The tail functionality allows for live monitoring of the log file as new entries are added.
     * - Runs the tailLogFile method in a separate, daemon thread to keep the UI responsive.
     */
    public void startTailing() {
        // Called from LoadResultUpdate after the first full load, so tailing begins at the offset
        // that load recorded.
        tailThread = new Thread(()->tailLogFile(Logger.logFile));
        tailThread.setDaemon(true);
        tailThread.start();
    }

    /**
     * Method: matchesFilter (Package Private)
     * Parameters:
     *   - line (String): The log line to check for a match.
     *   - filter (String): The filter string (not used; the compiled pattern is used instead).
     * Return Value: boolean
     *
     * Operation:
     * - Returns true if the compiled filter pattern is found in the given log line, false otherwise.
     */
    final boolean matchesFilter(final String line, final String filter) {

        // The filter argument is ignored; only the pattern compiled in applyFilter is used.
        return filterPattern.matcher(line).find();
    }

    /**
     * Method: tailLogFile
     * Parameters:
     *   - logFilePath (Path): The path of the log file to tail.
     * Return Value: None (void)
     *
     * Operation:
     * - Reads the log file in real-time and appends new log entries to the log area as they are added.
     * - Supports filtering of the logs based on a search term.
     * - Continuously monitors the log file for changes until tailing is stopped.
     */
    private void tailLogFile(Path logFilePath) {
        try (RandomAccessFile reader = new RandomAccessFile(logFilePath.toFile(), "r")) {
            Logger.getInstance().logInfo("System", "Starting tailing log file for the Logs View screen...");
            String buffer = "";
            while (tailing.get()) {
                long fileLength = reader.length();
                if (fileLength < readOffset) {
                    readOffset = 0;
                }
                if (fileLength > readOffset) {
                    reader.seek(readOffset);
                    while (reader.getFilePointer() < fileLength) {
                        // RandomAccessFile.readLine maps each byte to one char, so multi-byte
                        // UTF-8 text appears split into separate characters in the tail output.
                        String line = reader.readLine();
                        if (regexMode) {
                            try {
                                // A blank filter lets every line through without touching the
                                // pattern.
                                if (!filterText.isBlank() && !matchesFilter(line, filterText)) {
                                    continue;
                                }
                            } catch (Exception ignored) {
                            }
                        } else {
                            if (!filterText.isBlank()) {
                                // Plain mode matches case-insensitively here, unlike the compiled
                                // quoted pattern, which is case-sensitive.
                                if (!line.toLowerCase().contains(filterText.toLowerCase())) continue;
                            }
                        }
                        // Lines are gathered into one string so the UI thread receives a single
                        // append per pass instead of one per line.
                        buffer += line + "\n";
                    }
                    final String toAppend = buffer;
                    buffer = "";
                    // The area may already be null after onHide, so a failed append is swallowed.
                    Platform.runLater(() -> {
                        try { logArea.appendText(toAppend);
                        } catch (Exception ignored) {}
                    });
                    ThreadUtils.sleep(100);
                    // The offset advances only after the batch is queued for the UI, so the next
                    // pass starts exactly where this one stopped reading.
                    readOffset = reader.getFilePointer();
                }
                // Polls the file length about ten times a second while tailing is on; onHide turns
                // it off and the loop exits on its next check.
                ThreadUtils.sleep(100);
            }
            Logger.getInstance().logInfo("System", "Stopped tailing log file for the Logs View screen.");
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
