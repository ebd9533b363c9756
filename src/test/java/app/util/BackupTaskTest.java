package app.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.action.ButtonPress;
import app.core.controls.AppPaths;
import app.core.dialogs.ProgressWindow;
import app.core.model4.ButtonConfig;
import app.core.model4.Page;
import app.core.utilities.AutoBackupThread;
import app.core.utilities.Pref;
import app.main.MainStage;
import app.settings.SettingsWindow;
import app.settings.pages.BackupPage;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Backups of the data folder: the daily one made at start, and a manual one whose restore brings
 * back the pages as they were, and whose failed restore tells the user.
 */
class BackupTaskTest {

    @TempDir
    static Path root;

    private static String savedBackupFolder;

    @BeforeAll
    static void useTempFolders() {
        AppPaths.dataFolder = root.resolve("data").toString();
        savedBackupFolder = Pref.getInstance().getBackupFolderLocation();
        Pref.getInstance().setBackupFolderLocation(root.resolve("backups").toString());
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
        }
    }

    /** Moving the backups sets their new location; the next case gets this test's folder back. */
    @AfterEach
    void useTempBackupFolderAgain() {
        Pref.getInstance().setBackupFolderLocation(root.resolve("backups").toString());
    }

    @AfterAll
    static void restorePrefs() {
        Pref.getInstance().setBackupFolderLocation(savedBackupFolder);
    }

    private static void savePage(String buttonTitle) {
        Page page = new Page();
        page.setTitle("Stream");
        page.setPath("/Stream.tml");
        ButtonConfig button = new ButtonConfig();
        button.setTitle(buttonTitle);
        page.setButton(0, 0, button);
        page.save();
    }

    @Test
    void restoredBackupBringsBackTheChangedPage() throws Exception {
        savePage("Scene A");
        CompletableFuture<Stage> stage = new CompletableFuture<>();
        CompletableFuture<BackupTask> task = new CompletableFuture<>();
        Platform.runLater(() -> {
            stage.complete(new Stage());
            stage.join().setScene(new Scene(new Group()));
            task.complete(new BackupTask(stage.join(), new ProgressWindow("Backup")));
        });
        task.get().runBackup();
        CompletableFuture<Cursor> cursor = new CompletableFuture<>();
        Platform.runLater(() -> cursor.complete(stage.join().getScene().getCursor()));
        assertEquals(Cursor.DEFAULT, cursor.get());
        File[] backups = new File(AppPaths.getBackupFolder()).listFiles(f -> f.isDirectory() && !f.getName().equals("auto"));
        assertEquals(1, backups.length);

        savePage("Scene B");
        // The window is not needed to restore, so the main stage is taken without building it.
        Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        MainStage main = (MainStage) ((sun.misc.Unsafe) unsafeField.get(null)).allocateInstance(MainStage.class);
        // a backup that is gone fails after the data folder is deleted: the user is told to restore
        // it by hand, and the program ends once that is read (the dialog is left open here)
        main.restoreBackup(root.resolve("gone").toFile());
        CompletableFuture<String> told = new CompletableFuture<>();
        Platform.runLater(() -> told.complete(Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> ((DialogPane) w.getScene().getRoot()).getContentText()).findFirst().orElse("")));
        assertTrue(told.get().startsWith("Restoring the backup failed"), told.get());
        main.restoreBackup(backups[0]);

        Page restored = new Page();
        assertEquals(1, restored.loadFromFile(AppPaths.getPagesFolder() + "/Stream.tml"));
        assertEquals("Scene A", restored.getButton(0, 0).getTitle());
    }

    @Test
    void autoBackupAtStartCopiesTheDataFolderOncePerDay() {
        savePage("Daily");
        new AutoBackupThread().run();
        File[] daily = new File(AppPaths.getBackupFolder(), "auto").listFiles();
        assertEquals(1, daily.length);
        assertTrue(new File(daily[0], "pages/Stream.tml").exists());

        savePage("Again");
        new AutoBackupThread().run();
        assertEquals(1, new File(AppPaths.getBackupFolder(), "auto").listFiles().length);
    }

    /** Runs the settings screen's private backup move and waits until its thread clears the flag. */
    private static void moveBackups(Object screen, String from, String to) throws Exception {
        Method move = screen.getClass().getDeclaredMethod("moveBackupFolder", String.class, String.class);
        move.setAccessible(true);
        Settings.settingsChanged.set(true);
        move.invoke(screen, from, to);
        for (int i = 0; i < 100 && Settings.settingsChanged.get(); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    void movingBackupsIntoAnExistingFolderKeepsItsFiles(@TempDir Path dir) throws Exception {
        Path origin = Files.createDirectories(dir.resolve("backups").resolve("backup-1"));
        Files.writeString(origin.resolve("pages.json"), "{}");
        Path destination = Files.createDirectories(dir.resolve("Documents"));
        Files.writeString(destination.resolve("notes.txt"), "mine");

        moveBackups(ButtonPress.onFx(BackupPage::new), origin.getParent().toString(), destination.toString());

        assertEquals("mine", Files.readString(destination.resolve("notes.txt")));
        assertTrue(Files.exists(destination.resolve("backup-1").resolve("pages.json")));
        assertEquals(destination.toString(), Pref.getInstance().getBackupFolderLocation());
    }

    @Test
    void movingBackupsIntoOneOfTheirOwnSubfoldersKeepsThem(@TempDir Path dir) throws Exception {
        Path origin = Files.createDirectories(dir.resolve("backups"));
        Path backup = Files.createDirectories(origin.resolve("backup-1"));
        Files.writeString(backup.resolve("pages.json"), "{}");

        moveBackups(ButtonPress.onFx(BackupPage::new), origin.toString(), backup.toString());

        assertTrue(Files.exists(backup.resolve("pages.json")));
    }

    @Test
    void movingBackupsKeepsFilesAlreadyInTheChosenFolder(@TempDir Path dir) throws Exception {
        File from = Files.createDirectories(dir.resolve("backups/2024-01-01")).toFile().getParentFile();
        File to = Files.createDirectories(dir.resolve("chosen")).toFile();
        Files.writeString(to.toPath().resolve("notes.txt"), "mine");

        // The window is not needed to move the folder, so it is taken without building it.
        Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        SettingsWindow window = (SettingsWindow) ((sun.misc.Unsafe) unsafeField.get(null)).allocateInstance(SettingsWindow.class);
        moveBackups(window, from.getAbsolutePath(), to.getAbsolutePath());

        assertEquals("mine", Files.readString(to.toPath().resolve("notes.txt")));
        assertTrue(new File(to, "2024-01-01").isDirectory());
    }
}
