package app.util;

import app.core.utilities.Pref;

import java.io.File;
import java.io.FileFilter;

/**
 * Excludes top-level or nested directories named "plugins" or "iconpacks" when the matching
 * preference is off; matching ignores case.
 */
class BackupFileFilter implements FileFilter {
    final BackupTask parent;

    BackupFileFilter(BackupTask parent) {
        this.parent = parent;
    }

    @Override
    public boolean accept(File file) {
        if (!Pref.getInstance().isBackupsIncludePluginFolders()) {
            if (file.isDirectory() && file.getName().equalsIgnoreCase("plugins")) {
                return false;
            }
        }
        if (!Pref.getInstance().isBackupsIncludeIconpacksFolders()) {
            if (file.isDirectory() && file.getName().equalsIgnoreCase("iconpacks")) {
                return false;
            }
        }
        return true;
    }
}
