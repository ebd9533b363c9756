package app.action.writetofile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import app.core.actions.Action2;
import app.core.controls.ActionFlowRunner;
import app.core.controls.AppPaths;
import app.core.model4.StringMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file actions of a button press, run as the button press runs them.
 */
class WriteToFileActionTest {

    @TempDir
    static Path dataDir;

    @BeforeAll
    static void useTempDataFolder() {
        AppPaths.dataFolder = dataDir.toString();
        // the values registry loads images, which needs the JavaFX toolkit the app always runs
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
        }
    }

    private static void runFlow(Action2... actions) {
        new ActionFlowRunner(new ArrayList<>(List.of(actions)), "test", null, false, "test", new StringMap(), null, "test").run();
    }

    private static WriteToFileAction writeAction(File file, String text) {
        WriteToFileAction action = new WriteToFileAction();
        action.loadJson(new JSONObject().put("KEY_TYPE", "WRITE_TO_FILE").put("KEY_FP", file.getAbsolutePath()).put("KEY_TV", text).toString());
        return action;
    }

    @Test
    void writeToFileReplacesTheContent(@TempDir Path dir) throws Exception {
        File file = dir.resolve("out.txt").toFile();
        Files.writeString(file.toPath(), "old content");

        runFlow(writeAction(file, "hello deck"));

        assertEquals("hello deck", Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    @Test
    void writeToMissingFileCreatesNothing(@TempDir Path dir) {
        File file = dir.resolve("missing.txt").toFile();

        runFlow(writeAction(file, "hello deck"));

        assertFalse(file.exists());
    }

    @Test
    void disabledActionIsSkipped(@TempDir Path dir) throws Exception {
        File file = dir.resolve("out.txt").toFile();
        Files.writeString(file.toPath(), "old content");
        WriteToFileAction action = writeAction(file, "new content");
        action.setEnabled(false);

        runFlow(action);

        assertEquals("old content", Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    @Test
    void ifFileBlockRunsOnlyWhenTheConditionHolds(@TempDir Path dir) throws Exception {
        File flag = dir.resolve("flag.txt").toFile();
        File out = dir.resolve("out.txt").toFile();
        Files.writeString(out.toPath(), "before");
        IfFileAction ifExists = new IfFileAction();
        ifExists.loadJson(new JSONObject().put("KEY_TYPE", "IF_FILE_ACTION").put("KEY_FP", flag.getAbsolutePath()).put("KEY_FA", 3).toString());

        runFlow(ifExists, writeAction(out, "inside"), new EndFileIfAction());
        assertEquals("before", Files.readString(out.toPath()));

        Files.writeString(flag.toPath(), "");
        runFlow(ifExists, writeAction(out, "inside"), new EndFileIfAction());
        assertEquals("inside", Files.readString(out.toPath()));
    }
}
