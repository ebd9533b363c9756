/*
 * On macOS, per OsUtils.isMac(), builds the path of a service app bundle inside the executable
 * folder and caches it. Elsewhere it returns the cached value unchanged.
 */
package app.core.install;

import app.core.controls.AppPaths;
import app.core.updater2.Version;
import app.util.OsUtils;

import java.io.File;

public class ServicePaths {
    private static String cachedPath = "";
    public static Version version = Version.parse("0.0.0.0.0");

    public static String getServicePath() {
        // Once the cached path is non-blank, it is reused without checking the OS again.
        if ((cachedPath == null || cachedPath.isBlank()) && OsUtils.isMac()) {
            cachedPath = AppPaths.getExecFolder() + File.separator + "Touch Portal Services BG.app";
        }
        return cachedPath;
    }
}
