package app.util;

import app.core.controls.AppPaths;
import app.core.dialogs.Dialogs;
import app.core.dialogs.NotificationWindow;
import app.core.dialogs.ProgressWindow;
import app.core.log.Logger;
import app.core.model3.BackupFinishedEvent;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.main.MainStage;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.Cursor;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;

/**
 * Copies the base folder into a new timestamped folder under the backup folder, reporting the
 * outcome on the FX thread.
 */
class BackupTask extends Task<Integer> {

    private final Stage stage;
    private final ProgressWindow dialog;

    BackupTask(Stage stage, ProgressWindow dialog) {
        this.stage = stage;
        this.dialog = dialog;
    }

    @Override
    protected Integer call() {
        return runBackup();
    }

    protected Integer runBackup() {
        // A per-second timestamp names the destination, so two backups in the same second share a
        // folder.
        String strDate = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        String destination = AppPaths.getBackupFolder() + File.separator + strDate;
        File dest = new File(destination);
        // The wait cursor is set on the stage until the copy ends.
        Platform.runLater(() -> stage.getScene().setCursor(Cursor.WAIT));
        // With both folder types included no filter is needed, so the whole tree is copied
        // directly.
        if (Pref.getInstance().isBackupsIncludePluginFolders() && Pref.getInstance().isBackupsIncludeIconpacksFolders()) {
            try {
                FileUtils.copyDirectory(new File(AppPaths.getBaseFolder()), dest);
            } catch (IOException e) {
                Platform.runLater(() -> {
                    stage.getScene().setCursor(Cursor.DEFAULT);
                    dialog.closeWindow();
                    Dialogs.showError(Messages.getMessage("SettingsStage.could_not_create_backup_error"));
                });
                // Returns 0 on failure as well as on success, so the result does not signal the
                // outcome.
                return 0;
            }
            Logger.getInstance().logInfo("Auto-Backup", "Daily backup created!");
        } else {
            FileFilter filter = new BackupFileFilter(this);
            try {
                FileUtils.copyDirectory(new File(AppPaths.getBaseFolder()), dest, filter);
            } catch (IOException e) {
                Platform.runLater(() -> {
                    stage.getScene().setCursor(Cursor.DEFAULT);
                    dialog.closeWindow();
                    Dialogs.showError(Messages.getMessage("SettingsStage.could_not_create_backup_error"));
                });
                return 0;
            }
            Logger.getInstance().logInfo("Auto-Backup", "Daily backup created!");
        }
        Platform.runLater(() -> {
            stage.getScene().setCursor(Cursor.DEFAULT);
            dialog.closeWindow();
            NotificationWindow.showInfo(MainStage.instance, Messages.getMessage("SettingsStage.backup_succesful"));
            // The completion event is posted from the FX thread after the dialog closes.
            EventBusHolder.getBus().post(new BackupFinishedEvent());
        });
        return 0;
    }
}
