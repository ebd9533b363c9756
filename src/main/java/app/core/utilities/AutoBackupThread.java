/*
 * Makes at most one automatic copy of the data folder per calendar day. The copy goes under the
 * backup folder's auto directory, in a subfolder named by the local date as yyyyMMdd. The
 * preference check runs first, and an existing folder for today stops a second copy. Before
 * copying, a crowded auto directory has one old backup pruned. Failures while pruning a folder or
 * copying are logged rather than thrown.
 */
package app.core.utilities;

import app.core.controls.AppPaths;
import app.core.log.Logger;

import java.io.File;
import java.io.FileFilter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;

public class AutoBackupThread extends Thread {


    @Override
    public void run() {
        if (!Pref.getInstance().isBackupsCreateAuto()) {
            Logger.getInstance().logInfo("Auto-Backup", "Auto backups are turned off, no backup is made.");
            return;
        }

        String nameOfToday = "";
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        nameOfToday = dateFormat.format(new Date());
        String dailyBackupFolder = AppPaths.getBackupFolder() + File.separator + "auto" + File.separator + nameOfToday + File.separator;
        File dailyBackupFolderFile = new File(dailyBackupFolder);

        // The dated folder doubles as the once-per-day marker: a later run the same day finds it
        // and returns before touching anything.
        if (dailyBackupFolderFile.exists()) {
            Logger.getInstance().logInfo("Auto-Backup", "Daily backup already created, skipping auto-backup.");
            return;
        }

        String autoDir = AppPaths.getBackupFolder() + File.separator + "auto" + File.separator;
        File autoDirFile = new File(autoDir);

        if (!autoDirFile.exists()) {
            autoDirFile.mkdirs();
        } else {
            File[] directories = autoDirFile.listFiles();
            // Pruning starts only with four or more entries in the auto directory, and plain files
            // count too. It removes the first entry in listing order that is older than 48 hours;
            // 172800000 ms is 2 × 24 × 3600 × 1000.
            if (directories.length > 3) {
                Logger.getInstance().logInfo("Auto-Backup", "Cleaning up old backups.");
                long now = new Date().getTime();
                for (File d : directories) {
                    try {
                        // Names parse to local midnight of that day. A folder from yesterday is
                        // therefore under 48 hours old and is kept, while one from the day before
                        // yesterday has normally passed the limit. A name that is not a date
                        // throws, is logged in the catch, and the loop moves on to the next entry.
                        Date parsedDate = dateFormat.parse(d.getName());
                        long parsedTime = parsedDate.getTime();
                        if ((now - parsedTime) > 172800000L) { // 2 days
                            Logger.getInstance().logInfo("Auto-Backup", "Pruning backup: " + d.getName());
                            FileUtils.deleteDirectory(d);
                            // prune at most one backup per run
                            break;
                        }
                    } catch (Exception e) {
                        Logger.getInstance().logError("Auto-Backup", "Pruning old backups failed...  (Error: " + e.getMessage() + ")");
                    }
                }
            }
        }

        try {
            // The filter is only needed when at least one of the two folder types is left out;
            // otherwise the whole data folder is copied unfiltered.
            if (!Pref.getInstance().isBackupsIncludePluginFolders() || !Pref.getInstance().isBackupsIncludeIconpacksFolders()) {
                FileFilter fileFilter = new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        // Only directories named plugins or iconpacks, in any letter case, are
                        // rejected, and only while their preference excludes them; both
                        // preferences are read again for every file checked.
                        if (!Pref.getInstance().isBackupsIncludePluginFolders() && file.isDirectory() && file.getName().equalsIgnoreCase("plugins")) {
                            return false;
                        }
                        if (!Pref.getInstance().isBackupsIncludeIconpacksFolders() && file.isDirectory() && file.getName().equalsIgnoreCase("iconpacks")) {
                            return false;
                        }
                        return true;
                    }
                };
                FileUtils.copyDirectory(new File(AppPaths.getDataFolder()), new File(dailyBackupFolder), fileFilter);
                Logger.getInstance().logInfo("Auto-Backup", "Daily backup created!");
            } else {
                FileUtils.copyDirectory(new File(AppPaths.getDataFolder()), new File(dailyBackupFolder));
                Logger.getInstance().logInfo("Auto-Backup", "Daily backup created!");
            }
        } catch (Exception e) {
            Logger.getInstance().logError("Auto-Backup", "Daily backup failed... Please ensure you make manual backups. (Error: " + e.getMessage() + ")");
        }
    }


}
