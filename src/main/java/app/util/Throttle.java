package app.util;

/**
 * Helpers of the device connection code. Sleeping, string tests, text measuring, restarting and
 * start-at-login live in ThreadUtils; this class hands those calls on.
 */
public class Throttle {

    /**
     * Password of the JKS keystores under /resources/ that the device servers use for TLS.
     */
    private static final String KEYSTORE_PASSWORD = "deck-controller-ks";

    public static String getKeystorePassword() {
        return KEYSTORE_PASSWORD;
    }

    /**
     * The address the device servers listen on, for log lines.
     */
    public static String getLabel() {
        return NetworkInfo.getInstance().getAddress();
    }

    public static void sleep(long millis) {
        ThreadUtils.sleep(millis);
    }

    public static boolean isNullOrEmpty(String s) {
        return ThreadUtils.isNullOrEmpty(s);
    }

    public static double measureTextHeight(String text, double wrappingWidth, String fontFamily, double fontSize) {
        return ThreadUtils.measureText(text, wrappingWidth, fontFamily, fontSize);
    }

    public static void restart() {
        ThreadUtils.restart();
    }

    public static void setRunAtStartup(boolean startAtBoot, boolean minimized) throws java.io.IOException {
        ThreadUtils.applyStartup(startAtBoot, minimized);
    }
}
