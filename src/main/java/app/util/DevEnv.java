package app.util;

import java.util.List;

/**
 * Developer mode switches: on when the JVM is started with -Ddev=true; -Ddev.verbose=true adds
 * detailed logging.
 */
public class DevEnv {

    public static boolean isEnabled() {
        return Boolean.getBoolean("dev");
    }

    public static boolean isReady() {
        return isEnabled();
    }

    public static boolean isVerbose() {
        return isEnabled() && Boolean.getBoolean("dev.verbose");
    }

    public static String toArrayString(List<?> items) {
        return String.valueOf(items);
    }
}
