package app.action.writetofile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import app.action.ButtonPress;
import app.core.model4.StringMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TextField;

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
        ButtonPress.startApp(dataDir);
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

        ButtonPress.run(new StringMap(), writeAction(file, "hello deck"));

        assertEquals("hello deck", Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    @Test
    void writeToMissingFileCreatesNothing(@TempDir Path dir) {
        File file = dir.resolve("missing.txt").toFile();

        ButtonPress.run(new StringMap(), writeAction(file, "hello deck"));

        assertFalse(file.exists());
    }

    @Test
    void disabledActionIsSkipped(@TempDir Path dir) throws Exception {
        File file = dir.resolve("out.txt").toFile();
        Files.writeString(file.toPath(), "old content");
        WriteToFileAction action = writeAction(file, "new content");
        action.setEnabled(false);

        ButtonPress.run(new StringMap(), action);

        assertEquals("old content", Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    @Test
    void ifFileBlockRunsOnlyWhenTheConditionHolds(@TempDir Path dir) throws Exception {
        File flag = dir.resolve("flag.txt").toFile();
        File out = dir.resolve("out.txt").toFile();
        Files.writeString(out.toPath(), "before");
        IfFileAction ifExists = new IfFileAction();
        ifExists.loadJson(new JSONObject().put("KEY_TYPE", "IF_FILE_ACTION").put("KEY_FP", flag.getAbsolutePath()).put("KEY_FA", 3).toString());

        ButtonPress.run(new StringMap(), ifExists, writeAction(out, "inside"), new EndFileIfAction());
        assertEquals("before", Files.readString(out.toPath()));

        Files.writeString(flag.toPath(), "");
        ButtonPress.run(new StringMap(), ifExists, writeAction(out, "inside"), new EndFileIfAction());
        assertEquals("inside", Files.readString(out.toPath()));
    }

    @Test
    void editedPathAndTextKeepADollarSignThatNamesNoValue(@TempDir Path dir) throws Exception {
        File file = dir.resolve("price$5.txt").toFile();
        WriteToFileAction action = writeAction(file, "Total: $5");

        ButtonPress.onFx(() -> {
            List<TextField> fields = new ArrayList<>();
            action.createLabelPane(0, 0, 0, 0, 0).lookupAll(".text-field").forEach(n -> fields.add((TextField) n));
            // the path picker comes first, the text editor last; an edit makes each collect its text
            for (TextField field : List.of(fields.get(0), fields.get(fields.size() - 1))) {
                field.appendText("x");
                field.deleteText(field.getLength() - 1, field.getLength());
            }
            return null;
        });

        assertEquals(file.getAbsolutePath(), action.toJson().getString("KEY_FP"));
        assertEquals("Total: $5", action.toJson().getString("KEY_TV"));
    }
}
