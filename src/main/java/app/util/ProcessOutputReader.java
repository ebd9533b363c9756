package app.util;

import app.core.log.Logger;
import app.core.notification.NotificationManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Drains a process stream line by line on its own thread, logging each line at the given level and
 * optionally keeping a copy.
 */
public class ProcessOutputReader extends Thread {
    InputStream stream;
    String level;
    String source;
    boolean capturing = false;
    /**
     * Written by this reader thread and read from others with no synchronization.
     */
    String captured = "";

    public ProcessOutputReader(InputStream stream, String level, String source) {
        this.stream = stream;
        this.level = level;
        this.source = source;
    }

    @Override
    public void run() {
        try {
            InputStreamReader inputstreamreader = new InputStreamReader(stream);
            BufferedReader bufferedreader = new BufferedReader(inputstreamreader);
            String line = null;
            while ((line = bufferedreader.readLine()) != null) {
                // Level and source are compared exactly, so "error" or "powershell" do not match.
                if ("ERROR".equals(level)) {
                    Logger.getInstance().logError(source, line);
                    // A PowerShell execution-policy refusal adds a user-facing warning in addition
                    // to the log entry.
                    if ("PowerShell".equals(source) && line.contains("FullyQualifiedErrorId : UnauthorizedAccess")) {
                        NotificationManager.getInstance().addPowerShellWarning();
                    }
                } else {
                    Logger.getInstance().logInfo(source, line);
                }
                // Only lines read while capturing is on are kept; earlier lines are not captured
                // retroactively.
                if (capturing) {
                    captured = captured + line + System.lineSeparator();
                }
            }
        } catch (IOException e) {
            // A read failure ends the loop, and capture stops at that point.
            e.printStackTrace();
        }
    }

    public void setCapturing(boolean capturing) {
        this.capturing = capturing;
    }

    public String getCaptured() {
        return captured;
    }
}
