package app.util;

/**
 * The operating-system helpers of OsUtils under the name desktop code calls them by.
 */
public class DesktopUtils extends OsUtils {
}
