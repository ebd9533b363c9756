package app.core.startup;

import app.core.log.Logger;
import app.core.utilities.Pref;
import app.util.ThreadUtils;

/**
 * Start at login: brings the system's start-at-login entry in line with the stored choice when the
 * servers start.
 */
public class Startup {

    public static void initialize() {
        try {
            ThreadUtils.applyStartup(Pref.getInstance().getStartAtBoot(), Pref.getInstance().getStartAtBootMinimized());
        } catch (Exception e) {
            Logger.getInstance().logError("System", "Could not apply the start at login setting: " + e.getMessage());
        }
    }
}
